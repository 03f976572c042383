/*
 * Shows where backups are stored and opens that folder in a file manager when the path text is
 * tapped. BackupBaseAct calls initContent from onCreate once the window is styled.
 */
package com.quadato.datamigration.backup.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quadato.datamigration.R;

import java.io.File;

import flyme.support.v7.app.ActionBar;

public class DirChangeTipsActivity extends BackupBaseAct {
    private TextView directoryView;

    /**
     * Built as /sdcard/backup with the platform separator and sent as the init_directory extra.
     */
    public static final String DEFAULT_BACKUP_DIR = "/sdcard" + File.separator + "backup";

    @Override
    public void initContent(Bundle bundle) {
        setContentView(R.layout.activity_backup_restore_dir_tips);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.y(R.string.backup_restore_path_tips);
        }

        directoryView = findViewById(R.id.backup_path);
        directoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An implicit intent, so the folder opens in whichever app handles this action.
                startActivity(new Intent("com.meizu.flyme.filemanager.action.VIEW_DIRECTORY").
                        putExtra("init_directory", DEFAULT_BACKUP_DIR));
            }
        });
    }
}

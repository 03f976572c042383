/*
 * Lists, one row each, the names of apps in the result list of action 257, with a summary line
 * giving how many there are. onCreate reads the list from ActionManager. If the action is missing,
 * the list is null or it is empty, the screen stays empty and the summary text is not set.
 */
package com.quadato.datamigration.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.MzLog;
import app.migration.action.AppTransferAction;
import backup.action.ScanItem;
import flyme.support.v7.app.ActionBar;

import java.util.List;

public class AppFailedDetailsActivity extends MigrationBaseActivity {
    private static final String TAG = "AppFailedDetailsActivity";

    private TextView summaryText;
    private ViewGroup rowContainer;

    private void addFailedRow(String name) {
        MzLog.debugWithTag(TAG, "add row :" + name);
        // Inflated against the container without attaching, so the container's layout params
        // apply, then added explicitly.
        View failedRow = LayoutInflater.from(this).inflate(R.layout.failed_apk_item, rowContainer, false);
        TextView appName = (TextView) failedRow.findViewById(R.id.app_name);
        appName.setText(name);

        rowContainer.addView(failedRow);
    }

    @SuppressLint("StringFormatMatches")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.failed_apk_details);

        configureActionBar();
        rowContainer = (ViewGroup) findViewById(R.id.failed_apps_layout);
        summaryText = (TextView) findViewById(R.id.failed_summary);
        // The cast assumes action 257 is an AppTransferAction; any other type throws
        // ClassCastException.
        AppTransferAction action = (AppTransferAction) ActionManager.getInstance(this).getAction(257);
        if (action == null) {
            return;
        }
        List<ScanItem> failedApps = action.getResultApps();
        if (failedApps == null) {
            return;
        }
        int failedSize = failedApps.size();
        if (failedSize <= 0) {
            return;
        }
        for (int i = 0; i < failedSize; i++) {
            String name = failedApps.get(i).getName();
            addFailedRow(name);
        }
        String summary = getString(R.string.failed_app_count, failedSize);
        summaryText.setText(summary);
    }

    @Override
    protected void configureActionBar() {
        // getSupportActionBar can return null when the window has no action bar, so the setup is
        // skipped then.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.z("");
            actionBar.s(true);
            actionBar.q(null);
        }
    }
}

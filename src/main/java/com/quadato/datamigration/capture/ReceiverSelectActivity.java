/*
 * Entry screen with two choices: receive data from another device, or open the iCloud
 * introduction. The receiver path reports a usage event, sets role 1 and not-connected in the
 * shared MigrationConfig, then starts the receiver activity by its action string.
 */
package com.quadato.datamigration.capture;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.migration.MigrationConfig;
import app.migration.MigrationUsageStats;

import com.quadato.datamigration.R;
import com.quadato.datamigration.ui.MigrationBaseActivity;
import com.quadato.datamigration.util.MzLog;

public class ReceiverSelectActivity extends MigrationBaseActivity implements View.OnClickListener {
    private static final String TAG = "ReceiverSelectActivity";

    private MigrationUsageStats dataReceiverManager;

    private void openIntroduce(){
        Intent intent = new Intent();
        intent.setClass(this, ICloudIntroduceActivity.class);
        startActivity(intent);
    }

    /**
     * The config is written before startActivity, so the new role and the connection flag are
     * already set when the receiver screen starts.
     */
    private void openDataReceiver() {
        dataReceiverManager.reportStartActivity("DataReceiverActivity");
        MigrationConfig.getInstance(this).setRole(1);
        MigrationConfig.getInstance(this).setConnected(false);
        startActivity(new Intent("com.quadato.datamigration.action.DATA_RECEIVER_ACTIVITY"));
    }

    @Override
    public void onClick(View v) {
        MzLog.debugWithTag(TAG,"onClick");
        switch (v.getId()) {
            case R.id.Nand:
                openDataReceiver();
                break;
            case R.id.introduce:
                openIntroduce();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the application context, so the stats object does not hold this activity.
        dataReceiverManager = MigrationUsageStats.getInstance(getApplicationContext());
        setContentView(R.layout.activity_receiver_page);
        configureActionBar();
        findViewById(R.id.Nand).setOnClickListener(this);
        findViewById(R.id.introduce).setOnClickListener(this);
    }
}

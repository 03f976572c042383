/*
 * Plain screen that shows the Wi-Fi info layout and, in its configureActionBar override, calls
 * s(true) on the support action bar when one exists.
 */
package com.quadato.datamigration.capture;

import android.os.Bundle;

import com.quadato.datamigration.R;
import com.quadato.datamigration.ui.MigrationBaseActivity;

import flyme.support.v7.app.ActionBar;

public class ConnectInfoActivity extends MigrationBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_info);
        configureActionBar();
    }

    @Override
    protected void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.s(true);
        }
    }
}

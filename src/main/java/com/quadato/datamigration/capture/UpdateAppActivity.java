/*
 * Shows the update-app layout and ignores the back button, so back cannot close this screen.
 */
package com.quadato.datamigration.capture;

import android.os.Bundle;

import com.quadato.datamigration.R;
import com.quadato.datamigration.ui.MigrationBaseActivity;

public class UpdateAppActivity extends MigrationBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);
    }
    /**
     * The empty body skips super.onBackPressed, so back never finishes the activity.
     */
    @Override
    public void onBackPressed() {

    }
}

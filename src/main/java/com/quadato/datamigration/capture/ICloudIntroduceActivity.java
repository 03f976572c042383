/*
 * Shows an introduction screen whose next-step button opens ICloudLogInActivity; the action bar is
 * set up and the click is handled through this class's own listener.
 */
package com.quadato.datamigration.capture;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quadato.datamigration.R;
import com.quadato.datamigration.ui.MigrationBaseActivity;

public class ICloudIntroduceActivity extends MigrationBaseActivity implements
                View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492933);
        configureActionBar();
        View nextButton = findViewById(R.id.next_step_btn);
        nextButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Only the next-step button is wired to this listener; any other id is ignored.
        switch (v.getId()) {
            case R.id.next_step_btn:
                gotoLogIn();
                break;
            default:
                break;
        }
    }

    /**
     * Starts the login screen on top of this one without finishing it, so back returns here.
     */
    private void gotoLogIn() {
        Intent intent = new Intent();
        intent.setClass(this, ICloudLogInActivity.class);
        startActivity(intent);
    }

}

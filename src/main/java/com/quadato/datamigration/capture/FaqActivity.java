/*
 * Shows the FAQ screen: inflates its layout, sets up the action bar, sets the title from a string
 * resource and looks up the faq_box container.
 */
package com.quadato.datamigration.capture;

import android.os.Bundle;
import android.view.ViewGroup;

import com.quadato.datamigration.R;
import com.quadato.datamigration.ui.MigrationBaseActivity;

public class FaqActivity extends MigrationBaseActivity {

    /**
     * Assigned in onCreate from the faq_box view.
     */
    private ViewGroup container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131493025);
        configureActionBar();
        setTitle(getString(2131821025));
        container = (ViewGroup) findViewById(R.id.faq_box);
    }
}

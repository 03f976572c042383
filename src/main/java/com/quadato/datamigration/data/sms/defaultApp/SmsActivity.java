package com.quadato.datamigration.data.sms.defaultApp;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;

import com.quadato.datamigration.ui.MigrationBaseActivity;

public class SmsActivity extends MigrationBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sends the system intent to change the default SMS app, then closes this screen at once.
        Intent it = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        startActivity(it);

        finish();
    }
}

package com.quadato.datamigration.data.sms.defaultApp;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;

import com.quadato.datamigration.ui.MigrationBaseActivity;

public class SmsActivity extends MigrationBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sends the system intent to change the default SMS app to this one, then closes this screen
        // at once. Without the package extra the request named no app and had no effect.
        Intent it = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        it.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
        startActivity(it);

        finish();
    }
}

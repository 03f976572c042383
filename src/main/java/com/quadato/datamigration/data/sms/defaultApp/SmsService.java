/*
 * A service with an empty constructor; onBind returns null, so binding clients get no interface.
 */
package com.quadato.datamigration.data.sms.defaultApp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SmsService extends Service {

    public SmsService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

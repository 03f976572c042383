/*
 * A broadcast receiver whose onReceive takes the context and intent but does nothing with either.
 */
package com.quadato.datamigration.data.sms.defaultApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsBroadCastRecover extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
    }
}

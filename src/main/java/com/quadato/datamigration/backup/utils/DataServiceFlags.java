package com.quadato.datamigration.backup.utils;

import android.content.Context;
import android.provider.Settings;

public class DataServiceFlags {
    /**
     * Read-modify-write of bit 0 only, so every other bit already stored in the setting is kept.
     */
    public static void updateServiceFlag(Context context, boolean running) {
        int i = Settings.Global.getInt(context.getContentResolver(), "mz_data_service_running", 0);
        if (running) {
            i |= 1;
        } else {
            i &= ~1;
        }
        Settings.Global.putInt(context.getContentResolver(), "mz_data_service_running", i);
        AppLog.logDebug("updateSyncLocked value=" + Settings.Global.getInt(context.getContentResolver(), "mz_data_service_running", 0));
    }

    /**
     * True when bit 4 is set, whatever the other bits (the XOR test was true only for a value of
     * exactly 4, so a set running bit hid it).
     */
    public static boolean isBit4Set(Context context) {
        int i = Settings.Global.getInt(context.getContentResolver(), "mz_data_service_running", 0);
        return (i & 4) != 0;
    }

    public static boolean isBit2Set(Context context) {
        int i = Settings.Global.getInt(context.getContentResolver(), "mz_data_service_running", 0);
        return (i & 2) != 0;
    }
}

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
     * True only when the whole stored value equals 4, since 4 XOR 4 is the only zero result.
     */
    public static boolean isBit4Set(Context context) {
        int i = Settings.Global.getInt(context.getContentResolver(), "mz_data_service_running", 0);
        i ^= 4;
        return i == 0;
    }

    public static boolean isBit2Set(Context context) {
        int i = Settings.Global.getInt(context.getContentResolver(), "mz_data_service_running", 0);
        i ^= 2;
        return i == 0;
    }
}

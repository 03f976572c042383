/*
 * Groups static helpers for migration settings. It stores a notify-permission flag in private
 * SharedPreferences, picks backup paths by SDK level, and reads the global Settings keys that
 * drive automated and monkey test runs. A few small string formatters round it out.
 */
package com.quadato.datamigration.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.File;

public class MigrationConstants {
    public static int defaultTimeout = 10000;

    public static void setNotifyPermission(Context context, boolean permission) {
        SharedPreferences sharedPref = context.getSharedPreferences("data_migration_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Saved asynchronously by apply; isNotifyPermissionGranted reads the same file and key and
        // returns false until this has run.
        editor.putBoolean("data_migration_notify_permission", permission);
        editor.apply();
    }

    public static String getCacheBackupPath() {
        return SystemUtils.isSdkAbove29() ? "/Android/data/com.meizu.datamigration/cache/DataMigration" + File.separator + "AppData"
                : "/backup/DataMigration/AppData";
    }

    public static int getMigrationRole(Context context) {
        int migrationRole = 0;
        try {
            // This getInt overload has no default and throws when the key is unset; the catch
            // turns that into role 0.
            migrationRole = Settings.Global.getInt(context.getContentResolver(), "migration_monkey_role");
        } catch (Exception e) {
            MzLog.errorMessage("Constants", "The value of SETTINGS_MIGRATION_ROLE_KEY has not been set");
        }
        return migrationRole;
    }

    public static String getMonkeyTestId(Context ctx) {
        String str = Settings.Global.getString(ctx.getContentResolver(), "migration_monkey_code");
        int index = Settings.Global.getInt(ctx.getContentResolver(), "migration_auto_test_id", 0);
        String prefix = null == str ? "SOFTAP_MONKEY_TEST" : NetworkUtils.getSoftApSsid(str);
        // The index is appended directly, so with no monkey code and test id 3 the result is
        // SOFTAP_MONKEY_TEST3.
        return prefix + index;
    }

    public static String getMonkeyCode(Context ctx) {
        String str = Settings.Global.getString(ctx.getContentResolver(), "migration_monkey_code");
        return null == str ? "12345678" : NetworkUtils.hashToNumericId(str);
    }

    public static boolean isNotifyPermissionGranted(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("data_migration_preferences", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("data_migration_notify_permission", false);
    }

    public static String getDownloadBackupPath() {
        return SystemUtils.isSdkAbove29() ? "/Download/DataMigration/AppData"
                : "/backup/DataMigration/AppData";
    }

    public static String getDefaultName(Context context) {
        return context.getResources().getString(2131821016);
    }

    public static String intToHex(int value) {
        // Negative values come out in two's complement: -1 gives ffffffff, while 255 gives ff.
        return Integer.toHexString(value);
    }

    public static String longToHex(long value) {
        return Long.toHexString(value);
    }

    /**
     * For example, abc becomes DM_abc.
     */
    public static String withDmPrefix(String id) {
        return "DM_" + id;
    }

    public static boolean isAutoTestEnabled(Context context) {
        int autoTest = 0;
        try {
            autoTest = Settings.Global.getInt(context.getContentResolver(), "migration_auto_test", 0);
        } catch (Exception e) {
            // treated as disabled when the setting cannot be read
        }
        // Only the exact value 1 enables auto test; 0, 2 or an unreadable setting all give false.
        if (autoTest == 1) {
            return true;
        }
        return false;

    }

    public static boolean isAutomatedTest(Context context) {
        // True during a monkey run as reported by ActivityManager, or when the auto-test setting
        // equals 1.
        return ActivityManager.isUserAMonkey() || MigrationConstants.isAutoTestEnabled(context);
    }
}

/*
 * Wraps two boolean flags in the default SharedPreferences. The always-allow flag reads false
 * until it is set. The notify flag reads true until clearNeedNotify stores false. Writes use
 * apply, so they are saved asynchronously and are not confirmed.
 */
package app.backup;

import android.content.Context;
import android.preference.PreferenceManager;

public class PermissionPrefs {
    public static void setAlwaysAllow(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_permission_alwayAllow", value).apply();
    }

    public static void clearNeedNotify(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("need_notify_encry", false).apply();
    }

    public static boolean isNeedNotifyEncry(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("need_notify_encry", true);
    }

    public static boolean isAlwaysAllow(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_permission_alwayAllow", false);
    }
}

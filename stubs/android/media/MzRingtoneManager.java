/*
 * Stand-in for android.media.MzRingtoneManager, Flyme's ringtone manager, which adds message,
 * e-mail and calendar sounds to the platform's ringtone, notification and alarm types. The sound
 * settings backup reaches it by reflection: the three type constants and the two default-URI
 * calls. The platform types go to RingtoneManager; the Flyme types are kept in the Settings.System
 * keys the backup also names (mms_sound, email_sound, calendar_sound).
 */
package android.media;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

public class MzRingtoneManager {
    public static final int TYPE_MMS = 32;
    public static final int TYPE_EMAIL = 64;
    public static final int TYPE_CALENDAR = 128;

    private static String keyOf(int type) {
        switch (type) {
            case TYPE_MMS:
                return "mms_sound";
            case TYPE_EMAIL:
                return "email_sound";
            case TYPE_CALENDAR:
                return "calendar_sound";
            default:
                return null;
        }
    }

    /**
     * The sound set for type, or null when none is set.
     */
    public static Uri getActualDefaultRingtoneUri(Context context, int type) {
        String key = keyOf(type);
        if (key == null) {
            return RingtoneManager.getActualDefaultRingtoneUri(context, type);
        }
        String value = Settings.System.getString(context.getContentResolver(), key);
        return value == null ? null : Uri.parse(value);
    }

    /**
     * Sets the sound of type; null clears it.
     */
    public static void setActualDefaultRingtoneUri(Context context, int type, Uri uri) {
        String key = keyOf(type);
        if (key == null) {
            RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
            return;
        }
        Settings.System.putString(context.getContentResolver(), key, uri == null ? null : uri.toString());
    }
}

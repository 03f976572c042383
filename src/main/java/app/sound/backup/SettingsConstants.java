/*
 * Holds the Settings.System keys for each settings group and the table of ringtone types this
 * device uses. initTypes builds that table and mapType in SettingsBackupUtils reads it, so
 * initTypes must run first.
 */
package app.sound.backup;

import android.media.RingtoneManager;

import com.quadato.datamigration.backup.utils.AppLog;

import java.lang.reflect.Field;

public class SettingsConstants {

    /**
     * collectSettings reads each key as an int, and putSetting writes it back.
     */
    public static final String [] displayKeys = {
            "screen_brightness_mode",
            "screen_off_timeout"
    };

    public static final String [] vibrationKeys = {
            "vibrate_when_ringing",
            "haptic_feedback_enabled",
            "key_system_tips_sound",
            "mode_ring_up"
    };

    public static final String [] ringtoneKeys = {
            "ringtone",
            "notification_sound",
            "alarm_alert",
            "mms_sound",
            "email_sound",
            "calendar_sound"
    };

    /**
     * Null until initTypes runs; each call replaces it with a new six-slot array.
     */
    public static int [] ringtoneTypes = null;

    public static void initTypes() {
        // The array and the three standard types are set before the lookup, so only the mms, email
        // and calendar slots stay 0 if the class or a field is missing. The slot order follows
        // ringtoneKeys: ringtone, notification, alarm, mms, email, calendar.
        ringtoneTypes = new int[6];
        ringtoneTypes[0] = RingtoneManager.TYPE_RINGTONE;
        ringtoneTypes[1] = RingtoneManager.TYPE_NOTIFICATION;
        ringtoneTypes[2] = RingtoneManager.TYPE_ALARM;
        try {
            Class<?> clz = Class.forName("android.media.MzRingtoneManager");
            Field typeMms = clz.getField("TYPE_MMS");
            Field typeEmail = clz.getField("TYPE_EMAIL");
            Field typeCalendar = clz.getField("TYPE_CALENDAR");
            // These fields are static, so the argument passed to get is ignored.
            int mmsValue = (Integer) typeMms.get(clz);
            AppLog.logDebug("mmsValue = " + mmsValue);
            int emailValue = (Integer) typeEmail.get(clz);
            AppLog.logDebug("emailValue = " + emailValue);
            int calendarValue = (Integer) typeCalendar.get(clz);
            AppLog.logDebug("calendarValue = " + calendarValue);

            // The three slots are assigned only after every field has been read, so one missing
            // field leaves all three at 0.
            ringtoneTypes[3] = mmsValue;
            ringtoneTypes[4] = emailValue;
            ringtoneTypes[5] = calendarValue;
        } catch (ClassNotFoundException e) {
            AppLog.logDebug("initType -> " + e);
        } catch (IllegalArgumentException e) {
            AppLog.logDebug("initType -> " + e);
        }  catch (IllegalAccessException e) {
            AppLog.logDebug("initType -> " + e);
        } catch (NoSuchFieldException e) {
            AppLog.logDebug("initType -> " + e);
        }
    }

}

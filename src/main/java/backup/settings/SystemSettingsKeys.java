/*
 * Holds the system setting key names to migrate, grouped as display, sound and ringtone keys, and
 * the ringtone type constants that go with the ringtone keys. loadRingtoneTypes must be called
 * before ringtoneTypes is read, since the array stays null until then.
 */
package backup.settings;

import android.media.RingtoneManager;

import com.quadato.datamigration.util.MzLog;

import java.lang.reflect.Field;

public class SystemSettingsKeys {
    public static final String[] displayKeys = {
            "screen_brightness_mode",
            "screen_off_timeout"
    };

    public static final String[] soundKeys = {
            "vibrate_when_ringing",
            "haptic_feedback_enabled",
            "key_system_tips_sound",
            "mode_ring_up"
    };

    public static final String[] ringtoneKeys = {
            "ringtone",
            "notification_sound",
            "alarm_alert",
            "mms_sound",
            "email_sound",
            "calendar_sound"
    };

    /**
     * Parallel to ringtoneKeys by index: six entries, one per ringtone key.
     */
    public static int[] ringtoneTypes = null;

    public static void loadRingtoneTypes() {
        ringtoneTypes = new int[6];
        ringtoneTypes[0] = RingtoneManager.TYPE_RINGTONE;
        ringtoneTypes[1] = RingtoneManager.TYPE_NOTIFICATION;
        ringtoneTypes[2] = RingtoneManager.TYPE_ALARM;
        try {
            // Indexes 3 to 5 are assigned only after all three fields are read, so any reflection
            // failure leaves them at 0 while 0 to 2 keep the standard RingtoneManager types.
            Class c = Class.forName("android.media.MzRingtoneManager");
            Field fieldMMS = c.getField("TYPE_MMS");
            Field fieldEmail = c.getField("TYPE_EMAIL");
            Field fieldCalendar = c.getField("TYPE_CALENDAR");
            int mmsValue = (int) fieldMMS.get(c);
            MzLog.debug("mmsValue = " + mmsValue);
            int emailValue = (int) fieldEmail.get(c);
            MzLog.debug("emailValue = " + emailValue);
            int calendarValue = (int) fieldCalendar.get(c);
            MzLog.debug("calendarValue = " + calendarValue);
            ringtoneTypes[3] = mmsValue;
            ringtoneTypes[4] = emailValue;
            ringtoneTypes[5] = calendarValue;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}

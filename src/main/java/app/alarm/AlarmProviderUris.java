/*
 * Holds the content URIs of the alarm clock provider under the com.android.alarmclock authority,
 * together with the column arrays used to query or address its tables. AlarmClockAction queries
 * ALARMS_URI with ALARM_PROJECTION and deletes from ALARMS_URI and INSTANCES_URI before a restore.
 * AlarmXmlHandler sends its provider calls to ALARMS_URI and INSTANCES_ALIAS_URI.
 */
package app.alarm;

import android.net.Uri;

/**
 * com.android.alarmclock provider's Uris
 *
 */
public class AlarmProviderUris {
    public final static Uri ALARMS_URI = Uri
            .parse("content://com.android.alarmclock/alarms");
    public final static Uri INSTANCES_URI = Uri
            .parse("content://com.android.alarmclock/instances");
    public final static Uri WORLD_CLOCK_URI = Uri
            .parse("content://com.android.alarmclock/world_clock");
    public final static Uri STOPWATCH_URI = Uri
            .parse("content://com.android.alarmclock/stopwatch");
    public final static Uri TIMER_EVENT_URI = Uri
            .parse("content://com.android.alarmclock/timer_event");
    public final static Uri TIMER_EVENT_STEPS_URI = Uri
            .parse("content://com.android.alarmclock/timer_event_steps");


    /**
     * Parses the same string as INSTANCES_URI, so both name the same table; AlarmXmlHandler sends
     * deleteAllAlarms here.
     */
    public final static Uri INSTANCES_ALIAS_URI = Uri
            .parse("content://com.android.alarmclock/instances");
    /**
     * AlarmClockAction.writeAlarmEntry reads these columns by index. Reordering or inserting
     * entries would shift values into the wrong XML elements, and the trailing index comments must
     * stay in step.
     */
    public final static String[] ALARM_PROJECTION = new String[]{
            "_id", // 0
            "hour", // 1
            "minutes", // 2
            "daysofweek", // 3
            "enabled", // 4
            "vibrate", // 5
            "label", // 6 ->label
            "ringtone", // 7
            "delete_after_use", // 8
            "volume", // 9
            "snooze", // 10 ->add_int
            "festival", // 11
    };
    /**
     * Its column names match the keys AlarmXmlHandler sends for entries with no version code, such
     * as message, alert, alertname, alarmtime and add_int.
     */
    public final static String[] ALARM_FULL_PROJECTION = new String[]{
            "_id", // 0
            "hour", // 1
            "minutes", // 2
            "daysofweek", // 3
            "alarmtime", // 4
            "vibrate", // 5
            "enabled", // 6
            "snooze", // 7
            "message", // 8
            "alert", // 9
            "alertname", // 10
            "festival_switch", // 11
            "add_int" // 12
    };
    public final static String[] WORLD_CLOCK_PROJECTION = new String[]{
            "city_name", // 0
            "city_code", // 1
            "time_zone", // 2
            "country_name", // 3
            "country_code", // 4
            "time_zone_id", // 5
            "sort_index", // 6
    };
    public final static String[] STOPWATCH_PROJECTION = new String[]{
            "lap_order", // 0
            "total_time", // 1
            "lap_time" // 2
    };
    public final static String[] TIMER_EVENT_PROJECTION = new String[]{
            "_id", // 0
            "subject" // 1
    };
    public final static String[] TIMER_EVENT_STEPS_PROJECTION = new String[]{
            "_id", // 0
            "event_id", // 1
            "step_order", // 2
            "step_description", // 3
            "time" // 4
    };
}

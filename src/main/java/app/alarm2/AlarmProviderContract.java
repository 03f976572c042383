/*
 * Names the content URIs under the com.android.alarmclock authority and the column lists queried
 * from them.
 */
package app.alarm2;

import android.net.Uri;

public class AlarmProviderContract {

    /**
     * Queried first on export, called with recoveryAlarm on restore, and emptied together with
     * instancesUri before a restore.
     */
    public static final Uri alarmsUri = Uri.parse("content://com.android.alarmclock/alarms");
    public static final Uri instancesUri = Uri.parse("content://com.android.alarmclock/instances");

    /**
     * Newer column layout, used by the first two export queries; writeAlarmRow reads columns by
     * name, so their order here does not affect the export.
     */
    public static final String[] alarmProjection = {
            "_id",
            "hour",
            "minutes",
            "daysofweek",
            "enabled",
            "vibrate",
            "label",
            "ringtone",
            "delete_after_use",
            "volume",
            "snooze",
            "festival"
    };

    /**
     * Older layout, used by the third export query: snooze is an on/off flag and add_int the
     * interval. alarmtime and alertname are not read, since their tags get fixed values.
     */
    public static final String[] alarmInstanceProjection = {
            "_id",
            "hour",
            "minutes",
            "daysofweek",
            "alarmtime",
            "vibrate",
            "enabled",
            "snooze",
            "message",
            "alert",
            "alertname",
            "festival_switch",
            "add_int"
    };

    /**
     * URIs for the world clock, stopwatch and timer tables of the same authority, with their
     * column lists below.
     */
    public static final Uri worldClockUri = Uri.parse("content://com.android.alarmclock/world_clock");
    public static final Uri stopwatchUri = Uri.parse("content://com.android.alarmclock/stopwatch");
    public static final Uri timerEventUri = Uri.parse("content://com.android.alarmclock/timer_event");
    public static final Uri timerEventStepsUri = Uri.parse("content://com.android.alarmclock/timer_event_steps");

    public static final String[] worldClockProjection = {
            "city_name",
            "city_code",
            "time_zone",
            "country_name",
            "country_code",
            "time_zone_id",
            "sort_index"
    };

    public static final String[] stopwatchProjection = {
            "lap_order",
            "total_time",
            "lap_time"
    };

    public static final String[] timerEventProjection = {
            "_id",
            "subject"
    };

    public static final String[] timerEventStepsProjection = {
            "_id",
            "event_id",
            "step_order",
            "step_description",
            "time"
    };
}

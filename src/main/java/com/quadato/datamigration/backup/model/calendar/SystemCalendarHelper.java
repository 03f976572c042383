/*
 * Creates a local calendar for restored events to use when the device reports none.
 * getSystemCalendarValues supplies the new calendar's columns, getSystemCalendarUri targets the
 * Calendars table as a sync adapter for the local "System Calendar" account, and
 * createSystemCalendar inserts the one with the other. The insert's returned URI is not used.
 */
package com.quadato.datamigration.backup.model.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

public class SystemCalendarHelper {

  public static ContentValues getSystemCalendarValues(Context context) {
    ContentValues cv = new ContentValues();
    cv.put(CalendarContract.Calendars.ACCOUNT_NAME, "System Calendar");
    cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
    cv.put(CalendarContract.Calendars.NAME, "System");
    cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "System");
    cv.put(CalendarContract.Calendars.CALENDAR_COLOR, 0x32A5E7);
    // Being at least 500, this level keeps the calendar's events within the access filter of
    // CalendarBackup's backup query.
    cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 700);
    cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, "System Calendar");
    cv.put(CalendarContract.Calendars.VISIBLE, 1);
    cv.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
    cv.put(CalendarContract.Calendars.MAX_REMINDERS, 1);
    // Records this app's package as the one allowed to modify the calendar.
    cv.put(CalendarContract.Calendars.MUTATORS, context.getPackageName());
    return cv;
  }

  private static Uri getSystemCalendarUri() {
    Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
    // The provider accepts inserts into Calendars only from callers marked as a sync adapter with
    // matching account name and type parameters.
    builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");
    builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME,
            "System Calendar");
    builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.ACCOUNT_TYPE_LOCAL);
    return builder.build();
  }

  public static void createSystemCalendar(Context context) {
    context.getContentResolver()
            .insert(SystemCalendarHelper.getSystemCalendarUri(),
                    SystemCalendarHelper.getSystemCalendarValues(context));
  }
}

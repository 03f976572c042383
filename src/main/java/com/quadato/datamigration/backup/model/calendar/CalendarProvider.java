package com.quadato.datamigration.backup.model.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * The calendar provider's tables as CalendarEventMapper writes them: events, their reminders and
 * their attendees.
 */
public class CalendarProvider {

    /** Live events; a row that never had the flag set counts as live. */
    private static final String NOT_DELETED = "(" + CalendarContract.Events.DELETED + " IS NULL OR "
            + CalendarContract.Events.DELETED + "=0)";

    private final ContentResolver resolver;

    public CalendarProvider(Context context) {
        this.resolver = context.getContentResolver();
    }

    /**
     * Returns the new event's id, or -1 when the provider refused the row.
     */
    public long insertEvent(ContentValues values) {
        Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    public void updateEvent(long eventId, ContentValues values) {
        resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                values, null, null);
    }

    /**
     * Id of a live event in the calendar with the same start and title, or -1.
     */
    public long findEvent(long calendarId, long start, String title) {
        String selection;
        String[] args;
        if (title == null) {
            selection = CalendarContract.Events.CALENDAR_ID + "=? AND " + CalendarContract.Events.DTSTART
                    + "=? AND " + CalendarContract.Events.TITLE + " IS NULL AND " + NOT_DELETED;
            args = new String[]{String.valueOf(calendarId), String.valueOf(start)};
        } else {
            selection = CalendarContract.Events.CALENDAR_ID + "=? AND " + CalendarContract.Events.DTSTART
                    + "=? AND " + CalendarContract.Events.TITLE + "=? AND " + NOT_DELETED;
            args = new String[]{String.valueOf(calendarId), String.valueOf(start), title};
        }
        Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID}, selection, args, null);
        if (cursor == null) {
            return -1;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    public void deleteReminders(long eventId) {
        resolver.delete(CalendarContract.Reminders.CONTENT_URI,
                CalendarContract.Reminders.EVENT_ID + "=?", new String[]{String.valueOf(eventId)});
    }

    public void insertReminder(ContentValues values) {
        resolver.insert(CalendarContract.Reminders.CONTENT_URI, values);
    }

    public void deleteAttendees(long eventId) {
        resolver.delete(CalendarContract.Attendees.CONTENT_URI,
                CalendarContract.Attendees.EVENT_ID + "=?", new String[]{String.valueOf(eventId)});
    }

    public void insertAttendee(ContentValues values) {
        resolver.insert(CalendarContract.Attendees.CONTENT_URI, values);
    }
}

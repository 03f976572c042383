package com.quadato.datamigration.backup.model.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.quadato.datamigration.util.MzLog;

import net.fortuna.ical4j.model.Dur;

/**
 * Moves events between the calendar provider and CalendarEventModel: reads event, reminder and
 * attendee rows into a model for backup, and saves a restored model as an event with its
 * reminders and attendees. Saving an event whose calendar already holds one with the same start
 * and title updates that event instead of adding a second one.
 */
public class CalendarEventMapper {

    private static final String TAG = "CalendarEventMapper";

    /**
     * Projection of the events query; the EVENT_INDEX_ constants follow its order.
     */
    public static final String[] EVENT_COLUMNS = {
            CalendarContract.Events._ID,
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.DURATION,
            CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.RRULE,
            CalendarContract.Events.RDATE,
            CalendarContract.Events.EXRULE,
            CalendarContract.Events.EXDATE,
            CalendarContract.Events.STATUS,
            CalendarContract.Events.SELF_ATTENDEE_STATUS,
            CalendarContract.Events.ORGANIZER,
            CalendarContract.Events.HAS_ALARM,
            CalendarContract.Events.HAS_ATTENDEE_DATA,
            CalendarContract.Events.AVAILABILITY,
            CalendarContract.Events.ACCESS_LEVEL,
            CalendarContract.Events.SYNC_DATA1,
            CalendarContract.Events.SYNC_DATA10,
            CalendarContract.Events.UID_2445,
            CalendarContract.Events.ORIGINAL_ID,
            CalendarContract.Events.ORIGINAL_SYNC_ID
    };
    private static final int EVENT_INDEX_ID = 0;
    private static final int EVENT_INDEX_CALENDAR_ID = 1;
    private static final int EVENT_INDEX_TITLE = 2;
    private static final int EVENT_INDEX_LOCATION = 3;
    private static final int EVENT_INDEX_DESCRIPTION = 4;
    private static final int EVENT_INDEX_DTSTART = 5;
    private static final int EVENT_INDEX_DTEND = 6;
    private static final int EVENT_INDEX_DURATION = 7;
    private static final int EVENT_INDEX_TIMEZONE = 8;
    private static final int EVENT_INDEX_ALL_DAY = 9;
    private static final int EVENT_INDEX_RRULE = 10;
    private static final int EVENT_INDEX_RDATE = 11;
    private static final int EVENT_INDEX_EXRULE = 12;
    private static final int EVENT_INDEX_EXDATE = 13;
    private static final int EVENT_INDEX_STATUS = 14;
    private static final int EVENT_INDEX_SELF_ATTENDEE_STATUS = 15;
    private static final int EVENT_INDEX_ORGANIZER = 16;
    private static final int EVENT_INDEX_HAS_ALARM = 17;
    private static final int EVENT_INDEX_HAS_ATTENDEE_DATA = 18;
    private static final int EVENT_INDEX_AVAILABILITY = 19;
    private static final int EVENT_INDEX_ACCESS_LEVEL = 20;
    private static final int EVENT_INDEX_SYNC_DATA1 = 21;
    private static final int EVENT_INDEX_SYNC_DATA10 = 22;
    private static final int EVENT_INDEX_UID = 23;
    private static final int EVENT_INDEX_ORIGINAL_ID = 24;
    private static final int EVENT_INDEX_ORIGINAL_SYNC_ID = 25;

    public static final String[] REMINDER_COLUMNS = {
            CalendarContract.Reminders.MINUTES,
            CalendarContract.Reminders.METHOD
    };

    public static final String[] ATTENDEE_COLUMNS = {
            CalendarContract.Attendees.ATTENDEE_NAME,
            CalendarContract.Attendees.ATTENDEE_EMAIL,
            CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
            CalendarContract.Attendees.ATTENDEE_STATUS
    };

    private final CalendarProvider provider;

    public CalendarEventMapper(CalendarProvider provider) {
        this.provider = provider;
    }

    /**
     * Fills model from the cursor's current row, which must come from a query with EVENT_COLUMNS.
     */
    public static void readEventFromCursor(Context context, CalendarEventModel model, Cursor cursor) {
        model.mId = cursor.getLong(EVENT_INDEX_ID);
        model.mCalendarId = cursor.getLong(EVENT_INDEX_CALENDAR_ID);
        model.mTitle = cursor.getString(EVENT_INDEX_TITLE);
        model.mLocation = cursor.getString(EVENT_INDEX_LOCATION);
        model.mDescription = cursor.getString(EVENT_INDEX_DESCRIPTION);
        model.mStart = cursor.getLong(EVENT_INDEX_DTSTART);
        model.mEnd = cursor.isNull(EVENT_INDEX_DTEND) ? -1 : cursor.getLong(EVENT_INDEX_DTEND);
        model.mDuration = cursor.getString(EVENT_INDEX_DURATION);
        model.mTimezone = cursor.getString(EVENT_INDEX_TIMEZONE);
        if (TextUtils.isEmpty(model.mTimezone)) {
            model.mTimezone = DefaultTimeZoneProvider.getDefaultTimeZoneId();
        }
        model.mAllDay = cursor.getInt(EVENT_INDEX_ALL_DAY) != 0;
        model.mRrule = cursor.getString(EVENT_INDEX_RRULE);
        model.mRDate = cursor.getString(EVENT_INDEX_RDATE);
        model.mExRule = cursor.getString(EVENT_INDEX_EXRULE);
        model.mExDate = cursor.getString(EVENT_INDEX_EXDATE);
        model.mEventStatus = cursor.getInt(EVENT_INDEX_STATUS);
        model.mSelfAttendeeStatus = cursor.getInt(EVENT_INDEX_SELF_ATTENDEE_STATUS);
        model.mOrganizer = cursor.getString(EVENT_INDEX_ORGANIZER);
        model.mHasAlarm = cursor.getInt(EVENT_INDEX_HAS_ALARM) != 0;
        model.mHasAttendeeData = cursor.getInt(EVENT_INDEX_HAS_ATTENDEE_DATA) != 0;
        model.mAvailability = cursor.getInt(EVENT_INDEX_AVAILABILITY);
        // The provider's access levels are 0 default, 1 confidential, 2 private and 3 public; the
        // model keeps 0 default, 1 private and 2 public, which VCalendarWriter shifts back.
        int accessLevel = cursor.getInt(EVENT_INDEX_ACCESS_LEVEL);
        if (accessLevel > 0) {
            accessLevel--;
        }
        model.mAccessLevel = accessLevel;
        model.mSyncData1 = cursor.getString(EVENT_INDEX_SYNC_DATA1);
        model.mSyncData10 = cursor.getString(EVENT_INDEX_SYNC_DATA10);
        model.mPrimaryUid = cursor.getString(EVENT_INDEX_UID);
        model.mOriginalId = cursor.isNull(EVENT_INDEX_ORIGINAL_ID) ? -1 : cursor.getLong(EVENT_INDEX_ORIGINAL_ID);
        model.mOriginalSyncId = cursor.getString(EVENT_INDEX_ORIGINAL_SYNC_ID);
    }

    /**
     * Adds every row of a REMINDER_COLUMNS cursor, from its current row on, to the model.
     */
    public static void readRemindersFromCursor(CalendarEventModel model, Cursor cursor) {
        model.mReminders.clear();
        do {
            int minutes = cursor.getInt(0);
            int method = cursor.getInt(1);
            CalendarEventModel.ReminderEntry entry = CalendarEventModel.ReminderEntry.valueOf(minutes, method);
            if (!model.mReminders.contains(entry)) {
                model.mReminders.add(entry);
            }
        } while (cursor.moveToNext());
    }

    /**
     * Adds every row of an ATTENDEE_COLUMNS cursor, from its current row on, to the model. The
     * organizer row also sets the organizer's display name.
     */
    public static void readAttendeesFromCursor(CalendarEventModel model, Cursor cursor) {
        model.mAttendeesList.clear();
        do {
            String name = cursor.getString(0);
            String email = cursor.getString(1);
            int relationship = cursor.getInt(2);
            int status = cursor.getInt(3);
            if (relationship == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER) {
                if (!TextUtils.isEmpty(name)) {
                    model.mOrganizerDisplayName = name;
                }
                if (TextUtils.isEmpty(model.mOrganizer)) {
                    model.mOrganizer = email;
                }
            }
            if (!TextUtils.isEmpty(email)) {
                model.addAttendee(new CalendarEventModel.Attendee(name, email, relationship, status,
                        null, null));
            }
        } while (cursor.moveToNext());
    }

    /**
     * Saves the model into its calendar (mCalendarId) with its reminders and attendees. Returns
     * the event id, or -1 when the provider refused the event.
     */
    public long saveEvent(CalendarEventModel model) {
        ContentValues values = buildEventValues(model);
        long eventId = provider.findEvent(model.mCalendarId, model.mStart, model.mTitle);
        if (eventId >= 0) {
            provider.updateEvent(eventId, values);
            provider.deleteReminders(eventId);
            provider.deleteAttendees(eventId);
        } else {
            eventId = provider.insertEvent(values);
        }
        if (eventId < 0) {
            MzLog.errorMessage(TAG, "event not saved: " + model);
            return -1;
        }
        for (CalendarEventModel.ReminderEntry reminder : model.mReminders) {
            ContentValues reminderValues = new ContentValues();
            reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
            reminderValues.put(CalendarContract.Reminders.MINUTES, reminder.getMinutes());
            reminderValues.put(CalendarContract.Reminders.METHOD, reminder.getMethod());
            provider.insertReminder(reminderValues);
        }
        for (CalendarEventModel.Attendee attendee : model.mAttendeesList.values()) {
            ContentValues attendeeValues = new ContentValues();
            attendeeValues.put(CalendarContract.Attendees.EVENT_ID, eventId);
            attendeeValues.put(CalendarContract.Attendees.ATTENDEE_NAME, attendee.mName);
            attendeeValues.put(CalendarContract.Attendees.ATTENDEE_EMAIL, attendee.mEmail);
            attendeeValues.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, attendee.mRelationship);
            attendeeValues.put(CalendarContract.Attendees.ATTENDEE_STATUS, attendee.mStatus);
            attendeeValues.put(CalendarContract.Attendees.ATTENDEE_TYPE,
                    CalendarContract.Attendees.TYPE_REQUIRED);
            provider.insertAttendee(attendeeValues);
        }
        return eventId;
    }

    private ContentValues buildEventValues(CalendarEventModel model) {
        ContentValues values = new ContentValues();
        String timezone = model.mTimezone;
        if (model.mAllDay) {
            // The provider keeps all-day events in UTC.
            timezone = "UTC";
        } else if (TextUtils.isEmpty(timezone)) {
            timezone = DefaultTimeZoneProvider.getDefaultTimeZoneId();
        }
        values.put(CalendarContract.Events.CALENDAR_ID, model.mCalendarId);
        values.put(CalendarContract.Events.TITLE, model.mTitle);
        values.put(CalendarContract.Events.EVENT_LOCATION, model.mLocation);
        values.put(CalendarContract.Events.DESCRIPTION, model.mDescription);
        values.put(CalendarContract.Events.DTSTART, model.mStart);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timezone);
        values.put(CalendarContract.Events.ALL_DAY, model.mAllDay ? 1 : 0);
        if (!TextUtils.isEmpty(model.mRrule)) {
            // A recurring event carries a duration and no end.
            values.put(CalendarContract.Events.RRULE, model.mRrule);
            values.put(CalendarContract.Events.DURATION, durationOf(model));
            values.putNull(CalendarContract.Events.DTEND);
        } else {
            values.put(CalendarContract.Events.DTEND, endOf(model));
            values.putNull(CalendarContract.Events.DURATION);
        }
        values.put(CalendarContract.Events.RDATE, model.mRDate);
        values.put(CalendarContract.Events.EXRULE, model.mExRule);
        values.put(CalendarContract.Events.EXDATE, model.mExDate);
        values.put(CalendarContract.Events.STATUS, model.mEventStatus);
        String organizer = TextUtils.isEmpty(model.mOrganizer) ? model.mOwnerAccount : model.mOrganizer;
        values.put(CalendarContract.Events.ORGANIZER, organizer);
        values.put(CalendarContract.Events.HAS_ALARM, model.mReminders.isEmpty() ? 0 : 1);
        values.put(CalendarContract.Events.HAS_ATTENDEE_DATA, model.mAttendeesList.isEmpty() ? 0 : 1);
        values.put(CalendarContract.Events.AVAILABILITY, model.mAvailability);
        int accessLevel = model.mAccessLevel;
        if (accessLevel > 0) {
            accessLevel++;
        }
        values.put(CalendarContract.Events.ACCESS_LEVEL, accessLevel);
        if (!TextUtils.isEmpty(model.mPrimaryUid)) {
            values.put(CalendarContract.Events.UID_2445, model.mPrimaryUid);
        }
        return values;
    }

    /**
     * The stored duration, else one from start and end, else one hour (one day when all-day).
     */
    private static String durationOf(CalendarEventModel model) {
        if (!TextUtils.isEmpty(model.mDuration)) {
            return model.mDuration;
        }
        if (model.mEnd > model.mStart) {
            return "P" + ((model.mEnd - model.mStart) / 1000) + "S";
        }
        return model.mAllDay ? "P1D" : "P3600S";
    }

    /**
     * The stored end, else the start plus the stored duration, else the start.
     */
    private static long endOf(CalendarEventModel model) {
        if (model.mEnd >= model.mStart) {
            return model.mEnd;
        }
        if (!TextUtils.isEmpty(model.mDuration)) {
            try {
                Dur dur = new Dur(model.mDuration);
                return dur.getTime(new java.util.Date(model.mStart)).getTime();
            } catch (Exception e) {
                MzLog.errorWithException(TAG, "bad duration " + model.mDuration, e);
            }
        }
        return model.mStart;
    }
}

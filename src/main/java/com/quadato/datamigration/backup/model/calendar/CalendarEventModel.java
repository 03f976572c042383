package com.quadato.datamigration.backup.model.calendar;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One calendar event as read from the calendar provider or from a vCalendar file, with its
 * reminders and attendees. Access level and status use the codes VCalendarWriter and
 * VCalendarParser map: mAccessLevel 0 default, 1 private, 2 public (the provider value minus one);
 * mEventStatus 0 tentative, 1 confirmed, 2 cancelled. Events order by start, then end, then title.
 */
public class CalendarEventModel implements Comparable<CalendarEventModel> {

    public long mId = -1;
    public long mCalendarId = -1;
    public String mOwnerAccount;

    public String mTitle;
    public String mLocation;
    public String mDescription;

    public long mStart = -1;
    public long mEnd = -1;
    public String mDuration;
    public String mTimezone;
    public boolean mAllDay = false;

    public String mRrule;
    public String mRDate;
    public String mExRule;
    public String mExDate;

    public int mEventStatus = 0;
    public int mSelfAttendeeStatus = 0;
    public String mOrganizer;
    public String mOrganizerDisplayName;

    public boolean mHasAlarm = false;
    public boolean mHasAttendeeData = false;
    public int mAvailability = 0;
    public int mAccessLevel = 0;

    public String mSyncData1;
    public String mSyncData10;
    public String mPrimaryUid;
    public long mOriginalId = -1;
    public String mOriginalSyncId;

    public ArrayList<ReminderEntry> mReminders = new ArrayList<>();
    /**
     * Keyed by e-mail address, so one address is listed once.
     */
    public LinkedHashMap<String, Attendee> mAttendeesList = new LinkedHashMap<>();

    /**
     * True when title, location and description are all empty or blank.
     */
    public boolean isEmpty() {
        if (mTitle != null && mTitle.trim().length() > 0) {
            return false;
        }
        if (mLocation != null && mLocation.trim().length() > 0) {
            return false;
        }
        if (mDescription != null && mDescription.trim().length() > 0) {
            return false;
        }
        return true;
    }

    public void addAttendee(Attendee attendee) {
        mAttendeesList.put(attendee.mEmail, attendee);
    }

    @Override
    public int compareTo(CalendarEventModel other) {
        if (mStart != other.mStart) {
            return mStart < other.mStart ? -1 : 1;
        }
        if (mEnd != other.mEnd) {
            return mEnd < other.mEnd ? -1 : 1;
        }
        String title = mTitle == null ? "" : mTitle;
        String otherTitle = other.mTitle == null ? "" : other.mTitle;
        return title.compareTo(otherTitle);
    }

    @Override
    public String toString() {
        return "CalendarEventModel [mId=" + mId + ", mTitle=" + mTitle + ", mStart=" + mStart
                + ", mEnd=" + mEnd + ", mDuration=" + mDuration + ", mTimezone=" + mTimezone
                + ", mAllDay=" + mAllDay + ", mRrule=" + mRrule + ", mReminders=" + mReminders
                + "]";
    }

    /**
     * A reminder: minutes before the start and the provider's reminder method (1 alert, 2
     * e-mail, 0 default).
     */
    public static class ReminderEntry implements Comparable<ReminderEntry> {
        private final int mMinutes;
        private final int mMethod;

        private ReminderEntry(int minutes, int method) {
            mMinutes = minutes;
            mMethod = method;
        }

        public static ReminderEntry valueOf(int minutes, int method) {
            return new ReminderEntry(minutes, method);
        }

        public int getMinutes() {
            return mMinutes;
        }

        public int getMethod() {
            return mMethod;
        }

        @Override
        public int compareTo(ReminderEntry other) {
            if (mMinutes != other.mMinutes) {
                return mMinutes - other.mMinutes;
            }
            return mMethod - other.mMethod;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ReminderEntry)) {
                return false;
            }
            ReminderEntry other = (ReminderEntry) obj;
            return mMinutes == other.mMinutes && mMethod == other.mMethod;
        }

        @Override
        public int hashCode() {
            return mMinutes * 10 + mMethod;
        }

        @Override
        public String toString() {
            return "ReminderEntry min=" + mMinutes + " meth=" + mMethod;
        }
    }

    /**
     * An attendee with the provider's relationship and status codes (status 1 accepted, 2
     * declined, 3 invited, 4 tentative).
     */
    public static class Attendee {
        public String mName;
        public String mEmail;
        public int mRelationship;
        public int mStatus;
        public String mIdentity;
        public String mIdNamespace;

        public Attendee(String name, String email, int relationship, int status, String identity,
                        String idNamespace) {
            mName = name;
            mEmail = email;
            mRelationship = relationship;
            mStatus = status;
            mIdentity = identity;
            mIdNamespace = idNamespace;
        }

        public String getDisplayName() {
            return TextUtils.isEmpty(mName) ? mEmail : mName;
        }

        @Override
        public String toString() {
            return "Attendee [mName=" + mName + ", mEmail=" + mEmail + ", mStatus=" + mStatus + "]";
        }
    }
}

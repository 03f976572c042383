/*
 * Turns CalendarEventModel objects into ical4j VEVENTs and writes them as one calendar file, the
 * reverse of VCalendarParser. buildCalendar adds the header properties and a VTIMEZONE for the
 * device's current zone, then calls buildEvent for each model and drops any it rejects.
 * writeCalendar validates the result and serialises it to a file. Free text goes through
 * createTextProperty, which quoted-printable encodes it and marks it so the parser decodes it.
 * Numeric codes for status, availability, access and attendee status become the property values
 * the parser maps back.
 */
package com.quadato.datamigration.backup.model.calendar;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.quadato.datamigration.backup.model.calendar.valv1.V1CalendarParameter;
import com.quadato.datamigration.backup.model.calendar.valv1.V1CalendarProperty;
import com.quadato.datamigration.backup.utils.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.Encoding;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.parameter.XParameter;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.ExRule;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.TzId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.commons.codec.EncoderException;

import org.apache.commons.codec.StringEncoder;
import org.apache.commons.codec.net.QuotedPrintableCodec;
import net.fortuna.ical4j.data.CalendarOutputter;

public class VCalendarWriter {

    public static final ProdId PROD_ID = new ProdId("-//Example Corp//Example Backuper 1.0//EN");
    /**
     * Commons Codec quoted-printable encoder with its default UTF-8 charset, shared by all text
     * properties and matching CHARSET_PARAMETER.
     */
    private static final StringEncoder PARAMETER_QUOTER = new QuotedPrintableCodec();
    private static final Parameter CHARSET_PARAMETER = new XParameter("CHARSET", "UTF-8");
    /**
     * The parser reads this marker to set mAllDay; the same instance is added to every all-day
     * event.
     */
    private static final XProperty ALL_DAY_PROPERTY = new XProperty("X-ALLDAY", "1");
    /** Zone in which all-day times are read before conversion. */
    private static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");

    /**
     * Adds nothing when createTextProperty returns null, which happens for an empty encoded value
     * or an id other than SUMMARY, LOCATION or DESCRIPTION.
     */
    private static void addProperty(PropertyList list, String id, String value) {
        Property property = createTextProperty(id, value);
        if (property != null) {
            list.add(property);
        }
    }

    /**
     * Returns null, and buildEvent then skips the attendee, in three cases: the attendee or its
     * email is missing, or "MAILTO:" plus the email is not a valid URI, for example an address
     * containing a space.
     */
    private static Attendee createAttendee(CalendarEventModel.Attendee attendee) {
        if (attendee == null || TextUtils.isEmpty(attendee.mEmail)) {
            Log.e("VCalendarCreater", "Attendee email is empty.");
            return null;
        }

        Attendee vAttendee = null;
        try {
            vAttendee = new Attendee(URI.create("MAILTO:" + attendee.mEmail));
        } catch (Exception e) {
            AppLog.logErrorWithException("has cn ", e);
            return vAttendee;
        }
        if (!TextUtils.isEmpty(attendee.mName)) {
            vAttendee.getParameters().add(new Cn(attendee.mName));
        }

        int status = attendee.mStatus;
        // Every attendee is written as REQ-PARTICIPANT; the model holds no role that is consulted
        // here.
        Role role = Role.REQ_PARTICIPANT;
        vAttendee.getParameters().add(role);

        // Status 1 gives ACCEPTED, 2 DECLINED, 3 NEEDS-ACTION and anything else TENTATIVE,
        // matching the codes VCalendarParser assigns.
        PartStat partStat;
        if (status == 1) {
            partStat = PartStat.ACCEPTED;
        } else if (status == 2) {
            partStat = PartStat.DECLINED;
        } else if (status == 3) {
            partStat = PartStat.NEEDS_ACTION;
        } else {
            partStat = PartStat.TENTATIVE;
        }
        vAttendee.getParameters().add(partStat);

        return vAttendee;
    }

    /**
     * Each reminder becomes a DISPLAY alarm whatever its method, with an empty DESCRIPTION because
     * RFC 5545 requires one on DISPLAY alarms.
     */
    private static VAlarm createAlarm(CalendarEventModel.ReminderEntry reminder) {
        VAlarm valarm = new VAlarm();
        PropertyList props = valarm.getProperties();

        props.add(Action.DISPLAY);
        int minutes = reminder.getMinutes();
        // Days and hours stay 0 and all the time goes into minutes, as a positive duration. A
        // 90-minute reminder becomes a 90-minute trigger, which the parser's weeks/days/hours sum
        // reads back as 90.
        Dur dur = new Dur(0, 0, minutes, 0);
        Trigger trigger = new Trigger(dur);
        props.add(trigger);
        Description description = new Description();

        props.add(description);
        return valarm;
    }

    /**
     * Returns null, so the event is left out of the calendar, in three cases: an empty model, a
     * negative start (the parser's marker for no DTSTART), or an event with an original id above 0
     * or an original sync id.
     */
    public static VEvent buildEvent(CalendarEventModel event) {
        if (event.isEmpty() || event.mStart < 0) {
            Log.e("VCalendarCreater", "Should not create empty Vevent or no dtstart");
            return null;
        }
        Log.d("VCalendarCreater", "mOriginalId = " + event.mOriginalId + ", mOriginalSyncId = " + event.mOriginalSyncId);
        if (event.mOriginalId > 0 || !TextUtils.isEmpty(event.mOriginalSyncId)) {
            Log.w("VCalendarCreater", "Skip exception event.");
            return null;
        }

        VEvent vEvent = new VEvent();
        PropertyList props = vEvent.getProperties();
        if (!TextUtils.isEmpty(event.mTitle)) {
            addProperty(props, "SUMMARY", event.mTitle);
        }
        if (!TextUtils.isEmpty(event.mLocation)) {
            addProperty(props, "LOCATION", event.mLocation);
        }
        if (!TextUtils.isEmpty(event.mDescription)) {
            addProperty(props, "DESCRIPTION", event.mDescription);
        }

        String tzId = event.mTimezone;
        props.add(new TzId(tzId));
        if (event.mAllDay) {
            props.add(VCalendarWriter.ALL_DAY_PROPERTY);
        }

        long start = event.mStart, end = event.mEnd;
        // For example, with a start stored as UTC midnight and a zone two hours ahead of UTC, the
        // UTC calendar day is kept and the result is local midnight of that day, which is two
        // hours earlier as an instant.
        if (event.mAllDay) {
            // All-day times are moved to the start of their day in the
            // event's time zone.
            start = dayStartInZone(start, TimeZone.getTimeZone(tzId));
            end = dayStartInZone(end, TimeZone.getTimeZone(tzId));
        }

        DateTime dtStart = createDateTime(start, tzId),
                dtEnd = createDateTime(end, tzId);
        props.add(new DtStart(dtStart));
        if (!TextUtils.isEmpty(event.mRrule)) {
            // A recurring event carries its length as DURATION instead of DTEND. It uses the
            // model's duration text if set, otherwise the span from start to end when the end is
            // not before the start, and otherwise writes no length. A rule that fails to parse is
            // logged and left out, but the duration is still written.
            try {
                XRRule rRule = new XRRule(event.mRrule);
                props.add(rRule);
                V1CalendarProperty.XLunarProp xLunar = rRule.generateExtendProperty();
                if (xLunar != null) {
                    props.add(xLunar);
                }
            } catch (ParseException e) {
                AppLog.logDebug("buildVEvent 1 -> " + e);
            }
            Duration duration = null;
            if (!TextUtils.isEmpty(event.mDuration)) {
                duration = new Duration();
                duration.setValue(event.mDuration);
            } else if (event.mEnd >= event.mStart) {
                duration = new Duration(dtStart, dtEnd);
            }
            if (duration != null) {
                props.add(duration);
            }
        } else {
            // A non-recurring event whose end is before its start gets no DTEND, and
            // VCalendarParser then reads it as all-day because it has neither DTEND nor DURATION.
            if (event.mEnd >= event.mStart) {
                props.add(new DtEnd(dtEnd));
            }
        }

        // Each of RDATE, EXRULE and EXDATE is added only when its text parses; a failure drops
        // that property alone and is logged.
        if (!TextUtils.isEmpty(event.mRDate)) {
            RDate extraDate = new RDate();
            try {
                extraDate.setValue(event.mRDate);
                props.add(extraDate);
            } catch (ParseException e) {
                AppLog.logDebug("buildVEvent 2 -> " + e);
            }
        }

        if (!TextUtils.isEmpty(event.mExRule)) {
            ExRule exRule = new ExRule();
            try {
                exRule.setValue(event.mExRule);
                props.add(exRule);
            } catch (Exception e) {
                AppLog.logDebug("buildVEvent 3 -> " + e);
            }
        }

        if (!TextUtils.isEmpty(event.mExDate)) {
            ExDate excludeDate = new ExDate();
            try {
                excludeDate.setValue(event.mExDate);
                props.add(excludeDate);
            } catch (Exception e) {
                AppLog.logDebug("buildVEvent 4 -> " + e);
            }
        }

        // STATUS is always written, derived from the self-attendee status through toStatus.
        Property status = toStatus(event.mSelfAttendeeStatus);
        props.add(status);
        // The UID is always written and carries both sync data parameters, so they travel with the
        // identifier.
        ParameterList params = new ParameterList();

        params.add(new V1CalendarParameter.SyncData1(event.mSyncData1));
        params.add(new V1CalendarParameter.SyncData10(event.mSyncData10));
        props.add(new Uid(params, event.mPrimaryUid));

        // The organizer is skipped when empty or equal to the literal "System Calendar". Otherwise
        // it is written as a MAILTO URI, whose scheme the parser's stripMailto removes again; an
        // address that URI.create rejects is logged and left out.
        if (!TextUtils.isEmpty(event.mOrganizer) &&
                !TextUtils.equals(event.mOrganizer, "System Calendar")) {
            try {
                props.add(new Organizer(URI.create("MAILTO:" + event.mOrganizer)));
            } catch (IllegalArgumentException e) {
                AppLog.logDebug("buildVEvent 5 -> " + e);
            }
        }

        if (event.mReminders.size() > 0) {
            for (CalendarEventModel.ReminderEntry reminder : event.mReminders) {
                // One VALARM per reminder, in list order.
                VAlarm alarm = createAlarm(reminder);
                vEvent.getAlarms().add(alarm);
            }
        }

        if (event.mAttendeesList.size() > 0) {
            for (CalendarEventModel.Attendee attendee : event.mAttendeesList.values()) {
                // The organizer's own attendee entry is skipped, so the organizer appears only in
                // ORGANIZER; TextUtils.equals also treats two null emails as equal.
                if (TextUtils.equals(attendee.mEmail, event.mOrganizer)) {
                    continue;
                }
                Attendee vAttendee = createAttendee(attendee);
                if (vAttendee != null) {
                    props.add(vAttendee);
                }
            }
        }

        // Availability 0 becomes OPAQUE and any other value TRANSPARENT, the inverse of the
        // parser's mapping.
        props.add(event.mAvailability == 0 ? Transp.OPAQUE : Transp.TRANSPARENT);
        Clazz clazz = null;
        int access = event.mAccessLevel;
        // Undoes the parser's decrement: level 1 becomes 2 (PRIVATE) and 2 becomes 3 (PUBLIC).
        // Level 0 or any other level writes no CLASS; 3, for example, becomes 4 and matches
        // neither case.
        if (access > 0) {
            access += 1;
        }
        if (access == 2) {
            clazz = Clazz.PRIVATE;
        } else if (access == 3) {
            clazz = Clazz.PUBLIC;
        }
        if (clazz != null) {
            props.add(clazz);
        }
        return vEvent;
    }

    /**
     * Returns null for a null or empty list.
     */
    public static Calendar buildCalendar(ArrayList<CalendarEventModel> events) {
        if (events == null || events.size() == 0) {
            Log.e("VCalendarCreater", "Empty events to builder vcalendar.");
            return null;
        }

        Log.d("VCalendarCreater", "Event size = " + events.size());
        Calendar calendar = new Calendar();
        calendar.getProperties().add(PROD_ID);
        calendar.getProperties().add(Version.VERSION_2_0);
        calendar.getProperties().add(CalScale.GREGORIAN);
        calendar.getProperties().add(Method.PUBLISH);

        // The VTIMEZONE describes the device's current zone, not the events' zones;
        // VCalendarParser uses its TZID for any event whose DTSTART lacks one.
        VTimeZone tz = TimeZoneRegistryFactory.getInstance().createRegistry()
                .getTimeZone(Time.getCurrentTimezone()).getVTimeZone();
        calendar.getComponents().add(tz);

        VEvent vEvent = null;
        // Rejected events are skipped, so the calendar may hold only the VTIMEZONE.
        for (CalendarEventModel event : events) {
            vEvent = buildEvent(event);
            if (vEvent != null) {
                calendar.getComponents().add(vEvent);
            }
        }
        return calendar;
    }

    /** Midnight in toZone of the calendar day that value falls on in fromZone. */
    private static long dayStartBetweenZones( long value, TimeZone fromZone, TimeZone toZone) {
        java.util.Calendar fromCalendar = new GregorianCalendar(fromZone);
        fromCalendar.setTimeInMillis(value);
        java.util.Calendar toCalendar = new GregorianCalendar(toZone);
        // The year, month and day are taken in fromZone and rebuilt at 00:00:00 in toZone. For
        // example, an instant at 23:30 UTC read with fromZone UTC keeps that UTC date even if
        // toZone is already on the next day.
        toCalendar.set(fromCalendar.get(java.util.Calendar.YEAR), fromCalendar.get(java.util.Calendar.MONTH),
                fromCalendar.get(java.util.Calendar.DAY_OF_MONTH), 0, 0, 0);
        // new GregorianCalendar starts at the current time and set(...) leaves milliseconds
        // untouched, so without this line the result would carry the current millisecond.
        toCalendar.set(java.util.Calendar.MILLISECOND, 0);
        return toCalendar.getTimeInMillis();
    }

    /**
     * Midnight in timeZone of the UTC calendar day of millisSinceEpoch; buildEvent uses it for
     * all-day starts and ends.
     */
    public static long dayStartInZone(long millisSinceEpoch, TimeZone timeZone) {
        return dayStartBetweenZones(millisSinceEpoch, VCalendarWriter.UTC_ZONE, timeZone);
    }


    /**
     * Builds an ical4j DateTime for the instant with the named zone taken from a fresh registry,
     * so DTSTART and DTEND are written in the event's zone.
     */
    private static DateTime createDateTime(long time, String tzId) {
        TimeZoneRegistry tzReg = TimeZoneRegistryFactory.getInstance().createRegistry();
        DateTime dt = new DateTime();
        dt.setTimeZone(tzReg.getTimeZone(tzId));
        dt.setTime(time);
        return dt;
    }

    /**
     * Encodes first and returns null when the encoded text is empty, so blank values produce no
     * property. The ENCODING=QUOTED-PRINTABLE and CHARSET=UTF-8 parameters tell VCalendarParser's
     * getPropertyValue to decode. For example, "é" is written as "=C3=A9" and "=" as "=3D".
     */
    private static Property createTextProperty(String id, String value) {
        String quotedValue = quoteParamValue(value);
        Property prop = null;
        if (TextUtils.isEmpty(quotedValue)) {
            return prop;
        }
        ParameterList parameters = new ParameterList();
        parameters.add(Encoding.QUOTED_PRINTABLE);
        parameters.add(VCalendarWriter.CHARSET_PARAMETER);

        if ("SUMMARY".equals(id)) {
            prop = new Summary(parameters, quotedValue);
        } else if ("LOCATION".equals(id)) {
            prop = new Location(parameters, quotedValue);
        } else if ("DESCRIPTION".equals(id)) {
            prop = new Description(parameters, quotedValue);
        }
        return prop;
    }

    /**
     * Validates the calendar without recursing into its properties and components (the false
     * flag), then writes it with CalendarOutputter. The stream is closed even when output fails,
     * which can leave a partly written file.
     */
    public static void writeCalendar(String filename, Calendar calendar)
            throws IOException, ValidationException {

        File vCalendarFile = new File(filename);
        calendar.validate(false);
        // The file is created or truncated only after validation succeeds.
        FileOutputStream vCalendarOStream = new FileOutputStream(vCalendarFile);
        try {
            CalendarOutputter vCalendarOutputter = new CalendarOutputter();
            vCalendarOutputter.output(calendar, vCalendarOStream);
        } finally {
            vCalendarOStream.close();
        }
    }

    /**
     * Model status 2 gives CANCELLED, 1 CONFIRMED and anything else TENTATIVE, the same numbers
     * VCalendarParser assigns to mEventStatus.
     */
    private static Status toStatus(int selfAttendeeStatus) {
        if (selfAttendeeStatus == 2) {
            return Status.VEVENT_CANCELLED;
        } else if (selfAttendeeStatus == 1) {
            return Status.VEVENT_CONFIRMED;
        } else {
            return Status.VEVENT_TENTATIVE;
        }
    }

    /**
     * Returns an empty string when encoding fails, so createTextProperty drops the property rather
     * than writing unencoded text.
     */
    private static String quoteParamValue(String paramValue) {
        String fallback = "";
        try {
            String temp = PARAMETER_QUOTER.encode(paramValue);
            return temp;
        } catch (EncoderException e) {
            AppLog.logDebug("quoteParamValue -> " + e);
            return fallback;
        }
    }


}

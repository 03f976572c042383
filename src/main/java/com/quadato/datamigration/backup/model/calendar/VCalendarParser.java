/*
 * Reads a calendar stream with ical4j, using property and parameter registries from
 * V1CalendarProperty and V1CalendarParameter so that vCalendar 1.0 items such as AALARM are
 * recognised, and turns each VEVENT into a CalendarEventModel. parseEvents walks the components in
 * order and tracks the TZID of the last VTIMEZONE seen, or the default zone. It passes that zone
 * to parseEvent, which fills one model and rejects events without DTSTART. Text values pass
 * through getPropertyValue, which undoes the quoted-printable encoding VCalendarWriter applies,
 * and addresses pass through stripMailto. The numeric codes chosen for status, attendee status,
 * availability and access are the ones VCalendarWriter maps back to property values.
 */
package com.quadato.datamigration.backup.model.calendar;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.quadato.datamigration.backup.model.calendar.valv1.DateTimeUtils;
import com.quadato.datamigration.backup.model.calendar.valv1.V1CalendarParameter;
import com.quadato.datamigration.backup.model.calendar.valv1.V1CalendarProperty;
import com.quadato.datamigration.backup.model.mms.QuotedPrintable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Content;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterFactoryRegistry;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactoryRegistry;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Encoding;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Uid;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarParser;
import net.fortuna.ical4j.data.CalendarParserFactory;

public class VCalendarParser {
    /**
     * Strips a leading "mailto:" scheme from an address.
     */
    private static String stripMailto(String organizer) {
        // The match ignores case: VCalendarWriter writes "MAILTO:", which stayed on every address
        // read back (and grew by one prefix per backup). Only the text between the first and
        // second colon is returned.
        if (organizer.regionMatches(true, 0, "mailto:", 0, 7)) {
            // The -1 limit keeps trailing empty strings, so "mailto:" alone yields an empty
            // address instead of failing on results[1].
            String[] results = organizer.split(":", -1);
            return results[1];
        }
        return organizer;
    }

    /**
     * Returns the named property's value, or an empty string when the event lacks it, so callers
     * can store the result without null checks. A QUOTED-PRINTABLE ENCODING parameter triggers
     * decoding, and the decoded bytes are read as UTF-8. Any decode failure leaves the raw encoded
     * text in place.
     */
    private static String getPropertyValue(Component event, String property) {
        Property p = event.getProperty(property);
        if (p == null) {
            return "";
        }
        String value = p.getValue();

        Encoding encoding = (Encoding) p.getParameter("ENCODING");
        if (encoding != null) {
            if (Encoding.QUOTED_PRINTABLE.getValue().equals(encoding.getValue())) {
                try {
                    // Decodes what VCalendarWriter quoted-printable encoded (it was run through
                    // encode, which encoded it a second time).
                    value = new String(QuotedPrintable.decode(value.getBytes()), "UTF-8");
                } catch (Exception e) {
                }
            }
        }
        return value;
    }

    /**
     * Builds the whole calendar in memory from the stream, which is why OutOfMemoryError is
     * declared; text that is not valid calendar syntax gives ParserException. The accepted events
     * are returned sorted by CalendarEventModel's own ordering, and events that parseEvent rejects
     * are dropped without error.
     */
    public static ArrayList<CalendarEventModel> parseEvents(InputStream is)
            throws IOException, ParserException, OutOfMemoryError {

        ArrayList<CalendarEventModel> events = new ArrayList<>();

        CalendarParser context = CalendarParserFactory.getInstance().createParser();
        PropertyFactoryRegistry propertyRegistry = V1CalendarProperty.createPropertyRegistry();
        ParameterFactoryRegistry parameterRegistry = V1CalendarParameter.createParameterRegistry();
        TimeZoneRegistry timeZoneRegistry = TimeZoneRegistryFactory.getInstance().createRegistry();
        // The custom registries let the builder create V1CalendarProperty types such as AAlarm,
        // which parseEvent later casts the AALARM properties to.
        CalendarBuilder builder = new CalendarBuilder(context, propertyRegistry, parameterRegistry,
                timeZoneRegistry);

        Calendar calendar = builder.build(is);

        // Carries across iterations: once a VTIMEZONE has been seen, its TZID applies to every
        // later event, and a later VTIMEZONE replaces it. Events that come before any VTIMEZONE
        // get DefaultTimeZoneProvider's zone.
        String extractedTimeZoneId = null;
        for (Iterator<Component> it = calendar.getComponents().iterator(); it.hasNext(); ) {
            Component event = it.next();
            if ("VTIMEZONE".equals(event.getName())) {
                Property property = event.getProperty(Property.TZID);
                if (property != null) {
                    extractedTimeZoneId = property.getValue();
                }
            }
            if (TextUtils.isEmpty(extractedTimeZoneId)) {
                extractedTimeZoneId = DefaultTimeZoneProvider.getDefaultTimeZoneId();
            }

            // VTIMEZONE and any other non-event components are skipped only after the zone check,
            // so they never produce models.
            if (!"VEVENT".equals(event.getName())) {
                continue;
            }

            CalendarEventModel calendarEvent = new CalendarEventModel();

            if (parseEvent((VEvent) event, calendarEvent, extractedTimeZoneId)) {
                events.add(calendarEvent);
            }
        }

        Collections.sort(events);
        return events;
    }

    /** Fills calendarEvent from event; returns false if the event has no DTSTART. */
    private static boolean parseEvent(VEvent event, CalendarEventModel calendarEvent, String tzId) {
        // -1 marks "no start" until DTSTART is read; VCalendarWriter.buildEvent refuses any model
        // whose start is negative.
        calendarEvent.mStart = -1;
        DateProperty dtStart = (DateProperty) event.getProperty(Property.DTSTART);
        if (dtStart == null) {
            Log.e("VCalendarParser", "Invalid event (DTSTART is null).");
            return false;
        }

        if (dtStart != null) {
            Date start = dtStart.getDate();
            calendarEvent.mStart = start.getTime();
            // A TZID on DTSTART overrides the calendar-level zone; an empty TZID value falls back
            // to tzId just below.
            Content timeZoneIdParameter = dtStart.getParameter(Parameter.TZID);
            if (timeZoneIdParameter != null) {
                calendarEvent.mTimezone = timeZoneIdParameter.getValue();
            } else {
                calendarEvent.mTimezone = tzId;
            }

            if (TextUtils.isEmpty(calendarEvent.mTimezone)) {
                calendarEvent.mTimezone = tzId;
            }

            // VALUE=DATE marks an all-day event and any other VALUE clears the flag; without the
            // parameter, mAllDay keeps what the new model holds.
            Content valueParameter = dtStart.getParameter("VALUE");
            if (valueParameter != null) {
                calendarEvent.mAllDay = Value.DATE.getValue().equals(valueParameter.getValue());
            }
        }

        // DURATION takes priority over DTEND. When both are absent the event is treated as
        // all-day, so a timed event written with neither reads back as all-day.
        Duration duration = event.getDuration();
        if (duration != null) {
            calendarEvent.mDuration = duration.getValue();
        } else {
            DateProperty dtEnd = (DateProperty) event.getProperty(Property.DTEND);
            if (dtEnd != null) {
                // mEnd is set only on this path; with a DURATION it keeps the model's default.
                calendarEvent.mEnd = dtEnd.getDate().getTime();
            } else {
                // SUPPORTED ALL DAY EVENTS with no END field
                calendarEvent.mAllDay = true;
            }
        }

        // Both all-day extension properties override the flag derived from DTSTART and the end.
        // X-ALLDAY is read last, so it wins when both are present. Each value must parse as an
        // integer: 1 means all-day and any other number means timed.
        Content allDayParameter = event.getProperty("X-FUNAMBOL-ALLDAY");
        if (allDayParameter != null) {
            int itg = Integer.valueOf(allDayParameter.getValue());
            calendarEvent.mAllDay = (itg == 1);
        }

        // VCalendarWriter writes X-ALLDAY:1 for every all-day event, so a backup round trip relies
        // on this flag.
        Content xAllDayParameter = event.getProperty("X-ALLDAY");
        if (xAllDayParameter != null) {
            int allday = Integer.valueOf(xAllDayParameter.getValue());
            calendarEvent.mAllDay = (allday == 1);
        }

        calendarEvent.mTitle = getPropertyValue(event, Property.SUMMARY);
        calendarEvent.mLocation = getPropertyValue(event, Property.LOCATION);
        calendarEvent.mDescription = getPropertyValue(event, Property.DESCRIPTION);

        // RRULE text is copied as-is. When the rule is non-empty and the event also has an
        // X-LUNAYEAR property, ";X-LUNAYEAR=TRUE" is appended, so the lunar marker travels inside
        // mRrule.
        calendarEvent.mRrule = getPropertyValue(event, Property.RRULE);
        if (!TextUtils.isEmpty(calendarEvent.mRrule)) {
            Property xLunarProperty = event.getProperty("X-LUNAYEAR");
            if (xLunarProperty != null) {
                calendarEvent.mRrule += ";X-LUNAYEAR=TRUE";
            }
        }
        // These are empty strings when absent, since getPropertyValue never returns null.
        calendarEvent.mRDate = getPropertyValue(event, Property.RDATE);
        calendarEvent.mExRule = getPropertyValue(event, Property.EXRULE);
        calendarEvent.mExDate = getPropertyValue(event, Property.EXDATE);

        // Codes: TENTATIVE 0, CONFIRMED 1, CANCELLED 2; a missing or unknown STATUS leaves 0.
        // VCalendarWriter.toStatus turns the same numbers back into these values.
        calendarEvent.mEventStatus = 0;
        Status status = event.getStatus();
        if (status != null) {
            if (Status.VEVENT_TENTATIVE.getValue().equals(status.getValue())) {
                calendarEvent.mEventStatus = 0;
            } else if (Status.VEVENT_CONFIRMED.getValue().equals(status.getValue())) {
                calendarEvent.mEventStatus = 1;
            } else if (Status.VEVENT_CANCELLED.getValue().equals(status.getValue())) {
                calendarEvent.mEventStatus = 2;
            }
        }

        // The ORGANIZER address loses its mailto scheme, and the CN parameter becomes the display
        // name. When CN is missing or empty, the display name falls back to the address itself.
        Organizer organizerProperty = event.getOrganizer();
        if (organizerProperty != null) {
            calendarEvent.mOrganizer = stripMailto(organizerProperty.getValue());
            Content organizerDisplayNameParam = organizerProperty.getParameter("CN");
            if (organizerDisplayNameParam != null) {
                calendarEvent.mOrganizerDisplayName = organizerDisplayNameParam.getValue();
            }
            if (TextUtils.isEmpty(calendarEvent.mOrganizerDisplayName)) {
                calendarEvent.mOrganizerDisplayName = calendarEvent.mOrganizer;
            }
        }

        // Reminders from VALARM components come first, then one per AALARM property; clearing the
        // list first keeps only what this event holds.
        calendarEvent.mReminders.clear();
        ComponentList alarms = event.getAlarms();
        Iterator<VAlarm> iter = alarms.iterator();
        while (iter.hasNext()) {
            VAlarm alarm = iter.next();
            String type = alarm.getAction().getValue();
            // Reminder method codes: DISPLAY 1, EMAIL 2, any other action 0. Alarms written by
            // VCalendarWriter always carry DISPLAY, so they read back as 1. A trigger with neither
            // a duration nor a date-time gives 0 minutes.
            int typeId = 0;
            if (Action.DISPLAY.getValue().equals(type)) {
                typeId = 1;
            } else if (Action.EMAIL.getValue().equals(type)) {
                typeId = 2;
            }
            int minutes = 0;
            Trigger trigger = alarm.getTrigger();
            if (trigger.getDuration() != null) {
                // Minutes before the start, as for an absolute trigger or AALARM: the standard
                // -PT15M and the writer's PT15M both give 15.
                // Weeks, days and hours count too, so a trigger of PT1H30M gives 90 (getMinutes
                // alone gave 30).
                Dur dur = trigger.getDuration();
                // For example, P1DT2H gives ((0 * 7 + 1) * 24 + 2) * 60 + 0 = 1560.
                minutes = ((dur.getWeeks() * 7 + dur.getDays()) * 24 + dur.getHours()) * 60 + dur.getMinutes();
            } else if (trigger.getDateTime() != null) {
                // An absolute trigger is read through android.text.format.Time, moved into the
                // calendar zone and subtracted from mStart. An alarm 10 minutes before the start
                // gives 10, an alarm after the start gives a negative count, and partial minutes
                // are truncated toward zero.
                DateTime dateTime = trigger.getDateTime();
                Time time = new Time();
                time.parse(dateTime.toString());
                time.switchTimezone(tzId);
                // Whole minutes between the alarm and the start; "% 3600" dropped whole hours.
                minutes = (int) (((calendarEvent.mStart - time.toMillis(true)) / 1000) / 60);
            }
            CalendarEventModel.ReminderEntry reminder = CalendarEventModel.ReminderEntry.valueOf(minutes, typeId);
            calendarEvent.mReminders.add(reminder);
        }
        // vCalendar 1.0 audio alarms are stored with type 1. Each run time is converted by
        // DateTimeUtils into the event's zone and then parsed as a local time in the JVM's default
        // zone, because the formatter sets none. A run time that fails to convert or parse skips
        // only that alarm.
        PropertyList aalarmProperties = event.getProperties("AALARM");
        Iterator<V1CalendarProperty.AAlarm> aalarmIter = aalarmProperties.iterator();
        while (aalarmIter.hasNext()) {
            V1CalendarProperty.AAlarm aalarm = aalarmIter.next();
            try {
                String runTimeString = DateTimeUtils.convertTimeZone(aalarm.getRunTimeString(), java.util.TimeZone.getTimeZone(calendarEvent.mTimezone));
                java.text.DateFormat formatter = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss");
                java.util.Date start = new java.util.Date(calendarEvent.mStart);
                java.util.Date alarm = formatter.parse(runTimeString);
                // Whole minutes between the alarm and the start; "% 3600" dropped whole hours.
                int minutes = (int) (((start.getTime() - alarm.getTime()) / 1000) / 60);
                int typeId = 1;
                CalendarEventModel.ReminderEntry reminder = CalendarEventModel.ReminderEntry.valueOf(minutes, typeId);
                calendarEvent.mReminders.add(reminder);
            } catch (Exception e) {
            }
        }

        // PARTSTAT is read first, with the vCalendar 1.0 STATUS parameter as a fallback.
        calendarEvent.mAttendeesList.clear();
        PropertyList attendees = event.getProperties(Property.ATTENDEE);
        Iterator<Attendee> attendeesIter = attendees.iterator();
        while (attendeesIter.hasNext()) {
            Attendee property = attendeesIter.next();

            Content statusParameter = property.getParameter(Parameter.PARTSTAT);
            if (statusParameter == null) {
                statusParameter = property.getParameter("STATUS");
            }

            // Codes: ACCEPTED 1, DECLINED 2, NEEDS-ACTION 3, TENTATIVE 4, missing or other 0.
            // VCalendarWriter.createAttendee writes 1 to 3 back unchanged and turns both 4 and 0
            // into TENTATIVE, so 0 reads back as 4.
            int statusId = 0;
            if (statusParameter != null) {
                String statusString = statusParameter.getValue();
                if (PartStat.NEEDS_ACTION.getValue().equals(statusString)) {
                    statusId = 3;
                } else if (PartStat.ACCEPTED.getValue().equals(statusString)) {
                    statusId = 1;
                } else if (PartStat.DECLINED.getValue().equals(statusString)) {
                    statusId = 2;
                } else if (PartStat.TENTATIVE.getValue().equals(statusString)) {
                    statusId = 4;
                }
            }

            // Holds the CN display name; it is empty when the attendee has none.
            String ellipsize = "";
            Content ellipsizeParam = property.getParameter(Parameter.CN);
            if (ellipsizeParam != null) {
                ellipsize = ellipsizeParam.getValue();
            }

            String mailtoString = stripMailto(property.getValue());
            Content roleParameter = property.getParameter(Parameter.ROLE);
            // An attendee with ROLE=ORGANIZER overrides the address taken from the ORGANIZER
            // property, and the last such attendee wins; it is still added as an attendee too.
            if (roleParameter != null && "ORGANIZER".equals(roleParameter.getValue())) {
                calendarEvent.mOrganizer = mailtoString;
            }
            CalendarEventModel.Attendee attendee = new CalendarEventModel.Attendee(ellipsize, mailtoString,
                    1, statusId, null, null);
            calendarEvent.addAttendee(attendee);
        }

        Transp transp = event.getTransparency();
        // OPAQUE gives 0; TRANSPARENT, any other value or no TRANSP gives 1. The writer maps 0
        // back to OPAQUE and everything else to TRANSPARENT.
        calendarEvent.mAvailability = transp != null &&
                Transp.OPAQUE.getValue().equals(transp.getValue()) ? 0
                : 1;
        Clazz clazz = event.getClassification();
        // PRIVATE gives 2 and PUBLIC 3 before the decrement, so the stored levels are 0 for no
        // class or any other class, 1 for PRIVATE and 2 for PUBLIC. The writer adds 1 back to any
        // level above 0.
        int access = 0;
        if (clazz != null) {
            if (Clazz.PRIVATE.getValue().equals(clazz.getValue())) {
                access = 2;
            } else if (Clazz.PUBLIC.getValue().equals(clazz.getValue())) {
                access = 3;
            }
        }

        if (access > 0) {
            access--;
        }
        calendarEvent.mAccessLevel = access;

        Property uid = event.getProperty(Property.UID);

        // Without a UID, mPrimaryUid and the sync fields keep the model's defaults. The SYNC_DATA1
        // and SYNC_DATA10 parameters on the UID are copied only when present.
        if (uid != null) {
            Uid vUID = (Uid) uid;

            Content syncData1Parameter = uid.getParameter("SYNC_DATA1");
            if (syncData1Parameter != null) {
                calendarEvent.mSyncData1 = syncData1Parameter.getValue();
            }

            Content syncData10Parameter = uid.getParameter("SYNC_DATA10");
            if (syncData10Parameter != null) {
                calendarEvent.mSyncData10 = syncData10Parameter.getValue();
            }

            calendarEvent.mPrimaryUid = vUID.getValue();
        }
        return true;
    }
}

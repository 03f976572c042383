package com.quadato.datamigration.backup.model.calendar;

import com.quadato.datamigration.backup.model.calendar.valv1.V1CalendarProperty;

import java.text.ParseException;

import net.fortuna.ical4j.model.property.RRule;

/**
 * An RRULE that also carries the lunar-year marker VCalendarParser appends to the rule text
 * (";X-LUNAYEAR=TRUE"). The marker is taken out before the rule is parsed, and comes back as a
 * separate X-LUNAYEAR property from generateExtendProperty.
 */
public class XRRule extends RRule {

    private static final long serialVersionUID = 1L;

    private final boolean lunar;

    public XRRule(String value) throws ParseException {
        super(stripLunar(value));
        lunar = value != null && value.contains(V1CalendarProperty.XLunarProp.X_LUNAR_RULE);
    }

    private static String stripLunar(String value) {
        if (value == null) {
            return null;
        }
        return value.replace(V1CalendarProperty.XLunarProp.X_LUNAR_RULE, "");
    }

    /**
     * Returns the X-LUNAYEAR property for a lunar rule, or null for an ordinary one.
     */
    public V1CalendarProperty.XLunarProp generateExtendProperty() {
        if (!lunar) {
            return null;
        }
        return new V1CalendarProperty.XLunarProp("TRUE");
    }
}

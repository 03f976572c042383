package com.quadato.datamigration.backup.model.calendar;

import java.util.TimeZone;

/**
 * Supplies the zone id used for events in a file that names no VTIMEZONE: the device's default
 * zone.
 */
public class DefaultTimeZoneProvider {

    public static String getDefaultTimeZoneId() {
        return TimeZone.getDefault().getID();
    }
}

/*
 * Gives the current instant and the start of the current day as Calendars in the UTC zone.
 * getUtcToday builds on getUtcNow.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.IDateTimeService;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reads the system clock, in UTC.
 */
public class DateTimeService implements IDateTimeService {

    @Override
    public Calendar getUtcNow() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Midnight UTC of the current UTC date.
     */
    @Override
    public Calendar getUtcToday() {
        Calendar today = getUtcNow();
        // Fields are cleared on the UTC calendar itself, so the result is midnight of the UTC
        // date, which may differ from the local date.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today;
    }
}

/*
 * Formats Calendars as date-time, date and time strings with patterns fixed at construction, all
 * in the zero-offset time zone. Null patterns fall back to yyyy-MM-dd HH:mm:ss, yyyy-MM-dd and
 * HH:mm. Given patterns are used as they are, with the default locale.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.NativeDateUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class NativeSqlBaseDateTimeFormatter {
    public NativeSqlBaseDateTimeFormatter() {
        this("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm");
    }
    
    public NativeSqlBaseDateTimeFormatter(String dateTimeFormat, String dateFormat, String timeFormat) {
        dateTimeFormatter = new SimpleDateFormat(dateTimeFormat == null ? "yyyy-MM-dd HH:mm:ss" : dateTimeFormat);
        TimeZone zeroTz = NativeDateUtility.getZeroOffsetTimeZone();
        dateTimeFormatter.setTimeZone(zeroTz);
        dateFormatter = new SimpleDateFormat(dateFormat == null ? "yyyy-MM-dd" : dateFormat);
        dateFormatter.setTimeZone(zeroTz);
        timeFormatter = new SimpleDateFormat(timeFormat == null ? "HH:mm" : timeFormat);
        timeFormatter.setTimeZone(zeroTz);
    }
    
    private SimpleDateFormat dateTimeFormatter;
    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat timeFormatter;
    
    public String formatDate(Calendar date) {
        // Only the instant from getTime is used, so a Calendar at 01:30 in a +02:00 zone formats
        // as 23:30 of the previous day.
        return dateFormatter.format(date.getTime());
    }
    
    public String formatTime(Calendar time) {
        return timeFormatter.format(time.getTime());
    }
    
    public String formatDateTime(Calendar dateTime) {
        return dateTimeFormatter.format(dateTime.getTime());
    }
}

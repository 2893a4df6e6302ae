/*
 * Parses date-time, date and time strings into Calendars with SimpleDateFormat patterns fixed at
 * construction. Both parsing and the result use the US locale and the zero-offset time zone.
 * Patterns given by the caller are converted through NativeDateUtility.convertFormatString, and a
 * failed parse gives null rather than an exception. The formatters are kept per instance and
 * SimpleDateFormat is not synchronized, so one parser should not serve several threads at once.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.NativeDateUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NativeDateTimeParser {
    private static final TimeZone utcTimeZone = NativeDateUtility.getZeroOffsetTimeZone();

    private static final String defaultDateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    private static final String defaultDateFormat = "yyyy-MM-dd";
    private static final String defaultTimeFormat = "HH:mm";

    public NativeDateTimeParser() {
        this(null, null, null);
    }

    /**
     * Only the date-time formatter is built here, so parseDate and parseTime need one of the other
     * constructors, and the date and time getters return null.
     */
    public NativeDateTimeParser(String dateTimeFormat) {
        dateTimeFormatter = new SimpleDateFormat(convertFormat(dateTimeFormat), Locale.US);
        dateTimeFormatter.setTimeZone(utcTimeZone);
    }

    public NativeDateTimeParser(String dateTimeFormat, String dateFormat, String timeFormat) {
        dateTimeFormatter = new SimpleDateFormat(convertFormat(dateTimeFormat), Locale.US);
        dateTimeFormatter.setTimeZone(utcTimeZone);
        // The null checks are needed because convertFormat turns null into the date-time default,
        // which would give the date formatter a time part too.
        if (dateFormat == null)
            dateFormatter = new SimpleDateFormat(defaultDateFormat, Locale.US);
        else
            dateFormatter = new SimpleDateFormat(convertFormat(dateFormat), Locale.US);
        dateFormatter.setTimeZone(utcTimeZone);

        if (timeFormat == null)
            timeFormatter = new SimpleDateFormat(defaultTimeFormat, Locale.US);
        else
            timeFormatter = new SimpleDateFormat(convertFormat(timeFormat), Locale.US);
        timeFormatter.setTimeZone(utcTimeZone);
    }

    private SimpleDateFormat dateTimeFormatter;
    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat timeFormatter;

    public String getDateTimeFormat() {
        return dateTimeFormatter != null ? dateTimeFormatter.toPattern() : null;
    }

    public String getDateFormat() {
        return dateFormatter != null ? dateFormatter.toPattern() : null;
    }

    public String getTimeFormat() {
        return timeFormatter != null ? timeFormatter.toPattern() : null;
    }

    private String convertFormat(String dateTimeFormat) {
        if (dateTimeFormat == null)
            return defaultDateTimeFormat;
        return NativeDateUtility.convertFormatString(dateTimeFormat);
    }

    public Calendar parseDateTime(String dateTime) {
        try {
            // Only ParseException is caught. The formatter keeps SimpleDateFormat's default
            // leniency, while setLenient on the Calendar affects only later field changes to the
            // result.
            Date date = dateTimeFormatter.parse(dateTime);

            Calendar calendar = Calendar.getInstance();
            calendar.setLenient(false);
            calendar.setTimeZone(utcTimeZone);
            calendar.setTime(date);
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    public Calendar parseDate(String dateStr) {
        try {
            Date date = dateFormatter.parse(dateStr);

            Calendar calendar = Calendar.getInstance();
            calendar.setLenient(false);
            calendar.setTimeZone(utcTimeZone);
            calendar.setTime(date);
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }
    
    public Calendar parseTime(String time) {
        try {
            // A time-only pattern leaves the date at the epoch day, so parsing 09:15 gives 09:15
            // on that day in the zero-offset zone.
            Date date = timeFormatter.parse(time);

            Calendar calendar = Calendar.getInstance();
            calendar.setLenient(false);
            calendar.setTimeZone(utcTimeZone);
            calendar.setTime(date);
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }
    
    /**
     * The argument is milliseconds since the epoch, read in the zero-offset zone: 0 gives midnight
     * of the epoch day and 3600000 gives 01:00.
     */
    public static Calendar parseUnixTimestamp(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(utcTimeZone);
        calendar.setTime(new Date(time));
        return calendar;
    }

}

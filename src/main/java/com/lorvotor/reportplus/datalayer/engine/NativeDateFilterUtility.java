/*
 * Calendar arithmetic for date filter ranges. Every method works on a clone, so the Calendar
 * passed in is never changed. The range and add helpers return null for null input, while the
 * truncate helpers clone their argument directly and need a non-null Calendar. All fields are read
 * and set in the Calendar's own time zone.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;

import java.util.Calendar;

public class NativeDateFilterUtility {
    public static Calendar adjustTimeRangeEnd(Calendar value) {
        if (value == null) return null;
        value = (Calendar)value.clone();
        value.add(Calendar.MINUTE, 1);
        // Only hour and minute are checked after adding a minute: an end of 14:30 gives 14:31,
        // while 23:59 rolls to 00:00 of the next day and gives null.
        if (value.get(Calendar.HOUR_OF_DAY) == 0 && value.get(Calendar.MINUTE) == 0) return null;
        
        return value;
    }
    
    public static Calendar adjustCustomRangeFrom(Calendar calendar) {
        if (calendar == null) return null;
        calendar = (Calendar)calendar.clone();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
    
    public static Calendar adjustCustomRangeTo(Calendar calendar) {
        if (calendar == null) return null;
        calendar = (Calendar)calendar.clone();

        // Moves to midnight at the start of the following day, so 14:20 on a Tuesday becomes
        // Wednesday 00:00 and the whole chosen day lies before it; the day add rolls over month
        // and year ends.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
    
    public static Calendar addDateComponent(Calendar calendar, DashboardDateAggregationType component, int value) {
        if (calendar == null) return null;

        calendar = (Calendar)calendar.clone();

        // A quarter is added as three months and a semester as six, so value 2 with QUARTER moves
        // six months. Any component not listed leaves the copy unchanged. A month add from a 31st
        // into a shorter month lands on that month's last day.
        switch (component) {
            case DAY:
                calendar.add(Calendar.DAY_OF_MONTH, value);
                break;
            case HOUR:
                calendar.add(Calendar.HOUR_OF_DAY, value);
                break;
            case YEAR:
                calendar.add(Calendar.YEAR, value);
                break;
            case MONTH:
                calendar.add(Calendar.MONTH, value);
                break;
            case MINUTE:
                calendar.add(Calendar.MINUTE, value);
                break;
            case QUARTER:
                calendar.add(Calendar.MONTH, 3 * value);
                break;
            case SEMESTER:
                calendar.add(Calendar.MONTH, 6 * value);
                break;
        }

        return calendar;
    }
    
    public static Calendar truncateToMinute(Calendar calendar) {
        Calendar copy = (Calendar)calendar.clone();
        copy.set(Calendar.SECOND, 0);
        copy.set(Calendar.MILLISECOND, 0);
        return copy;
    }
    
    public static Calendar truncateToHour(Calendar calendar) {
        Calendar copy = (Calendar)calendar.clone();
        copy.set(Calendar.MINUTE, 0);
        copy.set(Calendar.SECOND, 0);
        copy.set(Calendar.MILLISECOND, 0);
        return copy;
    }
    
    public static Calendar truncateToDate(Calendar calendar) {
        Calendar copy = (Calendar)calendar.clone();
        copy.set(Calendar.HOUR_OF_DAY, 0);
        copy.set(Calendar.MINUTE, 0);
        copy.set(Calendar.SECOND, 0);
        copy.set(Calendar.MILLISECOND, 0);
        return copy;
    }
}

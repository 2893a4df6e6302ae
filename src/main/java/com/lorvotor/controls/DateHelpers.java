/*
 * Compares Calendar values by their millisecond instants under one null rule: null counts as later
 * than any date, and two nulls count as equal. So the strict comparisons are false for two nulls,
 * and the inclusive ones are true.
 */
package com.lorvotor.controls;

import java.util.Calendar;

/**
 * @exclude 
 */
@SuppressWarnings("unchecked")
public class DateHelpers
{
    public static boolean greaterThan(Calendar dt1, Calendar dt2)
    {
        // greaterThan(null, d) is true and greaterThan(d, null) is false, because a null sorts
        // after every date.
        if (dt1 == null && dt2 != null)
            return true;
        else if (dt1 != null && dt2 == null)
            return false;
        else if (dt1 == null && dt2 == null)
            return false;

        // Both values are non-null here. Only the instants are compared, so 12:00 UTC and 13:00 at
        // UTC+1 compare as equal.
        return dt1.getTimeInMillis() > dt2.getTimeInMillis();
    }

    public static boolean greaterThanOrEqual(Calendar dt1, Calendar dt2)
    {
        if (dt1 == null && dt2 != null)
            return true;
        else if (dt1 != null && dt2 == null)
            return false;
        else if (dt1 == null && dt2 == null)
            return true;

        return dt1.getTimeInMillis() >= dt2.getTimeInMillis();
    }

    public static boolean lessThan(Calendar dt1, Calendar dt2)
    {
        if (dt1 == null && dt2 != null)
            return false;
        else if (dt1 != null && dt2 == null)
            return true;
        else if (dt1 == null && dt2 == null)
            return false;

        return dt1.getTimeInMillis() < dt2.getTimeInMillis();
    }

    public static boolean lessThanOrEqual(Calendar dt1, Calendar dt2)
    {
        if (dt1 == null && dt2 != null)
            return false;
        else if (dt1 != null && dt2 == null)
            return true;
        else if (dt1 == null && dt2 == null)
            return true;

        return dt1.getTimeInMillis() <= dt2.getTimeInMillis();
    }
    
    /**
     * Returns true when both are null or both hold the same millisecond instant. Time zone and
     * other Calendar settings are ignored.
     */
    public static boolean areEqual(Calendar dt1, Calendar dt2)
    {
        if (dt1 == null && dt2 == null)
            return true;

        else if (dt1 != null && dt2 != null)
            return dt1.getTimeInMillis() == dt2.getTimeInMillis();
        
        else
            return false;
    }
}

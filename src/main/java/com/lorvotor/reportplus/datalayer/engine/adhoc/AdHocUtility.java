/*
 * Converts between date aggregation types and their level unique-name strings, and builds the date
 * range that one aggregated time frame covers. The two name lookups are inverses for the eight
 * named levels. They differ only for unknown input: an unknown type gives null, while an unknown
 * name gives YEAR.
 */
package com.lorvotor.reportplus.datalayer.engine.adhoc;

import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DateRange;

import java.util.Calendar;

public class AdHocUtility
{
    // Global constants
    public static String nullAxisMarker = "_rp_null";
    public static String dateHierarchyUniqueName = "_date";


    // Get the default date level unique name for a specific
    // date aggregation type
    public static String getDateLevelUniqueName(DashboardDateAggregationType aggregation)
    {
        // Switching on a null aggregation throws a NullPointerException. Any enum constant without
        // a case, such as __DEFAULT, yields null.
        switch (aggregation)
        {
            case YEAR:
                return "_year";
                
            case SEMESTER:
                return "_semester";
                
            case QUARTER:
                return "_quarter";
            
            case MONTH:
                return "_month";
                
            case WEEK:
                return "_week";
            
            case DAY:
                return "_day";
                    
            case HOUR:
                return "_hour";
                    
            case MINUTE:
                return "_minute";
                
            default:
                return null;
        }
    }

    // Get date aggregation type for a specific date level unique name
    public static DashboardDateAggregationType getDateAggregationType(String dateLevelUniqueName)
    {
        // The literals are compared first, so a null name is handled without an exception. Any
        // name that does not match, including null and "_year", falls through to YEAR.
        if ("_minute".equals(dateLevelUniqueName))
        {
            return DashboardDateAggregationType.MINUTE;
        }
        if ("_hour".equals(dateLevelUniqueName))
        {
            return DashboardDateAggregationType.HOUR;
        }
        if ("_day".equals(dateLevelUniqueName))
        {
            return DashboardDateAggregationType.DAY;
        }
        if ("_week".equals(dateLevelUniqueName))
        {
            return DashboardDateAggregationType.WEEK;
        }
        if ("_month".equals(dateLevelUniqueName))
        {
            return DashboardDateAggregationType.MONTH;
        }
        if ("_quarter".equals(dateLevelUniqueName))
        {
            return DashboardDateAggregationType.QUARTER;
        }
        if ("_semester".equals(dateLevelUniqueName))
        {
            return DashboardDateAggregationType.SEMESTER;
        }
        return DashboardDateAggregationType.YEAR;
    }

    // Creates a date range for a target timeFrame date and aggregation type
    public static DateRange createDateTimeRangeForTimeFrame(Calendar targetTimeFrame, DashboardDateAggregationType timeframeType)
    {
        // The From bound is the target itself and is not truncated, so the caller must pass the
        // start of the period.
        DateRange range = new DateRange();

        Calendar from = targetTimeFrame;
        range.setFrom(from);

        switch (timeframeType)
        {
            case YEAR:
                // Each case adds one period to From in the matching argument position, together
                // with -1 in the last position. For example, SEMESTER passes 6 in the months
                // position, QUARTER 3, and WEEK 7 in the days position.
                range.setTo(com.lorvotor.controls.NativeDateUtility.addToUTCDate(from, 1, 0, 0, 0, 0, -1));
                break;

            case SEMESTER:
                range.setTo(com.lorvotor.controls.NativeDateUtility.addToUTCDate(from, 0, 6, 0, 0, 0, -1));
                break;

            case QUARTER:
                range.setTo(com.lorvotor.controls.NativeDateUtility.addToUTCDate(from, 0, 3, 0, 0, 0, -1));
                break;

            case MONTH:
                range.setTo(com.lorvotor.controls.NativeDateUtility.addToUTCDate(from, 0, 1, 0, 0, 0, -1));
                break;
                
            case WEEK:
                range.setTo(com.lorvotor.controls.NativeDateUtility.addToUTCDate(from, 0, 0, 7, 0, 0, -1));
                break;
                
            case DAY:
                range.setTo(com.lorvotor.controls.NativeDateUtility.addToUTCDate(from, 0, 0, 1, 0, 0, -1));
                break;
                
            case HOUR:
                range.setTo(com.lorvotor.controls.NativeDateUtility.addToUTCDate(from, 0, 0, 0, 1, 0, -1));
                // Only the HOUR and MINUTE ranges are marked as date-time filters. The coarser
                // levels are left unmarked.
                range.setIsDateTimeFilter(true);
                break;
                
            case MINUTE:
                range.setTo(com.lorvotor.controls.NativeDateUtility.addToUTCDate(from, 0, 0, 0, 0, 1, -1));
                range.setIsDateTimeFilter(true);
                break;

            default:
                // Any other type leaves the To bound unset.
                break;
        }

        return range;
    }
}

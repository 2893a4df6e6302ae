/*
 * Holds Facebook API parameter names and builds the time range parameter value as a JSON-like
 * string with single quotes.
 */
package com.lorvotor.reportplus.datalayer.providers.facebook;

import com.lorvotor.controls.CPDateTimeFormatter;
import com.lorvotor.controls.NativeStringUtility;

import java.util.Calendar;

public class FacebookApiHelper
{
    public static String TIME_INCREMENT = "time_increment";
    public static String TIME_RANGE = "time_range";
    public static String DATE_PRESET = "date_preset";
    
    public static String formatDateRangeParam(Calendar rangeFrom, Calendar rangeTo)
    {
        String dateA = formatDate(rangeFrom);
        String dateB = formatDate(rangeTo);
        // Each placeholder is replaced by a yyyy-MM-dd date, giving
        // {'since':'<from>','until':'<to>'}. The pattern is fixed, so no time of day is sent.
        return NativeStringUtility.replace(NativeStringUtility.replace("{'since':'%FROM%','until':'%TO%'}", "%FROM%", dateA), "%TO%", dateB);
    }
    
    private static String formatDate(Calendar d)
    {
        return  new CPDateTimeFormatter("yyyy-MM-dd").format(d);
    }
}

/*
 * Fixes how transposed dates are written: formatDate always forwards to
 * FixedDateAggregationFormatter as DATE_TIME, with no formatting spec and without local time zone.
 * Subclasses must supply formatNumber.
 */
package com.lorvotor.reportplus.datalayer.engine.transpose;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;
import com.lorvotor.reportplus.datalayer.engine.FixedDateAggregationFormatter;

import java.util.Calendar;

public abstract class TransposeFixedFormatterBase extends FixedDateAggregationFormatter
{

    private String defaultDateTimeFormatTranspose = "dd-MMM-yyyy HH:mm:ss";
    private String defaultDateHeaderFormatTranspose = "dd-MMM-yyyy";
    private String defaultTimeHeaderFormatTranspose = "HH:mm:ss";

    
    /**
     * Chooses "dd-MMM-yyyy" for DATE, "HH:mm:ss" for TIME, and the full date-time pattern for any
     * other type, including null.
     */
    protected String getDefaultDateFormatForType(DashboardDataType type)
    {
        String format = defaultDateTimeFormatTranspose;
        if (type == DashboardDataType.DATE)
            format = defaultDateHeaderFormatTranspose;
        else if (type == DashboardDataType.TIME)
            format = defaultTimeHeaderFormatTranspose;
        return format;
    }
    
    public String formatDate(Calendar value, DashboardDataType type, DateFormattingSpec formatting, boolean localTimeZone)
    {
        // Always formats as date-time, ignoring the given type, formatting and time zone flag.
        return super.formatDate(value, DashboardDataType.DATE_TIME, null, false);
    }
    
    public abstract String formatNumber(double value);
}

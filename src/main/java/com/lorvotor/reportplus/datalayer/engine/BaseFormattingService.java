/*
 * Base formatting service that answers default-spec questions itself and leaves all value
 * formatting to subclasses. Default specs for a data type come from DashboardModelUtils. The
 * default spec for a date aggregation wraps the pattern chosen by the static
 * getDefaultDateAggregationFormat table.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.NumberFormattingSpec;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.IFormattingService;

import java.util.Calendar;

public abstract class BaseFormattingService implements IFormattingService
{

    @Override
    public FormattingSpec getDefaultFormattingSpec(DashboardDataType fieldType)
    {
        return DashboardModelUtils.getDefaultFormattingSpec(fieldType);
    }

    @Override
    public DateFormattingSpec getDefaultDateAggregationFormattingSpec(
					DashboardDataType dashboardDataType,
    	                                       DashboardDateAggregationType dashboardDateAggregationType)
	{
        // Only the date format is set, and other properties keep the defaults of a new
        // DateFormattingSpec. The format is null for aggregation types the table does not cover.
        DateFormattingSpec spec = new DateFormattingSpec();
        spec.setDateFormat(getDefaultDateAggregationFormat(dashboardDataType, dashboardDateAggregationType));
        return spec;
    }

    @Override
    public abstract String formatAggregatedDate(Calendar value, DashboardDataType fieldType, DashboardDateAggregationType dateAggregationType, DateFormattingSpec formattingSpec);

    @Override
    public abstract String formatDate(Calendar value, DashboardDataType dashboardDataType, DateFormattingSpec formattingSpec, boolean expandTokens);

    @Override
    public abstract String formatNumber(double value, NumberFormattingSpec formattingSpec, boolean expandTokens);

    @Override
    public abstract String formatFiscalYear(int value);

    @Override
    public abstract String formatFiscalSemester(int value, int semester);

    @Override
    public abstract String formatFiscalQuarter(int value, int quarter);
	
	// end interface implementation
	
    public static String getDefaultDateFormatForType(DashboardDataType dashboardDataType)
    {
        return DashboardModelUtils.getDefaultDateFormatForType(dashboardDataType);
    }

    /**
     * Maps an aggregation level to a date pattern. For HOUR and MINUTE, TIME fields get a
     * time-only pattern. For example, HOUR on a TIME field gives "HH:00", and on any other type it
     * gives "dd-MMM-yyyy HH:00".
     */
    public static String getDefaultDateAggregationFormat(DashboardDataType fieldType, DashboardDateAggregationType dateAggregationType)
    {
        // A null dateAggregationType makes this switch throw a NullPointerException.
        switch (dateAggregationType)
        {
            case YEAR:
                return "yyyy";
            case SEMESTER:
                return "yyyy-WW";
            case QUARTER:
                return "yyyy-QQ";
            case MONTH:
                return "MMM-yyyy";
            // WEEK shares the DAY pattern, so week buckets are shown as a full date.
            case WEEK:
            case DAY:
                return "dd-MMM-yyyy";
            case HOUR:
                if (fieldType == DashboardDataType.TIME) return "HH:00";
                else return "dd-MMM-yyyy HH:00";
            case MINUTE:
                if (fieldType == DashboardDataType.TIME) return "HH:mm";
                else return "dd-MMM-yyyy HH:mm";
            // Any other aggregation type returns null rather than a fallback pattern.
            default:
                return null;
        }
    }

}

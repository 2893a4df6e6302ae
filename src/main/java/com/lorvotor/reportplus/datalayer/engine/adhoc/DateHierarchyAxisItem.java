/*
 * Represents one member of a date hierarchy axis: a field name, an aggregation level, a target
 * date, the field's data type and a fiscal year start month. Instances are either built from those
 * parts or parsed from the string form "Field.XLevel&value", which toString writes back out. For
 * the YEAR level with a valid fiscal start month, parsing moves the target to the fiscal year's
 * first day, and toString writes the year as "FY" followed by the fiscal year. All instances share
 * one static formatter for the non-fiscal text.
 */
package com.lorvotor.reportplus.datalayer.engine.adhoc;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.BaseFormattingService;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.engine.FixedDateAggregationFormatter;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.Calendar;

// An internal representation of a date hierarchy axis item
public class DateHierarchyAxisItem
{
	private static FixedDateAggregationFormatter formatter = new FixedDateAggregationFormatter();

    // Create a new AxisItem from date field descriptor, data type and a target date value
	public DateHierarchyAxisItem(String fieldName, DashboardDataType dataType, DashboardDateAggregationType aggregationLevel, Calendar dateValue, int fiscalYearMonth)
	{
		this.setDataType(dataType);
		this.setAggregationLevel(aggregationLevel);
		this.setTargetDateValue(dateValue);
		this.setFieldName(fieldName);
		this.setFiscalYearStartMonth(fiscalYearMonth);
	}
	
    // Creates a new AxisItem instance from an AxisItem string trying to preserve date
    // value passed in the AxisItem string
    public DateHierarchyAxisItem(String axisItem, DashboardDataType dataType, int fiscalYearMonth)
    {
        this.setDataType(dataType);

        // An axis item string looks something like:
        // OrderDate.YearLevel&2011
        String[] aiParts = com.lorvotor.controls.NativeStringUtility.split(axisItem, "&");

        boolean needsFiscalYearMigration = true;
        String dateValueString = aiParts[1];

        String descriptor = aiParts[0];
        aiParts = com.lorvotor.controls.NativeStringUtility.split(descriptor, ".");
        this.setFieldName(concatenate(aiParts, ".", 0, aiParts.length - 1));

        String level = aiParts[aiParts.length - 1];
        int levelIndex = com.lorvotor.controls.NativeStringUtility.indexOf(level, "Level");
        // The text before "Level" in the last segment is deserialized as the aggregation type.
        String aggregtionString = com.lorvotor.controls.NativeStringUtility.substring(level, 0, levelIndex);
        this.setAggregationLevel(com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization.readDateAggregationType(aggregtionString));

        // An "FY" prefix marks the value as already written as a fiscal year. It turns off the
        // plain-year migration and removes the prefix before parsing.
        if (dateValueString.startsWith("FY"))
        {
            needsFiscalYearMigration = false;
            dateValueString = com.lorvotor.controls.NativeStringUtility.substring(dateValueString, 2, dateValueString.length() - 2);
        }

        // The fiscal start month must be set before parsing, because the YEAR adjustment below
        // reads it.
        this.setFiscalYearStartMonth(fiscalYearMonth);
        this.setTargetDateValue(parseTargetDate(dateValueString));

        // For example, "2011" becomes year 2011 at the fiscal start month, day 1, while "FY2012"
        // parses to 2012, is decremented to 2011, and gets the same treatment.
        if (this.getAggregationLevel() == DashboardDateAggregationType.YEAR && FilterUtility.isValidFiscalYearStartMonth(this.getFiscalYearStartMonth()))
        {
            int year = NativeDataLayerUtility.getYear(this.getTargetDateValue());
            if (!needsFiscalYearMigration)
            {
                --year;
            }

            Calendar adjustedDate = com.lorvotor.controls.NativeDateUtility.createUTCDateForYear(year, this.getFiscalYearStartMonth(), 1, 0, 0, 0, 0.0, 0);
            // If the adjusted date comes back null, the parsed date is kept.
            if (!NativeNullableUtility.isNullDateTime(adjustedDate))
            {
                this.setTargetDateValue(NativeNullableUtility.unwrapDateTime(adjustedDate));
            }
        }
    }
	
    /**
     * Joins array[start] up to array[end - 1] with separator, so that {"A","B","C"} with 0 and 2
     * gives "A.B". If start is not below end, the result is the empty string.
     */
    private static String concatenate(String[] array, String separator, int start, int end)
    {
        String result = "";
        for (int i = start; i < end; i++)
        {
            if (i > start)
            {
                result += separator;
            }
            result += array[i];
        }
        return result;
    }
    private DashboardDataType _dataType = DashboardDataType.__DEFAULT;
	public DashboardDataType getDataType()
	{
		return _dataType;
	}
	private DashboardDataType setDataType(DashboardDataType value)
	{
		_dataType = value;
		return value;
	}
	
	private DashboardDateAggregationType _aggregationLevel = DashboardDateAggregationType.__DEFAULT;
	public DashboardDateAggregationType getAggregationLevel()
	{
		return _aggregationLevel;
	}
	private DashboardDateAggregationType setAggregationLevel(DashboardDateAggregationType value)
	{
		_aggregationLevel = value;
		return value;
	}
	
	private String _fieldName;
	public String getFieldName()
	{
		return _fieldName;
	}
	private String setFieldName(String value)
	{
		_fieldName = value;
		return value;
	}
	private Calendar _targetDateValue;
	public Calendar getTargetDateValue()
	{
		return _targetDateValue;
	}
	private Calendar setTargetDateValue(Calendar value)
	{
		_targetDateValue = value;
		return value;
	}
	/**
	 * Fiscal handling applies only when FilterUtility accepts this month as valid, and only at the
	 * YEAR level.
	 */
	private int _fiscalYearStartMonth;
	public int getFiscalYearStartMonth()
	{
		return _fiscalYearStartMonth;
	}
	private int setFiscalYearStartMonth(int value)
	{
		_fiscalYearStartMonth = value;
		return value;
	}
	
	private Calendar parseTargetDate(String value)
	{
		Calendar result = null;
		// The format depends on both the data type and the level. Semester and quarter values
		// override it, because their text is a full date.
		String dateAggregationFormat = BaseFormattingService.getDefaultDateAggregationFormat(this.getDataType(), this.getAggregationLevel());
		if (this.getAggregationLevel() == DashboardDateAggregationType.SEMESTER || this.getAggregationLevel() == DashboardDateAggregationType.QUARTER)
		{
			dateAggregationFormat = "yyyy-MM-dd"; // semester and quarter values are parsed as full dates
		}
		// The same format is passed for all three patterns, so the DATE, DATE_TIME and TIME paths
		// in tryParseDate all parse the same layout.
		com.lorvotor.reportplus.datalayer.engine.NativeDateTimeParser parser = new com.lorvotor.reportplus.datalayer.engine.NativeDateTimeParser(dateAggregationFormat, dateAggregationFormat, dateAggregationFormat);
		result = tryParseDate(value, parser);
		// A failed parse calls assertTrue(false, ...) and then returns null, so the target date
		// can end up null.
		if (NativeDataLayerUtility.isNull(result))
		{
			NativeDataLayerUtility.assertTrue(false, "DateHierarchyDataBuilder is unable to parse axis item.");
			return null;
		}
		return NativeNullableUtility.unwrapDateTime(result);
	}
	
	private java.util.Calendar tryParseDate(String value, com.lorvotor.reportplus.datalayer.engine.NativeDateTimeParser parser)
	{
		// Only DATE, DATE_TIME and TIME are parsed. Any other data type returns null, which
		// parseTargetDate treats as a parse failure.
		switch (this.getDataType())
		{
			case DATE:
				return parser.parseDate(value);
			case DATE_TIME:
				return parser.parseDateTime(value);
			case TIME:
				return parser.parseTime(value);
			default:
				return null;
		}
	}
	
	public String toString()
	{
		// Writes the same layout that the string constructor reads. A fiscal YEAR item writes "FY"
		// plus getFiscalYear for its target date, and every other item uses the shared formatter's
		// text for the level.
		String str = this.getFieldName() + "." + DashboardEnumSerialization.writeDateAggregationType(this.getAggregationLevel()) + "Level&";
		if (FilterUtility.isValidFiscalYearStartMonth(this.getFiscalYearStartMonth()) && this.getAggregationLevel() == DashboardDateAggregationType.YEAR)
		{
			String fYear = "FY" + NativeExprUtility.getFiscalYear(this.getTargetDateValue(), this.getFiscalYearStartMonth());
			return str + fYear;
		}
		return str + formatter.formatAggregatedDate(this.getTargetDateValue(), this.getDataType(), this.getAggregationLevel());
	}
}

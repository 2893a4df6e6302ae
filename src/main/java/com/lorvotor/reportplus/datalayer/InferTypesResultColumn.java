/*
 * Describes one inferred column: its dashboard data type, a date format string and a date
 * aggregation type, each with a setter that returns the value it stored.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

public class InferTypesResultColumn
{
	private DashboardDataType _type = DashboardDataType.__DEFAULT;
	public DashboardDataType setType(DashboardDataType value)
	{
		_type = value;
		return value;
	}
	public DashboardDataType getType()
	{
		return _type;
	}
	
	/**
	 * Stays null until a format is set.
	 */
	private String _dateFormat;
	public String setDateFormat(String value)
	{
		_dateFormat = value;
		return value;
	}
	public String getDateFormat()
	{
		return _dateFormat;
	}
	
	private InferDateAggregationType _dateAggregationType = InferDateAggregationType.__DEFAULT;
	public InferDateAggregationType setDateAggregationType(InferDateAggregationType value)
	{
		_dateAggregationType = value;
		return value;
	}
	public InferDateAggregationType getDateAggregationType()
	{
		return _dateAggregationType;
	}
	
	public InferTypesResultColumn()
	{
		// Sets NONE explicitly, the same value that __DEFAULT already gives the field.
		this.setDateAggregationType(InferDateAggregationType.NONE);
	}
}

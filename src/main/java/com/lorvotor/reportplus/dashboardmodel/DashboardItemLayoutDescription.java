/*
 * Holds the layout settings of one dashboard item as mutable fields with getter and setter pairs,
 * and checks none of the values it is given. Each setter stores its argument and returns that same
 * argument, so a call can be used as an expression.
 */
package com.lorvotor.reportplus.dashboardmodel;

public class DashboardItemLayoutDescription
{

	/**
	 * Unset int fields such as this one read 0, and negative values are stored as given.
	 */
	private int _rowSpan;
	public int setRowSpan(int value)
	{
		_rowSpan = value;
		return value;
	}

	public int getRowSpan()
	{
		return _rowSpan;
	}

	private int _columnSpan;
	public int setColumnSpan(int value)
	{
		_columnSpan = value;
		return value;
	}

	public int getColumnSpan()
	{
		return _columnSpan;
	}

	private boolean _isTitleVisible;
	public boolean setIsTitleVisible(boolean value)
	{
		_isTitleVisible = value;
		return value;
	}

	public boolean getIsTitleVisible()
	{
		return _isTitleVisible;
	}

	private String _title;
	public String setTitle(String value)
	{
		_title = value;
		return value;
	}

	public String getTitle()
	{
		return _title;
	}

	private String _type;
	public String setType(String value) 
	{ 
	    _type = value;
	    return value;
	}
	public String getType()
	{ 
	    return _type;
	}

	/**
	 * Starts at DashboardChartType.__DEFAULT rather than null; a setter call with null replaces
	 * it, since no setter checks its argument.
	 */
	private DashboardChartType _chartType = DashboardChartType.__DEFAULT;
	public DashboardChartType setChartType(DashboardChartType value)
	{
		_chartType = value;
		return value;
	}

	public DashboardChartType getChartType()
	{
		return _chartType;
	}

	/**
	 * Starts at CIRCULAR, the __DEFAULT of DashboardGaugeViewType, which is also what its
	 * valueOf(int) returns for an unknown number.
	 */
	private DashboardGaugeViewType _gaugeType = DashboardGaugeViewType.__DEFAULT;
	public DashboardGaugeViewType setGaugeType(DashboardGaugeViewType value)
	{
		_gaugeType = value;
		return value;
	}

	public DashboardGaugeViewType getGaugeType()
	{
		return _gaugeType;
	}

	private int _seriesCount;
	public int setSeriesCount(int value)
	{
		_seriesCount = value;
		return value;
	}

	public int getSeriesCount()
	{
		return _seriesCount;
	}

	private int _brushOffset;
	public int setBrushOffset(int value)
	{
		_brushOffset = value;
		return value;
	}

	public int getBrushOffset()
	{
		return _brushOffset;
	}

	private int _numberOfPoints;
	public int setNumberOfPoints(int value)
	{
		_numberOfPoints = value;
		return value;
	}

	public int getNumberOfPoints()
	{
		return _numberOfPoints;
	}

}

/*
 * Holds the settings of a forecasting step on a time series: how many periods to project, the
 * season length, the period granularity and whether bounds are included. An instance is built from
 * defaults, copied from another, or read from a JSON map, and toJson writes the same keys back
 * with a _type tag.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class ForecastingTransformation extends TimeSeriesTransformation implements IDashboardModelObject
{
	private int _periodsToForecast;
	public int setPeriodsToForecast(int value)
	{
		_periodsToForecast = value;
		return value;
	}
	public int getPeriodsToForecast()
	{
		return _periodsToForecast;
	}
	private int _seasonLength;
	public int setSeasonLength(int value)
	{
		_seasonLength = value;
		return value;
	}
	public int getSeasonLength()
	{
		return _seasonLength;
	}
	private DashboardDateAggregationType _periodType = DashboardDateAggregationType.__DEFAULT;
	private boolean _includeBounds;
	public DashboardDateAggregationType setPeriodType(DashboardDateAggregationType value)
	{
		_periodType = value;
		return value;
	}
	public DashboardDateAggregationType getPeriodType()
	{
		return _periodType;
	}
	public boolean setIncludeBounds(boolean value)
	{
		_includeBounds = value;
		return value;
	}
	public boolean getIncludeBounds()
	{
		return _includeBounds;
	}
	
	/**
	 * The defaults are 12 monthly periods with a season of 12, and bounds stay off because the
	 * boolean field starts false.
	 */
	public ForecastingTransformation() 
	{
		setPeriodsToForecast(12);
		setSeasonLength(12);
		setPeriodType(DashboardDateAggregationType.MONTH);
	}
	
	public ForecastingTransformation(ForecastingTransformation other)
	{
		super(other);
		setPeriodsToForecast(other.getPeriodsToForecast());
		setSeasonLength(other.getSeasonLength());
		setPeriodType(other.getPeriodType());
		setIncludeBounds(other.getIncludeBounds());
	}
	
	public ForecastingTransformation(HashMap json)
	{
		super(json);
		// Missing counts fall back to 12, which matches the default constructor.
		setPeriodsToForecast(JsonUtility.loadInt(json, "PeriodsToForecast", 12));
		setSeasonLength(JsonUtility.loadInt(json, "SeasonLength", 12));
		setPeriodType(DashboardEnumDeserialization.readDateAggregationType(JsonUtility.loadString(json, "PeriodType")));
		setIncludeBounds(JsonUtility.loadBool(json, "IncludeBounds"));
	}
	
	public Object clone() {
		return new ForecastingTransformation(this);
	}
	
	public HashMap toJson()
	{
		// Starts from an empty map rather than super.toJson(), so the output holds only _type and
		// the four keys below.
		HashMap json = new HashMap();
		
			JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
	
			JsonUtility.saveInt(json, "PeriodsToForecast", getPeriodsToForecast());
		
			JsonUtility.saveInt(json, "SeasonLength", getSeasonLength());
		
			// The enum is written through DashboardEnumSerialization, the counterpart of the
			// reader that the JSON constructor uses.
			JsonUtility.saveObject(json, "PeriodType", DashboardEnumSerialization.writeDateAggregationType(getPeriodType()));
		
			JsonUtility.saveBool(json, "IncludeBounds", getIncludeBounds());
			return json;
	}
}

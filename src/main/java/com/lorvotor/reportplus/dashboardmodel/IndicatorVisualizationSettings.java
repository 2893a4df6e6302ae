/*
 * Display settings for an indicator: the difference mode, whether a positive difference is shown
 * red, and whether today is included. The no-argument constructor sets PERCENTAGE, leaves the red
 * flag false and turns includeToday on. The JSON constructor passes true to loadBool for
 * IncludeToday, which matches that default.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class IndicatorVisualizationSettings extends VisualizationSettings implements IDashboardModelObject
{
	/**
	 * Replaced in every constructor, so __DEFAULT lasts only until construction finishes.
	 */
	private DashboardIndicatorDifferenceMode _differenceMode = DashboardIndicatorDifferenceMode.__DEFAULT;
	public DashboardIndicatorDifferenceMode setDifferenceMode(DashboardIndicatorDifferenceMode value)
	{
		_differenceMode = value;
		return value;
	}
	
	public DashboardIndicatorDifferenceMode getDifferenceMode()
	{
		return _differenceMode;
	}
	/**
	 * The no-argument constructor does not set this flag, so it starts as false.
	 */
	private boolean _positiveIsRed;
	public boolean setPositiveIsRed(boolean value)
	{
		_positiveIsRed = value;
		return value;
	}
	
	public boolean getPositiveIsRed()
	{
		return _positiveIsRed;
	}
	private boolean _includeToday;
	public boolean setIncludeToday(boolean value)
	{
		_includeToday = value;
		return value;
	}
	
	public boolean getIncludeToday()
	{
		return _includeToday;
	}
	
	public IndicatorVisualizationSettings()
	{
		super();
		this.setDifferenceMode(DashboardIndicatorDifferenceMode.PERCENTAGE);
		this.setIncludeToday(true);
	}
	
	public IndicatorVisualizationSettings(IndicatorVisualizationSettings other)
	{
		super(other);
		setDifferenceMode(other.getDifferenceMode());
		setPositiveIsRed(other.getPositiveIsRed());
		setIncludeToday(other.getIncludeToday());
	}
	
	public IndicatorVisualizationSettings(HashMap json)
	{
		super(json);
		// DifferenceMode is stored as a string and turned back into the enum by
		// readIndicatorDifferenceMode.
		setDifferenceMode(DashboardEnumDeserialization.readIndicatorDifferenceMode(JsonUtility.loadString(json, "DifferenceMode")));
		setPositiveIsRed(JsonUtility.loadBool(json, "PositiveIsRed"));
		setIncludeToday(JsonUtility.loadBool(json, "IncludeToday", true));
	}
	
	@Override
	public Object clone()
	{
		return new IndicatorVisualizationSettings(this);
	}
	
	@Override
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		// Writes "_type" and VisualizationType next to the three indicator keys, using the key
		// names the JSON constructor reads for those three.
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		
		JsonUtility.saveObject(json, "VisualizationType", this.getVisualizationType());
		JsonUtility.saveObject(json, "DifferenceMode", DashboardEnumSerialization.writeIndicatorDifferenceMode(this.getDifferenceMode()));
		JsonUtility.saveBool(json, "PositiveIsRed", this.getPositiveIsRed());
		JsonUtility.saveBool(json, "IncludeToday", this.getIncludeToday());
		return json;
	}
}

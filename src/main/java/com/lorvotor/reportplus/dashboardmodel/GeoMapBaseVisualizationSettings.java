/*
 * Visualization settings that hold a legend flag, a region name and a colour index, where -1 means
 * automatic. They load from and save to a JSON map, and getResolvedColorIndex turns the stored
 * index into a usable number.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public class GeoMapBaseVisualizationSettings extends VisualizationSettings implements IDashboardModelObject
{
	private boolean _showLegends;
	private String _region;
	/**
	 * The field is a boxed Number rather than an int, so an absent value can be told apart;
	 * getResolvedColorIndex handles that case.
	 */
	private Number _colorIndex;
	
	public boolean setShowLegends(boolean value)
	{
		_showLegends = value;
		return value;
	}
	public boolean getShowLegends()
	{
		return _showLegends;
	}
	public String setRegion(String value)
	{
		_region = value;
		return value;
	}
	public String getRegion()
	{
		return _region;
	}
	/// <summary>
	/// -1 is auto
	/// </summary>
	public Number setColorIndex(Number value)
	{
		_colorIndex = value;
		return value;
	}
	public Number getColorIndex()
	{
		return _colorIndex;
	}
	
	public GeoMapBaseVisualizationSettings()
	{
		setShowLegends(true);
		setColorIndex(-1);
	}
	
	public GeoMapBaseVisualizationSettings(GeoMapBaseVisualizationSettings other)
	{
		super(other);
		setShowLegends(other.getShowLegends());
		setRegion(other.getRegion());
		setColorIndex(other.getColorIndex());
	}
	
	public GeoMapBaseVisualizationSettings(HashMap json)
	{
		super(json);
		// ShowLegends defaults to true when missing, as in the default constructor.
		setShowLegends(JsonUtility.loadBool(json, "ShowLegends", true));
		setRegion(JsonUtility.loadString(json, "Region"));
		setColorIndex(JsonUtility.loadOptionalInt(json, "ColorIndex"));
	}
	
	public Object clone() {
		return new GeoMapBaseVisualizationSettings(this);
	}
	
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		
			JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
	
			JsonUtility.saveObject(json, "VisualizationType", getVisualizationType());
		
			JsonUtility.saveBool(json, "ShowLegends", getShowLegends());
		
			JsonUtility.saveObject(json, "Region", getRegion());
		
			JsonUtility.saveOptionalInt(json, "ColorIndex", getColorIndex());
			return json;
	}
	
	public int getResolvedColorIndex()
	{
		// A null index and the auto value -1 both become 0, and any other index is returned
		// unchanged. For example, -1 gives 0, null gives 0 and 3 gives 3.
		int idx = NativeDataLayerUtility.isNullInt(getColorIndex()) ? 0 : NativeDataLayerUtility.unwrapInt(getColorIndex());
		if (idx == -1)
			return 0;
		return idx;
	}
}

/*
 * Two switches for a heat map, showing or hiding the pin layer and the heat map layer, with JSON
 * reading and writing and a copy constructor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class HeatMapLayersSettings implements IDashboardModelObject
{
	private boolean _pinsLayerEnabled;
	public boolean setPinsLayerEnabled(boolean value) {
		_pinsLayerEnabled = value;
		return value;
	}
	public boolean getPinsLayerEnabled() {
		return _pinsLayerEnabled;
	}
	
	private boolean _heatMapLayerEnabled;
	public boolean setHeatMapLayerEnabled(boolean value) {
		_heatMapLayerEnabled = value;
		return value;
	}
	public boolean getHeatMapLayerEnabled() {
		return _heatMapLayerEnabled;
	}
	
	
	/**
	 * By default pins are shown and the heat map layer is off.
	 */
	public HeatMapLayersSettings()
	{
		this.setPinsLayerEnabled(true);
		this.setHeatMapLayerEnabled(false);
	}
	public HeatMapLayersSettings(HeatMapLayersSettings other)
	{
		this.setPinsLayerEnabled(other.getPinsLayerEnabled());
		this.setHeatMapLayerEnabled(other.getHeatMapLayerEnabled());
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public HeatMapLayersSettings(HashMap json)
	{
		// The fallback values passed here equal the no-argument constructor's defaults, so a map
		// missing either key gives the same result as new HeatMapLayersSettings().
		this.setPinsLayerEnabled(JsonUtility.loadBool(json, "PinsLayerEnabled", true));
		this.setHeatMapLayerEnabled(JsonUtility.loadBool(json, "HeatMapLayerEnabled", false));
	}
	
	@Override
	public Object clone() {
		return new HeatMapLayersSettings(this);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public HashMap toJson()
	{
		// Written without a _type tag; fromJson below reads such a map back.
		HashMap json = new HashMap();
		
		JsonUtility.saveBool(json, "PinsLayerEnabled", this.getPinsLayerEnabled());
		JsonUtility.saveBool(json, "HeatMapLayerEnabled", this.getHeatMapLayerEnabled());
		
		return json;
	}
	
	@SuppressWarnings("rawtypes")
	public static HeatMapLayersSettings fromJson(HashMap json)
	{
		return new HeatMapLayersSettings(json);
	}
}

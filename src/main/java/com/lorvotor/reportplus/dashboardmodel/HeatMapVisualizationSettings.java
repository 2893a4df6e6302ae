/*
 * Heat map settings on top of the shared map visualization settings: how the location is given,
 * plus an optional HeatMapLayersSettings object. The JSON constructor leaves the inherited fields
 * to the base class before reading location type and layers. toJson writes the inherited map
 * fields one by one next to these two.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public class HeatMapVisualizationSettings extends MapBaseVisualizationSettings implements IDashboardModelObject
{
	private DashboardHeatMapLocationType _locationType = DashboardHeatMapLocationType.__DEFAULT;
	public DashboardHeatMapLocationType setLocationType(DashboardHeatMapLocationType value) {
		_locationType = value;
		return value;
	}
	public DashboardHeatMapLocationType getLocationType() {
		return _locationType;
	}
	
	/**
	 * Null after the no-argument constructor and after reading a map with no Layers key; the copy
	 * constructor clones whatever the source holds.
	 */
	private HeatMapLayersSettings _layers;
	public HeatMapLayersSettings setLayers(HeatMapLayersSettings value) {
		_layers = value;
		return value;
	}
	public HeatMapLayersSettings getLayers() {
		return _layers;
	}
	
	
	public HeatMapVisualizationSettings()
	{
		// The location type defaults to a single latitude-longitude field; the base class
		// constructor runs implicitly first.
		this.setLocationType(DashboardHeatMapLocationType.LATITUDE_LONGITUDE_SINGLE_FIELD);
	}
	public HeatMapVisualizationSettings(HeatMapVisualizationSettings other)
	{
		super(other);
		this.setLocationType(other.getLocationType());
		this.setLayers((HeatMapLayersSettings)CloneUtils.cloneObject(other.getLayers()));
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public HeatMapVisualizationSettings(HashMap json)
	{
		super(json);
		
		// Stored as a string and mapped to the enum; writeHeatMapLocationType in toJson is the
		// matching writer.
		this.setLocationType(DashboardEnumDeserialization.readHeatMapLocationType(JsonUtility.loadString(json, "LocationType")));
		if (JsonUtility.containsKey(json, "Layers"))
		{
			this.setLayers(new HeatMapLayersSettings(
								NativeDataLayerUtility.getJsonObject(json.get("Layers"))));
		}
	}
	
	@Override
	public Object clone() {
		return new HeatMapVisualizationSettings(this);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveObject(json, "VisualizationType", this.getVisualizationType());
		// MapType goes through its enum writer, while the column names and the display value color
		// are saved as they are.
		JsonUtility.saveObject(json, "MapType",
								DashboardEnumSerialization.writeMapVisualizationType(this.getMapType()));
		JsonUtility.saveObject(json, "LatitudeColumnName", this.getLatitudeColumnName());
		JsonUtility.saveObject(json, "LongitudeColumnName", this.getLongitudeColumnName());
		JsonUtility.saveObject(json, "LatitudeLongitudeColumnName", this.getLatitudeLongitudeColumnName());
		JsonUtility.saveObject(json, "DisplayColumnName", this.getDisplayColumnName());
		JsonUtility.saveObject(json, "DisplayValueColumnName", this.getDisplayValueColumnName());
		JsonUtility.saveObject(json, "DisplayValueColor", this.getDisplayValueColor());
		
		JsonUtility.saveObject(json, "LocationType",
								DashboardEnumSerialization.writeHeatMapLocationType(this.getLocationType()));
		JsonUtility.saveJsonObject(json, "Layers", this.getLayers());
		
		return json;
	}
}

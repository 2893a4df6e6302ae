/*
 * Concrete map settings that add a location type and a geolocation column name to the base map
 * fields. The default constructor uses GEOCODING, and the copy and JSON constructors chain to the
 * base constructors first. toJson writes "_type", VisualizationType, every base-class field and
 * the two fields of this class, converting enums to strings through DashboardEnumSerialization.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

/** Represents settings specific to the map visualization */
public class MapVisualizationSettings extends MapBaseVisualizationSettings implements IDashboardModelObject
{

    
    /** A value indicating which type of location we use */
    private DashboardMapLocationType _locationType = DashboardMapLocationType.__DEFAULT;
    public DashboardMapLocationType setLocationType(DashboardMapLocationType value) { return _locationType = value; }
    public DashboardMapLocationType getLocationType(){ return _locationType; }

    
    /** The name of the column from the cube which retains the location info */
    private String _geolocationColumnName;
    public String setGeolocationColumnName(String value) { return _geolocationColumnName = value; }
    public String getGeolocationColumnName(){ return _geolocationColumnName; }

    
    public MapVisualizationSettings()
    {
        setLocationType(DashboardMapLocationType.GEOCODING);
    }
    
    public MapVisualizationSettings(MapVisualizationSettings other)
    {
        super(other);
        setLocationType(other.getLocationType());
        setGeolocationColumnName(other.getGeolocationColumnName());
    }
    
    public MapVisualizationSettings(HashMap json)
    {
        super(json);
        // These key names match those written in toJson, so a save followed by a load restores the
        // location fields.
        setLocationType(DashboardEnumDeserialization.readMapLocationType(JsonUtility.loadString(json, "LocationType")));
        setGeolocationColumnName(JsonUtility.loadString(json, "GeolocationColumnName"));
    }

    public Object clone()
    {
        return new MapVisualizationSettings(this);
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        // VisualizationType is saved as the object returned by getVisualizationType, while the map
        // enums below go through the serialization helpers.
        JsonUtility.saveObject(json, "VisualizationType", getVisualizationType());
        // The base toJson is abstract, so the base-class fields are written here by hand; a field
        // added to MapBaseVisualizationSettings needs a line here too.
        JsonUtility.saveObject(json, "MapType", DashboardEnumSerialization.writeMapVisualizationType(getMapType()));
        JsonUtility.saveObject(json, "LatitudeColumnName", getLatitudeColumnName());
        JsonUtility.saveObject(json, "LongitudeColumnName", getLongitudeColumnName());
        JsonUtility.saveObject(json, "LatitudeLongitudeColumnName", getLatitudeLongitudeColumnName());
        JsonUtility.saveObject(json, "DisplayColumnName", getDisplayColumnName());
        JsonUtility.saveObject(json, "DisplayValueColumnName", getDisplayValueColumnName());
        JsonUtility.saveObject(json, "DisplayValueColor", getDisplayValueColor());
        JsonUtility.saveObject(json, "LocationType", DashboardEnumSerialization.writeMapLocationType(getLocationType()));
        JsonUtility.saveObject(json, "GeolocationColumnName", getGeolocationColumnName());
        return json;
    }
}

/*
 * An abstract base for map settings. It holds the map type and the column names for latitude,
 * longitude, combined latitude and longitude, display, and display value, plus a display color
 * string. Its constructors give a STANDARD map, a field-by-field copy, or values read from a JSON
 * map. Saving is left to subclasses, which must write these fields themselves.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public abstract class MapBaseVisualizationSettings extends VisualizationSettings
{

    
    /** Gets a value indicating the type of map to use. */
    private DashboardMapVisualizationType _mapType = DashboardMapVisualizationType.__DEFAULT;
    public DashboardMapVisualizationType setMapType(DashboardMapVisualizationType value) { return _mapType = value; }
    public DashboardMapVisualizationType getMapType(){ return _mapType; }

    
    /** The name of the column from the cube which retains latitude value */
    private String _latitudeColumnName;
    public String setLatitudeColumnName(String value) { return _latitudeColumnName = value; }
    public String getLatitudeColumnName(){ return _latitudeColumnName; }

    
    /** The name of the column from the cube which retains longitude value */
    private String _longitudeColumnName;
    public String setLongitudeColumnName(String value) { return _longitudeColumnName = value; }
    public String getLongitudeColumnName(){ return _longitudeColumnName; }

    
    private String _latitudeLongitudeColumnName;
    public String setLatitudeLongitudeColumnName(String value) { return _latitudeLongitudeColumnName = value; }
    public String getLatitudeLongitudeColumnName(){ return _latitudeLongitudeColumnName; }

    
    /** The name of the column to display */
    private String _displayColumnName;
    public String setDisplayColumnName(String value) { return _displayColumnName = value; }
    public String getDisplayColumnName(){ return _displayColumnName; }

    
    /** Column name for which the value will be displayed */
    private String _displayValueColumnName;
    public String setDisplayValueColumnName(String value) { return _displayValueColumnName = value; }
    public String getDisplayValueColumnName(){ return _displayValueColumnName; }

    
    /** The color we should use for the maps color binding */
    private String _displayValueColor;
    public String setDisplayValueColor(String value) { return _displayValueColor = value; }
    public String getDisplayValueColor(){ return _displayValueColor; }

    
    protected MapBaseVisualizationSettings()
    {
        setMapType(DashboardMapVisualizationType.STANDARD);
    }
    
    protected MapBaseVisualizationSettings(MapBaseVisualizationSettings other)
    {
        super(other);
        setMapType(other.getMapType());
        setLatitudeColumnName(other.getLatitudeColumnName());
        setLongitudeColumnName(other.getLongitudeColumnName());
        setLatitudeLongitudeColumnName(other.getLatitudeLongitudeColumnName());
        setDisplayColumnName(other.getDisplayColumnName());
        setDisplayValueColumnName(other.getDisplayValueColumnName());
        setDisplayValueColor(other.getDisplayValueColor());
    }
    
    protected MapBaseVisualizationSettings(HashMap json)
    {
        super(json);
        // MapType is stored as a string and converted by readMapVisualizationType; what a missing
        // key yields depends on that method.
        setMapType(DashboardEnumDeserialization.readMapVisualizationType(JsonUtility.loadString(json, "MapType")));
        setLatitudeColumnName(JsonUtility.loadString(json, "LatitudeColumnName"));
        setLongitudeColumnName(JsonUtility.loadString(json, "LongitudeColumnName"));
        setLatitudeLongitudeColumnName(JsonUtility.loadString(json, "LatitudeLongitudeColumnName"));
        setDisplayColumnName(JsonUtility.loadString(json, "DisplayColumnName"));
        setDisplayValueColumnName(JsonUtility.loadString(json, "DisplayValueColumnName"));
        setDisplayValueColor(JsonUtility.loadString(json, "DisplayValueColor"));
    }

    /**
     * Each subclass writes its own keys here, including every field of this base class.
     */
    public abstract HashMap toJson();
}

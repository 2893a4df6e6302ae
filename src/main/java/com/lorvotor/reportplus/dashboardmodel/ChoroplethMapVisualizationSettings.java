/*
 * Holds a choropleth map's display options on top of the shared geo map settings: colorization
 * style, adjacent shapes, label visibility and style, which value drives the color, a data locale
 * and a list of regions. Defaults come from the no-argument constructor. The copy constructor
 * copies every field and gives the copy its own regions list. The JSON constructor and toJson use
 * matching keys, with ColorBasedOn passing through the enum deserialization and serialization
 * helpers.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class ChoroplethMapVisualizationSettings extends GeoMapBaseVisualizationSettings implements IDashboardModelObject
{

    private String _colorizationStyle;
    
    public String setColorizationStyle(String value)
    {
        _colorizationStyle = value;
        return value;
    }
    public String getColorizationStyle()
    {
        return _colorizationStyle;
    }


    private boolean _includeAdjacentShapes;
    
    public boolean setIncludeAdjacentShapes(boolean value)
    {
        _includeAdjacentShapes = value;
        return value;
    }
    public boolean getIncludeAdjacentShapes()
    {
        return _includeAdjacentShapes;
    }


    private String _labelVisibility;
    
    public String setLabelVisibility(String value)
    {
        _labelVisibility = value;
        return value;
    }
    public String getLabelVisibility()
    {
        return _labelVisibility;
    }


    private String _labelStyle;
    
    public String setLabelStyle(String value)
    {
        _labelStyle = value;
        return value;
    }
    public String getLabelStyle()
    {
        return _labelStyle;
    }


    /**
     * Starts at __DEFAULT, but the no-argument constructor then sets HIGHEST, so a spec built with
     * no arguments reports HIGHEST.
     */
    private DashboardChoroplethMapColorType _colorBasedOn = DashboardChoroplethMapColorType.__DEFAULT;
    
    public DashboardChoroplethMapColorType setColorBasedOn(DashboardChoroplethMapColorType value)
    {
        _colorBasedOn = value;
        return value;
    }
    public DashboardChoroplethMapColorType getColorBasedOn()
    {
        return _colorBasedOn;
    }


    private String _dataLocale;
    
    public String setDataLocale(String value)
    {
        _dataLocale = value;
        return value;
    }
    public String getDataLocale()
    {
        return _dataLocale;
    }


    private ArrayList<String> _regions;
    
    public ArrayList<String> setRegions(ArrayList<String> value)
    {
        _regions = value;
        return value;
    }
    public ArrayList<String> getRegions()
    {
        return _regions;
    }


    /**
     * ColorizationStyle and DataLocale are left null; the other options get their starting values
     * here.
     */
    public ChoroplethMapVisualizationSettings()    
    {
        super();
        
        this.setRegions(new ArrayList<String>());

        this.setIncludeAdjacentShapes(true);

        this.setLabelVisibility("VALUES ONLY");

        this.setLabelStyle("ABBREVIATION");

        this.setColorBasedOn(DashboardChoroplethMapColorType.HIGHEST);

    }




    public ChoroplethMapVisualizationSettings(ChoroplethMapVisualizationSettings other)    
    {
        super(other);

    
        this.setColorizationStyle(other.getColorizationStyle());
 
        this.setIncludeAdjacentShapes(other.getIncludeAdjacentShapes());
 
        this.setLabelVisibility(other.getLabelVisibility());
 
        this.setLabelStyle(other.getLabelStyle());
 
        this.setColorBasedOn(other.getColorBasedOn());
 
        this.setDataLocale(other.getDataLocale());
 
        // String does not implement IDashboardModelObject, so cloneObject hands back each element
        // as it is; the copy gets its own list holding the same strings.
        this.setRegions((ArrayList<String>)CloneListUtils.cloneList(other.getRegions(), new ArrayList()));
 
    }


    public ChoroplethMapVisualizationSettings(HashMap json)
    {
        super(json);

    
        this.setColorizationStyle(JsonUtility.loadString(json, "ColorizationStyle"));
    
        // A missing key falls back to true, the same default the no-argument constructor uses.
        this.setIncludeAdjacentShapes(JsonUtility.loadBool(json, "IncludeAdjacentShapes", true));
    
        // Unlike IncludeAdjacentShapes, these string options are loaded without a fallback
        // argument, so the no-argument constructor's defaults are not applied on this path.
        this.setLabelVisibility(JsonUtility.loadString(json, "LabelVisibility"));
    
        this.setLabelStyle(JsonUtility.loadString(json, "LabelStyle"));
    
        // The stored string is turned back into the enum by readChoroplethMapColorType, the
        // counterpart of the writer used in toJson.
        this.setColorBasedOn(DashboardEnumDeserialization.readChoroplethMapColorType(JsonUtility.loadString(json, "ColorBasedOn")));
    
        this.setDataLocale(JsonUtility.loadString(json, "DataLocale"));
    
        this.setRegions(JsonUtility.loadStringList(json, "Regions"));
    }


    public Object clone()
    {
        return new ChoroplethMapVisualizationSettings(this);
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();

        
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        

        // VisualizationType, ShowLegends, Region and ColorIndex come from the base settings and
        // are written here alongside this class's own fields.
        JsonUtility.saveObject(json, "VisualizationType", this.getVisualizationType());

        JsonUtility.saveBool(json, "ShowLegends", this.getShowLegends());

        JsonUtility.saveObject(json, "Region", this.getRegion());

        JsonUtility.saveOptionalInt(json, "ColorIndex", this.getColorIndex());

        JsonUtility.saveObject(json, "ColorizationStyle", this.getColorizationStyle());

        JsonUtility.saveBool(json, "IncludeAdjacentShapes", this.getIncludeAdjacentShapes());

        JsonUtility.saveObject(json, "LabelVisibility", this.getLabelVisibility());

        JsonUtility.saveObject(json, "LabelStyle", this.getLabelStyle());

        // writeChoroplethMapColorType produces the string form that readChoroplethMapColorType
        // consumes in the JSON constructor.
        JsonUtility.saveObject(json, "ColorBasedOn", DashboardEnumSerialization.writeChoroplethMapColorType(this.getColorBasedOn()));

        JsonUtility.saveObject(json, "DataLocale", this.getDataLocale());

        JsonUtility.saveStringList(json, "Regions", this.getRegions());

        return json;
    }


}

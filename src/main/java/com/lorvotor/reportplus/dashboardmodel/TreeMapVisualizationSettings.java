/*
 * Holds the tree map options of a visualization on top of the shared VisualizationSettings state,
 * and moves them between objects, copies and JSON maps. A new instance gets a squarified layout,
 * brush offset -1, values and legend shown and single-color coloring, then customInit gives it a
 * red minimum bound and a green maximum bound. The copy constructor clones both bounds through
 * CloneUtils, so the copy can change them without touching the source. toJson writes the same key
 * names that the JSON constructor reads, so a written map can be read back.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public  class TreeMapVisualizationSettings extends VisualizationSettings implements IDashboardModelObject
{
	
	/**
	 * Starts at the enum's __DEFAULT member, but every constructor overwrites it: the default one
	 * with SQUARIFIED, the others with the source or parsed value.
	 */
	private DashboardTreeMapLayoutEnumType _layout = DashboardTreeMapLayoutEnumType.__DEFAULT;
	/**
	 * Like every setter in this class, it returns the value it just stored.
	 */
	public DashboardTreeMapLayoutEnumType setLayout(DashboardTreeMapLayoutEnumType value) 
	{ 
		_layout = value; 
		return value; 
	}
	
	public DashboardTreeMapLayoutEnumType getLayout() 
	{ 
		return _layout; 
	}
	
	
	
    private Number _brushOffsetIndex;
	public Number setBrushOffsetIndex(Number value) 
	{ 
		_brushOffsetIndex = value; 
		return value; 
	}
	
	public Number getBrushOffsetIndex() 
	{ 
		return _brushOffsetIndex; 
	}
	
	
	
    private  boolean _showValues;
	public boolean setShowValues(boolean value) 
	{ 
		_showValues = value; 
		return value; 
	}
	
	public boolean getShowValues() 
	{ 
		return _showValues; 
	}
	
	
	
    private  boolean _showLegend;
	public boolean setShowLegend(boolean value) 
	{ 
		_showLegend = value; 
		return value; 
	}
	
	public boolean getShowLegend() 
	{ 
		return _showLegend; 
	}
	
	
	
    private DashboardTreeMapColorType _colorAs = DashboardTreeMapColorType.__DEFAULT;
	public DashboardTreeMapColorType setColorAs(DashboardTreeMapColorType value) 
	{ 
		_colorAs = value; 
		return value; 
	}
	
	public DashboardTreeMapColorType getColorAs() 
	{ 
		return _colorAs; 
	}
	
	
	
    /**
     * Null unless something sets it: the default constructor fills it through customInit, and the
     * JSON constructor only does so when the map has a MinBound key.
     */
    private TreeMapBound _minBound;
	public TreeMapBound setMinBound(TreeMapBound value) 
	{ 
		_minBound = value; 
		return value; 
	}
	
	public TreeMapBound getMinBound() 
	{ 
		return _minBound; 
	}
	
	
	
    private TreeMapBound _maxBound;
	public TreeMapBound setMaxBound(TreeMapBound value) 
	{ 
		_maxBound = value; 
		return value; 
	}
	
	public TreeMapBound getMaxBound() 
	{ 
		return _maxBound; 
	}
	
	
	
    private String _labelColumnName;
	public String setLabelColumnName(String value) 
	{ 
		_labelColumnName = value; 
		return value; 
	}
	
	public String getLabelColumnName() 
	{ 
		return _labelColumnName; 
	}
	
	
	
    private String _valueColumnName;
	public String setValueColumnName(String value) 
	{ 
		_valueColumnName = value; 
		return value; 
	}
	
	public String getValueColumnName() 
	{ 
		return _valueColumnName; 
	}
	


	// default ctor
    public TreeMapVisualizationSettings()
    {
        super();

// Runs after super(), so these values replace the field initializers for a fresh object.
setLayout(DashboardTreeMapLayoutEnumType.SQUARIFIED);
setBrushOffsetIndex(-1);
setShowValues(true);
setShowLegend(true);
setColorAs(DashboardTreeMapColorType.SINGLE_COLOR);


// customInit is private and only called here, so instances from the copy or JSON constructors
// never get their bounds from it.
customInit();
    }

    // deep copy
    public TreeMapVisualizationSettings(TreeMapVisualizationSettings other)
    {
        super(other);

setLayout(other.getLayout());
setBrushOffsetIndex(other.getBrushOffsetIndex());
setShowValues(other.getShowValues());
setShowLegend(other.getShowLegend());
setColorAs(other.getColorAs());
// Bounds are cloned rather than shared, so editing a bound on the copy leaves the source
// unchanged; the other fields are assigned as they are.
setMinBound((TreeMapBound)CloneUtils.cloneObject(other.getMinBound()));
setMaxBound((TreeMapBound)CloneUtils.cloneObject(other.getMaxBound()));
setLabelColumnName(other.getLabelColumnName());
setValueColumnName(other.getValueColumnName());

    }

    // create from Json
    public TreeMapVisualizationSettings(HashMap json)
    {
        super(json);

setLayout(DashboardEnumDeserialization.readTreeMapLayoutEnumType(JsonUtility.loadString(json, "Layout")));
setBrushOffsetIndex(JsonUtility.loadOptionalInt(json, "BrushOffsetIndex"));
// The third argument true matches the value the default constructor sets for ShowValues and
// ShowLegend.
setShowValues(JsonUtility.loadBool(json, "ShowValues", true));
setShowLegend(JsonUtility.loadBool(json, "ShowLegend", true));
setColorAs(DashboardEnumDeserialization.readTreeMapColorType(JsonUtility.loadString(json, "ColorAs")));
// Each bound is built only when its key exists, and customInit is not called on this path, so a
// map without MinBound or MaxBound leaves that bound null.
if (JsonUtility.containsKey(json, "MinBound")) { setMinBound(new TreeMapBound(NativeDataLayerUtility.getJsonObject(json.get("MinBound")))); }
if (JsonUtility.containsKey(json, "MaxBound")) { setMaxBound(new TreeMapBound(NativeDataLayerUtility.getJsonObject(json.get("MaxBound")))); }
setLabelColumnName(JsonUtility.loadString(json, "LabelColumnName"));
setValueColumnName(JsonUtility.loadString(json, "ValueColumnName"));

    }

    public Object clone()
    {
        return (Object) new TreeMapVisualizationSettings(this);
    }

    /**
     * Writes the _type and VisualizationType entries itself, then each field under the key the
     * JSON constructor reads; enums go through DashboardEnumSerialization and bounds through
     * saveJsonObject.
     */
    public HashMap toJson()
    {
        HashMap json = new HashMap();
        JsonUtility.saveObject( json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(json, "VisualizationType", this.getVisualizationType());

JsonUtility.saveObject(json, "Layout", DashboardEnumSerialization.writeTreeMapLayoutEnumType(getLayout()));
JsonUtility.saveOptionalInt(json, "BrushOffsetIndex", getBrushOffsetIndex());
JsonUtility.saveBool(json, "ShowValues", getShowValues());
JsonUtility.saveBool(json, "ShowLegend", getShowLegend());
JsonUtility.saveObject(json, "ColorAs", DashboardEnumSerialization.writeTreeMapColorType(getColorAs()));
JsonUtility.saveJsonObject(json, "MinBound", getMinBound());
JsonUtility.saveJsonObject(json, "MaxBound", getMaxBound());
JsonUtility.saveObject(json, "LabelColumnName", getLabelColumnName());
JsonUtility.saveObject(json, "ValueColumnName", getValueColumnName());

        return json;
    }

    /**
     * Gives a new instance a pair of bounds and sets their colors after creating them: red for the
     * minimum and green for the maximum.
     */
    private void customInit()
    {
        this.setMinBound(new TreeMapBound());
        this.getMinBound().setColor(DashboardTreeMapBoundColorType.RED);
        this.setMaxBound(new TreeMapBound());
        this.getMaxBound().setColor(DashboardTreeMapBoundColorType.GREEN);
    }
}

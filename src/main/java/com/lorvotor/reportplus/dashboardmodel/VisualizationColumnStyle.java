/*
 * Holds a grid column's name, optional width and text alignment, and converts them to and from a
 * JSON map under the keys ColumnName, Width and TextAlignment. The default constructor sets the
 * alignment to INHERIT, and the copy constructor assigns the same three values. fromJson is a
 * static wrapper over the JSON constructor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

/*
        keeps track of minor style updates to a grid, like the width
        */
public  class VisualizationColumnStyle implements IDashboardModelObject
{
	
	private String _columnName;
	public String setColumnName(String value) 
	{ 
		_columnName = value; 
		return value; 
	}
	
	public String getColumnName() 
	{ 
		return _columnName; 
	}
	
	
	
    /**
     * Left null by the default constructor, and read and written through the optional-double
     * helpers rather than as a plain number.
     */
    private Number _width;
	public Number setWidth(Number value) 
	{ 
		_width = value; 
		return value; 
	}
	
	public Number getWidth() 
	{ 
		return _width; 
	}
	
	
	
    /**
     * Starts at __DEFAULT, but every constructor assigns it: INHERIT by default, otherwise the
     * source or parsed value.
     */
    private DashboardTextAlignment _textAlignment = DashboardTextAlignment.__DEFAULT;
	public DashboardTextAlignment setTextAlignment(DashboardTextAlignment value) 
	{ 
		_textAlignment = value; 
		return value; 
	}
	
	public DashboardTextAlignment getTextAlignment() 
	{ 
		return _textAlignment; 
	}
	


	// default ctor
    public VisualizationColumnStyle()
    {
        super();

setTextAlignment(DashboardTextAlignment.INHERIT);

    }

    // deep copy
    public VisualizationColumnStyle(VisualizationColumnStyle other)
    {
        super();

setColumnName(other.getColumnName());
setWidth(other.getWidth());
setTextAlignment(other.getTextAlignment());

    }

    // create from Json
    public VisualizationColumnStyle(HashMap json)
    {
        super();

setColumnName(JsonUtility.loadString(json, "ColumnName"));
setWidth(JsonUtility.loadOptionalDouble(json, "Width"));
// Alignment text from the map goes through DashboardEnumDeserialization, the counterpart of the
// DashboardEnumSerialization call in toJson.
setTextAlignment(DashboardEnumDeserialization.readTextAlignment(JsonUtility.loadString(json, "TextAlignment")));

    }

    public Object clone()
    {
        return (Object) new VisualizationColumnStyle(this);
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();

JsonUtility.saveObject(json, "ColumnName", getColumnName());
JsonUtility.saveOptionalDouble(json, "Width", getWidth());
JsonUtility.saveObject(json, "TextAlignment", DashboardEnumSerialization.writeTextAlignment(getTextAlignment()));

        return json;
    }

    public static VisualizationColumnStyle fromJson(java.util.HashMap json)
    {
        return new VisualizationColumnStyle(json);
    }

}

/*
 * Links a global filter id to a URL expression and converts that pair to and from a JSON map, with
 * a copy constructor behind clone.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public  class UrlBinding implements IDashboardModelObject
{
	
	private String _globalFilterId;
	public String setGlobalFilterId(String value) 
	{ 
		_globalFilterId = value; 
		return value; 
	}
	
	public String getGlobalFilterId() 
	{ 
		return _globalFilterId; 
	}
	
	
	
    private String _urlExpression;
	public String setUrlExpression(String value) 
	{ 
		_urlExpression = value; 
		return value; 
	}
	
	public String getUrlExpression() 
	{ 
		return _urlExpression; 
	}
	


	// default ctor
    public UrlBinding()
    {
        super();

    }

    // deep copy
    public UrlBinding(UrlBinding other)
    {
        // Both fields are strings, so assigning them is enough to copy the whole state.
        super();

setGlobalFilterId(other.getGlobalFilterId());
setUrlExpression(other.getUrlExpression());

    }

    // create from Json
    public UrlBinding(HashMap json)
    {
        super();

setGlobalFilterId(JsonUtility.loadString(json, "GlobalFilterId"));
setUrlExpression(JsonUtility.loadString(json, "UrlExpression"));

    }

    public Object clone()
    {
        return (Object) new UrlBinding(this);
    }

    /**
     * Writes only the two keys that the JSON constructor reads and no _type entry, so fromJson can
     * rebuild the pair from this map.
     */
    public HashMap toJson()
    {
        HashMap json = new HashMap();

JsonUtility.saveObject(json, "GlobalFilterId", getGlobalFilterId());
JsonUtility.saveObject(json, "UrlExpression", getUrlExpression());

        return json;
    }

    /**
     * A static entry point that does the same as the JSON constructor.
     */
    public static UrlBinding fromJson(java.util.HashMap json)
    {
        return new UrlBinding(json);
    }

}

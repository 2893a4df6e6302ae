/*
 * Visualization settings that hold a title and a URL. The copy and JSON-map constructors run the
 * base class versions first, and clone is built from the copy constructor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

@JavaCSEManaged
public class DIYVisualizationSettings extends VisualizationSettings implements  IDashboardModelObject
{
	private String _title;
	/**
	 * String title of the visualization type
	 * @return the title
	 */
	@CSEManagedGetter("Title")
	public String setTitle(String value)
	{
		return _title = value;
	}
	
	public String getTitle()
	{
		return _title;
	}
	private String _url;
	/**
	 * Url of the site that is to be visualized.
	 * @return the url
	 */
	@CSEManagedGetter("Url")
	public String setUrl(String value)
	{
		return _url = value;
	}
	
	public String getUrl()
	{
		return _url;
	}

	@JavaCSEManaged
	public DIYVisualizationSettings() 
	{
	}
	
	@JavaCSEManaged
	public DIYVisualizationSettings(DIYVisualizationSettings other)
	{
		super(other);
		setTitle(other.getTitle());
		setUrl(other.getUrl());
	}

	
	@JavaCSEManaged
	public DIYVisualizationSettings(HashMap json)
	{
	   super(json);
	   setTitle(JsonUtility.loadString(json, "Title"));
	   setUrl(JsonUtility.loadString(json, "Url"));
	}
	
	@JavaCSEManaged
	public Object clone()
	{
		return new DIYVisualizationSettings(this);
	}

    @JavaCSEManaged
    public HashMap toJson()
    {
        // Builds a new map instead of starting from a base class map, writing the class type name
        // under _type, the visualization type, and the two fields; reloading through the map
        // constructor reads Title and Url back.
        HashMap json = new HashMap();
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(json, "VisualizationType", getVisualizationType());
        JsonUtility.saveObject(json, "Title", getTitle());
		JsonUtility.saveObject(json, "Url", getUrl());
        return json;
    }
}

/*
 * Extends a filter value with a level name and an ordered path of plain filter values. The
 * constructor reads both from a JSON map, and toJson() writes them back alongside the base fields
 * with a "_type" tag.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class HierarchicalFilterValue extends  FilterValue {
private  ArrayList<FilterValue> _path;
private String _levelName;
public  ArrayList<FilterValue> setPath(ArrayList<FilterValue> value)
{
	_path = value;
	return value;
}

public  ArrayList<FilterValue> getPath()
{
    return _path;
}
public String setLevelName(String value)
{
_levelName = value;
return value;
}

public String getLevelName()
{
    return _levelName;
}
public HierarchicalFilterValue()
{
}

/**
 * Creates the filter value from its JSON representation.
 * 
 * @param json 
*/
public HierarchicalFilterValue(HashMap json)
{
	super(json);
	setLevelName(JsonUtility.loadString(json, "LevelName"));
	// The path stays null when the key is absent, so getPath() can return null. Each JSON entry
	// becomes a base FilterValue, not a hierarchical one.
	if (JsonUtility.containsKey(json, "Path"))	{
		setPath(new ArrayList<>());
		ArrayList arrFilterValueJson = NativeDataLayerUtility.getJsonList(json, "Path");
		int index = -1;
		int collectionLength = arrFilterValueJson.size();
		while (++index < collectionLength)
		{
			FilterValue item = new FilterValue(NativeDataLayerUtility.getJsonObject(arrFilterValueJson.get(index)));
			getPath().add(item);
		}
	}
}

@Override
public  HashMap toJson()
{
	HashMap json = super.toJson();
	JsonUtility.saveObject(json, "LevelName", getLevelName());
	JsonUtility.saveContainer(json, "Path", this.getPath());
	// Written last, after the base fields, to tag the map with this subclass's name.
	JsonUtility.saveObject(json, "_type", "HierarchicalFilterValue");
	return json;
}
}

/*
 * Adds a level name and an ordered path of global filter values to a global filter value. The JSON
 * constructor builds them, and toJson() writes them back with a "_type" tag.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class HierarchicalGlobalFilterValue extends  GlobalFilterValue {
private  ArrayList<GlobalFilterValue> _path;
private String _levelName;
public  ArrayList<GlobalFilterValue> setPath(ArrayList<GlobalFilterValue> value)
{
	_path = value;
	return value;
}

public  ArrayList<GlobalFilterValue> getPath()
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
public HierarchicalGlobalFilterValue()
{
}

/**
 * Creates the global filter value from its JSON representation.
 * 
 * @param json 
*/
public HierarchicalGlobalFilterValue(HashMap json)
{
	super(json);
	setLevelName(JsonUtility.loadString(json, "LevelName"));
	// Without a "Path" key the path is left null. Each list entry is parsed into a plain
	// GlobalFilterValue through its own JSON constructor.
	if (JsonUtility.containsKey(json, "Path"))	{
		setPath(new ArrayList<>());
		ArrayList arrGlobalFilterValueJson = NativeDataLayerUtility.getJsonList(json, "Path");
		int index = -1;
		int collectionLength = arrGlobalFilterValueJson.size();
		while (++index < collectionLength)
		{
			GlobalFilterValue item = new GlobalFilterValue(NativeDataLayerUtility.getJsonObject(arrGlobalFilterValueJson.get(index)));
			getPath().add(item);
		}
	}
}

@Override
public  HashMap toJson()
{
	HashMap json = super.toJson();
	JsonUtility.saveObject(json, "LevelName", getLevelName());
	// Uses the same "Path" and "LevelName" keys the constructor reads.
	JsonUtility.saveContainer(json, "Path", this.getPath());
	JsonUtility.saveObject(json, "_type", "HierarchicalGlobalFilterValue");
	return json;
}
}

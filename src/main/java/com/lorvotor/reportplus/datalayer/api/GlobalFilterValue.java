/*
 * Labelled set of typed values that forms one entry of a global filter. It can be cloned and
 * converted to and from JSON under the "Label" and "Values" keys.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;

import java.util.HashMap;

public class GlobalFilterValue implements IDashboardModelObject { 

private String _label;
public  String setLabel(String value) { _label = value ; return value; } 
public String getLabel() { return _label; }
private NativeTypedDictionary _values;
public  NativeTypedDictionary setValues(NativeTypedDictionary value) { _values = value ; return value; } 
public NativeTypedDictionary getValues() { return _values; }

public  GlobalFilterValue()
{
	setValues(new NativeTypedDictionary());
}

/**
 * Unlike the no-arg constructor, this one does not pre-create the dictionary; values are whatever
 * loadTypedDictionary returns.
 */
public  GlobalFilterValue(HashMap json)
{
	setLabel(JsonUtility.loadString(json, "Label"));	
	setValues(JsonUtility.loadTypedDictionary(json, "Values"));	
}

/**
 * The clone gets its own dictionary, so later edits do not reach the original. With null source
 * values, the clone keeps the empty dictionary from the no-arg constructor rather than null.
 */
public Object clone()
{
	GlobalFilterValue o = new GlobalFilterValue();
	o.setLabel(getLabel());
	if (getValues() != null)
	{
		NativeTypedDictionary newValues = new NativeTypedDictionary();
		newValues.copyValues(getValues().getValuesDictionary());
		o.setValues(newValues);
	}
	return o;
}

@Override
public HashMap toJson()
{
	HashMap json = new HashMap();
	JsonUtility.saveObject(json, "Label", getLabel());
	JsonUtility.saveContainer(json, "Values", getValues());
	return json;
}
}

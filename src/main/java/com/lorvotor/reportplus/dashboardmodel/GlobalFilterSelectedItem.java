/*
 * One selected entry of a global filter, made of a typed dictionary of field values and an
 * expansion path of strings. It can be built empty, copied, or read from a JSON map, and toJson
 * writes the same two keys back.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalFilterSelectedItem implements IDashboardModelObject
{
	private NativeTypedDictionary _fieldValues;
	public NativeTypedDictionary setFieldValues(NativeTypedDictionary value)
	{
		_fieldValues = value;
		return value;
	}
	public NativeTypedDictionary getFieldValues()
	{
		return _fieldValues;
	}
	private ArrayList<String> _expansionPath;
	public ArrayList<String> setExpansionPath(ArrayList<String> value)
	{
		_expansionPath = value;
		return value;
	}
	public ArrayList<String> getExpansionPath()
	{
		return _expansionPath;
	}
	
	/**
	 * Both collections start empty rather than null, so callers can add entries directly.
	 */
	public GlobalFilterSelectedItem()
	{                  
		setFieldValues(new NativeTypedDictionary());
		setExpansionPath(new ArrayList());
	}
	
	public GlobalFilterSelectedItem(GlobalFilterSelectedItem other)
	{
		// Both collections go through the clone helpers instead of being shared with the source.
		setFieldValues(CloneUtils.cloneDictionary(other.getFieldValues()));
		setExpansionPath((ArrayList<String>) CloneListUtils.cloneList(other.getExpansionPath(), new ArrayList()));
	}
	
	public GlobalFilterSelectedItem(HashMap json)
	{
		setFieldValues(JsonUtility.loadTypedDictionary(json, "FieldValues"));
		setExpansionPath(JsonUtility.loadStringList(json, "ExpansionPath"));
	}
	
	public Object clone() {
		return new GlobalFilterSelectedItem(this);
	}
	
		public HashMap toJson()
	{
		HashMap json = new HashMap();
		
			JsonUtility.saveContainer(json, "FieldValues", getFieldValues());
		
			JsonUtility.saveStringList(json, "ExpansionPath", getExpansionPath());
				return json;
	}
			/**
			 * No _type key is written or checked, so this factory builds this one class directly.
			 */
			public static GlobalFilterSelectedItem fromJson(HashMap json)
	{
		return new GlobalFilterSelectedItem(json);
	}
	}

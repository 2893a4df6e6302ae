/*
 * Names a global variable as a binding target. It can be built empty, copied from another
 * instance, or read from a JSON map, with the base class handling its own part first, and toJson
 * writes it back to a map.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class GlobalVariableBindingTarget extends BindingTarget implements IDashboardModelObject
{
	private String _globalVariableName;
	/**
	 * Returns the value it was given, as the other setters here do.
	 */
	public String setGlobalVariableName(String value) {
		_globalVariableName = value;
		return value;
	}
	public String getGlobalVariableName() {
		return _globalVariableName;
	}
	
	
	public GlobalVariableBindingTarget()
	{
	}
	public GlobalVariableBindingTarget(GlobalVariableBindingTarget other)
	{
		super(other);
		this.setGlobalVariableName(other.getGlobalVariableName());
	}
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public GlobalVariableBindingTarget(HashMap json)
	{
		super(json);
		this.setGlobalVariableName(JsonUtility.loadString(json, "GlobalVariableName"));
	}
	
	@Override
	public Object clone() {
		return new GlobalVariableBindingTarget(this);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		// The _type tag comes from getClassTypeName(this), so it records the runtime class; only
		// this tag and the variable name are written.
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveObject(json, "GlobalVariableName", this.getGlobalVariableName());
		
		return json;
	}
}

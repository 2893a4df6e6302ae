/*
 * A named dashboard variable with a hidden flag, a value type and a value that can be any object.
 * It is built from defaults, copied, or loaded from JSON, and toJson writes Name, IsHidden, Type
 * and Value back. The type stays an enum in memory and becomes a string only when written to or
 * read from JSON.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class GlobalVariable implements IDashboardModelObject
{
	private String _name;
	public String setName(String value)
	{
		_name = value;
		return value;
	}
	public String getName()
	{
		return _name;
	}
	private boolean _isHidden;
	public boolean setIsHidden(boolean value)
	{
		_isHidden = value;
		return value;
	}
	public boolean getIsHidden()
	{
		return _isHidden;
	}
	private DashboardGlobalVariableValueType _type = DashboardGlobalVariableValueType.__DEFAULT;
	private Object _value;
	public DashboardGlobalVariableValueType setType(DashboardGlobalVariableValueType value)
	{
		_type = value;
		return value;
	}
	public DashboardGlobalVariableValueType getType()
	{
		return _type;
	}
	public Object setValue(Object value)
	{
		_value = value;
		return value;
	}
	public Object getValue()
	{
		return _value;
	}
	
	public GlobalVariable()
	{
		// A new variable starts as type STRING1, with no name and a null value.
		setType(DashboardGlobalVariableValueType.STRING1);
	}
	
	public GlobalVariable(GlobalVariable other)
	{
		setName(other.getName());
		setIsHidden(other.getIsHidden());
		setType(other.getType());
		// The value passes through CloneUtils.cloneObject, while the name, the flag and the enum
		// are assigned directly.
		setValue(CloneUtils.cloneObject(other.getValue()));
	}
	
	public GlobalVariable(HashMap json)
	{
		setName(JsonUtility.loadString(json, "Name"));
		setIsHidden(JsonUtility.loadBool(json, "IsHidden"));
		setType(DashboardEnumDeserialization.readGlobalVariableValueType(JsonUtility.loadString(json, "Type")));
		setValue(JsonUtility.loadObject(json, "Value"));
	}
	
	public Object clone() {
		return new GlobalVariable(this);
	}
	
		public HashMap toJson()
	{
		HashMap json = new HashMap();
		
			JsonUtility.saveObject(json, "Name", getName());
		
			JsonUtility.saveBool(json, "IsHidden", getIsHidden());
		
			JsonUtility.saveObject(json, "Type", DashboardEnumSerialization.writeGlobalVariableValueType(getType()));
		
			// The value is written with saveJsonObject and read back with loadObject, and no _type
			// key is written, so fromJson always builds this class.
			JsonUtility.saveJsonObject(json, "Value", getValue());
				return json;
	}
			public static GlobalVariable fromJson(HashMap json)
	{
		return new GlobalVariable(json);
	}
	}

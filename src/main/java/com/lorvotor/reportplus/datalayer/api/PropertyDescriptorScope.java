/*
 * Records the name and value of another property that limits where a property can be edited. It
 * converts to and from a JSON map with PropertyName and PropertyValue keys, and clone copies both
 * fields into a new scope.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class PropertyDescriptorScope implements IDashboardModelObject
{
	public String setPropertyName(String value)
	{
		_propertyName = value;
		return value;
	}

	public String getPropertyName()
	{
		return _propertyName;
	}

	public Object setPropertyValue(Object value)
	{
		_propertyValue = value;
		return value;
	}

	public Object getPropertyValue()
	{
		return _propertyValue;
	}
	private String _propertyName;
	private Object _propertyValue;

	public PropertyDescriptorScope()
	{
	}

	/**
	 * Reads both fields from the given map through JsonUtility, one key for each.
	 */
	public PropertyDescriptorScope(HashMap json)
	{
		setPropertyName(JsonUtility.loadString(json, "PropertyName"));
		setPropertyValue(JsonUtility.loadObject(json, "PropertyValue"));
	}

	public PropertyDescriptorScope(String name, Object value)
	{
		setPropertyName(name);
		setPropertyValue(value);
	}

	public HashMap toJson()
	{
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "PropertyName", getPropertyName());
		JsonUtility.saveObject(json, "PropertyValue", getPropertyValue());
		return json;
	}
	
	/**
	 * The copy shares the same property value object, since the value is assigned rather than
	 * cloned.
	 */
	public Object clone()
	{
		PropertyDescriptorScope copy = new PropertyDescriptorScope();
		copy.setPropertyName(this.getPropertyName());
		copy.setPropertyValue(this.getPropertyValue());
		return copy;
	}
}

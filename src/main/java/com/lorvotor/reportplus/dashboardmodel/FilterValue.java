package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

/**
 * Represents the filter value
 */
public class FilterValue  implements IDashboardModelObject{
	/**
	 * Name of the filter
	 */
	private String _name;
	
	/**
	 * Name of the filter
	 * @return The value set
	 */
	public String setName(String value) {
		return _name = value;
	}
	/**
	 * Name of the filter
	 * @see setName
	 * @return The value of the property
	 */
	public String getName() {
		return _name;
	}
	
	/**
	 * Field value
	 */
	private Object _value;
	
	/**
	 * Field value
	 * @return The value set
	 */
	public Object setValue(Object value) {
		return _value = value;
	}
	/**
	 * Field value
	 * @see setValue
	 * @return The value of the property
	 */
	public Object getValue() {
		return _value;
	}
	
	/**
	 * Creates object
	 */
	public FilterValue() {
		
	}


	/**
	 * Creates from other object
	 */
	public FilterValue(FilterValue  other) {
		setName(other.getName());
		
		// The name, an immutable String, is assigned directly, while the value goes through
		// CloneUtils.cloneObject.
		setValue(CloneUtils.cloneObject(other.getValue()));
	}

	@SuppressWarnings("unchecked")
	public FilterValue(HashMap json) {
	
			setName(JsonUtility.<String>loadString(json, "Name"));
		
			// The value is loaded as a raw object, so its runtime type depends on what the JSON
			// held.
			setValue(JsonUtility.loadObject(json, "Value"));
	}

	public static FilterValue create (String name, Object value) {
		return new FilterValue(name, value);
	}
	
	public FilterValue(String name, Object value){
		setName(name);
		setValue(value);
	}

	public Object clone() {
			// Delegates to the copy constructor, so clone and copy behave the same.
			return new FilterValue(this);
		}
	
	@SuppressWarnings("unchecked")
	public HashMap toJson() {
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "Name", getName());
		// Name is written with saveObject but Value with saveJsonObject. Keep the pair in step
		// with the loadObject call in the JSON constructor.
		JsonUtility.saveJsonObject(json, "Value", getValue());
		return json;
	}
	
	public static FilterValue fromJson(HashMap json) {
		return new FilterValue(json);
	}
}

package com.lorvotor.reportplus.dashboardmodel;

import java.util.HashMap;

/**
 * Serializable abstract class. Should be inherited by other classes to provide an interface for serialization purpose
 */
public abstract class FieldSettings implements IJSONSerializable{
	
	/**
	 * Creates object
	 */
	protected FieldSettings() {
	}


	/**
	 * Creates from other object
	 */
	protected FieldSettings(FieldSettings  other) {
		
	}

	@SuppressWarnings("unchecked")
	public abstract HashMap toJson();

	@SuppressWarnings("unchecked")
	protected FieldSettings(HashMap json) {
	}
	
	/**
	 * Picks the subclass from the "_type" key. Only "DateTimeFieldSettingsType" is recognized, and
	 * a missing or unknown type returns null instead of throwing.
	 */
	public static FieldSettings fromJson(HashMap json) {
		String instanceType = json.containsKey("_type") ?  (String) json.get("_type") : null;
		
		if ("DateTimeFieldSettingsType".equals(instanceType))
			return new DateTimeFieldSettings(json);
		
		return null;
	}
}

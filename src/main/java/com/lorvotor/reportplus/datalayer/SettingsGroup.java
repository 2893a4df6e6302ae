package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.NativeStringUtility;

import java.util.HashMap;

/** Provides a set of key/value properties to use as settings.
*/
public  class SettingsGroup 
{
	/**
	 * Booleans are stored as the strings "1" and "0", so they share the same string map as every
	 * other property.
	 */
	private static String trueValue = "1";
	private static String falseValue = "0";
	
	private HashMap properties;
	
	/** Sets the value of a named property.
	*/
	public void setProperty(String name, String value) 
	{
		this.properties.put(name, value);
	}
	
	/** Gets the value of a named property.
	*/
	public String getStringProperty(String name, String defaultValue)
	{
		// A key that is present but mapped to null returns null, not the default.
		if (this.properties.containsKey(name))
		{
			return (String)this.properties.get(name);
		}
	
		return defaultValue;
	}
	
	/** Gets the value of a numeric property.
	*/
	public int getIntProperty(String name, int defaultValue)
	{
		if (this.properties.containsKey(name))
		{
			String value = (String)this.properties.get(name);
			// A value that is not numeric falls back to the default instead of failing.
			if (NativeStringUtility.isNumeric(value))
				return (int)NativeStringUtility.parseNumber(value);
		}
	
		return defaultValue;
	}
	
	/** Sets a named boolean property.
	*/
	public void setBoolProperty(String name, boolean value)
	{
		String strValue = value ? SettingsGroup.trueValue : SettingsGroup.falseValue;
		this.properties.put(name, strValue);
	}
	
	/** Gets the value of a boolean property.
	*/
	public boolean getBoolProperty(String name, boolean defaultValue)
	{
		if (this.properties.containsKey(name))
		{
			String strValue = (String)this.properties.get(name);
			// Only the exact string "1" reads as true. Any other stored value reads as false,
			// including "true" stored through setProperty.
			return strValue.equals(SettingsGroup.trueValue);
		}
	
		return defaultValue;
	}
	

	public SettingsGroup() 
	{
		this.properties = new HashMap();
	}
}

/*
 * Abstract base for formatting settings that holds an override flag and a locale. Its factory
 * picks the concrete subclass from the _type key of a JSON map.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public abstract class FormattingSpec implements IJSONSerializable
{
	private boolean _overrideDefaultSettings;
	public boolean setOverrideDefaultSettings(boolean value)
	{
		_overrideDefaultSettings = value;
		return value;
	}
	public boolean getOverrideDefaultSettings()
	{
		return _overrideDefaultSettings;
	}
	private String _locale;
	public String setLocale(String value)
	{
		_locale = value;
		return value;
	}
	public String getLocale()
	{
		return _locale;
	}
	
	protected FormattingSpec()
	{ 
	}
	
	protected FormattingSpec(FormattingSpec other)
	{
		setOverrideDefaultSettings(other.getOverrideDefaultSettings());
		setLocale(other.getLocale());
	}
	
	/**
	 * Reads only the two base keys, and leaves subclass fields to their own constructors.
	 */
	protected FormattingSpec(HashMap json)
	{
		setOverrideDefaultSettings(JsonUtility.loadBool(json, "OverrideDefaultSettings"));
		setLocale(JsonUtility.loadString(json, "Locale"));
	}
	
	abstract public HashMap toJson();
	
	/**
	 * Returns null when _type is absent or names neither DateFormattingSpecType nor
	 * NumberFormattingSpecType; otherwise the matching subclass reads the rest of the map.
	 */
	public static FormattingSpec fromJson(HashMap json) {
		String instanceType = json.containsKey("_type") ? (String) json.get("_type") : null;
				if (instanceType == null) 
		{
			return null;
		}
				if (instanceType.equals("DateFormattingSpecType")) 
		{
			return new DateFormattingSpec(json);
		}
			if (instanceType.equals("NumberFormattingSpecType")) 
		{
			return new NumberFormattingSpec(json);
		}
			return null;
	}

}

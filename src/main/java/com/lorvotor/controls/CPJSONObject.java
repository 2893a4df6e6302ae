package com.lorvotor.controls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Wraps a JSON object held as a HashMap (the live map, not a copy). Nested objects are handed out
 * wrapped; lists and other values as they are stored.
 */
public class CPJSONObject
{
	private HashMap _json;

	public CPJSONObject()
	{
		_json = new LinkedHashMap();
	}

	public CPJSONObject(HashMap json)
	{
		_json = json;
	}

	/**
	 * Null when the text is not a valid JSON object.
	 */
	public static CPJSONObject createFromString(String json)
	{
		HashMap dict = NativeJSONUtility.deserialize(json);
		return dict != null ? new CPJSONObject(dict) : null;
	}

	/**
	 * Wraps a parsed JSON object; null when the value is not one.
	 */
	public static CPJSONObject createFromJSONObject(Object jsonObject)
	{
		if (jsonObject instanceof CPJSONObject)
			return (CPJSONObject)jsonObject;
		return jsonObject instanceof HashMap ? new CPJSONObject((HashMap)jsonObject) : null;
	}

	public HashMap getJSONObject()
	{
		return _json;
	}

	public ArrayList getKeys()
	{
		return new ArrayList(_json.keySet());
	}

	public boolean containsKey(String key)
	{
		return _json.containsKey(key);
	}

	public Object resolveObjectForKey(String key)
	{
		return _json.get(key);
	}

	/**
	 * Non-string values give their text; a missing key or JSON null gives null.
	 */
	public String resolveStringForKey(String key)
	{
		Object value = _json.get(key);
		if (value == null || value instanceof String)
			return (String)value;
		return value.toString();
	}

	public CPJSONObject resolveJSONForKey(String key)
	{
		return createFromJSONObject(_json.get(key));
	}

	public ArrayList resolveListForKey(String key)
	{
		Object value = _json.get(key);
		return value instanceof ArrayList ? (ArrayList)value : null;
	}

	/**
	 * Follows the keys through nested objects; null when a step is missing or the last value is
	 * not a list.
	 */
	public ArrayList resolveListForKeyPath(ArrayList keyPath)
	{
		Object value = _json;
		for (int i = 0; i < keyPath.size(); i++)
		{
			if (!(value instanceof HashMap))
				return null;
			value = ((HashMap)value).get(keyPath.get(i));
		}
		return value instanceof ArrayList ? (ArrayList)value : null;
	}

	public int resolveIntegerForKey(String key)
	{
		return (int)resolveLongForKey(key);
	}

	/**
	 * Numbers and numeric strings are read; anything else gives 0.
	 */
	public long resolveLongForKey(String key)
	{
		Object value = _json.get(key);
		if (value instanceof Number)
			return ((Number)value).longValue();
		if (value instanceof String)
		{
			try
			{
				return (long)Double.parseDouble((String)value);
			}
			catch (NumberFormatException ex)
			{
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Booleans, numbers (nonzero is true) and the strings "true"/"false" are read; anything else,
	 * including a missing key, gives defaultValue.
	 */
	public boolean resolveBoolForKey(String key, boolean defaultValue)
	{
		Object value = _json.get(key);
		if (value instanceof Boolean)
			return (Boolean)value;
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		if (value instanceof String)
		{
			if (((String)value).equalsIgnoreCase("true"))
				return true;
			if (((String)value).equalsIgnoreCase("false"))
				return false;
		}
		return defaultValue;
	}

	public boolean resolveBoolForKey(String key)
	{
		return resolveBoolForKey(key, false);
	}

	public void setValueForKey(String key, Object value)
	{
		if (value instanceof CPJSONObject)
			value = ((CPJSONObject)value).getJSONObject();
		_json.put(key, value);
	}

	public void add(String key, Object value)
	{
		setValueForKey(key, value);
	}

	public void setJSONForKey(String key, CPJSONObject value)
	{
		_json.put(key, value != null ? value.getJSONObject() : null);
	}

	/**
	 * Deep copy: nested objects and lists are copied, other values shared.
	 */
	public CPJSONObject cloneJSON()
	{
		return new CPJSONObject((HashMap)deepCopy(_json));
	}

	private static Object deepCopy(Object value)
	{
		if (value instanceof HashMap)
		{
			HashMap copy = new LinkedHashMap();
			for (Object o : ((HashMap)value).entrySet())
			{
				java.util.Map.Entry entry = (java.util.Map.Entry)o;
				copy.put(entry.getKey(), deepCopy(entry.getValue()));
			}
			return copy;
		}
		if (value instanceof ArrayList)
		{
			ArrayList copy = new ArrayList();
			for (Object item : (ArrayList)value)
				copy.add(deepCopy(item));
			return copy;
		}
		return value;
	}

	public String convertToString()
	{
		return NativeJSONUtility.serialize(_json);
	}

	@Override
	public String toString()
	{
		return convertToString();
	}
}

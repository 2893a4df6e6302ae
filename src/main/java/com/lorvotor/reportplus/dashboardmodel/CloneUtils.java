/*
 * Copies dashboard model values: cloneObject clones model objects and returns anything else as it
 * is, and cloneDictionary rebuilds a typed dictionary key by key.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;

import java.util.ArrayList;

public class CloneUtils
{
	public static NativeTypedDictionary cloneDictionary(NativeTypedDictionary original)
	{
		if (original == null)
		{
			return null;
		}
		NativeTypedDictionary ret = new NativeTypedDictionary();
		ArrayList<String> keys = original.getAllKeys();
		for (int i = 0, keysCount = keys.size(); i < keysCount; i++)
		{
			String key = keys.get(i);
			// Each key is copied through the setter that matches its stored type; keys of any type
			// other than the four listed cases are not copied.
			switch (original.getType(key))
			{
				case BOOLEAN1:
					ret.setBoolValue(key, original.getBoolValue(key));
					break;
				case DOUBLE1:
					ret.setDoubleValue(key, original.getDoubleValue(key));
					break;
				case INT:
					ret.setIntValue(key, original.getIntValue(key));
					break;
				case OBJECT1:
					ret.setObjectValue(key, original.getObjectValue(key));
					break;
			}
		}
		return ret;
	}

	public static Object cloneObject(Object value)
	{
		if (value == null)
		{
			return null;
		}
		// Values that are not model objects, such as strings, come back as the same reference
		// rather than a copy.
		return value instanceof IDashboardModelObject ? ((IDashboardModelObject)value).clone() : value;
	}
}

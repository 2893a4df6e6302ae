package com.lorvotor.controls;

import java.util.HashMap;

/**
 * Sorts by one entry of each item's dictionary; with a null property name the item itself is the
 * value.
 */
public class CPPropertySortConverter extends CPObjectSortConverter
{
	public CPPropertySortConverter(final String propertyName)
	{
		super(new StringForObjectBlock() {
			public String invoke(Object obj) {
				Object value = propertyValue(obj, propertyName);
				return value == null ? null : value.toString();
			}
		}, null, null);
	}

	private static Object propertyValue(Object obj, String propertyName)
	{
		if (propertyName == null)
			return obj;
		return ((HashMap)obj).get(propertyName);
	}
}

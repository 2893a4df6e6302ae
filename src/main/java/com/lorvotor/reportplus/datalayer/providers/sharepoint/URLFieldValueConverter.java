/*
 * Reduces a SharePoint URL field value to its Url entry.
 */
package com.lorvotor.reportplus.datalayer.providers.sharepoint;

import com.lorvotor.controls.Caster;
import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;

import java.util.HashMap;

class URLFieldValueConverter implements ValueConverter
{
	public static ValueConverter instance = new URLFieldValueConverter();

	public URLFieldValueConverter()
	{
	}

	public Object convert(Object value)
	{
		HashMap fields = Caster.dynamicCast(value, HashMap.class);
		// Values that do not cast to a HashMap become null rather than passing through unchanged.
		if (fields == null)
		{
			return null;
		}
		return fields.get("Url");
	}

}

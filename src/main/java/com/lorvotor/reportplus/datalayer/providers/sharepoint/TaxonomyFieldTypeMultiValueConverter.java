/*
 * Turns a multi-value taxonomy field into one display string by joining the Label of each term
 * with ", ". A single shared instance is exposed for mappings to reuse.
 */
package com.lorvotor.reportplus.datalayer.providers.sharepoint;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;

class TaxonomyFieldTypeMultiValueConverter implements ValueConverter
{
	public static ValueConverter instance = new TaxonomyFieldTypeMultiValueConverter();

	public Object convert(Object value)
	{

		ArrayList list = null;
		// Accepts either an object wrapping the array under "results" or the bare array. An object
		// without results leaves list null, and the value is returned unchanged.
		if (NativeDataLayerUtility.isJsonObject(value))
		{
			HashMap dictionary = NativeJSONUtility.convertJsonObjectToDictionary(value);
			if (dictionary.containsKey("results"))
			{
				list = NativeJSONUtility.convertJsonArrayToList(dictionary.get("results"));
			}
		}
		else
		{
			list = NativeJSONUtility.convertJsonArrayToList(value);
		}

		if (list != null)
		{
			int count = list.size();
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < count; i++)
			{
				if (i > 0)
				{
					builder.append(", ");
				}

				// A term without a Label still adds an empty entry, so [{Label:"Red"},{}] becomes
				// "Red, ".
				String label = "";
				HashMap listItem = NativeJSONUtility.convertJsonObjectToDictionary(list.get(i));
				if (listItem.containsKey("Label"))
				{
					label = (String) listItem.get("Label");
				}

				builder.append(label);

			}

			value = NativeDataLayerUtility.getStringFromBuilder(builder);
		}

		return value;
	}
}

/*
 * Turns a JSON array value into one comma-separated string and returns any other value unchanged.
 * Object elements contribute only their values, and other elements are converted directly.
 */
package com.lorvotor.reportplus.datalayer.providers.googleads;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;

class GoogleAdsArrayConverter implements ValueConverter {
	public static ValueConverter instance = new GoogleAdsArrayConverter();

	@Override
	public Object convert(Object v) {
		ArrayList list = null;
		// list stays null for non-array input, so v falls through and is returned as is.
		if (NativeDataLayerUtility.isJsonList(v)) {
			list = NativeJSONUtility.convertJsonArrayToList(v);
		}
		if (list != null) {
			StringBuilder builder = NativeStringUtility.createStringBuilder();
			for (int i = 0; i < list.size(); i++) {
				Object item = list.get(i);
				if (NativeDataLayerUtility.isJsonObject(item)) {
					// Keys are dropped and only values are written: [{"k":"a"},"b"] becomes "a,
					// b".
					HashMap dict = NativeJSONUtility.convertJsonObjectToDictionary(item);
					ArrayList keys = NativeJSONUtility.getKeys(dict);
					for (int j = 0; j < keys.size(); j++) {
						Object key = keys.get(j);
						// The separator depends on the builder already holding text, so it goes
						// only between entries and never before the first.
						if (NativeStringUtility.getStringBuilderLength(builder) > 0) {
							builder.append(", ");
						}
						Object value = dict.get((String) key);
						builder.append(NativeStringUtility.toString(value));
					}
				} else {
					if (NativeStringUtility.getStringBuilderLength(builder) > 0) {
						builder.append(", ");
					}
					builder.append(NativeStringUtility.toString(item));
				}
			}
			return NativeStringUtility.getStringFromBuilder(builder);
		}
		return v;
	}
}

/*
 * Reads and writes model values in JSON trees held as HashMap objects, which the save methods fill
 * and the load methods read by key. The save methods for objects, lists, arrays and optional
 * values leave the key absent for null values (and for NaN in saveJsonObject). saveJsonObject
 * stores a Calendar as a small map whose "_type" is "date"; loadObject and the methods built on it
 * turn such maps back into Calendar values. Load methods test containsKey first and fall back to a
 * default or null when the key is missing. Typed dictionaries are rebuilt key by key through
 * loadObject, and merge folds one tree into another in place.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;
import com.lorvotor.reportplus.datalayer.providers.webresource.WebResourceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class JsonUtility {

	public static void saveObject(HashMap json, String name, Object value) {
		saveJsonObject(json,name,value);
	}
	
	/**
	 * The map holds "_type" = "date" and the serialized text in "value";
	 * loadJsonObjectUnwrappingDates reads this exact shape back into a Calendar.
	 */
	public static HashMap saveDateToJson(Calendar dateTime) {
		HashMap dictionary = new HashMap();
		dictionary.put("_type", "date");
		dictionary.put("value", NativeDataLayerUtility.serializeXmlDateTime(dateTime));
		return dictionary;
	}

	/**
	 * The checks run in order: model objects store the result of their own toJson, Calendar values
	 * become a date map, NaN doubles leave the key absent, and anything else is stored by
	 * reference.
	 */
	public static void saveJsonObject(HashMap json, String name, Object value) {
		if (!NativeDataLayerUtility.isNull(value)) {
			if (value instanceof IDashboardModelObject) {
				json.put(name, ((IDashboardModelObject)value).toJson());
			} else if (value instanceof Calendar) {
				json.put(name, saveDateToJson((Calendar)value));
			} else if (value instanceof Double && Double.isNaN((Double)value)) {
				// NaN values are not saved
			} else {
				json.put(name, value);
			}
		}
	}

	

	/**
	 * Only null is skipped; an empty list is still stored under the key.
	 */
	public static void saveStringList(HashMap json, String name, ArrayList<String> stringList) {
		if (stringList != null)
			json.put(name, stringList);
	}

	public static void saveInt(HashMap json, String name, int value) {
		json.put(name, value);
	}

	public static void saveDouble(HashMap json, String name, double value) {
		json.put(name, value);
	}

	public static void saveBool(HashMap json, String name, boolean value) {
		json.put(name, value);
	}

	/**
	 * When the value is the null marker the key stays absent, and loadOptionalBool then returns
	 * null because containsKey fails.
	 */
	public static void saveOptionalBool(HashMap json, String name, Boolean value) {
		if (!NativeDataLayerUtility.isNullBool(value))
			json.put(name, value);
	}

	public static void saveOptionalInt(HashMap json, String name, Number value) {
		if (!NativeDataLayerUtility.isNullInt(value)) {
			json.put(name, value);
		}
	}

	public static void saveOptionalDouble(HashMap json, String name, Number value) {
		if (!NativeDataLayerUtility.isNullDouble(value)) {
			json.put(name, value);
		}
	}

	/**
	 * Typed dictionaries go through typedDictionaryToJson; every other non-null value is handed to
	 * listToJson.
	 */
	public static void saveContainer(HashMap json, String name, Object value) {
		if (value == null) {
			return;
		}
			if (value instanceof NativeTypedDictionary) {
			json.put(name, NativeDataLayerUtility.typedDictionaryToJson((NativeTypedDictionary)value));
		}
		else {
			json.put(name, NativeDataLayerUtility.listToJson(value));
		}
	}

	public static void saveObjectArray(HashMap json, String name, Object[] values, boolean convertingDates) {
		if (values != null) {
			json.put(name, NativeDataLayerUtility.objectArrayToJson(values, convertingDates));
		}
	}

	public static void saveIntArray(HashMap json, String name, int[] values) {
		if (values != null) {
			json.put(name, NativeDataLayerUtility.intArrayToJson(values));
		}
	}

	public static void saveDoubleArray(HashMap json, String name, double[] values) {
		if (values != null) {
			json.put(name, NativeDataLayerUtility.doubleArrayToJson(values));
		}
	}

	/**
	 * The default applies only when the key is missing or holds null.
	 */
	public static String loadString(HashMap json, String name, String defaultValue) {
		String stringValue = loadString(json, name);
		return stringValue != null ? stringValue : defaultValue;
	}

	public static String loadString(HashMap json, String name) {
		Object value = containsKey(json, name) ? json.get(name) : null;
		// Non-string values are turned into text, e.g. a stored Integer 5 reads as "5".
		return value == null ? null : value instanceof String ? (String)value : value.toString();
	}

	public static int loadInt( HashMap json, String name, int defaultValue) {
		return containsKey(json, name) ? NativeDataLayerUtility.toInt(json.get(name), defaultValue) : defaultValue;
	}

	public static double loadDouble( HashMap json, String name, double defaultValue) {
		// Unlike loadInt, a present key is converted without the default, so the default only
		// covers a missing key.
		return containsKey(json, name) ? NativeDataLayerUtility.toDouble(json.get(name)) : defaultValue;
	}

	public static int loadInt(HashMap json, String name) {
		return loadInt(json, name, 0);
	}

	public static boolean loadBool(HashMap json, String name) {
		return loadBool(json, name, false);
	}

	public static boolean loadBool(HashMap json, String name, boolean defaultValue) {
		return containsKey(json, name) ? NativeDataLayerUtility.toBoolean(json.get(name)) : defaultValue;
	}

	public static Number loadOptionalInt(HashMap json, String name) {
		if (containsKey(json, name)) {
			// A present key whose value does not convert still gives a wrapped number from toInt's
			// fallback 0, not null; only a missing key gives null.
			return NativeDataLayerUtility.wrapInt(NativeDataLayerUtility.toInt(json.get(name), 0));
		}

		return null;
	}

	public static Number loadOptionalDouble(HashMap json, String name) {
		if (containsKey(json, name)) {
			return NativeDataLayerUtility.wrapDouble(NativeDataLayerUtility.toDouble(json.get(name)));
		}

		return null;
	}

	public static Boolean loadOptionalBool(HashMap json, String name) {
		if (containsKey(json, name)) {
			return NativeDataLayerUtility.wrapBool(NativeDataLayerUtility.toBoolean(json.get(name)));
		}

		return null;
	}

	/**
	 * A date map with a String value is parsed and one holding a Calendar is returned as it is; a
	 * date map with any other value gives null, and all other maps are returned unchanged. "_type"
	 * must hold a String because of the cast.
	 */
	public static Object loadJsonObjectUnwrappingDates(Object objectValue) {
		HashMap jsonObject = NativeDataLayerUtility.getJsonObject(objectValue);
		if(containsKey(jsonObject, "_type")) {
			String type = (String)jsonObject.get("_type");
			if(type != null && type.equals("date") && containsKey(jsonObject, "value")) {
				Object value = jsonObject.get("value");
				if(value instanceof String) {
					return NativeDataLayerUtility.deserializeXmlDateTime((String)value);
				} else if(value instanceof Calendar) {
					return (Calendar)value;
				}
				return null;
			}
		}
		return jsonObject;
	}
	
	/**
	 * A missing key leaves objectValue null before the type checks. Maps may come back as Calendar
	 * values, lists are fetched again from json by name, and scalars are returned as stored.
	 */
	public static Object loadObject(HashMap json, String name) {
		Object objectValue = null;
		if (containsKey(json, name)) {
			objectValue = NativeDataLayerUtility.unwrapJsonNull(json.get(name));
		}

		if (NativeDataLayerUtility.isJsonObject(objectValue)) {
			return loadJsonObjectUnwrappingDates(objectValue);
		} else if (NativeDataLayerUtility.isJsonList(objectValue)) {
			return NativeDataLayerUtility.getJsonList(json, name);
		} else {
			// plain object
			return objectValue;
		}
	}

	/**
	 * Null elements are dropped and other non-strings are turned into text; a missing key gives a
	 * new empty list, not null.
	 */
	public static ArrayList<String> loadStringList(HashMap json, String name) {
		if (containsKey(json, name)) {

			ArrayList jsonList = NativeDataLayerUtility.getJsonList(json, name);
			ArrayList<String> strList = new ArrayList<String>();
			int size = jsonList.size();
			for (int i = 0; i < size; i++) {

				Object value = jsonList.get(i);
				if (value instanceof String)
					strList.add((String)value);
				else if (value != null)
					strList.add(value.toString());
			}

			return strList;
		} else {
			return new ArrayList<String>();
		}
	}

	/**
	 * Returns null when the key is missing or holds null, otherwise the dictionary converted by
	 * WebResourceUtils.
	 */
	public static HashMap loadCPDictionary(HashMap json, String name) {
		NativeTypedDictionary typedDict = loadTypedDictionary(json, name);
		if ( typedDict == null)
			return null;

		return WebResourceUtils.getParametersAsDictionary(typedDict);
	}
	
	public static HashMap jsonDictionaryToCPDictionary(HashMap json) {
		return WebResourceUtils.getParametersAsDictionary(toTypedDictionary(json));
	}
	
	/**
	 * The named value must load as a map: a date map loads as a Calendar and a list loads as a
	 * list, and either fails the HashMap cast.
	 */
	public static NativeTypedDictionary loadTypedDictionary(HashMap json, String name) {
		Object obj = loadObject(json, name);
		if (obj == null)
			return null;

		return toTypedDictionary((HashMap) obj);
	}
 

	public static NativeTypedDictionary toTypedDictionary(HashMap jsonDictionary) {
		NativeTypedDictionary typedDictionary = new NativeTypedDictionary();

		ArrayList<String> keys = NativeDataLayerUtility.getJsonKeysList(jsonDictionary);
		for(int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			// Each value goes through loadObject, so nested date maps become Calendar values; keys
			// whose value loads as null are left out.
			Object objectValue = loadObject(jsonDictionary, key);
			if (objectValue != null)
				typedDictionary.setObjectValue( key, objectValue);
		}
		
		return typedDictionary;
	}

	/**
	 * Gives a Calendar only when the stored value is a date map; any other value, or a missing
	 * key, gives null.
	 */
	public static Calendar loadDateTime(HashMap json, String name) {
		Object value = loadObject(json, name);

		if (value instanceof Calendar) {
			return (Calendar)value;
		}

		return null;
	}

	public static String getClassTypeName( Object o) {
		return NativeDataLayerUtility.getSerializationClassName(o) + "Type";
	}

	public static boolean containsKey(HashMap json, String name) {
		return json.containsKey(name);
	}

	public static CPJSONObject getCPJSONObject(Object objectValue) {
		HashMap jsonObject = NativeDataLayerUtility.getJsonObject(objectValue);
		return new CPJSONObject(jsonObject);
	}

	/**
	 * Returns null when the key is missing, holds JSON null, or holds anything but a JSON object.
	 */
	public static JsonObjectWrapper loadJsonObjectWrapper(HashMap json, String name) {
		Object objectValue = null;
		if (containsKey(json, name))
			objectValue = NativeDataLayerUtility.unwrapJsonNull(json.get(name));
		if (NativeDataLayerUtility.isJsonObject(objectValue))
			return new JsonObjectWrapper(getCPJSONObject( objectValue));
		else
			return null;
	}

	public static void saveJsonObjectWrapper(HashMap json, String name, JsonObjectWrapper wrapper) {
		if (wrapper != null)
			json.put(name, wrapper.getJSONObject().getJSONObject());
	}
	
	/**
	 * Mutates a in place and leaves b's own entries unchanged. Keys present in both recurse only
	 * when both values are maps; otherwise b's value replaces a's. Example: a = {x:{p:1,q:2}} and
	 * b = {x:{q:3}, y:4} leave a = {x:{p:1,q:3}, y:4}. b's values are put into a by reference, not
	 * copied.
	 */
	public static void merge(HashMap a, HashMap b) {
		ArrayList bkeys = NativeJSONUtility.getKeys(b);
		for(int i = 0; i < bkeys.size(); i++) {
			String bkey = (String)bkeys.get(i);
			Object bValue = b.get( bkey);
			if( a.containsKey(bkey)) {
				Object aValue;
				if((aValue = a.get(bkey)) instanceof HashMap &&
				   bValue instanceof HashMap) {
					
					merge((HashMap)aValue, (HashMap)bValue);
				}
				else {
					
					a.put( bkey, bValue);
				}
			}
			else {
				a.put(bkey, bValue);
			}
		}
	}
}

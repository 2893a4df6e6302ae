/*
 * Converts a string-keyed map to and from JSON. Going out, each top-level Calendar value is
 * written as a small map holding _type "date" and, under "value", an XML date-time string. Coming
 * back, such tagged maps are turned into Calendars again. Only top-level values are inspected in
 * either direction, so a Calendar nested deeper is handed to the JSON serializer unchanged.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.Calendar;
import java.util.HashMap;

public class JsonEngineUtility {
    public static String serialize(HashMap dictionary, DataLayerErrorBlock errorHandler) {
        // Wrapped values go into a new map, so the caller's dictionary keeps its Calendar objects.
        HashMap newDictionary = new HashMap();
        for (String key : NativeDataLayerUtility.getJsonKeysList(dictionary)) {
            Object value = dictionary.get(key);
            if (value instanceof Calendar) {
                //use non-standard way of serializing date values
                HashMap valueDictionary = new HashMap();
                valueDictionary.put("_type", "date");
                valueDictionary.put("value", NativeDataLayerUtility.serializeXmlDateTime((Calendar)value));
                value = valueDictionary;
            }
            newDictionary.put(key, value);
        }
        
        return NativeDataLayerUtility.serializeToJson(newDictionary, errorHandler);
    }

    public static HashMap deserialize(String json, DataLayerErrorBlock errorHandler) {
        HashMap dictionary = NativeDataLayerUtility.deserializeFromJson(json, errorHandler);
        // A null result from the parser passes straight through, and no key conversion is
        // attempted.
        if (dictionary == null) return null;
        
        for (String key : NativeDataLayerUtility.getJsonKeysList(dictionary)) {
            Object value = dictionary.get(key);
            if (value instanceof HashMap) {
                HashMap valueDictionary = (HashMap)value;
                Object type = valueDictionary.containsKey("_type") ? valueDictionary.get("_type") : null;
                // A tagged map whose "value" is a String becomes a Calendar only when the parse
                // gives a non-null date; otherwise the wrapper map stays. A non-String "value"
                // replaces the wrapper as it is.
                if (type != null && type.equals("date") && valueDictionary.containsKey("value")) {
                    Object objValue = valueDictionary.get("value");
                    if (objValue instanceof String) {
                        Calendar parsedDate = NativeDataLayerUtility.deserializeXmlDateTime((String)objValue);
                        if (!NativeNullableUtility.isNullDateTime(parsedDate))
                            dictionary.put(key, parsedDate);
                    }
                    else
                        dictionary.put(key, objValue);
                }
            }
        }
        
        return dictionary;
    }
}

/*
 * Turns a multi-choice value into one comma-separated string. The value may be a JSON array, or a
 * JSON object that wraps the array under "results".
 */
package com.lorvotor.reportplus.datalayer.providers.sharepoint;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;

class MultiChoiceConverter implements ValueConverter  {
    
    public MultiChoiceConverter() {
    }

    public Object convert(Object value) {
        ArrayList<Object> list = null;

        if (NativeDataLayerUtility.isJsonObject(value)) {
            HashMap hm = NativeJSONUtility.convertJsonObjectToDictionary(value);
            if (hm.containsKey("results")) {
                list = NativeJSONUtility.convertJsonArrayToList(hm.get("results"));
            }
        } else {
            list = NativeJSONUtility.convertJsonArrayToList(value);
        }

        // An object without "results" leaves list null and is returned unchanged. An array such as
        // ["A","B"] is joined as "A, B".
        if (list != null) {
            value = EngineUtility.cpListToString(list, ", ", null, null);
        }
        return value;
    }
    
    public static ValueConverter instance = new MultiChoiceConverter();
}

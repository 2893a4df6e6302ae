/*
 * Turns data tables into strings and back: serialize accepts only IDataTable, writing the tag
 * "TABULAR_DATA " followed by the table's JSON, and deserialize requires that tag, strips its 13
 * characters and rebuilds a ClientDataTable from the remaining JSON.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.datalayer.ClientDataTable;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public class CacheStringSerializer implements ICacheObjectSerializer<String> {
    private final static String typeTag = "TABULAR_DATA ";

    @Override
    public String serialize(Object object) {

        if (object instanceof IDataTable) {
            IDataTable table = (IDataTable)object;
            HashMap jsonDict = table.toJson();
            String jsonStr = NativeDataLayerUtility.serializeToJson(jsonDict, null);
            return String.format("%s%s", typeTag, jsonStr);
        }

        // Any object that is not an IDataTable, including null, ends here.
        throw new IllegalArgumentException("Unknown object type.");
    }

    @Override
    public Object deserialize(String serialized) {
        if (!serialized.startsWith(typeTag)) {
            throw new IllegalArgumentException("Tag \"" + typeTag + "\" not found in serialized data.");
        }

        String jsonData = serialized.substring(typeTag.length());
        HashMap jsonDict = NativeJSONUtility.deserialize(jsonData);
        // When the JSON utility returns null for the text after the tag, the result is null rather
        // than an empty table.
        return jsonDict != null ? new ClientDataTable(jsonDict) : null;
    }
}

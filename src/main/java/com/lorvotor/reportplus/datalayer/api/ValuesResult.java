/*
 * Holds a list of filter values on top of the BaseDataResult fields. It is built from a JSON
 * HashMap whose Values array may mix plain and hierarchical entries, and toJson writes the list
 * back.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class ValuesResult extends BaseDataResult
{
    private ArrayList<FilterValue> _values;
    
    public ArrayList<FilterValue> setValues(ArrayList<FilterValue> value)
    {
        this._values = value;
        return value;
    }
    
    public ArrayList<FilterValue> getValues()
    {
        return this._values;
    }
    
    public ValuesResult()
    {
        this.setValues(new ArrayList<FilterValue>());
    }
    
    public ValuesResult(final HashMap json)
    {
        super(json);
        
        // The list is created before the key check, so a result without Values still has an empty,
        // non-null list, as with the no-argument constructor.
        this.setValues(new ArrayList<FilterValue>());
        if (JsonUtility.containsKey(json, "Values"))
        {
            final ArrayList jsonValues = NativeDataLayerUtility.<ArrayList>getJsonList(json, "Values");
            int jsonValueCount = jsonValues.size();
            for (int i = 0; i < jsonValueCount; i++)
            {
                final HashMap jv = NativeDataLayerUtility.<HashMap>getJsonObject(jsonValues.get(i));
                // An entry becomes a HierarchicalFilterValue only when _type is present and equals
                // HierarchicalFilterValue. Entries without _type, or with any other _type, become
                // plain FilterValue, and all entries keep their array order.
                if (JsonUtility.containsKey(jv, "_type") && JsonUtility.loadString(jv, "_type").equals("HierarchicalFilterValue"))
                {
                    this.getValues().add(new HierarchicalFilterValue(jv));
                }
                else
                {
                    this.getValues().add(new FilterValue(jv));
                }
            }
        }
    }
    
    public HashMap toJson()
    {
        final HashMap json = super.toJson();
        JsonUtility.saveContainer(json, "Values", this.getValues());
        
        return json;
    }
}

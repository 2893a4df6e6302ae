/*
 * Pairs a value with a display label and converts the pair to and from a JSON HashMap under the
 * keys Value and Label.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class ValueDescriptor implements IDashboardModelObject
{
    private Object _value;
    
    public Object setValue(Object value)
    {
        this._value = value;
        return value;
    }
    
    public Object getValue()
    {
        return this._value;
    }
    
    private String _label;
    
    public String setLabel(String value)
    {
        this._label = value;
        return value;
    }
    
    public String getLabel()
    {
        return this._label;
    }
    
    public ValueDescriptor(Object valueObject, String labelText)
    {
        this.setValue(valueObject);
        // A null label falls back to the value's toString(); for example, (42, null) gives the
        // label "42". With both null, the label stays null.
        this.setLabel(labelText == null ? (valueObject == null ? null : valueObject.toString()) : labelText);
    }
    
    public ValueDescriptor(final HashMap json)
    {
        // The JSON path applies no fallback, so the label is whatever loadString returns.
        this.setValue(JsonUtility.loadObject(json, "Value"));
        this.setLabel(JsonUtility.loadString(json, "Label"));
    }
    
    public HashMap toJson()
    {
        final HashMap json = new HashMap();
        JsonUtility.saveObject(json, "Value", this.getValue());
        JsonUtility.saveObject(json, "Label", this.getLabel());
        
        return json;
    }
    
    public Object clone()
    {
        // Goes through the fallback constructor, so cloning an instance whose label is null gives
        // the clone a label taken from its value's toString().
        return new ValueDescriptor(this.getValue(), this.getLabel());
    }
}

/*
 * Holds a parameter name, a field name and a fixed value, and supports copying, loading from a
 * JSON map and saving to one. The JSON constructor reads the same three keys that toJson writes,
 * so a round trip keeps all three values. fromJson is a static wrapper around the JSON
 * constructor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class ParameterMapping implements IDashboardModelObject {
    private String _parameterName;
    private String _fieldName;
    /**
     * Typed as Object so it can hold whatever JSON value was loaded.
     */
    private Object _fixedValue;

    public String setParameterName(String value) { _parameterName = value; return value; }
    public String getParameterName() { return _parameterName; }
    public String setFieldName(String value) { _fieldName = value; return value; }
    public String getFieldName() { return _fieldName; }
    public Object setFixedValue(Object value) { _fixedValue = value; return value; }
    public Object getFixedValue() { return _fixedValue; }

    public ParameterMapping() {
    }

    public ParameterMapping(ParameterMapping other) {
        setParameterName(other.getParameterName());
        setFieldName(other.getFieldName());
        // The two names are shared String references, while the fixed value is passed through
        // CloneUtils.cloneObject because it can be a mutable object.
        setFixedValue(CloneUtils.cloneObject(other.getFixedValue()));
    }

    public ParameterMapping(HashMap json) {
        setParameterName(JsonUtility.loadString(json, "ParameterName"));
        setFieldName(JsonUtility.loadString(json, "FieldName"));
        // Loaded as a raw object with no type conversion, to match the Object field.
        setFixedValue(JsonUtility.loadObject(json, "FixedValue"));
    }

    public Object clone() {
        return new ParameterMapping(this);
    }

    public HashMap toJson() {
        HashMap json = new HashMap();

        JsonUtility.saveObject(json, "ParameterName", getParameterName());
        JsonUtility.saveObject(json, "FieldName", getFieldName());
        // Saved with saveJsonObject instead of saveObject, unlike the two string keys above.
        JsonUtility.saveJsonObject(json, "FixedValue", getFixedValue());

        return json;
    }

    /**
     * Same result as calling the JSON constructor directly.
     */
    public static ParameterMapping fromJson(HashMap json) {
        return new ParameterMapping(json);
    }

}

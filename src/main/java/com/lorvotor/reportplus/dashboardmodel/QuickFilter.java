/*
 * Holds a field name and a dynamic flag. The JSON constructor reads the same two keys that toJson
 * writes, so a round trip keeps both values. fromJson is a static wrapper around that constructor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class QuickFilter implements IDashboardModelObject {
    private String _fieldName;
    /**
     * Saved and loaded as a boolean under "IsDynamic".
     */
    private boolean _isDynamic;

    public String setFieldName(String value) { _fieldName = value; return value; }
    public String getFieldName() { return _fieldName; }
    public boolean setIsDynamic(boolean value) { _isDynamic = value; return value; }
    public boolean getIsDynamic() { return _isDynamic; }

    public QuickFilter() {
    }

    public QuickFilter(QuickFilter other) {
        // Both values are immutable, so copying them field by field fully separates the copy from
        // other.
        setFieldName(other.getFieldName());
        setIsDynamic(other.getIsDynamic());
    }

    public QuickFilter(HashMap json) {
        setFieldName(JsonUtility.loadString(json, "FieldName"));
        // Loaded with loadBool to match the saveBool call in toJson.
        setIsDynamic(JsonUtility.loadBool(json, "IsDynamic"));
    }

    public Object clone() {
        return new QuickFilter(this);
    }

    public HashMap toJson() {
        HashMap json = new HashMap();

        JsonUtility.saveObject(json, "FieldName", getFieldName());
        JsonUtility.saveBool(json, "IsDynamic", getIsDynamic());

        return json;
    }

    public static QuickFilter fromJson(HashMap json) {
        return new QuickFilter(json);
    }

}

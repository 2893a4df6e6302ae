/*
 * Holds the connection settings of a data source as a NativeTypedDictionary of properties. The
 * dictionary is read from and written to JSON under the "Properties" key, and the copy constructor
 * copies it with CloneUtils.cloneDictionary; the widget-data-retrieval flag is a separate boolean
 * field.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.CloneUtils;

import java.util.HashMap;

/**
 * Data source connection information.
 */
public class DataSourceConnectionInfo implements com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject {
    private NativeTypedDictionary _properties;

    public NativeTypedDictionary setProperties(NativeTypedDictionary value) {
        _properties = value;
        return value;
    }

    public NativeTypedDictionary getProperties() {
        return _properties;
    }

    /**
     * Whether the request requires widget data retrieval.
     */
    private boolean _widgetDataRetrieval;

    public boolean setWidgetDataRetrieval(boolean value) {
        _widgetDataRetrieval = value;
        return value;
    }

    public boolean getWidgetDataRetrieval() {
        return _widgetDataRetrieval;
    }

    /**
     * Starts with an empty dictionary, so getProperties returns a non-null value on a new
     * instance.
     */
    public DataSourceConnectionInfo() {
        setProperties(new NativeTypedDictionary());
    }

    /**
     * Reads the dictionary under "Properties" with JsonUtility.loadTypedDictionary; because this
     * constructor is protected, only subclasses and code in this package can call it.
     */
    protected DataSourceConnectionInfo(HashMap json) {
        setProperties(JsonUtility.loadTypedDictionary(json, "Properties"));
    }

    public DataSourceConnectionInfo(DataSourceConnectionInfo src) {
        setProperties(CloneUtils.cloneDictionary(src.getProperties()));
    }

    /**
     * Delegates to the copy constructor, so the clone's properties come from
     * CloneUtils.cloneDictionary applied to this instance's dictionary.
     */
    public Object clone() {
        return new DataSourceConnectionInfo(this);
    }

    /**
     * Dump the object to a JSON object
     */
    @Override
    public HashMap toJson() {
        HashMap json = new HashMap();
        // Only the properties are written, under the same key the JSON constructor reads, so this
        // output can be passed back to that constructor.
        JsonUtility.saveContainer(json, "Properties", getProperties());
        return json;
    }
}

/*
 * Describes the filter applied to one XMLA element: a nested Filter plus the element's unique
 * name, data type, element type and dynamic flag. Instances come from the default constructor, a
 * copy, or a JSON map. toJson writes the same keys the map constructor reads, with enums turned
 * into strings through DashboardEnumSerialization and read back through
 * DashboardEnumDeserialization.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public class XmlaFilter implements IDashboardModelObject {
    private Filter _filter;

    /**
     * The filter for the dimension (full filter info)
     */
    public Filter setFilter(Filter value) {
        this._filter = value;
        return value;
    }

    public Filter getFilter() {
        return this._filter;
    }

    private String _uniqueName;

    /**
     * The unique name generated within the dimension model to uniquely identify a field
     */
    public String setUniqueName(String value) {
        this._uniqueName = value;
        return value;
    }

    public String getUniqueName() {
        return this._uniqueName;
    }

    private DashboardDataType _dataType = DashboardDataType.__DEFAULT;

    /**
     * The data type information
     */
    public DashboardDataType setDataType(DashboardDataType value) {
        this._dataType = value;
        return value;
    }

    public DashboardDataType getDataType() {
        return this._dataType;
    }

    private DashboardXmlaElementType _elementType = DashboardXmlaElementType.__DEFAULT;

    /**
     * Element type
     */
    public DashboardXmlaElementType setElementType(DashboardXmlaElementType value) {
        this._elementType = value;
        return value;
    }

    public DashboardXmlaElementType getElementType() {
        return this._elementType;
    }

    private boolean _isDynamic;

    /**
     * Indicates whether the filter is dynamic.
     */
    public boolean setIsDynamic(boolean value) {
        this._isDynamic = value;
        return value;
    }

    public boolean getIsDynamic() {
        return this._isDynamic;
    }

    /**
     * Replaces the __DEFAULT initializers with STRING1 and DIMENSION; the nested filter and unique
     * name start null and the dynamic flag false.
     */
    public XmlaFilter() {
        this.setDataType(DashboardDataType.STRING1);
        this.setElementType(DashboardXmlaElementType.DIMENSION);
    }

    public XmlaFilter(XmlaFilter other) {
        // Only the nested Filter goes through CloneUtils; the other values are assigned as they
        // are.
        this.setFilter((Filter) CloneUtils.cloneObject(other.getFilter()));
        this.setUniqueName(other.getUniqueName());
        this.setDataType(other.getDataType());
        this.setElementType(other.getElementType());
        this.setIsDynamic(other.getIsDynamic());
    }

    @SuppressWarnings("unchecked")
    public XmlaFilter(HashMap json) {
        // The nested Filter is built only when the key is present, so a map without it leaves the
        // filter null.
        if (JsonUtility.containsKey(json, "Filter")) {
            this.setFilter(Filter.fromJson(NativeDataLayerUtility.getJsonObject(json.get(("Filter")))));
        }
        this.setUniqueName(JsonUtility.loadString(json, "UniqueName"));
        this.setDataType(DashboardEnumDeserialization.readDataType(JsonUtility.loadString(json, "DataType")));
        this.setElementType(DashboardEnumDeserialization.readXmlaElementType(JsonUtility.loadString(json, "ElementType")));
        this.setIsDynamic(JsonUtility.loadBool(json, "IsDynamic"));
    }

    /**
     * Delegates to the copy constructor, so the nested Filter is passed through CloneUtils as
     * well.
     */
    public Object clone() {
        return new XmlaFilter(this);
    }

    /**
     * Writes no "_type" key; fromJson below constructs XmlaFilter directly without looking for
     * one.
     */
    public HashMap toJson() {
        HashMap json = new HashMap();
        JsonUtility.saveJsonObject(json, "Filter", this.getFilter());
        JsonUtility.saveObject(json, "UniqueName", this.getUniqueName());
        JsonUtility.saveObject(json, "DataType", DashboardEnumSerialization.writeDataType(this.getDataType()));
        JsonUtility.saveObject(json, "ElementType", DashboardEnumSerialization.writeXmlaElementType(this.getElementType()));
        JsonUtility.saveBool(json, "IsDynamic", this.getIsDynamic());
        return json;
    }

    public static XmlaFilter fromJson(HashMap json) {
        return new XmlaFilter(json);
    }
}

/*
 * Wraps a widget's data table together with an optional table of extra fields and the maxCells and
 * totalRowCount figures. toJson and the HashMap constructor use the same keys, so the object
 * survives a JSON round trip, and clone is built on that round trip.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

public class DataTableResult implements IDataTableResult, com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject {
    private IDataTable _additionalFieldsTable;

    public IDataTable setAdditionalFieldsTable(IDataTable value) {
        _additionalFieldsTable = value;
        return value;
    }

    public IDataTable getAdditionalFieldsTable() {
        return _additionalFieldsTable;
    }

    private IDataTable _table;

    public IDataTable setTable(IDataTable value) {
        _table = value;
        return value;
    }

    public IDataTable getTable() {
        return _table;
    }

    private String _widgetId;

    private String setWidgetId(String value) {
        _widgetId = value;
        return value;
    }

    public String getWidgetId() {
        return _widgetId;
    }

    private Number _maxCells;

    private Number setMaxCells(Number value) {
        _maxCells = value;
        return value;
    }

    public Number getMaxCells() {
        return _maxCells;
    }

    private Number _totalRowCount;

    public Number setTotalRowCount(Number value) {
        _totalRowCount = value;
        return value;
    }

    public Number getTotalRowCount() {
        return _totalRowCount;
    }

    /**
     * The widget id and maxCells are fixed here because their setters are private; totalRowCount
     * and the additional-fields table stay null until set.
     */
    public DataTableResult(String widgetIdentifier, IDataTable t, Number maxCells) {
        this.setWidgetId(widgetIdentifier);
        this.setTable(t);
        this.setMaxCells(maxCells);
    }

    /**
     * Initialize from JSON representation
     */
    public DataTableResult(HashMap json) {
        setWidgetId(JsonUtility.loadString(json, "WidgetId"));
        // "Table" is read without any presence check, unlike "AdditionalFieldsTable", which is
        // loaded only when its key exists.
        HashMap table = (HashMap)JsonUtility.loadObject(json, "Table");
        setTable(ClientDataTable.fromJSON(table));

        if  (json.containsKey("AdditionalFieldsTable"))
        {
            HashMap additionalTable = (HashMap)JsonUtility.loadObject(json, "AdditionalFieldsTable");
            setAdditionalFieldsTable(ClientDataTable.fromJSON(additionalTable));
        }

        // Both counts go through loadOptionalInt, so either key may be missing from the JSON.
        setMaxCells(JsonUtility.loadOptionalInt(json, "MaxCells"));
        setTotalRowCount(JsonUtility.loadOptionalInt(json, "TotalRowCount"));
    }

    /**
     * Dump the object to a JSON object
     */
    @Override
    public HashMap toJson() {
        HashMap json = new HashMap();

        // The additional table is written only when it is set, which matches the containsKey check
        // on load.
        if  (getAdditionalFieldsTable() != null)
        {
            json.put("AdditionalFieldsTable", getAdditionalFieldsTable().toJson());
        }

        // getTable must be non-null at this point, otherwise toJson throws a NullPointerException.
        json.put("Table", getTable().toJson());
        json.put("WidgetId", getWidgetId());
        // MaxCells and TotalRowCount are put even when they are null.
        json.put("MaxCells", getMaxCells());
        json.put("TotalRowCount", getTotalRowCount());
        return json;
    }

    /**
     * Copies by writing to JSON and reading it back, so the clone holds the tables that
     * ClientDataTable.fromJSON rebuilds from that JSON.
     */
    public Object clone() {
        return new DataTableResult(toJson());
    }
}

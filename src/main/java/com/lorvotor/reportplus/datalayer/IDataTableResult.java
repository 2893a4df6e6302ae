/*
 * Result pairing a main table with an additional-fields table, plus the widget id and a max cell
 * count, serializable to JSON.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

public interface IDataTableResult {
    IDataTable getAdditionalFieldsTable();
    IDataTable setAdditionalFieldsTable(IDataTable value);
    IDataTable getTable();
    HashMap toJson();
    String getWidgetId();
    Number getMaxCells();
}

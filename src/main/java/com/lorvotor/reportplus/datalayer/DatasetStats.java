/*
 * Mutable container for statistics about a dataset: row and column counts, an untyped list of
 * per-column statistics, and the column schema the statistics describe, which is set once by the
 * constructor.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.ArrayList;

public class DatasetStats {
    /**
     * The schema list is stored as given, so later changes to that list show through getSchema;
     * the counts start at 0 and the column stats at null.
     */
    public DatasetStats(ArrayList<TableSchemaColumn> columns) {
        this.setSchema(columns);
    }

    private int _rowCount;

    public int setRowCount(int value) {
        _rowCount = value;
        return value;
    }

    /** Gets total row count */
    public int getRowCount() {
        return _rowCount;
    }

    private int _columnCount;

    public int setColumnCount(int value) {
        _columnCount = value;
        return value;
    }

    /** Gets total column count */
    public int getColumnCount() {
        return _columnCount;
    }

    private ArrayList _columnStats;

    public ArrayList setColumnStats(ArrayList value) {
        _columnStats = value;
        return value;
    }

    /** Gets statistics for each column */
    public ArrayList getColumnStats() {
        return _columnStats;
    }

    private ArrayList<TableSchemaColumn> _schema;

    private ArrayList<TableSchemaColumn> setSchema(ArrayList<TableSchemaColumn> value) {
        _schema = value;
        return value;
    }

    public ArrayList<TableSchemaColumn> getSchema() {
        return _schema;
    }
}

/*
 * Exposes the cells of an XMLA result table to the expression engine by caption. Non-calculated
 * measures map to offsets added to a movable start column, and row captions map to fixed table
 * columns. Calculated measures map to their own DataColumn. setCurrentPosition chooses the row and
 * column block being read. getIterator walks the current scope using a copy that shares the
 * mappings and the table.
 */
package com.lorvotor.reportplus.datalayer.engine.xmla;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.IExprColumnDataProvider;
import com.lorvotor.reportplus.datalayer.engine.expressions.IExprDataIterator;

import java.util.HashMap;

public class XmlaColumnDataProvider implements IExprColumnDataProvider {

    private IDataTable table;
    private int colCount;
    /**
     * Each value is either an Integer offset relative to startColumn or a DataColumn registered
     * later for a calculated measure.
     */
    private HashMap columnMapping;
    /**
     * Maps each row caption to an absolute column index, taken from its position in the spec's row
     * list.
     */
    private HashMap rowColumnMapping;
    private boolean hasTotalRow;

    private int row;
    private int startColumn;

    /**
     * These bound the rows an iterator visits and are the base from which getCurrentRow counts.
     */
    private int scopeStartRow;
    private int scopeLastRow;

    public XmlaColumnDataProvider(XmlaDataSpec dataSpec, IDataTable table) {
        hasTotalRow = table.hasTotalsRow();
        this.table = table;
        scopeStartRow = 0;
        scopeLastRow = table.getRowCount() - 1;
        rowColumnMapping = new HashMap<>();
        columnMapping = new HashMap<>();
        colCount = table.getColumnCount();
        for (int r = 0; r < dataSpec.getRows().size(); r++)
            rowColumnMapping.put(dataSpec.getRows().get(r).getCaption(), r);
        // Only non-calculated measures receive offsets. With measures A, B (calculated) and C, the
        // offsets are A=0 and C=1.
        int index = 0;
        for (XmlaMeasure measure : dataSpec.getMeasures())
            if (!measure.getIsCalculated()) {
                columnMapping.put(measure.getCaption(), index);
                index++;
            }
    }

    /**
     * Shares the caption maps and the table with the original, so a calculated column added to
     * either one is seen by both. The scope bounds are left at 0.
     */
    public XmlaColumnDataProvider(XmlaColumnDataProvider other) {
        colCount = other.colCount;
        columnMapping = other.columnMapping;
        rowColumnMapping = other.rowColumnMapping;
        hasTotalRow = other.hasTotalRow;
        row = other.row;
        startColumn = other.startColumn;
        table = other.table;
    }

    /**
     * Replaces any existing entry for the caption, including an Integer offset, so that caption is
     * then read from the given column.
     */
    public void addCalculatedColumn(String measureCaption, DataColumn column) {
        if (columnMapping.containsKey(measureCaption))
            columnMapping.remove(measureCaption);
        columnMapping.put(measureCaption, column);
    }

    /**
     * When resetScope is false, the scope start is kept, but the last scope row is replaced every
     * time.
     */
    public void setCurrentPosition(int row, int startColumn, boolean resetScope, int lastScopeRow) {
        this.row = row;
        this.startColumn = startColumn;
        if (resetScope)
            scopeStartRow = row;
        scopeLastRow = lastScopeRow;
    }

    @Override
    public DashboardDataType getColumnType(String columnName) {
        // Calculated measures report NUMBER. Mapped measures report their table column's type
        // unless that column is an XmlaEmptyColumn. Everything else, including row captions,
        // reports STRING1.
        if (columnMapping.containsKey(columnName)) {
            if (!(columnMapping.get(columnName) instanceof Integer))
                return DashboardDataType.NUMBER;
            // For example, startColumn 4 and offset 1 read table column 5.
            int pos = startColumn + (int)columnMapping.get(columnName);
            if (!(table.getColumn(pos) instanceof XmlaEmptyColumn))
                return table.getColumn(pos).getType();
        }
        return DashboardDataType.STRING1;
    }

    @Override
    public Object getColumnValue(String columnName) {
        if (columnMapping.containsKey(columnName)) {
            if (columnMapping.get(columnName) instanceof Integer) {
                int pos = startColumn + (int) columnMapping.get(columnName);
                // "null" value is represented by XmlaEmptyColumn in this provider
                if (table.getColumn(pos) instanceof XmlaEmptyColumn)
                    return null;
                DataColumn dataColumn = table.getDataColumn(pos);
                // NUMBER columns read the raw double array and wrap the value, while other types
                // go through the column's object accessor.
                switch (table.getColumn(pos).getType()) {
                    case NUMBER:
                        return NativeDataLayerUtility.wrapDouble(dataColumn.values[row]);
                    default:
                        return dataColumn.getObjectValue(row);
                }
            } else {
                // A calculated column is indexed by the same row number as the table.
                DataColumn column = (DataColumn) columnMapping.get(columnName);
                return NativeDataLayerUtility.wrapDouble(column.values[row]);
            }
        } else if (rowColumnMapping.containsKey(columnName)){
            int rowPos = (int)rowColumnMapping.get(columnName);
            DataColumn rowColumn = table.getDataColumn(rowPos);
            return rowColumn.getObjectValue(row);
        }
        return null;
    }

    @Override
    public int getCurrentRow() {
        // Counts from the scope start, so row 7 with a scope start of 5 gives 2.
        return row - scopeStartRow;
    }

    @Override
    public IExprDataIterator getIterator() {
        // The iterator receives a copy, so advancing it does not move this provider's row or start
        // column.
        return new XmlaDataIterator(new XmlaColumnDataProvider(this), scopeStartRow, startColumn, hasTotalRow, scopeLastRow);
    }
}

/*
 * Steps a provider copy through the rows from startRow to lastRow inclusive, positioning it at the
 * fixed start column before each read. moveNext must be called before the first getColumnValue.
 */
package com.lorvotor.reportplus.datalayer.engine.xmla;

import com.lorvotor.reportplus.datalayer.engine.expressions.IExprDataIterator;

public class XmlaDataIterator implements IExprDataIterator {

    private XmlaColumnDataProvider columnProvider;
    private int startColumn;
    private int row;
    private int lastRow;

    public XmlaDataIterator(XmlaColumnDataProvider columnProvider, int startRow, int startColumn, boolean hasTotals, int scopeLastRow) {
        this.columnProvider = columnProvider;
        this.startColumn = startColumn;
        row = startRow;
        lastRow = scopeLastRow;
        // An inverted range is raised to a single row, so startRow 3 with a last row of 1 still
        // visits row 3 once.
        if (lastRow < startRow)
            lastRow = startRow;
    }

    @Override
    public Object getColumnValue(String columnName) {
        return columnProvider.getColumnValue(columnName);
    }

    @Override
    public boolean moveNext() {
        if (row <= lastRow) {
            columnProvider.setCurrentPosition(row, startColumn, false, lastRow);
            row++;
            return true;
        }
        return false;
    }
}

/*
 * Walks a range of pivot rows for the expression engine, moving its calculator copy to each row so
 * column lookups read that row.
 */
package com.lorvotor.reportplus.datalayer.engine.pivot;

import com.lorvotor.reportplus.datalayer.engine.expressions.IExprDataIterator;

public class PivotPostDataIterator implements IExprDataIterator {
    private PivotPostCalculator calculator;
    private int startColumn;
    private int row;
    private int rowCount;
    private int lastRow;

    public PivotPostDataIterator(int rowCount, PivotPostCalculator calculator, int startRow, int startColumn, boolean hasTotals, int scopeLastRow) {
        this.rowCount = rowCount;
        this.calculator = calculator;
        this.startColumn = startColumn;
        this.row = startRow;
        this.lastRow = scopeLastRow;
        // the scope always includes at least the start row
        if (lastRow < startRow) 
            lastRow = startRow;
    }

    @Override
    public Object getColumnValue(String columnName) {
        return calculator.getColumnValue(columnName);
    }

    @Override
    public boolean moveNext() {
        // Each true return first positions the calculator on the row, then advances; once past
        // lastRow every call returns false.
        if (row <= lastRow) {
            // Passing lastRow keeps the calculator's scope end matching this iterator's range.
            calculator.setCurrentPosition(row, startColumn, false, lastRow);
            row++;
            return true;
        }

        return false;
    }
}

/*
 * A mutable row and column pair. Both values start at 0, and each setter returns the value it
 * stored.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

public class XlsxCellCoordinate {

    private int _row;
    private int _column;

    public int setRow(int value) {
        _row = value;
        return value;
    }

    public int getRow() {
        return _row;
    }

    public int setColumn(int value) {
        _column = value;
        return value;
    }

    public int getColumn() {
        return _column;
    }

}

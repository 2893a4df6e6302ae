/*
 * Presents an InMemoryDataTable turned on its side without copying it: source rows become columns,
 * and source columns after the first become rows. Transposed column 0 holds the source column
 * names, and the other columns are named after the values in source column 0. getDataAt maps each
 * row r to source column r+1. getLabelsForColumn and getValuesForColumn read getDataAt over
 * getRowCount rows, which a positive maxRows can cap.
 */
package com.lorvotor.reportplus.datalayer.engine.transpose;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.IRawData;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.Calendar;

public class InMemoryTransposedTable implements IRawData {

    InMemoryDataTable _sourceTable;
    /**
     * Positive values cap the transposed rows; zero or negative, as with the -1 the transformation
     * passes, means all rows.
     */
    int _maxRows;

    public InMemoryTransposedTable(InMemoryDataTable inputTable, int maxRows)
    {
        this._maxRows = maxRows;
        this._sourceTable = inputTable;
    }

    /**
     * A source of 3 rows by 5 columns gives 4 columns here.
     */
    public int getColumnCount() {
        return _sourceTable.getRowCount() + 1; // 1 for the header of the "name" field
    }


    public int getRowCount() {
        // The same 3 by 5 source gives 4 rows, or 2 when _maxRows is 2; a source with a single
        // column gives 0 rows.
        return _maxRows > 0 ? 
                Math.min(_maxRows, _sourceTable.getColumnCount() - 1) : // 1 for the header of the "name" column
                _sourceTable.getColumnCount() - 1;  // 1 for the header of the "name" column
    }

    public String getColumnName(int col)
    {
        if (col == 0)
        {
            return _sourceTable.getDataColumn(0).name;
        }
        else
        {
            // Column col takes its name from row col-1 of source column 0. Doubles and Calendars
            // are formatted through NativeDataLayerUtility, and null becomes "<null>".
            Object value = _sourceTable.getDataColumn(0).getObjectValue(col - 1);
            if (value instanceof Double)
                return NativeDataLayerUtility.formatDecimal((Double)value, 0, 2);
            else if (value instanceof Calendar)
                return NativeDataLayerUtility.formatDateTime((Calendar)value);
            else
                return value == null ? "<null>" : value.toString();
        }
    }


    public Object getDataAt(int row, int col)
    {
        // The first column is really a header: when reading a row, the first element is a header
        // and the other elements are the values for that row.
        if (row == 0 && col == 0)
            return _sourceTable.getDataColumn(1).name;
        
        // Row 0 reads from source column 1, exactly as the general case below does.
        if (row == 0)
            return _sourceTable.getDataColumn(row + 1).getObjectValue(col - 1);

        if (col == 0)
            return _sourceTable.getDataColumn(row + 1).name;
        else
            return _sourceTable.getDataColumn(row + 1).getObjectValue(col - 1);
    }

    public Object[] getLabelsForColumn(int columnIndex)
    {
        int transposedRowCount = getRowCount();
        Object[] result = new Object[transposedRowCount];
        for(int i = 0; i < transposedRowCount; i++)
        {
            result[i] = getDataAt(i, columnIndex);
        }
        return result;
    }

    public double[] getValuesForColumn(int columnIndex)
    {
        int transposedRowCount = getRowCount();
        double[] result = new double[transposedRowCount];
        for(int i = 0; i < transposedRowCount; i++)
        {
            // Starts as NaN, so null and any value that is neither a number nor a string stays
            // NaN.
            double finalValue = Double.NaN;
            Object value = getDataAt(i, columnIndex);
            if (NativeDataLayerUtility.isNumber(value))
            {
                finalValue = (Double)value;
            }
            else if (value instanceof String)
            {
                if (NativeStringUtility.isNumeric((String)value))
                {
                    finalValue = NativeStringUtility.parseNumber((String)value);
                }
                else
                    NativeDataLayerUtility.assertTrue(false, "This shouldn't happen.");
            }
            result[i] = finalValue;
        }

        return result;
    }

    public boolean isEmptyCell(int row, int col) {
        return getDataAt(row, col) == null;
    }

    public DashboardDataType getSourceColumnType(int row, int col)
    {
        // Every branch returns the type of source column row+1, so col never affects the result.
        if (row == 0 && col == 0)
            return _sourceTable.getDataColumn(1).type;
        
        if (row == 0)
            return _sourceTable.getDataColumn(row + 1).type;

        if (col == 0)
            return _sourceTable.getDataColumn(row + 1).type;
        else
            return _sourceTable.getDataColumn(row + 1).type;
    }
}

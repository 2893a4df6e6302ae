/*
 * Loads a sheet's rows into memory for the IRawData interface by acting as the delegate of an
 * XlsxSheetStreamReader. loadData starts the reader; didStartSheet fixes the row and column counts
 * from the sheet dimension, then each didFindRow either turns row 0 into column headers or copies
 * the row into the rows array. The IRawData getters read only this stored state, so they give
 * meaningful results only after loadData has run.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IRawData;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;

import java.util.ArrayList;
import java.util.Arrays;

public class XlsxTabularData implements IRawData, XlsxSheetStreamReaderDelegate
{
    private XlsxBook _book;
    private int _sheetIndex;
    private boolean _firstRowContainsLabels;
    private XlsxBiDimRange _range;
    private int _maxRows;
    
    /**
     * Each element is an Object[] of cell values, or null for a row never reported; the length
     * grows on demand up to _rowsCount.
     */
    private Object[] _rows;
    private ArrayList _columnNames;
    private int _rowsCount;
    private int _columnsCount;
    private XlsxSheetStreamReader _sheetStreamReader;
    
    private XlsxBiDimRange _fullDataDimension;
    public XlsxBiDimRange getFullDataDimension()
    {
        return _fullDataDimension;
    }
    private XlsxBiDimRange setFullDataDimension(XlsxBiDimRange value)
    {
        _fullDataDimension = value;
        return value;
    }
    
    public XlsxTabularData(XlsxBook book, int sheetIndex, boolean firstRowContainsLabels, XlsxBiDimRange range, int maxRows)
    {
        _book = book;
        _sheetIndex = sheetIndex;
        _firstRowContainsLabels = firstRowContainsLabels;
        _range = range;
        _maxRows = maxRows;
        _columnNames = new ArrayList();
    }
    
    public boolean loadData(DataLayerErrorBlock errorHandler)
    {
        _sheetStreamReader = new XlsxSheetStreamReader(_book, _sheetIndex, _range, true, true, this);
        boolean success = _sheetStreamReader.start();
        // An abort is not treated as failure: reaching maxRows in didFindRow aborts the reader,
        // start then reports false, yet loadData still returns true. Only non-aborted failures
        // reach the error handler, and only when the reader recorded an error.
        if (!success && !_sheetStreamReader.getIsAborted())
        {
            if (errorHandler != null && _sheetStreamReader.getReaderError() != null)
            {
                errorHandler.invoke(ReportPlusError.createError(_sheetStreamReader.getReaderError()));
            }
            return false;
        }
        return true;
    }
    
    public void cancel()
    {
        if (_sheetStreamReader != null)
        {
            _sheetStreamReader.abort();
        }
    }
    
    public void didStartSheet(XlsxBiDimRange dimension)
    {
        setFullDataDimension(dimension);
        
        // sheet startet being parsed, allocate the array for the rows (if maxRows is
        // greater than zero, limit the rows count to that)
        if (_maxRows > 0)
        {
            // The dimension's X length is used as the row count. Example: 100 rows with maxRows 20
            // gives 20, and with labels enabled the decrement below leaves 19 data rows.
            _rowsCount = Math.min(dimension.getLengthX(), _maxRows);
        }
        else
        {
            _rowsCount = dimension.getLengthX();
        }
        
        if (_firstRowContainsLabels)
        {
            // we are reading up to 'rowCount' lines, but some of those lines will contain column names;
            // after we finish reading, we will have less actual data rows
            _rowsCount--;
        }
        
        // Covers an empty dimension with labels enabled, where 0 minus 1 would give -1.
        if (_rowsCount < 0)
        {
            _rowsCount = 0;
        }
        
        // the rows array grows as rows are found, up to 'rowsCount' entries
        _rows = new Object[0];
        
        _columnsCount = dimension.getLengthY();
        
        // With labels enabled, names are added later by resolveHeaders when row 0 arrives.
        if (!_firstRowContainsLabels)
        {
            // give default column names
            for (int i = 0; i < _columnsCount; i++)
            {
                _columnNames.add(buildColumnName(i));
            }
        }
    }
    
    public void didFindRow(int rowIndex, Object[] rowData)
    {
        if (rowIndex == 0 && _firstRowContainsLabels)
        {
            resolveHeaders(rowData);
        }
        else
        {
            if (_firstRowContainsLabels)
            {
                // Shifts data rows up by one so sheet row 1 becomes stored row 0.
                rowIndex--;
            }
            
            // Rows at or past _rowsCount are dropped rather than stored.
            if (rowIndex >= 0 && rowIndex < _rowsCount)
            {
                ensureRowCapacity(rowIndex + 1);
                _rows[rowIndex] = NativeDataLayerUtility.copyObjectArray(rowData);
            }
        }
        
        // Zero means no row limit. The test uses the already shifted index, so with labels and
        // maxRows 5 the reader is aborted at sheet row 6, and without labels at sheet row 5.
        boolean goOn = (_maxRows == 0) || rowIndex < _maxRows;
        if (!goOn)
        {
            _sheetStreamReader.abort();
        }
    }
    
    private void ensureRowCapacity(int capacity)
    {
        if (capacity > _rows.length)
        {
            // Doubles the length but never beyond _rowsCount: with _rowsCount 5, storing rows 0 to
            // 4 grows the array to 1, 2, 4 and then 5.
            int newLength = Math.min(Math.max(capacity, _rows.length * 2), _rowsCount);
            _rows = Arrays.copyOf(_rows, newLength);
        }
    }
    
    private void resolveHeaders(Object[] headersRow)
    {
        for (int i = 0; i < _columnsCount; i++)
        {
            String colName = getHeaderValue(headersRow, i);
            // Blank or missing headers fall back to the generated name for that position.
            if (NativeStringUtility.isNullOrWhiteSpace(colName))
            {
                colName = buildColumnName(i);
            }
            
            String origColName = colName;
            
            // make sure column names are unique
            int j = 2;
            // Duplicates get _2, _3 and so on appended to the original text, so headers A, A, A
            // become A, A_2, A_3; generated names take part in the check too.
            while (_columnNames.contains(colName))
            {
                colName = origColName + "_" + j;
                j++;
            }
            
            _columnNames.add(colName);
        }
        
    }
    
    private String getHeaderValue(Object[] row, int c)
    {
        if (row == null)
        {
            return null;
        }
        
        Object v = row[c];
        if (v == null)
        {
            return null;
        }
        
        return NativeDataLayerUtility.cellValueToString(v);
    }
    
    private String buildColumnName(int col)
    {
        // Zero-based, so the first column is COL 0.
        return "COL " + col;
    }
    
    // IRawData
    
    public int getColumnCount()
    {
        return _columnsCount;
    }
    
    public String getColumnName(int col)
    {
        return (String)_columnNames.get(col);
    }
    
    public Object getDataAt(int row, int col)
    {
        // Rows past the stored array or never reported read as null, although getRowCount still
        // counts them.
        Object[] rowData = row < _rows.length ? (Object[])_rows[row] : null;
        
        if (rowData != null)
        {
            return rowData[col];
        }
        
        return null;
    }
    
    public int getRowCount()
    {
        // This is the count planned from the dimension, not how many rows actually arrived.
        return _rowsCount;
    }
    
    public boolean isEmptyCell(int row, int col)
    {
        Object[] rowData = row < _rows.length ? (Object[])_rows[row] : null;
        if (rowData != null)
        {
            return rowData[col] == null;
        }
        return true;
    }
    
}

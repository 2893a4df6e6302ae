/*
 * Streams one sheet's rows from XlsxSheetStreamReader into an IDataLoader, converting each cell
 * according to the column types inferred earlier. start() runs the reader, which calls didFindRow
 * once per row; each call fills the shared IDataRow, appends it, and aborts the reader on an
 * append failure, cancellation or the row limit. After the reader returns, start() picks the
 * outcome: an append error first, then a finished or aborted read that closes the loader and calls
 * the success block, and otherwise the reader's own error.
 */
package com.lorvotor.reportplus.datalayer.providers.excel;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser.XlsxBiDimRange;
import com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser.XlsxBook;
import com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser.XlsxSheetStreamReader;
import com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser.XlsxSheetStreamReaderDelegate;

import java.util.Calendar;

public class XlsxExcelParserDataLoader implements XlsxSheetStreamReaderDelegate 
{
    private XlsxSheetStreamReader _sheetStreamReader;
    private DashboardDataType[] _columnTypes;
    private String[] _dateFormats;
    private int _maxRows;

    private IDataLoader _loader;
    private IDataRow _dataRow;
    /**
     * Set from inside the appendRow error block and reported by start only after the reader has
     * stopped, so the error is not raised from within the reader callback.
     */
    private ReportPlusError _appendRowError;
    private boolean _cancelled = false;
    
    public XlsxExcelParserDataLoader(XlsxBook book,
            int sheetIndex,
            XlsxBiDimRange biRange,
            boolean firstRowContainsLabels,
            boolean formatDates,
            DashboardDataType[] columnTypes,
            String[] dateFormats,
            int maxRows,
            IDataLoader loader,
            IDataRow dataRow) 
    {

        // The reader is given this object as its delegate, so its row callbacks land in
        // didFindRow.
        _sheetStreamReader = new XlsxSheetStreamReader(book, sheetIndex, biRange, firstRowContainsLabels, formatDates, this);
        _columnTypes = columnTypes;
        _dateFormats = dateFormats;
        _maxRows = maxRows;

        _loader = loader;
        _dataRow = dataRow;
    }
    
    /**
     * Sets the flag that didFindRow checks and aborts the reader directly, so a read in progress
     * stops even between rows.
     */
    public void cancel()
    {
        _cancelled = true;
        _sheetStreamReader.abort();
    }
    
    public void start(DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Start loading the sheet
        boolean success = _sheetStreamReader.start();
        // The append error is checked first because didFindRow aborts the reader after a failed
        // append, and that abort would otherwise count as success.
        if (_appendRowError != null)
        {
            errorHandler.invoke(_appendRowError);
        }
        // Reaching max rows aborts the reader as part of the regular flow, so an aborted read counts as success.
        else if (success || _sheetStreamReader.getIsAborted())
        {
            // finished is called with false. When it returns false, the loader is expected to have
            // reported through errorHandler, so the success block is skipped.
            boolean result = _loader.finished(false, errorHandler);
            if (! result)
            {
                return;
            }
            
            handler.invoke();
        }
        else if (!success)
        {
            // A failed read with no error block or no reader error ends with no callback at all.
            if (errorHandler != null && _sheetStreamReader.getReaderError() != null)
            {
                errorHandler.invoke(ReportPlusError.createError(_sheetStreamReader.getReaderError()));
            }
        }
    }
    
    // region XlsxSheetStreamReaderDelegate
    @Override
    public void didStartSheet(XlsxBiDimRange dimension) 
    {
    }

    @Override
    public void didFindRow(int rowIndex, Object[] rowData) 
    {
        // colCount comes from the row itself, so _columnTypes must hold at least as many entries
        // as the widest row the reader delivers.
        int colCount = rowData.length;

        for (int c = 0; c < colCount; ++c) 
        {
            Object value = rowData[c];
            if (value == null) 
            {
                _dataRow.setNullValue(c);
                continue;
            }            
            
            DashboardDataType columnType = _columnTypes[c]; 
            
            // A value whose runtime type does not match the column type is stored as its string
            // form, not dropped. For example, text in a NUMBER column becomes a string value.
            switch (columnType) 
            {
                case DATE_TIME:
                case DATE:
                case TIME:
                    if (value instanceof Calendar) 
                    {
                        _dataRow.setDateValue(c, (Calendar) value);
                    }
                    else
                    {
                        _dataRow.setStringValue(c, NativeDataLayerUtility.cellValueToString(value));
                    }
                    break;

                case NUMBER:
                    // Only Double instances are stored as numbers; any other numeric object goes
                    // through cellValueToString.
                    if (value instanceof Double) 
                    {
                        double doubleValue = (Double) value;
                        _dataRow.setNumericValue(c, doubleValue);
                    }
                    else
                    {
                        _dataRow.setStringValue(c, NativeDataLayerUtility.cellValueToString(value));
                    }
                    break;

                default:
                    _dataRow.setStringValue(c, NativeDataLayerUtility.cellValueToString(value));
                    break;
            }
        }

        // The same IDataRow is reused for every row, so appendRow must take what it needs before
        // the next didFindRow call overwrites it.
        boolean appendRowResult = _loader.appendRow(new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError error)
            {
                _appendRowError = error;
            }
        });

        // With _maxRows = 10, the reader is aborted after the row with rowIndex 9 is appended.
        boolean goOn = appendRowResult && !_cancelled && (_maxRows == 0 || rowIndex + 1 < _maxRows);
        if (!goOn) 
        {
            _sheetStreamReader.abort();
        }
    }
    // endregion // XlsxSheetStreamReaderDelegate
}

package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

/**
 * XlsxStreamReader calls didStartSheet with a null sheet name and a dimension that may be null.
 */
public interface XlsxStreamReaderDelegate
{
    // The reader found the sheet the user wanted to read
    public void didStartSheet(String sheetName, XlsxBiDimRange dimension);
    
    // The reader started reading a row in the sheet
    public void didStartRow(int rowIndex);
    
    // The reader found a cell inside the sheet
    public void didFindCell(int rowIndex, Object value, XlsxCellType cellDataType, int columnIndex);
    
    // The reader finished reading a row in the sheet
    public void didEndRow(int rowIndex);
    
    // The reader finished reading the sheet that the user wanted to read
    public void didEndSheet(String sheetName);
}

/*
 * Pairs a sheet name with an XlsxBiDimRange. Each setter stores its argument and returns it, and
 * the constructor fills both values through these setters.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

public class XlsxAdjacentCellRange {

    private String _sheetName;
    private XlsxBiDimRange _range;

    public String setSheetName(String value) {
        _sheetName = value;
        return value;
    }

    public String getSheetName() {
        return _sheetName;
    }

    public XlsxBiDimRange setRange(XlsxBiDimRange value) {
        _range = value;
        return value;
    }

    public XlsxBiDimRange getRange() {
        return _range;
    }

    public XlsxAdjacentCellRange(String sheetName, XlsxBiDimRange range) {
        setSheetName(sheetName);
        setRange(range);
    }
}

/*
 * Cell kinds with fixed integer codes 0 to 5, stored in _value. getValue returns the code, and the
 * int overload of valueOf maps a code back to its constant.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

public enum XlsxCellType {

    XLSX_CELL_TYPE_EMPTY(0),
    XLSX_CELL_TYPE_NUMBER(1),
    XLSX_CELL_TYPE_STRING(2),
    XLSX_CELL_TYPE_BOOLEAN(3),
    XLSX_CELL_TYPE_BLANK(4),
    XLSX_CELL_TYPE_ERROR(5);

    private int _value;

    XlsxCellType(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * __DEFAULT is the constant returned for unknown codes.
     */
    public static final XlsxCellType __DEFAULT = XLSX_CELL_TYPE_EMPTY;

    /**
     * Codes outside 0 to 5 give __DEFAULT rather than an exception: valueOf(9) returns
     * XLSX_CELL_TYPE_EMPTY. This overload takes an int, so it does not clash with the enum's
     * built-in valueOf(String).
     */
    public static XlsxCellType valueOf(int value) {

        switch (value) {
            case 0:
                return XLSX_CELL_TYPE_EMPTY;
            case 1:
                return XLSX_CELL_TYPE_NUMBER;
            case 2:
                return XLSX_CELL_TYPE_STRING;
            case 3:
                return XLSX_CELL_TYPE_BOOLEAN;
            case 4:
                return XLSX_CELL_TYPE_BLANK;
            case 5:
                return XLSX_CELL_TYPE_ERROR;
            default:
                return __DEFAULT;
        }
    }
}

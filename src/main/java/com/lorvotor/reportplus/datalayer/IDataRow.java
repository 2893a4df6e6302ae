/*
 * One row of typed values addressed by column index. It is written through string,
 * character-range, numeric, date or null setters, and read back as objects or doubles against its
 * schema.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Interface that wraps data rows exposed in a dataset
 * @hidden
 */
public interface IDataRow {
    void setStringValue(int column, String value);
    void setStringValue(int column, char[] chars, int offset, int length);
    void setNullValue(int column);
    void setNumericValue(int column, double value);
    void setDateValue(int column, Calendar date);

    void clear();

    int getFieldCount();
    Object getObjectValue(int field);
    double getNumericValue(int field);

    ArrayList<TableSchemaColumn> getSchema();
}

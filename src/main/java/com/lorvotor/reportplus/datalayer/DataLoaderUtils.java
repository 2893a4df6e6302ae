/*
 * Writes one loosely typed value into a column of an IDataRow. The column's DashboardDataType
 * picks the setter (date, numeric or string), and null is stored whenever the value is missing or
 * of a kind that type does not accept.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.api.TimeValue;

import java.util.Calendar;

public class DataLoaderUtils {
    /**
     * A null fieldType makes the switch throw a NullPointerException before anything is written.
     */
    public static void setValue(IDataRow dataRow, int columnIndex, DashboardDataType fieldType, Object value) {
        switch (fieldType) {
            case DATE:
            case DATE_TIME:
                // DATE and DATE_TIME take only a Calendar; any other object, text included, is
                // stored as null and is not parsed.
                if (value == null || !(value instanceof java.util.Calendar)) {
                    dataRow.setNullValue(columnIndex);
                } else {
                    dataRow.setDateValue(columnIndex, (java.util.Calendar)value);
                }
                break;
                
            case TIME:
                if (value == null) {
                    dataRow.setNullValue(columnIndex);
                } else if (value instanceof TimeValue) {
                    dataRow.setDateValue(columnIndex, com.lorvotor.reportplus.datalayer.NativeDataLayerUtility.dateTimeFromTime((TimeValue)value));
                } else if (value instanceof java.util.Calendar) {
                    dataRow.setDateValue(columnIndex, (java.util.Calendar)value);
                } else {
                    dataRow.setNullValue(columnIndex);
                }
                break;
                
            case NUMBER:
                if (value == null || !(com.lorvotor.reportplus.datalayer.NativeDataLayerUtility.isNumber(value) || com.lorvotor.reportplus.datalayer.NativeDataLayerUtility.isBool(value))) {
                    dataRow.setNullValue(columnIndex);
                } else {
                    dataRow.setNumericValue(columnIndex, com.lorvotor.reportplus.datalayer.NativeDataLayerUtility.toDouble(value));
                }
                break;
                
            // Every other type is stored as text, and non-strings go through toString, so a Double
            // 3.5 is stored as "3.5".
            default:
                if (value == null) {
                    dataRow.setNullValue(columnIndex);
                } else {
                    String val = ((value instanceof String) ? (String)value : value.toString());
                    dataRow.setStringValue(columnIndex, val);
                }
                break;
                
        }
    }
}

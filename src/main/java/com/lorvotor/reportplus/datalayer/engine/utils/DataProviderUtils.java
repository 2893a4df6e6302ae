/*
 * Copies one list of raw values into a data row, converting each value by its declared column
 * type. Strings use toString, numbers are read as doubles, and dates become calendars. A number or
 * date that cannot be parsed is stored as null instead of raising an error. Columns past the end
 * of the value list are also set to null, so every declared column receives a value.
 */
package com.lorvotor.reportplus.datalayer.engine.utils;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DataProviderUtils {

    /**
     * Values, columnTypes and dateFormats are matched by position. The values list must be no
     * longer than columnTypes, and dateFormats needs an entry at each date-typed position.
     */
    public static void loadDataRow(IDataRow dataRow, List<Object> values, DashboardDataType[] columnTypes, String[] dateFormats) {
        int col = 0;
        for (Object v : values) {
            if (v != null) {
                switch (columnTypes[col]) {
                    case STRING1: {
                        dataRow.setStringValue(col, v.toString());
                        break;
                    }
                    case NUMBER: {
                        Double doubleValue = parseNumber(v);
                        if (doubleValue == null)
                            dataRow.setNullValue(col);
                        else
                            dataRow.setNumericValue(col, doubleValue);
                        break;
                    }
                    case DATE:
                    case DATE_TIME:
                    case TIME: {
                        dataRow.setDateValue(col, parseDate(v, columnTypes[col], dateFormats[col]));
                        break;
                    }
                    // No setter is called for a non-null value whose column type is not a string,
                    // number or date type.
                    default:
                        break;
                }
            } else
                dataRow.setNullValue(col);
            col++;
        }
        // With 5 column types and 3 values, col ends at 3, so columns 3 and 4 are set to null.
        int diff = columnTypes.length - col;
        if (diff > 0) {
            for (int i = 0; i < diff; i++) {
                dataRow.setNullValue(col + i);
            }
        }
    }


    /**
     * Number instances convert directly and anything else goes through its string form. For
     * example, "12.5" gives 12.5 and "abc" gives null.
     */
    private static Double parseNumber(Object v) {
        if (v instanceof Number) {
            return ((Number)v).doubleValue();
        } else if (v != null) {
            String s = v.toString();
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Calendar and Date inputs keep their instant, and the Date branch builds its calendar in the
     * default time zone. Other inputs are parsed with the column's format. A parse failure returns
     * null, which the caller then passes to setDateValue.
     */
    private static Calendar parseDate(Object v, DashboardDataType dataType, String dateFormat) {
        if (v instanceof Calendar) {
            return adjustDateToType((Calendar)v, dataType);
        } else if (v instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date)v);
            return adjustDateToType(c, dataType);
        } else {
            String s = v.toString();
            SimpleDateFormat parser = new SimpleDateFormat(dateFormat);
            // Parsing at zero offset stores the text's clock fields as UTC fields, so they are not
            // shifted by the local zone.
            parser.setTimeZone(NativeDateUtility.getZeroOffsetTimeZone());
            try {
                Date date = parser.parse(s);
                Calendar c = Calendar.getInstance(NativeDateUtility.getZeroOffsetTimeZone());
                c.setTime(date);
                return adjustDateToType(c, dataType);
            } catch (ParseException e) {
                return null;
            }
        }
    }

    /**
     * Only TIME columns change: truncateDate is called on the calendar, and that same calendar
     * object is returned.
     */
    public static Calendar adjustDateToType(Calendar c, DashboardDataType dataType) {
        if (dataType == DashboardDataType.TIME) {
            NativeDataLayerUtility.truncateDate(c);
            return c;
        } else
            return c;
    }

}

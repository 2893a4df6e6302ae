package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.ReportPlusError;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Writes values as OData literals for $filter expressions and function parameters. Strings and
 * numbers are written alike in every version; dates and times in the version's own syntax.
 */
public abstract class ODataValueSerializer
{
    public abstract String serializeDateValue(Calendar value);

    public abstract String serializeDateTimeValue(Calendar value);

    public abstract String serializeTimeValue(Calendar value);

    /**
     * A null value gives null, and callers leave it out. A value that does not fit the type is
     * reported through errorHandler and also gives null.
     */
    public String serializeValue(Object value, DashboardDataType type, DataLayerErrorBlock errorHandler)
    {
        if (value == null)
            return null;
        switch (type)
        {
            case STRING1:
                return "'" + encodeString(value.toString()) + "'";
            case NUMBER:
                if (value instanceof Number)
                    return serializeDoubleValue(((Number)value).doubleValue());
                try
                {
                    return serializeDoubleValue(Double.parseDouble(value.toString().trim()));
                }
                catch (NumberFormatException e)
                {
                    break;
                }
            case BOOLEAN1:
                if (value instanceof Boolean)
                    return ((Boolean)value) ? "true" : "false";
                break;
            case DATE:
                if (value instanceof Calendar)
                    return serializeDateValue((Calendar)value);
                break;
            case DATE_TIME:
                if (value instanceof Calendar)
                    return serializeDateTimeValue((Calendar)value);
                break;
            case TIME:
                if (value instanceof Calendar)
                    return serializeTimeValue((Calendar)value);
                break;
        }
        errorHandler.invoke(new ReportPlusError("Invalid value for type " + type + ": " + value));
        return null;
    }

    /**
     * The text of a string literal without its quotes: a single quote is doubled.
     */
    public static String encodeString(String value)
    {
        return value.replace("'", "''");
    }

    /**
     * Plain decimal notation, no exponent and no trailing zeros: 5.0 gives "5", 1e-7 gives "0.0000001".
     */
    public static String serializeDoubleValue(double value)
    {
        if (value == 0)
            return "0";
        return new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
    }

    /**
     * Formats in UTC, as the date values of the data layer are kept.
     */
    protected static String format(Calendar value, String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(value.getTime());
    }
}

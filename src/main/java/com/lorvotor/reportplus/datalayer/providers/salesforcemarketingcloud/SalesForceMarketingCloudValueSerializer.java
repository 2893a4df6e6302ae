/*
 * Turns filter values into the text that filter XML carries, choosing by dashboard data type:
 * strings as they are, numbers through the decimal formatter, and calendar values through a fixed
 * date-time pattern with no zone. A null value, an unlisted type or an invalid value yields null,
 * and invalid numbers and dates are also reported to the error handler when one is given.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.controls.CPDateTimeFormatter;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;

import java.util.Calendar;

class SalesForceMarketingCloudValueSerializer {
    private CPDateTimeFormatter _dateTimeFormatter = new CPDateTimeFormatter("yyyy-MM-dd'T'HH:mm:ss");

    public SalesForceMarketingCloudValueSerializer() {

    }

    public String serializeValue(Object value, DashboardDataType type, DataLayerErrorBlock errorHandler) {
        String serializedValue = null;

        if (value != null) {
            switch (type) {
                case STRING1:
                    serializedValue = value.toString();
                    break;
                case NUMBER:
                    double doubleValue = NativeDataLayerUtility.toDouble(value);
                    if (!Double.isNaN(doubleValue))
                    {
                        serializedValue = serializeDoubleValue(doubleValue);
                    }
                    else
                    {
                        this.notifyError(errorHandler, "Invalid Numeric value: " + value);
                    }
                    break;
                case DATE:
                case DATE_TIME:
                case TIME:
                    // Only Calendar instances are accepted for all three date kinds, and the same
                    // pattern serves each, so TIME still writes the date part.
                    if (value instanceof java.util.Calendar) {
                        serializedValue = serializeDateValue((Calendar) value, false);
                    }
                    else
                    {
                        this.notifyError(errorHandler, "Invalid Date value: " + value);
                    }
                    break;
                default:
                    break;
            }
        }

        return serializedValue;
    }

    public String serializeDoubleValue(double value) {
        return NativeDataLayerUtility.formatDecimal(value, 0, 4);
    }

    public String serializeDateValue(Calendar value, boolean localTimeZone) {
        return _dateTimeFormatter.format(value);
    }

    private void notifyError(DataLayerErrorBlock errorHandler, String message)
    {
        // With no handler the error is dropped, and the caller only sees null.
        if (errorHandler != null)
        {
            errorHandler.invoke(new ReportPlusError(message));
        }
    }
}

/*
 * Converts a Unix timestamp given as a numeric string, a Long or a Double into a date through
 * NativeDateTimeParser.parseUnixTimestamp. The cast to long drops any fraction, so 1.9 becomes 1.
 * Other inputs, including Integer values and non-numeric strings, return null.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.NativeDateTimeParser;

public class UnixTimeValueConverter implements ValueConverter {

    public static ValueConverter instance = new UnixTimeValueConverter();

    @Override
    public Object convert(Object value) {

        long ts;

        if (value instanceof String && NativeStringUtility.isCultureInvariantNumber((String)value)) {
            ts = (long)NativeStringUtility.parseCultureInvariantNumber((String)value);
        } else if (value instanceof Long) {
            ts = (long) value;
        } else if (value instanceof Double) {
            ts = (long)NativeDataLayerUtility.unwrapDouble((Double)value);
        } else {
            return null;
        }

        return NativeDateTimeParser.parseUnixTimestamp(ts);
    }
}

package com.lorvotor.reportplus.datalayer.providers.json;

import com.lorvotor.controls.ISO8601DateParser;
import com.lorvotor.controls.ISO8601ParseReturnType;

/**
 * Date time converter used for date time column values in json
 *
 */
public class ISO8601DateTimeValueConverter implements ValueConverter {

    static public ValueConverter instance = new ISO8601DateTimeValueConverter();

    public Object convert(Object value) {
        // Non-string input, including null, gives null without parsing.
        return value instanceof String?
            ISO8601DateParser.tryParse((String) value, ISO8601ParseReturnType.DATE):
            null;
    }
}

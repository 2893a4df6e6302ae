package com.lorvotor.reportplus.datalayer.providers.json;

/**
 * Converts a raw JSON value into the value stored for a column.
 */

public interface ValueConverter {

    /**
     * Returns the converted value, or null if the conversion cannot be made.
     */
    Object convert(Object value);

}

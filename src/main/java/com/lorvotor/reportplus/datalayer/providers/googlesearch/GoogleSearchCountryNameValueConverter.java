/*
 * Converts a value, cast to String, into its country display name through the helper, passing
 * unknown codes through unchanged.
 */
package com.lorvotor.reportplus.datalayer.providers.googlesearch;

import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;

public class GoogleSearchCountryNameValueConverter implements ValueConverter {
    @Override
    public Object convert(Object v) {
        String isoCode = (String) v;
        return GoogleSearchCountryHelper.getCountryName(isoCode);
    }
}

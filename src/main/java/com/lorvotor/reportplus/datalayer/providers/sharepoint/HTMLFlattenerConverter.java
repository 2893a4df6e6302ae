/*
 * Converts any incoming value to its string form with Caster and returns the HTML-flattened text
 * from NativeDataLayerUtility, through one reusable instance.
 */
package com.lorvotor.reportplus.datalayer.providers.sharepoint;

import com.lorvotor.controls.Caster;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;

class HTMLFlattenerConverter implements ValueConverter  {
    
    public HTMLFlattenerConverter() {
    }

    public Object convert(Object value) {
        String input = Caster.dynamicCast(value, String.class);
        return NativeDataLayerUtility.flattenHtml(input);
    }
    
    /**
     * Shared instance: convert keeps no state, so one object can serve every caller.
     */
    public static ValueConverter instance = new HTMLFlattenerConverter();
}

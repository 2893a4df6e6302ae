/*
 * Turns date strings from the accounting API into date values for the JSON conversion step, and
 * also acts as a factory so configuration can create instances. A value containing "T" goes to the
 * timestamp parser, any other value with a dash goes to the date-only parser, and anything else
 * yields null.
 */
package com.lorvotor.reportplus.datalayer.providers.quickbooks;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.engine.NativeDateTimeParser;
import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;
import com.lorvotor.reportplus.datalayer.providers.restapi.IConfigurationObjectFactory;

import java.util.HashMap;

public class QuickBooksOnlineDateParser implements ValueConverter, IConfigurationObjectFactory {
    
    public QuickBooksOnlineDateParser() {
        super();
    }
    
    public QuickBooksOnlineDateParser(HashMap json) {
        this();
    }
    
    private NativeDateTimeParser _standardDateParser = new NativeDateTimeParser(null, "yyyy-MM-dd", null);
    /**
     * Parses full timestamps that end in a zone offset.
     */
    private NativeDateTimeParser _timestampDateParser = new NativeDateTimeParser("yyyy-MM-dd'T'HH:mm:ssZZZZ", null, null);
    
    public Object convert(Object value) {
        // A non-null value must be a String, because it is cast before its type is checked; null
        // and dash-free strings fall through to null.
        if (value != null && NativeStringUtility.contains((String) value, "-")) {
            String dateString = (String) value;
            if (NativeStringUtility.contains(dateString, "T")) {
                return _timestampDateParser.parseDateTime(dateString);
            }
            
            return _standardDateParser.parseDate(dateString);
        }
        
        return null;
    }

    /**
     * The json argument is accepted but never read, so every parser created here is identical.
     */
    @Override
    public Object create(HashMap json) {
        return new QuickBooksOnlineDateParser(json);
    }
}

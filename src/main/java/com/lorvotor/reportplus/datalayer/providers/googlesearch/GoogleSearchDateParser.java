/*
 * Parses yyyy-MM-dd strings into dates with one NativeDateTimeParser per instance. It also works
 * as a configuration factory: create returns a new parser and ignores the map it is given.
 */
package com.lorvotor.reportplus.datalayer.providers.googlesearch;

import com.lorvotor.reportplus.datalayer.engine.NativeDateTimeParser;
import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;
import com.lorvotor.reportplus.datalayer.providers.restapi.IConfigurationObjectFactory;

import java.util.HashMap;

public class GoogleSearchDateParser implements ValueConverter, IConfigurationObjectFactory {
    private NativeDateTimeParser _dateParser = new NativeDateTimeParser(null, "yyyy-MM-dd", null);

    public GoogleSearchDateParser() {

    }

    public GoogleSearchDateParser(HashMap json) {
        this();
    }

    public Object convert(Object v) {
        return _dateParser.parseDate((String) v);
    }

    public Object create(HashMap json) {
        return new GoogleSearchDateParser(json);
    }
}

/*
 * Converts a date value read from a report row with a parser fixed to the "yyyyMMdd" pattern, and
 * as a configuration factory creates new instances while ignoring the JSON it is given.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics4;

import com.lorvotor.reportplus.datalayer.engine.NativeDateTimeParser;
import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;
import com.lorvotor.reportplus.datalayer.providers.restapi.IConfigurationObjectFactory;

import java.util.HashMap;

public class GoogleAnalytics4DateParser implements ValueConverter, IConfigurationObjectFactory
{
    private NativeDateTimeParser _dateParser = new NativeDateTimeParser(null, "yyyyMMdd", null);

    public GoogleAnalytics4DateParser()
    {
    }

    public GoogleAnalytics4DateParser(HashMap json)
    {
        this();
    }

    @Override
    public Object convert(Object v)
    {
        // The value is cast to String, so a non-String input throws ClassCastException instead of
        // converting.
        return this._dateParser.parseDate((String)v);
    }

    @Override
    public Object create(HashMap json)
    {
        return new GoogleAnalytics4DateParser(json);
    }
}

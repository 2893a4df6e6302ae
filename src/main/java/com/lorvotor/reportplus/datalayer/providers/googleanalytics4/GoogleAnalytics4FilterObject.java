/*
 * Base for filter JSON: a subclass supplies the inner map, and toJson adds fieldName to it and
 * wraps it under "filter".
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics4;

import java.util.HashMap;

public class GoogleAnalytics4FilterObject
{
    private String _fieldName;

    public GoogleAnalytics4FilterObject(String fieldName)
    {
        this.setFieldName(fieldName);
    }

    public String setFieldName(String value)
    {
        _fieldName = value;
        return value;
    }

    public String getFieldName()
    {
        return _fieldName;
    }

    public HashMap toJson()
    {
        HashMap innerJson = getInnerJson();
        // fieldName is added after the subclass map is built, so it replaces any fieldName key the
        // subclass put there.
        innerJson.put("fieldName", getFieldName());
        HashMap json = new HashMap();
        json.put("filter", innerJson);
        return json;
    }

    protected HashMap getInnerJson()
    {
        return new HashMap();
    }
}

/*
 * Filter object whose inner map is {"inListFilter":{"values":...,"caseSensitive":...}}, to which
 * the base class adds fieldName before wrapping it under "filter".
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics4;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleAnalytics4InListFilterObject extends GoogleAnalytics4FilterObject
{
    private ArrayList _values;
    private boolean _caseSensitive;

    public GoogleAnalytics4InListFilterObject(String fieldName)
    {
        super(fieldName);
        // Case-insensitive matching is the default, and GoogleAnalytics4FilterBuilder never
        // changes it.
        this.setCaseSensitive(false);
    }

    public ArrayList setValues(ArrayList value)
    {
        _values = value;
        return value;
    }

    public ArrayList getValues()
    {
        return _values;
    }

    public boolean setCaseSensitive(boolean value)
    {
        _caseSensitive = value;
        return value;
    }

    public boolean getCaseSensitive()
    {
        return _caseSensitive;
    }

    @Override
    protected HashMap getInnerJson()
    {
        HashMap json = new HashMap();
        HashMap inListFilter = new HashMap();
        // The list itself is stored, so later changes to it show up in JSON already built.
        inListFilter.put("values", getValues());
        inListFilter.put("caseSensitive", getCaseSensitive());
        json.put("inListFilter", inListFilter);
        return json;
    }
}

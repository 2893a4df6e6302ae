/*
 * Holds a parameter's name, label, default value and an ordered list of allowed values. Each
 * public setter stores and returns its argument. The constructor installs an empty list through
 * the private setValidValues, so addValidValue always appends to an existing list and
 * getValidValues does not return null.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

import java.util.ArrayList;

public class SalesForceParam {
    private String _name;
    private String _label;
    private String _defaultValue;
    private ArrayList _validValues;

    public SalesForceParam() {
        setValidValues(new ArrayList());
    }

    public String setName(String value) {
        _name = value;
        return value;
    }

    public String getName() {
        return _name;
    }

    public String setLabel(String value) {
        _label = value;
        return value;
    }

    public String getLabel() {
        return _label;
    }

    public String setDefaultValue(String value) {
        _defaultValue = value;
        return value;
    }

    public String getDefaultValue() {
        return _defaultValue;
    }

    private ArrayList setValidValues(ArrayList value) {
        _validValues = value;
        return value;
    }

    public ArrayList getValidValues() {
        return _validValues;
    }

    public void addValidValue(SalesForceParamValidValue value) {
        getValidValues().add(value);
    }
}

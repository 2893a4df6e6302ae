/*
 * Wraps the text of a single option value; the constructor and setValue both store it as given,
 * and setValue returns it.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

public class DynamicsAttributeOptionValue {
    private String _value;

    public String setValue(String value) {
        _value = value;
        return value;
    }

    public String getValue() {
        return _value;
    }

    public DynamicsAttributeOptionValue(String optionValue) {
        setValue(optionValue);
    }
}

/*
 * Holds one country's code and display name; each setter stores its value and also returns it, and
 * the constructor fills both fields through those setters.
 */
package com.lorvotor.reportplus.datalayer.providers.googlesearch;

public class GoogleSearchCountry {
    private String _code;

    public String setCode(String value) {
        _code = value;
        return value;
    }

    public String getCode() {
        return _code;
    }

    private String _name;

    public String setName(String value) {
        _name = value;
        return value;
    }

    public String getName() {
        return _name;
    }

    public GoogleSearchCountry(String code, String name) {
        setCode(code);
        setName(name);
    }
}

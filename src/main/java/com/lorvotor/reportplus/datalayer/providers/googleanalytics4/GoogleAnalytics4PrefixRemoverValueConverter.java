/*
 * Strips a configured prefix from string values produced by the REST configuration. The
 * no-argument instance is registered as a prototype, and its create method builds configured
 * instances whose prefix is read from the "prefix" key of JSON.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics4;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;
import com.lorvotor.reportplus.datalayer.providers.restapi.IConfigurationObjectFactory;

import java.util.HashMap;

public class GoogleAnalytics4PrefixRemoverValueConverter implements ValueConverter, IConfigurationObjectFactory {

    private String _prefix;

    public GoogleAnalytics4PrefixRemoverValueConverter()
    {
        _prefix = "";
    }

    /**
     * Used through create, with the extension's JSON object as the source of the prefix.
     */
    public GoogleAnalytics4PrefixRemoverValueConverter(HashMap json) {
        _prefix = JsonUtility.loadString(json, "prefix");
    }


    /**
     * Values must be Strings, because the cast fails otherwise. When the prefix matches, the call
     * starts at the prefix length and keeps the remaining characters. For example, prefix "p/" and
     * value "p/42" give start 2 and count 2, which yields "42". Values without the prefix are
     * returned unchanged.
     */
    public Object convert(Object value) {
        String account = (String)value;
        if (NativeStringUtility.startsWith(account, _prefix))
            return NativeStringUtility.substring(account, _prefix.length(), account.length() - _prefix.length());
        else
            return account;
    }

    @Override
    public Object create(HashMap json) {
        return new GoogleAnalytics4PrefixRemoverValueConverter(json);
    }
}

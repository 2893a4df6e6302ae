/*
 * Strips a "urn:<entity>:" prefix from an id value and returns the rest.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;
import com.lorvotor.reportplus.datalayer.providers.restapi.IConfigurationObjectFactory;

import java.util.HashMap;

public class LinkedInIdValueConverter implements ValueConverter, IConfigurationObjectFactory {
    private String _entity = null;

    public Object create(HashMap json){
        return new LinkedInIdValueConverter(json);
    }

    public LinkedInIdValueConverter(){
    }

    public LinkedInIdValueConverter(HashMap json){
        this._entity = JsonUtility.loadString(json, "entity");
    }

    public Object convert(Object v) {

        // With entity "x", the value "urn:x:42" gives the prefix "urn:x:" of 6 characters. The
        // length is then 8 − 6 = 2, and the 2 characters after the prefix are "42".
        String prefix = "urn:" + this._entity + ":";
        String value = v.toString();
        int length = value.length() - prefix.length();
        return NativeStringUtility.substring(value, prefix.length(), length);
    }



}

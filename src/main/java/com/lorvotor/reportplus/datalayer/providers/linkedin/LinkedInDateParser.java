/*
 * Turns a date map with year, month and day entries into a UTC date at midnight, or returns null
 * when any part is missing.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;
import com.lorvotor.reportplus.datalayer.providers.restapi.IConfigurationObjectFactory;

import java.util.HashMap;

public class LinkedInDateParser implements ValueConverter, IConfigurationObjectFactory {
    public Object create(HashMap json) {
        return new LinkedInDateParser(json);
    }


    public LinkedInDateParser(){
    }

    public LinkedInDateParser(HashMap json){
    }

    public Object convert(Object v){
        // v must be a map; the cast fails on anything else.
        HashMap dict = (HashMap)v;

        int year = NativeDataLayerUtility.toInt(dict.get("year"), -1);
        int month = NativeDataLayerUtility.toInt(dict.get("month"), -1);
        int day = NativeDataLayerUtility.toInt(dict.get("day"), -1);

        // Missing parts default to -1. So a map with year and month but no day yields null rather
        // than a partial date.
        if (year == -1 || month == -1 || day == -1) return null;

        return NativeDateUtility.createUTCDateForYear(year, month, day, 0, 0, 0, 0, 0);
    }
}

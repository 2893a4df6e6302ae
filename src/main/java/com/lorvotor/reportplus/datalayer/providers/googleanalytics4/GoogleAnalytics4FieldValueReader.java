/*
 * Builds the read configuration for one field of a report response: a path into the row's
 * dimensionValues or metricValues array and, for date fields, a date parser as value converter.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics4;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.BuildUrlContext;
import com.lorvotor.reportplus.datalayer.providers.restapi.IFieldJsonReadDynamicConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiExecution;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField;

import java.util.HashMap;

public class GoogleAnalytics4FieldValueReader implements IFieldJsonReadDynamicConfiguration
{
    @Override
    public HashMap configuration(RestApiProviderField field, RestApiExecution rae)
    {
        HashMap cfgJson = new HashMap();
        cfgJson.put("key", getFieldPath(field, rae.getBuildUrlContext()));
        // A prefix match is used, so any internal name that starts with DATE_FIELD also gets the
        // date parser.
        if (NativeStringUtility.startsWith(field.getInternalName(), GoogleAnalytics4ProviderModel.DATE_FIELD))
            cfgJson.put("valueConverter", new GoogleAnalytics4DateParser());
        return cfgJson;
    }

    /**
     * The index counts only fields of the same kind in fetch order before this one; with fetch
     * order date (dimension), sessions (measure), country (dimension), country maps to
     * "/dimensionValues/1/value" and sessions to "/metricValues/0/value". A field not in the list
     * gets the count of all same-kind fields.
     */
    private String getFieldPath(RestApiProviderField field, BuildUrlContext context)
    {
        int position = 0;

        for (int i = 0; i < context.getNamesOfFieldsToFetch().size(); i++)
        {
            String currentFieldName = context.getNamesOfFieldsToFetch().get(i);
            RestApiProviderField currentField = context.getConfiguration().fieldByInternalName(currentFieldName);
            if ((field.getIsDimension() && currentField.getIsDimension()) || (field.getIsMeasure() && currentField.getIsMeasure()))
            {
                if (field.getInternalName().equals(currentFieldName))
                {
                    break;
                }

                position++;
            }
        }

        // Anything that is not a dimension is read from metricValues.
        if (field.getIsDimension())
            return "/dimensionValues/" + position + "/value";
        else
            return "/metricValues/" + position + "/value";
    }

    @Override
    public Object create(HashMap json)
    {
        return new GoogleAnalytics4FieldValueReader();
    }
}

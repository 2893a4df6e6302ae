/*
 * Supplies the time-granularity query parameter for a report request. process scans the names of
 * the fields to fetch and takes the granularity of the first date field found, falling back to
 * "ALL". It then stores the result under the parameter's name in the URL values. The static
 * field-to-granularity table is filled once, when the class loads.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.providers.restapi.BuildUrlContext;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameter;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameterFactory;

import java.util.HashMap;

public class LinkedInGranularityParameter extends RestApiRequestParameter implements RestApiRequestParameterFactory {

    private static String DATE_YEAR =  "date.year";
    private static String DATE_MONTH =  "date.month";


    /**
     * Keys are date field names; values are granularity strings.
     */
    private static HashMap fieldNameToAggregation;
    public LinkedInGranularityParameter(){
    }

    public LinkedInGranularityParameter(HashMap json){
        super(json);
        this.setIsQueryParameter(true);
    }

    public RestApiRequestParameter restApiRequestParameter(HashMap json) {
        return new LinkedInGranularityParameter(json);
    }

    public boolean process(BuildUrlContext buildUrlContext, DataLayerErrorBlock errorHandler){
        String granularity = "ALL";

        // The first match wins. Fields ["date.month", then the day-level date field] give MONTHLY
        // even though a daily field is also requested.
        for (String fieldName : buildUrlContext.getNamesOfFieldsToFetch()) {
            if (fieldNameToAggregation.containsKey(fieldName)) {
                granularity = (String)fieldNameToAggregation.get(fieldName);
                break;
            }
        }

        buildUrlContext.getUrlParameterValues().put(this.getParameterName(), granularity);

        // Always reports success; no field combination fails.
        return true;

    }

    static {
        fieldNameToAggregation = new HashMap();
        fieldNameToAggregation.put(LinkedInGranularityParameter.DATE_YEAR, "YEARLY");
        fieldNameToAggregation.put(LinkedInGranularityParameter.DATE_MONTH, "MONTHLY");
        fieldNameToAggregation.put(LinkedInProviderModel.DATE_FIELD, "DAILY");
    }

}

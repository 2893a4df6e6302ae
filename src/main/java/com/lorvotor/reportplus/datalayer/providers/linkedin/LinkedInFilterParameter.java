/*
 * Turns the selected values of one configured filter field into a URL-encoded list and sends it as
 * a query parameter. The filter is looked up by field name, but the list is stored and emitted
 * under the parameter name.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.ArrayUtility;
import com.lorvotor.controls.NativeRequestUtility;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.BuildUrlContext;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameter;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameterFactory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends the selected values of one filter field as "List(a,b,...)". With no filter on the field,
 * nothing is stored and buildUrl adds no parameter.
 */
public class LinkedInFilterParameter extends RestApiRequestParameter implements RestApiRequestParameterFactory {
    /**
     * Name of the filter field whose selections are sent. It is loaded from the "fieldName" config
     * key.
     */
    private String _fieldName;
    /**
     * Returns the value it just assigned.
     */
    public String setFieldName(String value) {
        this._fieldName = value;
        return value;
    }

    public String getFieldName() {
        return this._fieldName;
    }

    public RestApiRequestParameter restApiRequestParameter(HashMap json) {
        return new LinkedInFilterParameter(json);
    }

    public LinkedInFilterParameter(){
    }

    /**
     * Private, so JSON-configured instances can only be made through restApiRequestParameter.
     */
    private LinkedInFilterParameter(HashMap json){
        super(json);
        this.setFieldName(JsonUtility.loadString(json, "fieldName"));
    }

    public boolean process(BuildUrlContext buildUrlContext, DataLayerErrorBlock errorHandler) {
        HashMap urlParams = buildUrlContext.getUrlParameterValues();
        // The lookup key is the field name, while the value is stored under getParameterName, and
        // the two may differ.
        Filter filter = (Filter)buildUrlContext.getFiltersByFieldName().get(this.getFieldName());

        if (filter != null) {
            ArrayList filterValues = new ArrayList();

            // A filter with no selected values still stores an empty list. Because that list is
            // not null, buildUrl still adds the parameter.
            for(int j = 0; j < filter.getSelectedValues().size(); ++j) {
                FilterValue filterValue = filter.getSelectedValues().get(j);
                // Each value is URL-encoded before joining. The cast throws if a selected value is
                // not a string.
                String urlEncodedFilterValue = NativeRequestUtility.utility().urlEncodeString((String)filterValue.getValue());
                filterValues.add(urlEncodedFilterValue);
            }

            // The list keeps the order of the filter's selected values.
            urlParams.put(this.getParameterName(), filterValues);
        }

        return true;
    }

    public void buildUrl(HashMap urlParameterValues, HashMap queryParameters){
        // Null here means process found no filter for the field.
        Object values =  urlParameterValues.get(this.getParameterName());

        if (values != null) {
            String stringValues = ArrayUtility.join((ArrayList)values, ",");

            // For example, selected values "1" and "2" give List(1,2).
            queryParameters.put(this.getParameterName(), "List(" + stringValues + ")");
        }

    }


}

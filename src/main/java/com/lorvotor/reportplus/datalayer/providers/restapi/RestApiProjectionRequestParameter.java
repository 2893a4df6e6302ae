/*
 * Request parameter whose value is the list of fields the API should return. process fills this
 * parameter's entry in the context's urlParameterValues with a de-duplicated ArrayList. It first
 * adds the pieces of initialValue split by the separator, then the projection names of the
 * selected fields routed to this parameter. The inherited buildUrl later joins that list with the
 * same separator into one query value.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class RestApiProjectionRequestParameter extends RestApiRequestParameter implements RestApiRequestParameterFactory
{


    /**
     * Read from the "initialValue" key. Its pieces are added ahead of any field projections, so
     * they come first in the joined value.
     */
    private String _initialValue;

    private String setInitialValue(String value)
    {
        this._initialValue = value;

        return value;
    }


    private String getInitialValue()
    {
        return this._initialValue;
    }


    public RestApiProjectionRequestParameter() { }

    public RestApiProjectionRequestParameter(HashMap json) 
    {
        super(json);
        this.setInitialValue(JsonUtility.loadString(json, "initialValue"));
    }

    public boolean process(BuildUrlContext buildUrlContext, DataLayerErrorBlock errorHandler)
    {
        if (this.getInitialValue() != null)
        {
            String[] comps = NativeStringUtility.split(this.getInitialValue(), this.getValuesSeparator());
            for (int i = 0;i < comps.length;i++)
            {
                String c = comps[i];
                this.addValue(buildUrlContext.getUrlParameterValues(), c);
            }
        }
        String defaultProjectionParamName = buildUrlContext.getConfiguration().getDefaultProjectionUrlParameterName();
        ArrayList<String> selectedApiFields = buildUrlContext.getNamesOfFieldsToFetch();
        // Walks the fields selected for fetching, and each name is looked up in the
        // configuration's field set.
        for (String apiFieldName : selectedApiFields) {
        	RestApiProviderField apiField = buildUrlContext.getConfiguration().field(apiFieldName);
        	// A field with its own projectionParameterName goes only to the parameter of that
        	// name. Any other field goes to the parameter named as the configuration's default
        	// projection parameter. Fields with implicit projection or an expression are skipped
        	// by getIncludeInProjection. For example, with default "fields", field A without a
        	// name lands in "fields", while field B naming "select" lands only in "select".
        	if(apiField.getIncludeInProjection() && ((apiField.getProjectionParameterName() != null) ? apiField.getProjectionParameterName().equals(this.getParameterName()) : this.getParameterName().equals(defaultProjectionParamName))) {
        		this.addValue(buildUrlContext.getUrlParameterValues(), apiField.getProjectionName());
        	}
        	
        }
       
        return true;
    }

    /**
     * Creates the list on first use and skips values already present. For example, initialValue
     * "id,name" split on "," and then a field projection "id" gives [id, name].
     */
    private void addValue(HashMap urlParameterValues, String v)
    {
        ArrayList currentValue = (ArrayList)urlParameterValues.get(this.getParameterName());
        if (currentValue == null)
        {
            currentValue = new ArrayList();
            urlParameterValues.put(this.getParameterName(), currentValue);
        }
        if (!currentValue.contains(v))
        {
            currentValue.add(v);
        }
    }

    /**
     * Factory hook that builds a projection parameter from its JSON entry.
     */
    public RestApiRequestParameter restApiRequestParameter(HashMap json)
    {
        return new RestApiProjectionRequestParameter(json);
    }
}

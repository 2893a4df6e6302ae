/*
 * Builds the JSON body for one page of a query. The page number comes from the pagination URL
 * parameter, with a fixed page size. The filter always matches a legacy type of "email". The
 * projection list holds each requested field's projection name once.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.controls.ArrayUtility;
import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.reportplus.datalayer.providers.restapi.BuildUrlContext;
import com.lorvotor.reportplus.datalayer.providers.restapi.IRequestBodyProducer;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField;

import java.util.ArrayList;

public class SalesForceMarketingCloudQueryBodyBuilder implements IRequestBodyProducer {
    public String body(BuildUrlContext raex) {
        CPJSONObject json = new CPJSONObject();

        buildPaging(raex, json);
        buildQuery(raex, json);
        buildFields(raex, json);

        return json.convertToString();
    }

    private void buildPaging(BuildUrlContext raex, CPJSONObject json) {
        CPJSONObject page = new CPJSONObject();
        // With no page parameter, as on a first request, the body asks for page 1.
        if ( raex.getUrlParameterValues().containsKey(SalesForceMarketingCloudRestApiPagination.pageParam) ) {
            page.setValueForKey("page", raex.getUrlParameterValues().get(SalesForceMarketingCloudRestApiPagination.pageParam));
        } else {
            page.setValueForKey("page", 1);
        }
        page.setValueForKey("pageSize", SalesForceMarketingCloudRestApiPagination.pageSize);
        json.setJSONForKey("page", page);
    }

    /**
     * raex is not read, so every request carries the same filter.
     */
    private void buildQuery(BuildUrlContext raex, CPJSONObject json) {
        CPJSONObject typeCondition = new CPJSONObject();
        typeCondition.setValueForKey("property", "data.email.legacy.legacyType");
        typeCondition.setValueForKey("simpleOperator", "equal");
        typeCondition.setValueForKey("value", "email");
        json.setJSONForKey("query", typeCondition);
    }

    /**
     * Maps each requested internal field name to its projection name. Fields not marked for
     * projection are skipped, and repeated projection names are kept once. For example, two fields
     * that both project to "x" yield ["x"].
     */
    private void buildFields(BuildUrlContext raex, CPJSONObject json) {
        ArrayList fieldList = new ArrayList();
        ArrayList<String> fieldsToFetch = raex.getNamesOfFieldsToFetch();

        for (int i = 0;i < fieldsToFetch.size();i++) {
            String fieldName = fieldsToFetch.get(i);
            RestApiProviderField field = raex.getConfiguration().fieldByInternalName(fieldName);

            // arrayContains returns -1 when the name is not yet in the list.
            if ( field.getIncludeInProjection() && ( ArrayUtility.arrayContains(field.getProjectionName(), fieldList) == -1 ) ) {
                fieldList.add(field.getProjectionName());
            }
        }

        // The "fields" key is left out entirely when no field qualifies.
        if ( fieldList.size() > 0 ) {
            json.setValueForKey("fields", fieldList);
        }
    }
}


// kate: indent-width 4;

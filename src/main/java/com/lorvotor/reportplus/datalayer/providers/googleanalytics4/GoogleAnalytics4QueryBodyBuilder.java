/*
 * Builds the JSON body sent with each data request from the BuildUrlContext. It adds, in order,
 * paging, a single date range, the dimensions and metrics, and an optional dimension filter.
 * GoogleAnalytics4Pagination writes the next row offset into the URL parameter values and requests
 * a new body for each page after the first, and buildPaging reads that offset back.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics4;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.datalayer.engine.NativeSqlBaseDateTimeFormatter;
import com.lorvotor.reportplus.datalayer.providers.restapi.BuildUrlContext;
import com.lorvotor.reportplus.datalayer.providers.restapi.IRequestBodyProducer;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

// Produces the JSON request body that the Google Analytics 4 API needs to fetch data
public class GoogleAnalytics4QueryBodyBuilder implements IRequestBodyProducer {
    private NativeSqlBaseDateTimeFormatter _dateTimeFormatter;

    public GoogleAnalytics4QueryBodyBuilder() {
        // Formats dates as year-month-day with dashes, the form used for startDate and endDate.
        _dateTimeFormatter = new NativeSqlBaseDateTimeFormatter(null, "yyyy-MM-dd" ,null);
    }

    @Override
    public String body(BuildUrlContext buildUrlContext) {
        CPJSONObject json = new CPJSONObject();

        buildPaging(buildUrlContext, json);
        buildDateRange(buildUrlContext, json);
        buildDimensions(buildUrlContext, json);
        buildFilters(buildUrlContext, json);

        // Ask the API to include empty rows in the result
        json.setValueForKey("keepEmptyRows", true);
        return json.convertToString();
    }

    /**
     * Offset is 0 when no offset parameter exists, which is the first page. After a full first
     * page of 10000 rows, Pagination stores 10000, so the next body carries limit 10000 and offset
     * 10000. The value must be a boxed Integer because of the cast.
     */
    private void buildPaging(BuildUrlContext buildUrlContext, CPJSONObject json) {
        int offset = 0;
        if (buildUrlContext.getUrlParameterValues().containsKey(GoogleAnalytics4Pagination.offsetParam))
            offset = (Integer)buildUrlContext.getUrlParameterValues().get(GoogleAnalytics4Pagination.offsetParam);
        json.setValueForKey("limit", GoogleAnalytics4Pagination.pageSize);
        json.setValueForKey("offset", offset);
    }

    private void buildDateRange(BuildUrlContext buildUrlContext, CPJSONObject json) {
        // The start date is cast directly, while the end date is unwrapped from its nullable form
        // first. A null end date makes the range run to "today".
        Calendar startDate = (Calendar)buildUrlContext.getUrlParameterValues().get(GoogleAnalytics4ProviderModel.DATE_RANGE_START);
        Calendar endDate = (Calendar)NativeNullableUtility.unwrapNull(buildUrlContext.getUrlParameterValues().get(GoogleAnalytics4ProviderModel.DATE_RANGE_END));

        HashMap dateRange = new HashMap();
        dateRange.put("startDate", _dateTimeFormatter.formatDate(startDate));
        if (NativeNullableUtility.isNullDateTime(endDate))
            dateRange.put("endDate", "today");
        else
            dateRange.put("endDate", _dateTimeFormatter.formatDate(NativeNullableUtility.unwrapDateTime(endDate)));
        ArrayList dateRanges = new ArrayList();
        dateRanges.add(dateRange);

        json.setValueForKey("dateRanges", dateRanges);
    }

    /**
     * Each requested field is looked up by internal name, and fields excluded from projection are
     * skipped. Dimensions and metrics are told apart by isDimension, and each is sent under its
     * projection name. An empty group is left out of the body entirely.
     */
    private void buildDimensions(BuildUrlContext buildUrlContext, CPJSONObject json) {
        ArrayList dimensions = new ArrayList();
        ArrayList metrics = new ArrayList();

        ArrayList<String> fieldsToFetch = buildUrlContext.getNamesOfFieldsToFetch();
        for (int i = 0; i < fieldsToFetch.size(); i++) {
            String fieldName = fieldsToFetch.get(i);
            RestApiProviderField field = buildUrlContext.getConfiguration().fieldByInternalName(fieldName);
            if (!field.getIncludeInProjection())
                continue;
            if (field.getIsDimension()) {
                HashMap dimensionJson = new HashMap();
                dimensionJson.put("name", field.getProjectionName());
                dimensions.add(dimensionJson);
            } else {
                HashMap metricJson = new HashMap();
                metricJson.put("name", field.getProjectionName());
                metrics.add(metricJson);
            }
        }
        if (dimensions.size() > 0)
            json.setValueForKey("dimensions", dimensions);
        if (metrics.size() > 0)
            json.setValueForKey("metrics", metrics);
    }

    /**
     * The dimension filter is added only when the filter builder produced one.
     */
    private void buildFilters(BuildUrlContext buildUrlContext, CPJSONObject json) {
        GoogleAnalytics4FilterBuilder filterBuilder = new GoogleAnalytics4FilterBuilder();
        filterBuilder.processFilters(buildUrlContext.getFiltersByFieldName());
        HashMap filterExpressionJson = filterBuilder.getDimensionFilterJson();
        if (filterExpressionJson != null)
            json.add("dimensionFilter", filterExpressionJson);
    }
}

/*
 * Works out the start and end dates for a request and stores them in the URL parameter values for
 * later URL building. A date-time filter on the date field supplies the range; otherwise the data
 * source's start and end date parameters do. When either end is missing, a pivot-table source data
 * request reports an error and fails, while other requests use a fixed default range.
 */
package com.lorvotor.reportplus.datalayer.providers.googlesearch;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.providers.XmlaPretenderUtils;
import com.lorvotor.reportplus.datalayer.providers.restapi.BuildUrlContext;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameter;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameterFactory;

import java.util.Calendar;
import java.util.HashMap;

public class GoogleSearchDateRangeParameter extends RestApiRequestParameter implements RestApiRequestParameterFactory {

    /**
     * Factory method that builds a new instance from the configuration map, so a no-argument
     * instance can serve as the factory.
     */
    public RestApiRequestParameter restApiRequestParameter(HashMap json) {
        return new GoogleSearchDateRangeParameter(json);
    }

    public GoogleSearchDateRangeParameter() {

    }

    public GoogleSearchDateRangeParameter(HashMap json) {
        super(json);
    }

    /**
     * The range reaches the URL through the values that process stores under DATE_RANGE_START and
     * DATE_RANGE_END, not through this method.
     */
    @Override
    public void buildUrl(HashMap urlParameterValues, HashMap queryParameters) {
        // NO-OP
    }

    @Override
    public boolean process(BuildUrlContext buildUrlContext, final DataLayerErrorBlock errorHandler) {

        NativeTypedDictionary dsParams = buildUrlContext.getDataSourceItem().getParameters();

        Calendar startDate;
        Calendar endDate;

        // Looks up the filter registered under the date field name; a missing entry gives null,
        // which fails the instanceof test and sends control to the data source parameters.
        Filter dateFilter = (Filter) buildUrlContext.getFiltersByFieldName().get(GoogleSearchProviderModel.DATE_FIELD);

        if (dateFilter instanceof  DateTimeFilter) {
            DateTimeFilter dtFilter = (DateTimeFilter) dateFilter;
            DateRange range = dtFilter.filterByRuleDateRange(buildUrlContext.getDataLayerContext(), buildUrlContext.getRequestContext());

            startDate = range.getFrom();
            endDate = range.getTo();
        } else {
            startDate = (Calendar)dsParams.getObjectValue(XmlaPretenderUtils.START_DATE);
            endDate = (Calendar)dsParams.getObjectValue(XmlaPretenderUtils.END_DATE);
        }

        // A null at either end counts as missing; a half-filled range is not completed from the
        // other source.
        if (NativeNullableUtility.isNullDateTime(startDate) || NativeNullableUtility.isNullDateTime(endDate)) {
            if (GoogleSearchProviderModel.getPivotTableSourceDataRequestFlag(buildUrlContext.getDataSourceItem())) {
                errorHandler.invoke(new ReportPlusError("The Date filter is required but missing."));
                // Returns false to signal failure to the caller after the error has been reported.
                return false;
            } else {
                // no date range given: fall back to a fixed default range
                startDate = NativeDateUtility.createUTCDateForYear(2020, 1, 1, 0, 0, 0, 0, 0);
                endDate = NativeDateUtility.createUTCDateForYear(2045, 1, 1, 0, 0, 0, 0, 0);
            }

        }

        // Both ends are stored as Calendar objects, not formatted strings; when the filter path
        // was taken, these are the range's own instances.
        HashMap urlParameterValues = buildUrlContext.getUrlParameterValues();
        urlParameterValues.put(GoogleSearchProviderModel.DATE_RANGE_START, startDate);
        urlParameterValues.put(GoogleSearchProviderModel.DATE_RANGE_END, endDate);

        return true;
    }
}

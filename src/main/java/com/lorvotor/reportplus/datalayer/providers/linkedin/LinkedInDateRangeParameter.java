/*
 * Builds the date range for a request in two phases that pass data through the shared
 * urlParameterValues map. In process it picks the start and end dates from a date filter on the
 * date field, then from the data source's stored dates, and finally from a fixed fallback range. A
 * pivot-table source request with no dates stops with an error instead. In buildUrl it renders the
 * two stored Calendars as nested year, month and day tuples, so process has to succeed before
 * buildUrl runs.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.XmlaPretenderUtils;
import com.lorvotor.reportplus.datalayer.providers.restapi.BuildUrlContext;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameter;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameterFactory;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Puts the report's date range into the "dateRange" query parameter. process stores two Calendars
 * under the keys below and buildUrl reads them back, so both must use the same constants.
 */
public class LinkedInDateRangeParameter extends RestApiRequestParameter implements RestApiRequestParameterFactory {

    /**
     * Factory entry point that returns a configured instance through the HashMap constructor. The
     * no-argument constructor gives only an unconfigured factory object.
     */
    public RestApiRequestParameter restApiRequestParameter(HashMap json) {
        return new LinkedInDateRangeParameter(json);
    }


    /**
     * These keys are used only between process and buildUrl. They never appear in the URL, where
     * the single query name is "dateRange".
     */
    private static final String DATE_RANGE_START =    "dateRange.start";
    private static final String DATE_RANGE_END =   "dataRange.end";


    public LinkedInDateRangeParameter(){
    }

    /**
     * The base class loads the common parameter settings. This class reads no extra config keys.
     */
    public LinkedInDateRangeParameter(HashMap json){
        super(json);
    }

    /**
     * Returns true once both dates are stored. It returns false only in the pivot-table case,
     * after the error has been reported to errorHandler.
     */
    public boolean process(BuildUrlContext buildUrlContext, DataLayerErrorBlock errorHandler) {
        NativeTypedDictionary dsParams = buildUrlContext.getDataSourceItem().getParameters();

        Calendar startDate;
        Calendar endDate;
        // With no filter on the date field the lookup gives null, and null fails the instanceof
        // test, so the else branch runs.
        Filter dateFilter = (Filter)buildUrlContext.getFiltersByFieldName().get(LinkedInProviderModel.DATE_FIELD);
        // A DateTimeFilter on the date field takes precedence. Otherwise the data source's start
        // and end parameters apply.
        if ((Object)dateFilter instanceof DateTimeFilter) {
            DateTimeFilter dtFilter = (DateTimeFilter)(Object)dateFilter;
            // The filter's rule is resolved against the data layer and request contexts, and both
            // ends are taken from the resulting range.
            DateRange range = dtFilter.filterByRuleDateRange(buildUrlContext.getDataLayerContext(), buildUrlContext.getRequestContext());
            startDate = range.getFrom();
            endDate = range.getTo();
        } else {
            // These casts throw if a stored value is not a Calendar. A missing value passes the
            // cast as null and is caught by the check below.
            startDate = (Calendar)dsParams.getObjectValue(XmlaPretenderUtils.START_DATE);
            endDate = (Calendar)dsParams.getObjectValue(XmlaPretenderUtils.END_DATE);
        }

        // If either end is missing, both ends are replaced, so a stored date is never paired with
        // a fallback date.
        if (NativeNullableUtility.isNullDateTime(startDate) || NativeNullableUtility.isNullDateTime(endDate)) {
            // Pivot-table source requests fail instead of silently using the fallback range.
            if (buildUrlContext.getDataSourceItem().getProperties().getBoolValue(EngineConstants.PIVOT_TABLE_SOURCE_DATA_REQUEST, false)) {
                errorHandler.invoke(new ReportPlusError("The Date filter is required but missing."));
                return false;
            }

            // no dates given: fall back to a wide default range
            startDate = NativeDateUtility.createUTCDateForYear(2003, 5, 5, 0, 0, 0, 0, 0);
            // The fallback dates are built as UTC, so the year, month and day written later come
            // from these fixed values.
            endDate = NativeDateUtility.createUTCDateForYear(2045, 1, 1, 0, 0, 0, 0, 0);
        }

        HashMap urlParameterValues = buildUrlContext.getUrlParameterValues();

        // Any earlier values under these keys are overwritten.
        urlParameterValues.put(LinkedInDateRangeParameter.DATE_RANGE_START, startDate);
        urlParameterValues.put(LinkedInDateRangeParameter.DATE_RANGE_END, endDate);

        return true;
    }


    public void buildUrl(HashMap urlParameterValues, HashMap queryParameters){
        // Both values are the Calendars that process stored under the same constants.
        Calendar startDate = (Calendar)urlParameterValues.get(LinkedInDateRangeParameter.DATE_RANGE_START);
        Calendar endDate = (Calendar)urlParameterValues.get(LinkedInDateRangeParameter.DATE_RANGE_END);

        // Output shape is "(start:(year:Y,month:M,day:D),end:(year:Y,month:M,day:D))", with each
        // part taken from the stored Calendar.
        queryParameters.put("dateRange", "(start:" + this.formatDate(startDate) + ",end:" + this.formatDate(endDate) + ")");
    }

    /**
     * For example, if the year, month and day helpers return 7, 3 and 15, the result is
     * "(year:7,month:3,day:15)".
     */
    private static String formatDate(Calendar date) {
        return "(year:" + NativeDataLayerUtility.getYear(date) + ",month:" + NativeDataLayerUtility.getMonth(date) + ",day:" + NativeDataLayerUtility.getDay(date) + ")";
    }
}

/*
 * Resolves the start and end dates of a report and stores them in the URL parameter values under
 * DATE_RANGE_START and DATE_RANGE_END. A DateTimeFilter on the date field takes priority;
 * otherwise the data source item's start and end parameters are used. When either date is missing,
 * a pivot table source data request fails, and any other request falls back to a start derived
 * from UTC today with no end. buildUrl adds no query parameters itself.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics4;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.XmlaPretenderUtils;
import com.lorvotor.reportplus.datalayer.providers.restapi.BuildUrlContext;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameter;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameterFactory;

import java.util.Calendar;
import java.util.HashMap;

public class GoogleAnalytics4DateRangeParameter
    extends RestApiRequestParameter
    implements RestApiRequestParameterFactory
{
    @Override
    public RestApiRequestParameter restApiRequestParameter(HashMap json)
    {
        return new GoogleAnalytics4DateRangeParameter(json);
    }

    public GoogleAnalytics4DateRangeParameter()
    {
    }

    public GoogleAnalytics4DateRangeParameter(HashMap json)
    {
        super(json);
    }

    @Override
    public boolean process(BuildUrlContext buildUrlContext, DataLayerErrorBlock errorHandler)
    {
        NativeTypedDictionary dsParams = buildUrlContext.getDataSourceItem().getParameters();
        Calendar startDate, endDate;

        // Only a filter stored under DATE_FIELD counts; a date filter under another field name is
        // ignored here.
        Filter dateFilter = (Filter)buildUrlContext.getFiltersByFieldName().get(GoogleAnalytics4ProviderModel.DATE_FIELD);
        if (dateFilter instanceof DateTimeFilter)
        {
            DateTimeFilter dtFilter = (DateTimeFilter)dateFilter;
            // The rule is evaluated against the data layer and request contexts, so rules relative
            // to the current date resolve when the URL is built.
            DateRange range = dtFilter.filterByRuleDateRange(buildUrlContext.getDataLayerContext(), buildUrlContext.getRequestContext());
            startDate = range.getFrom();
            endDate = range.getTo();
        }
        else
        {
            startDate = (Calendar)dsParams.getObjectValue(XmlaPretenderUtils.START_DATE);
            endDate = (Calendar)dsParams.getObjectValue(XmlaPretenderUtils.END_DATE);
        }

        // One missing end is enough to discard both dates and take the fallback below.
        if (NativeNullableUtility.isNullDateTime(startDate) || NativeNullableUtility.isNullDateTime(endDate))
        {
            if (buildUrlContext.getDataSourceItem().getParameters().getBoolValue(EngineConstants.PIVOT_TABLE_SOURCE_DATA_REQUEST, false))
            {
                errorHandler.invoke(new ReportPlusError("The Date filter is required but missing."));
                // Returning false after reporting the error tells the caller this parameter could
                // not be processed.
                return false;
            }
            // The fallback start is shifted from UTC today by the offset passed to addToUTCDate,
            // and the end is cleared.
            startDate = NativeDateUtility.addToUTCDate(buildUrlContext.getDataLayerContext().getDateTime().getUtcToday(), -9, 0, 0, 0, 0, 0);
            endDate = null;
        }

        HashMap urlParameterValues = buildUrlContext.getUrlParameterValues();
        urlParameterValues.put(GoogleAnalytics4ProviderModel.DATE_RANGE_START, startDate);
        // The end goes through wrapNull because the fallback leaves it null.
        urlParameterValues.put(GoogleAnalytics4ProviderModel.DATE_RANGE_END, NativeNullableUtility.wrapNull(endDate));

        return true;
    }

    @Override
    public void buildUrl(HashMap urlParameterValues, HashMap queryParameters)
    {
    }
}

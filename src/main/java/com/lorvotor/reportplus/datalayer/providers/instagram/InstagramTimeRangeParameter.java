/*
 * Turns the data source item's start and end dates into since and until query values in Unix
 * seconds. process requires both dates and shifts the end. It sets until to the earlier of that
 * end and a limit derived from the start. It also records the uncapped end under an internal key,
 * which InstagramTimeBasedPagination reads to keep paging up to the real end. buildUrl copies only
 * since and until into the query, so the internal key stays out of the URL.
 */
package com.lorvotor.reportplus.datalayer.providers.instagram;

import com.lorvotor.controls.DateUtility;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.providers.XmlaPretenderUtils;
import com.lorvotor.reportplus.datalayer.providers.restapi.BuildUrlContext;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameter;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameterFactory;

import java.util.Calendar;
import java.util.HashMap;

public class InstagramTimeRangeParameter extends RestApiRequestParameter implements RestApiRequestParameterFactory
{
    public static String INTERNAL_DATE_RANGE_END_PARAM = "__date_range_end";

    @Override
    public RestApiRequestParameter restApiRequestParameter(HashMap json)
    {
        // Each factory call returns a fresh parameter; the JSON settings passed in are not read.
        return new InstagramTimeRangeParameter();
    }

    @Override
    public boolean process(BuildUrlContext buildUrlContext, DataLayerErrorBlock errorHandler)
    {
        NativeTypedDictionary dsParams = buildUrlContext.getDataSourceItem().getParameters();
        
        Calendar startDate = (Calendar)dsParams.getObjectValue(XmlaPretenderUtils.START_DATE);
        Calendar endDate = (Calendar)dsParams.getObjectValue(XmlaPretenderUtils.END_DATE);
        
        // If either date is missing, an error is reported and false is returned, leaving the URL
        // parameter values untouched.
        if (NativeNullableUtility.isNullDateTime(startDate) || NativeNullableUtility.isNullDateTime(endDate))
        {
            errorHandler.invoke(new ReportPlusError("The Date filter is required but missing."));
            return false;
        }
        
        Calendar from = NativeNullableUtility.unwrapDateTime(startDate);
        Calendar to = NativeNullableUtility.unwrapDateTime(endDate);

        // The shifted end is used both for capping and as the stored range end.
        to = NativeDateUtility.addToUTCDate(to, 0, 0, 1, 0, 0, -1);
        
        Calendar calculatedTo = InstagramTimeRangeParameter.calculateLimit(from, to);
        
        HashMap urlParameterValues = buildUrlContext.getUrlParameterValues();
        // The values are stored as boxed numbers, which the pagination later reads back with a
        // Long cast.
        urlParameterValues.put("since", NativeDateUtility.toUnixTimeSeconds(from));
        urlParameterValues.put("until", NativeDateUtility.toUnixTimeSeconds(calculatedTo));
        // The uncapped end is kept so pagination can continue past a capped until.
        urlParameterValues.put(InstagramTimeRangeParameter.INTERNAL_DATE_RANGE_END_PARAM, NativeDateUtility.toUnixTimeSeconds(to));
        
        return true;
    }
    
    /**
     * When to is at or before the limit, including equal, to is returned; otherwise the limit is
     * returned, and pagination covers the rest up to the stored end.
     */
    public static Calendar calculateLimit(Calendar from, Calendar to) {
        Calendar maxTo = DateUtility.addToDate(from, 0, 0, 30, 0, 0);
        return NativeDataLayerUtility.compareDates(to, maxTo) <= 0 ? to : maxTo;
    }
    
    @Override
    public void buildUrl(HashMap urlParameterValues, HashMap queryParameters)
    {
        // Only these two values reach the query.
        queryParameters.put("since", urlParameterValues.get("since"));
        queryParameters.put("until", urlParameterValues.get("until"));
    }
}

/*
 * Pages through Instagram results by following the next-page URL, bounded by the range values that
 * InstagramTimeRangeParameter put into the URL parameter values. process runs for each response.
 * It first clears any pending next URL, so every early return ends paging. It then compares the
 * next page's since and until with the stored range start and end. create lets the configuration
 * build instances from JSON settings.
 */
package com.lorvotor.reportplus.datalayer.providers.instagram;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.RQHTTPUtils;
import com.lorvotor.reportplus.datalayer.providers.restapi.IConfigurationObjectFactory;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiExecution;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiNextPageUrlPagination;

import java.util.HashMap;

/**
 * Follows the next-page URL only while that page's "since" stays inside the requested range, and
 * asks that page no further than the range end.
 */
public class InstagramTimeBasedPagination extends RestApiNextPageUrlPagination implements IConfigurationObjectFactory
{
    public InstagramTimeBasedPagination()
    {
        // The media provider registers this no-argument form; instances built from settings come
        // from create.
        super(null);
    }

    public InstagramTimeBasedPagination(HashMap cfg)
    {
        super(cfg);
    }

    public Object create(HashMap cfg)
    {
        return new InstagramTimeBasedPagination(cfg);
    }

    @Override
    public void process(RestApiExecution execution)
    {
        execution.setNextPageRequestURL(null);
        // A null value means the response carried no next page.
        String nextPageUrl = this.nextPageValue(execution);
        if (nextPageUrl == null)
        {
            return;
        }
        
        HashMap query = CPStringUtility.getQueryParametersDictionary(nextPageUrl);
                
        // A missing since gives -1, which is at or below any set start, so paging stops.
        long nextPageSince = InstagramTimeBasedPagination.longFromStringValue(query, "since");
        
        // Both range values must be stored as Long or the cast in longValueOrDefault fails; -1
        // marks an absent key.
        long dateRangeStart = InstagramTimeBasedPagination.longValueOrDefault(execution.getBuildUrlContext().getUrlParameterValues(), "since", -1);
        
        long dateRangeEnd = InstagramTimeBasedPagination.longValueOrDefault(execution.getBuildUrlContext().getUrlParameterValues(), InstagramTimeRangeParameter.INTERNAL_DATE_RANGE_END_PARAM, -1);
        
        // For example, with range start 1000 and end 5000, a next page with since 1000 or since
        // 5000 stops paging, and since 3000 continues, asking no further than until 5000.
        if ((dateRangeStart != -1 && nextPageSince <= dateRangeStart) || 
           (dateRangeEnd != -1 && nextPageSince >= dateRangeEnd))
        {
            return;
        }
        
        // A missing until gives -1, which never exceeds the end, so the URL is kept. Example: with
        // end 5000 and a next until of 7600, until is rewritten to 5000.
        if (dateRangeEnd != -1 && InstagramTimeBasedPagination.longFromStringValue(query, "until") > dateRangeEnd)
        {
            HashMap encodedQuery = CPStringUtility.getQueryParametersDictionary(nextPageUrl, false);
            encodedQuery.put("until", String.valueOf(dateRangeEnd));
            nextPageUrl = RQHTTPUtils.replaceQueryString(nextPageUrl, encodedQuery, false);
        }
        execution.setNextPageRequestURL(nextPageUrl);
    }
    
    private static long longFromStringValue(HashMap dict, String name)
    {
        String value = (String)dict.get(name);
        if (value == null)
        {
            return -1;
        }
        
        return (long)NativeStringUtility.parseCultureInvariantNumber(value);
    }
    
    private static long longValueOrDefault(HashMap dict, String name, long defaultValue)
    {
        // A key that is present must map to a Long; a stored null would throw when unboxed.
        return dict.containsKey(name) ? (Long)dict.get(name) : defaultValue;
    }
}

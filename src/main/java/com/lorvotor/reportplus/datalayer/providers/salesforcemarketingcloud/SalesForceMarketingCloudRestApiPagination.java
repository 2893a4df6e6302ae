/*
 * Pages through REST results: after each response, process checks whether the rows so far fill
 * whole pages and, if so, keeps the current URL as the next request and stores the next page
 * number under the page parameter. Before each later request, prepare rebuilds the body from that
 * same URL context. The two static fields are shared by every instance.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.reportplus.datalayer.providers.restapi.IRequestBodyProducer;
import com.lorvotor.reportplus.datalayer.providers.restapi.IRestApiRequestPreparer;
import com.lorvotor.reportplus.datalayer.providers.restapi.IRestApiResponseProcessor;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiExecution;

public class SalesForceMarketingCloudRestApiPagination implements IRestApiRequestPreparer, IRestApiResponseProcessor {

    public static int pageSize = 500;
    public static String pageParam = "page";

    private IRequestBodyProducer requestBodyProducer;

    public SalesForceMarketingCloudRestApiPagination(IRequestBodyProducer requestBodyProducer) {
        this.requestBodyProducer = requestBodyProducer;
    }

    @Override
    public void prepare(RestApiExecution execution) {
        // The first request keeps its own body; from the second on, the body is rebuilt so it
        // picks up the page number that process put into the URL parameters.
        if (execution.getPageCount() > 0) {
            execution.setBodyString(this.requestBodyProducer.body(execution.getBuildUrlContext()));
        }
    }

    @Override
    public void process(RestApiExecution execution) {
        // With pageSize 500, pageCount 1 and rowCount 1000, another page is requested with page
        // set to 3; a rowCount of 740 ends paging.
        if (pageSize * (execution.getPageCount() + 1) != execution.getRowCount()) {
            execution.setNextPageRequestURL(null);
        }
        else
        {
            execution.setNextPageRequestURL(execution.getCurrentPageUrl());

            // the page number is derived from the page count rather than read back from the url parameters
            int currentPageNumber = execution.getPageCount() + 1;

            execution.getBuildUrlContext().getUrlParameterValues().put(pageParam, currentPageNumber + 1);
        }
    }
}

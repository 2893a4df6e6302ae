package com.lorvotor.reportplus.datalayer.providers.googleanalytics4;

import com.lorvotor.reportplus.datalayer.providers.restapi.IRequestBodyProducer;
import com.lorvotor.reportplus.datalayer.providers.restapi.IRestApiRequestPreparer;
import com.lorvotor.reportplus.datalayer.providers.restapi.IRestApiResponseProcessor;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiExecution;

// Google Analytics pagination processor
public class GoogleAnalytics4Pagination implements IRestApiRequestPreparer, IRestApiResponseProcessor {

    // Maximum number of rows requested per page
    public static int pageSize = 10000;
    // Name of the paging parameter holding the row offset
    public static String offsetParam = "offset";

    private IRequestBodyProducer requestBodyProducer;

    public GoogleAnalytics4Pagination(IRequestBodyProducer requestBodyProducer) {
        this.requestBodyProducer = requestBodyProducer;
    }

    @Override
    public void prepare(RestApiExecution execution) {
        // Only later pages rebuild the body here, which picks up the offset stored by process().
        if (execution.getPageCount() > 0)
            execution.setBodyString(requestBodyProducer.body(execution.getBuildUrlContext()));
    }

    @Override
    public void process(RestApiExecution execution) {
        // The row count is cumulative across pages. For example, a first page of 10000 rows
        // continues at offset 10000, while a second page of 3500 gives 13500 rather than 20000, so
        // paging stops. A total that is an exact multiple of pageSize costs one extra, empty
        // request.
        int currentPage = execution.getPageCount() + 1;
        if (pageSize * currentPage != execution.getRowCount()) {
            // We received less rows than the maximum number of rows per page
            execution.setNextPageRequestURL(null);
        } else {
            execution.setNextPageRequestURL(execution.getCurrentPageUrl());
            // Update the value of the paging parameter for the next page request
            execution.getBuildUrlContext().getUrlParameterValues().put(offsetParam, execution.getRowCount());
        }
    }
}

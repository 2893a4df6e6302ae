/*
 * Collects the settings for an HttpJsonDataLoadRequest through chained setters and creates the
 * request in build.
 */
package com.lorvotor.reveal.http;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.Field;

import java.util.ArrayList;

public class HttpJsonDataLoadRequestBuilder {

    private BaseDataSource dataSource;

    private String url;

    private Object pagination;

    /**
     * Stays 0 if setIterationDepth is never called, and unset reference fields stay null.
     */
    private int iterationDepth;

    private ArrayList<Field> schema;

    public HttpJsonDataLoadRequestBuilder(BaseDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public HttpJsonDataLoadRequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpJsonDataLoadRequestBuilder setPagination(Object pagination) {
        this.pagination = pagination;
        return this;
    }

    public HttpJsonDataLoadRequestBuilder setIterationDepth(int iterationDepth) {
        this.iterationDepth = iterationDepth;
        return this;
    }

    public HttpJsonDataLoadRequestBuilder setSchema(ArrayList<Field> schema) {
        this.schema = schema;
        return this;
    }

    /**
     * Each call makes a new request from the current values, so the builder can be reused, and the
     * schema list is passed as the same reference, not copied.
     */
    public HttpJsonDataLoadRequest build() {
        return new HttpJsonDataLoadRequest(dataSource, url, pagination, iterationDepth, schema);
    }

}

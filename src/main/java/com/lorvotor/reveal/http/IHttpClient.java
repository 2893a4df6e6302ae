/*
 * Declares an HTTP client that runs a request for a data source, either plainly or with
 * authentication, and returns a TaskHandle for the work.
 */
package com.lorvotor.reveal.http;

import com.lorvotor.controls.Request;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public interface IHttpClient {
    TaskHandle executeAuthenticated(Request httpRequest, BaseDataSource dataSource, DataLayerErrorBlock errorHandler);
    TaskHandle execute(Request httpRequest, BaseDataSource dataSource, DataLayerErrorBlock errorHandler);
}

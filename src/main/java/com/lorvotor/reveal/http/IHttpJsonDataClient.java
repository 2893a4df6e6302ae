/*
 * Declares a client that loads JSON data described by an HttpJsonDataLoadRequest, reporting
 * through success and error blocks and returning a TaskHandle.
 */
package com.lorvotor.reveal.http;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public interface IHttpJsonDataClient {
    TaskHandle requestData(HttpJsonDataLoadRequest loadRequest, IDataLoader dataLoader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler);
}

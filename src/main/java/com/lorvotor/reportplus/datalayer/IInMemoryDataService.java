/*
 * Fetches data for a data source item, either as an iterator or as its schema, asynchronously
 * through callbacks, and each call returns a TaskHandle for the running work.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

/**
 * In-memory cached fetching service
 */
public interface IInMemoryDataService {

    /**
     * The iterator arrives through a generic object success callback.
     */
    TaskHandle getDataIterator(IDataLayerContext context, IDataLayerUserContext userContext, BaseDataSource dataSource, BaseDataSourceItem selectedItem, DataLayerObjectSuccessBlock success, DataLayerErrorBlock error);

    TaskHandle getSchema(IDataLayerContext context, IDataLayerUserContext userContext, BaseDataSource dataSource, BaseDataSourceItem selectedItem, DataLayerSchemaSuccessBlock success, DataLayerErrorBlock error);
}

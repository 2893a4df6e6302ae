/*
 * Builds a query for a data source, item and data spec, returning a task handle and delivering the
 * query through a success block or an error block.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public interface ICustomQueryProvider {
    TaskHandle getQuery(IDataLayerContext context, BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, DataSpec dataSpec, DataLayerQuerySuccessBlock success, DataLayerErrorBlock error);
}

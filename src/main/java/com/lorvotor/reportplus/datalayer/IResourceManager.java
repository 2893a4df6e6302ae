/*
 * Loads the resource for a data source item asynchronously, delivering it through a resource
 * success callback or reporting failure through an error callback.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

public interface IResourceManager {

	void loadResource(IDataLayerContext context, BaseDataSource dataSource, BaseDataSourceItem item, DataLayerResourceSuccessBlock success, DataLayerErrorBlock error);
}

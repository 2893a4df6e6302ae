/*
 * Declares the tabular data service entry points for preloading, widget data, quick-filter field
 * data and global-filter data. Each takes a context and its own request type, returns a TaskHandle
 * and delivers results to a type-specific success block or to the error block.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public interface ITabularDataService
{
	TaskHandle preLoadData(IDataLayerContext context, TabularDataServiceRequest request, DataLayerSuccessBlock success, DataLayerErrorBlock error);
	TaskHandle getData(IDataLayerContext context, TabularDataServiceRequest request, DataLayerTabularServiceSuccessBlock success, DataLayerErrorBlock error);
	TaskHandle getFieldData(IDataLayerContext context, TabularDataServiceFieldDataRequest request, DataLayerQuickFilterSuccessBlock success, DataLayerErrorBlock error);
	TaskHandle getGlobalFilterData(IDataLayerContext context, TabularDataServiceGlobalFilterRequest request, DataLayerGlobalFilterSuccessBlock success, DataLayerErrorBlock error);
}

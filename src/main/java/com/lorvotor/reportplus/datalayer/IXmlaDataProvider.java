/*
 * Declares the XMLA provider contract on top of IDataProvider: a schema dataset request answered
 * with a list, and three query kinds (main, filter and global filter), each answered with a data
 * table. Every call is asynchronous and returns a TaskHandle.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public interface IXmlaDataProvider extends IDataProvider
{
	TaskHandle getSchemaDataset(IDataLayerContext context, XmlaSchemaDatasetRequest request, DataLayerListSuccessBlock success, DataLayerErrorBlock error);
	TaskHandle executeQuery(IDataLayerContext context, XmlaDataRequest request, DataLayerDataTableSuccessBlock success, DataLayerErrorBlock error);
	TaskHandle executeFilterQuery(IDataLayerContext context, XmlaFieldDataRequest request, DataLayerDataTableSuccessBlock success, DataLayerErrorBlock error);
	TaskHandle executeGlobalFilterQuery(IDataLayerContext context, XmlaGlobalFilterDataRequest request, DataLayerDataTableSuccessBlock success, DataLayerErrorBlock error);
}

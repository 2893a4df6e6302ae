/*
 * Extends the table data provider contract with aggregation: a synchronous check for a data
 * source, item and summarization spec, and an asynchronous request for an aggregated dataset.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;

public interface ITableAggregationDataProvider extends ITableDataProvider
{
	boolean isAggregationSupported(BaseDataSource dataSource, BaseDataSourceItem item, SummarizationSpec spec);
	/**
	 * Takes the fields to aggregate alongside the provider request; the result arrives through the
	 * object success block, and the call returns a TaskHandle.
	 */
	TaskHandle getAggregationDataset(IDataLayerContext context, ProviderDataRequest providerDataRequest, ArrayList<Field> fields, DataLayerObjectSuccessBlock success, DataLayerErrorBlock error);
}

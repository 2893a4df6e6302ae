/*
 * Declares the table data provider contract on top of IDataProvider. Schema, preload, load,
 * distinct-value and default-value operations run asynchronously, return a TaskHandle and answer
 * through success or error blocks. Synchronous boolean checks per data source and item report
 * whether the provider supports filtering, sorting, column selection, distinct values and totals.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;

public interface ITableDataProvider extends IDataProvider
{
	TaskHandle getSchema(IDataLayerContext context, ProviderSchemaRequest request, DataLayerSchemaSuccessBlock success, DataLayerErrorBlock error);
	/**
	 * preLoadData and loadData take the same request and an IDataLoader, and both signal
	 * completion through a DataLayerSuccessBlock rather than a typed result block.
	 */
	TaskHandle preLoadData(IDataLayerContext context, ProviderDataRequest providerDataRequest, IDataLoader dataLoader, DataLayerSuccessBlock success, DataLayerErrorBlock error);
	TaskHandle loadData(IDataLayerContext context, ProviderDataRequest providerDataRequest, IDataLoader dataLoader, DataLayerSuccessBlock success, DataLayerErrorBlock error);
	
	boolean isFilterSupported(BaseDataSource dataSource, BaseDataSourceItem item, Field field, Filter filterString);
	boolean isSortingSupported(BaseDataSource dataSource, BaseDataSourceItem item);
	boolean isColumnSelectionSupported(BaseDataSource dataSource, BaseDataSourceItem item);
	boolean isDistinctSupported(BaseDataSource dataSource, BaseDataSourceItem item, Field field);
	boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource dataSource, BaseDataSourceItem item);
	/**
	 * Unlike the other checks, areTotalsSupported takes a tabular spec, a field list and an error
	 * block, so it can report a failure as well as answer.
	 */
	boolean areTotalsSupported(BaseDataSource dataSource, TabularDataSpec spec, ArrayList<Field> fields, DataLayerErrorBlock error);
	
	/**
	 * Asks for one field's distinct values using the same IDataLoader and success block pattern as
	 * loadData.
	 */
	TaskHandle loadDistinctValues(
			IDataLayerContext context, 
			ProviderFieldDataRequest request,
			IDataLoader dataLoader,
			DataLayerSuccessBlock success,
			DataLayerErrorBlock error);
	
	/**
	* Loads default values in data spec for item.
	**/
	TaskHandle loadDefaultsInDataSpec(IDataLayerContext context,
									RequestContext request,
									TabularDataSpec spec,
									DataLayerObjectSuccessBlock success,
									DataLayerErrorBlock error);
}

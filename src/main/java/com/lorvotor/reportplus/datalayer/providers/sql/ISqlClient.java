/*
 * Declares the asynchronous operations a SQL client offers the data layer: checking a connection,
 * running a data query and running a metadata query. Each call takes the data-layer and request
 * contexts, the data source and a success and an error callback, and returns a TaskHandle for the
 * work it starts.
 */
package com.lorvotor.reportplus.datalayer.providers.sql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;

public interface ISqlClient
{
	/**
	 * Needs authentication info as well as the data source, since it only checks that a connection
	 * can be opened and runs no query.
	 */
	TaskHandle verifyConnection(IDataLayerContext in_dataLayerContext, IDataLayerRequestContext in_request, BaseDataSource in_dataSource, AuthenticationInfo in_authenticationInfo, DataLayerSuccessBlock in_successBlock, DataLayerErrorBlock in_errorBlock);
	
	/**
	 * The query string is complete as given, with no separate values to bind; the
	 * prepared-statement interface covers the bound case.
	 */
	TaskHandle runDataQuery(IDataLayerContext in_dataLayerContext, IDataLayerRequestContext in_request, BaseDataSource in_dataSource, BaseDataSourceItem in_dataSourceItem, String in_query, ArrayList<Field> in_datasourceItemFields,  IDataLoader in_dataLoader,DataLayerSuccessBlock in_successBlock, DataLayerErrorBlock in_errorBlock);
	
	/**
	 * in_shouldReturnResultSet says whether the statement is expected to yield rows; results come
	 * back through a list callback rather than a data loader.
	 */
	TaskHandle runMetadataQuery(IDataLayerContext in_dataLayerContext, IDataLayerRequestContext in_request, BaseDataSource in_dataSource, String in_query, boolean in_shouldReturnResultSet, DataLayerListSuccessBlock in_successBlock, DataLayerErrorBlock in_errorBlock);
}

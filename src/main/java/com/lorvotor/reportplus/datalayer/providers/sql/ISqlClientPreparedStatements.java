/*
 * Declares the prepared-statement forms of SQL execution: a stored procedure, a metadata query and
 * a data query, each with parameters kept apart from the SQL text. Callers build query text using
 * generatePlatformSpecificPlaceholder for each parameter position, then pass the values in
 * matching order. Each run method reports through success and error callbacks and returns a
 * TaskHandle.
 */
package com.lorvotor.reportplus.datalayer.providers.sql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;

public interface ISqlClientPreparedStatements
{
	/**
	 * Names, types and values are parallel lists read by index, so the three must have the same
	 * length and order; types and values are raw lists whose element types the interface does not
	 * fix.
	 */
	TaskHandle runStoredProcedureUsingPreparedStatements(IDataLayerContext in_dataLayerContext, IDataLayerRequestContext in_request, BaseDataSource in_dataSource, BaseDataSourceItem dataSourceItem, String in_procedureName, ArrayList<String> in_paramNames, ArrayList in_paramTypes, ArrayList in_paramValues, ArrayList<Field> in_datasourceItemFields,  IDataLoader in_dataLoader,DataLayerSuccessBlock in_successBlock , DataLayerErrorBlock in_errorBlock);
	
	/**
	 * in_values are bound in order to the placeholders in in_query, as in the data-query form.
	 */
	TaskHandle runMetadataQueryUsingPreparedStatements(IDataLayerContext in_dataLayerContext, IDataLayerRequestContext in_request, BaseDataSource in_dataSource, BaseDataSourceItem in_dataSourceItem, String in_query, ArrayList in_values, boolean in_shouldReturnResultSet, DataLayerListSuccessBlock in_successBlock , DataLayerErrorBlock in_errorBlock);
	
	/**
	 * Runs a data query whose values are bound, in order, to the placeholders in in_query.
	 */
	TaskHandle runDataQueryUsingPreparedStatements(IDataLayerContext in_dataLayerContext, IDataLayerRequestContext in_request, BaseDataSource in_dataSource, BaseDataSourceItem in_dataSourceItem, String in_query, ArrayList in_values, ArrayList<Field> in_datasourceItemFields, IDataLoader in_dataLoader, DataLayerSuccessBlock in_successBlock, DataLayerErrorBlock in_errorBlock);

	/**
	 * Gives the placeholder text for one parameter position in the dialect of the implementation,
	 * so the same query builder can serve several databases.
	 */
	String generatePlatformSpecificPlaceholder(int paramNumber);
}

/*
 * Runs an SQL query string with parameter values against a data source item and reports the result
 * through the success and error blocks it is given.
 */
package com.lorvotor.reveal.core.sql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reveal.core.IServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public interface ISqlQueryLoader {

	/**
	 * The outcome goes to successBlock or errorBlock, and the returned TaskHandle stands for the
	 * started query; parameterValues is an untyped map keyed however the query's placeholders
	 * expect.
	 */
	public TaskHandle runDataQuery(IServiceLocator serviceLocator, BaseDataSource dataSource, BaseDataSourceItem currentDataSourceItem, String query, HashMap parameterValues, ArrayList<Field> fields, IDataLoader dataLoader, DataLayerSuccessBlock successBlock, DataLayerErrorBlock errorBlock);
}

/*
 * Static accessors that read and write connection settings as entries in the property bag of a
 * data source or data source item, keyed by EngineConstants names. Database and schema can sit on
 * both the item and its data source. The two-argument getters prefer the item's value and fall
 * back to the data source when it is null or whitespace. String getters cast the stored object, so
 * a value of another type throws a ClassCastException.
 */
package com.lorvotor.reveal.e2adapter.sql;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.SettingsConstants;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class SqlBasedDataSourceHelper
{
	/**
	 * There is no null check here, so a null data source throws a NullPointerException, unlike
	 * getDatabase and getSchema.
	 */
	public static String getHost(BaseDataSource dataSource)
	{
		return (String)dataSource.getProperties().getObjectValue(EngineConstants.hostPropertyName);
	}

	public static void setHost(BaseDataSource dataSource, String host)
	{
		dataSource.getProperties().setObjectValue(EngineConstants.hostPropertyName, host);
	}

	public static int getPort(BaseDataSource dataSource)
	{
		// A missing port reads as 0 through the getIntValue default.
		return dataSource.getProperties().getIntValue(EngineConstants.portPropertyName, 0);
	}

	public static void setPort(BaseDataSource dataSource, int port)
	{
		dataSource.getProperties().setObjectValue(EngineConstants.portPropertyName, port);
	}

	public static String getDatabase(BaseDataSource dataSource)
	{
		// A null data source yields null rather than throwing, so the combined getter below can be
		// given a missing source.
		return dataSource == null ? null : (String)dataSource.getProperties().getObjectValue(EngineConstants.databasePropertyName);
	}

	public static String getDatabase(BaseDataSourceItem dataSourceItem)
	{
		return dataSourceItem == null ? null : (String)dataSourceItem.getProperties().getObjectValue(EngineConstants.databasePropertyName);
	}

	public static String getDatabase(BaseDataSource dataSource, BaseDataSourceItem dataSourceItem)
	{
		String database = getDatabase(dataSourceItem);
		// Whitespace-only item values count as unset, so an item database of "  " falls through to
		// the data source's database. The fallback is returned as is, even when it is itself null
		// or blank.
		if(NativeStringUtility.isNullOrWhiteSpace(database))
		{
			database = getDatabase(dataSource);
		}
		return database;
	}

	public static void setDatabase(BaseDataSource dataSource, String database)
	{
		dataSource.getProperties().setObjectValue(EngineConstants.databasePropertyName, database);
	}

	public static void setDatabase(BaseDataSourceItem dataSourceItem, String database)
	{
		dataSourceItem.getProperties().setObjectValue(EngineConstants.databasePropertyName, database);
	}

	public static String getSchema(BaseDataSource dataSource)
	{
		return dataSource == null ? null : (String)dataSource.getProperties().getObjectValue(EngineConstants.schemaPropertyName);
	}

	public static String getSchema(BaseDataSourceItem dataSourceItem)
	{
		return dataSourceItem == null ? null : (String)dataSourceItem.getProperties().getObjectValue(EngineConstants.schemaPropertyName);
	}

	public static String getSchema(BaseDataSource dataSource, BaseDataSourceItem dataSourceItem)
	{
		String schema = getSchema(dataSourceItem);
		// Same precedence as getDatabase: the item's schema wins unless it is null or whitespace.
		if(NativeStringUtility.isNullOrWhiteSpace(schema))
		{
			schema = getSchema(dataSource);
		}
		return schema;
	}

	public static void setSchema(BaseDataSource dataSource, String schema)
	{
		dataSource.getProperties().setObjectValue(EngineConstants.schemaPropertyName, schema);
	}

	public static void setSchema(BaseDataSourceItem dataSourceItem, String schema)
	{
		dataSourceItem.getProperties().setObjectValue(EngineConstants.schemaPropertyName, schema);
	}

	public static String getTable(BaseDataSourceItem dataSourceItem)
	{
		return (String)dataSourceItem.getProperties().getObjectValue(EngineConstants.tablePropertyName);
	}

	public static void setTable(BaseDataSourceItem dataSourceItem, String table)
	{
		dataSourceItem.getProperties().setObjectValue(EngineConstants.tablePropertyName, table);
	}

	public static String getCustomQuery(BaseDataSourceItem dataSourceItem)
	{
		// Unlike the other item settings, the custom query is read from the item's parameters
		// rather than its properties, and there is no null guard on the item.
		return (String)dataSourceItem.getParameters().getObjectValue(EngineConstants.rPCustomQuery);
	}
}

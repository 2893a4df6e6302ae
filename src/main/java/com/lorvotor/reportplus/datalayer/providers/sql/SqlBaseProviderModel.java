package com.lorvotor.reportplus.datalayer.providers.sql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

/**
 * Reads the connection values that the SQL providers share from a data source and its item.
 */
public class SqlBaseProviderModel
{
	/**
	 * The item's "Database" wins; a null item or a blank value falls back to the data source's.
	 */
	public static String getDatabaseName(BaseDataSource dataSource, BaseDataSourceItem dataSourceItem)
	{
		return SqlBasedDataSourceHelper.getDatabase(dataSource, dataSourceItem);
	}
}

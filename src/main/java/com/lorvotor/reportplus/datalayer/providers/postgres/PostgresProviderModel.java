/*
 * Picks the PostgreSQL schema for an item, preferring the item's schema setting, then the data
 * source's, and falling back to public.
 */
package com.lorvotor.reportplus.datalayer.providers.postgres;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class PostgresProviderModel {
	public static String getSchema(BaseDataSource dataSource, BaseDataSourceItem dataSourceItem) {
		String dataSourceSchema = (String) dataSource.getProperties().getObjectValue(EngineConstants.schemaPropertyName);
		String dataSourceItemSchema = (String) dataSourceItem.getProperties().getObjectValue(EngineConstants.schemaPropertyName);

		// Empty strings count as unset, so an item with an empty schema still inherits the data
		// source's schema, and with neither set the result is public.
		String schema = !StringHelper.isNullOrEmpty(dataSourceItemSchema) ? dataSourceItemSchema :
			(!StringHelper.isNullOrEmpty(dataSourceSchema) ? 
					dataSourceSchema : "public");
		
		return schema;
	}
}

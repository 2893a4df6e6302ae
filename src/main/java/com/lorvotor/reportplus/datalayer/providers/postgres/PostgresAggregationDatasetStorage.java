/*
 * Supplies SQL aggregation storage for Postgres by reusing BaseSqlAggregationDatasetStorage with a
 * PostgresSqlClient; the only dialect-specific part is the query generator.
 */
package com.lorvotor.reportplus.datalayer.providers.postgres;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.providers.sql.BaseSqlAggregationDatasetStorage;

/**
 * Postgres Aggregation Dataset Storage
 * 
 */

public class PostgresAggregationDatasetStorage extends
		BaseSqlAggregationDatasetStorage {

	public PostgresAggregationDatasetStorage(IDataLayerContext context, IDataLayerUserContext userContext,
			String tableName, PostgresSqlClient client,
			DatasetMetadata outputDatasetMetadata, BaseDataSource ds, BaseDataSourceItem dsi) {
		super(context, userContext, tableName, client, outputDatasetMetadata, ds, dsi);
	}

	@Override
	public IQueryGenerator getQueryGenerator() {
		// A new PostgresQueryGenerator is built on each call from the inherited table name and
		// metadata, so generators are not shared between callers.
		return new PostgresQueryGenerator(_tableName, _metadata);
	}
}

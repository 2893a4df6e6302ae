/*
 * Adapts the shared SQL query generation to SQLite over a table named "dataset". It supplies the
 * SQLite query builder, identifier handling through getSafeSqliteIdentifier, and the aggregations
 * the backend cannot compute. generateQuery instead turns a parsed CQL select tree into SQL text
 * and pairs it with the dataset's fields; its context and error handler are not used.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.SqlQuery;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;
import com.lorvotor.reportplus.datalayer.providers.SqliteQueryBuilder;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlSelectStatementNode;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.SqliteCqlQueryGenerator;

import java.util.ArrayList;

public class SqliteQueryGenerator extends BaseSqlQueryGenerator {
	
	public SqliteQueryGenerator(DatasetMetadata metadata) {
		super("dataset", metadata);
	}

	@Override
	public IQuery generateQuery(IDataLayerContext dataLayerContext, CqlSelectStatementNode cqlStructure, DataLayerErrorBlock errorHandler) {
		SqliteCqlQueryGenerator queryGenerator = new SqliteCqlQueryGenerator();
		String query = queryGenerator.buildQuery(cqlStructure);
		
		// The result columns come from the metadata's fields, not from the CQL tree.
		return new SqlQuery(query, metadata.getFields());
	}
	
	@Override
	protected SqlBaseQueryBuilder getNewQueryBuilder(
			String dbTableName,
			ArrayList<Field> dimensions,
			IDataLayerContext dataLayerContext,
			IDataLayerRequestContext dataLayerRequestContext,
			SummarizationSpec summarizationSpec,
			DatasetMetadata datasetMetadata
			) {
		return new SqliteQueryBuilder(dbTableName, dimensions, dataLayerContext, dataLayerRequestContext, summarizationSpec, datasetMetadata);
	}

	@Override
	protected boolean supportsAggregation(DashboardAggregationType aggregation) {
		// ST_DEV and VARIANCE report false; any other value falls through to true.
		switch (aggregation) {
		case ST_DEV:
		case VARIANCE:
			return false;
		}
		return true;
	}

	@Override
	protected String getSafeIdentifier(String name) {
		return NativeDataLayerUtility.getSafeSqliteIdentifier(name);
		
	}
}

/*
 * Plugs PostgreSQL pieces into the shared SQL query generator. Each query builder it creates is a
 * PostgresQueryBuilder carrying the summarization and dataset metadata, names are double-quoted,
 * and dataset queries are walked by a PostgresDatasetQueryVisitor.
 */
package com.lorvotor.reportplus.datalayer.providers.postgres;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQuery;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlDatasetQueryVisitor;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlSelectStatementNode;

import java.util.ArrayList;

public class PostgresQueryGenerator extends BaseSqlQueryGenerator {

	public PostgresQueryGenerator(String table, DatasetMetadata dsMetadata) {
		super(table, dsMetadata);
	}

	@Override
	protected SqlBaseQueryBuilder getNewQueryBuilder(String tableName, ArrayList<Field> filters,
			IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext,
			SummarizationSpec summarizationSpec, DatasetMetadata metadata) {
		// The summarization spec and metadata are passed through here, whereas
		// PostgresProvider.getQueryBuilder creates its builder without them.
		return new PostgresQueryBuilder(tableName, filters, dataLayerContext, requestContext, summarizationSpec, metadata);
	}

	@Override
	protected String getSafeIdentifier(String name) {
		// Uses the same quoting as PostgresProvider.quoteIdentifier, with no boolean INTEGER cast;
		// for example, a"b becomes "a""b".
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	@Override
	protected BaseSqlDatasetQueryVisitor createDatasetQueryVisitor(IDataLayerContext context, DatasetQuery query) {
		// The query argument is not passed on, so only the context reaches the visitor.
		return new PostgresDatasetQueryVisitor(context);
	}
	
	@Override
	public IQuery generateQuery(IDataLayerContext context, CqlSelectStatementNode cqlStatement, DataLayerErrorBlock errorHandler) {
		errorHandler.invoke(new ReportPlusError("Not implemented"));
		return null;
	}
}

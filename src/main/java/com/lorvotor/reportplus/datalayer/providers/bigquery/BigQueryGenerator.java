/*
 * Adapts the shared SQL query generator to BigQuery by supplying, through factory overrides, a
 * BigQueryBuilder for query building and a BigQueryDatasetQueryVisitor for calculated-field
 * expressions. CQL select statements are not handled: they are reported through errorHandler and
 * yield null.
 */
package com.lorvotor.reportplus.datalayer.providers.bigquery;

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

public class BigQueryGenerator extends BaseSqlQueryGenerator {
	
	public BigQueryGenerator(String table, DatasetMetadata dsMetadata){
		super(table, dsMetadata);
	}

	@Override
	public IQuery generateQuery(IDataLayerContext context, CqlSelectStatementNode cqlSelect, DataLayerErrorBlock errorHandler) {
		errorHandler.invoke(new ReportPlusError("Generate CQL query invoked, but it is not supported in this context."));
		return null;
	}

	@Override
	protected SqlBaseQueryBuilder getNewQueryBuilder(String table,ArrayList<Field> fields, IDataLayerContext context, IDataLayerRequestContext requestContext, SummarizationSpec summarizationSpec, DatasetMetadata dsMetadata) {
		// Each call creates a new BigQueryBuilder from the given arguments, so builder state is
		// not shared between queries.
		return new BigQueryBuilder(table, fields, context, requestContext, summarizationSpec, dsMetadata);
	}

	@Override
	protected String getSafeIdentifier(String identifier) {
		// Returns null for any input identifier.
		return null;
	}

	@Override
	protected BaseSqlDatasetQueryVisitor createDatasetQueryVisitor(IDataLayerContext context, DatasetQuery rootNode) {
		// A new visitor is created on each call; the root node is not used to build it.
		return new BigQueryDatasetQueryVisitor(context);
	}

}

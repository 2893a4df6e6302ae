/*
 * Plugs data.world into BaseSqlQueryGenerator by supplying DataDotWorldQueryBuilder and back-tick
 * quoting; CQL statements are refused.
 */
package com.lorvotor.reportplus.datalayer.providers.datadotworld;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlSelectStatementNode;

import java.util.ArrayList;

public class DataDotWorldQueryGenerator extends BaseSqlQueryGenerator {

	public DataDotWorldQueryGenerator(String table, DatasetMetadata dsMetadata) {
		super(table, dsMetadata);
	}

	@Override
	protected SqlBaseQueryBuilder getNewQueryBuilder(String table, ArrayList<Field> fields, IDataLayerContext context, IDataLayerRequestContext requestContext, SummarizationSpec summarizationSpec, DatasetMetadata dsMetadata) {
		// All arguments are passed through unchanged, so summarization and metadata reach the
		// data.world builder.
		return new DataDotWorldQueryBuilder(table, fields, context, requestContext, summarizationSpec, dsMetadata);
	}

	@Override
	protected String getSafeIdentifier(String identifier) {
		// Same quoting as DataDotWorldQueryBuilder, so identifiers written by either class match:
		// a`b becomes `a``b`.
		return "`" + String.valueOf(identifier).replace("`", "``") + "`";
	}

	@Override
	public IQuery generateQuery(IDataLayerContext context, CqlSelectStatementNode cqlSelect, DataLayerErrorBlock errorHandler) {
		// The error is reported synchronously and null returned, so callers must check the result
		// before using it.
		errorHandler.invoke(new ReportPlusError("Generate CQL query invoked, but it is not supported in this context."));
		return null;
	}
}

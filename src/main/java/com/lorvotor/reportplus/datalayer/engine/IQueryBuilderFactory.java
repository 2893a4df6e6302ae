/*
 * Creates a SQL query builder for a named query from its fields, the data layer context, request
 * info, summarization spec and dataset metadata. It returns the base type SqlBaseQueryBuilder.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;

import java.util.ArrayList;

public interface IQueryBuilderFactory {
	public SqlBaseQueryBuilder getNewQueryBuilder(String name, ArrayList<Field> fields, IDataLayerContext context, IDataLayerRequestContext requestInfo, SummarizationSpec summarizationSpec, DatasetMetadata metadata);
}

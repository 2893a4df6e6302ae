/*
 * Query generator for Redshift that keeps the Postgres generation flow but swaps in two Redshift
 * pieces: a dataset query visitor that emits Redshift SQL for functions such as Now, Today, Log
 * and DateDiff, and a query builder handling fiscal-year quarter and semester grouping.
 */
package com.lorvotor.reportplus.datalayer.providers.redshift;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQuery;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlDatasetQueryVisitor;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;
import com.lorvotor.reportplus.datalayer.providers.postgres.PostgresQueryGenerator;

import java.util.ArrayList;

public class RedshiftQueryGenerator extends PostgresQueryGenerator {

    public RedshiftQueryGenerator(String entitySetName, DatasetMetadata metadata) {
        super(entitySetName, metadata);
    }

    @Override
    protected BaseSqlDatasetQueryVisitor createDatasetQueryVisitor(IDataLayerContext context, DatasetQuery datasetQuery) {
        // The dataset query argument is not used; each call returns a new visitor bound only to
        // the given context.
        return new RedshiftDatasetQueryVisitor(context);
    }

    @Override
    protected SqlBaseQueryBuilder getNewQueryBuilder(String table, ArrayList<Field> filters, IDataLayerContext context,
                        IDataLayerRequestContext requestContext, SummarizationSpec summarizationSpec, DatasetMetadata metadata) {
        // Passes the summarization spec and metadata through the six-argument builder constructor.
        return new RedshiftQueryBuilder(table, filters, context, requestContext, summarizationSpec, metadata);
    }


}

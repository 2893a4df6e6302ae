/*
 * Generates SQL queries for Athena by plugging an Athena query builder and dataset query visitor
 * into BaseSqlQueryGenerator. Blended (CQL) statements are refused with an error.
 */
package com.lorvotor.reportplus.datalayer.providers.athena;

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

/**
 * Athena SQL generator. Its query builders take no row cap; maxRows is only kept here.
 */
public class AthenaQueryGenerator extends BaseSqlQueryGenerator {
    private int maxRows;

    public AthenaQueryGenerator(String table, DatasetMetadata dsMetadata, int maxRows) {
        super(table, dsMetadata);
        this.maxRows = maxRows;
    }

    public IQuery generateQuery(IDataLayerContext context, CqlSelectStatementNode cqlStatement, DataLayerErrorBlock errorHandler) {
        // The error goes to the handler and null is returned, so callers get no query object for
        // blended statements.
        errorHandler.invoke(new ReportPlusError("Data Blending not supported"));
        return null;
    }

    protected SqlBaseQueryBuilder getNewQueryBuilder(String tableName, ArrayList<Field> filters, IDataLayerContext dataLayerContext,
            IDataLayerRequestContext requestContext, SummarizationSpec summarizationSpec, DatasetMetadata metadata) {
        // Each call creates a fresh builder from the filters, summarization spec and metadata the
        // base class supplies.
        return new AthenaQueryBuilder(tableName, filters, dataLayerContext, requestContext, summarizationSpec, metadata);
    }

    protected String getSafeIdentifier(String name) {
        // Returns null for every name, whatever the input.
        return null;
    }

    protected BaseSqlDatasetQueryVisitor createDatasetQueryVisitor(IDataLayerContext context, DatasetQuery query) {
       // Only the context reaches the visitor; the query argument is not passed on.
       return new AthenaDatasetQueryVisitor(context);
    }

}

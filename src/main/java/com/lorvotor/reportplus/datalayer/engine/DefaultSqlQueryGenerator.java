/*
 * Query generator that keeps the base class's table and metadata handling and hands the creation
 * of query builders and dataset visitors to two injected factories. The factories decide which
 * builder or visitor is used, so one generator class serves any backend that provides them. CQL
 * statements are not supported here: the error goes to the caller's error block and the result is
 * null. Identifier quoting returns null for every name.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQuery;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlSelectStatementNode;

import java.util.ArrayList;

public class DefaultSqlQueryGenerator extends com.lorvotor.reportplus.datalayer.engine.BaseSqlQueryGenerator {
    /**
     * Supplies every query builder the base class requests.
     */
    private IQueryBuilderFactory queryBuilderFactory;
    /**
     * Supplies the dataset query visitor; only the context is passed to it.
     */
    private IQueryVisitorFactory queryVisitorFactory;


    /// <summary>
    /// Initializes a new instance of the <see cref="DefaultSqlQueryGenerator"/> class.
    /// </summary>
    /// <param name="table">Name of the table.</param>
    public DefaultSqlQueryGenerator(String table, DatasetMetadata dsMetadata, IQueryBuilderFactory queryBuilderFactory, IQueryVisitorFactory queryVisitorFactory) {
        // The base class keeps the table name and dataset metadata used when it builds queries.
        super(table, dsMetadata);

        this.queryBuilderFactory = queryBuilderFactory;
        this.queryVisitorFactory = queryVisitorFactory;
    }

    @Override
    public IQuery generateQuery(IDataLayerContext dataLayerContext, CqlSelectStatementNode cqlStatement, DataLayerErrorBlock errorHandler) {
        // The error is reported through the block rather than thrown, so callers also get null
        // back and must handle both.
        errorHandler.invoke(new ReportPlusError("Generate CQL query invoked, but it is not supported in this context."));
        return null;
    }

    /// <summary>
    /// Gets the new query builder from the query builder factory.
    /// </summary>
    @Override
    protected SqlBaseQueryBuilder getNewQueryBuilder(String tableName, ArrayList<Field> filters, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, SummarizationSpec summarizationSpec, DatasetMetadata datasetMetadata) {
        // Every argument goes to the factory unchanged, so the factory alone chooses the builder
        // type.
        return queryBuilderFactory.getNewQueryBuilder(tableName, filters, dataLayerContext, requestContext, summarizationSpec, datasetMetadata);
    }

    @Override
    /// <summary>
    /// Gets the safe identifier; not provided by this generator.
    /// </summary>
    protected String getSafeIdentifier(String name) {
        return null;
    }

    @Override
    protected BaseSqlDatasetQueryVisitor createDatasetQueryVisitor(IDataLayerContext dataLayerContext, DatasetQuery datasetQuery){
        // The factory receives only the context; the dataset query itself is not passed to it.
        return queryVisitorFactory.createDatasetQueryVisitor(dataLayerContext);
    }
}

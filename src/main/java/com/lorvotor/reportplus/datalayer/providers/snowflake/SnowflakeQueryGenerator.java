/*
 * Extends the base SQL query generator for Snowflake. It supplies the Snowflake query builder,
 * double-quoted identifiers, and a Snowflake dataset query visitor. SnowflakeProvider creates it
 * for aggregated queries, passing the table name and dataset metadata.
 */
package com.lorvotor.reportplus.datalayer.providers.snowflake;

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

public class SnowflakeQueryGenerator extends BaseSqlQueryGenerator {

    public SnowflakeQueryGenerator(String table, DatasetMetadata dsMetadata){
        super(table,dsMetadata);
    }

    /**
     * Uses the six-argument constructor so that the summarization spec and metadata reach the
     * builder, which also gets LIMIT-based paging.
     */
    protected SqlBaseQueryBuilder getNewQueryBuilder(String selectStatement, ArrayList<Field> filters, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, SummarizationSpec summarization, DatasetMetadata metadata){
        return new SnowflakeQueryBuilder(selectStatement,filters,dataLayerContext,requestContext, summarization, metadata);
    }

    /**
     * Quotes the name without altering its content, in the same way as
     * SnowflakeQueryBuilder.getSafeIdentifier.
     */
    protected String getSafeIdentifier(String name){
        return "\"" + name + "\"";
    }

    protected BaseSqlDatasetQueryVisitor createDatasetQueryVisitor(IDataLayerContext context, DatasetQuery query){
        return new SnowflakeDatasetQueryVisitor(context);
    }

    public IQuery generateQuery(IDataLayerContext context, CqlSelectStatementNode cqlStatement, DataLayerErrorBlock errorHandler){
        errorHandler.invoke(new ReportPlusError("Not implemented"));
        return null;
    }
}

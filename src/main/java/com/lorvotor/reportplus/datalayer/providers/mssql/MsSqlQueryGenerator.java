/*
 * Gives the shared SQL generator its SQL Server parts. It creates MsSqlQueryBuilder instances,
 * quotes names in brackets, refuses standard deviation and variance, and walks dataset queries
 * with MsSqlDatasetQueryVisitor.
 */
package com.lorvotor.reportplus.datalayer.providers.mssql;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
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

public class MsSqlQueryGenerator extends BaseSqlQueryGenerator
{
    public MsSqlQueryGenerator(String table, DatasetMetadata dsMetadata)
    {
        super(table, dsMetadata);
    }

    @Override
    protected SqlBaseQueryBuilder getNewQueryBuilder(String tableName, ArrayList<Field> filters,
                                                     IDataLayerContext dataLayerContext,
                                                     IDataLayerRequestContext requestContext,
                                                     SummarizationSpec summarizationSpec,
                                                     DatasetMetadata metadata)
    {
        // Every builder created for this generator is a SQL Server builder, so its date grouping
        // and paging rules apply.
        return new MsSqlQueryBuilder(tableName, filters, dataLayerContext, requestContext, summarizationSpec, metadata);
    }

    @Override
    protected String getSafeIdentifier(String name)
    {
        // Only one trailing space is replaced: "Name " becomes [Name%20], and "Name  " becomes
        // [Name %20].
        if (name.endsWith(" "))
        {
            // A trailing space is replaced by "%20"
            name = NativeStringUtility.substring(name, 0, name.length() - 1) + "%20";
        }

        return "[" + name + "]";
    }

    @Override
    protected boolean supportsAggregation(DashboardAggregationType aggregation)
    {
        // ST_DEV and VARIANCE report false, and any other type gets the base answer.
        switch (aggregation)
        {
            case ST_DEV:
            case VARIANCE:
                return false;
            default:
                return super.supportsAggregation(aggregation);
        }
    }

    @Override
    protected BaseSqlDatasetQueryVisitor createDatasetQueryVisitor(IDataLayerContext context, DatasetQuery query)
    {
        // The query argument is not passed on; the visitor receives only the context.
        return new MsSqlDatasetQueryVisitor(context);
    }

    @Override
    public IQuery generateQuery(IDataLayerContext context, CqlSelectStatementNode cqlStatement, DataLayerErrorBlock errorHandler)
    {
        errorHandler.invoke(new ReportPlusError("Not implemented"));
        return null;
    }
}

/*
 * Query generator that produces only a summarization query. generateSummarizationQueries packs the
 * widget context, data spec and filters into a ServerSideSingleQuery, which the storage later
 * unpacks and sends to the provider. The distinct-values generator and both generateQuery
 * overloads report a "Not supported" error and return null. The filters and raw-data generators
 * return null without calling any error block.
 */
package com.lorvotor.reportplus.datalayer.providers.serverside;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.SummarizationQueries;
import com.lorvotor.reportplus.datalayer.WidgetContext;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQuery;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlSelectStatementNode;

import java.util.ArrayList;

public class ServerSideSingleQueryGenerator implements IQueryGenerator {
    @Override
    public IQuery generateDistinctValuesQuery(String fieldName, DashboardDataType fieldType, ArrayList<String> additionalSelectedFields, boolean keepOriginalOrdering, Number maxRows, ArrayList<Field> filters, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, DataLayerErrorBlock errorHandler) {
        // The error block is called before the null return, so the caller receives both the error
        // and a null query.
        errorHandler.invoke(new ReportPlusError("Not supported"));
        return null;
    }

    @Override
    public IQuery generateFiltersQuery(ArrayList<Field> selectedFields, ArrayList<Field> filters, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext) {
        // Unlike the distinct-values path, no error is reported here, so the null return is the
        // only signal that this query is unavailable.
        return null;
    }

    @Override
    public IQuery generateQuery(IDataLayerContext context, DatasetQuery datasetQuery, DataLayerErrorBlock errorHandler) {
        errorHandler.invoke(new ReportPlusError("Not supported"));
        return null;
    }

    @Override
    public IQuery generateQuery(IDataLayerContext context, CqlSelectStatementNode select, DataLayerErrorBlock errorHandler) {
        errorHandler.invoke(new ReportPlusError("Not supported"));
        return null;
    }

    @Override
    public IQuery generateRawDataQuery(int maxRows, boolean includeRowId, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext) {
        return null;
    }

    @Override
    public SummarizationQueries generateSummarizationQueries(WidgetContext requestContext, TabularDataSpec dataSpec, ArrayList<Field> filters, boolean forceTotalColumn, IDataLayerContext dataLayerContext) {
        SummarizationQueries sq = new SummarizationQueries();
        // Only the summarization query slot is filled. The query holds references to the given
        // context, spec and filters for runColumnsQuery to read back.
        sq.setSummarizationQuery(new ServerSideSingleQuery(requestContext, dataSpec, filters));
        return sq;
    }
}

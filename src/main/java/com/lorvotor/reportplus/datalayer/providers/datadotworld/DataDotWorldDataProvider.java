/*
 * Provides data.world as an SQL-based data source. It builds on SqlBaseProvider and acts as its
 * own ISqlClient. Data queries go to DataDotWorldClient.runQuery, while metadata queries and
 * connection checks report an error at once. Aggregation is reported as supported for every
 * request, and the aggregation dataset is built synchronously around
 * DataDotWorldAggregationDatasetStorage. Query text comes from DataDotWorldQueryBuilder, and table
 * names come from DataDotWorldProviderModel.
 */
package com.lorvotor.reportplus.datalayer.providers.datadotworld;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ITableAggregationDataProvider;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.db.DbDataset;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.engine.util.SqlIdentifierDelimiterType;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;
import com.lorvotor.reportplus.datalayer.providers.sql.ISqlClient;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseProvider;

import java.util.ArrayList;

public class DataDotWorldDataProvider extends SqlBaseProvider implements ISqlClient, ITableAggregationDataProvider {
    /**
     * Created once per provider and returned by every getMetadataProvider call.
     */
    private DataDotWorldMetadataProvider metadataProvider = new DataDotWorldMetadataProvider();

    public DataDotWorldDataProvider() {
        // Passes the NONE delimiter type to the base class, which uses it for SQL identifiers.
        super(SqlIdentifierDelimiterType.NONE);
    }

    //region Overrides

    @Override
    public String getProviderKey() {
        return ProviderKeys.dataDotWorldProviderKey;
    }

    @Override
    public IMetadataProvider getMetadataProvider() {
        return metadataProvider;
    }

    @Override
    public String getProviderId() {
        // The provider id is the same value as the provider key.
        return getProviderKey();
    }

    @Override
    protected ISqlClient createClient(BaseDataSource ds, BaseDataSourceItem dsItem) {
        // Returns this object, so every data source and item is served by the ISqlClient methods
        // below.
        return this;
    }

    @Override
    protected int getRequiredRowsForSchema() {
        // A fixed count handed to the base class, whatever the source or item.
        return 100;
    }

    //endregion

    //region ISqlClient

    @Override
    public TaskHandle runDataQuery(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, BaseDataSourceItem dsItem,
                                   String query, ArrayList<Field> fieldList, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // fieldList is not passed on; columns come from the CSV that the query returns.
        return DataDotWorldClient.runQuery(context, requestContext, query, ds, dsItem, loader, handler, errorHandler);
    }

    @Override
    public TaskHandle runMetadataQuery(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, String query, boolean isDatabasesQuery, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // The error is delivered synchronously, before the empty handle returns.
        errorHandler.invoke(new ReportPlusError("Metadata query doesn't apply for this provider"));
        return new TaskHandle();
    }

    @Override
    public TaskHandle verifyConnection(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, AuthenticationInfo authenticationInfo, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // Fails at once for every data source and credential, again before the empty handle
        // returns.
        errorHandler.invoke(new ReportPlusError("VerifyConnection is not implemented"));
        return new TaskHandle();
    }

    //endregion

    //region ITableAggregationDataProvider

    @Override
    public boolean isAggregationSupported(BaseDataSource ds, BaseDataSourceItem dsItem, SummarizationSpec summarization) {
        // Returns true for every source, item and summarization, so the aggregation path is always
        // taken.
        return true;
    }

    @Override
    public TaskHandle getAggregationDataset(IDataLayerContext context, ProviderDataRequest request, ArrayList<Field> sortedCalculatedFields, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // Column metadata is derived only from the request's selected fields, tagged with the
        // resolved table name or subquery.
        String tableName = getTableNameOrSubQuery(request.getDataSource(), request.getDataSourceItem(), false);
        DatasetMetadata metadata = EngineUtility.getMetadataFromFields(tableName, request.getSelectedFields());

        // The handler runs synchronously. Any querying is left to the storage object, so the
        // returned handle has nothing to cancel.
        handler.invoke(new DbDataset(new DataDotWorldAggregationDatasetStorage(context, request.getRequestContext().getUserContext(), tableName, metadata, request.getDataSource(), request.getDataSourceItem())));

        return new TaskHandle();
    }

    //endregion

    @Override
    protected SqlBaseQueryBuilder getQueryBuilder(String tableName, ArrayList<Field> selectedFields, ArrayList<Field> filters, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext) {
        // Filters go to the constructor, and the selected fields are set afterwards.
        DataDotWorldQueryBuilder builder = new DataDotWorldQueryBuilder(tableName, filters, dataLayerContext, requestContext);
        builder.setSelectedFields(selectedFields);

        return builder;
    }

    @Override
    protected String getTableName(BaseDataSource dataSource, BaseDataSourceItem dsItem) {
        // The table name is read from the data source item; the data source argument is not used.
        return DataDotWorldProviderModel.tableName(dsItem);
    }
}

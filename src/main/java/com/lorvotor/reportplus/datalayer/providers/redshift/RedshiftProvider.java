/*
 * Provider entry point for Redshift built on the Postgres provider. Each factory hook is
 * overridden so that metadata, query generation, query building, SQL clients and aggregation
 * storage use the Redshift classes, while the Postgres provider covers everything else.
 * Aggregation is allowed only for items that are not stored procedures.
 */
package com.lorvotor.reportplus.datalayer.providers.redshift;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;
import com.lorvotor.reportplus.datalayer.providers.postgres.PostgresProvider;
import com.lorvotor.reportplus.datalayer.providers.postgres.PostgresSqlClient;
import com.lorvotor.reportplus.datalayer.providers.sql.ISqlClient;

import java.util.ArrayList;

public class RedshiftProvider extends PostgresProvider {

    @Override
    public String getProviderKey() {
        return ProviderKeys.redshiftProviderKey;
    }

    @Override
    public IMetadataProvider getMetadataProvider() {
        return new RedshiftMetadataProvider();
    }

    /**
     * Pushes aggregation to the database unless the item is a stored procedure; the data source
     * and summarization spec play no part in the decision.
     */
    @Override
    public boolean isAggregationSupported(BaseDataSource ds, BaseDataSourceItem dsItem, SummarizationSpec spec) {
        //Stored procedures won't support database aggregation
        return !isStoredProcedure(dsItem);
    }

    @Override
    protected BaseSqlQueryGenerator createQueryGenerator(String table, DatasetMetadata dsMetadata) {
        return new RedshiftQueryGenerator(table, dsMetadata);
    }

    @Override
    protected SqlBaseQueryBuilder getQueryBuilder(String tableName, ArrayList<Field> selectedFields, ArrayList<Field> filterList, IDataLayerContext context, IDataLayerRequestContext filterContext) {

        // Uses the four-argument builder constructor, with no summarization spec or metadata; the
        // selected fields are set on it afterwards rather than through the constructor.
        RedshiftQueryBuilder queryBuilder = new RedshiftQueryBuilder(tableName, filterList, context, filterContext);
        queryBuilder.setSelectedFields(selectedFields);
        return queryBuilder;
    }

    @Override
    protected PostgresSqlClient createPostgresClient() {
        return new RedshiftClient();
    }

    @Override
    protected IDbDatasetStorage createAggregationDatasetStorage(IDataLayerContext context, IDataLayerUserContext userInfo, String cachePrefix, ISqlClient client, DatasetMetadata metadata, BaseDataSource ds, BaseDataSourceItem dsItem)
    {
        // cachePrefix is passed in the storage's table-name position. The cast requires the client
        // to be a RedshiftClient, which createPostgresClient here returns; any other ISqlClient
        // throws ClassCastException.
        return new RedshiftAggregationDatasetStorage(context, userInfo, cachePrefix, (RedshiftClient)client, metadata, ds, dsItem);
    }

    /**
     * True when the item's property map contains EngineConstants.procedurePropertyName as a key.
     */
    private boolean isProcedure(BaseDataSourceItem dsItem){
        return dsItem.getProperties().containsKey(EngineConstants.procedurePropertyName);
    }
}

/*
 * Assembles a SQL data provider for one connector from a dialect, a query loader, database
 * metadata and an optional connection verifier. It plugs into SqlBaseProvider by overriding that
 * class's factory hooks. Through them the base class gets the single shared SqlClientAdapter as
 * its client, DefaultSqlQueryBuilder and DefaultSqlQueryGenerator for query text, and
 * BaseAggregationDbDatasetStorage for aggregation, with this object passed as both the
 * query-builder factory and the visitor factory. Schema requests go to a SqlSchemaAdapter.
 * loadDefaultsInDataSpec widens a data spec with related tables through a new
 * SqlDataSpecBlendingBuilder on each call.
 */
package com.lorvotor.reveal.e2adapter.sql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.IServerSideProcessingTransformer;
import com.lorvotor.reportplus.datalayer.ITableAggregationDataProvider;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.BaseAggregationDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlDatasetQueryVisitor;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.DefaultSqlQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.engine.IQueryBuilderFactory;
import com.lorvotor.reportplus.datalayer.engine.IQueryVisitorFactory;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;
import com.lorvotor.reportplus.datalayer.providers.sql.ISqlClient;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseProvider;
import com.lorvotor.reveal.core.db.IDatabaseMetadataProvider;
import com.lorvotor.reveal.core.sql.ISqlQueryLoader;
import com.lorvotor.reveal.core.sql.SqlDialect;
import com.lorvotor.reveal.e2adapter.IConnectionVerifier;

import java.util.ArrayList;

public class SqlDataProviderAdapter extends SqlBaseProvider implements ITableAggregationDataProvider, IServerSideProcessingTransformer, IQueryBuilderFactory, IQueryVisitorFactory {
    /**
     * Used by the schema adapter built in the constructor and by every blending builder created in
     * loadDefaultsInDataSpec.
     */
    IDatabaseMetadataProvider dbMetadataProvider;
    SqlMetadataProviderAdapter metadataProvider;
    SqlClientAdapter sqlClientAdapter;
    SqlSchemaAdapter sqlSchemaAdapter;
    String connectorId;
    /**
     * Shared by every query builder and dataset visitor this class creates, so the SQL they
     * produce follows one dialect.
     */
    SqlDialect sqlDialect;

    public SqlDataProviderAdapter(IDatabaseMetadataProvider dbMetadataProvider, String connectorId, SqlMetadataProviderAdapter metadataProvider, SqlDialect sqlDialect, ISqlQueryLoader sqlQueryLoader, IConnectionVerifier connectionVerifier, boolean failIfEmptyCredentials) {
        // The dialect's identifier delimiter goes to the base class, so sqlDialect must be
        // non-null; otherwise this line throws a NullPointerException before any field is set.
        super(sqlDialect.getIdentifierDelimiter());
        this.dbMetadataProvider = dbMetadataProvider;
        this.metadataProvider = metadataProvider;
        // One client adapter per provider holds the query loader, the verifier and the credentials
        // flag; createClient returns it for every data source.
        sqlClientAdapter = new SqlClientAdapter(sqlQueryLoader, connectionVerifier, failIfEmptyCredentials);
        sqlSchemaAdapter = new SqlSchemaAdapter(dbMetadataProvider);
        this.connectorId = connectorId;
        this.sqlDialect = sqlDialect;
    }

    /**
     * Without a verifier, connection checks made through the shared client report success without
     * calling any verifier.
     */
    public SqlDataProviderAdapter(IDatabaseMetadataProvider dbMetadataProvider, String connectorId, SqlMetadataProviderAdapter metadataProvider, SqlDialect sqlDialect, ISqlQueryLoader sqlQueryLoader)
    {
        this(dbMetadataProvider, connectorId, metadataProvider, sqlDialect, sqlQueryLoader, null, false);
    }

    @Override
    public String getProviderKey() {
        return connectorId;
    }

    @Override
    public IMetadataProvider getMetadataProvider() {
        return this.metadataProvider;
    }

    @Override
    public boolean isAggregationSupported(BaseDataSource ds, BaseDataSourceItem dsItem, SummarizationSpec summarization) {
        // Aggregation is reported as supported for every data source, item and summarization; none
        // of the arguments are examined.
        return true;
    }

    @Override
    protected IDbDatasetStorage createAggregationDatasetStorage(IDataLayerContext context, IDataLayerUserContext userContext, String tableName, ISqlClient client, DatasetMetadata metadata, BaseDataSource ds, BaseDataSourceItem dsItem) {
        // this is passed twice because the class implements both IQueryBuilderFactory and
        // IQueryVisitorFactory.
        return new BaseAggregationDbDatasetStorage(context, ds, dsItem, metadata, client, this, this);
    }

    @Override
    protected SqlBaseQueryBuilder getQueryBuilder(String tableName, ArrayList<Field> selectedFields, ArrayList<Field> filters, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
    {
        // Delegates to getNewQueryBuilder with no summarization spec and no metadata, then sets
        // the selected columns on the builder it gets back.
        SqlBaseQueryBuilder builder = getNewQueryBuilder(tableName, filters, dataLayerContext, requestContext, null, null);
        builder.setSelectedFields(selectedFields);
        return builder;
    }

    @Override
    protected ISqlClient createClient(BaseDataSource ds, BaseDataSourceItem dsItem) {
        // Both arguments are ignored, so every data source and item shares the same adapter and,
        // with it, the same loader and verifier.
        return sqlClientAdapter;
    }

    @Override
    public SqlBaseQueryBuilder getNewQueryBuilder(String tableName, ArrayList<Field> filters, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, SummarizationSpec summarizationSpec, DatasetMetadata metadata) {
        // A new builder is created for each call, configured with this provider's dialect together
        // with the given contexts, summarization and metadata.
        return new DefaultSqlQueryBuilder(tableName, filters, sqlDialect, dataLayerContext, requestContext, summarizationSpec, metadata);
    }

    @Override
    protected BaseSqlQueryGenerator createQueryGenerator(String tableName, DatasetMetadata metadata) {
        // The generator receives this as both of its factories, so the builders and visitors it
        // obtains come from the methods above.
        return new DefaultSqlQueryGenerator(tableName, metadata, this, this);
    }

    @Override
    public BaseSqlDatasetQueryVisitor createDatasetQueryVisitor(IDataLayerContext context) {
        return new DefaultSqlDatasetQueryVisitor(context, sqlDialect);
    }

    @Override
    public TaskHandle getSchema(final IDataLayerContext context, ProviderSchemaRequest request, final DataLayerSchemaSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        // Schema retrieval is delegated entirely to the adapter built from the database metadata
        // provider.
        return sqlSchemaAdapter.getSchema(context, request, handler, errorHandler);
    }

    @Override
    public TaskHandle loadDefaultsInDataSpec(final IDataLayerContext context, final RequestContext requestContext, TabularDataSpec spec, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        // A new builder is made for each call, so the TableAliasGenerator it owns is a new
        // instance for each data spec.
        SqlDataSpecBlendingBuilder blendingBuilder = new SqlDataSpecBlendingBuilder(dbMetadataProvider);
        return blendingBuilder.extendDataSpecWithAdditionalTables(context, requestContext, spec, handler, errorHandler);
    }
}

/*
 * Runs report queries against Oracle through the shared SQL provider base. It identifies the
 * provider, uses double quotes as identifier delimiters, and creates the metadata provider, SQL
 * clients and query builders the base class asks for. The metadata provider also uses the static
 * oracleClient helpers, so both resolve the database the same way. getTableName yields the
 * owner-qualified, quoted table name.
 */
package com.lorvotor.reportplus.datalayer.providers.oracle;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.engine.util.SqlIdentifierDelimiterType;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;
import com.lorvotor.reportplus.datalayer.providers.sql.ISqlClient;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseProvider;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseProviderModel;

import java.util.ArrayList;

public class OracleProvider extends SqlBaseProvider {

    public OracleProvider() {
        super(SqlIdentifierDelimiterType.DOUBLE_QUOTE);
    }

    public String getProviderKey() {
        return ProviderKeys.oracleProviderKey;
    }

    public String getProviderId() {
        return OracleMetadataProvider.ProviderId;
    }

    public IMetadataProvider getMetadataProvider() {
        return new OracleMetadataProvider();
    }

    protected ISqlClient createClient(BaseDataSource ds, BaseDataSourceItem dsItem) {
        return OracleProvider.oracleClient(ds, dsItem);
    }

    public static OracleSqlClient oracleClient(BaseDataSource ds, BaseDataSourceItem dsItem) {
        // The item's database property wins; when there is no item or the property is null, the
        // data source's property is used.
        String db = dsItem != null ? (String) dsItem.getProperties().getObjectValue(
                EngineConstants.databasePropertyName) : null;
        if (db == null) {
            db = (String) ds.getProperties().getObjectValue(EngineConstants.databasePropertyName);
        }
        return OracleProvider.oracleClient(db);
    }

    public static OracleSqlClient oracleClient(String db) {
        // Each call creates a new client bound only to the database name, which can be null if
        // neither property is set.
        OracleSqlClient client = new OracleSqlClient();
        client.setDatabase(db);
        return client;
    }

    protected SqlBaseQueryBuilder getQueryBuilder(String tableName,
            ArrayList<Field> selectedFields, ArrayList<Field> filters,
            IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext) {
        OracleQueryBuilder builder = new OracleQueryBuilder(tableName, filters, dataLayerContext,
                requestContext);
        // Selected fields are set after construction, while the filters and contexts go through
        // the constructor.
        builder.setSelectedFields(selectedFields);
        return builder;
    }

    protected String getTableName(BaseDataSource dataSource, BaseDataSourceItem dsItem) {
        String database = SqlBaseProviderModel.getDatabaseName(dataSource, dsItem);
        String table = (String) dsItem.getProperties().getObjectValue("Table");
        // Both parts are quoted separately, so database SCOTT and table EMP give "SCOTT"."EMP",
        // and a dot inside either name stays within its quotes.
        StringBuilder builder = new StringBuilder();
        builder.append(OracleMetadataProvider.escapeIdentifier(database));
        builder.append(".");
        builder.append(OracleMetadataProvider.escapeIdentifier(table));
        return NativeDataLayerUtility.getStringFromBuilder(builder);
    }

}

/*
 * Reads and writes Snowflake connection settings kept in the property dictionaries of a data
 * source and its items. These settings are account, host, warehouse, role, database and schema.
 * Database and schema are resolved with the item's value first and the data source's value as a
 * fallback, and a blank item value counts as absent. Account and host can also be read from a JSON
 * connection object, which yields null when the key is missing.
 */
package com.lorvotor.reportplus.datalayer.providers.snowflake;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class SnowflakeProviderModel {
    /**
     * The schema name exposed for callers. Nothing in this class substitutes it automatically.
     */
    public static String DEFAULT_SCHEMA = "PUBLIC";

    /**
     * The host and database keys reuse the engine-wide property names, while account, warehouse
     * and role use keys specific to this provider.
     */
    private static String DATASOURCE_ACCOUNT = "Account";
    private static String DATASOURCE_HOST = EngineConstants.hostPropertyName;
    private static String DATASOURCE_WAREHOUSE = "Warehouse";
    private static String DATASOURCE_DATABASE = EngineConstants.databasePropertyName;
    private static String DATASOURCE_ROLE = "Role";

    /**
     * The stored value is cast to String, so a non-string value under this key would raise a
     * ClassCastException.
     */
    public static String account(BaseDataSource ds){
        return (String) ds.getProperties().getObjectValue(DATASOURCE_ACCOUNT);

    }

    public static String accountFromProperties(NativeTypedDictionary properties)
    {
        return (String)properties.getObjectValue(DATASOURCE_ACCOUNT);
    }

    /**
     * Returns null when the key is absent, rather than resolving a missing key.
     */
    public static String accountFromConnection(CPJSONObject properties)
    {
        if (properties.containsKey(DATASOURCE_ACCOUNT))
        {
            return properties.resolveStringForKey(DATASOURCE_ACCOUNT);
        }
        return null;
    }

    public static void setAccount(BaseDataSource dataSource, String account)
    {
        dataSource.getProperties().setObjectValue(DATASOURCE_ACCOUNT,account);
    }

    /**
     * Removes the key entirely instead of storing null.
     */
    public static void removeAccount(BaseDataSource dataSource){
        dataSource.getProperties().removeKey(DATASOURCE_ACCOUNT);
    }

    public static String host(BaseDataSource ds){
        return (String)ds.getProperties().getObjectValue(DATASOURCE_HOST);
    }

    public static String hostFromConnection(CPJSONObject properties)
    {
        if (properties.containsKey(DATASOURCE_HOST))
        {
            return properties.resolveStringForKey(DATASOURCE_HOST);
        }
        return null;
    }

    public static void setHost(BaseDataSource dataSource, String host)
    {
        dataSource.getProperties().setObjectValue(DATASOURCE_HOST,host);
    }

    public static void removeHost(BaseDataSource dataSource)
    {
        dataSource.getProperties().removeKey(DATASOURCE_HOST);
    }

    public static String warehouse(BaseDataSource dataSource){
        return (String)dataSource.getProperties().getObjectValue(DATASOURCE_WAREHOUSE);
    }

    public static void setWarehouse(BaseDataSource dataSource, String warehouse)
    {
        dataSource.getProperties().setObjectValue(DATASOURCE_WAREHOUSE,warehouse);
    }

    public static String role(BaseDataSource dataSource){
        return (String)dataSource.getProperties().getObjectValue(DATASOURCE_ROLE);
    }

    public static void setRole(BaseDataSource dataSource, String role)
    {
        dataSource.getProperties().setObjectValue(DATASOURCE_ROLE,role);
    }

    public static void setSchema(BaseDataSource dataSource, String schema)
    {
        dataSource.getProperties().setObjectValue(EngineConstants.schemaPropertyName,schema);
    }


    /**
     * Either argument may be null. The item's database wins unless it is null or whitespace, and
     * only then is the data source consulted, so the result can still be null.
     */
    public static String database(BaseDataSource ds, BaseDataSourceItem dsi){
        String database =
                dsi ==null ? null : (String)dsi.getProperties().getObjectValue(DATASOURCE_DATABASE);
         if(NativeStringUtility.isNullOrWhiteSpace(database)){
             database =
                     ds ==null ? null : (String) ds.getProperties().getObjectValue(DATASOURCE_DATABASE);
         }
         return database;
    }

    /**
     * Same precedence as database. There is no fallback to DEFAULT_SCHEMA here, so the result can
     * be null.
     */
    public static String schema(BaseDataSource ds, BaseDataSourceItem dsi){
        String schema =
                dsi ==null ? null : (String)dsi.getProperties().getObjectValue(EngineConstants.schemaPropertyName);
        if(NativeStringUtility.isNullOrWhiteSpace(schema)){
            schema =
                    ds ==null ? null : (String) ds.getProperties().getObjectValue(EngineConstants.schemaPropertyName);
        }
        return schema;
    }

    public static void setDatabase(BaseDataSource dataSource, String database)
    {
        dataSource.getProperties().setObjectValue(DATASOURCE_DATABASE,database);
    }

    public static void removeDatabase(BaseDataSource dataSource)
    {
        dataSource.getProperties().removeKey(DATASOURCE_DATABASE);
    }

    /**
     * Unlike database and schema, this reads the item alone, and it requires a non-null item.
     */
    public static String table(BaseDataSourceItem dsi){
        return (String) dsi.getProperties().getObjectValue(EngineConstants.tablePropertyName);
    }

    public static boolean getBlendingSupported()
    {
        return true;
    }
}

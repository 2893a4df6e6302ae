/*
 * Reads and writes SQL connection and object settings (host, port, database, schema, table,
 * procedure, function, custom query) stored in the key-value property bags of a data source or
 * data source item. The combined database and schema getters look at the item first. They fall
 * back to the data source when the item's value is null or whitespace. The custom query is read
 * from the item's parameters before its properties. Two string helpers split a procedure signature
 * at its first "(" into a name part and an argument part.
 */
package com.lorvotor.reportplus.datalayer.providers.sql;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class SqlBasedDataSourceHelper
{
    public static String getHost(BaseDataSource dataSource)
    {
        return (String) dataSource.getProperties().getObjectValue(EngineConstants.hostPropertyName);
    }


    public static void setHost(BaseDataSource dataSource, String host)
    {
        dataSource.getProperties().setObjectValue(EngineConstants.hostPropertyName, host);
    }


    public static int getPort(BaseDataSource dataSource)
    {
        // Returns 0 when no port is stored.
        return dataSource.getProperties().getIntValue(EngineConstants.portPropertyName, 0);
    }


    public static void setPort(BaseDataSource dataSource, int port)
    {
        dataSource.getProperties().setObjectValue(EngineConstants.portPropertyName, port);
    }


    public static String getDatabase(BaseDataSource dataSource)
    {
        // A null data source yields null instead of failing, which lets the combined overload
        // accept a missing data source.
        return dataSource == null ? null : (String) dataSource.getProperties().getObjectValue(EngineConstants.databasePropertyName);
    }


    public static String getDatabase(BaseDataSourceItem dataSourceItem)
    {
        return dataSourceItem == null ? null : (String) dataSourceItem.getProperties().getObjectValue(EngineConstants.databasePropertyName);
    }


    public static String getDatabase(BaseDataSource dataSource, BaseDataSourceItem dataSourceItem)
    {
        // An item-level database overrides the data source's one. An empty or blank item value
        // counts as unset, so "" on the item still falls back to the data source.
        String database = getDatabase(dataSourceItem);

        if (NativeStringUtility.isNullOrWhiteSpace(database))
        {
            database = getDatabase(dataSource);
        }

        return database;
    }


    public static void setDatabase(BaseDataSource dataSource, String database)
    {
        dataSource.getProperties().setObjectValue(EngineConstants.databasePropertyName, database);
    }


    public static void setDatabase(BaseDataSourceItem dataSourceItem, String database)
    {
        dataSourceItem.getProperties().setObjectValue(EngineConstants.databasePropertyName, database);
    }


    public static String getSchema(BaseDataSource dataSource)
    {
        return dataSource == null ? null : (String) dataSource.getProperties().getObjectValue(EngineConstants.schemaPropertyName);
    }


    public static String getSchema(BaseDataSourceItem dataSourceItem)
    {
        return dataSourceItem == null ? null : (String) dataSourceItem.getProperties().getObjectValue(EngineConstants.schemaPropertyName);
    }


    public static String getSchema(BaseDataSource dataSource, BaseDataSourceItem dataSourceItem)
    {
        // Follows the same rule as getDatabase: the item's schema wins unless it is null or
        // whitespace, then the data source's schema is used.
        String schema = getSchema(dataSourceItem);

        if (NativeStringUtility.isNullOrWhiteSpace(schema))
        {
            schema = getSchema(dataSource);
        }

        return schema;
    }


    public static void setSchema(BaseDataSource dataSource, String schema)
    {
        dataSource.getProperties().setObjectValue(EngineConstants.schemaPropertyName, schema);
    }


    public static void setSchema(BaseDataSourceItem dataSourceItem, String schema)
    {
        dataSourceItem.getProperties().setObjectValue(EngineConstants.schemaPropertyName, schema);
    }


    public static String getTable(BaseDataSourceItem dataSourceItem)
    {
        return (String) dataSourceItem.getProperties().getObjectValue(EngineConstants.tablePropertyName);
    }


    public static void setTable(BaseDataSourceItem dataSourceItem, String table)
    {
        dataSourceItem.getProperties().setObjectValue(EngineConstants.tablePropertyName, table);
    }


    public static void setCustomQuery(BaseDataSourceItem dataSourceItem, String query)
    {
        // The setter writes only to the parameters bag, while getCustomQuery also checks the
        // properties bag.
        dataSourceItem.getParameters().setObjectValue(EngineConstants.rPCustomQuery, query);
    }


    public static String getCustomQuery(BaseDataSourceItem dataSourceItem)
    {
        String customQuery = (String) dataSourceItem.getParameters().getObjectValue(EngineConstants.rPCustomQuery);

        // Only null triggers the fallback to the item's properties. An empty string stored in
        // parameters is returned as it is.
        if (customQuery == null)
        {
            customQuery = (String) dataSourceItem.getProperties().getObjectValue(EngineConstants.rPCustomQuery);
        }

        return customQuery;
    }


    public static String getProcedure(BaseDataSourceItem dataSourceItem)
    {
        return (String) dataSourceItem.getProperties().getObjectValue(EngineConstants.procedurePropertyName);
    }


    public static void setProcedure(BaseDataSourceItem dataSourceItem, String procedure)
    {
        dataSourceItem.getProperties().setObjectValue(EngineConstants.procedurePropertyName, procedure);
    }


    public static String getFunction(BaseDataSourceItem dataSourceItem)
    {
        return (String) dataSourceItem.getProperties().getObjectValue(EngineConstants.functionPropertyName);
    }


    public static void setFunction(BaseDataSourceItem dataSourceItem, String function)
    {
        dataSourceItem.getProperties().setObjectValue(EngineConstants.functionPropertyName, function);
    }


    public static String getProcedureName(String procedureSignature)
    {
        // For example, "sales(int)" has its "(" at index 5, so "sales" is returned.
        int index = NativeStringUtility.indexOf(procedureSignature, "(");

        // The index must be above 0. A signature with no "(" or one that starts with "(" is
        // returned unchanged.
        if (index > 0)
        {
            return NativeStringUtility.substringToIndex(procedureSignature, 0, index);
        }

        return procedureSignature;
    }


    public static String getProcedureArgumentSignature(String procedureSignature)
    {
        int index = NativeStringUtility.indexOf(procedureSignature, "(");

        if (index > 0)
        {
            // Passes a start of index and a count of length minus index. For "sales(int)" that is
            // start 5 and count 5, meaning the text from "(" to the end.
            return NativeStringUtility.substring(procedureSignature, index, procedureSignature.length() - index);
        }

        // Returns null when there is no "(" after the first character.
        return null;
    }
}

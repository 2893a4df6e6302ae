package com.lorvotor.reveal.e2adapter.sql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

/**
 * For the default data source, consider it as a database if it has a database property.
 */
public class DefaultSqlDataSourceDatabaseChecker implements ISqlDataSourceDatabaseChecker
{
    public boolean isDatabase(BaseDataSource dataSource)
    {
        // Only presence is checked: any non-null value counts, whatever its type or content.
        Object db = dataSource.getProperties().getObjectValue(EngineConstants.databasePropertyName);
        return db != null;
    }
}

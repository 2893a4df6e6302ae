package com.lorvotor.reveal.e2adapter.sql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;

/**
 * Checks whether a given data source is a SQL database.
 */
public interface ISqlDataSourceDatabaseChecker
{
    /**
     * Decides from the data source alone. The default implementation tests for a database
     * property.
     */
    boolean isDatabase(BaseDataSource dataSource);
}

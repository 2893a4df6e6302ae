/*
 * Declares one operation that lists a data source's databases through a given service locator,
 * with a list success block, an error block and a returned TaskHandle.
 */
package com.lorvotor.reveal.e2adapter.sql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reveal.core.IServiceLocator;

/**
 * Retrieves the databases of a data source.
 */
public interface ISqlDatabaseStore
{
    TaskHandle getDatabases(IServiceLocator serviceLocator, BaseDataSource dataSource, DataLayerListSuccessBlock onSuccess, DataLayerErrorBlock onError);
}

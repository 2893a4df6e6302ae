/*
 * Adds asynchronous lookups of database objects for a data source to the metadata provider
 * contract. Each lookup takes a service locator and reports through a success or an error
 * callback, and it also returns a TaskHandle for the pending work.
 */
package com.lorvotor.reveal.core.sql;

import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.db.IDatabaseMetadataProvider;

public interface ISqlDataStore extends IDatabaseMetadataProvider {
    /**
     * The success callback takes a list, one callback for the whole set of objects.
     */
    TaskHandle getDatabaseObjects(IServiceLocator serviceLocator, BaseDataSource dataSource, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler);

    /**
     * The two overloads differ only in how the object is picked: here by its name, below by a data
     * source item. Both reply through an ObjectBlock.
     */
    TaskHandle getDatabaseObject(IServiceLocator serviceLocator, BaseDataSource dataSource, String objectName, ObjectBlock handler, DataLayerErrorBlock errorHandler);

    TaskHandle getDatabaseObject(IServiceLocator serviceLocator, BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, ObjectBlock handler, DataLayerErrorBlock errorHandler);
}

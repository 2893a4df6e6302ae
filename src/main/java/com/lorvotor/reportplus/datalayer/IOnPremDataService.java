/*
 * Sends widget, global filter and quick filter data requests for a data source, using its
 * connection info and a user name.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;

/**
 * Interface for on-prem data service
 */
public interface IOnPremDataService {

    /**
     * These methods return nothing and take no success callback, so completion is not signalled
     * through this call; only failures come back, through the error callback.
     */
    void requestWidgetData(IDataLayerContext context, WidgetDataRequest dataRequest, final BaseDataSource dataSource, DataSourceConnectionInfo info, String userName, DataLayerErrorBlock error);

    void requestGlobalFilterData(IDataLayerContext context, GlobalFilterDataRequest dataRequest, final BaseDataSource dataSource, DataSourceConnectionInfo info, String userName, DataLayerErrorBlock error);

    void requestQuickFilterData(IDataLayerContext context, QuickFilterDataRequest dataRequest, final BaseDataSource dataSource, DataSourceConnectionInfo info, String userName, DataLayerErrorBlock error);
}

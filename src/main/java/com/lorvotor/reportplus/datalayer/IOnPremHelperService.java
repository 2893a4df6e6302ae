/*
 * Supports the on-prem data service by resolving agent connection info for a data source and by
 * sending widget, global filter and quick filter requests, each tagged with a request id. Every
 * method reports completion through success or error callbacks. The connection info that each
 * request method takes is the kind that getAgentConnectionInfo delivers.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;

/**
 * Interface for helper service used by on-prem data service
 */
public interface IOnPremHelperService {

    /**
     * Delivers connection info for the data source's agent through a typed connection-info success
     * callback.
     */
    void getAgentConnectionInfo(IDataLayerContext context, IDataLayerUserContext userContext, BaseDataSource dataSource, DataLayerConnectionInfoSuccessBlock success, DataLayerErrorBlock error);

    /**
     * The same requestId parameter appears in the received-data calls of IOnPremRequestManager.
     */
    void requestWidgetData(final IDataLayerContext context, IDataLayerUserContext userContext, final String requestId, final BaseDataSource dataSource, DataSourceConnectionInfo connectionInfo, WidgetDataRequest dataRequest, DataLayerSuccessBlock success, DataLayerErrorBlock error);

    void requestGlobalFilterData(final IDataLayerContext context, IDataLayerUserContext userContext, final String requestId, final BaseDataSource dataSource, DataSourceConnectionInfo connectionInfo, GlobalFilterDataRequest dataRequest, DataLayerSuccessBlock success, DataLayerErrorBlock error);

    void requestQuickFilterData(IDataLayerContext context, IDataLayerUserContext userContext, final String requestId, final BaseDataSource dataSource, DataSourceConnectionInfo connectionInfo, QuickFilterDataRequest dataRequest, DataLayerSuccessBlock success, DataLayerErrorBlock error);
}

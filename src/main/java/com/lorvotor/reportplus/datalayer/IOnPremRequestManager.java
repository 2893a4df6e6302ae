/*
 * Registers on-prem requests and accepts their replies. The add methods register a generic
 * provider, widget, global filter or quick filter request together with its connection info, and
 * each returns a TaskHandle. Every add call takes two string callbacks, success and mainSuccess,
 * plus an error callback. The received methods hand in a result for a given request id, are
 * documented for client use, and report through plain success or error callbacks.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.api.GlobalFilterValuesResult;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.ValuesResult;

public interface IOnPremRequestManager {

    /**
     * This generic form takes no data source or agent id, unlike the three typed add methods.
     */
    TaskHandle addRequest(IDataLayerContext context, IDataLayerUserContext userContext, ProviderDataRequest dataRequest, DataSourceConnectionInfo connectionInfo, DataLayerStringSuccessBlock success, DataLayerStringSuccessBlock mainSuccess, DataLayerErrorBlock error);

    /**
     * Widget, global filter and quick filter requests name their target agent by agentId,
     * alongside the data source.
     */
    TaskHandle addWidgetRequest(IDataLayerContext context, IDataLayerUserContext userContext, WidgetDataRequest dataRequest, final BaseDataSource dataSource, String agentId, DataSourceConnectionInfo connectionInfo, DataLayerStringSuccessBlock success, DataLayerStringSuccessBlock mainSuccess, DataLayerErrorBlock error);

    TaskHandle addGlobalFilterRequest(IDataLayerContext context, IDataLayerUserContext userContext, GlobalFilterDataRequest dataRequest, final BaseDataSource dataSource, String agentId, DataSourceConnectionInfo connectionInfo, DataLayerStringSuccessBlock successBlock, DataLayerStringSuccessBlock mainSuccess, DataLayerErrorBlock error);

    TaskHandle addQuickFilterRequest(IDataLayerContext context, IDataLayerUserContext userContext, QuickFilterDataRequest dataRequest, final BaseDataSource dataSource, String agentId, DataSourceConnectionInfo connectionInfo, DataLayerStringSuccessBlock successBlock, DataLayerStringSuccessBlock mainSuccess, DataLayerErrorBlock error);

    /**
     * For clients only
     *
     * @param dataTable - for widgets
     * @param complete - for widgets
     */
    void dataReceived(IDataLayerContext context, final String requestId, final IDataTable dataTable, boolean complete, DataLayerSuccessBlock success, DataLayerErrorBlock error);

    /**
     * For clients only
     */
    void globalFilterDataReceived(IDataLayerContext context, final String requestId, GlobalFilterValuesResult filterValuesResult, DataLayerSuccessBlock success, DataLayerErrorBlock error);

    /**
     * For clients only
     */
    void quickFilterDataReceived(IDataLayerContext context, final String requestId, ValuesResult result, DataLayerSuccessBlock success, DataLayerErrorBlock error);
}

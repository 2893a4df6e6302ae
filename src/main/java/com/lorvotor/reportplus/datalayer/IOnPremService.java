/*
 * Sends a local request to an agent identified by a key, and checks a user's access to the agent
 * for a data source; each call returns a TaskHandle and reports through callbacks.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

/**
 * Interface for OnPrem service to be used by MobileOnPremDataProvider and HostedOnPremDataProvider
 */
public interface IOnPremService {

    TaskHandle sendRequest(IDataLayerContext context, String agentKey, IDataLayerDataSourceRequest localRequest, ObjectBlock success, DataLayerErrorBlock error);

    TaskHandle verifyUserAccessToAgent(BaseDataSource dataSource, IDataLayerUserContext userContext, ExecutionBlock success, DataLayerErrorBlock error);
}

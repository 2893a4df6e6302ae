/*
 * Runs a caller's authenticated step for an OData data source. It hands the lookup of
 * authentication info to ProvidersHelper and then filters the result by type. Only missing
 * authentication info, credentials or a token reach the caller's handler; any other
 * AuthenticationInfo subtype goes to the error handler instead.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;

public class ODataAuthenticationHandler {
    /**
     * Carries the caller's two handlers into the anonymous success block built below.
     */
    static class RunWithAuthenticationInfoClosure{
        public DataLayerAuthenticatedSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    public static TaskHandle runWithAuthenticationInfo (IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, DataLayerAuthenticatedSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final RunWithAuthenticationInfoClosure closure = new RunWithAuthenticationInfoClosure();
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        return ProvidersHelper.runWithAuthenticationInfo(context, requestContext, dataSource, false, new DataLayerAuthenticatedSuccessBlock() {
            public TaskHandle invoke(AuthenticationInfo authenticationInfo) {
                // Null is passed through unchanged, so the caller's handler must accept a call
                // with no authentication info.
                if (authenticationInfo == null || authenticationInfo instanceof  AuthenticationCredentials || authenticationInfo instanceof AuthenticationToken){
                    return closure.handler.invoke(authenticationInfo);
                }
                closure.errorHandler.invoke(new ReportPlusError("Invalid credentials type for OData provider"));
                // By this point the error has already been reported; a fresh TaskHandle is
                // returned so the caller still gets a non-null handle.
                return new TaskHandle();
            }
        }, closure.errorHandler);
    }
}

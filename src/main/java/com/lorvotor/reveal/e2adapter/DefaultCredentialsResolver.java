/*
 * Resolves authentication info for a data source by asking the security layer of the data layer
 * context, passing the request context stored at construction. The TaskHandle is created up front
 * and returned right away, while results reach the caller through the handler callback. When
 * validateEmpty is true, the info first goes through ProvidersHelper.validateAuthenticationInfo
 * and the handler receives the validated info instead. Errors from either step go to errorHandler.
 */
package com.lorvotor.reveal.e2adapter;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticationInfoSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reveal.core.ICredentialsResolver;

public class DefaultCredentialsResolver implements ICredentialsResolver {
    private IDataLayerContext dataLayerContext;
    private IDataLayerRequestContext dataLayerRequestContext;

    public DefaultCredentialsResolver(IDataLayerContext dataLayerContext, IDataLayerRequestContext dataLayerRequestContext) {
        this.dataLayerContext = dataLayerContext;
        this.dataLayerRequestContext = dataLayerRequestContext;
    }

    @Override
    public TaskHandle resolveCredentials(final BaseDataSource dataSource, final boolean validateEmpty, final DataLayerAuthenticationInfoSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final TaskHandle task = new TaskHandle();
        dataLayerContext.getSecurityLayer().getAuthenticationInfo(dataLayerContext, dataLayerRequestContext, dataSource, new DataLayerAuthenticationInfoSuccessBlock() {
            @Override
            public void invoke(AuthenticationInfo authenticationInfo) {
                if (validateEmpty) {
                    TaskHandle tskh = ProvidersHelper.validateAuthenticationInfo(dataLayerContext, dataSource, false, authenticationInfo, new DataLayerAuthenticatedSuccessBlock() {
                        @Override
                        public TaskHandle invoke(AuthenticationInfo validatedInfo) {
                            // The inner callback must return a handle; a new empty one is returned
                            // because nothing further is started here.
                            handler.invoke(validatedInfo);
                            return new TaskHandle();
                        }
                    }, errorHandler);
                    // Attaches the validation step's handle to the task the caller already holds;
                    // this runs only once getAuthenticationInfo has called back, so until then the
                    // task has no internal task.
                    task.setInternalTask(tskh);
                } else {
                    // Without validation the info reaches the handler unchanged, and the returned
                    // task never receives an internal task.
                    handler.invoke(authenticationInfo);
                }
            }
        }, errorHandler);
        return task;
    }
}

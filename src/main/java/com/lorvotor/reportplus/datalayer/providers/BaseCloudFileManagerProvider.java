/*
 * Turns a data source's stored OAuth token state into a CloudFileManager for one provider id.
 * getCloudFileManager asks WebBasedProvidersUtility for the token state under this instance's
 * provider id. It then passes that state, with the request's application context id, to the
 * subclass's createCloudFileManagerProvider and hands the result to the success handler. Lookup
 * errors go straight to the error handler.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.CloudFileManager;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;

/**
 * Base class for providers that create a CloudFileManager from the token state of a data source.
 */
public abstract class BaseCloudFileManagerProvider {

    ////////////////////////////////////////////////////////////
    //
    //  CONSTRUCTOR
    //
    ////////////////////////////////////////////////////////////



        public BaseCloudFileManagerProvider(String providerId) {
            // The provider id is fixed at construction and passed to every token state lookup.
            this.providerId = providerId;
        }

    ////////////////////////////////////////////////////////////
    //
    //  INSTANCE MEMBERS
    //
    ////////////////////////////////////////////////////////////

        private String providerId;

        public String getProviderId() {
            return this.providerId;
        }

        /**
         * Keeps the request context and handler for the asynchronous success callback.
         */
        class GetCloudFileManagerState {
            public IDataLayerRequestContext requestContext;
            public DataLayerObjectSuccessBlock handler;
        }

        public void getCloudFileManager(IDataLayerContext context, final IDataLayerRequestContext requestContext, BaseDataSource ds,
                                        final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
            final GetCloudFileManagerState state = new GetCloudFileManagerState();
            state.requestContext = requestContext;
            state.handler = handler;
            // The success value is cast to TokenState, and the application context id is read from
            // the request context only when the callback fires.
            WebBasedProvidersUtility.getTokenState(context, state.requestContext, ds, this.providerId, new DataLayerObjectSuccessBlock() {
                @Override
                public void invoke(Object tokenStateObject) { state.handler.invoke(createCloudFileManagerProvider(state.requestContext.getApplicationContextId(), (TokenState)tokenStateObject)); }
            }, errorHandler);
        }

        /**
         * Subclasses build the provider-specific file manager, and its return value goes to the
         * caller's handler as is.
         */
        protected abstract CloudFileManager createCloudFileManagerProvider(String applicationContextId, TokenState tokenState);
}

/*
 * Builds an S3 client for a data source and hands it to a continuation callback, returning the
 * TaskHandle that the chain produces. The public entry that takes nullable AuthenticationInfo uses
 * the given credentials directly when they are present. Otherwise it first has ProvidersHelper
 * resolve authentication for the data source. Both paths end in the private overload, which gets a
 * generic Amazon client from WebBasedProvidersUtility and wraps it in an S3Client before calling
 * the continuation.
 */
package com.lorvotor.reportplus.datalayer.providers.s3;

import com.lorvotor.controls.AmazonClient;
import com.lorvotor.controls.S3Client;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTaskObjectBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;

public class S3Utils {

    public static TaskHandle s3Client(BaseDataSource ds,
                                      IDataLayerContext context,
                                      IDataLayerRequestContext requestContext,
                                      AuthenticationInfo nullableAuthInfo,
                                      DataLayerTaskObjectBlock handler,
                                      DataLayerErrorBlock errorHandler) {

        // loadResource calls the five-argument form directly, while verifyConnection comes through
        // here with the request's credentials, which may be null.
        if (nullableAuthInfo == null) {
            return s3Client(ds, context, requestContext, handler, errorHandler);
        }

        return s3Client(nullableAuthInfo, ds, handler, errorHandler);
    }

    /**
     * Holds the continuation so the anonymous callback below can call it.
     */
    static class AmazonClientState {
        public DataLayerTaskObjectBlock continuationBlock;
    }

    /**
     * Shared final step for both public overloads: the credentials are already known here.
     */
    private static TaskHandle s3Client(AuthenticationInfo auth,
                                       BaseDataSource ds,
                                       DataLayerTaskObjectBlock continuationBlock,
                                       DataLayerErrorBlock errorHandler) {

        final AmazonClientState state = new AmazonClientState();
        state.continuationBlock = continuationBlock;

        return WebBasedProvidersUtility.amazonClient(auth, ds, new DataLayerTaskObjectBlock() {
            public TaskHandle invoke(Object amazonClientObject) {
                // The continuation always receives an S3Client, which is why callers can cast the
                // Object they get back.
                S3Client client = new S3Client((AmazonClient) amazonClientObject);
                // The continuation's TaskHandle, for example the cancel handle built in
                // loadResource, is what this callback returns to amazonClient.
                return state.continuationBlock.invoke(client);
            }
        }, errorHandler);
    }

    /**
     * Keeps the data source and both handlers for the callback that runs once authentication is
     * available.
     */
    static class S3ClientState {

        public BaseDataSource ds;
        public DataLayerTaskObjectBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    public static TaskHandle s3Client(BaseDataSource ds,
                                      IDataLayerContext context,
                                      IDataLayerRequestContext requestContext,
                                      DataLayerTaskObjectBlock handler,
                                      DataLayerErrorBlock errorHandler) {

        final S3ClientState state = new S3ClientState();
        state.ds = ds;
        state.handler = handler;
        state.errorHandler = errorHandler;

        // Authentication is resolved for the data source itself, not taken from the caller.
        return ProvidersHelper.runWithAuthenticationInfo(context,
                requestContext,
                state.ds,
                false,
                new DataLayerAuthenticatedSuccessBlock() {
                    public TaskHandle invoke(AuthenticationInfo authInfo) {
                        // Once credentials are known, the call joins the same path used when
                        // credentials are passed in directly.
                        return S3Utils.s3Client(authInfo, state.ds, state.handler, state.errorHandler);
                    }
                }, state.errorHandler);
    }

}

/*
 * Runs HTTP requests for a data source, either directly or after adding a bearer token obtained
 * through the data-layer authentication helper. executeAuthenticated fetches authentication info,
 * adds the authorization header and then hands the same request to execute. execute swaps in an
 * error block that reports failures through the data-layer error handler, starts the request, and
 * returns a handle whose action cancels it. Both methods use the two context objects given to the
 * constructor.
 */
package com.lorvotor.reveal.e2adapter.http;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.GenericRequest;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reveal.http.IHttpClient;

public class DefaultHttpClient implements IHttpClient {

    public DefaultHttpClient(IDataLayerContext dataLayerContext, IDataLayerRequestContext dataLayerRequestContext) {
        this.dataLayerContext = dataLayerContext;
        this.dataLayerRequestContext = dataLayerRequestContext;
    }

    private IDataLayerContext dataLayerContext;

    private IDataLayerRequestContext dataLayerRequestContext;

    /**
     * Holds the three arguments so the anonymous blocks below can reach them through one final
     * local reference.
     */
    class ExecuteAuthenticatedClosure
    {
        public Request httpRequest;
        public BaseDataSource dataSource;
        public DataLayerErrorBlock errorHandler;
    }

    @Override
    public TaskHandle executeAuthenticated(Request httpRequest, BaseDataSource dataSource, DataLayerErrorBlock errorHandler) {

        final ExecuteAuthenticatedClosure
            closure = new ExecuteAuthenticatedClosure();

        closure.httpRequest = httpRequest;
        closure.dataSource = dataSource;
        closure.errorHandler = errorHandler;

        // The returned handle comes from the authentication helper, and the request itself starts
        // only inside the success block, once authentication info is available.
        return ProvidersHelper.runWithAuthenticationInfo(
            dataLayerContext,
            dataLayerRequestContext,
            closure.dataSource,
            true,
            new DataLayerAuthenticatedSuccessBlock() {

                @Override
                public TaskHandle invoke(AuthenticationInfo authInfo) {
                    // Requires the request to be a GenericRequest and the auth info to be an
                    // AuthenticationToken, because any other type throws ClassCastException here.
                    GenericRequest genRequest = (GenericRequest)closure.httpRequest;
                    String token = ((AuthenticationToken) authInfo).getTokenState().getToken().getAccessToken();
                    genRequest.addHeader("authorization", "Bearer " + token);

                    // Delegates to execute, so the authenticated path gets the same error wiring
                    // and cancel handle as a plain call.
                    return execute(genRequest, closure.dataSource, closure.errorHandler);
                }

            },
            closure.errorHandler);

    }

    class ExecuteClosure
    {
        public Request httpRequest;
        public BaseDataSource dataSource;
        public DataLayerErrorBlock errorHandler;
    }

    @Override
    public TaskHandle execute(Request httpRequest, BaseDataSource dataSource, DataLayerErrorBlock errorHandler) {

        final ExecuteClosure
            closure = new ExecuteClosure();

        closure.httpRequest = httpRequest;
        closure.dataSource = dataSource;
        closure.errorHandler = errorHandler;

        // The existing success and download blocks are passed back unchanged, and only the error
        // block is replaced.
        closure.httpRequest.setBlocks(
            //success block
            closure.httpRequest.getSuccessBlock(),
            //error block
            new RequestErrorBlock() {

                @Override
                public void invoke(RequestBase request, CloudError e) {
                    // dataSource must be non-null by the time an error arrives, since its id is
                    // read inside this block.
                    WebBasedProvidersUtility.handleError(
                        e,
                        closure.dataSource.getId(),
                        closure.errorHandler,
                        null);

                }

            },
            //download block
            closure.httpRequest.getDownloadBlock());

        // Blocks are set before execute so that any failure goes through the replacement error
        // block.
        closure.httpRequest.execute();

        // Cancelling the returned handle cancels the underlying request.
        return new TaskHandle(new DataLayerAsyncBlock() {
            public void invoke() {
                closure.httpRequest.cancel();
            }
        });

    }

}

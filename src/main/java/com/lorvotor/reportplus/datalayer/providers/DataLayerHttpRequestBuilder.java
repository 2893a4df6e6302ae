/*
 * HTTP request builder that sends cloud errors into the data layer's error handling, tagged with a
 * data source id, and can return a cancellable TaskHandle for the request it runs.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.OAuthProvider;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public class DataLayerHttpRequestBuilder extends HttpRequestBuilder {

    public DataLayerHttpRequestBuilder(String dsId, DataLayerErrorBlock errorHandler) {
        // Builds without an OAuth provider or token state.
        this((OAuthProvider) null, (TokenState) null, dsId, errorHandler);
    }

    class InitClosure {

        public String dsId;
        public DataLayerErrorBlock errorHandler;
    }

    public DataLayerHttpRequestBuilder(OAuthProvider oAuthProvider, TokenState tokenState, String dsId, DataLayerErrorBlock errorHandler) {
        super(oAuthProvider, tokenState);

        // Captures the id and handler for the error block created below.
        final InitClosure closure = new InitClosure();
        closure.dsId = dsId;
        closure.errorHandler = errorHandler;

        this.setErrorHandler(new CloudErrorBlock() {
            public void invoke(CloudError ce) {
                // Errors are reported without a task handle.
                WebBasedProvidersUtility.handleError(ce, closure.dsId, closure.errorHandler, (TaskHandle) null);
            }
        });
    }

    class TaskHandleBuildAndExecuteClosure {
        public Request req;
    }

    /**
     * Build and execute the request and returns TaskHandle object.
     *
     * @return {TaskHandle} that is used to cancel the request.
     */
    public TaskHandle taskHandleBuildAndExecute() {
        final TaskHandleBuildAndExecuteClosure closure = new TaskHandleBuildAndExecuteClosure();
        // The request is built and executed immediately; the returned handle can only cancel it.
        closure.req = this.buildAndExecute();

        return new TaskHandle(new DataLayerAsyncBlock() {

            public void invoke() {
                closure.req.cancel();
            }
        });
    }
}

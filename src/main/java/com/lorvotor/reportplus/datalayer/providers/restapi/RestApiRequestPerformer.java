/*
 * Sends the request for one page of a RestApiExecution. It builds the request against the
 * execution's current page URL with the configured OAuth provider, credentials, headers and body,
 * then streams the JSON response into the execution's flattener. It starts the request and
 * registers a cancel task on the given TaskHandle, so cancelling that handle cancels this HTTP
 * request. The execute and cancel steps are protected methods that subclasses can override.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public class RestApiRequestPerformer
{

    public void performApiRequest(final RestApiExecution raex, TokenState tokenState, ObjectBlock handler, CloudErrorBlock errorHandler, TaskHandle th)
    {
        // A non-null body selects POST, and a missing body selects GET.
        SessionHTTPMethod method = raex.getBodyString() == null ? SessionHTTPMethod.GET : SessionHTTPMethod.POST;
        // The URL comes from getCurrentPageUrl, so after a pagination strategy sets the next-page
        // URL the same call fetches the following page.
        final Request request = HttpRequestBuilder.create(raex.getBuildUrlContext().getConfiguration().getOAuthProvider(), tokenState).setURL(raex.getCurrentPageUrl()).setHttpMethod(method).setBasicAuthCredentials(raex.getBuildUrlContext().getCredentials(), raex.getBuildUrlContext().getConfiguration().getPreemptiveAuthentication()).addHeaders(raex.getBuildUrlContext().getConfiguration().getServiceHeaders()).setBody(raex.getBodyString()).expectJSONAndStreamParse(raex.getJsonFlattener()).setSuccessHandler(handler).setErrorHandler(errorHandler).setRetainRequest(true).build();
        this.executeRequest(request, raex);
        // The anonymous block captures the final request and execution so the cancel task acts on
        // this exact request.
        th.addInternalTask(new TaskHandle(new DataLayerAsyncBlock() {
            public void invoke()
            {
                RestApiRequestPerformer.this.cancelRequest(request, raex);
            }
        }));
    }

    /**
     * Default execution just starts the request, and overrides receive the execution as well.
     */
    protected void executeRequest(Request r, RestApiExecution raex)
    {
        r.execute();
    }

    /**
     * Default cancellation cancels the request. It is reached through the TaskHandle registered in
     * performApiRequest.
     */
    protected void cancelRequest(Request r, RestApiExecution raex)
    {
        r.cancel();
    }
}

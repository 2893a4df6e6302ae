/*
 * Runs a data-layer operation with a data source's authentication info, and first refreshes an
 * expired Azure Analysis Services OAuth token when the operation will open a connection.
 * runWithAuthenticationInfo gets the info through ProvidersHelper. For an expired token it hands
 * off to queueTokenRefresh, which submits a named refresh operation to the context's task
 * executor. That operation calls refreshToken, and its outcome decides whether the original
 * success handler runs with the token or the error handler receives a ReportPlusError. Small state
 * holder classes carry the arguments into the anonymous callbacks.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.AzureAnalysisServicesOAuthProvider;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.IRequest;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.RQTokenStateRefreshCallback;
import com.lorvotor.controls.TokenRecievedBlock;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.ITaskExecutionService;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationBlock;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationCompletionBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public class AzureASTokenUtils {
    private static ILogger logger = LoggerFactory.getInstance().getLogger("AASTokenUtils");

    /**
     * Holds the arguments of runWithAuthenticationInfo so the success callback passed to
     * ProvidersHelper can read them later.
     */
    static class RunWithAuthenticationInfoState {
        public String contextId;
        public IDataLayerContext context;
        public BaseDataSource ds;
        public boolean willUseConnection;
        public DataLayerAuthenticatedSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Only token-based authentication info is refreshed, and only when willUseConnection is true.
     * failIfEmptyCredentials is passed to ProvidersHelper unchanged, and errors from that lookup
     * go directly to errorHandler.
     */
    public static TaskHandle runWithAuthenticationInfo(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds,  boolean failIfEmptyCredentials, boolean willUseConnection, final DataLayerAuthenticatedSuccessBlock handler, final DataLayerErrorBlock errorHandler){
        final RunWithAuthenticationInfoState state = new RunWithAuthenticationInfoState();

        state.context = context;
        state.ds = ds;
        state.willUseConnection = willUseConnection;
        state.handler = handler;
        state.errorHandler = errorHandler;
        // The application context id is read here, outside the callback, because the refresh
        // request inside the callback needs it.
        state.contextId = requestContext.getApplicationContextId();

        TaskHandle phTask = ProvidersHelper.runWithAuthenticationInfo(state.context, requestContext, state.ds, failIfEmptyCredentials, new DataLayerAuthenticatedSuccessBlock() {
            @Override
            public TaskHandle invoke(AuthenticationInfo authenticationInfo) {
                // Any other kind of authentication info, or null, yields a null token here and
                // goes to the handler unchanged.
                AuthenticationToken authToken = authenticationInfo instanceof AuthenticationToken ? (AuthenticationToken) authenticationInfo : null;
                // All three conditions must hold for a refresh; for example, an expired token
                // whose caller passed willUseConnection false is handed to the handler as is.
                if (state.willUseConnection && authToken != null && needsRefresh(authToken)) {
                    return queueTokenRefresh(state.contextId, authToken, state.ds.getId(), state.handler, state.errorHandler, state.context.getTaskExecutor());
                } else {
                    return state.handler.invoke(authenticationInfo);
                }
            }
        }, state.errorHandler);
        // The returned handle is the one from ProvidersHelper; the handle from the refresh path or
        // from the handler is returned from the inner callback.
        return phTask;
    }

    /**
     * Captures the arguments of queueTokenRefresh, and the completion callback once the operation
     * starts, for use by the nested anonymous blocks.
     */
    static class QueueTokenRefreshState {
        public TaskHandle th;
        public String contextId;
        public AuthenticationToken authToken;
        public String dataSourceId;
        public DataLayerAuthenticatedSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
        public TEUniqueOperationCompletionBlock callback;
    }

    /**
     * Adds a refresh token task, and a subsequent handler task when successfully.
     */
    private static TaskHandle queueTokenRefresh(String contextId, AuthenticationToken authToken, String dataSourceId,
                                                final DataLayerAuthenticatedSuccessBlock handler, final DataLayerErrorBlock errorHandler,
                                                final ITaskExecutionService taskExecutionService) {

        final QueueTokenRefreshState state = new QueueTokenRefreshState();
        state.contextId = contextId;
        state.authToken = authToken;
        state.dataSourceId = dataSourceId;
        state.handler = handler;
        state.errorHandler = errorHandler;

        // The handle is created and returned before the refresh finishes; the handler's own task
        // handle is attached to it only after a successful refresh.
        state.th = new TaskHandle();
        // The operation name is built from the token state's additional identifier, so refreshes
        // of the same token share a name; for example, an identifier of abc gives
        // refreshToken__abc.
        taskExecutionService.execute("refreshToken__" + state.authToken.getTokenState().getAdditionalIdentifier(),
                new TEUniqueOperationBlock() {
                    @Override
                    public void invoke(final TEUniqueOperationCompletionBlock callback) {
                        state.callback = callback;
                        // Expiry is checked again when the operation actually runs. A token that
                        // is no longer expired by then skips the network refresh and is reported
                        // as a success.
                        if (needsRefresh(state.authToken)) {
                            refreshToken(state.contextId, state.authToken, state.dataSourceId, new ExecutionBlock() {
                                @Override
                                public void invoke() {
                                    state.callback.invoke(true, null);
                                }
                            }, new DataLayerErrorBlock() {
                                @Override
                                public void invoke(ReportPlusError error) {
                                    state.callback.invoke(false, error);
                                }
                            });
                        } else {
                            state.callback.invoke(true, null);
                        }
                    }
                }, new ObjectBlock() {
                    @Override
                    public void invoke(Object x) {
                        // The handler receives the same AuthenticationToken object that was
                        // checked, not the TokenState passed to the refresh callback.
                        TaskHandle handlerTH = state.handler.invoke(state.authToken);
                        state.th.addInternalTask(handlerTH);
                    }
                }, new ObjectBlock() {
                    @Override
                    public void invoke(Object error) {
                        // This block casts its argument to ReportPlusError, so the failure value
                        // given to the completion callback must be one, as refreshToken's error
                        // block supplies.
                        logger.info("Error executing refresh token task: {}", error);
                        state.errorHandler.invoke((ReportPlusError) error);
                    }
                });
        return state.th;
    }

    /**
     * Holds the refresh request and the callbacks so the token-received and error blocks can reach
     * them.
     */
    static class RefreshTokenState {
        public IRequest request;
        public String dataSourceId;
        public ExecutionBlock executionBlock;
        public DataLayerErrorBlock errorHandler;
    }

    private static void refreshToken(String contextId, AuthenticationToken authToken, String dataSourceId, final ExecutionBlock executionBlock, final DataLayerErrorBlock errorHandler) {
        RefreshTokenState state = new RefreshTokenState();
        state.dataSourceId = dataSourceId;
        state.executionBlock = executionBlock;
        state.errorHandler = errorHandler;

        TokenState tokenState = authToken.getTokenState();
        state.request = null;
        // The refresh request comes from the token state's own request factory, with an Azure
        // Analysis Services OAuth provider built from the context id and the token state's
        // provider keys.
        state.request = tokenState.getRequestFactory().createRefreshRequest(
                tokenState,
                new AzureAnalysisServicesOAuthProvider(contextId, tokenState.getProviderKeys(), null, null),
                new RQTokenStateRefreshCallback(new TokenRecievedBlock() {
                    @Override
                    public void invoke(TokenState tokenState) {
                        // The request reference is cleared in both outcomes so this holder drops
                        // its link to the finished request; the TokenState argument itself is not
                        // used here.
                        state.request = null;
                        state.executionBlock.invoke();
                    }
                }, new CloudErrorBlock() {
                    @Override
                    public void invoke(CloudError ce) {
                        state.request = null;
                        logger.info("Failed to refresh expired token. Notifying error to allow user re-authentication. Error: {}", ce);
                        // The cloud error becomes an AUTHENTICATION_FAILED error with a
                        // user-facing message. It keeps the native error and is tagged with the
                        // data source id, so the caller knows which source needs a new sign-in.
                        ReportPlusError error = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_FAILED, "Your session has expired and could not be refreshed automatically. Please sign in again.", ce.getNativeError());
                        error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, state.dataSourceId);
                        state.errorHandler.invoke(error);
                    }
                }),
                false
        );
        // The request is fully built, callbacks included, before execute starts it.
        state.request.execute();
    }

    /**
     * A token needs refreshing only when the token held in its token state reports itself expired;
     * this check has no early-refresh margin.
     */
    private static boolean needsRefresh(AuthenticationToken authenticationToken) {
        return authenticationToken.getTokenState().getToken().isExpired();
    }
}

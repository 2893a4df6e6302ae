/*
 * Resolves credentials for an SSRS data source, asks the report server for its version, and
 * filters or looks up report parameters held in untyped lists. getServerVersion builds on
 * getTDLAuthenticationCredentials, which hands credentials to a callback. It then sends a version
 * request whose success callback turns the reported version text into an SSRS_SERVER_ token. Each
 * async method copies its callbacks into a small state object that its anonymous callbacks share.
 * The two parameter methods are synchronous and cast every list element to SSRSReportParameter.
 */
package com.lorvotor.reportplus.datalayer.providers.ssrs;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SSRSGetServerVersionRequest;
import com.lorvotor.controls.SSRSReportParameter;
import com.lorvotor.controls.SimpleRequestManager;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;

import java.util.ArrayList;

public class SSRSUtility 
{
    
    

    /**
     * Gets a TDL authentication information.     
     */
    static class TdlCredentialsState
    {
        /**
         * Callbacks kept here so the anonymous block below can reach them after the method
         * returns.
         */
        public DataLayerAuthenticatedSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    };
    /**
     * Delivers AuthenticationCredentials to handler. When authInfo already is credentials, handler
     * runs at once on the caller's thread, its returned handle is discarded and a fresh TaskHandle
     * is returned. Otherwise the lookup goes through ProvidersHelper.runWithAuthenticationInfo and
     * that call's handle is returned.
     */
    public static TaskHandle getTDLAuthenticationCredentials (final IDataLayerContext context, final IDataLayerRequestContext requestContext, BaseDataSource ds, AuthenticationInfo authInfo, DataLayerAuthenticatedSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        final TdlCredentialsState state = new TdlCredentialsState();
        state.handler = handler;
        state.errorHandler = errorHandler;

        // check supplied auth info - it might be already the one we need!
        if (authInfo != null && authInfo instanceof AuthenticationCredentials)
        {
            //return from here
            state.handler.invoke(authInfo);
            return new TaskHandle();
        };
        return ProvidersHelper.runWithAuthenticationInfo(context, requestContext, ds, true, new DataLayerAuthenticatedSuccessBlock() {
            public TaskHandle invoke(AuthenticationInfo authenticationInfo)
            {
                // A non-null result of another authentication type is reported as an error and
                // handler is not called. A null result still reaches handler, which must deal with
                // it; getServerVersion reports "Missing credentials".
                if(authenticationInfo != null && !(authenticationInfo instanceof AuthenticationCredentials)) {
                    state.errorHandler.invoke(new ReportPlusError("Invalid credentials type"));
                    return new TaskHandle();
                }
                
                return state.handler.invoke(authenticationInfo);                
            }
        }, state.errorHandler);
    };

    /**
     * Gets the server version.
     */
    static class ServerVersionState
    {
        public String baseUrl;
        public String appContextId;
        public DataLayerStringSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    };
    public static TaskHandle getServerVersion (final IDataLayerContext context, final String appContextId, final IDataLayerRequestContext requestContext,
            final BaseDataSource ds, DataLayerStringSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        final ServerVersionState state = new ServerVersionState();
        state.appContextId = appContextId;
        state.handler = handler;
        state.errorHandler = errorHandler;

        // The server address comes from the data source's "Url" property and must be a String or
        // null.
        state.baseUrl = (String) ds.getProperties().getObjectValue("Url");

        // Passing null as authInfo skips the shortcut, so credentials are always looked up through
        // ProvidersHelper.
        return SSRSUtility.getTDLAuthenticationCredentials(context, requestContext, ds, null, new DataLayerAuthenticatedSuccessBlock() {
            public TaskHandle invoke(AuthenticationInfo authenticationInfo)
            {
                AuthenticationCredentials credentials = (AuthenticationCredentials) authenticationInfo;
                if (credentials == null) {
                    state.errorHandler.invoke(new ReportPlusError("Missing credentials"));
                    return new TaskHandle();
                }
                SSRSGetServerVersionRequest requestChildren = new SSRSGetServerVersionRequest("request", state.baseUrl, 
                        credentials.getUser(), credentials.getPassword(), credentials.getDomain(), false, new RequestSuccessBlock() {
                    public void invoke(RequestBase request, Object versionText)
                    {
                        // Only the text before the first dot is used, so "2016.13.0" gives
                        // "SSRS_SERVER_2016". A split yielding one element or none, such as text
                        // without a dot, is reported as SSRS_SERVER_UNKNOWN.
                        String []versionElements = NativeStringUtility.split((String) versionText, ".");
                        if (versionElements.length<=1) {
                            state.handler.invoke("SSRS_SERVER_UNKNOWN");
                        } else {
                            String version = versionElements[0];
                            // Version 2008 is mapped to the R2 token rather than SSRS_SERVER_2008.
                            if (version.equals("2008")) {
                                state.handler.invoke("SSRS_SERVER_2008R2");
                            } else {
                                state.handler.invoke("SSRS_SERVER_" + version);
                            }
                        }
                    }
                }, new RequestErrorBlock() {
                    public void invoke(RequestBase request, CloudError error)
                    {
                        // Only the CloudError's message is carried over into the ReportPlusError.
                        state.errorHandler.invoke(new ReportPlusError(error.getErrorMessage()));
                    }
                });

                // The request runs under the manager chosen by appContextId, and its result
                // arrives through the blocks above. The handle returned below is a new one, not
                // one obtained from the manager.
                SimpleRequestManager.manager(state.appContextId).executeAndManage(requestChildren);

                return new TaskHandle();
            }
        }, state.errorHandler);
    };

    /**
     * Returns a new list holding only the parameters whose getPromptUser() is true, in input
     * order. A null input gives an empty list, never null.
     */
    public static ArrayList getPromptedUserParameters (ArrayList parameters)
    {
        ArrayList prompted = new ArrayList();

        if (parameters == null)
        {
            //we cannot find any
            return prompted;
        }

        //collect here
        for (int i=0; i < parameters.size(); i++) 
        {
            SSRSReportParameter reportParameter = (SSRSReportParameter) parameters.get(i);
            if (reportParameter.getPromptUser())
            {
                prompted.add(reportParameter);
            }
        }
        return prompted;
    };


    //get the right property
    public static SSRSReportParameter findReportParameter(String name, ArrayList parameterArray) 
    {
        // Linear scan that returns the first parameter whose name equals name exactly
        // (case-sensitive), or null when none matches. parameterArray must not be null.
        for (int i=0; i < parameterArray.size(); i++) 
        {
            SSRSReportParameter reportParameter = (SSRSReportParameter) parameterArray.get(i);
            if (reportParameter.getName().equals(name))
            {
                return reportParameter;
            }
        }
        return null;
    };

}

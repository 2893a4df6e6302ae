/*
 * Supplies SSRS metadata: the direct children of a server path, a report's prompted parameters,
 * and the valid values of one named report parameter. Each entry point reads the server URL from
 * the data source properties, and the report methods also read the report path from the item
 * parameters, failing at once through the error handler when either is empty. They then resolve
 * credentials through getTDLAuthenticationCredentials and, inside that callback, build a request
 * and hand it to executeReq, with results arriving later through success and error blocks. Each
 * capture class holds the arguments that the anonymous callbacks read. Valid values need two
 * requests in order: load the report to get an execution id and parameter metadata, then set the
 * execution parameters from that success callback and read the values from its response.
 */
package com.lorvotor.reportplus.datalayer.providers.ssrs;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SSRSListChildrenRequest;
import com.lorvotor.controls.SSRSLoadReportRequest;
import com.lorvotor.controls.SSRSLoadReportResponse;
import com.lorvotor.controls.SSRSParameterTypeEnum;
import com.lorvotor.controls.SSRSReportParameter;
import com.lorvotor.controls.SSRSSetExecutionParametersRequest;
import com.lorvotor.controls.SSRSSetExecutionParametersResponse;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class SSRSMetadataProvider extends SSRSBaseMetadataProvider {
    /**
     * Identifier returned by getProviderId for this provider.
     */
    public static final String ProviderId = "SSRS";

    @Override
    protected String getProviderId() {
        return ProviderId;
    }

    @Override
    protected String getMainProviderIcon() {
        return null;
    }

    /**
     * Resolves credentials and passes them to handler. Credentials already supplied as
     * AuthenticationCredentials are used directly. Otherwise
     * ProvidersHelper.runWithAuthenticationInfo is asked, and its result is checked before it is
     * forwarded, so handlers only ever see AuthenticationCredentials or null.
     */
    public TaskHandle getTDLAuthenticationCredentials(final IDataLayerContext context, final IDataLayerRequestContext requestContext, BaseDataSource ds,AuthenticationInfo currentCredentials, DataLayerAuthenticatedSuccessBlock handler,  DataLayerErrorBlock errorHandler) {
        GetTDLAuthenticationCredentialsCapture captured = new GetTDLAuthenticationCredentialsCapture();
        captured.handler = handler;
        captured.errorHandler = errorHandler;
        
        
        // if we got credentials in the callback call then we use them
        if (currentCredentials != null && currentCredentials instanceof AuthenticationCredentials) {
            // The handler runs synchronously here, and its own returned TaskHandle is dropped in
            // favour of a fresh one.
            captured.handler.invoke(currentCredentials);
            return new TaskHandle();
        }
        
        // Only the error path goes straight to errorHandler; success is filtered by the block
        // below.
        return ProvidersHelper.runWithAuthenticationInfo(context, requestContext, ds, true, new DataLayerAuthenticatedSuccessBlock() {
            
            @Override
            public TaskHandle invoke(AuthenticationInfo authenticationInfo){
                // A null info is let through to the handler unchanged; only a non-null info of
                // another AuthenticationInfo type is rejected.
                if (authenticationInfo != null && !(authenticationInfo instanceof AuthenticationCredentials)) {
                    captured.errorHandler.invoke(new ReportPlusError("Invalid credentials type"));
                    return new TaskHandle();
                }
              
                // Unlike the early path above, the handler's own TaskHandle is returned here.
                return captured.handler.invoke(authenticationInfo);
            }  
         }, captured.errorHandler);
    }
    
     /**
      * Holds the two callbacks so the anonymous success block can reach them after this method
      * returns.
      */
     class GetTDLAuthenticationCredentialsCapture {
        public DataLayerAuthenticatedSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }


    /***
	 * Get list of report paths at that path
	 */
	protected TaskHandle getChildrenForPath(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource ds, final MetadataItem metadataItem, final String path, final DataLayerListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        GetChildrenForPathCapture captured = new GetChildrenForPathCapture();
        captured.path = path;
        captured.handler = handler;
        captured.errorHandler = errorHandler;
        // The server URL is read before credentials are resolved, so the request uses the value at
        // call time; it is not checked for empty in this method.
        captured.baseUrl = (String)ds.getProperties().getObjectValue(EngineConstants.urlPropertyName);

        // Passing null as current credentials always sends resolution through ProvidersHelper.
        return this.getTDLAuthenticationCredentials(context, requestContext, ds, null, new DataLayerAuthenticatedSuccessBlock() {
            public TaskHandle invoke(AuthenticationInfo authenticationInfo) {
                
                TaskHandle taskHandle = new TaskHandle();
                // The cast holds because getTDLAuthenticationCredentials forwards only
                // AuthenticationCredentials or null.
                AuthenticationCredentials credentials = (AuthenticationCredentials)authenticationInfo;
                
				// The boolean argument is fixed to false here, while the report-loading requests
				// below pass the server-version flag in the same position.
				SSRSListChildrenRequest requestChildren = new SSRSListChildrenRequest("request", captured.baseUrl, credentials.getUser(), credentials.getPassword(), credentials.getDomain(), false, new RequestSuccessBlock() {
                    public void invoke(RequestBase r, Object response) {
                        // The response object is cast straight to the metadata list that the
                        // handler expects.
                        captured.handler.invoke((ArrayList<MetadataItem>)response);
                    }
                }, new RequestErrorBlock() {
                    public void invoke(RequestBase r, CloudError error) {
                        captured.errorHandler.invoke(new ReportPlusError(error.getErrorMessage()));
                    }
                });
                requestChildren.setPath(captured.path);
                // Non-recursive, so only the direct children of path are listed.
                requestChildren.setRecursive(false);
                executeReq(requestChildren);
                // This handle is created here and is not given to the request; results reach the
                // caller only through the callbacks.
                return taskHandle;
            }
            
        }, captured.errorHandler);
	}
    
    /**
     * Arguments and server URL captured for the credential and request callbacks of
     * getChildrenForPath.
     */
    class GetChildrenForPathCapture {
        public String path;
        public String baseUrl;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler; 
    }

	/***
	 * Get list of prompted user parameters for a report
	 */
	protected TaskHandle getParametersForReport(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, BaseDataSourceItem dsItem, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        GetParametersForReportCapture captured = new GetParametersForReportCapture();
        captured.ds = ds;
        captured.handler = handler;
        captured.errorHandler = errorHandler;
        
        captured.baseUrl = (String)captured.ds.getProperties().getObjectValue(EngineConstants.urlPropertyName);
		// A missing server URL is reported synchronously and no credentials are requested; the
		// empty TaskHandle tells the caller nothing is pending.
		if (StringHelper.isNullOrEmpty(captured.baseUrl)) {
            captured.errorHandler.invoke(new ReportPlusError("No server was specified for " + captured.ds.getProvider()));
            return new TaskHandle();
        }
        
		// The report path is stored among the item's own parameters under pathPropertyName.
		captured.path = (String)dsItem.getParameters().getObjectValue(EngineConstants.pathPropertyName);
		if (StringHelper.isNullOrEmpty(captured.path)) {
            captured.errorHandler.invoke(new ReportPlusError("No report was specified for " + captured.ds.getProvider()));
            return new TaskHandle();
        }
        
        return this.getTDLAuthenticationCredentials(context, requestContext, captured.ds, null, new DataLayerAuthenticatedSuccessBlock() {
            public TaskHandle invoke(AuthenticationInfo authenticationInfo) {
                TaskHandle taskHandle = new TaskHandle();
              
                AuthenticationCredentials credentials = (AuthenticationCredentials)authenticationInfo;
                // The flag is true only when ServerVersion is present and ends with "2005"; for
                // example "SQL Server 2005" gives true, "2008" gives false and a missing key gives
                // false.
                boolean is2005 = false;
                if (!captured.ds.getProperties().containsKey("ServerVersion")) {
                    is2005 = false;
                }
                else {
                    String serverVersion = (String)captured.ds.getProperties().getObjectValue("ServerVersion");
                    is2005 = NativeStringUtility.endsWith(serverVersion, "2005");
                }
    
				SSRSLoadReportRequest loadReportRequest = new SSRSLoadReportRequest("load", captured.baseUrl, credentials.getUser(), credentials.getPassword(), credentials.getDomain(), is2005, new RequestSuccessBlock() {
                    public void invoke(RequestBase r, Object response) {
                        
                        SSRSLoadReportResponse loadReportResponse = (SSRSLoadReportResponse)response;
                        // Only prompted user parameters, as chosen by SSRSUtility, reach the
                        // handler.
                        ArrayList<SSRSReportParameter> reportParameters = SSRSUtility.getPromptedUserParameters(loadReportResponse.getReportParameters());
                        captured.handler.invoke(reportParameters);
                    }
                }, new RequestErrorBlock() {
                    public void invoke(RequestBase r, CloudError error) {
                        
                        // Falls back to a message built from the native error when the cloud error
                        // carries none.
                        String errorMessage = error.getErrorMessage() == null ? NativeDataLayerUtility.errorMessageFromNativeError(error) : error.getErrorMessage();
                        captured.errorHandler.invoke(new ReportPlusError(errorMessage));
                    }
                });
                // The report path is sent as the report URL of the load request.
                loadReportRequest.setReportUrl(captured.path);
                executeReq(loadReportRequest);
                return taskHandle;
            }
            
        }, captured.errorHandler);
	}
    
    /**
     * Arguments plus the validated URL and path for the callbacks of getParametersForReport.
     */
    class GetParametersForReportCapture {
        public String path;
        public String baseUrl;
        public BaseDataSource ds;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler; 
    }


	/***
	 * Get list of valid values for a parameter
	 */
	 protected TaskHandle getParameterValuesForReport(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, BaseDataSourceItem dsItem, String parameterName, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        GetParameterValuesForReportCapture captured = new GetParameterValuesForReportCapture();
        captured.ds = ds;
        captured.dsItem = dsItem;
        captured.parameterName = parameterName;
        captured.handler = handler;
        captured.errorHandler = errorHandler;
        
        captured.baseUrl = (String)captured.ds.getProperties().getObjectValue(EngineConstants.urlPropertyName);
		if (StringHelper.isNullOrEmpty(captured.baseUrl)){
            captured.errorHandler.invoke(new ReportPlusError("No server was specified for " + captured.ds.getProvider()));
            return new TaskHandle();
        }
        
        captured.path = (String)captured.dsItem.getParameters().getObjectValue(EngineConstants.pathPropertyName);
		if (StringHelper.isNullOrEmpty(captured.path)){
            captured.errorHandler.invoke(new ReportPlusError("No report was specified for " + captured.ds.getProvider()));
            return new TaskHandle();
        }
        
        return this.getTDLAuthenticationCredentials(context, requestContext, captured.ds, null, new DataLayerAuthenticatedSuccessBlock() {
            public TaskHandle invoke(AuthenticationInfo authenticationInfo) {
        
                TaskHandle taskHandle = new TaskHandle();
                // Kept on the capture because the nested set-parameters request, built later in
                // the load callback, needs the same user, password and domain.
                captured.credentials = (AuthenticationCredentials)authenticationInfo;
                
    			boolean is2005 = false;
                if (!captured.ds.getProperties().containsKey("ServerVersion")) {
					is2005 = false;
				}
				else {
                    String serverVersion = (String)captured.ds.getProperties().getObjectValue("ServerVersion");
					is2005 = NativeStringUtility.endsWith(serverVersion, "2005");
                }
                
				SSRSLoadReportRequest loadReportRequest = new SSRSLoadReportRequest("load", captured.baseUrl, captured.credentials.getUser(), captured.credentials.getPassword(), captured.credentials.getDomain(), is2005, new RequestSuccessBlock() {
                    public void invoke(RequestBase r, Object response) {
                    
                        SSRSLoadReportResponse loadReportResponse = (SSRSLoadReportResponse)response;
                        // Keys that describe preview or rendering options rather than report
                        // parameters; they are skipped when item parameters are sent to the
                        // server.
                        String tableIndexParameterName = "Select Table #";
                        String providerMaxRowsParameter = "__provider_maxRows";
                        String renderReportModeParameterName = EngineConstants.renderModePropertyName;
                        // Parameter metadata from the load response, used to look up the type of
                        // each stored item parameter.
                        ArrayList<SSRSReportParameter> reportParameters = SSRSUtility.getPromptedUserParameters(loadReportResponse.getReportParameters());
                        NativeTypedDictionary parametersOriginal = captured.dsItem.getParameters();	
                        ArrayList<String> parametersOriginalKeys = parametersOriginal.getAllKeys();
                        HashMap<String, Object> executionParameters = new HashMap<String, Object>();
                        SSRSSetExecutionParametersRequest executionParametersRequest;
                        // Builds executionParameters from the item's stored values, keeping only
                        // keys that match a prompted report parameter so the value can be
                        // converted to what the server expects.
                        for (int i = 0; i < parametersOriginalKeys.size(); ++i) {
                            String paramKey = parametersOriginalKeys.get(i);
                            Object paramValue = parametersOriginal.getObjectValue(paramKey);
                            // ignore preview/special params
                            if (paramKey.equals(tableIndexParameterName)) continue;
                            if (paramKey.equals(providerMaxRowsParameter)) continue;
                            if (paramKey.equals(renderReportModeParameterName)) continue;
                            if (paramKey.equals(EngineConstants.pathPropertyName)) continue;

                            // find the report parameter and get it's value
                            SSRSReportParameter paramMeta = SSRSUtility.findReportParameter(paramKey, reportParameters);
                            if (paramMeta != null) {
                                // convert the value
                                if ( paramMeta.getParameterType() == SSRSParameterTypeEnum.BOOLEAN ) {
                                    // Boolean parameters are sent as text, so a stored
                                    // Boolean.TRUE becomes "True" and Boolean.FALSE becomes
                                    // "False"; the stored value must be a Boolean for this cast.
                                    executionParameters.put( paramKey, ( (Boolean)paramValue ).booleanValue() ? "True" : "False" );
                                } else {
                                    executionParameters.put( paramKey, paramValue );
                                }
                            }
                        }
                        // Built inside the load success block, so it is sent only after the load
                        // succeeds and its execution id is known.
                        executionParametersRequest = new SSRSSetExecutionParametersRequest("parameters",
                                captured.baseUrl, captured.credentials.getUser(), captured.credentials.getPassword(), captured.credentials.getDomain(), new RequestSuccessBlock() {
                            public void invoke(RequestBase r, Object response) {
                                    SSRSSetExecutionParametersResponse setExecutionParametersResponse = (SSRSSetExecutionParametersResponse)(response);
                                    ArrayList<SSRSReportParameter> setExecutionParameters = SSRSUtility.getPromptedUserParameters(setExecutionParametersResponse.getReportParameters());
                                    // Looks for parameterName among the prompted parameters in the
                                    // set-parameters response; the first match's valid values go
                                    // to the handler and the search stops.
                                    for ( int i1 = 0; i1 < setExecutionParameters.size(); ++i1 ) {
                                        SSRSReportParameter executionReportParameter = setExecutionParameters.get(i1);
                                        if (executionReportParameter.getName().equals(captured.parameterName)) {
                                            captured.handler.invoke(executionReportParameter.getValidValues());
                                            return;
                                        }
                                    }
                                    // When no prompted parameter has that name, the handler still
                                    // gets an empty list rather than an error.
                                    captured.handler.invoke(new ArrayList<>());
                                }
                            }, new RequestErrorBlock() {
                                public void invoke(RequestBase r, CloudError error) {
                                    captured.errorHandler.invoke(new ReportPlusError(error.getErrorMessage()));
                                }
                            });
                            // The execution id from the load response ties this request to the
                            // report session the load opened, so values can depend on the
                            // parameters set here.
                            executionParametersRequest.setExecutionId(loadReportResponse.getExecutionId());
                            executionParametersRequest.setReportUrl(captured.path);

                            // Every item parameter except the preview ones, render mode and path is
                            // copied into the request, converted where it matched a report
                            // parameter and as stored otherwise. The keys list is indexed up to
                            // getCount, so it must hold at least that many entries.
                            ArrayList<String> paramKeys = captured.dsItem.getParameters().getAllKeys();
                            int dsItemParametersCount = captured.dsItem.getParameters().getCount();
                            for (int i3 = 0; i3 < dsItemParametersCount; i3++) {
                                String paramKey = paramKeys.get(i3);
                                if (paramKey.equals(EngineConstants.renderModePropertyName))
                                    continue;
                                if (paramKey.equals(EngineConstants.pathPropertyName))
                                    continue;
                                if (paramKey.equals(tableIndexParameterName) || paramKey.equals(providerMaxRowsParameter))
                                    continue;

                                executionParametersRequest.getReportParameters().put(paramKey, executionParameters.containsKey(paramKey) ? executionParameters.get(paramKey) : captured.dsItem.getParameters().getObjectValue(paramKey));
                            }
                            // Either the success or the error block of this request ends the whole
                            // operation.
                            executeReq(executionParametersRequest);
                        }
                    }, new RequestErrorBlock() {
                        public void invoke(RequestBase r, CloudError error) {
                            // Same fallback as for the load error: the native error's message is
                            // used when the cloud error has none.
                            String errorMessage = error.getErrorMessage() == null ? NativeDataLayerUtility.errorMessageFromNativeError(error) : error.getErrorMessage();
                            captured.errorHandler.invoke(new ReportPlusError(errorMessage));
                        }
                    });
                // The load request starts the chain; everything after this runs in its callbacks.
                loadReportRequest.setReportUrl(captured.path);

                executeReq(loadReportRequest);

                // As in the other methods, this handle is not linked to either request.
                return taskHandle;
                }
        }, captured.errorHandler);
    }
    
    /**
     * State shared by the load and set-parameters callbacks of getParameterValuesForReport;
     * credentials is filled in only once authentication succeeds.
     */
    class GetParameterValuesForReportCapture {
        public BaseDataSource ds;
        public BaseDataSourceItem dsItem;
        public String parameterName;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
        public String baseUrl;
        public String path;
        public AuthenticationCredentials credentials;
    }
}

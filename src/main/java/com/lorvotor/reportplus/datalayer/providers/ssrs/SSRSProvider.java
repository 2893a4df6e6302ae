/*
 * Gets report output from a reporting server as a file stream, either as CSV that CsvParser turns
 * into tabular rows or as a PDF asset. renderReport drives every server exchange as a chain of
 * callbacks: it resolves credentials, loads the report to obtain an execution id, sets typed
 * execution parameters, renders, saves the rendered text to a temp file and hands a streamable
 * resource to the caller. Each public entry point copies its arguments into a small state object
 * that the nested anonymous callbacks share, and each later step reads values the earlier steps
 * stored there. Items in the older model are migrated in place before their path is read. Error
 * text that holds a SOAP fault is reduced to the fault message before it reaches the caller.
 */
package com.lorvotor.reportplus.datalayer.providers.ssrs;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.DateUtility;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.NativeXmlElementProxy;
import com.lorvotor.controls.NativeXmlProxy;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SSRSListChildrenRequest;
import com.lorvotor.controls.SSRSLoadReportRequest;
import com.lorvotor.controls.SSRSLoadReportResponse;
import com.lorvotor.controls.SSRSParameterTypeEnum;
import com.lorvotor.controls.SSRSRenderRequest;
import com.lorvotor.controls.SSRSReportParameter;
import com.lorvotor.controls.SSRSSetExecutionParametersRequest;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceInfoSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLocation;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IResourceProvider;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderResourceInfoRequest;
import com.lorvotor.reportplus.datalayer.ProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ResourceInfo;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseDataProvider;
import com.lorvotor.reportplus.datalayer.providers.csv.CsvParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class SSRSProvider extends BaseDataProvider implements IResourceProvider {
    /**
     * Shared by all instances; written to only when verifyConnection fails to obtain credentials.
     */
    private static ILogger logger = LoggerFactory.getInstance().getLogger("SSRSProvider");
    /**
     * Registry key taken from ProviderKeys, kept separate from the display-style identifier
     * returned by getProviderId.
     */
    public String getProviderKey() { return ProviderKeys.ssrsProviderKey; }

    /**
     * Builds a unique local file name from the last "/" segment of the report path, e.g.
     * "/Finance/Budget" with "pdf" gives "Budget-<uuid>.pdf". Each call draws a fresh uuid, so the
     * names produced at different call sites for the same report are not equal.
     */
    private String fileNameFromPath(String pathString, String fileExtension) {
        String[] paths = NativeStringUtility.split(pathString, "/");
        return paths[paths.length - 1] + "-" + NativeDataLayerUtility.newUuid() + "." + fileExtension;
    }

    /**
     * No modification time comes from the server, so the moment of the call is recorded as the
     * last-modified time.
     */
    private ResourceInfo resourceInfoForPath(String fileName, String contentType) {
        ResourceInfo resourceInfo = new ResourceInfo();
        resourceInfo.setContentType(contentType);
        resourceInfo.setFileName(fileName);
        resourceInfo.setLastModifiedOn(NativeDateUtility.now());

        return resourceInfo;
    }

    /**
     * Migrates an older data source item in place. The path moves from properties to parameters,
     * and a "Report" render mode turns the item into a PDF asset with no tabular data. Callers run
     * it before reading the path from parameters.
     */
    private void supportOldModel(BaseDataSourceItem dataSourceItem) {
        Object renderModeProperty =  dataSourceItem.getParameters()
                .getObjectValue(EngineConstants.renderModePropertyName);
        // The render mode is read before any property is moved, and the comparison is exact, so
        // "report" in another case does not count as report mode.
        boolean isReport = renderModeProperty != null && renderModeProperty.equals("Report");

        //1.1 report path is a data source property
        if(dataSourceItem.getProperties().containsKey(EngineConstants.pathPropertyName)) {
            // Copies the path and then removes the source key, so a second call finds no key and
            // leaves the parameters alone. An existing path parameter is overwritten by the
            // property value.
            dataSourceItem.getParameters().setObjectValue(EngineConstants.pathPropertyName, (String) dataSourceItem.getProperties().getObjectValue(EngineConstants.pathPropertyName));
            dataSourceItem.getProperties().removeKey(EngineConstants.pathPropertyName);
        }

        //1.2 rendering mode is an asset static mode for reports
        //  -1.2.1 report asset, nonimage PDF
        //  -1.2.2 report data, not available
        if(isReport) {
            // These settings make the item a non-image PDF asset. loadResource renders it as "pdf"
            // through renderReport.
            dataSourceItem.getProperties().setBoolValue(EngineConstants.isAssetPropertyName, true);
            dataSourceItem.getProperties().setBoolValue(EngineConstants.isImagePropertyName, false);
            dataSourceItem.getProperties().setObjectValue(EngineConstants.fileTypePropertyName, "PDF");
            dataSourceItem.setHasAsset(true);
            dataSourceItem.setHasTabularData(false);
        }
    }

    /**
     * A new metadata provider object is created on every call; none is cached.
     */
    public IMetadataProvider getMetadataProvider() {
        return new SSRSMetadataProvider();
    }

    public String getProviderId() {
        return "SSRS";
    }

    /**
     * The four capability checks all return false because columns, filters and distinct values
     * come from the report definition. loadDistinctValues reports an error if it is called anyway.
     */
    public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem) { return false; }

    public boolean isDistinctSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field) { return false; }

    public boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource ds, BaseDataSourceItem dsItem) {return false;}

    public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter) {
        return false;
    }

    /**
     * Holds the loadData arguments so the anonymous render callbacks can read them after loadData
     * has returned.
     */
    class LoadDataState {
        public IDataLayerContext context;
        public ProviderDataRequest request;
        public IDataLoader loader;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    public TaskHandle loadData (final IDataLayerContext context, final ProviderDataRequest request, final IDataLoader loader, final DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final LoadDataState closure = new LoadDataState();
        closure.context = context;
        closure.request = request;
        closure.loader = loader;
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        TaskHandle task = new TaskHandle();

        // Both preconditions are checked before request and its data source item are dereferenced
        // below.
        NativeDataLayerUtility.assertTrue(closure.request != null, "Null request");
        NativeDataLayerUtility.assertTrue(closure.request.getDataSourceItem() != null, "No data source item specified");

        // The path is read from parameters first and then from properties, because
        // supportOldModel, which moves it, runs only later inside renderReport.
        String path = (String)closure.request.getDataSourceItem()
                .getParameters().getObjectValue(EngineConstants.pathPropertyName);
        if(StringHelper.isNullOrEmpty(path)) {
            path = (String)closure.request.getDataSourceItem()
                    .getProperties().getObjectValue(EngineConstants.pathPropertyName);
        }
        if (StringHelper.isNullOrEmpty(path)) {
            // Missing path: the error handler runs synchronously and a fresh, unconnected
            // TaskHandle is returned.
            closure.errorHandler.invoke(new ReportPlusError("No report was specified for " + closure.request.getDataSource().getProvider()));
            return new TaskHandle();
        }

        // Tabular data is fetched by rendering the report as CSV. On success, the caller's loader
        // and handlers go to CsvParser, so parsed rows reach the caller's success block directly.
        TaskHandle loadTask = renderReport(closure.context, closure.request.getRequestContext(),
                closure.request.getDataSource(), closure.request.getDataSourceItem(), "csv",
                new DataLayerResourceSuccessBlock() {
                    @Override
                    public void invoke(ResourceInfo resourceInfo, NativeStreamableResource renderStream) {
                        CsvParser csvparser = new CsvParser();
                        csvparser.loadData(closure.context, closure.request, renderStream, closure.loader, closure.handler, closure.errorHandler);
                    }
                }, new DataLayerErrorBlock() {
                    @Override
                    public void invoke(ReportPlusError nativeError) {
                        // A null message falls back to a text derived from the error object.
                        // processSoapError then leaves plain text unchanged because it has no
                        // ":Fault>", so messages that renderReport already processed pass through
                        // intact.
                        String errorMessage = nativeError.getErrorMessage() == null ? NativeDataLayerUtility.errorMessageFromNativeError(nativeError) : nativeError.getErrorMessage();
                        closure.errorHandler.invoke(new ReportPlusError(processSoapError(errorMessage)));
                    }
                });

        // The handle comes from renderReport, which returns the handle from the credential helper
        // or a fresh one on early errors.
        return loadTask;
    }

    public TaskHandle loadDistinctValues (IDataLayerContext context, ProviderFieldDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // The error is reported synchronously, before the empty handle is returned.
        errorHandler.invoke(new ReportPlusError("SSRS does not support filtering or distinct values, as they are defined in the report definition."));
        return new TaskHandle();
    }

    /**
     * Shared by the credential callback and the list-children callbacks. authTask is the handle
     * given back to the credential helper once the request has been started.
     */
    class VerifyConnectionState {
        public TaskHandle authTask;
        public ProviderVerifyConnectionRequest request;
        DataLayerSuccessBlock handler;
        DataLayerErrorBlock errorHandler;
    }
    /**
     * Checks a connection by resolving credentials and then listing the server's root folder. A
     * successful listing is treated as a working connection whatever it contains.
     */
    public TaskHandle verifyConnection (IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final VerifyConnectionState closure = new VerifyConnectionState();
        closure.request = request;
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        closure.authTask = new TaskHandle();
        return SSRSUtility.getTDLAuthenticationCredentials(context, closure.request.getContext(), closure.request.getDataSource(), closure.request.getAuthenticationInfo(), new DataLayerAuthenticatedSuccessBlock() {
            @Override
            public TaskHandle invoke(AuthenticationInfo _authenticationInfo) {
                final AuthenticationCredentials credentials = (AuthenticationCredentials) _authenticationInfo;

                //verify connection from list children
                String baseUrl = (String)closure.request.getDataSource().getProperties().getObjectValue(EngineConstants.urlPropertyName);
                SSRSListChildrenRequest requestChildren = new SSRSListChildrenRequest("request", baseUrl,
                        credentials.getUser(), credentials.getPassword(), credentials.getDomain(), false,
                        new RequestSuccessBlock() {
                            @Override
                            public void invoke(RequestBase requestBase, Object response) {
                                // The response is discarded; only the fact that an authenticated
                                // call succeeded matters.
                                closure.handler.invoke();
                            }
                        }, new RequestErrorBlock() {
                            @Override
                            public void invoke(RequestBase requestBase, CloudError nativeError) {
                                // Server errors are passed on as their raw message, without the
                                // SOAP fault extraction used by the render paths.
                                closure.errorHandler.invoke(new ReportPlusError(nativeError.getErrorMessage()));
                            }
                        });
                // Listing only the root without recursion keeps the check to a single shallow
                // call.
                requestChildren.setPath("/");
                requestChildren.setRecursive(false);
                executeReq(requestChildren);
                return closure.authTask;
            }
        }, new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError nativeError) {
                // Credential failures are logged and then forwarded unchanged.
                logger.info("Verify connection error: {}", nativeError);
                closure.errorHandler.invoke(nativeError);
            }
        });
    }
    /**
     * State shared across the nested render callbacks. credentials is set after authentication and
     * loadReportResponse after the load step, and the later steps read both to build their
     * requests.
     */
    class RenderReportState {
        TaskHandle downloadTask;
        BaseDataSource dataSource;
        BaseDataSourceItem dataSourceItem;
        String format;
        DataLayerResourceSuccessBlock handler;
        DataLayerErrorBlock errorHandler;
        String path;
        String mimeType;
        String baseUrl;
        AuthenticationCredentials credentials;
        SSRSLoadReportResponse loadReportResponse;
    }
    /**
     * The order is fixed: credentials, then LoadReport for an execution id, then
     * SetExecutionParameters, then Render, because each step needs the execution id or credentials
     * from the step before. Nothing is returned to the handler until the rendered file is saved.
     */
    public TaskHandle renderReport(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource dataSource, final BaseDataSourceItem dataSourceItem, String format, final DataLayerResourceSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final RenderReportState closure = new RenderReportState();
        closure.dataSource = dataSource;
        closure.dataSourceItem = dataSourceItem;
        closure.format = format;
        closure.handler = handler;
        closure.errorHandler = errorHandler;

        // Must run before the path lookup below, because older items keep the path in properties.
        supportOldModel(closure.dataSourceItem);

        // Unlike loadData, this reads parameters only, relying on the migration above to have
        // moved any property path.
        closure.path = (String)closure.dataSourceItem.getParameters().getObjectValue(EngineConstants.pathPropertyName);
        if (StringHelper.isNullOrEmpty(closure.path)) {
            closure.errorHandler.invoke(new ReportPlusError("No report was specified for " + closure.dataSource.getProvider()));
            return new TaskHandle();
        }

        // This handle is returned only on the missing-server path below; later steps use
        // downloadTask.
        TaskHandle task = new TaskHandle();
        closure.downloadTask = new TaskHandle();
        String fileName = fileNameFromPath(closure.path, closure.format);
        // Only "pdf" in any letter case selects application/pdf; "csv" and any other format get
        // text/csv. For example, "PDF" is lowered to "pdf" and yields application/pdf.
        closure.mimeType = "text/csv"; if (StringHelper.toLowerCaseInvariant(closure.format).equals("pdf")) closure.mimeType = "application/pdf";
        //resource info to be returned for rendered report if necessary
        ResourceInfo resourceInfo = resourceInfoForPath(fileName, closure.mimeType);

        // A server URL is required before any request is built; without one the error is reported
        // synchronously.
        closure.baseUrl = (String)closure.dataSource.getProperties().getObjectValue(EngineConstants.urlPropertyName);
        if (StringHelper.isNullOrEmpty(closure.baseUrl)) {
            closure.errorHandler.invoke(new ReportPlusError("No server was specified for " + closure.dataSource.getProvider()));
            return task;
        }

        // Passes null where verifyConnection passes the request's authentication info.
        return SSRSUtility.getTDLAuthenticationCredentials(context, requestContext, closure.dataSource, null,
                new DataLayerAuthenticatedSuccessBlock() {
                    @Override
                    public TaskHandle invoke(AuthenticationInfo authenticationInfo) {
                        // Stored so all three later requests use the same user, password and
                        // domain.
                        closure.credentials = (AuthenticationCredentials) authenticationInfo;

                        //is this an old SSRS 2005 server?
                        boolean is2005;
                        // A missing "ServerVersion" property means not 2005; otherwise the flag is
                        // true only when the value ends with "2005", so a value ending in "2008"
                        // gives false.
                        if (!closure.dataSource.getProperties().containsKey("ServerVersion")) {
                            is2005 = false;
                        } else {
                            String serverVersion = (String) closure.dataSource.getProperties().getObjectValue("ServerVersion");
                            is2005 = NativeStringUtility.endsWith(serverVersion, "2005");
                        }

                        SSRSLoadReportRequest loadReportRequest = new SSRSLoadReportRequest("load", closure.baseUrl,
                                closure.credentials.getUser(), closure.credentials.getPassword(), closure.credentials.getDomain(), is2005,
                                new RequestSuccessBlock() {
                                    @Override
                                    public void invoke(RequestBase requestBase, Object response) {
                                        // Kept so the parameter and render steps can reuse its
                                        // execution id.
                                        closure.loadReportResponse = (SSRSLoadReportResponse) response;

                                        //filter out only the user input report parameters
                                        String tableIndexParameterName = "Select Table #";
                                        String providerMaxRowsParameter = "__provider_maxRows";
                                        String renderReportModeParameterName = EngineConstants.renderModePropertyName;

                                        // Only the prompted user parameters from the loaded report
                                        // supply type information for the conversion loop.
                                        ArrayList reportParameters = SSRSUtility.getPromptedUserParameters(
                                                closure.loadReportResponse.getReportParameters());

                                        //provide parameters for the SetExecutionParameters step
                                        //as declared in Data Source Item
                                        NativeTypedDictionary parametersOriginal = closure.dataSourceItem.getParameters();
                                        // First pass: builds executionParameters, which maps each
                                        // item parameter that matches a prompted report parameter
                                        // to a value formatted for that parameter's type.
                                        ArrayList<String> parametersOriginalKeys = parametersOriginal.getAllKeys();
                                        HashMap executionParameters = new HashMap();
                                        for (int i = 0; i < parametersOriginalKeys.size(); i++) {
                                            String paramKey = parametersOriginalKeys.get(i);
                                            Object paramValue = parametersOriginal.getObjectValue(paramKey);
                                            //discard certain legacy parameters, not send to SSRS
                                            if (paramKey.equals(tableIndexParameterName) ||
                                                    paramKey.equals(providerMaxRowsParameter) ||
                                                    paramKey.equals(renderReportModeParameterName)) {
                                                continue;
                                            }

                                            //put report parameters in the right format, based on their type
                                            SSRSReportParameter paramMeta = SSRSUtility.findReportParameter(paramKey,
                                                    reportParameters);
                                            if (paramMeta != null) {
                                                // Booleans become the strings "True" or "False". A
                                                // value that toInt maps to 1 gives "True"; any other
                                                // result, including its default of 0, gives "False".
                                                if (paramMeta.getParameterType() == SSRSParameterTypeEnum.BOOLEAN) {
                                                    executionParameters.put(paramKey,
                                                            NativeDataLayerUtility.toInt(paramValue, 0) == 1 ? "True" : "False");
                                                } else if (paramMeta.getParameterType() == SSRSParameterTypeEnum.INTEGER) {
                                                    // Integers are converted with a default of 0 when
                                                    // toInt cannot produce a number.
                                                    executionParameters.put(paramKey,
                                                            NativeDataLayerUtility.toInt(paramValue, 0));
                                                } else if (paramMeta.getParameterType() == SSRSParameterTypeEnum.DATETIME) {
                                                    // The stored value must be a Calendar or the cast
                                                    // throws ClassCastException. It is sent as a
                                                    // zero-padded month/day/four-digit-year string.
                                                    executionParameters.put(paramKey, DateUtility.getStringForLocalDate(
                                                            (Calendar) paramValue, "MM/dd/yyyy"));
                                                } else {
                                                    // Other parameter types are passed through
                                                    // unchanged.
                                                    executionParameters.put(paramKey, paramValue);
                                                }
                                            }
                                        }

                                        // Second step: sets parameters on the execution created by
                                        // LoadReport; its success callback starts the render.
                                        SSRSSetExecutionParametersRequest executionParametersRequest = new SSRSSetExecutionParametersRequest(
                                                "parameters", closure.baseUrl,
                                                closure.credentials.getUser(), closure.credentials.getPassword(), closure.credentials.getDomain(),
                                                new RequestSuccessBlock() {
                                                    @Override
                                                    public void invoke(RequestBase requestBase, Object response) {
                                                        // Third step: renders the report in the requested
                                                        // format under the same execution.
                                                        SSRSRenderRequest renderRequest = new SSRSRenderRequest("render", closure.baseUrl,
                                                                closure.credentials.getUser(), closure.credentials.getPassword(), closure.credentials.getDomain(),
                                                                new RequestSuccessBlock() {
                                                                    @Override
                                                                    public void invoke(RequestBase requestBase, Object response) {
                                                                        // The rendered content is the text of the returned
                                                                        // XML element, which is written to a temp file
                                                                        // below.
                                                                        NativeXmlElementProxy encodedElement = (NativeXmlElementProxy) response;
                                                                        // A new uuid-based name is generated here, separate
                                                                        // from the one given to the render request.
                                                                        String tempFilePath = fileNameFromPath(closure.path, closure.format);
                                                                        if(tempFilePath == null) {
                                                                            closure.errorHandler.invoke(new ReportPlusError("Unable to generate the temp file path"));
                                                                            return;
                                                                        }
                                                                        // saveTempFile receives the error handler. A null
                                                                        // result ends the chain here without calling either
                                                                        // handler directly.
                                                                        String filePath = NativeDataLayerUtility.saveTempFile(tempFilePath,
                                                                                encodedElement.getElementText(), true, closure.errorHandler);
                                                                        if(filePath == null) {
                                                                            return;
                                                                        }

                                                                        // The file name in this ResourceInfo is the saved
                                                                        // file's path returned by saveTempFile, not the
                                                                        // generated short name.
                                                                        ResourceInfo resInfo = new ResourceInfo();
                                                                        resInfo.setContentType(closure.mimeType);
                                                                        resInfo.setFileName(filePath);
                                                                        resInfo.setLastModifiedOn(NativeDateUtility.now());
                                                                        // If no stream can be created, the success handler
                                                                        // is not called; the error handler was handed to
                                                                        // create.
                                                                        NativeStreamableResource streamableResource = NativeStreamableResource.create(filePath, true, closure.errorHandler);
                                                                        if (streamableResource != null) {
                                                                            closure.handler.invoke(resInfo, streamableResource);
                                                                        }
                                                                    }

                                                                },
                                                                new RequestErrorBlock() {
                                                                    @Override
                                                                    public void invoke(RequestBase requestBase, CloudError nativeError) {
                                                                        closure.errorHandler.invoke(new ReportPlusError(nativeError.getErrorMessage()));
                                                                    }
                                                                });
                                                        // The execution id ties this render to the session
                                                        // created by LoadReport. The format is sent
                                                        // upper-cased, so "csv" becomes "CSV".
                                                        renderRequest.setExecutionId(closure.loadReportResponse.getExecutionId());
                                                        renderRequest.setRenderFileName(fileNameFromPath(closure.path, closure.format));
                                                        renderRequest.setRenderFormat(StringHelper.toUpperCaseInvariant(closure.format));
                                                        executeReq(renderRequest);
                                                    }
                                                },
                                                new RequestErrorBlock() {
                                                    @Override
                                                    public void invoke(RequestBase requestBase, CloudError nativeError) {
                                                        closure.errorHandler.invoke(new ReportPlusError(nativeError.getErrorMessage()));
                                                    }
                                                });
                                        // The parameter request targets the loaded execution and
                                        // the report path.
                                        executionParametersRequest.setExecutionId(closure.loadReportResponse.getExecutionId());
                                        executionParametersRequest.setReportUrl(closure.path);
                                        //copy parameters
                                        ArrayList<String> paramKeys = closure.dataSourceItem.getParameters().getAllKeys();
                                        int dsItemParametersCount = closure.dataSourceItem.getParameters().getCount();
                                        for (int i = 0; i < dsItemParametersCount; i++) {
                                            String key = paramKeys.get(i);
                                            if (key.equals(EngineConstants.renderModePropertyName) ||
                                                    key.equals(EngineConstants.pathPropertyName) ||
                                                    key.equals(tableIndexParameterName) ||
                                                    key.equals(providerMaxRowsParameter)) {
                                                continue;
                                            }

                                            if (executionParameters.containsKey(key)) {
                                                executionParametersRequest.getReportParameters().put(key, executionParameters.get(key));
                                            } else {
                                                executionParametersRequest.getReportParameters().put(key, closure.dataSourceItem.getParameters().getObjectValue(key));
                                            }
                                        }
                                        // Sending this request starts the render step in its
                                        // success callback.
                                        executeReq(executionParametersRequest);
                                    }
                                },
                                new RequestErrorBlock() {
                                    @Override
                                    public void invoke(RequestBase requestBase, CloudError nativeError) {
                                        // Unlike the wrapper callbacks in loadData and
                                        // loadResource, an empty message here also falls back to a
                                        // text derived from the error object.
                                        String errorMessage = StringHelper.isNullOrEmpty(nativeError.getErrorMessage()) ? NativeDataLayerUtility.errorMessageFromNativeError(nativeError) : nativeError.getErrorMessage();
                                        closure.errorHandler.invoke(new ReportPlusError(processSoapError(errorMessage)));
                                    }
                                });
                        // First step request: loads the report at the stored path; everything
                        // after it runs in its callbacks.
                        loadReportRequest.setReportUrl(closure.path);
                        executeReq(loadReportRequest);
                        // downloadTask goes back to the credential helper as the handle for this
                        // chain.
                        return closure.downloadTask;
                    }
                },
                closure.errorHandler);
    }
    /**
     * Answers synchronously without contacting the server. It reports a PDF resource whose name is
     * derived from the report path and whose timestamp is the current time, invokes the handler
     * before returning, and returns a fresh handle.
     */
    public TaskHandle getResourceInfo(IDataLayerContext context, ProviderResourceInfoRequest request, DataLayerResourceInfoSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        DataLocation location = request.getLocation();
        NativeDataLayerUtility.assertTrue(location.getDataSourceItem() != null, "No data source item specified");

        // The migration runs before the path lookup so that older items that keep the path in
        // properties still resolve.
        supportOldModel(location.getDataSourceItem());

        String pathString = (String)location.getDataSourceItem().getParameters().getObjectValue(EngineConstants.pathPropertyName);
        if (StringHelper.isNullOrEmpty(pathString)) {
            errorHandler.invoke(new ReportPlusError("No report was specified for " + location.getDataSource().getProvider()));
            return new TaskHandle();
        }

        // The name gets a fresh uuid, so it will not match the temp file name used when
        // loadResource renders the same report.
        pathString = fileNameFromPath(pathString, "pdf");

        handler.invoke(resourceInfoForPath(pathString, "application/pdf"));

        return new TaskHandle();
    }

    /**
     * Holds the caller's handlers for the anonymous wrappers in loadResource.
     */
    class LoadResourceState {
        DataLayerResourceSuccessBlock handler;
        DataLayerErrorBlock errorHandler;
    }
    /**
     * Renders the report as PDF and passes the saved file straight to the caller, with the error
     * text normalised on the way.
     */
    public TaskHandle loadResource(final IDataLayerContext context, final ProviderResourceRequest request, final DataLayerResourceSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final LoadResourceState closure = new LoadResourceState();
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        NativeDataLayerUtility.assertTrue(request != null, "Null request");
        NativeDataLayerUtility.assertTrue(request.getDataSourceItem() != null, "No data source item specified");

        return renderReport(context, request.getRequestContext(), request.getDataSource(), request.getDataSourceItem(), "pdf",
                new DataLayerResourceSuccessBlock() {
                    @Override
                    public void invoke(ResourceInfo resourceInfo, NativeStreamableResource renderStream) {
                        // Forwards the saved file's ResourceInfo and stream as renderReport built
                        // them.
                        closure.handler.invoke(resourceInfo, renderStream);
                    }
                },
                new DataLayerErrorBlock() {
                    @Override
                    public void invoke(ReportPlusError nativeError) {
                        // Only a null message falls back to the derived text; an empty one is kept
                        // and passed to processSoapError.
                        String errorMessage = nativeError.getErrorMessage() == null ? NativeDataLayerUtility.errorMessageFromNativeError(nativeError) : nativeError.getErrorMessage();
                        closure.errorHandler.invoke(new ReportPlusError(processSoapError(errorMessage)));
                    }
                });
    }

    /**
     * Extracts readable text from a SOAP fault. If the message contains ":Fault>", the first
     * "Message" element is used, or else the first "faultstring" element. A fault holding
     * "<faultstring>Access denied</faultstring>" gives "Access denied". Null, non-fault text, or a
     * fault with no non-empty text comes back unchanged.
     */
    private static String processSoapError(String errorMessage) {
        if (errorMessage != null && NativeStringUtility.contains(errorMessage, ":Fault>")) {//is this a soap fault?
            NativeXmlProxy xmlProxy = new NativeXmlProxy(errorMessage);
            ArrayList messages = xmlProxy.findElementTextByName("Message");
            // Falls back to the SOAP 1.1 element only when no "Message" element text was found.
            if(messages == null || messages.size() == 0) {
                messages = xmlProxy.findElementTextByName("faultstring");//soap 1.1
            }
            if(messages != null && messages.size() > 0){
                String faultString = (String)messages.get(0);
                // An empty first match is not used, and the original message is returned instead.
                if(!StringHelper.isNullOrEmpty(faultString)) {
                    return faultString;
                }
            }
        }

        return errorMessage;
    }
}

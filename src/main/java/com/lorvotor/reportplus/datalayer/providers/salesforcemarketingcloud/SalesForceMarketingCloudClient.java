/*
 * Retrieves objects from a SOAP retrieve service and turns the XML replies into table rows.
 * retrieveObject sends one request through SimpleRequestManager and hands back either the parsed
 * XML or an error translated by handleSoapError. loadDataForObject prepares a loader row, then
 * loadPaginatedDataForObject chains one retrieve per page, following the reply's RequestID while
 * the status is MoreDataAvailable. Each page's Results elements go through parseRetrieveResponse
 * and parseObjectData, which fill one shared IDataRow column by column and append it. The loader's
 * finished call and the caller's success handler run only after a page ends with OK, and each
 * page's TaskHandle is nested under the previous page's handle.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorType;
import com.lorvotor.controls.GenericOAuthProvider;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.NativeXmlElementProxy;
import com.lorvotor.controls.NativeXmlProxy;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SalesForceMarketingCloudRetrieveRequest;
import com.lorvotor.controls.SimpleRequestManager;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class SalesForceMarketingCloudClient
{
    private static ILogger logger = LoggerFactory.getInstance().getLogger("SalesForceMarketingCloudClient");
    
    /**
     * Only these two OverallStatus values count as success; any other value in a reply is reported
     * as an error carrying that status text.
     */
    private static String overallStatus_OK = "OK";
    private static String overallStatus_MoreDataAvailable = "MoreDataAvailable";

    /**
     * Starts a retrieve with no account and a null continuation id, the same null continuation id
     * that loadPaginatedDataForObject uses for a first page.
     */
    public TaskHandle retrieveObject(final String contextId, final String dataSourceId, final String objectType, ArrayList objectProperties, final String xmlFilters, AuthenticationToken authToken, final DataLayerObjectSuccessBlock successHandler, final DataLayerErrorBlock errorHandler)
    {
        return this.retrieveObject(contextId, dataSourceId, null, null, objectType, objectProperties, xmlFilters, authToken, successHandler, errorHandler);
    }

    /**
     * Holds the values the anonymous callbacks read; reqKey is filled in only after
     * executeAndManage returns, so the cancel block reads the key when cancel runs rather than
     * when the block is built.
     */
    class RetrieveObjectCapture
    {
        public String reqKey;
        public String contextId;
        public String dataSourceId;
        public DataLayerObjectSuccessBlock successHandler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Builds a retrieve request authorized by an OAuth provider made from authToken, registers it
     * with the request manager for contextId, and returns a handle whose cancel block cancels that
     * request by key. A non-null continueRequestId carries the RequestID of an earlier reply to
     * ask for the following page.
     */
    public TaskHandle retrieveObject(final String contextId, final String dataSourceId, String accountId, String continueRequestId, String objectType, ArrayList objectProperties, String xmlFilters, AuthenticationToken authToken, final DataLayerObjectSuccessBlock successHandler, final DataLayerErrorBlock errorHandler)
    {
        final RetrieveObjectCapture captured = new RetrieveObjectCapture();
        captured.contextId = contextId;
        captured.dataSourceId = dataSourceId;
        captured.successHandler = successHandler;
        captured.errorHandler = errorHandler;
    
        GenericOAuthProvider oauthProvider = ProvidersHelper.createGenericOAuthProvider(captured.contextId, authToken);
        TokenState tokenState = authToken.getTokenState();
        SalesForceMarketingCloudRetrieveRequest request = new SalesForceMarketingCloudRetrieveRequest(accountId, continueRequestId, objectType, objectProperties, xmlFilters, oauthProvider, tokenState, new RequestSuccessBlock()
                {
                public void invoke(RequestBase r, Object response)
                {
                    // The response is cast to NativeXmlProxy unchecked, so success handlers
                    // receive the parsed XML reply.
                    captured.successHandler.invoke((NativeXmlProxy) response);
                }
    
                }
                , new RequestErrorBlock()
                {
                public void invoke(RequestBase r, CloudError error)
                {
                    // Failures go through handleSoapError so authorization problems and SOAP
                    // faults reach errorHandler as ReportPlusError values.
                    SalesForceMarketingCloudClient.this.handleSoapError(r, error, captured.dataSourceId, captured.errorHandler);
                }
    
            });
    
        // executeAndManage returns the key the manager tracks this request by; cancelling later
        // needs the same contextId and this key.
        captured.reqKey = SimpleRequestManager.manager(captured.contextId).executeAndManage(request);
    
        return new TaskHandle(new DataLayerAsyncBlock()
            {
                public void invoke()
                {
                    SimpleRequestManager.manager(captured.contextId).cancelRequest(captured.reqKey);
                }
            }
        );
    }

    /**
     * Turns a CloudError into a ReportPlusError and hands it to errorHandler; each path returns
     * after its single errorHandler call.
     */
    private void handleSoapError(RequestBase request, CloudError error, String dataSourceId, DataLayerErrorBlock errorHandler)
    {
        // Authorization errors return early without being logged, and carry the data source id
        // under ADDITIONAL_INFO_DS_ID.
        if (error.getErrorType() == CloudErrorType.NEEDS_OAUTHORIZE)
        {
            ReportPlusError newError;
            // A message containing invalid_token yields AUTHENTICATION_FAILED, any other
            // authorization error AUTHENTICATION_NOT_CONFIGURED; both share one localized text.
            if (NativeStringUtility.contains(error.getErrorMessage(), "invalid_token"))
            {
                newError = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_FAILED, NativeDataLayerLocalizeUtil.localize("Salesforce_NeedsAuthentication"), null);
            }
            else 
            {
                newError = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_NOT_CONFIGURED, NativeDataLayerLocalizeUtil.localize("Salesforce_NeedsAuthentication"), null);
            }

            newError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dataSourceId);
    
            errorHandler.invoke(newError);
            return;
        }
    
        this.logError(request, error);
    
        // Only a message that begins with an XML declaration is parsed for a SOAP fault; the Fault
        // element is looked up under whatever prefix the document binds to the SOAP envelope
        // namespace, so replies using any prefix are matched.
        if (NativeStringUtility.startsWith(error.getErrorMessage(), "<?xml"))
        {
            NativeXmlProxy xml = new NativeXmlProxy(error.getErrorMessage());
            String soapPrefix = xml.resolvePrefixForNamespace("http://schemas.xmlsoap.org/soap/envelope/");
            NativeXmlElementProxy faultElement = xml.findFirstElementByName(soapPrefix + ":Fault");
    
            if (faultElement != null)
            {
                // For example, a fault with faultcode soap:Client and faultstring Bad filter
                // becomes the message [soap:Client] Bad filter.
                String faultCode = faultElement.findFirstChildByName("faultcode").getElementText();
                String faultString = faultElement.findFirstChildByName("faultstring").getElementText();
    
                errorHandler.invoke(new ReportPlusError("[" + faultCode + "] " + faultString));
                return;
            }
        }
        // Non-XML messages, and XML replies without a Fault element, are passed on as their raw
        // text.
        errorHandler.invoke(new ReportPlusError(error.getErrorMessage()));
    }

    /**
     * Logs the CloudError at info level through the class logger, substituting it into the {}
     * placeholder.
     */
    private void logError(RequestBase request, CloudError error)
    {
        logger.info("Request failed.\nError:\n{}", error);
    }

    /**
     * Keeps the loader and handlers for the completion block that runs after the last page.
     */
    class LoadDataCapture
    {
        public IDataLoader loader;
        public DataLayerSuccessBlock successHandler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Loads every page of objectType into loader and calls successHandler once the loader has
     * finished. prepare must return a row before any request is sent; if it returns null, an empty
     * TaskHandle is returned and neither handler is called here.
     */
    public TaskHandle loadDataForObject(IDataLayerContext context, IDataLayerRequestContext requestContext, final String dataSourceId, String accountId, String objectType, ArrayList objectProperties, ArrayList<TableSchemaColumn> outputSchema, HashMap outputColumnToValueLoaderMap, final String xmlFilters, IDataLoader loader, AuthenticationToken authToken, final DataLayerSuccessBlock successHandler, final DataLayerErrorBlock errorHandler)
    {
        final LoadDataCapture captured = new LoadDataCapture();
        captured.loader = loader;
        captured.successHandler = successHandler;
        captured.errorHandler = errorHandler;
    
        IDataRow dataRow = captured.loader.prepare(outputSchema, context, captured.errorHandler);
        if (dataRow == null)
            return new TaskHandle();
    
        TaskHandle mainTask = new TaskHandle();
        // The first page is requested with a null continuation id; the wrapped success block runs
        // only when a page ends with status OK.
        mainTask.addInternalTask(this.loadPaginatedDataForObject(context, requestContext, dataSourceId, accountId, null, objectType, objectProperties, outputSchema, outputColumnToValueLoaderMap, xmlFilters, dataRow, captured.loader, authToken, new DataLayerSuccessBlock()
                {
                public void invoke()
                {
                    // finished(false, ...) closes the loader; when it returns false the success
                    // handler is skipped, and reporting is left to the loader, which was given
                    // errorHandler.
                    boolean result = captured.loader.finished(false, captured.errorHandler);
                    if (!result)
                        return;
                    captured.successHandler.invoke();
                }
    
            }
            , captured.errorHandler));
    
        return mainTask;
    }

    /**
     * Carries every argument into the page callback so the next page can be requested with
     * identical settings, the same dataRow and the same loader.
     */
    class LoadPaginatedDataCapture
    {
        public TaskHandle mainTask;
        public IDataLayerContext context;
        public IDataLayerRequestContext requestContext;
        public String dataSourceId;
        public String accountId;
        public String objectType;
        public ArrayList objectProperties;
        public ArrayList<TableSchemaColumn> outputSchema;
        public HashMap outputColumnToValueLoaderMap;
        public String xmlFilters;
        public IDataRow dataRow;
        public IDataLoader loader;
        public AuthenticationToken authToken;
        public DataLayerSuccessBlock successHandler;
        public DataLayerErrorBlock errorHandler;    
    }

    /**
     * Requests one page and, from its callback, appends that page's rows and then either recurses
     * with the reply's RequestID or, on status OK, calls successHandler. Each recursive call's
     * handle is added to this call's mainTask, so handles nest one level per page.
     */
    private TaskHandle loadPaginatedDataForObject(IDataLayerContext context, IDataLayerRequestContext requestContext, String dataSourceId, String accountId, String continueRequestId, String objectType, ArrayList objectProperties, ArrayList<TableSchemaColumn> outputSchema, HashMap outputColumnToValueLoaderMap, String xmlFilters, IDataRow dataRow, IDataLoader loader, AuthenticationToken authToken, DataLayerSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
    {
        final LoadPaginatedDataCapture captured = new LoadPaginatedDataCapture();
        
        captured.context = context;
        captured.requestContext = requestContext;
        captured.dataSourceId = dataSourceId;
        captured.accountId = accountId;
        captured.objectType = objectType;
        captured.objectProperties = objectProperties;
        captured.outputSchema = outputSchema;
        captured.outputColumnToValueLoaderMap = outputColumnToValueLoaderMap;
        captured.xmlFilters = xmlFilters;
        captured.dataRow = dataRow;
        captured.loader = loader;
        captured.authToken = authToken;
        captured.successHandler = successHandler;
        captured.errorHandler = errorHandler;
    
        captured.mainTask = new TaskHandle();
    
        // mainTask exists before the request is sent so the callback always has a handle to add
        // the next page's handle to.
        captured.mainTask.addInternalTask(this.retrieveObject(captured.requestContext.getApplicationContextId(), captured.dataSourceId, captured.accountId, continueRequestId, captured.objectType, captured.objectProperties, captured.xmlFilters, captured.authToken,
            new DataLayerObjectSuccessBlock()
            {
                public void invoke(Object xmlObj)
                {
                    NativeXmlProxy xml = (NativeXmlProxy) xmlObj;
                    // The reply must contain an OverallStatus element; its text decides the
                    // outcome.
                    String overallStatus = xml.findFirstElementByName("OverallStatus").getElementText();
    
                    // For any other status the page's rows are not appended and no further page is
                    // requested.
                    if (!overallStatus.equals(SalesForceMarketingCloudClient.overallStatus_OK) && !overallStatus.equals(SalesForceMarketingCloudClient.overallStatus_MoreDataAvailable))
                    {
                        captured.errorHandler.invoke(new ReportPlusError(overallStatus));
                        return;
                    }
    
                    // Rows are appended before the next page is requested, so rows reach the
                    // loader in page order. For example, statuses MoreDataAvailable,
                    // MoreDataAvailable, OK produce three requests, three rounds of appended rows
                    // and one successHandler call.
                    SalesForceMarketingCloudClient.this.parseRetrieveResponse(xml, captured.objectProperties, captured.outputSchema, captured.outputColumnToValueLoaderMap, captured.dataRow, captured.loader, captured.errorHandler);
    
                    if (overallStatus.equals(SalesForceMarketingCloudClient.overallStatus_MoreDataAvailable))
                    {
                        // The reply's RequestID becomes the continueRequestId of the next
                        // retrieve.
                        String nextRequestId = xml.findFirstElementByName("RequestID").getElementText();
                        captured.mainTask.addInternalTask(SalesForceMarketingCloudClient.this.loadPaginatedDataForObject(captured.context, captured.requestContext, captured.dataSourceId, captured.accountId, nextRequestId, captured.objectType, captured.objectProperties, captured.outputSchema, captured.outputColumnToValueLoaderMap, captured.xmlFilters, captured.dataRow, captured.loader, captured.authToken, captured.successHandler, captured.errorHandler));
                    }
                    else 
                    {
                        captured.successHandler.invoke();
                    }
                }
    
            }
            , captured.errorHandler));
    
        return captured.mainTask;
    }

    /**
     * Appends one loader row per Results element in the reply; a reply with no Results elements
     * appends nothing.
     */
    private void parseRetrieveResponse(NativeXmlProxy xml, ArrayList objectProperties, ArrayList<TableSchemaColumn> outputSchema, HashMap outputColumnToValueLoaderMap, IDataRow dataRow, IDataLoader loader, DataLayerErrorBlock errorHandler)
    {
        ArrayList resultsElements = xml.findElementsByName("Results");
        for (int i = 0; i < resultsElements.size(); i++)
        {
            // The single dataRow is refilled for each result and appended right after, before the
            // next result overwrites it.
            this.parseObjectData((NativeXmlElementProxy) resultsElements.get(i), objectProperties, outputSchema, outputColumnToValueLoaderMap, dataRow);
            loader.appendRow(errorHandler);
        }
    }

    /**
     * Fills dataRow from one Results element by asking the value loader mapped to each column's
     * name to load that column at its schema index. Every column in outputSchema needs an entry in
     * outputColumnToValueLoaderMap, otherwise loadValue is called on null.
     */
    private void parseObjectData(NativeXmlElementProxy element, ArrayList objectProperties, ArrayList<TableSchemaColumn> outputSchema, HashMap outputColumnToValueLoaderMap, IDataRow dataRow)
    {
        for (int i = 0; i < outputSchema.size(); i++)
        {
            TableSchemaColumn column = outputSchema.get(i);
            ISMCSoapClientValueLoader valueLoader = (ISMCSoapClientValueLoader) outputColumnToValueLoaderMap.get(column.getName());
            valueLoader.loadValue(element, column, dataRow, i);
        }
    }
}

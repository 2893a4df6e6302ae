/*
 * Sends XMLA requests to SSAS over pooled TCP connections or HTTP SOAP posts, and turns the XML
 * replies into discover rows or client data tables. executeTcpRequest and executeHttpRequest
 * override base-class hooks and pass the raw XML string to their success block;
 * parseDiscoverResult and loadDataTable, also overrides, parse that XML. Both parsers first run
 * validateResponseMessage, which turns a SOAP fault into an exception that the parser's catch
 * block reports through errorHandler. The connection pool is shared state replaced by restart,
 * which the constructor runs, so a started pool exists before any TCP call. loadDataTable builds
 * hierarchy columns from the row axis and one numeric column per column-axis tuple, then fills
 * rows from cells keyed by ordinal.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import com.lorvotor.controls.NTLMAuthenticator;
import com.lorvotor.controls.ObjectForObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchyLevel;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.ClientDataTable;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.HierarchyCell;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.TableCell;
import com.lorvotor.reportplus.datalayer.TableColumn;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.XmlaAxisMember;
import com.lorvotor.reportplus.datalayer.XmlaHierarchyColumn;
import com.lorvotor.reportplus.datalayer.XmlaMeasureColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.ObjectArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.xmla.XmlaMetadata;
import com.lorvotor.reportplus.datalayer.util.ConnectionPool;
import com.lorvotor.reportplus.datalayer.util.ConnectionPoolEntry;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SsasNativeClient extends SsasNativeClientBase implements ISsasNativeClient
{
    /**
     * Replaced on every restart; the TCP request and verifyConnection paths borrow from whichever
     * pool is current when they are called.
     */
    private ConnectionPool connectionPool;
    
    public SsasNativeClient()
    {
        // Running restart here creates and starts the pool, so connectionPool is not null once
        // construction returns.
        this.restart();
    }

    @Override
    public void restart()
    {
        // The old pool is stopped first, and any failure while stopping is swallowed, so a broken
        // pool cannot block creation of the new one.
        if (this.connectionPool != null)
        {
            try
            {
                this.connectionPool.stopPool();
            }
            catch (Throwable e) { }
        }
        
        // The new pool opens connections through SSASTcpConnectionFactory and is started right
        // away, before this method returns.
        this.connectionPool = new ConnectionPool(new SSASTcpConnectionFactory(), "SSAS");
        this.connectionPool.startPool();

        // Cluster resolution is reset in the same call as the pool, so one restart clears both.
        ClusterResolveHelper.restart();
    }

    @Override
    protected TaskHandle executeTcpRequest(IDataLayerContext context,
                                           IDataLayerRequestContext requestContext,
                                           BaseDataSource dataSource,
                                           AuthenticationInfo authenticationInfo,
                                           String message,
                                           DataLayerObjectSuccessBlock handler,
                                           DataLayerErrorBlock errorHandler)
    {
        // Runs synchronously on the calling thread: borrows a pooled connection, sends the XMLA
        // message and passes the reply to handler before the handle is returned.
        final TaskHandle task = new TaskHandle();
        ConnectionPoolEntry poolEntry = connectionPool.getConnectionFromDataSource(context, dataSource, authenticationInfo, errorHandler);
        // A null entry means no connection was obtained; the empty handle is returned and neither
        // block is invoked in this method (errorHandler was handed to the pool).
        if (poolEntry == null)
        {
            return task;
        }

        // The pool is built with SSASTcpConnectionFactory, so its connections are cast to
        // SSASTcpClient.
        SSASTcpClient client = (SSASTcpClient)poolEntry.getConnection();
        try
        {
            String result = client.sendMessage(message);

            // handler is skipped when the handle reports cancellation; the handle is created in
            // this method and is returned only after the send completes.
            if (!task.getIsCancelled())
            {
                handler.invoke(result);
            }
        }
        catch(Exception exc)
        {
            // Any exception from the send is wrapped as an OTHER error with the exception text
            // appended, and handler is not called.
            errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.OTHER, "Unable to run SSAS Discover operation: " + exc, exc));
            return task;
        }
        finally
        {
            // Runs on success, on failure and on the early return, so the borrowed connection goes
            // back to the pool each time.
            this.connectionPool.releaseConnection(poolEntry);
        }

        return task;
    }

    @Override
    protected TaskHandle executeHttpRequest(final IDataLayerContext context,
                                            BaseDataSource dataSource,
                                            final AuthenticationInfo authenticationInfo,
                                            final String soapAction,
                                            final String message,
                                            final DataLayerObjectSuccessBlock handler,
                                            final DataLayerErrorBlock errorHandler)
    {
        String url = (String)dataSource.getProperties().getObjectValue("Url");
        // A null or whitespace-only Url is reported at once and an unconnected handle is returned,
        // without calling the cluster helper.
        if (url == null || url.trim().length() == 0)
        {
            errorHandler.invoke(new ReportPlusError("No URL specified for SSAS"));
            return new TaskHandle();
        }

        // The block expects an ArrayList whose item 0 is the URL to post to and item 1 the value
        // sent as the x-ms-xmlaserver header; it returns the private overload's TaskHandle.
        return ClusterResolveHelper.getHttpExecuteUrl(context, dataSource, new ObjectForObjectBlock()
        {
            @Override
            public Object invoke(Object argsObj)
            {
                ArrayList args = (ArrayList)argsObj;
                return executeHttpRequest(context, (String)args.get(0), authenticationInfo, soapAction, message, (String)args.get(1), handler, errorHandler);
            }
        }, 
        errorHandler);
    }

    /**
     * Enqueues the SOAP POST from a task on the context's executor and returns at once with a
     * handle whose cancel action cancels the HTTP call.
     */
    private TaskHandle executeHttpRequest(final IDataLayerContext context, final String url,
            final AuthenticationInfo authenticationInfo,
            final String soapAction,
            final String message,
            final String azureAnalysisServicesServerName,
            final DataLayerObjectSuccessBlock handler,
            final DataLayerErrorBlock errorHandler)
    {
        // A one-element array lets the async block publish the Call to the cancel block built
        // below; if cancel runs before the call exists, call[0] is still null and nothing is
        // cancelled.
        final Call[] call = new Call[1];

        context.getTaskExecutor().executeAsync(
                new DataLayerAsyncBlock()
                {
                    @Override
                    public void invoke()
                    {
                        try
                        {
                            // A new OkHttpClient is built for every request, with a 30-second
                            // connect timeout and a 120-second read timeout.
                            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                            setAuthenticator(clientBuilder, authenticationInfo);
                            clientBuilder.connectTimeout(30, TimeUnit.SECONDS);
                            clientBuilder.readTimeout(120, TimeUnit.SECONDS);

                            OkHttpClient client = clientBuilder.build();

                            // The SOAP envelope goes out as UTF-8 text/xml, with the SOAPAction
                            // header the caller chose.
                            RequestBody body = RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), message);
                            Request.Builder requestBuilder = new Request.Builder()
                                    .url(url)
                                    .method("POST", body)
                                    .addHeader("SOAPAction", soapAction);

                            
                            // Token authentication adds a bearer Authorization header plus the
                            // resolved server name and capability flags; credential authentication
                            // relies on the NTLM authenticator set above instead.
                            if (authenticationInfo instanceof AuthenticationToken) 
                            {
                                requestBuilder.addHeader("Authorization", "Bearer " + ((AuthenticationToken)authenticationInfo).getTokenState().getToken().getAccessToken())
                                        .addHeader("x-ms-xmlaserver", azureAnalysisServicesServerName)
                                        .addHeader("x-ms-xmlacaps-negotiation-flags", "1,1,1,0,0");
                            }

                            Request request = requestBuilder.build();

                            call[0] = client.newCall(request);
                            // enqueue returns immediately; handler and errorHandler are called
                            // later from OkHttp's callback, not from the executor task.
                            call[0].enqueue(
                                    new Callback()
                                    {
                                        @Override
                                        public void onFailure(Call call, IOException e)
                                        {
                                        	// Network failures carry the exception message
                                        	// followed by the target URL on a new line.
                                        	errorHandler.invoke(ReportPlusError.createError(e, e.getMessage() + NativeDataLayerUtility.platformNewLine() + "URL: " + url));
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException
                                        {
                                            String bodyStr;
                                            // The body is read fully and closed before the status
                                            // check, so error responses can include the server's
                                            // text in the message.
                                            try (ResponseBody body = response.body())
                                            {
                                                bodyStr = body.string();
                                            }

                                            // Any final status of 300 or above goes to
                                            // errorHandler with the code and body; below 300 the
                                            // raw body is the success result.
                                            if (response.code() >= 300)
                                            {
                                                errorHandler.invoke(new ReportPlusError("Failed, status code " + response.code() + ". Error Message " + bodyStr));
                                            }
                                            else
                                            {
                                                handler.invoke(bodyStr);
                                            }

                                        }
                                    }
                            );
                        }
                        catch (Exception exc)
                        {
                        	// Exceptions while building or enqueuing the request, such as an
                        	// invalid URL, are reported with the URL appended.
                        	errorHandler.invoke(ReportPlusError.createError(exc, exc.getMessage() + NativeDataLayerUtility.platformNewLine() + "URL: " + url));
                        }
                    }
                },
                errorHandler
        );

        // The handle can be returned before the executor block has run, which is why the cancel
        // action reads call[0] only when invoked.
        return new TaskHandle(
                new DataLayerAsyncBlock()
                {
                    @Override
                    public void invoke()
                    {
                        if (call[0] != null)
                        {
                            call[0].cancel();
                        }
                    }
                }
        );
    }

    /**
     * Only AuthenticationCredentials add an authenticator, built from user, password and domain;
     * other authentication types leave the builder unchanged.
     */
    private static void setAuthenticator(OkHttpClient.Builder clientBuilder, AuthenticationInfo authenticationInfo)
    {
        if (authenticationInfo instanceof AuthenticationCredentials)
        {
            AuthenticationCredentials credentials = (AuthenticationCredentials)authenticationInfo;
            clientBuilder.authenticator(new NTLMAuthenticator(credentials.getUser(), credentials.getPassword(), credentials.getDomain()));
        }
    }

    @Override
    public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        // TCP sources are checked by borrowing and returning a pooled connection, HTTP sources by
        // a DBSCHEMA_CATALOGS discover; either way the returned handle is a fresh one not linked
        // to the request.
        TaskHandle task = new TaskHandle();
        if (this.isTcpDataSource(request.getDataSource()))
        {
            ConnectionPoolEntry result = connectionPool.getConnectionFromDataSource(context, request.getDataSource(), request.getAuthenticationInfo(), errorHandler);
            // A null entry means no connection could be made; return without calling handler.
            if (result == null)
            {
                return task;
            }

            try
            {
                // Getting a connection is the test itself, so it is released straight away; a
                // failure while releasing is reported instead of success.
                connectionPool.releaseConnection(result);
            }
            catch (Exception exc)
            {
                errorHandler.invoke(ReportPlusError.createError(exc));
                return task;
            }

            handler.invoke();
        }
        else
        {
            // The catalog rows are ignored; a successful discover is enough to show the endpoint
            // answers with the given authentication.
            this.getSchemaDataset(context, request.getContext(), request.getDataSource(), request.getAuthenticationInfo(), "DBSCHEMA_CATALOGS", null,
                    new DataLayerListSuccessBlock()
                    {
                        @Override
                        public void invoke(ArrayList dataset)
                        {
                            handler.invoke();
                        }
                    },
                    new DataLayerErrorBlock()
                    {
                        @Override
                        public void invoke(ReportPlusError e)
                        {
                            // Any discover failure is re-wrapped as UNABLE_TO_CONNECT with a fixed
                            // message, keeping only the native error of the original.
                            errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.UNABLE_TO_CONNECT, "Unable to connect", e.getNativeError()));
                        }
                    });
        }
        
        return task;
    }

    @Override
    public boolean supportsEmptyCredentials(IDataLayerContext context, BaseDataSource dataSource)
    {
        // Returns false for every data source, whatever its type.
        return false;
    }


    private static String validateResponseMessage(Document dom)
    {
        // Returns null when the document has no soap:Fault element and otherwise always throws, so
        // callers use it only for its exception and ignore the result.
        Element faultElement = SSASDomUtils.getFirstElementByTagName(dom.getDocumentElement(), "soap:Fault");
        if (faultElement == null)
        {
            return null;
        }

        Element faultStringElement = SSASDomUtils.getFirstElementByTagName(faultElement, "faultstring");
        Element faultCodeElement = SSASDomUtils.getFirstElementByTagName(faultElement, "faultcode");
        Element faultDetailElement = SSASDomUtils.getFirstElementByTagName(faultElement, "detail");
        Element errorStringElement = faultDetailElement == null ? null : SSASDomUtils.getFirstElementByTagName(faultDetailElement, "errorstring");
        Element errorElement = faultDetailElement == null ? null : SSASDomUtils.getFirstElementByTagName(faultDetailElement, "Error");

        StringBuilder errorMessage = new StringBuilder();
        // The message is faultstring, then the detail's errorstring after one space when both
        // exist; e.g. faultstring "A" and errorstring "B" give "A B".
        if (faultStringElement != null)
        {
            errorMessage.append(faultStringElement.getTextContent());
        }

        if (errorStringElement != null)
        {
            if (errorMessage.length() > 0)
            {
                errorMessage.append(' ');
            }
            errorMessage.append(errorStringElement.getTextContent());
        }

        // The ErrorCode attribute of detail/Error is preferred; the faultcode text is the
        // fallback.
        String errorCode = errorElement == null ? null : errorElement.getAttribute("ErrorCode");
        // getAttribute returns an empty string when the attribute is missing
        if (errorCode == null || errorCode.isEmpty())
        {
            errorCode = faultCodeElement == null ? null : faultCodeElement.getTextContent();
        }

        // With neither text present the message is "Unknown error".
        String message = errorMessage.length() == 0 ? "Unknown error" : errorMessage.toString();
        // Codes accepted by isPermissionsError raise SSASPermissionsException; all others raise a
        // plain RuntimeException, which the parsers' catch blocks turn into an error.
        if (isPermissionsError(errorCode))
        {
            throw new SSASPermissionsException(message);
        }
        else
        {
            throw new RuntimeException(message);
        }
    }

    /**
     * XMLA rowset namespace; parseDiscoverResult finds the rowset element by this namespace and
     * the local name "root".
     */
    private static final String NS_ROWSET = "urn:schemas-microsoft-com:xml-analysis:rowset";

    // Factory with DTDs and external entities disabled where the parser supports it.
    private static DocumentBuilderFactory newSafeDocumentBuilderFactory()
    {
        // Each feature is set in its own try, so a parser that rejects one still gets the others,
        // and the factory is returned either way.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String[] disabledFeatures = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd" };
        for (String feature : disabledFeatures)
        {
            try
            {
                factory.setFeature(feature, false);
            }
            catch (Exception e) { }
        }
        try
        {
            // Rejecting DOCTYPE declarations makes any document that contains one fail to parse,
            // which the callers report as an error.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (Exception e) { }
        try
        {
            factory.setXIncludeAware(false);
        }
        catch (Exception e) { }
        factory.setExpandEntityReferences(false);
        return factory;
    }

    @Override
    protected ArrayList<HashMap> parseDiscoverResult(String xml, DataLayerErrorBlock errorHandler)
    {
        // Turns a discover rowset into one HashMap per row, keyed by each child element's local
        // name with its text as value; on any failure it calls errorHandler and returns null.
        try
        {
            DocumentBuilderFactory factory = newSafeDocumentBuilderFactory();
            // Namespace awareness is needed for getElementsByTagNameNS and getLocalName below;
            // without it getLocalName returns null.
            factory.setNamespaceAware(true);
            Document dom = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

            validateResponseMessage(dom);

            NodeList rootList = dom.getElementsByTagNameNS(NS_ROWSET, "root");
            // A reply with no rowset root yields an empty list rather than null.
            if (rootList.getLength() == 0)
            {
                return new ArrayList<>();
            }

            ArrayList<HashMap> dataRows = new ArrayList<>();
            Element root = (Element)rootList.item(0);
            // Children of root and of each row are cast straight to Element, so the rowset must
            // hold element children only; any other node type raises an exception that ends in
            // errorHandler.
            NodeList rowList = root.getChildNodes();
            for (int r = 0, rowCount = rowList.getLength(); r < rowCount; r++)
            {
                Element rowElement = (Element)rowList.item(r);
                NodeList attrList = rowElement.getChildNodes();

                HashMap dataRow = new HashMap();
                for (int a = 0, attrCount = attrList.getLength(); a < attrCount; a++)
                {
                    Element attrElement = (Element)attrList.item(a);

                    String name = attrElement.getLocalName();
                    String value = attrElement.getTextContent();
                    // For an element getTextContent returns a string, empty when there is no text,
                    // so each child is stored; a repeated name keeps the last value.
                    if (value != null)
                    {
                        dataRow.put(name, value);
                    }
                }
                dataRows.add(dataRow);
            }

            return dataRows;
        }
        catch (Exception e)
        {
            errorHandler.invoke(ReportPlusError.createError(e));
            return null;
        }
    }

    /**
     * Quoted in the too-many-cells message shown to the user.
     */
    private static final int MAX_RESULT_CELLS = 30000;

    @Override
    protected IDataTable loadDataTable(String xml, final XmlaDataSpec dataSpec, XmlaMetadata metadata, boolean reserveRowForExternalGrandTotals, final DataLayerErrorBlock errorHandler)
    {
        // Builds a ClientDataTable from an XMLA result: hierarchy columns from the row axis, one
        // measure column per column tuple, rows filled in cell-ordinal order. The size check
        // counts matches of "Cell>" in the raw string before parsing, so more than 60000 matches
        // are rejected without building a DOM.
        int maxCeills = countOccurrences(xml, "Cell>");
        if (maxCeills > 60000)
        {
            String message = NativeDataLayerLocalizeUtil.localize("string.too_many_cells", String.valueOf(MAX_RESULT_CELLS));
            errorHandler.invoke(new ReportPlusError(message));
            return null;
        }

        try
        {
            // This factory is not namespace aware, so elements below are found by their plain tag
            // names.
            Document document;
            // Parse xml Document from source string.
            document = newSafeDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

            validateResponseMessage(document);

            Element axesElement = SSASDomUtils.getFirstElementByTagName(document.getDocumentElement(), "Axes");

            // No Axes element means there is no result shape to read, so an empty table is
            // returned rather than an error.
            if (axesElement == null)
            {
                return ClientDataTable.empty();
            }

            // Axis0 holds the column tuples and Axis1 the row tuples.
            Element colsAxisElement = SSASDomUtils.getFirstChildElementWithAttribute(axesElement, "name", "Axis0");
            Element rowsAxisElement = SSASDomUtils.getFirstChildElementWithAttribute(axesElement, "name", "Axis1");

            ArrayList<TableColumn> cols = getDataColumns(document.getDocumentElement(), metadata);

            boolean hasTotalsRow = false;

            // Without row-axis info there are no hierarchy columns, so one synthetic "Tuples"
            // string column takes the row captions and the table is flagged as having a totals
            // row.
            if (cols == null)
            {
                XmlaHierarchyColumn column = new XmlaHierarchyColumn();
                column.setName("Tuples");
                column.setType(DashboardDataType.STRING1);

                cols = new ArrayList<>();
                cols.add(column);

                hasTotalsRow = true;
            }

            // Fixed before measure columns are appended, so it marks the index where data columns
            // start.
            int hierarchyColumnsCount = cols.size();

            Element colAxisTuplesElement = colsAxisElement == null ? null : SSASDomUtils.getFirstElementByTagName(colsAxisElement, "Tuples");
            List<Element> colAxisTuples = colAxisTuplesElement == null ? null : SSASDomUtils.getChildElementsByTagName(colAxisTuplesElement, "Tuple");

            // Missing column tuples are an error carrying the whole XML; missing row tuples are
            // allowed and mean at most one row.
            if (colAxisTuples == null)
            {
                errorHandler.invoke(new ReportPlusError("Invalid XMLA result, column tuples not found. XML: " + xml));
                return null;
            }

            Element rowAxisTuplesElement = rowsAxisElement == null ? null : SSASDomUtils.getFirstElementByTagName(rowsAxisElement, "Tuples");
            List<Element> rowAxisTuples = rowAxisTuplesElement == null ? null : SSASDomUtils.getChildElementsByTagName(rowAxisTuplesElement, "Tuple");

            if (rowAxisTuples == null)
            {
                rowAxisTuples = new ArrayList<>();
            }

            int[] minHierarchyLevels;
            minHierarchyLevels = null;

            //Loop through column tuples
            int vLevelsCount = -1;

            // minHierarchyLevels is sized from the first column tuple's member count and shared by
            // all column tuples, so buildTupleName measures indentation against the first level
            // seen at each position.
            for (Element tuple : colAxisTuples)
            {
                if (minHierarchyLevels == null)
                {
                    vLevelsCount = SSASDomUtils.getChildElementsByTagName(tuple, "Member").size();
                    minHierarchyLevels = new int[vLevelsCount];

                    for (int l = 0; l < vLevelsCount; l++)
                    {
                        minHierarchyLevels[l] = -1;
                    }
                }

                ArrayList<XmlaAxisMember> axisMembers = new ArrayList<>();

                String columnName = buildTupleName(tuple, axisMembers, minHierarchyLevels, vLevelsCount);
                
                XmlaMeasureColumn measureColumn = new XmlaMeasureColumn();
                measureColumn.setTuple(axisMembers);
                measureColumn.setType(DashboardDataType.NUMBER);
                // The source measure is looked up from the tuple's last member, while the total
                // flag checks only whether the first member's unique name ends in
                // .[_COLTOTAL_LBL].
                measureColumn.setSourceMeasure(getSourceMeasure(dataSpec, axisMembers.get(axisMembers.size() - 1)));
                measureColumn.setIsTotalColumn(axisMembers.get(0).getUniqueName().endsWith(".[_COLTOTAL_LBL]"));
                measureColumn.setName(columnName);
                measureColumn.setLabel(getMeasureColumnLabel(axisMembers, dataSpec.getMeasures()));

                cols.add(measureColumn);
            }

            // Data columns
            ArrayList dataLists = new ArrayList();
            // dataLists and cellLists run parallel to cols: index c holds column c's values and
            // its cell objects; numeric columns get a double-backed list so empty or non-numeric
            // cells can be NaN.
            ArrayList cellLists = new ArrayList();

            for (TableColumn col  : cols)
            {
                if (col.getType() == DashboardDataType.NUMBER)
                {
                    dataLists.add(new DoubleArrayBackedList());
                }
                else 
                {
                    dataLists.add(new ObjectArrayBackedList());
                }

                cellLists.add(new ObjectArrayBackedList());
            }

            Element cellDataElement = SSASDomUtils.getFirstElementByTagName(document.getDocumentElement(), "CellData");
            //Load Array of Cells, we use this identify the value associate to a cell.
            List<Element> cells = cellDataElement == null  ? new ArrayList<Element>() : SSASDomUtils.getChildElementsByTagName(cellDataElement, "Cell");

            // Rows come from the row tuples; with none, one row exists only when there are cells,
            // and it becomes the single grand-total row built below.
            int rowCount = 0;
            if (rowAxisTuples.size() > 0)
            {
                rowCount = rowAxisTuples.size();
            }
            else if (cells.size() > 0) // If rowAxisTuples array is empty then rowCount is just 1.
            {
                rowCount = 1;
            }

            //Here we do a mapping between a CellOrdinal value and TableCell object for O(1) access later on
            //This step avoids the difficulty to loop over all the rows (rows, columns) and identify
            //The correct value for its associated offset from the (0,0) origin.
            int dataColumnsCount = colAxisTuples.size();
            
            //Initialize the size of the cache variable to improve performance.
            int totalCells = rowCount * dataColumnsCount; 
            // Cells are keyed by CellOrdinal, which runs row by row across the data columns: with
            // 3 column tuples, row 2 column 1 is ordinal 2*3+1 = 7. Ordinals with no Cell element
            // become empty cells later.
            Map<Integer, TableCell> cellsData = new HashMap<Integer, TableCell>(totalCells);
            for (Element cell : cells)
            {
                int ordinal = SSASDomUtils.getIntAttributeValue(cell, "CellOrdinal");
                String fmtValue = SSASDomUtils.getFirstElementByTagNameStringValue(cell, "FmtValue");
                String valueStr = SSASDomUtils.getFirstElementByTagNameStringValue(cell, "Value");
                // A Value that does not parse as a double is kept as null, so its column gets NaN
                // while FmtValue stays on the cell.
                Double value = valueStr == null ? null : tryParseDouble(valueStr);
                TableCell dataCell = new TableCell(value, fmtValue);
                cellsData.put(ordinal, dataCell);
            }

            // cellOrdinal advances once per data column of each row, in the same order as
            // CellOrdinal; minHierarchyLevels is reset so the row axis tracks its own levels
            // instead of reusing the column-axis ones.
            int cellOrdinal = 0;
            minHierarchyLevels = null;
            //Now we loop through row tuples
            for (int i = 0; i < rowCount; i++)
            {
                // Each row member fills hierarchy column j in order, so a row tuple must not have
                // more members than there are hierarchy columns.
                if (rowAxisTuples.size() > 0)
                {
                    Element tupleElement = rowAxisTuples.get(i);
                    List<Element> members = SSASDomUtils.getChildElementsByTagName(tupleElement, "Member");

                    int j = 0;
                    if (minHierarchyLevels == null)
                    {
                        int count = members.size();

                        minHierarchyLevels = new int[count];
                        for (int k = 0; k < count; k++)
                        {
                            minHierarchyLevels[k] = -1;
                        }
                    }

                    for (Element member : members)
                    {
                        int level = SSASDomUtils.getFirstElementByTagNameIntValue(member, "LNum");
                        int indentation = 0;
                        // Indentation is the member's LNum minus the first LNum seen at that
                        // position; e.g. a first row at level 1 and a later row at level 3 give
                        // indentation 2, while a level no greater than the first gives 0.
                        if (j < minHierarchyLevels.length)
                        {
                            if (minHierarchyLevels[j] < 0)
                            {
                                minHierarchyLevels[j] = level;
                            }
                            else if (level > minHierarchyLevels[j])
                            {
                                indentation = level - minHierarchyLevels[j];
                            }
                        }

                        String uniqueName = SSASDomUtils.getFirstElementByTagNameStringValue(member, "UName");
                        String hierarchy = member.getAttribute("Hierarchy");
                        // Row-total members get the localized grand-total caption in the _LBL form
                        // and an empty caption otherwise, always with indentation 0.
                        boolean isTotal = uniqueName.endsWith(".[_ROWTOTAL]") || uniqueName.endsWith(".[_ROWTOTAL_LBL]");

                        String caption;
                        if (isTotal)
                        {
                            if (uniqueName.endsWith(".[_ROWTOTAL_LBL]"))
                            {
                                caption = NativeDataLayerLocalizeUtil.localize("grand_total");
                            }
                            else
                            {
                                caption = "";
                            }
                            indentation = 0;
                        }
                        else
                        {
                            caption = SSASDomUtils.getFirstElementByTagNameStringValue(member, "Caption");
                        }

                        HierarchyCell axisCell = new HierarchyCell(caption, caption, caption);
                        axisCell.setHierarchyUniqueName(hierarchy);
                        axisCell.setIndentation(indentation);
                        axisCell.setLevelUniqueName(SSASDomUtils.getFirstElementByTagNameStringValue(member, "LName"));
                        axisCell.setUniqueName(uniqueName);
                        axisCell.setIsTotal(isTotal);

                        ((ObjectArrayBackedList)dataLists.get(j)).add(axisCell.getCaption());// Add the caption to the hierarchy column values

                        ((ObjectArrayBackedList)cellLists.get(j)).add(axisCell); //The cell lists is a cache of hierarchy values linked to its TableCell
                                    
                        // One total member anywhere on the row axis marks the whole table as
                        // having totals.
                        if (axisCell.getIsTotal())
                        {
                            hasTotalsRow = true;
                        }

                        j++;
                    }
                }
                else
                {
                    // With no row tuples the single row is a grand-total row whose caption and
                    // cell go to column 0 only.
                    String caption = NativeDataLayerLocalizeUtil.localize("grand_total");
                    HierarchyCell axisCell = new HierarchyCell(caption, caption, caption);
                    axisCell.setIsTotal(true);
                           
                    ((ObjectArrayBackedList)cellLists.get(0)).add(axisCell);
                    
                    ((ObjectArrayBackedList)dataLists.get(0)).add(axisCell.getCaption());
                }

                // Data values start after the hierarchy columns; ordinals missing from cellsData
                // get an empty TableCell, and any value that is not a Double, including that of an
                // empty cell, is stored as NaN.
                for (int j = 0; j < dataColumnsCount; j++)
                {
                    TableCell cell = cellsData.get(cellOrdinal);
                    if (cell == null)
                    {
                        cell = new TableCell();
                    }

                    //skip the hierarchy columns
                    int column = j + hierarchyColumnsCount;

                    Object value = cell.getValue();

                    //Add values as number values except if you cannot parse the value. 
                    ((DoubleArrayBackedList)dataLists.get(column)).add(value instanceof Double ? (Double)value : Double.NaN);

                    ((ObjectArrayBackedList)cellLists.get(column)).add(cell);

                    // Incremented after every data column of every row, so after row i it equals
                    // (i+1) * dataColumnsCount.
                    cellOrdinal++;
                }
            }

            //Check Hierarky drillup
            if (minHierarchyLevels != null)
            {
                // Drill-up is enabled for a hierarchy column when the first level seen at that row
                // position is above 1; with no row tuples minHierarchyLevels is null and no column
                // is changed.
                for (int h = 0; h < hierarchyColumnsCount; h++)
                {
                    TableColumn col = cols.get(h);
                    if (col instanceof XmlaHierarchyColumn)
                    {
                        XmlaHierarchyColumn hCol = (XmlaHierarchyColumn)cols.get(h);
                        hCol.setIsDrillUpEnabled(minHierarchyLevels[h] > 1);
                    }
                }
            }

            ArrayList dataColumns = new ArrayList();

            int totalColCount = cols.size();

            // A reserved row is added only when the table already has rows; it appends NaN to
            // numeric columns and null to the others and to every cell list, leaving an empty last
            // row.
            boolean shouldReserveTotalsRow = reserveRowForExternalGrandTotals && rowCount > 0;

            for (int c = 0; c < totalColCount; c++)
            {
                TableColumn tableColumn = cols.get(c);
                TableSchemaColumn tableSchemaColumn = new TableSchemaColumn(tableColumn.getName(), tableColumn.getLabel(), tableColumn.getType());

                DataColumn dataColumn;

                Object list = dataLists.get(c);
                if (list instanceof DoubleArrayBackedList)
                {
                    if (shouldReserveTotalsRow)
                    {
                        ((DoubleArrayBackedList)list).add(Double.NaN);
                    }

                    dataColumn = new DataColumn(tableSchemaColumn, ((DoubleArrayBackedList)list).getBackingArray());
                }
                else
                {
                    if (shouldReserveTotalsRow)
                    {
                        ((ObjectArrayBackedList)list).add(null);
                    }

                    dataColumn = new DataColumn(tableSchemaColumn, ((ObjectArrayBackedList)list).getBackingArray());
                }
                
                if (shouldReserveTotalsRow)
                {
                    ((ObjectArrayBackedList)cellLists.get(c)).add(null);
                }

                // cells comes from the parallel cell list, so values and cells line up by row
                // index, reserved row included.
                dataColumn.cells = ((ObjectArrayBackedList)cellLists.get(c)).getBackingArray();

                dataColumns.add(dataColumn);
            }

            if (shouldReserveTotalsRow)
            {
                // rowCount grows by one to cover the reserved row appended to every column.
                rowCount++;
            }

            // hasTotals is true for the synthetic Tuples column, for any row-total member, or for
            // a reserved row.
            boolean hasTotals = hasTotalsRow || shouldReserveTotalsRow;
            return new ClientDataTable(cols, dataColumns, rowCount, hasTotals);

        }
        catch (Exception exc)
        {
            errorHandler.invoke(ReportPlusError.createError(exc));
            return null;
        }

    }

    private static int countOccurrences(String container, String text) 
    {
        // text is compiled as a regular expression; "Cell>" holds no metacharacters, so this
        // counts literal non-overlapping occurrences.
        Pattern p = Pattern.compile(text);
        Matcher m = p.matcher(container);
        int count = 0;  
        while (m.find()) {  
          count++;  
        }
        return count;
    }

    private static ArrayList<TableColumn> getDataColumns(Element rootElement, XmlaMetadata metadata)
    {
        // Returns null when the reply has no AxesInfo or no Axis1 info, which makes loadDataTable
        // fall back to its "Tuples" column; otherwise one string column per HierarchyInfo, in
        // document order.
        Element axesInfo = SSASDomUtils.getFirstElementByTagName(rootElement, "AxesInfo");
        Element rowsAxisInfo = axesInfo == null ? null : SSASDomUtils.getFirstChildElementWithAttribute(axesInfo, "name", "Axis1");
        if (rowsAxisInfo == null)
        {
            return null;
        }

        List<Element> hierarchies = SSASDomUtils.getChildElementsByTagName(rowsAxisInfo, "HierarchyInfo");

        ArrayList<TableColumn> dataColumns = new ArrayList<>();
        for (Element h : hierarchies)
        {
            String hierarchyUniqueName = h.getAttribute("name");
            XmlaHierarchy hierarchy = metadata.getHierarchy(hierarchyUniqueName);

            // A hierarchy missing from metadata keeps its unique name as the column name and gets
            // a null source element.
            String hierarchyCaption = hierarchy == null ? hierarchyUniqueName : hierarchy.getCaption();

            XmlaHierarchyColumn column = new XmlaHierarchyColumn();
            column.setType(DashboardDataType.STRING1);
            column.setName(hierarchyCaption);
            column.setSourceElement(hierarchy);

            //Get Levels from Metadata
            ArrayList<XmlaHierarchyLevel> levels = metadata.getHierarchyLevels(hierarchyUniqueName);
            // Levels and their count are set only when metadata returns levels for the hierarchy.
            if (levels != null)
            {
                column.setLevels(levels);
                column.setLevelsCount(levels.size());
            }

            dataColumns.add(column);
        }

        return dataColumns;
    }

    private static String buildTupleName(Element tupleElement, List<XmlaAxisMember> axisMembers, int[] minHierarchyLevels, int levelsCount)
    {
        // Builds a column name from the tuple's member captions and appends one XmlaAxisMember per
        // member to axisMembers; minHierarchyLevels is updated in place and shared across tuples
        // by the caller.
        StringBuilder name = new StringBuilder();
        List<Element> members = SSASDomUtils.getChildElementsByTagName(tupleElement, "Member");
        int pos = 0;
        for (Element member : members)
        {
            int level = SSASDomUtils.getFirstElementByTagNameIntValue(member, "LNum");
            int indentation = 0;
            if (pos < levelsCount)
            {
                if (minHierarchyLevels[pos] < 0)
                {
                    minHierarchyLevels[pos] = level;
                }
                else if (level > minHierarchyLevels[pos])
                {
                    indentation = level -  minHierarchyLevels[pos];
                }
            }

            // Members are separated by a newline and each indentation step adds one more; e.g.
            // members "Sales" and "Q1" with Q1 indented by 1 give "Sales\n\nQ1".
            if (pos > 0)
            {
                name.append("\n");
            }

            for (int j = 0; j < indentation; j++)
            {
                name.append("\n");
            }

            String caption = SSASDomUtils.getFirstElementByTagNameStringValue(member, "Caption");
            String uniqueName = SSASDomUtils.getFirstElementByTagNameStringValue(member, "UName");
            // Column and row total members get the localized grand-total caption for the _LBL
            // forms and an empty caption for the plain forms.
            boolean isTotal = uniqueName.endsWith(".[_COLTOTAL]") || uniqueName.endsWith(".[_ROWTOTAL]")
                    || uniqueName.endsWith(".[_COLTOTAL_LBL]") || uniqueName.endsWith(".[_ROWTOTAL_LBL]");

            if (isTotal)
            {
                if (uniqueName.endsWith("_LBL]"))
                {
                    caption = NativeDataLayerLocalizeUtil.localize("grand_total");
                }
                else
                {
                    caption = "";
                }
            }

            // A member without a Caption adds nothing to the name but still gets an axis member,
            // with a null caption.
            if (caption != null)
            {
                name.append(caption);
            }

            XmlaAxisMember axisMember = new XmlaAxisMember();
            axisMember.setCaption(caption);
            axisMember.setUniqueName(uniqueName);
            axisMembers.add(axisMember);

            pos++;
        }

        return name.toString();
    }

    private static String getMeasureColumnLabel(List<XmlaAxisMember> members, ArrayList<XmlaMeasure> measures)
    {
        // Joins one caption per tuple member with newlines, using a measure's display caption
        // where getXmlaMeasure finds one for the member's unique name, and the member caption
        // otherwise.
        StringBuilder builder = new StringBuilder();
        for (XmlaAxisMember member : members)
        {
            if (builder.length() > 0)
            {
                builder.append('\n');
            }

            XmlaMeasure measure = DashboardModelUtils.getXmlaMeasure(measures, member.getUniqueName());
            String caption = member.getCaption();
            if (measure != null)
            {
                caption = measure.getDisplayCaption();
            }

            builder.append(caption);
        }

        return builder.toString();
    }

    private static XmlaMeasure getSourceMeasure(XmlaDataSpec dataSpec, XmlaAxisMember member)
    {
        // A null spec yields null; with a single measure in the spec it is returned for every
        // column whatever the member; with several, only an exact unique-name match counts, else
        // null.
        if (dataSpec == null)
        {
            return null;
        }

        List<XmlaMeasure> measures = dataSpec.getMeasures();
        if (measures.size() == 1)
        {
            return measures.get(0);
        }
        else
        {
            for (XmlaMeasure measure : measures)
            {
                if (measure.getUniqueName().equals(member.getUniqueName()))
                {
                    return measure;
                }
            }

            return null;
        }
    }

    private static Double tryParseDouble(String s)
    {
        // Returns null instead of throwing for text that is not a number, so callers treat it as a
        // missing value.
        try
        {
            return Double.parseDouble(s);
        }
        catch (NumberFormatException exc)
        {
            return null;
        }
    }
}

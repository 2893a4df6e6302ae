/*
 * Routes widget, global filter and quick filter data requests for on-premises data sources through
 * an agent, and prepares the request objects that other data services run. The three request
 * methods register a request with the context's on-prem request manager, then pass the resulting
 * request id to the on-prem helper. When that succeeds, the caller hears about it only through its
 * error handler, as an ON_PREM_DATA_LOADING error that carries the tracking id. The get-Request
 * methods first fetch agent connection info. They then pass the caller's default request through,
 * attach that connection info to it, or build a new tabular request against the ON-PREM provider
 * with a cloned data source.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.DataLayerConnectionInfoSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerGlobalFilterSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTaskBlock;
import com.lorvotor.reportplus.datalayer.DataSourceConnectionInfo;
import com.lorvotor.reportplus.datalayer.GlobalFilterDataRequest;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerService;
import com.lorvotor.reportplus.datalayer.IOnPremDataService;
import com.lorvotor.reportplus.datalayer.ITableDataProvider;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.QuickFilterDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.TabularDataServiceFieldDataRequest;
import com.lorvotor.reportplus.datalayer.TabularDataServiceGlobalFilterRequest;
import com.lorvotor.reportplus.datalayer.TabularDataServiceRequest;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaDataServiceDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaDataServiceFieldDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaDataServiceGlobalFilterDataRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;

/**
 * Holds no per-request state: every call brings its own context, and the anonymous blocks capture
 * what they need from final locals.
 */
public class OnPremDataService implements IOnPremDataService
{

    public OnPremDataService( IDataLayerService dlService )
    {
        this.service = dlService;
    }

    @Override
    public void requestWidgetData( IDataLayerContext context, WidgetDataRequest request, BaseDataSource dataSource, DataSourceConnectionInfo ci, String cacheKey, DataLayerErrorBlock errorHandler )
    {

        // The arguments are copied into final locals so the anonymous callback blocks below can
        // capture them.
        final IDataLayerContext capturedContext = context;
        final WidgetDataRequest capturedRequest = request;
        final BaseDataSource capturedDataSource = dataSource;
        final DataSourceConnectionInfo capturedCi = ci;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;
        
        // The manager gets two callbacks. The first, given a request id, sends the request on to
        // the agent through the helper and reports loading only after the helper succeeds. The
        // second, also given an id, reports loading at once without calling the helper. Failures
        // from the manager or the helper both reach the same error handler.
        capturedContext.getOnPremRequestManager().addWidgetRequest(capturedContext, capturedRequest.getContext().getUserContext(), capturedRequest, capturedDataSource, cacheKey, capturedCi, new DataLayerStringSuccessBlock() {
            @Override
            public void invoke(String requestId) {
                final String capturedRequestId = requestId;
                
                capturedContext.getOnPremHelper().requestWidgetData(capturedContext, capturedRequest.getContext().getUserContext(), capturedRequestId, capturedDataSource, capturedCi, capturedRequest, new DataLayerSuccessBlock() {
                        @Override
                        public void invoke() {
                            // The agent now handles the request, so the caller is told that data is still loading
                            capturedErrorHandler.invoke(createOnPremLoadingError(capturedRequestId));
                        }
                    }, capturedErrorHandler);
            }
        }, new DataLayerStringSuccessBlock() {
            @Override
            public void invoke(String requestId) {
                // There is no helper call on this path, so the caller sees the loading error with
                // the manager's id immediately.
                capturedErrorHandler.invoke(createOnPremLoadingError(requestId));
            }
        }, capturedErrorHandler);
        
    }

    @Override
    public void requestGlobalFilterData( IDataLayerContext context, GlobalFilterDataRequest request, BaseDataSource dataSource, DataSourceConnectionInfo ci, String cacheKey, DataLayerErrorBlock errorHandler )
    {
        final IDataLayerContext capturedContext = context;
        final GlobalFilterDataRequest capturedRequest = request;
        final BaseDataSource capturedDataSource = dataSource;
        final DataSourceConnectionInfo capturedCi = ci;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;
        
        // Follows the same two-callback pattern as requestWidgetData, but registers a global
        // filter request and sends it through the helper's global filter call.
        capturedContext.getOnPremRequestManager().addGlobalFilterRequest(capturedContext, capturedRequest.getContext().getUserContext(), capturedRequest, capturedDataSource, cacheKey, capturedCi, new DataLayerStringSuccessBlock() {
            @Override
            public void invoke(String requestId) {
                final String capturedRequestId = requestId;
                
                capturedContext.getOnPremHelper().requestGlobalFilterData(capturedContext, capturedRequest.getContext().getUserContext(), capturedRequestId, capturedDataSource, capturedCi, capturedRequest, new DataLayerSuccessBlock() {
                        @Override
                        public void invoke() {
                            capturedErrorHandler.invoke(createOnPremLoadingError(capturedRequestId));
                        }
                    }, capturedErrorHandler);
            }
        }, new DataLayerStringSuccessBlock() {
            @Override
            public void invoke(String requestId) {
                capturedErrorHandler.invoke(createOnPremLoadingError(requestId));
            }
        }, capturedErrorHandler);        
    }

    @Override
    public void requestQuickFilterData( IDataLayerContext context, QuickFilterDataRequest request, BaseDataSource dataSource, DataSourceConnectionInfo ci, String cacheKey, DataLayerErrorBlock errorHandler )
    {
        final IDataLayerContext capturedContext = context;
        final QuickFilterDataRequest capturedRequest = request;
        final BaseDataSource capturedDataSource = dataSource;
        final DataSourceConnectionInfo capturedCi = ci;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;
        
        // Follows the same two-callback pattern as requestWidgetData, but registers a quick filter
        // request and sends it through the helper's quick filter call.
        capturedContext.getOnPremRequestManager().addQuickFilterRequest(capturedContext, capturedRequest.getContext().getUserContext(), capturedRequest, capturedDataSource, cacheKey, capturedCi, new DataLayerStringSuccessBlock() {
            @Override
            public void invoke(String requestId) {
                final String capturedRequestId = requestId;
                
                capturedContext.getOnPremHelper().requestQuickFilterData(capturedContext, capturedRequest.getContext().getUserContext(), capturedRequestId, capturedDataSource, capturedCi, capturedRequest, new DataLayerSuccessBlock() {
                        @Override
                        public void invoke() {
                            capturedErrorHandler.invoke(createOnPremLoadingError(capturedRequestId));
                        }
                    }, capturedErrorHandler);
            }
        }, new DataLayerStringSuccessBlock() {
            @Override
            public void invoke(String requestId) {
                capturedErrorHandler.invoke(createOnPremLoadingError(requestId));
            }
        }, capturedErrorHandler);
        
    }

    /**
     * Builds the tabular request for a widget once agent connection info is known, and delivers it
     * to handler. With no connection info, the default request is used as is. With widget data
     * retrieval, the default request gets the widget request and connection info attached.
     * Otherwise a new request reads through the ON-PREM provider. In the first two cases the
     * default handler must yield a TabularDataServiceRequest, or the cast throws
     * ClassCastException.
     */
    public void getTabularRequest( IDataLayerContext context, WidgetDataRequest widgetRequest, BaseDataSource dataSource, TabularDataSpec tabularSpec, ArrayList<Field> bindingFields, DataLayerObjectBlock defaultHandler, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler )
    {
        final IDataLayerContext capturedContext = context;
        final WidgetDataRequest capturedWidgetRequest = widgetRequest;
        final BaseDataSource capturedDataSource = dataSource;
        final TabularDataSpec capturedTabularSpec = tabularSpec;
        final ArrayList<Field> capturedBindingFields = bindingFields;
        final DataLayerObjectBlock capturedDefaultHandler = defaultHandler;
        final DataLayerObjectSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;
        
        capturedContext.getOnPremHelper().getAgentConnectionInfo(capturedContext, capturedWidgetRequest.getContext().getUserContext(), capturedDataSource, new DataLayerConnectionInfoSuccessBlock() {
            @Override
            public void invoke(DataSourceConnectionInfo ci) {
                if (ci != null)
                {
                    if (ci.getWidgetDataRetrieval())
                    {
                        TabularDataServiceRequest tabularRequest = (TabularDataServiceRequest)(capturedDefaultHandler.invoke());
                        tabularRequest.setWidgetRequest(capturedWidgetRequest);
                        tabularRequest.setConnectionInfo(ci);
                        capturedHandler.invoke(tabularRequest);
                    }
                    else
                    {
                        // Without a registered ON-PREM provider the request cannot be built, so
                        // the error is reported and handler is never called.
                        ITableDataProvider onPremProvider = getOnPremProvider(capturedContext);
                        if (onPremProvider == null)
                        {
                            capturedErrorHandler.invoke(new ReportPlusError("On-prem data sources not enabled"));
                            
                            return;
                        }

                        // The new request gets a clone of the data source that points at the
                        // agent's connection, while the widget request supplies context, widget
                        // id, cache settings and itself.
                        BaseDataSource onPremDs = getOnPremDataSource(capturedContext, capturedDataSource, ci);
                        TabularDataServiceRequest tabularRequest = new TabularDataServiceRequest(capturedWidgetRequest.getContext(), capturedWidgetRequest.getWidgetId(), onPremDs, capturedTabularSpec, onPremProvider, capturedWidgetRequest.getCacheSettings(), capturedBindingFields, capturedWidgetRequest);
                        capturedHandler.invoke(tabularRequest);
                    }
                }
                else 
                {
                    capturedHandler.invoke((TabularDataServiceRequest)(capturedDefaultHandler.invoke()));
                }
            }
        }, capturedErrorHandler);
    }

    /**
     * Uses the same connection check as getTabularRequest, but for XMLA requests. There is no
     * fallback provider here, so connection info without widget data retrieval ends in an error
     * instead of a new request.
     */
    public void getXmlaRequest( IDataLayerContext context, WidgetDataRequest widgetRequest, BaseDataSource dataSource, DataLayerObjectBlock defaultHandler, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler )
    {
    	final WidgetDataRequest capturedWidgetRequest = widgetRequest;
        final DataLayerObjectBlock capturedDefaultHandler = defaultHandler;
        final DataLayerObjectSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;
       	
    	context.getOnPremHelper().getAgentConnectionInfo(context, capturedWidgetRequest.getContext().getUserContext(), dataSource, new DataLayerConnectionInfoSuccessBlock() {
            @Override
            public void invoke(DataSourceConnectionInfo ci) {
                if (ci != null)
                {
                    if (ci.getWidgetDataRetrieval())
                    {
                        XmlaDataServiceDataRequest xmlaRequest = (XmlaDataServiceDataRequest)(capturedDefaultHandler.invoke());
                        xmlaRequest.setWidgetRequest(capturedWidgetRequest);
                        xmlaRequest.setConnectionInfo(ci);
                        
                        capturedHandler.invoke(xmlaRequest);
                    }
                    else
                    {
                        capturedErrorHandler.invoke(new ReportPlusError("Only WidgetDataRetrieval is supported for SSAS"));
                    }
                }
                else 
                {
                    // Unlike the tabular case, the default result is passed on without a cast, so
                    // any type the default handler returns is accepted.
                    capturedHandler.invoke(capturedDefaultHandler.invoke());
                }
            }
        }, capturedErrorHandler);

    }

    /**
     * Turns a global filter request into the object to run. Missing connection info, or connection
     * info without widget data retrieval, yields the default request unchanged. Otherwise the
     * default request is given the original request and the connection info when it is a tabular
     * or XMLA global filter request; any other type is passed on undecorated. The error handler
     * only sees failures from fetching connection info.
     */
    public void getGlobalFilterRequest( IDataLayerContext context, GlobalFilterDataRequest request, BaseDataSource dataSource, DataLayerObjectBlock defaultHandler, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler )
    {
    	
        final GlobalFilterDataRequest capturedRequest = request;
        final DataLayerObjectBlock capturedDefaultHandler = defaultHandler;
        final DataLayerObjectSuccessBlock capturedHandler = handler;
        
    	context.getOnPremHelper().getAgentConnectionInfo(context, capturedRequest.getContext().getUserContext(), dataSource, new DataLayerConnectionInfoSuccessBlock() {
    		
            @Override
            public void invoke(DataSourceConnectionInfo ci) {
                if (ci == null || !ci.getWidgetDataRetrieval())
                {
            		capturedHandler.invoke(capturedDefaultHandler.invoke());
                    return;
                }
                
                // The default handler is invoked exactly once on each path, so the object that
                // gets decorated is the same one delivered to handler.
                Object gfRequest = capturedDefaultHandler.invoke();
                
                if (gfRequest instanceof TabularDataServiceGlobalFilterRequest)
                {
                	TabularDataServiceGlobalFilterRequest tgfRequest = (TabularDataServiceGlobalFilterRequest)(gfRequest);
                    tgfRequest.setOriginalRequest(capturedRequest);
                    tgfRequest.setConnectionInfo(ci);
                }
                else if (gfRequest instanceof XmlaDataServiceGlobalFilterDataRequest)
                {
                	XmlaDataServiceGlobalFilterDataRequest xgfRequest = (XmlaDataServiceGlobalFilterDataRequest)(gfRequest);
                    xgfRequest.setOriginalRequest(capturedRequest);
                    xgfRequest.setConnectionInfo(ci);
                }
                
                capturedHandler.invoke(gfRequest);
            }
        }, errorHandler);
    }

    /**
     * Mirrors getGlobalFilterRequest for quick filter requests, attaching the original request and
     * connection info to tabular or XMLA field data requests and passing other types through
     * unchanged.
     */
    public void getQuickFilterRequest( IDataLayerContext context, QuickFilterDataRequest request, BaseDataSource dataSource, DataLayerObjectBlock defaultHandler, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler )
    {
        final QuickFilterDataRequest capturedRequest = request;
        final DataLayerObjectBlock capturedDefaultHandler = defaultHandler;
        final DataLayerObjectSuccessBlock capturedHandler = handler;
        
    	context.getOnPremHelper().getAgentConnectionInfo(context, capturedRequest.getContext().getUserContext(), dataSource, new DataLayerConnectionInfoSuccessBlock() {
    		
            @Override
            public void invoke(DataSourceConnectionInfo ci) {
                if (ci == null || !ci.getWidgetDataRetrieval())
                {
                	capturedHandler.invoke(capturedDefaultHandler.invoke());
                    return;
                }
                
                Object qfRequest = capturedDefaultHandler.invoke();
                
                if (qfRequest instanceof TabularDataServiceFieldDataRequest)
                {
                	TabularDataServiceFieldDataRequest tRequest = (TabularDataServiceFieldDataRequest)(qfRequest);
                    tRequest.setOriginalRequest(capturedRequest);
                    tRequest.setConnectionInfo(ci);
                }
                else if (qfRequest instanceof XmlaDataServiceFieldDataRequest)
                {
                	XmlaDataServiceFieldDataRequest xRequest = (XmlaDataServiceFieldDataRequest)(qfRequest);
                    xRequest.setOriginalRequest(capturedRequest);
                    xRequest.setConnectionInfo(ci);
                }
                
                capturedHandler.invoke(qfRequest);
            }
        }, errorHandler);
        
    	
    }

    /**
     * Returns the task handle from the default handler directly. The request, handler and error
     * handler are not used, so this path makes no agent call.
     */
    public TaskHandle getGlobalFilterData( IDataLayerContext context, GlobalFilterDataRequest request, DataLayerTaskBlock defaultHandler, DataLayerGlobalFilterSuccessBlock handler, DataLayerErrorBlock errorHandler )
    {
        return defaultHandler.invoke();
    }


    /**
     * Builds the error that signals data is still loading. Its message is a JSON string with a
     * fixed Message text and TrackingId set to the request id, and its code is
     * ON_PREM_DATA_LOADING, so callers can tell it from a real failure by code. For request id r1,
     * the message is the serialized object holding that Message text and TrackingId r1.
     */
    public static ReportPlusError createOnPremLoadingError(String requestId)
    {
        CPJSONObject json = new CPJSONObject();
        json.setValueForKey("Message", "Loading data from on-prem agent");
        json.setValueForKey("TrackingId", requestId);

        ReportPlusError error = new ReportPlusError(ReportPlusErrorCode.ON_PREM_DATA_LOADING, json.convertToString(), null);

        return error;
    }

    private static com.lorvotor.reportplus.datalayer.ITableDataProvider getOnPremProvider(IDataLayerContext context) {

        // Looks up the provider registered under ON-PREM. A null lookup stays null through the
        // cast, which getTabularRequest checks, while a non-null provider of another type would
        // throw ClassCastException.
        return (com.lorvotor.reportplus.datalayer.ITableDataProvider)(context.getDataProvider("ON-PREM"));
    }

    private static BaseDataSource getOnPremDataSource(IDataLayerContext context, BaseDataSource ds, DataSourceConnectionInfo connectionInfo)
    {
        // Works on a clone so the caller's data source keeps its own provider, id and properties.
        // ds must implement IDashboardModelObject and clone to a BaseDataSource for the casts to
        // succeed.
        BaseDataSource cloned = (BaseDataSource)((IDashboardModelObject)(ds)).clone();

        // The connection info and the original data source travel with the clone in its
        // properties, under the keys ConnectionInfo and OriginalDataSource.
        cloned.getProperties().setObjectValue("ConnectionInfo", connectionInfo);
        cloned.getProperties().setObjectValue("OriginalDataSource", ds);
        cloned.setProvider("ON-PREM");

        // The id comes from the connection info's Id property when present, else from a fresh
        // UUID. For example, connection properties with Id set to ds-7 give the clone the id ds-7
        // even when the source data source had another id.
        cloned.setId(connectionInfo.getProperties().containsKey("Id") ? (String)(connectionInfo.getProperties().getObjectValue("Id")) : NativeDataLayerUtility.newUuid());

        return cloned;
    }

    private IDataLayerService service;


}

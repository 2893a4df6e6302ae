/*
 * Provides search analytics data on top of the XMLA-pretender base provider. The constructor wires
 * the metadata provider, the provider key, a single analytics sub-provider and the date field.
 * toTabularDataSpec converts a widget request into a tabular spec and marks it with the
 * pivot-table source-data flag. verifyConnection obtains the stored token state for the Google
 * Search cloud type, then sends an account-info request; any success counts as a verified
 * connection. Small state objects carry the arguments into the anonymous callbacks.
 */
package com.lorvotor.reportplus.datalayer.providers.googlesearch;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.CloudProviderTypeUtility;
import com.lorvotor.controls.GoogleGetAccountInfo;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTaskObjectBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.BaseXmlaPretenderProvider;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.XmlaToTabularDataSpecConverter;

import java.util.ArrayList;

public class GoogleSearchProvider extends BaseXmlaPretenderProvider {
    public GoogleSearchProvider() {
        super(new GoogleSearchMetadataProvider(), ProviderKeys.googleSearchProviderKey, createSubProvs(), GoogleSearchProviderModel.DATE_FIELD, false);
    }
    
    /**
     * Static so it can run inside the super(...) call; the list holds exactly one sub-provider.
     */
    private static ArrayList createSubProvs(){
        ArrayList list = new ArrayList();
        list.add(new GoogleSearchAnalyticsProvider());

        return list;
    }
   
    /**
     * Carries the caller's flag and handler into the converter's success callback.
     */
    class ToTabularDataSpecState {
        public boolean pivotTableSourceDataRequest;
        public DataLayerObjectSuccessBlock handler;
    }
    
    public TaskHandle toTabularDataSpec(
            final IDataLayerContext context, 
            final WidgetDataRequest request,
            boolean pivotTableSourceDataRequest,
            DataLayerObjectSuccessBlock handler, 
            DataLayerErrorBlock errorHandler) 
    {
        final ToTabularDataSpecState state = new ToTabularDataSpecState();
        state.pivotTableSourceDataRequest = pivotTableSourceDataRequest;
        state.handler = handler;
        // The date field name is taken from the data source item of the widget's XMLA spec.
        String dateFieldName = getDateFieldName(request.getWidget().getXmlaDataSpec().getDataSourceItem());
        return new XmlaToTabularDataSpecConverter()
                .getTabularDataSpecForRequest(context, request, dateFieldName, new DataLayerObjectSuccessBlock() {
            @Override
            public void invoke(Object tdsO) {
                TabularDataSpec tds = (TabularDataSpec) tdsO;
                // Rebuilding the item from its JSON gives a new instance, so the flag below is
                // written on that instance and not on the item the converter produced.
                tds.setDataSourceItem(new DataSourceItem(tds.getDataSourceItem().toJson()));
                GoogleSearchProviderModel.setPivotTableSourceDataRequestFlag(tds.getDataSourceItem(), 
                        state.pivotTableSourceDataRequest);
                // The handler receives the spec only after the flag is set.
                state.handler.invoke(tds);
            }
        }, errorHandler);
    }
    
    /**
     * key is empty until the request is executed inside the token callback; the cancel block reads
     * it from there.
     */
    class VerifyConnectionState {
        public String key;
        public ProviderVerifyConnectionRequest request; 
        public DataLayerSuccessBlock handler; 
        public DataLayerErrorBlock errorHandler; 
    }
     
    /**
     * Token lookup errors go straight to errorHandler. The returned handle is the one
     * getTokenState returns, and the token callback supplies the handle that cancels the
     * account-info request.
     */
    public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final VerifyConnectionState state = new VerifyConnectionState();        
        state.request = request;        
        state.handler = handler;
        state.errorHandler = errorHandler;
        
        return WebBasedProvidersUtility.getTokenState(context, state.request.getContext(), state.request.getDataSource(), CloudProviderTypeUtility.convertTypeToString(CloudProviderType.GOOGLE_SEARCH), new DataLayerTaskObjectBlock() {
            @Override
            public TaskHandle invoke(Object ts) {
                // The response content is ignored; only whether the account-info request succeeds
                // decides the result.
                GoogleGetAccountInfo req = new GoogleGetAccountInfo(state.request.getContext().getApplicationContextId(), (TokenState)ts, new RequestSuccessBlock() {
                    @Override
                    public void invoke(RequestBase r, Object o) {
                        state.handler.invoke();
                    }
                }, new RequestErrorBlock() {
                    @Override
                    public void invoke(RequestBase r, CloudError e) {
                        // The cloud error is converted to a ReportPlusError tagged with the data
                        // source id.
                        state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(e, state.request.getDataSource().getId()));
                    }
                });
                // The key is saved so the handle returned below can cancel this specific in-flight
                // request.
                state.key = GoogleSearchProvider.this.executeReq(req);
                return new TaskHandle(new DataLayerAsyncBlock() {
                    public void invoke() {
                        GoogleSearchProvider.this.cancelReq(state.key);
                    }
                });
            }
        }, state.errorHandler);                        
    }
}

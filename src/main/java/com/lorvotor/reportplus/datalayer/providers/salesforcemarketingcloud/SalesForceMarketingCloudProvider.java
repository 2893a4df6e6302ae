/*
 * Wires a provider that serves remote marketing objects through an XMLA-style base class: the
 * constructor hands that base a metadata provider, a map from root object type ("Send",
 * "TriggeredSend") to an ordered list of sub-providers, and a map from root to its date field.
 * initializeDataSpec walks the sub-provider list for the item's group in index order and calls the
 * success handler once at the end. verifyConnection gets an authentication token, either straight
 * from the request or through runWithAuthentication, and checks it with one Account retrieval.
 * toTabularDataSpec turns the widget's XMLA spec into a tabular spec, filtering on the root's date
 * field.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.CloudProviderTypeUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.BaseRequestContext;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.BaseXmlaPretenderProvider;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.XmlaToTabularDataSpecConverter;

import java.util.ArrayList;
import java.util.HashMap;

public class SalesForceMarketingCloudProvider extends BaseXmlaPretenderProvider {
    public SalesForceMarketingCloudProvider() {
        super(new SalesForceMarketingCloudMetadataProvider(), ProviderKeys.salesForceMarketingCloudProviderKey, createSubProvidersByRoot(), createDateFieldNameByRoot(), false);
    }

    /**
     * Order inside each list matters because initializeDataSpec visits entries by index: the Send
     * root visits the link-send provider and then the send provider, and the TriggeredSend root
     * visits the triggered-send provider and then the email provider.
     */
    private static HashMap createSubProvidersByRoot() {
        // The link-send provider gets no date field (null) and is tied to the Send entity through
        // the column given by createLinkSendEntityToFK.
        SalesForceMarketingCloudObjectProvider linkSendProvider = new SalesForceMarketingCloudObjectProvider(SalesForceMarketingCloudProviderModel.ENTITY_LINK_SEND, "Link Send", null, "linkSend.ID", createLinkSendEntityToFK());
        // Send is itself a root, so its map of entity-to-column links is empty.
        SalesForceMarketingCloudObjectProvider sendProvider = new SalesForceMarketingCloudObjectProvider(SalesForceMarketingCloudProviderModel.ENTITY_SEND, "Send", "send.SentDate", "send.ID", new HashMap());
        
        SalesForceMarketingCloudTriggeredSendProvider triggeredSendProvider = new SalesForceMarketingCloudTriggeredSendProvider();
        SalesForceMarketingCloudEmailProvider emailProvider = new SalesForceMarketingCloudEmailProvider();
        HashMap subProvidersByObjectType = new HashMap();
        ArrayList sendSubProviders = new ArrayList();
        sendSubProviders.add(linkSendProvider);
        sendSubProviders.add(sendProvider);
        subProvidersByObjectType.put(SalesForceMarketingCloudProviderModel.ENTITY_SEND, sendSubProviders);
        ArrayList triggeredSendSubProviders = new ArrayList();
        triggeredSendSubProviders.add(triggeredSendProvider);
        triggeredSendSubProviders.add(emailProvider);
        subProvidersByObjectType.put(SalesForceMarketingCloudProviderModel.ENTITY_TRIGGERED_SEND, triggeredSendSubProviders);
        return subProvidersByObjectType;
    }

    /**
     * Uses the same root keys as createSubProvidersByRoot, so each root with sub-providers also
     * has a date field.
     */
    private static HashMap createDateFieldNameByRoot() {
        HashMap dateFieldNameByRoot = new HashMap();
        dateFieldNameByRoot.put(SalesForceMarketingCloudProviderModel.ENTITY_SEND, "send.SentDate");
        dateFieldNameByRoot.put(SalesForceMarketingCloudProviderModel.ENTITY_TRIGGERED_SEND, "tsd.CreatedDate");
        return dateFieldNameByRoot;
    }

    /**
     * Names the link-send column, "linkSend.SendID", that refers to a Send record.
     */
    private static HashMap createLinkSendEntityToFK() {
        HashMap dict = new HashMap();
        dict.put(SalesForceMarketingCloudProviderModel.ENTITY_SEND, "linkSend.SendID");
        return dict;
    }

    /**
     * Returns the item's ObjectType property, which holds strings of the kind used as keys in both
     * root maps.
     */
    protected String getSubProvidersGroup(BaseDataSourceItem dsi) {
        return SalesForceMarketingCloudProviderModel.getObjectType(dsi);
    }

    public TaskHandle initializeDataSpec(IDataLayerContext context, RequestContext requestContext, XmlaDataSpec xmlaSpec, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        return initializeDataSpec(0, context, requestContext, xmlaSpec, handler, errorHandler);
    }

    /**
     * Recursive walk over the group's sub-providers. Only SalesForceMarketingCloudObjectProvider
     * entries prepare the spec, and other types are passed over. The handler runs once, after the
     * last index. Example for Send: index 0 prepares link-send, index 1 prepares send, then the
     * handler is called. The list must be non-empty, because get(0) is read before any size check.
     */
    private TaskHandle initializeDataSpec(int index, IDataLayerContext context, RequestContext requestContext, XmlaDataSpec xmlaSpec, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        ArrayList subProviders = getSubProviders(xmlaSpec.getDataSourceItem());
        if ( subProviders.get(index) instanceof SalesForceMarketingCloudObjectProvider ) {
            SalesForceMarketingCloudObjectProvider subp = (SalesForceMarketingCloudObjectProvider)subProviders.get(index);
            subp.initializeDataSpec(xmlaSpec);
        }
        if(index < subProviders.size() - 1) {
            initializeDataSpec(index + 1, context, requestContext, xmlaSpec, handler, errorHandler);
        } else {
            handler.invoke();
        }

        // Everything above runs synchronously before this point, so the handle is fresh and the
        // handles from the recursive calls are dropped.
        return new TaskHandle();
    }

    static class RunWithAuthenticationState {
        public DataLayerObjectSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Resolves credentials for the data source through ProvidersHelper. Only an
     * AuthenticationToken reaches the handler. Any other credential type goes to errorHandler with
     * a message naming the provider type, and the handler is not called.
     */
    public static TaskHandle runWithAuthentication(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final RunWithAuthenticationState state = new RunWithAuthenticationState();

        state.handler = handler;
        state.errorHandler = errorHandler;

        return ProvidersHelper.runWithAuthenticationInfo(context, requestContext, ds, true, new DataLayerAuthenticatedSuccessBlock() {
            public TaskHandle invoke(AuthenticationInfo authenticationInfo) {
                if (!( authenticationInfo instanceof AuthenticationToken )) {
                    state.errorHandler.invoke(new ReportPlusError("Invalid credentials type for " + CloudProviderTypeUtility.convertTypeToString(CloudProviderType.SALES_FORCE_MARKETING_CLOUD)));
                    return new TaskHandle();
                }

                AuthenticationToken authenticationToken = ( AuthenticationToken )authenticationInfo;
                state.handler.invoke(authenticationToken);
                return new TaskHandle();
            }
        }, state.errorHandler);
    }

    /**
     * Carries the request and callbacks into the authentication callback. mainTask is the handle
     * given to the caller before any token exists.
     */
    class VerifyConnectionState {
        public TaskHandle mainTask;
        public IDataLayerContext context;
        public ProviderVerifyConnectionRequest request;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final VerifyConnectionState state = new VerifyConnectionState();

        state.context = context;
        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;

        AuthenticationInfo authInfo = state.request.getAuthenticationInfo();
        // When the request already holds a token, verification starts at once and its own task
        // handle is returned.
        if ( authInfo != null && authInfo instanceof AuthenticationToken ) {
            return verifyConnectionInternal(state.context, state.request.getContext(), state.request.getDataSource().getId(), ( AuthenticationToken )authInfo, state.handler, state.errorHandler);
        } else {
            // Otherwise the caller gets mainTask at once. When the token arrives, the verification
            // task is attached to it with addInternalTask, so the caller's handle also covers that
            // later work.
            state.mainTask = new TaskHandle();
            runWithAuthentication(state.context, state.request.getContext(), state.request.getDataSource(), new DataLayerObjectSuccessBlock() {
                public void invoke(Object authTokenObject) {
                    // runWithAuthentication passes only AuthenticationToken values to this block,
                    // so the cast holds.
                    AuthenticationToken authToken = ( AuthenticationToken )authTokenObject;
                    state.mainTask.addInternalTask(verifyConnectionInternal(state.context, state.request.getContext(), state.request.getDataSource().getId(), authToken, state.handler, state.errorHandler));
                }
            }, state.errorHandler);
            return state.mainTask;
        }
    }

    class VerifyConnectionInternalState {
        public DataLayerSuccessBlock handler;
    }

    /**
     * Checks the token by retrieving the "ID" property of Account objects for the data source. Any
     * successful response counts as a working connection, whatever it contains. Failures go
     * straight to errorHandler.
     */
    private TaskHandle verifyConnectionInternal(IDataLayerContext context, BaseRequestContext requestContext, String dataSourceId, AuthenticationToken authToken, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final VerifyConnectionInternalState state = new VerifyConnectionInternalState();

        state.handler = handler;

        SalesForceMarketingCloudClient client = new SalesForceMarketingCloudClient();
        ArrayList properties = new ArrayList();
        properties.add("ID");
        return client.retrieveObject(requestContext.getApplicationContextId(), dataSourceId, "Account", properties, null, authToken, new DataLayerObjectSuccessBlock() {
            public void invoke(Object obj) {
                state.handler.invoke();
            }
        }, errorHandler);
    }

    class ToTabularDataSpecState {
        public DataLayerObjectSuccessBlock handler;
    }

    public TaskHandle toTabularDataSpec(IDataLayerContext context, WidgetDataRequest request, boolean pivotTableSourceDataRequest, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final ToTabularDataSpecState state = new ToTabularDataSpecState();

        state.handler = handler;

        // The date field is looked up from the data source item of the widget's XMLA spec, which
        // determines the root.
        String dateFieldName = getDateFieldName(request.getWidget().getXmlaDataSpec().getDataSourceItem());
        return new XmlaToTabularDataSpecConverter().getTabularDataSpecForRequest(context, request, dateFieldName, new DataLayerObjectSuccessBlock() {
                    public void invoke(Object tdsO) {
                        TabularDataSpec tds = ( TabularDataSpec )tdsO;
                        // Replaces the spec's item with a new DataSourceItem built from its JSON,
                        // so the handler gets a plain DataSourceItem instance holding the same
                        // data.
                        tds.setDataSourceItem(new DataSourceItem(tds.getDataSourceItem().toJson()));
                        state.handler.invoke(tds);
                    }
                }, errorHandler);
    }
}


// kate: indent-width 4;

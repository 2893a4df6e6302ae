/*
 * Connects the data layer to the Google Analytics 4 report API by configuring the generic REST
 * provider inherited from XmlaPretenderRestApiProvider. The configuration is read from a bundled
 * JSON resource and extended with a query body builder, field value reader, date-range parameter,
 * pagination and request performer, all built once in the static factory called from the
 * constructor. The pagination object and the query body builder share one builder instance.
 * verifyConnection first resolves a token state, then runs an account-info request whose
 * cancellation is exposed through the returned TaskHandle. interceptError rewrites JSON error
 * bodies from the API into a readable message before the base class handles them.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics4;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.CloudProviderTypeUtility;
import com.lorvotor.controls.GoogleGetAccountInfo;
import com.lorvotor.controls.GoogleOAuthProvider;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTaskObjectBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.NativeConnectorsUtility;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.XmlaPretenderDisabilities;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.XmlaPretenderRestApiProvider;

import java.util.HashMap;

public class GoogleAnalytics4DataProvider extends XmlaPretenderRestApiProvider
{
    /**
     * One static metadata provider is shared by every instance of this provider, so it must not
     * hold per-request state.
     */
    private static GoogleAnalytics4MetadataProvider metadataProvider = new GoogleAnalytics4MetadataProvider();

    public GoogleAnalytics4DataProvider()
    {
        // The static helpers run before the base constructor, which receives the configuration, a
        // null second argument, the date field name used for date handling and the disabilities
        // map.
        super(createConfiguration(), null, GoogleAnalytics4ProviderModel.DATE_FIELD, createDisabilities());
    }

    private static HashMap createDisabilities()
    {
        // Holds a single disability flag, dateAggregationWithNonAggregableMetrics, which the base
        // constructor receives.
        HashMap disabilities = new HashMap();
        XmlaPretenderDisabilities.addDisability(disabilities, XmlaPretenderDisabilities.dateAggregationWithNonAggregableMetrics);
        return disabilities;
    }

    private static RestApiConfiguration createConfiguration()
    {
        HashMap protos = new HashMap();
        // The builder is kept in a local variable because the same instance is later handed to the
        // pagination object, so both work on one builder.
        GoogleAnalytics4QueryBodyBuilder queryBodyBuilder = new GoogleAnalytics4QueryBodyBuilder();
        protos.put("query-body-builder", queryBodyBuilder);
        protos.put("field-value-reader", new GoogleAnalytics4FieldValueReader());

        HashMap customParams = new HashMap();
        customParams.put("configurationExtensionsPrototypes", protos);
        // The date-range parameter is registered under "date-range" next to the prototypes map.
        customParams.put("date-range", new GoogleAnalytics4DateRangeParameter());

        // The request template comes from a JSON resource loaded relative to this class and is
        // deserialized into a map before the configuration wraps it.
        String cfgJsonStr = NativeConnectorsUtility.loadResource(GoogleAnalytics4DataProvider.class, "googleAnalytics4-runReport.json");
        HashMap cfgJson = NativeJSONUtility.deserialize(cfgJsonStr);
        RestApiConfiguration cfg = new RestApiConfiguration(
            cfgJson,
            customParams,
            new GoogleOAuthProvider(
                null,
                CloudProviderType.GOOGLE_ANALYTICS4));

        // One pagination object is added both as a preparer and as a request processor, so state
        // it keeps between the two roles stays on a single instance.
        GoogleAnalytics4Pagination pagination = new GoogleAnalytics4Pagination(queryBodyBuilder);
        cfg.getPreparers().add(pagination);
        cfg.getRequestProcessors().add(pagination);

        cfg.setRequestPerformer(new GoogleAnalytics4RequestPerformer());

        return cfg;
    }

    public String getProviderKey()
    {
        return ProviderKeys.googleAnalytics4ProviderKey;
    }

    @Override
    public IMetadataProvider getMetadataProvider()
    {
        return metadataProvider;
    }

    /**
     * Holds the request and callbacks for one verification, plus the in-flight account request so
     * the cancel block can reach it; req is set back to null on success or error, which turns a
     * later cancel into a no-op.
     */
    class VerifyConnectionState
    {
        public GoogleGetAccountInfo req;
        public ProviderVerifyConnectionRequest request;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    @Override
    public TaskHandle verifyConnection(final IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final VerifyConnectionState state = new VerifyConnectionState();
        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;

        // getTokenState calls the block below only once a token state exists; failures before that
        // go straight to state.errorHandler.
        TaskHandle taskHandle = getTokenState(context, state.request.getContext(), state.request.getDataSource(), state.request.getAuthenticationInfo(), CloudProviderTypeUtility.convertTypeToString(CloudProviderType.GOOGLE_ANALYTICS4), new DataLayerTaskObjectBlock()
        {
            @Override
            public TaskHandle invoke(Object ts)
            {
                state.req = null;
                state.req = new GoogleGetAccountInfo(state.request.getContext().getApplicationContextId(), (TokenState)ts, new RequestSuccessBlock()
                {
                    @Override
                    public void invoke(RequestBase r, Object o)
                    {
                        state.handler.invoke();
                        state.req = null;
                    }
                }, new RequestErrorBlock()
                {
                    @Override
                    public void invoke(RequestBase r, CloudError e)
                    {
                        // The cloud error is turned into a ReportPlusError tagged with the data
                        // source id before it reaches the caller.
                        state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(e, state.request.getDataSource().getId()));
                        state.req = null;
                    }
                });
                // The request is started before the handle is built, so the handle only offers
                // cancellation of a request already running.
                state.req.execute();
                return new TaskHandle(new DataLayerAsyncBlock()
                {
                    public void invoke()
                    {
                        if (state.req != null)
                        {
                            state.req.cancel();
                        }
                    }
                });
            }
        }, state.errorHandler);
        return taskHandle;
    }

    /**
     * Chooses how to get a token state: an AuthenticationToken is converted directly, any other
     * non-null AuthenticationInfo reports an invalid-credentials error and returns an empty
     * handle, and a null one defers to WebBasedProvidersUtility, which is given the data source.
     */
    private static TaskHandle getTokenState(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, AuthenticationInfo authenticationInfo, String providerName, DataLayerTaskObjectBlock taskHandleForObjectBlock, DataLayerErrorBlock errorHandler)
    {
        if (authenticationInfo != null)
        {
            if (authenticationInfo instanceof AuthenticationToken)
            {
                AuthenticationToken authenticationToken = (AuthenticationToken)authenticationInfo;
                TokenState ts = WebBasedProvidersUtility.toTokenState(context, requestContext, providerName, authenticationToken, errorHandler);
                // A null token state ends here with an empty handle and the block is not invoked.
                if (ts == null)
                    return new TaskHandle();
                return taskHandleForObjectBlock.invoke(ts);
            }
            else
            {
                errorHandler.invoke(new ReportPlusError("Invalid credentials type for " + providerName));
                return new TaskHandle();
            }
        }
        else
        {
            return WebBasedProvidersUtility.getTokenState(context, requestContext, dataSource, providerName, taskHandleForObjectBlock, errorHandler);
        }
    }

    @Override
    public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter)
    {
        // Only the filter's class decides support; any DateTimeFilter or StringFilter is accepted
        // for every field, every other filter type is not.
        return filter instanceof DateTimeFilter || filter instanceof StringFilter;
    }

    @Override
    protected void interceptError(ReportPlusError e, DataLayerErrorBlock errorHandler)
    {
        // Only OTHER errors whose message begins with "{" are parsed; for example a message
        // {"error":{"message":"Quota exceeded"}} becomes "Google Analytics 4 API call
        // failed.\nQuota exceeded", while messages lacking error.message pass through unchanged.
        if (e.getErrorCode() == ReportPlusErrorCode.OTHER)
        {
            CPJSONObject json = e.getErrorMessage() != null && NativeStringUtility.startsWith(e.getErrorMessage(), "{") ? CPJSONObject.createFromString(e.getErrorMessage()) : null;
            if (json != null)
            {
                CPJSONObject errorJson = json.resolveJSONForKey("error");
                if (errorJson != null)
                {
                    String message = errorJson.resolveStringForKey("message");
                    if (message != null)
                    {
                        e = new ReportPlusError(ReportPlusErrorCode.OTHER, "Google Analytics 4 API call failed.\n" + message, null);
                    }
                }
            }
        }
        // Rewritten or not, every error still goes through the base interceptError.
        super.interceptError(e, errorHandler);
    }
}

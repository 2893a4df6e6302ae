package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.webresource.WebResourceProvider;
import com.lorvotor.reportplus.datalayer.providers.webresource.WebResourceUtils;

import java.util.ArrayList;

/**
 * Data provider for REST sources. It extends the web resource provider with a REST url resolver,
 * url-based authentication cache keys and placeholder-aware connection checks.
 */
public class RestApiProvider extends WebResourceProvider {
    /**
     * Gets the id of the provider.
     *
     * @return string
     */
    @Override

    public String getProviderKey() {
        return ProviderKeys.restProviderKey;
    }

    /**
     * Returns the metadata provider instance associated with this provider.
     */
    @Override
    public IMetadataProvider getMetadataProvider() {
        // Each call returns a new metadata provider instance.
        return new RestApiMetadataProvider();
    }

    /**
     * Returns a key that will be used to identify cached authentication data
     * used with this datasource. When a REST url resolver gives a url, the key
     * is based on that url.
     *
     * @param ds
     * @param dsItem
     * @param handler
     * @param errorHandler
     */
    @Override
    public void getCacheKeyForDataSourceAuthentication(final IDataLayerContext context, final IDataLayerRequestContext requestContext,  BaseDataSource ds, BaseDataSourceItem dsItem, final DataLayerStringSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final DataLayerStringSuccessBlock capturedHandler = handler;
        // Without a resolver, or when it resolves nothing, the base key is used unchanged.
        String resolvedUrl = context.getRestUrlResolver() == null ? null : context.getRestUrlResolver().resolveRestUrl(context, requestContext.getUserContext(), ds, dsItem);


        if (resolvedUrl == null) {
            super.getCacheKeyForDataSourceAuthentication(context, requestContext, ds, dsItem, capturedHandler, errorHandler);
            return;
        }

        // The key is scoped to the resolved url. For a resolved url U and base key k, the result
        // is "au:U_k", or "au:U" when the base key is null.
        final String urlCacheKey = "au:" + resolvedUrl;

        super.getCacheKeyForDataSourceAuthentication(context, requestContext, ds, dsItem, new DataLayerStringSuccessBlock() {
            @Override
            public void invoke(String cacheKey) {

                if (cacheKey == null) {
                    capturedHandler.invoke(urlCacheKey);
                }
                else {
                    capturedHandler.invoke(urlCacheKey + "_" + cacheKey);
                }
            }
        }, errorHandler);
    }
    /**
     * Get the absolute url to be used for the web request, with the item parameters added.
     *
     * @return url
     */
    @Override
    protected String getUrlForRequest(IDataLayerContext context, IDataLayerUserContext userContext, BaseDataSource ds, BaseDataSourceItem dsItem){
        // The resolver's url takes precedence, and the base provider's url is used only when the
        // resolver is absent or returns null.
        String url = null;

        if (context.getRestUrlResolver() != null) {
            url = context.getRestUrlResolver().resolveRestUrl(context, userContext, ds, dsItem);
        }

        if (url == null) {
            url = super.getUrlForRequest(context, userContext, ds, dsItem);
        }

        // A null or empty url is returned as is, without parameters.
        if(StringHelper.isNullOrEmpty(url)){
            return url;
        }
        else{
            // dsItem must not be null when a url was found, because its parameters are read here.
            NativeTypedDictionary parameters = dsItem.getParameters();
            return WebResourceUtils.addURLParameters(url, WebResourceUtils.getParametersAsDictionary(parameters));
        }
    }

    /**
     * Checks that the connection to the datasource is available.
     * A url with placeholders is accepted without a request.
     *
     * @param request
     * @param handler
     * @param errorHandler
     * @return
     */
    @Override
    public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        BaseDataSource dataSource = request.getDataSource();

        String url = (String) dataSource.getProperties().getObjectValue("Url");

        if (StringHelper.isNullOrEmpty(url)) {
            errorHandler.invoke(new ReportPlusError("No Url specified for web resource"));
            return new TaskHandle();
        }
        ArrayList parameters = WebResourceUtils.getURLPlaceHolders(url);

        // A url with placeholders cannot be requested until values are supplied, so the connection
        // is accepted without contacting the server.
        if(parameters != null && parameters.size() > 0){
            handler.invoke();
        }else {
            return super.verifyConnection(context, request, handler, errorHandler);
        }

        return new TaskHandle();
    }
}

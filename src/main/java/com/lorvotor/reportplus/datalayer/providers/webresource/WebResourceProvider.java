/*
 * Loads data for web-resource data sources. Each request reads the URL from the data source item's
 * Url property, reports a missing one through the error handler, and otherwise hands the work to a
 * WebResourceClient. loadResource adds one more path: text that fails strict URL validation is
 * returned as a plain-text stream instead of being fetched. verifyConnection reads the URL from
 * the data source rather than the item, and verifyDataSource succeeds at once. The provider also
 * exposes the Url property for URL binding and supplies WebResourceMetadataProvider for metadata.
 */
package com.lorvotor.reportplus.datalayer.providers.webresource;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceInfoSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLocation;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.IResourceProvider;
import com.lorvotor.reportplus.datalayer.IUrlBindingProvider;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderResourceInfoRequest;
import com.lorvotor.reportplus.datalayer.ProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyDataSourceRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ResourceInfo;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;

import java.io.InputStream;

/**
 * Provides data from a resource stored at a Url on the Web.
 */
public class WebResourceProvider implements IResourceProvider, IUrlBindingProvider
{
	/**
	 * One logger, shared by all instances.
	 */
	private static ILogger _logger = LoggerFactory.getInstance().getLogger("WebResourceProvider");
	
	/**
	 * Same key as WebResourceMetadataProvider's dataSourcePropertyUrl, under which that class
	 * copies the data source URL onto items.
	 */
	protected static final String DataSourceItemPropertyUrl = "Url";

	public String getProviderKey()
	{
		return ProviderKeys.webServiceProviderKey;
	}

	/**
	 * Each provider holds its own client, separate from the one inside the metadata provider it
	 * creates.
	 */
	protected WebResourceClient _client = new WebResourceClient();

	public WebResourceProvider()
	{
	}

	/**
	 * A new metadata provider is created on each call.
	 */
	public IMetadataProvider getMetadataProvider()
	{
		return new WebResourceMetadataProvider();
	}

	public void getCacheKeyForDataSourceAuthentication(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, BaseDataSourceItem dsItem, DataLayerStringSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// The key is built from the data source and request context only; dsItem is not passed on.
		ProvidersHelper.getCacheKeyForDataSourceAuthentication(context, requestContext, ds, false, handler, errorHandler);
	}

	/**
	 * Subclasses may override this; the base version reads only the item's Url property and
	 * ignores the contexts and the data source.
	 */
	protected String getUrlForRequest(IDataLayerContext context, IDataLayerUserContext userContext, BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		String url = (String)dsItem.getProperties().getObjectValue(DataSourceItemPropertyUrl);
		return url;		
	}

	public TaskHandle loadResource(final IDataLayerContext context, final ProviderResourceRequest request, final DataLayerResourceSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		NativeDataLayerUtility.assertTrue(request != null, "Null request");
		NativeDataLayerUtility.assertTrue(request.getDataSourceItem() != null, "No data source item specified");

		// The URL comes from the data source item, not the data source, so a per-item or bound URL
		// takes effect here.
		final String url = getUrlForRequest(context, request.getRequestContext().getUserContext(), request.getDataSource(), request.getDataSourceItem());
		
		if (StringHelper.isNullOrEmpty(url))
		{
			errorHandler.invoke(new ReportPlusError("No Url specified for web resource"));
			return new TaskHandle();
		}
		// Text that is present but not a strictly valid URL is not fetched; it is served as the
		// data. For example, an item URL of "a,b" yields a text/plain resource with an empty file
		// name whose stream holds "a,b".
		if(!NativeStringUtility.strictUrlValidate(url))
		{
			_logger.info("URL {} did not validate. Returning URL itself as the data.", url);
			ResourceInfo resourceInfo = new ResourceInfo();
			resourceInfo.setContentType("text/plain");
			resourceInfo.setFileName("");
			InputStream stream = NativeStringUtility.toNativeData(url);
			NativeStreamableResource streamableResource = NativeStreamableResource.create(stream);
			handler.invoke(resourceInfo, streamableResource);
			return new TaskHandle();
		}
		// Valid URLs are fetched by the client, and its TaskHandle is returned to the caller.
		return _client.loadResource(context, request.getRequestContext(), request.getDataSource(), url, handler, errorHandler);
	}

	public TaskHandle getResourceInfo(IDataLayerContext context, ProviderResourceInfoRequest request, final DataLayerResourceInfoSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		DataLocation location = request.getLocation();
		NativeDataLayerUtility.assertTrue(location.getDataSourceItem() != null, "No data source item specified");

		final String url = getUrlForRequest(context, request.getContext().getUserContext(), location.getDataSource(), location.getDataSourceItem());
		
		// Unlike loadResource, there is no strict validation here; any non-empty URL goes to the
		// client.
		if (StringHelper.isNullOrEmpty(url))
		{
			errorHandler.invoke(new ReportPlusError("No Url specified for web resource"));
			return new TaskHandle();
		}
		return _client.getResourceInfo(context, request.getContext(), location.getDataSource(), url, null, handler, errorHandler);
	}

	public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		BaseDataSource dataSource = request.getDataSource();
		AuthenticationInfo authInfo = request.getAuthenticationInfo();

		NativeDataLayerUtility.assertTrue(dataSource != null, "No data source specified");

		// Reads the URL from the data source, not from an item, and passes it to the client
		// together with the request's authentication info.
		String url = (String)dataSource.getProperties().getObjectValue(DataSourceItemPropertyUrl);
		if (StringHelper.isNullOrEmpty(url))
		{
			errorHandler.invoke(new ReportPlusError("No Url specified for web resource"));
			return new TaskHandle();
		}
		return _client.verifyConnection(context,request.getContext(), dataSource, url, authInfo, handler, errorHandler);
	}

	public TaskHandle verifyDataSource(IDataLayerContext context, ProviderVerifyDataSourceRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// there is nothing that we need to verify on a data source
		handler.invoke();
		// The handler has already been invoked synchronously, so the returned handle has no
		// pending work behind it.
		return new TaskHandle();
	}

	public String getDefaultUrlBindingExpression(DataLocation location)
	{
		String url = (String)location.getDataSourceItem().getProperties().getObjectValue(DataSourceItemPropertyUrl);
		// Returns an empty string instead of null when the item has no Url.
		return url == null ? "" : url;		
	}

	public void setBindingUrl(BaseDataSourceItem dsItem, String url)
	{
		// Writes the same property that the base getUrlForRequest reads, so later loads and info
		// requests use the bound URL.
		dsItem.getProperties().setObjectValue(DataSourceItemPropertyUrl, url);
	}

	/**
	 * Both cache-clearing methods are empty.
	 */
	public void clearCache()
	{
	}

	public void clearDataSourceCache(BaseDataSource ds)
	{
	}
}

/*
 * Loads asset content by delegating to the item's underlying resource item. loadResource resolves
 * that item's data source within the request context, builds a new request for it, and passes it
 * to a ResourceManager held by this provider. The other operations complete at once: a connection
 * check always succeeds, data source verification always reports an error, cache clearing does
 * nothing, and the authentication cache key is null. Every method that returns a TaskHandle
 * returns a new one, except when loadResource delegates and returns the manager's handle.
 */
package com.lorvotor.reportplus.datalayer.providers.asset;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IResourceProvider;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyDataSourceRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ResourceManager;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public class AssetProvider implements IResourceProvider {
	private static ILogger _logger = LoggerFactory.getInstance().getLogger("AssetProvider");

	@Override
	public String getProviderKey() {
		return ProviderKeys.assetProviderKey;
	}

	/**
	 * One ResourceManager per provider instance is shared by all loadResource calls.
	 */
	private ResourceManager _resourceManager = new ResourceManager();

	@Override
	public IMetadataProvider getMetadataProvider() {
		// A new metadata provider is created on each call.
		return new AssetMetadataProvider();
	}

	@Override
	public TaskHandle loadResource(final IDataLayerContext context, ProviderResourceRequest request,
			final DataLayerResourceSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		NativeDataLayerUtility.assertTrue(request != null, "Null request");
		// This check reads the request, so it must come after the null request check.
		NativeDataLayerUtility.assertTrue(request.getDataSourceItem() != null, "No data source item specified");

		BaseDataSourceItem dsItem = request.getDataSourceItem();
		
		BaseDataSourceItem resourceItem = dsItem.getResourceItem();
		if (resourceItem != null) {
			// The lookup uses the resource item, not the asset item, because the asset item points
			// at the asset data source.
			BaseDataSource resourceDataSource = DashboardModelUtils.getDataSource(resourceItem, request.getRequestContext());
			if (resourceDataSource == null) {
				// The error names the missing data source id, and the success handler is never
				// called.
				errorHandler.invoke(new ReportPlusError("DataSource not found: " + resourceItem.getDataSourceId()));
				return new TaskHandle();
			}
					
			// Request context, widget id and cache settings are kept, while the data source and
			// item are swapped for the resolved ones, so the manager loads the real file.
			ProviderResourceRequest resourceRequest = new ProviderResourceRequest(request.getRequestContext(), request.getWidgetId(), resourceDataSource, resourceItem, request.getCacheSettings());
			
			return _resourceManager.loadResource(context, resourceRequest, handler, errorHandler);
		}

		// This is reached only when the item has no resource item; only the error handler runs.
		errorHandler.invoke(new ReportPlusError("Asset provider requires a resource item"));
		
		return new TaskHandle();
	}

	@Override
	public TaskHandle verifyConnection(IDataLayerContext context,
			ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		// Asset provider is always functional
		handler.invoke();
		// The success handler has already run synchronously, so this handle has nothing left to
		// track.
		return new TaskHandle();
	}

	@Override
	public void clearCache() {
		// Do nothing
	}

	@Override
	public void clearDataSourceCache(BaseDataSource ds) {
		// Do nothing

	}

	@Override
	public TaskHandle verifyDataSource(IDataLayerContext context,
			ProviderVerifyDataSourceRequest request, DataLayerSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		// This should never be called
		errorHandler.invoke(new ReportPlusError("Internal error: unexpected call to verify datasource"));

		// The error is reported before the empty handle is returned.
		return new TaskHandle();
	}

	@Override
	public void getCacheKeyForDataSourceAuthentication(IDataLayerContext context,
			IDataLayerRequestContext requestContext, BaseDataSource ds, BaseDataSourceItem dsItem,
			DataLayerStringSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// A null key is passed to the success handler rather than reported as an error.
		handler.invoke(null);
	}

}

/*
 * Default behaviour for table data providers: request tracking through a request manager, the
 * provider key, capability checks that answer false except for totals, and stub operations that
 * either succeed at once or report an error. Subclasses must implement loadData and
 * getMetadataProvider. getSchema is built on loadData: it loads at most getRequiredRowsForSchema()
 * rows (1 by default) into a SchemaDataLoader and hands that loader's schema to the caller. The
 * authentication cache key comes from ProvidersHelper, with supportsEmptyCredentials setting one
 * of its flags. In the default stubs, the callback has already run before the new TaskHandle is
 * returned.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.Request;
import com.lorvotor.controls.SimpleRequestManager;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ITableDataProvider;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyDataSourceRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;

public abstract class BaseDataProvider implements ITableDataProvider
{
    /**
     * Shared by executeReq and cancelReq; cancelReq acts on the keys that executeReq returns from
     * this manager.
     */
    SimpleRequestManager _reqManager = new SimpleRequestManager();
    
    /**
    * Executes specified request and keeps track of it so that it can be aborted/cancelled by key.
	*
	* @param req the request to execute
	* @return the key identifying the managed request
	*/
    protected String executeReq(Request req) 
    {
        return _reqManager.executeAndManage(req);
    }

    
    /**
    * Cancels a running request.
	*
	* @param key the key returned by executeReq
    */
    protected void cancelReq(String key)
    {
    	_reqManager.cancelRequest(key);
    }	
    
    /**
     * Leaves providerKey null, so getProviderKey and getProviderId return null unless a subclass
     * overrides getProviderKey.
     */
    public BaseDataProvider()
    {    }

    public BaseDataProvider(String providerKey)
    {
        this.providerKey = providerKey;
    }

    /**
     * Assigned only by the one-argument constructor; this class has no setter for it.
     */
    private String providerKey;

    
    @Override
    public String getProviderKey()
    {
        return providerKey;
    }

    /**
     * Delegates to getProviderKey, so a subclass that overrides getProviderKey changes this result
     * as well.
     */
    public String getProviderId()
    {
        return getProviderKey();
    }

    
    @Override
    public void getCacheKeyForDataSourceAuthentication(IDataLayerContext context,
			IDataLayerRequestContext requestContext, BaseDataSource ds,
			BaseDataSourceItem dsItem, DataLayerStringSuccessBlock handler,
			DataLayerErrorBlock errorHandler) 
    {
        // Passes the negation of supportsEmptyCredentials; with the default false, the flag given
        // to the helper is true.
        ProvidersHelper.getCacheKeyForDataSourceAuthentication(
                context, requestContext, ds, !supportsEmptyCredentials(context, ds), handler, errorHandler);
    }


    @Override
    public TaskHandle loadDefaultsInDataSpec(IDataLayerContext context,
			RequestContext requestContext,
			TabularDataSpec spec,
			DataLayerObjectSuccessBlock handler,
			DataLayerErrorBlock errorHandler) 
    {
		// Hands back the same spec unchanged and synchronously, before the handle is even created.
		handler.invoke(spec);
        return new TaskHandle();
	}


    /**
     * Default false; a subclass returning true flips the flag that
     * getCacheKeyForDataSourceAuthentication passes to ProvidersHelper.
     */
    protected boolean supportsEmptyCredentials(IDataLayerContext context, BaseDataSource ds)
    {
        return false;
    }

    @Override
    public abstract IMetadataProvider getMetadataProvider();

    @Override
    public void clearCache() {
    }

	@Override
	public void clearDataSourceCache(BaseDataSource ds) {
	}

	/**
	 * This check and the ones that follow report the feature as unsupported, ignoring their
	 * arguments, unless a subclass overrides them; areTotalsSupported is the one exception.
	 */
	@Override
	public boolean isColumnSelectionSupported(BaseDataSource ds,
			BaseDataSourceItem dsItem) {
		return false;
	}

	@Override
	public boolean isFilterSupported(BaseDataSource ds,
			BaseDataSourceItem dsItem, Field field, Filter filter) {
		return false;
	}

	@Override
	public boolean isSortingSupported(BaseDataSource ds,
			BaseDataSourceItem dsItem) {
		return false;
	}

    @Override
    public boolean isDistinctSupported(BaseDataSource ds,
										BaseDataSourceItem dsItem, Field field)
    {
        return false;
    }

    @Override
    public boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource ds,
														   BaseDataSourceItem dsItem)
    {
        return false;
    }

	public boolean isAggregationSupported(BaseDataSource ds,
			BaseDataSourceItem dsItem, SummarizationSpec summarization) {
		return false;
	}

	@Override
	public boolean areTotalsSupported(BaseDataSource ds, TabularDataSpec dataSpec,
			ArrayList<Field> selectedFields, DataLayerErrorBlock errorHandler) 
	{
		// Returns true without looking at its arguments and never calls errorHandler.
		return true;
	}

	@Override
	public TaskHandle preLoadData(IDataLayerContext context,
			ProviderDataRequest request, IDataLoader loader,
			DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) 
	{
		// No preparation step by default: completion is signalled synchronously and the loader is
		// never touched.
		handler.invoke();
		
		return new TaskHandle();
	}

	/**
	 * getSchema relies on this calling the success handler only after the loader it was given has
	 * received the data, because that handler reads the schema from the loader.
	 */
	@Override
	public abstract TaskHandle loadData(IDataLayerContext context,
			ProviderDataRequest request, IDataLoader loader,
			DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler);

	@Override
	public TaskHandle loadDistinctValues(IDataLayerContext context,
			ProviderFieldDataRequest request, IDataLoader loader,
			DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) 
	{
		// Fails synchronously through errorHandler and never calls handler; a provider that
		// supports distinct values has to override this.
		errorHandler.invoke(new ReportPlusError("Internal error: unexpected call to load distinct values"));
		
		return new TaskHandle();
	}

	@Override
	public TaskHandle verifyConnection(IDataLayerContext context,
			ProviderVerifyConnectionRequest request,
			DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) 
	{
		// Same pattern: an immediate error, with no attempt to connect.
		errorHandler.invoke(new ReportPlusError("Internal error: unexpected call to verify connection"));
		
		return new TaskHandle();
	}
	
	
	@Override
	public TaskHandle verifyDataSource(IDataLayerContext context,
			ProviderVerifyDataSourceRequest request,
			DataLayerSuccessBlock handler, 
			DataLayerErrorBlock errorHandler) 
	{
		// Same pattern again for data source verification.
		errorHandler.invoke(new ReportPlusError("Internal error: unexpected call to verify datasource"));
		
		return new TaskHandle();
	}

	@Override
	public TaskHandle getSchema(IDataLayerContext context,
			ProviderSchemaRequest request,
			final DataLayerSchemaSuccessBlock handler,
			DataLayerErrorBlock errorHandler) 
	{
		
		// A new context is built instead of reusing the request's own, and data sources are set
		// first so that getDataSource can resolve the item against them.
		final RequestContext requestContext = new RequestContext();
		requestContext.setDataSources(request.getDataSources());
		requestContext.copyFromContext(request.getRequestContext());
		requestContext.setExecutionInfo(request.getRequestContext().getExecutionInfo());
		
		// Resolves the data source for the requested item from the data sources just copied into
		// requestContext.
		BaseDataSource ds = DashboardModelUtils.getDataSource(request.getDataSourceItem(), requestContext);
		
		// Only the context, data source, item and cache settings are supplied; every other
		// argument is passed as null.
		final ProviderDataRequest dataRequest = new ProviderDataRequest(requestContext, null, ds, request.getDataSourceItem(), request.getCacheSettings(), null, null, null, null);
		// Limits the load to the row count a schema needs, 1 unless a subclass overrides
		// getRequiredRowsForSchema.
		dataRequest.setMaxRows(getRequiredRowsForSchema());
		
		final SchemaDataLoader schemaLoader = new SchemaDataLoader();
		
		// The handle returned is loadData's own; failures go straight to the caller's
		// errorHandler, and the schema handler is not called.
		return loadData(context, dataRequest, schemaLoader, 
				new DataLayerSuccessBlock()
				{
					@Override
					public void invoke() 
					{
						// Runs after loadData reports success, so schemaLoader has been fed by
						// then and its schema is passed on.
						handler.invoke(schemaLoader.getSchema());
					}
						
							
				}, 
			errorHandler);
	}
	
	/**
	 * Row cap used by getSchema; a subclass can raise it when one row is not enough for its
	 * loader.
	 */
	protected int getRequiredRowsForSchema()
	{
		return 1;
	}
}

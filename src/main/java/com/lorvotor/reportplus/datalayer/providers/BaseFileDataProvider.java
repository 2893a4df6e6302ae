/*
 * Narrows the base provider for file-backed sources: no authentication cache key, no column
 * selection, filtering or distinct values, and a connection check that succeeds at once.
 * Subclasses still supply loadData, getMetadataProvider and the list of supported content types.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IFileDataProvider;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;

public abstract class BaseFileDataProvider extends BaseDataProvider implements IFileDataProvider
{
	@Override
	public void getCacheKeyForDataSourceAuthentication(IDataLayerContext context,
			IDataLayerRequestContext requestContext, BaseDataSource ds,
			BaseDataSourceItem dsItem, DataLayerStringSuccessBlock handler,
			DataLayerErrorBlock errorHandler) 
	{
		// Gives null as the cache key synchronously; ProvidersHelper and supportsEmptyCredentials
		// are not consulted for file sources.
		handler.invoke(null);
	}
	
	/**
	 * Repeats the base false result, so a change to the base defaults does not reach file
	 * providers; the three checks below do the same.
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

	@Override
	public TaskHandle loadDistinctValues(IDataLayerContext context,
			ProviderFieldDataRequest request, IDataLoader loader,
			DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) 
	{
		// Fails synchronously with an error and never calls handler, matching isDistinctSupported
		// returning false.
		errorHandler.invoke(new ReportPlusError("LoadDistinctValues not supported"));
		
		return new TaskHandle();
	}

	@Override
	public TaskHandle verifyConnection(IDataLayerContext context,
			ProviderVerifyConnectionRequest request,
			DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) 
	{
		// Succeeds synchronously with no I/O, whereas the base version reports an error.
		handler.invoke();
		return new TaskHandle();
	}
	@Override
	public abstract ArrayList<String> getSupportedContentTypes();
	
}

/*
 * Loads Excel data in stages. It resolves the resource item's data source, loads the resource
 * stream through ResourceManager, computes a download cache key, then hands the stream to
 * ExcelParser. One LoadDataState per call is shared by the nested callbacks and the returned
 * TaskHandle. It carries the cancel flag and the handle of whichever stage is active, so
 * cancellation reaches that stage. The stream is finished when parsing succeeds or fails, or when
 * it arrives after cancellation.
 */
package com.lorvotor.reportplus.datalayer.providers.excel;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ResourceInfo;
import com.lorvotor.reportplus.datalayer.ResourceManager;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.CacheKeyGenerator;
import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;
import com.lorvotor.reportplus.datalayer.providers.BaseFileDataProvider;

import java.util.ArrayList;

public class ExcelDataProvider extends BaseFileDataProvider {
	public String getProviderKey() {
    return ProviderKeys.excelProviderKey;
  }
	public String getProviderId() {
		return ProviderKeys.excelProviderKey;
	}

	public IMetadataProvider getMetadataProvider() {
		return new ExcelMetadataProvider();
	}
	
	private ResourceManager resourceManager;
	
	/**
	 * Filled progressively as each asynchronous stage completes; anonymous callbacks mutate it
	 * because they can only capture final locals.
	 */
	class LoadDataState {
		public IDataLayerContext context;
		public ProviderDataRequest request;
		public IDataLoader loader;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;

		public BaseDataSourceItem resourceItem;
		public TaskHandle resourceTask;
		public ResourceInfo resourceInfo;
		public NativeStreamableResource streamableResource;

		public TaskHandle parserTask;
		public DataLayerErrorBlock disposingErrorHandler;
		public DataLayerSuccessBlock disposingSuccessHandler;

		public TaskHandle wrappedTaskHandle;
		public boolean cancelled;
		public BaseDataSource resourceDataSource;
	}

	public ExcelDataProvider() {
		super();
		resourceManager = new ResourceManager();
	}

	/**
	 * Returns at once with a cancellable handle. A missing resource item or data source is
	 * reported to errorHandler synchronously, before this method returns.
	 */
	public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		final LoadDataState state = new LoadDataState();
		state.context = context;
		state.request = request;
		state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;

		BaseDataSourceItem dsItem = state.request.getDataSourceItem();
		state.resourceItem = dsItem.getResourceItem();

		state.cancelled = false;
		state.parserTask = null;
		state.resourceTask = null;

		if (state.resourceItem != null) {
			// actual data source (definition) of the resource item
			state.resourceDataSource = DashboardModelUtils.getDataSource(state.resourceItem, state.request.getRequestContext());
			if (state.resourceDataSource == null){
				state.errorHandler.invoke(new ReportPlusError("DataSource not found: " + state.resourceItem.getDataSourceId()));
				// This early-exit handle carries no cancel action, since no task was started.
				return new TaskHandle();
			}
			
			ProviderResourceRequest resourceRequest = new ProviderResourceRequest(state.request.getRequestContext(), state.request.getWidgetId(), 
					state.resourceDataSource, state.resourceItem, state.request.getCacheSettings());

			state.resourceTask = this.resourceManager.loadResource(state.context, resourceRequest, new DataLayerResourceSuccessBlock() {
				public void invoke(ResourceInfo resourceInfo, NativeStreamableResource streamableResource) {
					state.resourceInfo = resourceInfo;
					state.streamableResource = streamableResource;
					// If the caller cancelled before the resource arrived, the stream is finished
					// without parsing.
					if (!state.cancelled) {
						// Both wrappers finish the stream before forwarding, so on either outcome
						// the stream is released before the caller is notified.
						state.disposingErrorHandler = new DataLayerErrorBlock() {
							public void invoke(ReportPlusError e) {
								state.streamableResource.finish();
								state.errorHandler.invoke(e);
							}
						};

						state.disposingSuccessHandler = new DataLayerSuccessBlock() {
							public void invoke() {
								state.streamableResource.finish();
								state.handler.invoke();
							}
						};
						CacheKeyGenerator.getDownloadCacheKey(state.context, state.request.getRequestContext(), state.resourceDataSource, 
								state.resourceItem, new DataLayerStringSuccessBlock() {
							public void invoke(String resourceCacheKey) {
								// The actual loading task
								state.wrappedTaskHandle = new ExcelParser().loadData(state.context, 
										state.request, 
										resourceCacheKey, 
										state.resourceInfo,
										state.streamableResource,
										state.loader, 
										state.disposingSuccessHandler, 
										state.disposingErrorHandler);

								// parserTask is set only after ExcelParser.loadData returns. A
								// cancel issued earlier goes to resourceTask instead.
								state.parserTask = new TaskHandle(new DataLayerAsyncBlock() {
									public void invoke() {
										state.wrappedTaskHandle.cancel();
									}
								});
							}
						}, state.disposingErrorHandler);
					} else {
						state.streamableResource.finish();
					}
				}
			}, state.errorHandler);
		} else {
			errorHandler.invoke(new ReportPlusError("Excel provider requires a resource item"));
		}

		// Cancellation prefers the parser stage, because once parserTask exists the resource stage
		// has already delivered.
		return new TaskHandle(new DataLayerAsyncBlock(){ public void invoke() {
			state.cancelled = true;
			if (state.parserTask != null) {
				state.parserTask.cancel();
			} else if (state.resourceTask != null) {
				state.resourceTask.cancel();
			}
		}});
	}
	
	/**
	 * Mixes MIME types with bare file extensions, so matching works on either form.
	 */
	public ArrayList<String> getSupportedContentTypes() {
		ArrayList<String> list = new ArrayList();
		list.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		list.add("application/vnd.ms-excel");
		list.add("xls");
		list.add("xlsx");
		list.add("application/vnd.ms-excel.sheet.macroEnabled.12");
		return list;
	}
	
	@Override
	public void clearCache() {
		// The parser keeps its own static cache, which is cleared along with the base provider's.
		super.clearCache();
		ExcelParser.clearCache();
	}
}

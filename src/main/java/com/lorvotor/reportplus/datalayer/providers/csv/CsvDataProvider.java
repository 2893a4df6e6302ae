/*
 * Loads a CSV, TSV or plain-text file for a dashboard widget in two asynchronous stages: the
 * resource behind the requested item is fetched through a ResourceManager, then the resulting
 * stream is handed to a new CsvParser. Per-call state such as the request, callbacks, both task
 * handles and a cancel flag lives in one LoadDataState object that both stages and the returned
 * cancel handle share. The class also lists the content types it accepts and offers a static guess
 * of the column separator from the first line of text.
 */
package com.lorvotor.reportplus.datalayer.providers.csv;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ResourceInfo;
import com.lorvotor.reportplus.datalayer.ResourceManager;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;
import com.lorvotor.reportplus.datalayer.providers.BaseFileDataProvider;

import java.util.ArrayList;

public class CsvDataProvider extends BaseFileDataProvider {

	@Override
	public String getProviderKey() {
		return ProviderKeys.csvProviderKey;
	}

	/**
	 * One manager per provider instance, reused by every load this provider starts.
	 */
	private ResourceManager resourceManager = new ResourceManager();

	@Override
	public String getProviderId() {
	    return CsvMetadataProvider.CsvProviderId;
	}
	
	@Override
	public IMetadataProvider getMetadataProvider() {
	    return new CsvMetadataProvider();
	}

	/**
	 * Shared by the resource callback and the cancel block of a single loadData call, so every
	 * load gets its own instance.
	 */
	class LoadDataState {
		/**
		 * Set by the cancel block and read in the resource callback so that no parser starts after
		 * the caller has cancelled.
		 */
		public boolean cancelled;
		/**
		 * Stays null until the resource has arrived and parsing has begun, which tells the cancel
		 * block which stage is running.
		 */
		public TaskHandle parserTask;
		public TaskHandle resourceTask;
		public IDataLayerContext context;
		public ProviderDataRequest request;
		public IDataLoader loader;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}

	/**
	 * Results and failures both reach the caller only through handler and errorHandler, and the
	 * returned handle is the only way to stop either stage.
	 */
	@Override
	public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		final LoadDataState state = new LoadDataState();
		state.context = context;
		state.request = request;
		state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.cancelled = false;
		state.parserTask = null;

        state.resourceTask = loadCsvFile(state.context, state.request, new DataLayerResourceSuccessBlock() {
			@Override
			public void invoke(ResourceInfo resourceInfo,
					NativeStreamableResource streamableResource) {
				CsvParser csvParser = new CsvParser();
				// The fetch can finish after the caller has cancelled, so the parser is only
				// created and started if no cancel has happened yet.
				if (!state.cancelled) {
					state.parserTask = csvParser.loadData(state.context, state.request, streamableResource, state.loader, state.handler, state.errorHandler);
				}
			}}, state.errorHandler);

		// Cancelling stops whichever stage is running: the parser once its task exists, otherwise
		// the resource fetch.
		return new TaskHandle(new DataLayerAsyncBlock() {
			@Override
			public void invoke() {
				state.cancelled = true;
				if (state.parserTask != null){
					state.parserTask.cancel();
				}
				else if (state.resourceTask != null){
					state.resourceTask.cancel();
				}
			}});
	}

	/**
	 * Reports every failure through errorHandler and then returns a TaskHandle built with no
	 * block, so callers always get a handle back.
	 */
	private TaskHandle loadCsvFile(IDataLayerContext context, ProviderDataRequest request, DataLayerResourceSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // Load CSV data item
        BaseDataSourceItem dsItem = request.getDataSourceItem();
        
        // Get resource info from selected item
        BaseDataSourceItem resourceItem = dsItem.getResourceItem();
        // The CSV content lives in a separate resource item, for example a file held by another
        // data source.
        if (resourceItem != null) {
            BaseDataSource resourceDataSource = DashboardModelUtils.getDataSource(resourceItem, request.getRequestContext());
            // The resource item names a data source by id, and that id must resolve in the current
            // request context.
            if (resourceDataSource == null) {
                // TODO LOCALIZE
                errorHandler.invoke(new ReportPlusError("DataSource not found: " + resourceItem.getDataSourceId()));
                return new TaskHandle();
            }
            // Carries over the widget id and cache settings so the resource fetch is tied to the
            // same widget and caching rules as the data request.
            ProviderResourceRequest resourceRequest = new ProviderResourceRequest(
                    request.getRequestContext(),
                    request.getWidgetId(),
                    resourceDataSource,
                    resourceItem,
                    request.getCacheSettings());

            return resourceManager.loadResource(context, resourceRequest, handler, errorHandler);
        } 

        // TODO LOCALIZE
        errorHandler.invoke(new ReportPlusError("CSV provider requires a resource item"));
		return new TaskHandle();
	}

	@Override
	protected int getRequiredRowsForSchema() {
		// Sets the required row count for schema work at 100.
		return 100;
	}

	@Override
	public ArrayList<String> getSupportedContentTypes() {
		// Holds both MIME types and bare extensions, and a new list is built on each call.
		ArrayList<String> list = new ArrayList<>();
		list.add("text/csv");
		list.add("csv");
		list.add("text/plain");
		list.add("txt");
		list.add("text/tab-separated-values");
		list.add("tsv");
		return list;
	}

	/**
	 * Heuristic for auto-detection of column separators in CSV file
	 */
	public static char detectCsvSeparator(char[] csvInitialChars)
	{
		// Stored as boxed Characters in an Object array so the shared object-array sort utility
		// can reorder them.
		Object[] separators = { ',', ';', '\t', '|' };
		double[] occurrences = { 0, 0, 0, 0};

		for (int i = 0; i < csvInitialChars.length; i++) {
			char ch = csvInitialChars[i];

			// Only the first line is examined, so a header such as "a;b;c" gives two ';' and no
			// other separator.
			if (ch == '\n' || ch == '\r') {
				break;
			}

			// Each character matches at most one candidate, so the inner loop stops after the
			// first hit.
			for (int j = 0; j < occurrences.length; j++) {
				if (ch == (char)separators[j]) {
					occurrences[j]++;
					break;
				}
			}

		}

		// Builds a reordering from the four counts, which is then applied to the candidate array
		// in the next step.
		int[] mapping = NativeDataLayerUtility.getDoubleArraySortMapping(occurrences, false, occurrences.length);

		NativeDataLayerUtility.sortObjectArrayWithMapping(separators, mapping, separators.length);

		// The first entry after that reordering is the detected separator.
		return (char)separators[0];
	}
}

/*
 * Loads the raw dataset for a request through a cache-first pipeline. transform works out the row
 * limit and paging values and asks CacheKeyGenerator for a key asynchronously.
 * transformWithCacheKey then checks the dataset cache, and on a miss loadData runs the provider
 * load inside the task executor under an operation key built from the cache key. The call whose
 * operation block runs loads the data, stores it in the cache and returns it. A call whose
 * operation block did not run reads the result back from the cache. TaskHandles are chained with
 * setInternalTask and addInternalTask, so the handle from transform covers the later asynchronous
 * steps.
 */
package com.lorvotor.reportplus.datalayer.engine.transformations;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerCacheKeySuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerCachedTransformDatasetSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTransformDatasetSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.RequestExecutionInformation;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationBlock;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationCompletionBlock;
import com.lorvotor.reportplus.datalayer.TabularDataServiceRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.CacheKeyGenerator;
import com.lorvotor.reportplus.datalayer.engine.TransformDataset;

public class GetDataTransformation implements IDatasetTransformation {
	/**
	 * One logger shared by all instances; it is used only when a dataset expected in the cache is
	 * missing.
	 */
	private static ILogger _logger = LoggerFactory.getInstance().getLogger("GetDataTransformation");

	private java.util.ArrayList<Field> _selectedFields;

	public java.util.ArrayList<Field> setSelectedFields(
			java.util.ArrayList<Field> value) {
		this._selectedFields = value;
		return value;
	}

	public java.util.ArrayList<Field> getSelectedFields() {
		return this._selectedFields;
	}

	private java.util.ArrayList<Field> _filters;

	public java.util.ArrayList<Field> setFilters(
			java.util.ArrayList<Field> value) {
		this._filters = value;
		return value;
	}

	public java.util.ArrayList<Field> getFilters() {
		return this._filters;
	}

	/**
	 * When true, transform leaves maxRows null, so neither the request's max rows nor its max
	 * cells reach the cache key or the provider request.
	 */
	private boolean _ignoreMaxRows;

	public boolean setIgnoreMaxRows(boolean value) {
		this._ignoreMaxRows = value;
		return value;
	}

	public boolean getIgnoreMaxRows() {
		return this._ignoreMaxRows;
	}

	public GetDataTransformation() {
	}

	public String getTransformationName() {
		return "GetDataTransformation";
	}

	/**
	 * Captures the arguments for the asynchronous cache-key callback. task is created and returned
	 * at once, and the real work is attached to it later.
	 */
	class TransformClosure {
		public TaskHandle task;
		public Number maxRows;
		public IDataLayerContext context;
		public TabularDataServiceRequest request;
		public DataLayerTransformDatasetSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}

	public TaskHandle transform(IDataLayerContext context,
			TabularDataServiceRequest request,
			TransformDataset transformDataset,
			DataLayerTransformDatasetSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		final TransformClosure closure = new TransformClosure();
		closure.context = context;
		closure.request = request;
		closure.handler = handler;
		closure.errorHandler = errorHandler;
		closure.task = new TaskHandle();
		// without max rows, fall back to max cells plus one row
		closure.maxRows = null;
		// Max rows wins over max cells. For example, max rows unset and max cells 500 gives a
		// limit of 501; with both unset the limit stays null.
		if (!this.getIgnoreMaxRows()) {
			if (!com.lorvotor.controls.NativeNullableUtility
					.isNullInt(closure.request.getMaxRows())) {
				closure.maxRows = closure.request.getMaxRows();
			} else if (!com.lorvotor.controls.NativeNullableUtility
					.isNullInt(closure.request.getMaxCells())) {
				closure.maxRows = com.lorvotor.controls.NativeNullableUtility.unwrapInt(closure.request.getMaxCells()) + 1;
			}
		}

		// Paging values are null when there is no widget request. They go into the cache key
		// together with maxRows.
		Number pagingPageSize = closure.request.getWidgetRequest() == null ? null
				: closure.request.getWidgetRequest().getPagingPageSize();
		Number pagingStartIndex = closure.request.getWidgetRequest() == null ? null
				: closure.request.getWidgetRequest().getPagingStartIndex();

		// The key callback runs after key generation. It logs the key, records the resource's
		// last-modified time on the request's cache settings, then starts the cache lookup. Key
		// generation failures go straight to the caller's error handler.
		CacheKeyGenerator
				.getCacheKeyWithFilters(closure.context,
						closure.request.getRequestContext(),
						closure.request.getDataSource(),
						closure.request.getDataSpec().getDataSourceItem(),
						closure.request.getRequestContext().getDataSources(),
						this.getSelectedFields(), this.getFilters(), false,
						false, closure.maxRows, pagingPageSize,
						pagingStartIndex, new DataLayerCacheKeySuccessBlock() {

							public void invoke(String cacheKey,
									java.util.Calendar resourceLastModified) {
								closure.request.getRequestContext()
										.getExecutionInfo()
										.addLogEntry("datasetCacheKey",
												cacheKey);
								// Set before transformWithCacheKey, which builds the provider
								// request from the same request's cache settings.
								closure.request
										.getCacheSettings()
										.setResourceLastModified(
												resourceLastModified);
								// Attaches the next stage to the handle that transform may already
								// have returned, so that handle follows the later work.
								closure.task.setInternalTask(GetDataTransformation.this
										.transformWithCacheKey(
												closure.context,
												closure.request,
												closure.maxRows, cacheKey,
												closure.handler,
												closure.errorHandler));
							}
						}, closure.errorHandler);
		// May return before the cache key exists; results arrive only through the handlers.
		return closure.task;
	}

	private TaskHandle transformWithCacheKey(IDataLayerContext context,
			TabularDataServiceRequest request, Number maxRows,
			String cacheKey, DataLayerTransformDatasetSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {

		// define variables in closure
		final IDataLayerContext closureContext = context;
		final TabularDataServiceRequest closureRequest = request;

		final String closureCacheKey = cacheKey;
		final DataLayerTransformDatasetSuccessBlock closureHandler = handler;
		final DataLayerErrorBlock closureErrorHandler = errorHandler;
		final TaskHandle closureTask = new TaskHandle();

		BaseDataSourceItem dataSourceItem = request.getDataSpec()
				.getDataSourceItem();

		RequestContext requestContext = request.getRequestContext();

		// Either flag skips both cache reads. It does not stop loadData from storing the freshly
		// loaded dataset with addDataset.
		final boolean closureSkipCache = request.getCacheSettings()
				.getSkipCache()
				|| request.getCacheSettings().getSkipDatasetCache();
		// Built before the cache check even though only the miss path uses it. It carries the
		// cache key, row limit and paging so the provider loads the same slice the key describes.
		final ProviderDataRequest closureDataRequest = new ProviderDataRequest(
				requestContext, request.getWidgetId(), request.getDataSource(),
				dataSourceItem, request.getCacheSettings(),
				this.getSelectedFields(), this.getFilters(), request
						.getDataSpec().getFields(), request.getDataSpec()
						.getAdditionalTables());
		closureDataRequest.setMaxRows(maxRows);
		closureDataRequest.setCacheKey(closureCacheKey);
		if (request.getWidgetRequest() != null) {
			closureDataRequest.setPagingPageSize(request.getWidgetRequest()
					.getPagingPageSize());
			closureDataRequest.setPagingStartIndex(request.getWidgetRequest()
					.getPagingStartIndex());
		}

		// First lookup, outside the task executor. A hit goes straight to the handler and never
		// enters loadData.
		getCachedDataset(closureContext, closureRequest, closureCacheKey,
				closureSkipCache,
				new DataLayerCachedTransformDatasetSuccessBlock() {

					public void invoke(Object cachedDataset) {
						// Null means either a cache miss or a skipped cache; both lead to loading.
						if (cachedDataset != null) {
							closureHandler.invoke(cachedDataset);
						} else {
							closureTask
									.addInternalTask(GetDataTransformation
											.loadData(closureContext,
													closureRequest,
													closureDataRequest,
													closureCacheKey,
													closureSkipCache,
													closureHandler,
													closureErrorHandler));
						}
					}
				}, closureErrorHandler);
		return closureTask;
	}

	/**
	 * Treats skipCache like a miss by calling the handler with null at once. Otherwise it asks the
	 * dataset cache with the request's notOlderThan limit.
	 */
	private static void getCachedDataset(IDataLayerContext context,
			TabularDataServiceRequest request, String cacheKey,
			boolean skipCache,
			DataLayerCachedTransformDatasetSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		if (skipCache) {
			handler.invoke(null);
		} else {
			context.getCache()
					.getDatasetCache()
					.getCachedDataset(
							cacheKey,
							request.getCacheSettings().getNotOlderThan(),
							request.getRequestContext().getExecutionInfo(),
							handler, errorHandler);
		}
	}

	/**
	 * Mutable state shared by the nested callbacks of loadData. finishCallback, executionInfo,
	 * startTime, loader and dlContext are set only once the operation block runs, and the
	 * completion block reads isUniqueOperationExecutor to tell whether that happened for this
	 * call.
	 */
	static class LoadDataClosure {
		public long startTimeExec;
		public boolean isUniqueOperationExecutor;
		public RequestExecutionInformation executionInfo;
		public long startTime;
		public IDataLoader loader;
		public IDataLayerContext dlContext;
		public IDataLayerContext context;
		public TabularDataServiceRequest request;
		public ProviderDataRequest dataRequest;
		public String cacheKey;
		public boolean skipCache;
		public DataLayerTransformDatasetSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public TEUniqueOperationCompletionBlock finishCallback;
	}

	private static TaskHandle loadData(IDataLayerContext context,
			TabularDataServiceRequest request,
			ProviderDataRequest dataRequest, String cacheKey,
			boolean skipCache, DataLayerTransformDatasetSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		// define variables in closure
		final LoadDataClosure closure = new LoadDataClosure();

		closure.context = context;
		closure.request = request;

		closure.dataRequest = dataRequest;
		closure.cacheKey = cacheKey;
		closure.skipCache = skipCache;
		closure.handler = handler;
		closure.errorHandler = errorHandler;

		// Taken before execute, so the _wait metric measures how long this call waited before its
		// operation block started.
		closure.startTimeExec = NativeDataLayerUtility.getCurrentTime();
		closure.isUniqueOperationExecutor = false;

		// The operation key joins the dataset cache category and the cache key with a colon, so
		// calls with the same cache key use the same operation key.
		return closure.context
				.getTaskExecutor()
				.execute(
						com.lorvotor.reportplus.datalayer.engine.util.EngineConstants.datasetCacheCategory
								+ ":" + closure.cacheKey,
						new TEUniqueOperationBlock() {

							public void invoke(
									TEUniqueOperationCompletionBlock finishCallback) {

								closure.finishCallback = finishCallback;
								closure.executionInfo = closure.request
										.getRequestContext().getExecutionInfo();
								closure.executionInfo
										.addMetric(
												"GetDataTransformation_wait",
												NativeDataLayerUtility
														.getElapsedMilliseconds(closure.startTimeExec));
								// Marks that this call ran the operation itself, so its completion
								// block takes the result directly instead of reading the cache.
								closure.isUniqueOperationExecutor = true;
								// Second lookup inside the operation, because a dataset may have
								// been stored after the first lookup in transformWithCacheKey;
								// such a hit is counted in a metric and no load runs.
								getCachedDataset(closure.context,
										closure.request, closure.cacheKey,
										closure.skipCache,
										new DataLayerCachedTransformDatasetSuccessBlock() {

											public void invoke(
													Object cachedDataset) {
												if (cachedDataset != null) {
													closure.executionInfo
															.addMetric(
																	"GetDataTransformation_cacheHitInUniqueOperation",
																	1.0);
													closure.finishCallback
															.invoke(true,
																	cachedDataset);
												} else {
													closure.startTime = NativeDataLayerUtility
															.getCurrentTime();
													// A fresh loader for each load; the provider fills
													// it, and its dataset and row count are read back on
													// success.
													closure.loader = closure.context
															.getDataset()
															.getNewDataLoader(
																	false,
																	true,
																	closure.request
																			.getRequestContext()
																			.getUserContext());
													closure.dlContext = closure.context;
													closure.request
															.getDataProvider()
															.loadData(
																	closure.dlContext,
																	closure.dataRequest,
																	closure.loader,
																	new DataLayerSuccessBlock() {

																		public void invoke() {
																			// Stores the loaded dataset under the cache key, and
																			// the completion block receives the object
																			// addDataset returns, cast to TransformDataset.
																			// Loading time is measured after the store, so it
																			// includes the time taken by the cache add.
																			IDataset dataset = closure.loader
																					.getDataset();
																			closure.executionInfo
																					.setRowsLoaded(closure.loader
																							.getRowCount());
																			closure.dlContext
																					.getCache()
																					.getDatasetCache()
																					.addDataset(
																							closure.cacheKey,
																							dataset,
																							new DataLayerCachedTransformDatasetSuccessBlock() {

																								public void invoke(
																										Object cachedDataset) {
																									closure.executionInfo
																											.setLoadingTime(NativeDataLayerUtility
																													.getElapsedMilliseconds(closure.startTime));
																									closure.finishCallback
																											.invoke(true,
																													(TransformDataset) cachedDataset);
																								}
																							},
																							new DataLayerErrorBlock() {

																								public void invoke(
																										ReportPlusError e) {
																									// A failed store fails the whole operation, even
																									// though the data loaded.
																									closure.finishCallback
																											.invoke(false,
																													e);
																								}
																							});
																		}
																	},
																	new DataLayerErrorBlock() {

																		public void invoke(
																				ReportPlusError e) {
																			// Load failures report through finishCallback as
																			// well, so the error reaches the error block passed
																			// to execute.
																			closure.finishCallback
																					.invoke(false,
																							e);
																		}
																	});
												}

											}
										}, new DataLayerErrorBlock() {

											public void invoke(ReportPlusError e) {
												// Failures of the second cache lookup also end the
												// operation unsuccessfully.
												closure.finishCallback.invoke(
														false, e);
											}
										});

							}
						}, new ObjectBlock() {

							public void invoke(Object datasetO) {
								// The executing call received the dataset from its own operation
								// and passes it on unchanged.
								if (closure.isUniqueOperationExecutor) {
									closure.handler.invoke(datasetO);
								} else {
									// The other calls did not load anything, so they read the
									// cache under the same key, passing null instead of the
									// request's notOlderThan limit.
									closure.request.getRequestContext()
											.getExecutionInfo()
											.addMetric(
													"GetDataTransformation_hitchride",
													1.0);
									closure.context
											.getCache()
											.getDatasetCache()
											.getCachedDataset(
													closure.cacheKey,
													null,
													closure.request
															.getRequestContext()
															.getExecutionInfo(),
													new DataLayerCachedTransformDatasetSuccessBlock() {

														public void invoke(
																Object cachedDataset) {
															if (cachedDataset != null) {
																closure.handler
																		.invoke(cachedDataset);
															} else {
																// A missing entry here means the shared result
																// cannot be recovered. It is logged with the widget
																// request as JSON, or the widget id when there is
																// none, and the caller gets an error instead of a
																// null dataset.
																_logger.error("The dataset was not found in the cache, as expected: {}",
																closure.request
																.getWidgetRequest() != null ? closure.request
																.getWidgetRequest()
																.toJson()
																: closure.request
																		.getWidgetId());
																closure.errorHandler
																		.invoke(new ReportPlusError(
																				"The dataset was not properly stored. This might be solved by retrying the request."));
															}
														}
													},
													closure.errorHandler);
								}

							}
						}, new ObjectBlock() {

							public void invoke(Object e) {
								// The error object must be a ReportPlusError; any other type
								// throws ClassCastException here.
								closure.errorHandler.invoke((ReportPlusError) e);
							}
						});
	}
}

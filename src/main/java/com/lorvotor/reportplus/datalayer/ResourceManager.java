/*
 * Loads a data source's resource through its resource provider, with the download cache in front
 * of the provider. loadResource checks that the provider exists, returns a TaskHandle at once, and
 * asynchronously asks CacheKeyGenerator for the download cache key. Once the key arrives, the task
 * from loadResourceWithCacheKey becomes the handle's inner task. That method gives
 * TaskExecutionUtility four callbacks tied to the key: a cache lookup, a download that stores its
 * result in the cache, a completion step that delivers the resource, and a failure step. Cache
 * hits, download time and metrics are written to the request's RequestExecutionInformation along
 * the way.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.Action__1;
import com.lorvotor.controls.Action__2;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.CacheKeyGenerator;
import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;
import com.lorvotor.reportplus.datalayer.engine.TaskExecutionUtility;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class ResourceManager {
	private static ILogger logger = LoggerFactory.getInstance().getLogger("ResourceManager");

	/**
	 * Bundles the arguments and the handle so the anonymous key callback can reach them through
	 * one final reference; task is assigned after construction.
	 */
	class LoadResourceState {
		public TaskHandle task;
		public IDataLayerContext context;
		public ProviderResourceRequest request;
		public DataLayerResourceSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}

	public TaskHandle loadResource(IDataLayerContext context, ProviderResourceRequest request,
			DataLayerResourceSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		final LoadResourceState state = new LoadResourceState();
		state.context = context;
		state.request = request;
		state.handler = handler;
		state.errorHandler = errorHandler;

		// A missing provider is reported synchronously through the error handler, and the caller
		// gets a fresh TaskHandle with no inner task.
		String providerId = state.request.getDataSource().getProvider();
		IResourceProvider provider = state.context.getResourceProvider(providerId);
		if (provider == null) {
			state.errorHandler.invoke(
					ReportPlusError.createProviderNotFoundError(state.request.getDataSource(), state.context.getIsSDK()));
			return new TaskHandle();
		}

		// Created before the key is requested because the key callback writes into state.task and
		// may run before getDownloadCacheKey returns.
		state.task = new TaskHandle();

		// Errors from key generation go straight to the caller's error handler, and in that case
		// the handle never gets an inner task.
		CacheKeyGenerator.getDownloadCacheKey(state.context, state.request.getRequestContext(),
				state.request.getDataSource(), state.request.getDataSourceItem(), new DataLayerStringSuccessBlock() {
					public void invoke(String cacheKey) {
						state.task.setInternalTask(ResourceManager.loadResourceWithCacheKey(state.context, state.request,
								cacheKey, state.handler, state.errorHandler));
					}
				}, state.errorHandler);

		// Returned before the key is known; cancelling it only reaches the load once the inner
		// task has been set.
		return state.task;
	}

	private static TaskHandle loadResourceWithCacheKey(final IDataLayerContext context,
			final ProviderResourceRequest request, final String cacheKey, final DataLayerResourceSuccessBlock handler,
			final DataLayerErrorBlock errorHandler) {
		// Taken before scheduling, so the "downloadWait" metric covers the time from this call
		// until the download step actually starts.
		long startTimeDownload = NativeDataLayerUtility.getCurrentTime();

		// The operation is identified by the download cache category joined to the key with ":",
		// so every request for the same key maps to the same operation name.
		return TaskExecutionUtility.getInstance().execute(context.getTaskExecutor(),
				EngineConstants.downloadCacheCategory + ":" + cacheKey,

				new Action__2<Action__1<Object>, Boolean>() {
					// Cache step: it answers cacheCallback with null on a miss or when caching is
					// skipped, with a two-element array {ResourceInfo, resource} on a hit, or with
					// a ReportPlusError when the lookup fails.
					public void invoke(final Action__1<Object> cacheCallback, final Boolean runningUniqueOperation) {

						// Either skip setting bypasses the lookup completely, and the result is
						// treated like a miss.
						if (request.getCacheSettings().getSkipCache() || request.getCacheSettings().getSkipResourceCache()) {
							cacheCallback.invoke(null);
						} else {
							context.getCache().getDownloadCache().getCachedResource(cacheKey,
									request.getCacheSettings().getNotOlderThan(), new DataLayerResourceSuccessBlock() {
										public void invoke(final ResourceInfo cachedResourceInfo,
												final NativeStreamableResource cachedResource) {

											if (cachedResource != null) {
												request.getRequestContext().getExecutionInfo().setDownloadCacheHit(true);

												// The extra hit metric is recorded only when the
												// flag says a unique operation is running; the hit
												// flag itself is set in both cases.
												if (runningUniqueOperation) {
													request.getRequestContext().getExecutionInfo()
															.addMetric("download_cacheHitInUniqueOperation", 1);
												}

												// The order, info first and resource second, must
												// match how the completion step unpacks tuple[0] and
												// tuple[1].
												cacheCallback.invoke(new Object[] { cachedResourceInfo, cachedResource });
											} else {
												cacheCallback.invoke(null);
											}
										}
									}, new DataLayerErrorBlock() {
										public void invoke(ReportPlusError e) {
											cacheCallback.invoke(e);
										}
									});
						}
					}
				}, new TEUniqueOperationBlock() {
					// Download step: records the wait, clears the download-hit flag, fetches from
					// the provider, then stores the result in the download cache. finishBlock gets
					// true with the stored pair, or false with the ReportPlusError from the
					// provider or from the cache write.
					public void invoke(final TEUniqueOperationCompletionBlock finishBlock) {
						request.getRequestContext().getExecutionInfo().addMetric("downloadWait",
								NativeDataLayerUtility.getElapsedMilliseconds(startTimeDownload));

						logger.debug("Downloading resource with cacheKey: {}", cacheKey);
						request.getRequestContext().getExecutionInfo().setDownloadCacheHit(false);

						long startTime = NativeDataLayerUtility.getCurrentTime();

						loadResource0(context, request, new DataLayerResourceSuccessBlock() {
							public void invoke(final ResourceInfo resourceInfo,
									final NativeStreamableResource streamableResource) {

								request.getRequestContext().getExecutionInfo().setResourceDownloaded(true);
								request.getRequestContext().getExecutionInfo()
										.setDownloadTime(NativeDataLayerUtility.getElapsedMilliseconds(startTime));
								logger.info("Downloaded resource with cacheKey: {}, time: {} ms.", cacheKey,
										request.getRequestContext().getExecutionInfo().getDownloadTime());

								// The pair passed on to finishBlock is the one that addResource's
								// callback supplies, not the provider's original objects.
								context.getCache().getDownloadCache().addResource(cacheKey, resourceInfo, streamableResource,
										request.getRequestContext().getExecutionInfo(), new DataLayerResourceSuccessBlock() {
											public void invoke(ResourceInfo a, NativeStreamableResource b) {
												finishBlock.invoke(true, new Object[] { a, b });
											}
										}, new DataLayerErrorBlock() {
											public void invoke(ReportPlusError e) {
												finishBlock.invoke(false, e);
											}
										});
							}
						}, new DataLayerErrorBlock() {
							public void invoke(ReportPlusError e) {
								finishBlock.invoke(false, e);
							}
						});
					}
				}, new Action__2<Object, Boolean>() {
					// When ownsResult is true, o is taken to be the two-element array from the
					// cache or download step. Otherwise the resource is read back from the
					// download cache with no age limit.
					public void invoke(Object o, Boolean ownsResult) {
						if (ownsResult) {
							Object[] tuple = (Object[]) o;
							ResourceInfo resourceInfo = (ResourceInfo) tuple[0];
							// The key is stamped on the info before the handler runs, so callers
							// always see which cache entry the resource came from.
							resourceInfo.setCacheKey(cacheKey);
							NativeStreamableResource streamableResource = (NativeStreamableResource) tuple[1];
							handler.invoke(resourceInfo, streamableResource);
						} else {
							// just get the data from the cache
							context.getCache().getDownloadCache().getCachedResource(cacheKey, null,
									new DataLayerResourceSuccessBlock() {
										public void invoke(final ResourceInfo cachedResourceInfo,
												final NativeStreamableResource cachedResource) {
											if (cachedResource != null) {
												cachedResourceInfo.setCacheKey(cacheKey);
												handler.invoke(cachedResourceInfo, cachedResource);
											} else {
												// Reaching here means the operation finished but the
												// cache has no entry for the key, so the caller gets
												// an error that suggests retrying.
												logger.error("The download was not found in the cache, as expected: {}",
														request.getWidgetId());
												errorHandler.invoke(new ReportPlusError("The download was not "
														+ "found in the cache." + " This might be solved by " + "retrying"
														+ " the request."));
											}
										}
									}, errorHandler);
						}
					}
				}, new ObjectBlock() {
					// The failure object is cast to ReportPlusError; the steps above pass only
					// ReportPlusError values as failures.
					public void invoke(Object e) {
						logger.debug("Failed to load resource: {}. Cache key: {}", e, cacheKey);
						errorHandler.invoke((ReportPlusError) e);
					}
				});
	}

	/**
	 * Looks the provider up again by the data source's provider id and hands the actual fetch to
	 * it. loadResource has already rejected requests whose provider cannot be found.
	 */
	private static TaskHandle loadResource0(IDataLayerContext context, ProviderResourceRequest request,
			DataLayerResourceSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		String providerId = request.getDataSource().getProvider();
		IResourceProvider provider = context.getResourceProvider(providerId);

		return provider.loadResource(context, request, handler, errorHandler);
	}
}

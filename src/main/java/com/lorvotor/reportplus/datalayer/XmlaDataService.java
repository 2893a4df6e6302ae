/*
 * Serves XMLA cube metadata and query results to the dashboard data layer. Each public metadata
 * call first gets cube info, whose LAST_SCHEMA_UPDATE becomes the validated schema version. It
 * then runs a unique operation of the context's task executor, keyed by a cache key. That
 * operation reads a versioned entry from this instance's in-memory cache and, on a miss, fetches
 * from a remote agent or from the XMLA provider's schema datasets, then stores the result. Data,
 * field and global filter queries look up the context's tabular, quick filter or global filter
 * cache first. On a miss they fill an XmlaMetadata object with cube info, dimensions, hierarchies,
 * levels and key hierarchies before the provider runs the query. Every step is asynchronous, with
 * success and error blocks, and TaskHandle objects are linked so that a cancel can reach the step
 * in flight.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.Action__1;
import com.lorvotor.controls.Action__2;
import com.lorvotor.controls.CPDateTimeFormatter;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Binding;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardXmlaDimensionEnumType;
import com.lorvotor.reportplus.dashboardmodel.FieldBindingSource;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimension;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchyLevel;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasureGroup;
import com.lorvotor.reportplus.dashboardmodel.XmlaSet;
import com.lorvotor.reportplus.datalayer.api.BaseXmlaEditorRequest;
import com.lorvotor.reportplus.datalayer.api.GlobalFilterValue;
import com.lorvotor.reportplus.datalayer.api.GlobalFilterValuesResult;
import com.lorvotor.reportplus.datalayer.api.HierarchicalFilterValue;
import com.lorvotor.reportplus.datalayer.api.HierarchicalGlobalFilterValue;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.ValuesResult;
import com.lorvotor.reportplus.datalayer.api.XmlaCubeInfo;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorElementPathRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchiesRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchyLevelsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasureGroupsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasuresRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSearchRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSetsRequest;
import com.lorvotor.reportplus.datalayer.engine.CacheKeyGenerator;
import com.lorvotor.reportplus.datalayer.engine.InMemoryCacheStorage;
import com.lorvotor.reportplus.datalayer.engine.TaskExecutionUtility;
import com.lorvotor.reportplus.datalayer.engine.db.DataLayerGetCachedObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.engine.xmla.XmlaMetadata;
import com.lorvotor.reportplus.datalayer.engine.xmla.XmlaUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Implements IXmlaDataService. The metadata cache is the only instance field, so two instances
 * keep separate metadata caches. The formatter, logger and date level set are static and shared by
 * all instances.
 */
public class XmlaDataService implements IXmlaDataService
{
	/**
	 * Parses the server's LAST_SCHEMA_UPDATE text, which carries six fractional-second digits.
	 */
	private static CPDateTimeFormatter lsuDateFormatter = new CPDateTimeFormatter("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
	
	/**
	 * Used for three messages: the LAST_SCHEMA_UPDATE parse error, the notice that a fetched
	 * version is older than the requested one, and a failed cache clear.
	 */
	private static ILogger logger = LoggerFactory.getInstance().getLogger("XmlaDataService");
	
	/**
	 * Per-instance metadata cache. Keys are the XMLA metadata key from CacheKeyGenerator plus a
	 * suffix naming the kind of object. Entries are XmlaMetadataObjectCacheEntry objects that
	 * carry a schema version, except the cube info entry, which is stored as XmlaCubeInfo
	 * directly.
	 */
	private InMemoryCacheStorage cache = new InMemoryCacheStorage("XMLA Metadata");
	
	/**
	 * isLevelDateType accepts a LEVEL_TYPE only when it is strictly above this value. This keeps
	 * 0, and the -1 that toInt returns for a missing or unreadable value, out of the set lookup.
	 */
	private static final int SSAS_LEVEL_TYPE_ALL = 0;
	/**
	 * isLevelDateType compares LEVEL_DBTYPE against this value with ==. Any other value, including
	 * the -1 default, makes the first level that carries LEVEL_DBTYPE answer false.
	 */
	private static final int SSAS_DATE_LEVEL_DB_TYPE = 7;
	/**
	 * LEVEL_TYPE codes that isLevelDateType treats as date levels.
	 */
	private static HashSet levelDateTypes;
	/**
	 * Runs once, when the class loads. Each add autoboxes its int to an Integer. isLevelDateType
	 * looks up an int, which autoboxes the same way, so its contains checks compare equal values.
	 */
	static
	{
		levelDateTypes = new HashSet();
		levelDateTypes.add(4);
		levelDateTypes.add(20);
		levelDateTypes.add(36);
		levelDateTypes.add(68);
		levelDateTypes.add(260);
		levelDateTypes.add(516);
		levelDateTypes.add(2052);
		levelDateTypes.add(4100);
		levelDateTypes.add(4289);
		levelDateTypes.add(4578);
		levelDateTypes.add(4385);
		levelDateTypes.add(4759);
	}
	
	/**
	 * Every metadata read goes through this version check. When skipCache is set, the cache is not
	 * read at all and the handler receives null, which forces a fetch.
	 */
	private void getCachedMetadataObject(String cacheKey, boolean skipCache, final Calendar requestedSchemaVersion,
			final DataLayerGetCachedObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// The handler is copied into a final local so the anonymous cache callback below can reach
		// it.
		final DataLayerGetCachedObjectSuccessBlock capturedHandler = handler;
		// skipCache answers before the cache is touched. The handler then runs synchronously,
		// inside this call.
		if (skipCache)
		{
			capturedHandler.invoke(null);
		}
		else
		{
			// The cache lookup is asynchronous. The handler runs exactly once, with the stored
			// object or with null, unless the cache reports an error, which goes to errorHandler.
			cache.getCachedObject(cacheKey, null, new DataLayerGetCachedObjectSuccessBlock()
			{
				public void invoke(Object entry)
				{
					// The cast assumes that every key read through this method holds an
					// XmlaMetadataObjectCacheEntry. The "_schemaRoot" key holds a bare
					// XmlaCubeInfo and is read only in getCubeInfo; reading it here would throw a
					// ClassCastException.
					XmlaMetadataObjectCacheEntry moEntry = (XmlaMetadataObjectCacheEntry)entry;
					// A cached object is served when either version is unknown, or when the cached
					// version is equal to or newer than the requested one. For example, cached v5
					// with requested v3 is a hit, and cached v3 with requested v5 is a miss. A
					// miss passes null, and every caller treats null as "fetch and store again".
					if (moEntry != null && (NativeNullableUtility.isNullDateTime(moEntry.getSchemaVersion())
						|| NativeNullableUtility.isNullDateTime(requestedSchemaVersion)
						|| NativeDataLayerUtility.compareDates(
							NativeNullableUtility.unwrapDateTime(moEntry.getSchemaVersion()),
							NativeNullableUtility.unwrapDateTime(requestedSchemaVersion)) >= 0))
					{
						// The wrapper is removed, so callers get the stored list or string itself
						// and never see the version.
						capturedHandler.invoke(moEntry.getMetadataObject());
					}
					else
					{
						// Also reached when the key has never been stored, because moEntry is then
						// null.
						capturedHandler.invoke(null);
					}
				}
			}, errorHandler);
		}
	}
	
	/**
	 * With skipCache set, nothing is written, but the handler still runs so the caller's chain
	 * goes on. Stored entries record the schema version they were validated against, so
	 * getCachedMetadataObject can reject them later.
	 */
	private void storeMetadataObjectInCache(boolean skipCache, String cacheKey, Object obj,
			Calendar schemaVersion, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		if (skipCache)
		{
			// Runs synchronously. A caller that relies on it to finish its unique operation still
			// gets exactly one completion.
			handler.invoke();
		}
		else
		{
			// Each store makes a new wrapper that pairs the object with schemaVersion. If
			// schemaVersion is a null date, getCachedMetadataObject serves the entry for any later
			// requested version.
			cache.storeObject(cacheKey, new XmlaMetadataObjectCacheEntry(obj, schemaVersion), handler, errorHandler);
		}
	}
	
	/**
	 * The public call always forces a cube info fetch. The internal metadata paths pass false, so
	 * they can reuse a cached version.
	 */
	@Override
	public TaskHandle getCubeInfo(IDataLayerContext context, BaseXmlaEditorRequest request,
			Action__1<XmlaCubeInfo> handler, DataLayerErrorBlock errorHandler)
	{
		// The other metadata methods call the private overload with false. This public call passes
		// true, so a cached entry never saves the server round trip here, though an unchanged
		// version still leaves the cache untouched.
		return getCubeInfo(context, request, true, handler, errorHandler);
	}
	
	/**
	 * Shared entry point for cube info. Schema versions are compared as dates, and a null date
	 * counts as unknown. The cached XmlaCubeInfo is reused only when it has a known
	 * LAST_SCHEMA_UPDATE that is not older than the version the request asks for. Otherwise the
	 * cube row is read again.
	 */
	private TaskHandle getCubeInfo(final IDataLayerContext context, BaseXmlaEditorRequest request, boolean forceFetch,
				final Action__1<XmlaCubeInfo> handler, DataLayerErrorBlock errorHandler)
	{
		final BaseXmlaEditorRequest capturedRequest = request;
		final boolean capturedForceFetch = forceFetch;
		final Action__1<XmlaCubeInfo> capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;
		
		// This is the handle the caller cancels. The executor's task is attached to it as the
		// internal task.
		TaskHandle task = new TaskHandle();
		
		// The key depends only on the context, the data source and the data source item, so every
		// request for the same item shares this cube info entry. For a base key K the entry is
		// "K_schemaRoot".
		final String capturedCacheKey =
			CacheKeyGenerator.getCacheKeyForXmlaMetadata(context, capturedRequest.getDataSource(), capturedRequest.getDataSourceItem(), null)
				+ "_schemaRoot";
		
		// Cube info runs as a unique operation keyed by the cache key. The handler receives
		// whatever object the finish callback was given, either the cached entry or the newly
		// fetched one.
		task.setInternalTask(context.getTaskExecutor().execute(capturedCacheKey, new TEUniqueOperationBlock()
		{
			// Every path below must end in exactly one finishCallback call: true with an
			// XmlaCubeInfo, or false with a ReportPlusError. The two ObjectBlocks at the end of
			// execute then cast the object to match.
			public void invoke(final TEUniqueOperationCompletionBlock finishCallback)
			{
				final TEUniqueOperationCompletionBlock capturedFinishCallback = finishCallback;
				
				// Unlike the other metadata reads, this one goes straight to the cache, because
				// the entry itself carries the version and has no XmlaMetadataObjectCacheEntry
				// wrapper.
				cache.getCachedObject(capturedCacheKey, null, new DataLayerGetCachedObjectSuccessBlock()
				{
					public void invoke(Object entry)
					{
						// The cast comes before the null check. A null entry casts to null without
						// error, and the entry == null test below catches it.
						final XmlaCubeInfo capturedCastedEntry = (XmlaCubeInfo)entry;
						
						// The version the caller asks for. A null date here means the caller
						// demands no particular version.
						Calendar capturedRequestedSchemaVersion = capturedRequest.getSchemaVersion();
						
						boolean needsFetch = false;
						// When forceFetch is set, the version comparison is not made at all.
						if (entry == null || capturedForceFetch)
						{
							needsFetch = true;
						}
						else
						{
							// Read only on this branch, where the entry is known to be non-null.
							Calendar knownSchemaVersion = capturedCastedEntry.getLastSchemaUpdate();
							
							// A cached entry with an unknown version is always refetched. A known
							// version is refetched only when the request names a newer one.
							if (NativeNullableUtility.isNullDateTime(knownSchemaVersion)
								|| !NativeNullableUtility.isNullDateTime(capturedRequestedSchemaVersion) &&
								NativeDataLayerUtility.compareDates(NativeNullableUtility.unwrapDateTime(knownSchemaVersion), NativeNullableUtility.unwrapDateTime(capturedRequestedSchemaVersion)) < 0)
							{
								// Example: cached v5 with requested v3 keeps needsFetch false and
								// serves the entry; cached v3 with requested v5 fetches. A cached
								// entry whose version is a null date always fetches.
								needsFetch = true;
							}
						}
						
						if (needsFetch)
						{
							// getSchemaRoot1 reads from the remote agent or from MDSCHEMA_CUBES.
							// Its errors go directly to finishCallback(false, ...).
							XmlaDataService.getSchemaRoot1(context, capturedRequest, new Action__1<XmlaCubeInfo>()
							{
								public void invoke(XmlaCubeInfo cubeInfo)
								{
									final XmlaCubeInfo capturedCubeInfo = cubeInfo;
									// The unwrapped fetched version is kept in a final local,
									// because both the equality test below and the logging block
									// inside the store callback need it.
									final Calendar capturedFetchedLsu = NativeNullableUtility.unwrapDateTime(capturedCubeInfo.getLastSchemaUpdate());
									// If the server reports the same LAST_SCHEMA_UPDATE as the
									// cached entry, the cached object is returned and the cache is
									// not rewritten. Only a changed version replaces the entry.
									if (capturedCastedEntry != null
										&&	NativeDataLayerUtility.compareDates(NativeNullableUtility.unwrapDateTime(capturedCastedEntry.getLastSchemaUpdate()), capturedFetchedLsu) == 0)
									{
										// The cached instance is returned rather than the new one,
										// so callers that already hold it keep the same object,
										// and no cache write happens.
										capturedFinishCallback.invoke(true, capturedCastedEntry);
									}
									else
									{										
										// Reached when nothing was cached, or when the server
										// version differs from the cached one, newer or older. The
										// new cube info then replaces the entry.
										cache.storeObject(capturedCacheKey, capturedCubeInfo, new DataLayerSuccessBlock()
										{
											public void invoke()
											{
												// A server version older than the requested one is
												// only logged. The fetched cube info is still stored
												// and returned, so callers must cope with a version
												// below what they asked for.
												if (!NativeNullableUtility.isNullDateTime(capturedRequestedSchemaVersion)
													&& NativeDataLayerUtility.compareDates(capturedFetchedLsu, NativeNullableUtility.unwrapDateTime(capturedRequestedSchemaVersion)) < 0)
												{
													logger.info("Fetched cube schema LSU {} is older than requested LSU {}.", capturedFetchedLsu,
														capturedRequestedSchemaVersion);
												}
												
												// The fetched object is returned even when it was
												// older than requested. Later metadata reads use its
												// version as the validated one.
												capturedFinishCallback.invoke(true, capturedCubeInfo);
											}
										}, new DataLayerErrorBlock()
										{
											public void invoke(ReportPlusError e)
											{
												capturedFinishCallback.invoke(false, e);
											}
										});
									}
								}
							}, new DataLayerErrorBlock()
							{
								public void invoke(ReportPlusError e)
								{
									capturedFinishCallback.invoke(false, e);
								}
							});
						}
						else
						{
							// Cache hit: the raw entry is passed on and cast to XmlaCubeInfo in
							// the success block below.
							capturedFinishCallback.invoke(true, entry);
						}
					}
				}, new DataLayerErrorBlock()
				{
					public void invoke(ReportPlusError e)
					{
						capturedFinishCallback.invoke(false, e);
					}
				});
			}
		}, new ObjectBlock()
		{
			public void invoke(Object o)
			{
				// Callers read getLastSchemaUpdate from this object and pass it as
				// validatedSchemaVersion to every cached metadata read that follows.
				capturedHandler.invoke(((XmlaCubeInfo)o));
			}
		}, new ObjectBlock()
		{
			public void invoke(Object e)
			{
				// Every error sent through finishCallback is a ReportPlusError, so this cast holds
				// for all the failure paths above.
				capturedErrorHandler.invoke(((ReportPlusError)e));
			}
		}));
		
		return task;
	}
	
	/**
	 * A remote agent returns the cube info as a JSON map. Every other request reads MDSCHEMA_CUBES
	 * directly.
	 */
	private static void getSchemaRoot1(final IDataLayerContext context, final BaseXmlaEditorRequest request,
			final Action__1<XmlaCubeInfo> handler, DataLayerErrorBlock errorHandler)
	{
		final Action__1<XmlaCubeInfo> capturedHandler = handler;
		
		// The remote agent branch builds XmlaCubeInfo from the response map and does none of the
		// LAST_SCHEMA_UPDATE checks that getShemaRoot0 does.
		if (XmlaDataService.isRemoteAgentRequest(context, request)) {
			context.getOnPremService().sendRequest(context, AgentRequest.getCubeInfo, request, new ObjectBlock() {
				public void invoke(Object responseJson) {
					capturedHandler.invoke(new XmlaCubeInfo((HashMap)responseJson));
				}
			}, errorHandler);
		} else {
			// Local path: reads the cube row through the XMLA provider.
			getShemaRoot0(context, request, capturedHandler, errorHandler);
		}
	}
	
	/**
	 * Reads only the first MDSCHEMA_CUBES row. No rows, or a missing LAST_SCHEMA_UPDATE, is an
	 * error. A value that cannot be parsed is an error too; it is never treated as an unknown
	 * version.
	 */
	private static void getShemaRoot0(final IDataLayerContext context, BaseXmlaEditorRequest request,
			Action__1<XmlaCubeInfo> handler, DataLayerErrorBlock errorHandler)
	{
		final Action__1<XmlaCubeInfo> capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;
		
		// On failure, getProvider has already called capturedErrorHandler, so this method returns
		// without calling any handler.
		IXmlaDataProvider provider = XmlaDataService.getProvider(context, request.getDataSource(), capturedErrorHandler);
		if (provider == null) return;

		// The restrictions name the catalog and cube of the request's item, so the first row is
		// expected to be that cube.
		HashMap restrictions = getRestrictions(request.getDataSource(), request.getDataSourceItem());
		XmlaSchemaDatasetRequest datasetRequest = new XmlaSchemaDatasetRequest(request.getContext(),
				request.getDataSource(), "MDSCHEMA_CUBES", restrictions);
		
		provider.getSchemaDataset(context, datasetRequest, new DataLayerListSuccessBlock()
		{
			public void invoke(ArrayList list)
			{
				String lastSchemaUpdate = null;
				// An empty row list leaves lastSchemaUpdate null and leads to the "wasn't found"
				// error below.
				if (list.size() > 0)
				{
					HashMap values = (HashMap)list.get(0);
					// The value is cast to String. A row whose value has another type would throw
					// here instead of reaching the error handler.
					lastSchemaUpdate = (String)values.get("LAST_SCHEMA_UPDATE");
				}
				
				if (lastSchemaUpdate != null)
				{
					// tryParse signals failure by returning null rather than by throwing. The text
					// must fit the six-digit fractional-second pattern of lsuDateFormatter.
					Calendar parsed = lsuDateFormatter.tryParse(lastSchemaUpdate);
					if (parsed == null) {
						logger.error("LAST_SCHEMA_UPDATE couldn't be parsed: {}", lastSchemaUpdate);
						capturedErrorHandler.invoke(new ReportPlusError("The value of LAST_SCHEMA_UPDATE couldn't be parsed"));
					} else {
						// Only the parsed version is passed to XmlaCubeInfo. No other column of
						// the cube row is read.
						capturedHandler.invoke(new XmlaCubeInfo(parsed));
					}
				}
				else
				{
					capturedErrorHandler.invoke(new ReportPlusError("The value of LAST_SCHEMA_UPDATE wasn't found"));
				}
			}
		}, capturedErrorHandler);
	}
	
	@Override
	public TaskHandle getDimensions(IDataLayerContext context, BaseXmlaEditorRequest request, boolean skipCache,
			DataLayerXmlaDimensionListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{	
		// (1) get the validated schema version. Only after we know if in-mem cached results are valid, we will request the cache.
		// (2) cache / request data
		
		final GetDimensionsState state = new GetDimensionsState();
		// The state object keeps the arguments for the anonymous callback, which runs after this
		// method has returned.
		state.context = context;
		state.request = request;
		state.skipCache = skipCache;
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.task = new TaskHandle();
		
		// false lets a cached cube info be reused when it is not older than the request's schema
		// version.
		state.task.setInternalTask(getCubeInfo(state.context, state.request, false, new Action__1<XmlaCubeInfo>()
		{
			public void invoke(XmlaCubeInfo cubeInfo)
			{
				// The same handle first carries the cube info task and then the dimensions task,
				// so a cancel reaches whichever phase is current. The version passed on is the one
				// reported for the cube, not the one in the request.
				state.task.setInternalTask(getDimensions(state.context, state.request, state.skipCache,
					cubeInfo.getLastSchemaUpdate(), state.handler, state.errorHandler));
			}
		}, state.errorHandler));

		// Returned before either phase has finished, since both run asynchronously.
		return state.task;
	}
	
	/**
	 * Second phase of getDimensions. validatedSchemaVersion comes from getCubeInfo and decides
	 * whether the cached list is still valid. The fetched list is stored with that same version.
	 */
	private TaskHandle getDimensions(IDataLayerContext context, BaseXmlaEditorRequest request, boolean skipCache,
			Calendar validatedSchemaVersion, final DataLayerXmlaDimensionListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// One state object is shared by all the nested callbacks of this call.
		final GetDimensionsState1 state = new GetDimensionsState1();
		state.context = context;
		state.request = request;
		state.skipCache = skipCache;
		state.validatedSchemaVersion = validatedSchemaVersion;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		// For a base key K, the list is stored under "K_dimensions". The same string also keys the
		// unique operation in the executor.
		state.cacheKey =
			CacheKeyGenerator.getCacheKeyForXmlaMetadata(state.context, state.request.getDataSource(), state.request.getDataSourceItem(), null)
				+ "_dimensions";
		
		return state.context.getTaskExecutor().execute(state.cacheKey, new TEUniqueOperationBlock()
		{
			public void invoke(TEUniqueOperationCompletionBlock finishCallback)
			{
				// finishCallback is stored in state because the cache and fetch callbacks below
				// need it after this block has returned.
				state.finishCallback = finishCallback;
				
				// A null here stands for a missing entry, a stale entry or skipCache. All three
				// lead to a fetch.
				XmlaDataService.this.getCachedMetadataObject(state.cacheKey, state.skipCache, state.validatedSchemaVersion, new DataLayerGetCachedObjectSuccessBlock()
				{
					public void invoke(Object cachedObject)
					{
						if (cachedObject != null)
						{
							// A hit finishes at once and does not write the cache again.
							state.finishCallback.invoke(true, cachedObject);
						}
						else
						{
							getDimensions1(state.context, state.request, new DataLayerXmlaDimensionListSuccessBlock()
							{
								public void invoke(ArrayList<XmlaDimension> result)
								{
									state.result = result;
									
									// The list is stored under the version validated in phase one,
									// not a version taken from the dimension rows. The next read
									// with the same version is then a hit.
									storeMetadataObjectInCache(state.skipCache, state.cacheKey, state.result, state.validatedSchemaVersion,
										new DataLayerSuccessBlock()
									{
										public void invoke()
										{
											// state.result is read here rather than the callback
											// parameter, because the store callback is a separate
											// anonymous class.
											state.finishCallback.invoke(true, state.result);
										}
									}, new DataLayerErrorBlock()
									{
										public void invoke(ReportPlusError e)
										{
											state.finishCallback.invoke(false, e);
										}
									});
								}
							}, new DataLayerErrorBlock()
							{
								public void invoke(ReportPlusError e)
								{
									state.finishCallback.invoke(false, e);
								}
							});
						}
					}
				}, new DataLayerErrorBlock()
				{
					public void invoke(ReportPlusError e)
					{
						state.finishCallback.invoke(false, e);
					}
				});
			}
		}, new ObjectBlock()
		{
			public void invoke(Object o)
			{
				// The unchecked cast relies on every success path finishing with an ArrayList of
				// XmlaDimension, which both branches of this method do.
				state.handler.invoke(((ArrayList<XmlaDimension>)o));
			}
		}, new ObjectBlock()
		{
			public void invoke(Object e)
			{
				state.errorHandler.invoke(((ReportPlusError)e));
			}
		});
	}
	
	/**
	 * Picks the remote agent or the local provider. Both branches end by handing a list of
	 * XmlaDimension to the handler.
	 */
	private static TaskHandle getDimensions1(IDataLayerContext context, BaseXmlaEditorRequest request,
			final DataLayerXmlaDimensionListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerXmlaDimensionListSuccessBlock capturedHandler = handler;
		
		if (isRemoteAgentRequest(context, request)) {
			return context.getOnPremService().sendRequest(context, AgentRequest.getDimensions, request, new ObjectBlock() {
				public void invoke(Object responseJson) {
					// listFromJson builds the dimensions from the JSON array of the agent
					// response. The measure-type row filter of getDimensions0 is not applied here.
					capturedHandler.invoke(XmlaDimension.listFromJson((ArrayList)responseJson));
				}
			}, errorHandler);
		} else {
			return XmlaDataService.getDimensions0(context, request, capturedHandler, errorHandler);
		}
	}
	
	/**
	 * Reads MDSCHEMA_DIMENSIONS for the request's catalog and cube and turns each row into an
	 * XmlaDimension.
	 */
	private static TaskHandle getDimensions0(IDataLayerContext context, BaseXmlaEditorRequest request,
			final DataLayerXmlaDimensionListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerXmlaDimensionListSuccessBlock capturedHandler = handler;
		
		IXmlaDataProvider provider = XmlaDataService.getProvider(context, request.getDataSource(), errorHandler);
		// getProvider has already reported the failure. The returned handle has no internal task
		// and the handler never runs.
		if (provider == null) {
			return new TaskHandle();
		}
		
		HashMap restrictions = getRestrictions(request.getDataSource(), request.getDataSourceItem());
		XmlaSchemaDatasetRequest datasetRequest = new XmlaSchemaDatasetRequest(request.getContext(),
				request.getDataSource(), "MDSCHEMA_DIMENSIONS", restrictions);
		
		return provider.getSchemaDataset(context, datasetRequest, new DataLayerListSuccessBlock()
		{
			public void invoke(ArrayList list)
			{
				// The size is read once. An empty row list gives an empty result, not an error.
				int size = list.size();
				ArrayList<XmlaDimension> result = new ArrayList<XmlaDimension>();

				for (int i = 0; i < size; i++)
				{
					HashMap values = (HashMap)list.get(i);
					// A row without DIMENSION_TYPE counts as type 0 and is kept. Only rows whose
					// type is 2 are left out of the result.
					int dimensionType = values.containsKey("DIMENSION_TYPE") ? NativeDataLayerUtility.toInt(values.get("DIMENSION_TYPE"), 0) : 0;
					// XmlaUtils.SSAS_DIMTYPE_MEASURE is the type that the comment above says is
					// left out. Every other row is loaded by XmlaUtils.loadXmlaDimension.
					if (dimensionType != XmlaUtils.SSAS_DIMTYPE_MEASURE)
						result.add(XmlaUtils.loadXmlaDimension(values));
				}
				
				capturedHandler.invoke(result);
			}
		}, errorHandler);
	}
	
	/**
	 * One shared check, so the static helpers of this class decide local against remote the same
	 * way DataLayerService does.
	 */
	private static boolean isRemoteAgentRequest(IDataLayerContext context, IDataLayerDataSourceRequest request) {
		return DataLayerService.isRemoteAgentRequest(context, request);
	}
	
	/**
	 * Same two phases as getDimensions: cube info first, then the cached or fetched hierarchies.
	 * These are restricted to the dimension named in the request, or cover all dimensions when
	 * that name is null.
	 */
	@Override
	public TaskHandle getHierarchies(final IDataLayerContext context, final XmlaEditorHierarchiesRequest request, boolean skipCache,
			final DataLayerXmlaHierarchyListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final XmlaEditorHierarchiesRequest capturedRequest = request;
		final boolean capturedSkipCache = skipCache;
		final DataLayerXmlaHierarchyListSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;

		final TaskHandle capturedTask = new TaskHandle();
		
		// false lets a cached cube info be reused, as in getDimensions.
		capturedTask.setInternalTask(getCubeInfo(capturedContext, capturedRequest, false, new Action__1<XmlaCubeInfo>()
		{
			public void invoke(XmlaCubeInfo cubeInfo)
			{
				// The returned handle is moved from the cube info task to the hierarchy task once
				// the version is known.
				capturedTask.setInternalTask(XmlaDataService.this.getHierarchies(capturedContext, capturedRequest,
					capturedSkipCache, cubeInfo.getLastSchemaUpdate(), capturedHandler, capturedErrorHandler));
			}
		}, capturedErrorHandler));
		
		return capturedTask;
	}
	
	/**
	 * Takes the dimension filter out of the editor request. The general overload below can then
	 * also serve getSets0, getDimensionElementPath, searchDimensionElements and loadMetadata,
	 * which pass a name directly or null.
	 */
	private TaskHandle getHierarchies(IDataLayerContext context, XmlaEditorHierarchiesRequest request,
			boolean skipCache, Calendar validatedSchemaVersion, final DataLayerXmlaHierarchyListSuccessBlock handler,
			DataLayerErrorBlock errorHandler)
	{
		return getHierarchies(context, request, request.getDimensionUniqueName(), skipCache, validatedSchemaVersion,
			handler, errorHandler);
	}
	
	/**
	 * General form used by every hierarchy read. dimensionUniqueName may be null, meaning all
	 * dimensions.
	 */
	private TaskHandle getHierarchies(IDataLayerContext context, BaseXmlaEditorRequest request,
			String dimensionUniqueName, boolean skipCache, Calendar validatedSchemaVersion, final DataLayerXmlaHierarchyListSuccessBlock handler,
			DataLayerErrorBlock errorHandler)
	{
		final GetHierarchiesState state = new GetHierarchiesState();
		
		state.context = context;
		state.request = request;
		state.dimensionUniqueName = dimensionUniqueName;
		state.skipCache = skipCache;
		state.validatedSchemaVersion = validatedSchemaVersion;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		// Example: dimension [Date] gives "K_dimension:[Date]_hierarchies". A full read may
		// already have filled that key through storeHierarchiesResultInCache.
		state.cacheKey = getHierarchiesCacheKey(state.context, state.request, state.dimensionUniqueName);
		
		return state.context.getTaskExecutor().execute(state.cacheKey, new TEUniqueOperationBlock()
		{
			public void invoke(TEUniqueOperationCompletionBlock finishCallback)
			{
				state.finishCallback = finishCallback;
				
				XmlaDataService.this.getCachedMetadataObject(state.cacheKey, state.skipCache, state.validatedSchemaVersion,
					new DataLayerGetCachedObjectSuccessBlock()
				{
					public void invoke(Object cachedObject)
					{
						// A non-null object here is the hierarchy list of this exact dimension, or
						// the full list when dimensionUniqueName is null.
						if (cachedObject != null)
						{
							state.finishCallback.invoke(true, cachedObject);
						}
						else
						{
							// getHierarchies1 is static and picks the remote agent or the local
							// provider.
							getHierarchies1(state.context, state.request, state.dimensionUniqueName,
								new DataLayerXmlaHierarchyListSuccessBlock()
							{
								public void invoke(ArrayList<XmlaHierarchy> result)
								{
									state.result = result;
									
									// Unlike the other metadata reads, storing goes through
									// storeHierarchiesResultInCache. A full read then also fills
									// the per-dimension entries.
									XmlaDataService.this.storeHierarchiesResultInCache(state.cacheKey, state.skipCache,
										state.validatedSchemaVersion, state.context, state.request, 
										state.dimensionUniqueName, state.result, new DataLayerSuccessBlock()
									{
										public void invoke()
										{
											state.finishCallback.invoke(true, state.result);
										}
									}, new DataLayerErrorBlock()
									{
										public void invoke(ReportPlusError e)
										{
											state.finishCallback.invoke(false, e);
										}
									});
								}
							}, new DataLayerErrorBlock()
							{
								public void invoke(ReportPlusError e)
								{
									state.finishCallback.invoke(false, e);
								}
							});
						}
					}
				}, new DataLayerErrorBlock()
				{
					public void invoke(ReportPlusError e)
					{
						state.finishCallback.invoke(false, e);
					}
				});
			}
		}, new ObjectBlock()
		{
			public void invoke(Object o)
			{
				state.handler.invoke(((ArrayList<XmlaHierarchy>)o));
			}
		}, new ObjectBlock()
		{
			public void invoke(Object e)
			{
				state.errorHandler.invoke(((ReportPlusError)e));
			}
		});
	}
	
	/**
	 * Picks the remote agent or the local provider. Only the local path uses dimensionUniqueName
	 * as a restriction.
	 */
	private static TaskHandle getHierarchies1(IDataLayerContext context, BaseXmlaEditorRequest request,
			String dimensionUniqueName, final DataLayerXmlaHierarchyListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerXmlaHierarchyListSuccessBlock capturedHandler = handler;
		
		if (isRemoteAgentRequest(context, request)) {
			return context.getOnPremService().sendRequest(context, AgentRequest.getHierarchies, request, new ObjectBlock() {
				public void invoke(Object responseJson) {
					// The agent receives the whole request, so any dimension filter must already
					// be inside it.
					capturedHandler.invoke(XmlaHierarchy.listFromJson((ArrayList)responseJson));
				}
			}, errorHandler);
		} else {
			return XmlaDataService.getHierarchies0(context, request, dimensionUniqueName, capturedHandler, errorHandler);
		}
	}
	
	/**
	 * Decides whether a hierarchy gets the date flag. Only levels of this hierarchy whose
	 * LEVEL_NUMBER is not 0 are considered; a missing LEVEL_NUMBER reads as -1 and is considered
	 * too. The hierarchy row, and every considered level row, must carry HIERARCHY_UNIQUE_NAME,
	 * otherwise toString throws.
	 */
	private static boolean isLevelDateType(HashMap hierarchyValues, ArrayList levels)
	{
		int lt;
		// Names are compared with equals, so matching is exact and case sensitive.
		String hierarchyName = hierarchyValues.get("HIERARCHY_UNIQUE_NAME")
		.toString();
		int levelsSize = levels.size();
		for (int i = 0; i < levelsSize; i++)
		{
			HashMap levelValues = (HashMap)levels.get(i);
			// Example: a level with LEVEL_NUMBER 0 is skipped, while a level with LEVEL_NUMBER 1,
			// or one without the column (read as -1), is checked.
			if (NativeDataLayerUtility.toInt(levelValues.get("LEVEL_NUMBER"), -1) != 0)
			{
				String hierarchyLevel = levelValues.get("HIERARCHY_UNIQUE_NAME")
				.toString();
				// MDSCHEMA_LEVELS may return levels of other hierarchies as well, so each level is
				// matched against this hierarchy's name.
				if (hierarchyLevel.equals(hierarchyName))
				{
					if (levelValues.containsKey("LEVEL_TYPE"))
					{
						// A value that toInt cannot read becomes -1, which fails the check against
						// SSAS_LEVEL_TYPE_ALL.
						lt = NativeDataLayerUtility.toInt(levelValues.get("LEVEL_TYPE"), -1);
						// A LEVEL_TYPE listed in levelDateTypes makes the hierarchy a date
						// hierarchy right away.
						if (lt > SSAS_LEVEL_TYPE_ALL && levelDateTypes.contains(lt))
						{
							// Example: a matching level with LEVEL_TYPE 4 returns true here. One
							// with LEVEL_TYPE 1 goes on to the LEVEL_DBTYPE test, where 7 returns
							// true and any other value returns false without looking at later
							// levels.
							return true;
						}
					}
					// The first matching level that has LEVEL_DBTYPE settles the answer, whether
					// true or false, and the levels after it are not examined.
					if (levelValues.containsKey("LEVEL_DBTYPE"))
					{
						return NativeDataLayerUtility.toInt(levelValues.get("LEVEL_DBTYPE"), -1) == SSAS_DATE_LEVEL_DB_TYPE;
					}
				}
			}
		}
		// Reached when no considered level had a listed LEVEL_TYPE or any LEVEL_DBTYPE, including
		// when the level list is empty.
		return false;
	}
	
	/**
	 * Levels are fetched before hierarchies because isLevelDateType needs the full level list for
	 * every hierarchy row. Both requests share one restriction map, which is fully built before
	 * either request is created.
	 */
	private static TaskHandle getHierarchies0(IDataLayerContext context, BaseXmlaEditorRequest request,
			String dimensionUniqueName, final DataLayerXmlaHierarchyListSuccessBlock handler,
			DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final BaseXmlaEditorRequest capturedRequest = request;
		final DataLayerXmlaHierarchyListSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;

		// Returned at once. The two dataset requests are added to it as they start, and an early
		// failure leaves it with no internal task.
		final TaskHandle capturedTask = new TaskHandle();

		final IXmlaDataProvider capturedProvider = XmlaDataService.getProvider(capturedContext, capturedRequest.getDataSource(), capturedErrorHandler);
		if (capturedProvider == null) return capturedTask;
		
		// getRestrictions returns a new map, so adding DIMENSION_UNIQUE_NAME here affects only
		// this call.
		final HashMap capturedRestrictions = getRestrictions(capturedRequest.getDataSource(), capturedRequest.getDataSourceItem());
		// With a dimension given, both the level and hierarchy requests are restricted to it, so
		// isLevelDateType sees only that dimension's levels.
		if (dimensionUniqueName != null)
			capturedRestrictions.put("DIMENSION_UNIQUE_NAME", dimensionUniqueName);

		// Levels come first. Their rows are captured by the callback and used for every hierarchy
		// row.
		final XmlaSchemaDatasetRequest datasetRequestLevels = new XmlaSchemaDatasetRequest(capturedRequest.getContext(),
				capturedRequest.getDataSource(), "MDSCHEMA_LEVELS", capturedRestrictions);
		
		// Both schema requests are added to the same handle, so cancelling it reaches whichever of
		// the two is in flight.
		capturedTask.addInternalTask(capturedProvider.getSchemaDataset(capturedContext, datasetRequestLevels, new DataLayerListSuccessBlock()
		{
			// An error in either request goes to capturedErrorHandler, and the hierarchy request
			// is not sent after a level failure.
			public void invoke(final ArrayList levelsList)
			{
				// Built inside the levels callback, after the level rows have arrived. It uses the
				// same restriction map, which is not changed after this point.
				final XmlaSchemaDatasetRequest datasetRequestHierarchies = new XmlaSchemaDatasetRequest(capturedRequest.getContext(),
						capturedRequest.getDataSource(), "MDSCHEMA_HIERARCHIES", capturedRestrictions);
				
				capturedTask.addInternalTask(capturedProvider.getSchemaDataset(capturedContext, datasetRequestHierarchies, new DataLayerListSuccessBlock()
				{
					public void invoke(ArrayList hierarchiesList)
					{
						ArrayList<XmlaHierarchy> hierarchiesResult = new ArrayList<XmlaHierarchy>();
						
						int hierarchiesSize = hierarchiesList.size();
						for (int i = 0; i < hierarchiesSize; i++)
						{
							HashMap values = (HashMap)hierarchiesList.get(i);
							
							// Each hierarchy scans the whole level list, so the work grows with
							// the number of hierarchies times the number of levels.
							boolean levelTypeIsDate = XmlaDataService.isLevelDateType(values, levelsList);
							// The date flag is worked out here and handed to loadXmlaHierarchy
							// with the row.
							XmlaHierarchy hierarchy = XmlaUtils.loadXmlaHierarchy(values, levelTypeIsDate);
							
							hierarchiesResult.add(hierarchy);
						}
						
						// The result keeps the row order of MDSCHEMA_HIERARCHIES.
						capturedHandler.invoke(hierarchiesResult);
					}
				}, capturedErrorHandler));
			}
		}, capturedErrorHandler));
		
		return capturedTask;
	}
	
	/**
	 * The cache key must match the one getHierarchies builds, so that the slices stored here are
	 * found later. For a base key K, the full list is "K_hierarchies" and one dimension is
	 * "K_dimension:<name>_hierarchies".
	 */
	private static String getHierarchiesCacheKey(IDataLayerContext context, BaseXmlaEditorRequest request, String dimensionUniqueName)
	{
		// A null name gives no dimension part. An empty name is not treated as null and gives
		// "K_dimension:_hierarchies".
		return CacheKeyGenerator.getCacheKeyForXmlaMetadata(context, request.getDataSource(), request.getDataSourceItem(), null)
			+ (dimensionUniqueName == null ? "" : "_dimension:" + dimensionUniqueName)
			+ "_hierarchies";
	}
	
	/**
	 * After the full list of hierarchies (no dimension given) has been stored, it is also split
	 * and stored under each dimension's own key. A later request for a single dimension can then
	 * hit the cache without another MDSCHEMA_HIERARCHIES call. Dimensions that have no hierarchy
	 * in the list get no per-dimension entry.
	 */
	private void storeHierarchiesResultInCache(String cacheKey, boolean skipCache, Calendar schemaVersion,
			final IDataLayerContext context, final BaseXmlaEditorRequest request, final String dimensionUniqueName,
			final ArrayList<XmlaHierarchy> hierarchies, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final Calendar capturedSchemaVersion = schemaVersion;
		final IDataLayerContext capturedContext = context;
		final BaseXmlaEditorRequest capturedRequest = request;
		final String capturedDimensionUniqueName = dimensionUniqueName;
		final ArrayList<XmlaHierarchy> capturedHierarchies = hierarchies;
		final DataLayerSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;

		// The skipCache test is repeated here so the per-dimension split below is skipped as well,
		// not only the main write.
		if (skipCache)
		{
			capturedHandler.invoke();
		}
		else
		{
			// skipCache is always false on this branch, so the full list is written.
			storeMetadataObjectInCache(skipCache, cacheKey, capturedHierarchies, capturedSchemaVersion, new DataLayerSuccessBlock()
			{
				public void invoke()
				{
					// Only a full read is split. A single-dimension result is already stored under
					// its own key by the call above.
					if (capturedDimensionUniqueName == null)
					{
						// Groups the full list by the dimension name each hierarchy carries.
						HashMap hierarchiesByDimension = XmlaDataService.getHierarchiesByDimension(capturedHierarchies);
						
						ArrayList<String> dimensionUniqueNames = NativeDataLayerUtility.getCPDictionaryKeys(hierarchiesByDimension);
						// The per-dimension store runs only if there is at least one dimension,
						// because storeHierarchiesForDimensionsInCache reads dimensions.get(pos)
						// without a bounds check.
						if (dimensionUniqueNames != null && dimensionUniqueNames.size() > 0)
						{
							// Starts the sequential per-dimension writes at index 0. The handler
							// runs only after the last of them.
							XmlaDataService.this.storeHierarchiesForDimensionsInCache(capturedContext, capturedRequest,
								hierarchiesByDimension, dimensionUniqueNames, 0, capturedSchemaVersion, capturedHandler,
								capturedErrorHandler);
						}
						else
						{
							// No hierarchies, so nothing to split. The caller's chain goes on.
							capturedHandler.invoke();
						}
					}
					else
					{
						capturedHandler.invoke();
					}
				}
			}, capturedErrorHandler);
		}
	}
	
	/**
	 * Stores one dimension's slice per call and recurses from the success block, so the writes
	 * happen strictly in sequence. pos must be a valid index. The first failed write stops the
	 * chain and goes to the error handler.
	 */
	private void storeHierarchiesForDimensionsInCache(IDataLayerContext context, BaseXmlaEditorRequest request,
			HashMap hierarchiesByDimension, ArrayList<String> dimensions, int pos, Calendar schemaVersion, DataLayerSuccessBlock handler,
			DataLayerErrorBlock errorHandler)
	{
		// The state keeps the arguments for the success callback, which runs after this call has
		// returned.
		final StoreHierarchiesForDimensionsState state = new StoreHierarchiesForDimensionsState();
		
		state.context = context;
		state.request = request;
		state.hierarchiesByDimension = hierarchiesByDimension;
		state.dimensions = dimensions;
		state.pos = pos;
		state.schemaVersion = schemaVersion;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		// Throws if pos is out of range. Both callers start at 0 only after checking that the list
		// is not empty.
		String dimensionUniqueName = state.dimensions.get(state.pos);
		Object hierarchies = state.hierarchiesByDimension.get(dimensionUniqueName);
		// Uses the same key builder as getHierarchies, so a later single-dimension read finds this
		// slice.
		String cacheKey = getHierarchiesCacheKey(state.context, state.request, dimensionUniqueName);
		
		// false is passed on purpose: the caller has already decided to write, and a true flag
		// would skip the store.
		storeMetadataObjectInCache(false, cacheKey, hierarchies, state.schemaVersion, new DataLayerSuccessBlock()
		{
			public void invoke()
			{
				// Example: with three dimensions, calls at pos 0, 1 and 2 each store one slice.
				// The call at pos 2 sees newPos 3 and runs the handler.
				int newPos = state.pos + 1;
				if (newPos >= state.dimensions.size())
				{
					state.handler.invoke();
				}
				else
				{
					XmlaDataService.this.storeHierarchiesForDimensionsInCache(state.context, state.request,
						state.hierarchiesByDimension, state.dimensions, newPos, state.schemaVersion, state.handler,
						state.errorHandler);
				}
			}
		}, state.errorHandler);
	}
	
	/**
	 * Groups hierarchies by dimension unique name. Each dimension's list keeps the input order.
	 */
	private static HashMap getHierarchiesByDimension(ArrayList<XmlaHierarchy> hierarchies)
	{
		HashMap result = new HashMap();
		for (XmlaHierarchy h : hierarchies)
		{
			String dun = h.getDimensionUniqueName();
			// A list is created for a key the first time that key appears. Later hierarchies of
			// the same dimension are appended to it.
			ArrayList<XmlaHierarchy> dimensionHierarchies = result.containsKey(dun) ? (ArrayList<XmlaHierarchy>)result.get(dun) : null;
			if (dimensionHierarchies == null)
			{
				dimensionHierarchies = new ArrayList<XmlaHierarchy>();
				result.put(dun, dimensionHierarchies);
			}
			dimensionHierarchies.add(h);
		}
		return result;
	}
	
	/**
	 * Same two phases as getDimensions. The second phase returns sets tied to the requested
	 * dimension, or all sets when the request names none.
	 */
	@Override
	public TaskHandle getSets(IDataLayerContext context, XmlaEditorSetsRequest request, boolean skipCache,
			DataLayerXmlaSetListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final XmlaEditorSetsRequest capturedRequest = request;
		final boolean capturedSkipCache = skipCache;
		final DataLayerXmlaSetListSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;

		final TaskHandle capturedTask = new TaskHandle();
		
		capturedTask.setInternalTask(getCubeInfo(capturedContext, capturedRequest, false, new Action__1<XmlaCubeInfo>()
		{
			public void invoke(XmlaCubeInfo cubeInfo)
			{
				// The returned handle is moved to the sets task once the cube version is known.
				capturedTask.setInternalTask(XmlaDataService.this.getSets(capturedContext, capturedRequest,
					capturedSkipCache, cubeInfo.getLastSchemaUpdate(), capturedHandler, capturedErrorHandler));
			}
		}, capturedErrorHandler));
		
		return capturedTask;
	}
	
	/**
	 * Takes the dimension filter out of the editor request and passes it to the general overload.
	 */
	private TaskHandle getSets(IDataLayerContext context, XmlaEditorSetsRequest request, boolean skipCache,
			Calendar validatedSchemaVersion, DataLayerXmlaSetListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		return getSets(context, request, request.getDimensionUniqueName(), skipCache, validatedSchemaVersion,
			handler, errorHandler);
	}
	
	/**
	 * General form, also called by searchDimensionElements with a null dimension.
	 */
	private TaskHandle getSets(final IDataLayerContext context, final BaseXmlaEditorRequest request,
			final String dimensionUniqueName, boolean skipCache, final Calendar validatedSchemaVersion,
			final DataLayerXmlaSetListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final GetSetsState state = new GetSetsState();
		
		state.context = context;
		state.request = request;
		state.dimensionUniqueName = dimensionUniqueName;
		state.skipCache = skipCache;
		state.validatedSchemaVersion = validatedSchemaVersion;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		// Example: dimension [Product] gives "K_dimension:[Product]_sets", and no dimension gives
		// "K_sets". Each filter is cached on its own.
		state.cacheKey = CacheKeyGenerator.getCacheKeyForXmlaMetadata(state.context, state.request.getDataSource(), state.request.getDataSourceItem(), null)
			+ (state.dimensionUniqueName == null ? "" : "_dimension:" + state.dimensionUniqueName) + "_sets";
		
		TaskHandle task = new TaskHandle();
		
		task.setInternalTask(state.context.getTaskExecutor().execute(state.cacheKey, new TEUniqueOperationBlock()
		{
			public void invoke(TEUniqueOperationCompletionBlock finishCallback)
			{
				state.finishCallback = finishCallback;
				
				XmlaDataService.this.getCachedMetadataObject(state.cacheKey, state.skipCache, state.validatedSchemaVersion,
					new DataLayerGetCachedObjectSuccessBlock()
				{
					public void invoke(Object cachedObject)
					{
						if (cachedObject != null)
						{
							// The cast matches the list type the fetch path stores under this key.
							state.finishCallback.invoke(true, ((ArrayList<XmlaSet>)cachedObject));
						}
						else
						{
							// skipCache and the version are passed down because the local path
							// reads hierarchies and all sets through the same versioned cache.
							XmlaDataService.this.getSets1(state.context, state.request, state.dimensionUniqueName,
								state.skipCache, state.validatedSchemaVersion, new DataLayerXmlaSetListSuccessBlock()
							{
								public void invoke(ArrayList<XmlaSet> result)
								{
									state.result = result;
									
									// The filtered list is stored under this call's own key. The
									// unfiltered rows stay under "K_allsets".
									storeMetadataObjectInCache(state.skipCache, state.cacheKey, state.result, state.validatedSchemaVersion,
										new DataLayerSuccessBlock()
									{
										public void invoke()
										{
											state.finishCallback.invoke(true, state.result);
										}
									}, new DataLayerErrorBlock()
									{
										public void invoke(ReportPlusError e)
										{
											state.finishCallback.invoke(false, e);
										}
									});
								}
							}, new DataLayerErrorBlock()
							{
								public void invoke(ReportPlusError e)
								{
									state.finishCallback.invoke(false, e);
								}
							});
						}
					}
				}, new DataLayerErrorBlock()
				{
					public void invoke(ReportPlusError e)
					{
						state.finishCallback.invoke(false, e);
					}
				});
			}
		}, new ObjectBlock()
		{
			public void invoke(Object o)
			{
				state.handler.invoke(((ArrayList<XmlaSet>)o));
			}
		}, new ObjectBlock()
		{
			public void invoke(Object e)
			{
				state.errorHandler.invoke(((ReportPlusError)e));
			}
		}));
		
		return task;
	}
	
	/**
	 * An instance method, unlike the static remote-or-local helpers of the other metadata kinds,
	 * because the local path reads hierarchies and all sets through this instance's cache.
	 */
	private TaskHandle getSets1(IDataLayerContext context, BaseXmlaEditorRequest request,
			String dimensionUniqueName, boolean skipCache, Calendar validatedSchemaVersion,
			final DataLayerXmlaSetListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerXmlaSetListSuccessBlock capturedHandler = handler;
		
		if (isRemoteAgentRequest(context, request)) {
			return context.getOnPremService().sendRequest(context, AgentRequest.getSets, request, new ObjectBlock() {
				public void invoke(Object responseJson) {
					// The agent gets the full request and returns sets that are already resolved.
					// The hierarchy matching of getSets0 is not applied to them.
					capturedHandler.invoke(XmlaSet.listFromJson((ArrayList)responseJson));
				}
			}, errorHandler);
		} else {
			return XmlaDataService.this.getSets0(context, request, dimensionUniqueName, skipCache, validatedSchemaVersion,
				capturedHandler, errorHandler);
		}
	}
	
	/**
	 * Hierarchies, restricted to the requested dimension if one is given, are loaded first so that
	 * each set's DIMENSIONS attribute can be resolved to a hierarchy. Sets themselves always come
	 * from the unfiltered "_allsets" list.
	 */
	private TaskHandle getSets0(final IDataLayerContext context, final BaseXmlaEditorRequest request,
			final String dimensionUniqueName, final boolean skipCache, final Calendar validatedSchemaVersion,
			final DataLayerXmlaSetListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final BaseXmlaEditorRequest capturedRequest = request;
		final String capturedDimensionUniqueName = dimensionUniqueName;
		final boolean capturedSkipCache = skipCache;
		final Calendar capturedValidatedSchemaVersion = validatedSchemaVersion;
		final DataLayerXmlaSetListSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;

		// The hierarchy read uses the same skipCache flag and version as the sets read, so both
		// come from the same schema version.
		return getHierarchies(capturedContext, capturedRequest, capturedDimensionUniqueName, capturedSkipCache,
			capturedValidatedSchemaVersion, new DataLayerXmlaHierarchyListSuccessBlock()
		{
			public void invoke(final ArrayList<XmlaHierarchy> hierarchies)
			{
				// The loaded hierarchies are what the DIMENSIONS entries of each set are resolved
				// against.
				final ArrayList<XmlaHierarchy> capturedHierarchies = hierarchies;
				
				// getProvider has already reported the failure to the error handler, so returning
				// here ends the request without a second callback.
				final IXmlaDataProvider provider = XmlaDataService.getProvider(capturedContext, capturedRequest.getDataSource(), capturedErrorHandler);
				if (provider == null) return;

				XmlaDataService.getRestrictions(capturedRequest.getDataSource(), capturedRequest.getDataSourceItem());
				
				// getAllSets returns the raw rows of MDSCHEMA_SETS, cached or fetched.
				XmlaDataService.this.getAllSets(capturedContext, provider, capturedRequest, capturedSkipCache,
					capturedValidatedSchemaVersion, new DataLayerListSuccessBlock()
				{
					public void invoke(ArrayList list)
					{
						// Each row yields at most one XmlaSet, so the result can be shorter than
						// the row list but never longer.
						int size = list.size();
						ArrayList<XmlaSet> result = new ArrayList<XmlaSet>();

						for (int i = 0; i < size; i++)
						{
							HashMap setValues = (HashMap)list.get(i);
							
							// A set with no DIMENSIONS attribute is always kept, even when a
							// dimension filter is active, and it gets no dimension or hierarchy
							// names.
							String dimensionsAttr = setValues.containsKey("DIMENSIONS") ? ((String)setValues.get("DIMENSIONS")) : null;
							// A set with DIMENSIONS is kept only when one of its listed
							// hierarchies qualifies. Otherwise the inner loop ends without adding
							// it.
							if (dimensionsAttr != null)
							{
								String[] setHierarchies = NativeStringUtility.split(dimensionsAttr, ",");
								int len = setHierarchies.length;
								
								// DIMENSIONS is a comma-separated list. The set is tied to the
								// first listed hierarchy that is found among the loaded
								// hierarchies and belongs to the requested dimension. With
								// "[A].[X],[B].[Y]" and the filter [B], the set is assigned to
								// [B].[Y]. If no entry qualifies, the set is dropped.
								for (int j = 0; j < len; j++)
								{
									// An entry that matches no loaded hierarchy returns null here
									// and is skipped.
									XmlaHierarchy h = XmlaUtils.getHierarchy(capturedHierarchies, setHierarchies[j]);
									if (h != null && (capturedDimensionUniqueName == null || h.getDimensionUniqueName().equals(capturedDimensionUniqueName)))
									{
										XmlaSet set = XmlaUtils.loadXmlaSet(setValues);
										set.setDimensionUniqueName(h.getDimensionUniqueName());
										set.setHierarchyUniqueName(h.getUniqueName());
										
										result.add(set);
										
										// Stops at the first qualifying hierarchy, so a set is
										// added at most once.
										break;
									}
								}
							}
							else
							{
								result.add(XmlaUtils.loadXmlaSet(setValues));
							}
						}
						
						// The result keeps the row order of MDSCHEMA_SETS.
						capturedHandler.invoke(result);
					}
				}, capturedErrorHandler);
			}
		}, errorHandler);

	}
	
	/**
	 * Reads MDSCHEMA_SETS for the whole cube and caches it under "_allsets", independent of any
	 * dimension filter. Unlike the other metadata reads, this one is not wrapped in a unique
	 * operation of the task executor.
	 */
	private void getAllSets(IDataLayerContext context, final IXmlaDataProvider provider, final BaseXmlaEditorRequest request,
			boolean skipCache, final Calendar validatedSchemaVersion, final DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final IXmlaDataProvider capturedProvider = provider;
		final BaseXmlaEditorRequest capturedRequest = request;
		final boolean capturedSkipCache = skipCache;
		final Calendar capturedValidatedSchemaVersion = validatedSchemaVersion;
		final DataLayerListSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;

		// "K_allsets" is shared by every dimension filter, so one MDSCHEMA_SETS read can serve all
		// filtered requests.
		final String capturedCacheKey = CacheKeyGenerator.getCacheKeyForXmlaMetadata(capturedContext, capturedRequest.getDataSource(), capturedRequest.getDataSourceItem(), null)
			+ "_allsets";			
		
		// The fetch step is defined first because both the skipCache branch and a cache miss run
		// it.
		final DataLayerBlock capturedMainBlock = new DataLayerBlock()
		{
			public void invoke()
			{
				// Restricted only by catalog and cube, never by dimension.
				HashMap restrictions = XmlaDataService.getRestrictions(capturedRequest.getDataSource(), capturedRequest.getDataSourceItem());
				
				XmlaSchemaDatasetRequest datasetRequest = new XmlaSchemaDatasetRequest(capturedRequest.getContext(),
						capturedRequest.getDataSource(), "MDSCHEMA_SETS", restrictions);
				
				capturedProvider.getSchemaDataset(capturedContext, datasetRequest, new DataLayerListSuccessBlock()
				{
					public void invoke(final ArrayList list)
					{
						final ArrayList capturedList = list;
						
						// The raw row maps are cached, not XmlaSet objects, so getSets0 rebuilds
						// the sets from them on every call.
						XmlaDataService.this.storeMetadataObjectInCache(capturedSkipCache, capturedCacheKey, capturedList,
							capturedValidatedSchemaVersion, new DataLayerSuccessBlock()
						{
							public void invoke()
							{
								// Both the fresh path and the cached path deliver the list through
								// executeAsync, so the handler always runs as a separate step of
								// the executor.
								capturedContext.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
								{
									public void invoke()
									{
										capturedHandler.invoke(capturedList);
									}
								}, capturedErrorHandler);
							}
						}, capturedErrorHandler);
					}
				}, capturedErrorHandler);
			}
		};
		
		// With skipCache set, the cache is not read, and storeMetadataObjectInCache also skips the
		// write.
		if (capturedSkipCache)
		{
			// Runs the fetch without any cache lookup.
			capturedMainBlock.invoke();
		}
		else
		{
			// skipCache is false here, so the lookup reads the cache and checks the entry's
			// version.
			getCachedMetadataObject(capturedCacheKey, capturedSkipCache, capturedValidatedSchemaVersion,
				new DataLayerGetCachedObjectSuccessBlock()
			{
				public void invoke(Object cachedObject)
				{
					final Object capturedCachedObject = cachedObject;
					
					if (capturedCachedObject != null)
					{
						capturedContext.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
						{
							public void invoke()
							{
								// The cached object is the raw row list that the fetch path
								// stored.
								capturedHandler.invoke(((ArrayList)capturedCachedObject));
							}
						}, capturedErrorHandler);
					}
					else
					{
						// Miss or stale entry: fetch and store again.
						capturedMainBlock.invoke();
					}
				}
			}, capturedErrorHandler);
		}
	}
	
	/**
	 * Same two phases as getDimensions. The second phase returns the measures of the group named
	 * in the request, or all measures when that name is null.
	 */
	@Override
	public TaskHandle getMeasures(IDataLayerContext context, XmlaEditorMeasuresRequest request, boolean skipCache,
			DataLayerXmlaMeasureListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final XmlaEditorMeasuresRequest capturedRequest = request;
		final boolean capturedSkipCache = skipCache;
		final DataLayerXmlaMeasureListSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;

		final TaskHandle capturedTask = new TaskHandle();
		
		capturedTask.setInternalTask(getCubeInfo(capturedContext, capturedRequest, false, new Action__1<XmlaCubeInfo>()
		{
			public void invoke(XmlaCubeInfo cubeInfo)
			{
				// The returned handle is moved to the measures task once the cube version is
				// known.
				capturedTask.setInternalTask(XmlaDataService.this.getMeasures(capturedContext, capturedRequest,
					capturedSkipCache, cubeInfo.getLastSchemaUpdate(), capturedHandler, capturedErrorHandler));
			}
		}, capturedErrorHandler));
		
		return capturedTask;
	}

	private TaskHandle getMeasures(IDataLayerContext context, XmlaEditorMeasuresRequest request, boolean skipCache,
			Calendar validatedSchemaVersion, DataLayerXmlaMeasureListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Takes the measure group out of the editor request and passes it to the general overload.
		return getMeasures(context, request, request.getMeasureGroupName(), skipCache, validatedSchemaVersion,
			handler, errorHandler);
	}
	
	/**
	 * General form. loadRequiredDimensionElementsForGlobalFilter calls it with a null group to get
	 * every measure.
	 */
	private TaskHandle getMeasures(IDataLayerContext context, BaseXmlaEditorRequest request, String measureGroupName,
			final boolean skipCache, Calendar validatedSchemaVersion, DataLayerXmlaMeasureListSuccessBlock handler,
			DataLayerErrorBlock errorHandler)
	{
		final GetMeasuresState state = new GetMeasuresState();
		
		state.context = context;
		state.request = request;
		state.measureGroupName = measureGroupName;
		state.skipCache = skipCache;
		state.validatedSchemaVersion = validatedSchemaVersion;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		// Example: group "Sales" gives "K_measureGroup:Sales_measures", and no group gives
		// "K_measures".
		state.cacheKey = CacheKeyGenerator.getCacheKeyForXmlaMetadata(state.context, state.request.getDataSource(), state.request.getDataSourceItem(), null)
			+ (state.measureGroupName == null ? "" : "_measureGroup:" + state.measureGroupName) + "_measures";
		
		TaskHandle task = new TaskHandle();
		
		task.setInternalTask(state.context.getTaskExecutor().execute(state.cacheKey, new TEUniqueOperationBlock()
		{
			public void invoke(TEUniqueOperationCompletionBlock finishCallback)
			{
				state.finishCallback = finishCallback;
				
				XmlaDataService.this.getCachedMetadataObject(state.cacheKey, state.skipCache, state.validatedSchemaVersion,
					new DataLayerGetCachedObjectSuccessBlock()
				{
					public void invoke(Object cachedObject)
					{
						if (cachedObject != null)
						{
							state.finishCallback.invoke(true, ((ArrayList<XmlaMeasure>)cachedObject));
						}
						else
						{
							// getMeasures1 is static and picks the remote agent or the local
							// provider.
							XmlaDataService.getMeasures1(state.context, state.request, state.measureGroupName,
								new DataLayerXmlaMeasureListSuccessBlock()
							{
								public void invoke(ArrayList<XmlaMeasure> result)
								{
									state.result = result;
									
									// The list is stored under the version validated in phase one,
									// as in getDimensions.
									storeMetadataObjectInCache(state.skipCache, state.cacheKey, state.result, state.validatedSchemaVersion,
										new DataLayerSuccessBlock()
									{
										public void invoke()
										{
											state.finishCallback.invoke(true, state.result);
										}
									}, new DataLayerErrorBlock()
									{
										public void invoke(ReportPlusError e)
										{
											state.finishCallback.invoke(false, e);
										}
									});
								}
							}, new DataLayerErrorBlock()
							{
								public void invoke(ReportPlusError e)
								{
									state.finishCallback.invoke(false, e);
								}
							});
						}
					}
				}, new DataLayerErrorBlock()
				{
					public void invoke(ReportPlusError e)
					{
						state.finishCallback.invoke(false, e);
					}
				});
			}
		}, new ObjectBlock()
		{
			public void invoke(Object o)
			{
				state.handler.invoke(((ArrayList<XmlaMeasure>)o));
			}
		}, new ObjectBlock()
		{
			public void invoke(Object e)
			{
				state.errorHandler.invoke(((ReportPlusError)e));
			}
		}));
		
		return task;
	}
	
	/**
	 * Picks the remote agent or the local provider. Only the local path applies measureGroupName
	 * as a restriction.
	 */
	private static TaskHandle getMeasures1(IDataLayerContext context, BaseXmlaEditorRequest request, String measureGroupName,
			final DataLayerXmlaMeasureListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerXmlaMeasureListSuccessBlock capturedHandler = handler;
		
		if (isRemoteAgentRequest(context, request)) {
			return context.getOnPremService().sendRequest(context, AgentRequest.getMeasures, request, new ObjectBlock() {
				public void invoke(Object responseJson) {
					capturedHandler.invoke(XmlaMeasure.listFromJson((ArrayList)responseJson));
				}
			}, errorHandler);
		} else {
			return XmlaDataService.getMeasures0(context, request, measureGroupName, capturedHandler, errorHandler);
		}
	}
	
	/**
	 * Reads MDSCHEMA_MEASURES for the request's catalog and cube, optionally restricted to one
	 * measure group.
	 */
	private static TaskHandle getMeasures0(IDataLayerContext context, BaseXmlaEditorRequest request, String measureGroupName,
			final DataLayerXmlaMeasureListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerXmlaMeasureListSuccessBlock capturedHandler = handler;
		
		IXmlaDataProvider provider = XmlaDataService.getProvider(context, request.getDataSource(), errorHandler);
		// getProvider has already reported the failure, so an empty handle is returned and nothing
		// else runs.
		if (provider == null) {
			return new TaskHandle();
		}
		
		HashMap restrictions = getRestrictions(request.getDataSource(), request.getDataSourceItem());
		
		// The group name filters both the request and the cache key, so each group is cached
		// separately from the full list.
		if (measureGroupName != null)
			restrictions.put("MEASUREGROUP_NAME", measureGroupName);
		
		// The restriction map is complete before the request is built.
		XmlaSchemaDatasetRequest datasetRequest = new XmlaSchemaDatasetRequest(request.getContext(),
				request.getDataSource(), "MDSCHEMA_MEASURES", restrictions);
		
		return provider.getSchemaDataset(context, datasetRequest, new DataLayerListSuccessBlock()
		{
			public void invoke(ArrayList list)
			{
				int size = list.size();
				ArrayList<XmlaMeasure> result = new ArrayList<XmlaMeasure>();

				for (int i = 0; i < size; i++)
				{
					HashMap values = (HashMap)list.get(i);
					// Every row becomes a measure. No row type is filtered out here, unlike
					// dimensions.
					result.add(XmlaUtils.loadXmlaMeasure(values));
				}
				
				capturedHandler.invoke(result);
			}
		}, errorHandler);
	}
	
	/**
	 * Same two phases as getDimensions. Measure groups are not filtered by anything beyond catalog
	 * and cube.
	 */
	@Override
	public TaskHandle getMeasureGroups(IDataLayerContext context, XmlaEditorMeasureGroupsRequest request, boolean skipCache,
			DataLayerXmlaMeasureGroupListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final XmlaEditorMeasureGroupsRequest capturedRequest = request;
		final boolean capturedSkipCache = skipCache;
		final DataLayerXmlaMeasureGroupListSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;

		final TaskHandle capturedTask = new TaskHandle();
		
		capturedTask.setInternalTask(getCubeInfo(capturedContext, capturedRequest, false, new Action__1<XmlaCubeInfo>()
		{
			public void invoke(XmlaCubeInfo cubeInfo)
			{
				// The returned handle is moved to the measure group task once the cube version is
				// known.
				capturedTask.setInternalTask(XmlaDataService.this.getMeasureGroups(capturedContext, capturedRequest,
					capturedSkipCache, cubeInfo.getLastSchemaUpdate(), capturedHandler, capturedErrorHandler));
			}
		}, capturedErrorHandler));
		
		return capturedTask;
	}
	
	/**
	 * The provider is resolved before the cache is checked, so a data source without an XMLA
	 * provider fails even when measure groups are cached.
	 */
	private TaskHandle getMeasureGroups(IDataLayerContext context, XmlaEditorMeasureGroupsRequest request, boolean skipCache,
			Calendar validatedSchemaVersion, DataLayerXmlaMeasureGroupListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final GetMeasureGroupsState state = new GetMeasureGroupsState();
		
		state.context = context;
		state.skipCache = skipCache;
		state.validatedSchemaVersion = validatedSchemaVersion;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		state.provider = XmlaDataService.getProvider(state.context, request.getDataSource(), state.errorHandler);
		// On failure, getProvider has already reported the error. The empty handle is returned and
		// the handler never runs.
		if (state.provider == null) return new TaskHandle();
		
		// The restrictions are built once and captured in datasetRequest before the unique
		// operation starts.
		HashMap restrictions = XmlaDataService.getRestrictions(request.getDataSource(), request.getDataSourceItem());
		
		// There is a single "K_measureGroups" entry per cube, with no filtered variant.
		state.cacheKey = CacheKeyGenerator.getCacheKeyForXmlaMetadata(state.context, request.getDataSource(), request.getDataSourceItem(), null)
			+ "_measureGroups";
		
		TaskHandle task = new TaskHandle();
		
		state.datasetRequest = new XmlaSchemaDatasetRequest(request.getContext(), request.getDataSource(), "MDSCHEMA_MEASUREGROUPS", restrictions);
		
		task.setInternalTask(state.context.getTaskExecutor().execute(state.cacheKey, new TEUniqueOperationBlock()
		{
			public void invoke(TEUniqueOperationCompletionBlock finishCallback)
			{
				state.finishCallback = finishCallback;
				
				XmlaDataService.this.getCachedMetadataObject(state.cacheKey, state.skipCache, state.validatedSchemaVersion,
					new DataLayerGetCachedObjectSuccessBlock()
				{
					public void invoke(Object cachedObject)
					{
						if (cachedObject != null)
						{
							state.finishCallback.invoke(true, ((ArrayList<XmlaMeasureGroup>)cachedObject));
						}
						else
						{
							// This kind has no remote agent branch. Measure groups always come
							// from the provider's MDSCHEMA_MEASUREGROUPS dataset.
							state.provider.getSchemaDataset(state.context, state.datasetRequest, new DataLayerListSuccessBlock()
							{
								public void invoke(ArrayList list)
								{
									int size = list.size();
									// The list is built in state so the store callback below can
									// hand the finished list to finishCallback.
									state.result = new ArrayList<XmlaMeasureGroup>();

									for (int i = 0; i < size; i++)
									{
										HashMap values = (HashMap)list.get(i);
										state.result.add(XmlaUtils.loadXmlaMeasureGroup(values));
									}
									
									// Stored under the version validated from cube info, like the
									// other metadata lists.
									storeMetadataObjectInCache(state.skipCache, state.cacheKey, state.result, state.validatedSchemaVersion,
										new DataLayerSuccessBlock()
									{
										public void invoke()
										{
											state.finishCallback.invoke(true, state.result);
										}
									}, new DataLayerErrorBlock()
									{
										public void invoke(ReportPlusError e)
										{
											state.finishCallback.invoke(false, e);
										}
									});
								}
							}, new DataLayerErrorBlock()
							{
								public void invoke(ReportPlusError e)
								{
									state.finishCallback.invoke(false, e);
								}
							});
						}
					}
				}, new DataLayerErrorBlock()
				{
					public void invoke(ReportPlusError e)
					{
						state.finishCallback.invoke(false, e);
					}
				});
			}
		}, new ObjectBlock()
		{
			public void invoke(Object o)
			{
				state.handler.invoke(((ArrayList<XmlaMeasureGroup>)o));
			}
		}, new ObjectBlock()
		{
			public void invoke(Object e)
			{
				state.errorHandler.invoke(((ReportPlusError)e));
			}
		}));
		
		return task;
	}
	
	/**
	 * Same two phases as getDimensions. The second phase returns the levels of the hierarchy named
	 * in the request, or all levels when that name is null.
	 */
	@Override
	public TaskHandle getHierarchyLevels(IDataLayerContext context, XmlaEditorHierarchyLevelsRequest request, boolean skipCache,
			DataLayerXmlaLevelListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final XmlaEditorHierarchyLevelsRequest capturedRequest = request;
		final boolean capturedSkipCache = skipCache;
		final DataLayerXmlaLevelListSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;

		final TaskHandle capturedTask = new TaskHandle();
		
		capturedTask.setInternalTask(getCubeInfo(capturedContext, capturedRequest, false, new Action__1<XmlaCubeInfo>()
		{
			public void invoke(XmlaCubeInfo cubeInfo)
			{
				// The returned handle is moved to the levels task once the cube version is known.
				capturedTask.setInternalTask(XmlaDataService.this.getHierarchyLevels(capturedContext, capturedRequest,
					capturedSkipCache, cubeInfo.getLastSchemaUpdate(), capturedHandler, capturedErrorHandler));
			}
		}, capturedErrorHandler));
		
		return capturedTask;
	}
	
	private TaskHandle getHierarchyLevels(IDataLayerContext context, XmlaEditorHierarchyLevelsRequest request, boolean skipCache,
			Calendar validatedSchemaVersion, DataLayerXmlaLevelListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Takes the hierarchy filter out of the editor request and passes it to the general
		// overload.
		return getHierarchyLevels(context, request, request.getHierarchyUniqueName(), skipCache, validatedSchemaVersion,
			handler, errorHandler);
	}
	
	/**
	 * General form, also used by loadLevelsForHierarchies and by the level step of
	 * searchDimensionElements.
	 */
	private TaskHandle getHierarchyLevels(final IDataLayerContext context, final BaseXmlaEditorRequest request,
				final String hierarchyUniqueName, boolean skipCache, final Calendar validatedSchemaVersion,
				final DataLayerXmlaLevelListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final GetHierarchyLevelsState state = new GetHierarchyLevelsState();
		
		state.context = context;
		state.request = request;
		state.hierarchyUniqueName = hierarchyUniqueName;
		state.skipCache = skipCache;
		state.validatedSchemaVersion = validatedSchemaVersion;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		// Uses getLevelsCacheKey, so a full read can fill the single-hierarchy entries this lookup
		// reads.
		state.cacheKey = XmlaDataService.getLevelsCacheKey(state.context, state.request, state.hierarchyUniqueName);
		
		TaskHandle task = new TaskHandle();
		
		task.setInternalTask(state.context.getTaskExecutor().execute(state.cacheKey, new TEUniqueOperationBlock()
		{
			public void invoke(TEUniqueOperationCompletionBlock finishCallback)
			{
				state.finishCallback = finishCallback;
				
				XmlaDataService.this.getCachedMetadataObject(state.cacheKey, state.skipCache, state.validatedSchemaVersion,
					new DataLayerGetCachedObjectSuccessBlock()
				{
					public void invoke(Object cachedObject)
					{
						if (cachedObject != null)
						{
							state.finishCallback.invoke(true, ((ArrayList<XmlaHierarchyLevel>)cachedObject));
						}
						else
						{
							XmlaDataService.getHierarchyLevels1(state.context, state.request, state.hierarchyUniqueName,
								new DataLayerXmlaLevelListSuccessBlock()
							{
								public void invoke(ArrayList<XmlaHierarchyLevel> result)
								{
									state.result = result;
									
									// Stores through storeLevelsResultInCache, so a full read is
									// also split by hierarchy.
									XmlaDataService.this.storeLevelsResultInCache(state.skipCache, state.context, state.request,
										state.hierarchyUniqueName, state.result,
										state.validatedSchemaVersion, new DataLayerSuccessBlock()
									{
										public void invoke()
										{
											state.finishCallback.invoke(true, state.result);
										}
									}, new DataLayerErrorBlock()
									{
										public void invoke(ReportPlusError e)
										{
											state.finishCallback.invoke(false, e);
										}
									});
								}
							}, new DataLayerErrorBlock()
							{
								public void invoke(ReportPlusError e)
								{
									state.finishCallback.invoke(false, e);
								}
							});
						}
					}
				}, new DataLayerErrorBlock()
				{
					public void invoke(ReportPlusError e)
					{
						state.finishCallback.invoke(false, e);
					}
				});
			}
		}, new ObjectBlock()
		{
			public void invoke(Object o)
			{
				state.handler.invoke(((ArrayList<XmlaHierarchyLevel>)o));
			}
		}, new ObjectBlock()
		{
			public void invoke(Object e)
			{
				state.errorHandler.invoke(((ReportPlusError)e));
			}
		}));
		
		return task;
	}
	
	/**
	 * Picks the remote agent or the local provider. Only the local path applies
	 * hierarchyUniqueName as a restriction.
	 */
	private static TaskHandle getHierarchyLevels1(IDataLayerContext context, BaseXmlaEditorRequest request, String hierarchyUniqueName,
			final DataLayerXmlaLevelListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerXmlaLevelListSuccessBlock capturedHandler = handler;
		
		if (isRemoteAgentRequest(context, request)) {
			return context.getOnPremService().sendRequest(context, AgentRequest.getHierarchyLevels, request, new ObjectBlock() {
				public void invoke(Object responseJson) {
					capturedHandler.invoke(XmlaHierarchyLevel.listFromJson((ArrayList)responseJson));
				}
			}, errorHandler);
		} else {
			return XmlaDataService.getHierarchyLevels0(context, request, hierarchyUniqueName, capturedHandler, errorHandler);
		}
	}
	
	/**
	 * Reads MDSCHEMA_LEVELS for the request's catalog and cube, optionally restricted to one
	 * hierarchy.
	 */
	private static TaskHandle getHierarchyLevels0(IDataLayerContext context, BaseXmlaEditorRequest request, String hierarchyUniqueName,
			final DataLayerXmlaLevelListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerXmlaLevelListSuccessBlock capturedHandler = handler;
		
		IXmlaDataProvider provider = XmlaDataService.getProvider(context, request.getDataSource(), errorHandler);
		if (provider == null) {
			// getProvider has already reported the failure, so an empty handle is returned.
			return new TaskHandle();
		}
		
		HashMap restrictions = getRestrictions(request.getDataSource(), request.getDataSourceItem());
		
		// The new restriction map is changed only for this call.
		if (hierarchyUniqueName != null)
			restrictions.put("HIERARCHY_UNIQUE_NAME", hierarchyUniqueName);
		
		XmlaSchemaDatasetRequest datasetRequest = new XmlaSchemaDatasetRequest(request.getContext(),
				request.getDataSource(), "MDSCHEMA_LEVELS", restrictions);
		
		return provider.getSchemaDataset(context, datasetRequest, new DataLayerListSuccessBlock()
		{
			public void invoke(ArrayList list)
			{
				int size = list.size();
				ArrayList<XmlaHierarchyLevel> result = new ArrayList<XmlaHierarchyLevel>();

				for (int i = 0; i < size; i++)
				{
					HashMap values = (HashMap)list.get(i);
					// Every row becomes a level, in the row order of MDSCHEMA_LEVELS.
					result.add(XmlaUtils.loadXmlaLevel(values));
				}
				
				capturedHandler.invoke(result);
			}
		}, errorHandler);
	}
	
	/**
	 * For a base key K, all levels are stored under "K_levels" and a single hierarchy under
	 * "K_hierarchy:<name>_levels".
	 */
	private static String getLevelsCacheKey(IDataLayerContext context, BaseXmlaEditorRequest request, String hierarchyUniqueName)
	{
		return CacheKeyGenerator.getCacheKeyForXmlaMetadata(context, request.getDataSource(), request.getDataSourceItem(), null)
			+ (hierarchyUniqueName == null ? "" : "_hierarchy:" + hierarchyUniqueName)
			+ "_levels";
	}
	
	/**
	 * Works like storeHierarchiesResultInCache, but for levels. A full read (null hierarchy) is
	 * also split and stored under each hierarchy's own levels key.
	 */
	private void storeLevelsResultInCache(boolean skipCache, IDataLayerContext context, BaseXmlaEditorRequest request,
				String hierarchyUniqueName, ArrayList<XmlaHierarchyLevel> levels,
				Calendar validatedSchemaVersion, final DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final BaseXmlaEditorRequest capturedRequest = request;
		final String capturedHierarchyUniqueName = hierarchyUniqueName;
		final ArrayList<XmlaHierarchyLevel> capturedLevels = levels;
		final Calendar capturedValidatedSchemaVersion = validatedSchemaVersion;
		final DataLayerSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;

		// The test is repeated here so the per-hierarchy split is skipped as well as the main
		// write.
		if (skipCache)
		{
			capturedHandler.invoke();
		}
		else
		{
			// Rebuilt from the same three inputs the caller used, so it equals the key the lookup
			// read.
			String cacheKey = getLevelsCacheKey(capturedContext, capturedRequest, capturedHierarchyUniqueName);
			storeMetadataObjectInCache(skipCache, cacheKey, capturedLevels, capturedValidatedSchemaVersion, new DataLayerSuccessBlock()
			{
				public void invoke()
				{
					// Only a full read is split. A single-hierarchy result already sits under its
					// own key.
					if (capturedHierarchyUniqueName == null)
					{
						XmlaDataService.this.storeLevelsForAllHierarchiesInCache(capturedContext, capturedRequest,
							capturedLevels, capturedValidatedSchemaVersion, capturedHandler, capturedErrorHandler);
					}
					else
					{
						capturedHandler.invoke();
					}
				}
			}, capturedErrorHandler);
		}
	}
	
	/**
	 * Splits a full level list by hierarchy and stores each slice. An empty grouping finishes at
	 * once, which also keeps storeLevelsForHierarchiesInCache from indexing an empty list.
	 */
	private void storeLevelsForAllHierarchiesInCache(IDataLayerContext context, BaseXmlaEditorRequest request,
				ArrayList<XmlaHierarchyLevel> levels, Calendar validatedSchemaVersion,
				DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		HashMap levelsByHierarchy = getLevelsByHierarchy(levels);
		
		ArrayList<String> hierarchyUniqueNames = NativeDataLayerUtility.getCPDictionaryKeys(levelsByHierarchy);
		
		// A null or empty key list means there is nothing to split, so the handler runs
		// synchronously.
		if (hierarchyUniqueNames == null || hierarchyUniqueNames.size() == 0)
		{
			handler.invoke();
			return;
		}
		
		// Starts the sequential writes at index 0.
		storeLevelsForHierarchiesInCache(context, request, levelsByHierarchy, hierarchyUniqueNames,
			validatedSchemaVersion, 0, handler, errorHandler);
	}

	/**
	 * Stores the levels of one hierarchy per call, strictly in sequence. pos must index an
	 * existing entry of hierarchies.
	 */
	private void storeLevelsForHierarchiesInCache(IDataLayerContext context, BaseXmlaEditorRequest request,
			HashMap levelsByHierarchy, ArrayList<String> hierarchies, Calendar validatedSchemaVersion,
			int pos, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final StoreLevelsForHierarchiesState state = new StoreLevelsForHierarchiesState();
		
		state.context = context;
		state.request = request;
		state.levelsByHierarchy = levelsByHierarchy;
		state.hierarchies = hierarchies;
		state.validatedSchemaVersion = validatedSchemaVersion;
		state.pos = pos;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		// Throws if pos is out of range. The only caller starts at 0 after checking the list is
		// not empty.
		String hierarchyUniqueName = state.hierarchies.get(state.pos);
		Object levels = state.levelsByHierarchy.get(hierarchyUniqueName);
		String cacheKey = XmlaDataService.getLevelsCacheKey(state.context, state.request, hierarchyUniqueName);
		
		// false is passed because the caller has already decided to write.
		storeMetadataObjectInCache(false, cacheKey, levels, state.validatedSchemaVersion, new DataLayerSuccessBlock()
		{
			public void invoke()
			{
				// Example: with two hierarchies, the call at pos 0 stores the first and recurses.
				// The call at pos 1 stores the second, sees newPos 2 and runs the handler.
				int newPos = state.pos + 1;
				if (newPos >= state.hierarchies.size())
				{
					state.handler.invoke();
				}
				else
				{
					XmlaDataService.this.storeLevelsForHierarchiesInCache(state.context, state.request,
						state.levelsByHierarchy, state.hierarchies, state.validatedSchemaVersion,
						newPos, state.handler, state.errorHandler);
				}
			}
		}, state.errorHandler);
	}

	/**
	 * Groups levels by hierarchy unique name. Each hierarchy's list keeps the input order.
	 */
	private static HashMap getLevelsByHierarchy(ArrayList<XmlaHierarchyLevel> levels)
	{
		HashMap result = new HashMap();
		for (XmlaHierarchyLevel l : levels)
		{
			String hun = l.getHierarchyUniqueName();
			ArrayList<XmlaHierarchyLevel> hierarchyLevels = result.containsKey(hun) ? (ArrayList<XmlaHierarchyLevel>)result.get(hun) : null;
			if (hierarchyLevels == null)
			{
				hierarchyLevels = new ArrayList<XmlaHierarchyLevel>();
				result.put(hun, hierarchyLevels);
			}
			hierarchyLevels.add(l);
		}
		return result;
	}
	
	/**
	 * Same two phases as getDimensions: cube info first, then the path from dimension down to the
	 * requested element.
	 */
	@Override
	public TaskHandle getDimensionElementPath(IDataLayerContext context, XmlaEditorElementPathRequest request, boolean skipCache,
			DataLayerXmlaDimensionElementListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final XmlaEditorElementPathRequest capturedRequest = request;
		final boolean capturedSkipCache = skipCache;
		final DataLayerXmlaDimensionElementListSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;
		
		final TaskHandle capturedTask = new TaskHandle();
		
		capturedTask.setInternalTask(getCubeInfo(capturedContext, capturedRequest, false, new Action__1<XmlaCubeInfo>()
		{
			public void invoke(XmlaCubeInfo cubeInfo)
			{
				// The returned handle is moved to the path task once the cube version is known.
				capturedTask.setInternalTask(XmlaDataService.this.getDimensionElementPath(capturedContext, capturedRequest,
					capturedSkipCache, cubeInfo.getLastSchemaUpdate(), capturedHandler, capturedErrorHandler));
			}
		}, capturedErrorHandler));
		
		return capturedTask;
	}
	
	/**
	 * The path is dimension, hierarchy, element, and is built only when the element is a hierarchy
	 * level whose dimension is found. Otherwise the result holds the element alone. A hierarchy
	 * that is not found is left out.
	 */
	private TaskHandle getDimensionElementPath(IDataLayerContext context, XmlaEditorElementPathRequest request, boolean skipCache,
			Calendar validatedSchemaVersion, DataLayerXmlaDimensionElementListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final GetDimensionElementPathState state = new GetDimensionElementPathState();
		
		state.context = context;
		state.request = request;
		state.validatedSchemaVersion = validatedSchemaVersion;
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.task = new TaskHandle();
		
		state.result = new ArrayList<XmlaDimensionElement>();
		state.element = state.request.getDimensionElement();
		// Only a hierarchy level carries a hierarchy name. Any other element type leaves it null
		// and gets the one-element result.
		state.hierarchyUniqueName = state.element instanceof XmlaHierarchyLevel ? ((XmlaHierarchyLevel)state.element).getHierarchyUniqueName() : null;
		
		// Dimensions honour skipCache as given.
		state.task.addInternalTask(getDimensions(state.context, state.request, skipCache, state.validatedSchemaVersion,
			new DataLayerXmlaDimensionListSuccessBlock()
		{
			public void invoke(ArrayList<XmlaDimension> dimensions)
			{
				// Looked up by the element's dimension unique name among all dimensions of the
				// cube.
				XmlaDimension dimension = XmlaUtils.getDimension(dimensions, state.element.getDimensionUniqueName());
				
				if (dimension != null && state.hierarchyUniqueName != null)
				{
					// Example: a level L of hierarchy H in dimension D gives [D, H, L]. If H is
					// not among D's hierarchies, the result is [D, L].
					state.result.add(dimension);
					
					// Hierarchies are read through the cache here whatever skipCache says.
					state.task.addInternalTask(getHierarchies(state.context, state.request, state.element.getDimensionUniqueName(), false,
						state.validatedSchemaVersion, new DataLayerXmlaHierarchyListSuccessBlock()
					{
						public void invoke(ArrayList<XmlaHierarchy> hierarchies)
						{
							XmlaHierarchy hierarchy = XmlaUtils.getHierarchy(hierarchies, state.hierarchyUniqueName);
							if (hierarchy != null)
								state.result.add(hierarchy);
							
							state.result.add(state.element);
							
							state.handler.invoke(state.result);
						}
					}, state.errorHandler));
				}
				else
				{
					// Also reached when the dimension is not found, even for a hierarchy level, so
					// the result is [element].
					state.result.add(state.element);
					state.handler.invoke(state.result);
				}
			}
		}, state.errorHandler));
		
		return state.task;
	}
	
	/**
	 * Case-insensitive substring match on the caption. For example, the search term "sales"
	 * matches the caption "Total Sales".
	 */
	private static boolean matchesSearchTerm(XmlaDimensionElement e, String searchTerm)
	{
		return NativeDataLayerUtility.stringIndexOf(StringHelper.toLowerCaseInvariant(e.getCaption()),
			StringHelper.toLowerCaseInvariant(searchTerm)) >= 0;
	}
	
	private static boolean canExpand(XmlaHierarchy h)
	{
		// searchDimensionElements uses this to keep a level match under a hierarchy whose own
		// caption does not match.
		return DashboardModelUtils.isUserDefinedHierarchy(h);
	}
	
	/**
	 * Same two phases as getDimensions: cube info first, then a search across levels, hierarchies,
	 * dimensions and sets.
	 */
	@Override
	public TaskHandle searchDimensionElements(IDataLayerContext context, XmlaEditorSearchRequest request, boolean skipCache,
			DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final XmlaEditorSearchRequest capturedRequest = request;
		final boolean capturedSkipCache = skipCache;
		final DataLayerObjectSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;
		
		final TaskHandle capturedTask = new TaskHandle();
		
		capturedTask.setInternalTask(getCubeInfo(capturedContext, capturedRequest, false, new Action__1<XmlaCubeInfo>()
		{
			public void invoke(XmlaCubeInfo cubeInfo)
			{
				// The returned handle is moved to the search task once the cube version is known.
				capturedTask.setInternalTask(XmlaDataService.this.searchDimensionElements(capturedContext, capturedRequest,
					capturedSkipCache, cubeInfo.getLastSchemaUpdate(), capturedHandler, capturedErrorHandler));
			}
		}, capturedErrorHandler));
		
		return capturedTask;
	}
	
	/**
	 * The result is a map keyed by the unique names of every matched element and of the dimensions
	 * and hierarchies above it. Callers should read only the keys.
	 */
	private TaskHandle searchDimensionElements(IDataLayerContext context, XmlaEditorSearchRequest request, boolean skipCache,
			Calendar validatedSchemaVersion, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final SearchDimensionElementsState state = new SearchDimensionElementsState();
		
		state.context = context;
		state.request = request;
		state.skipCache = skipCache;
		state.validatedSchemaVersion = validatedSchemaVersion;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		// The map is used as a set of unique names. Duplicate puts from different steps collapse
		// into one key.
		state.result = new HashMap();
		state.task = new TaskHandle();
		// Every put uses this one token, so only the keys carry information.
		state.token = "";
		// Filled with one step per kind of element, in the order the steps must run.
		state.requests = new ArrayList();

		state.searchTerm = state.request.getSearchTerm();
		
		// Levels are searched only when the request asks to show levels.
		if (state.request.getShowLevels())
		{
			state.requests.add(new XmlaSearchRequest(new DataLayerAsyncRequestBlock()
			{
				public void invoke(Object param, DataLayerObjectSuccessBlock h, DataLayerErrorBlock eh)
				{
					// Every request stores its completion block in the single field state.h. That
					// is only sound because runAllRequests starts the next request after the
					// previous one has completed.
					state.h = h;
					
					// A full read of all levels at once. When the cache is on, it also fills the
					// per-hierarchy level entries through storeLevelsResultInCache.
					state.task.addInternalTask(getHierarchyLevels(state.context, state.request, null /* all hierarchies */, state.skipCache,
						state.validatedSchemaVersion, new DataLayerXmlaLevelListSuccessBlock()
					{
						public void invoke(ArrayList<XmlaHierarchyLevel> allLevels)
						{
							int levelCount = allLevels.size();
							for (int i = 0; i < levelCount; i++)
							{
								XmlaHierarchyLevel l = allLevels.get(i);
								if (matchesSearchTerm(l, state.searchTerm))
								{
									// A matching level adds three keys: its hierarchy, its
									// dimension and itself.
									state.result.put(l.getHierarchyUniqueName(), state.token);
									state.result.put(l.getDimensionUniqueName(), state.token);
									state.result.put(l.getUniqueName(), state.token);
								}
							}

							// Completes this step with null. The search gathers its output in
							// state.result instead.
							state.h.invoke(null);
						}
					}, eh));
				}
			}));
		}
		
		// Requests run strictly one after another through runAllRequests. Levels come first, then
		// hierarchies, dimensions and sets. This order matters: the hierarchy step below can
		// remove keys that the level step added.
		state.requests.add(new XmlaSearchRequest(new DataLayerAsyncRequestBlock()
		{
			public void invoke(Object param, DataLayerObjectSuccessBlock h, DataLayerErrorBlock eh)
			{
				state.h = h;
				
				// Reads all hierarchies. When the cache is on, this also fills the per-dimension
				// hierarchy entries.
				state.task.addInternalTask(getHierarchies(state.context, state.request, null /* all dimensions */, state.skipCache,
					state.validatedSchemaVersion, new DataLayerXmlaHierarchyListSuccessBlock()
				{
					public void invoke(ArrayList<XmlaHierarchy> allHierarchies)
					{
						int hierarchyCount = allHierarchies.size();
						for (int i = 0; i < hierarchyCount; i++)
						{
							XmlaHierarchy hierarchy = allHierarchies.get(i);
							// A matching hierarchy adds itself and its dimension. A non-matching
							// hierarchy that is not user-defined loses any key that a level match
							// put in earlier. Its dimension key from that level match stays.
							if (matchesSearchTerm(hierarchy, state.searchTerm))
							{
								state.result.put(hierarchy.getDimensionUniqueName(), state.token);
								state.result.put(hierarchy.getUniqueName(), state.token);
							}
							else if (!canExpand(hierarchy) && NativeDictionaryUtility.containsKey(state.result, hierarchy.getUniqueName()))
							{
								// Example: with the term "year", a level [Date].[Calendar].[Year]
								// first adds [Date].[Calendar], [Date] and the level. If the
								// caption of [Date].[Calendar] lacks "year" and that hierarchy is
								// not user-defined, only the [Date].[Calendar] key is removed
								// here.
								state.result.remove(hierarchy.getUniqueName());
							}
						}
						
						// Completes the hierarchy step, so runAllRequests moves on to the
						// dimensions.
						state.h.invoke(null);
					}
				}, eh));
			}
		}));
		
		state.requests.add(new XmlaSearchRequest(new DataLayerAsyncRequestBlock()
		{
			public void invoke(Object param, DataLayerObjectSuccessBlock h, DataLayerErrorBlock eh)
			{
				state.h = h;
				
				// Always runs, whatever showLevels and showSets say.
				state.task.addInternalTask(getDimensions(state.context, state.request, state.skipCache,
					state.validatedSchemaVersion, new DataLayerXmlaDimensionListSuccessBlock()
				{
					public void invoke(ArrayList<XmlaDimension> allDimensions)
					{
						int dimensionCount = allDimensions.size();
						for (int i = 0; i < dimensionCount; i++)
						{
							XmlaDimension d = allDimensions.get(i);
							
							// A matching dimension adds only its own key.
							if (matchesSearchTerm(d, state.searchTerm))
								state.result.put(d.getUniqueName(), state.token);
						}
						
						state.h.invoke(null);
					}
				}, eh));
			}
		}));
		
		// Sets are searched only when the request asks to show sets, and they come last.
		if (state.request.getShowSets())
		{
			state.requests.add(new XmlaSearchRequest(new DataLayerAsyncRequestBlock()
			{
				public void invoke(Object param, DataLayerObjectSuccessBlock h, DataLayerErrorBlock eh)
				{
					state.h = h;
					
					// Goes through getSets with a null dimension, so it also reads hierarchies and
					// the shared "_allsets" entry.
					state.task.addInternalTask(getSets(state.context, state.request, null /* all dimensions */,
						state.skipCache, state.validatedSchemaVersion, new DataLayerXmlaSetListSuccessBlock()
					{
						public void invoke(ArrayList<XmlaSet> allSets)
						{
							int setCount = allSets.size();
							for (int i = 0; i < setCount; i++)
							{
								XmlaSet s = allSets.get(i);
								if (matchesSearchTerm(s, state.searchTerm))
								{
									// A matching set adds its dimension key and its own key.
									state.result.put(s.getDimensionUniqueName(), state.token);
									state.result.put(s.getUniqueName(), state.token);
								}
							}
							
							state.h.invoke(null);
						}
					}, eh));
				}
			}));
		}
		
		// The request chain starts through executeAsync, so state.task is returned before any
		// request has run, and sub-tasks are added to it later.
		state.context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{
			public void invoke()
			{
				// Starts at index 0. The handler gets the map only after the last step has
				// completed.
				runAllRequests(state.requests, 0, new DataLayerBlock()
				{
					public void invoke()
					{
						// The whole map is handed over. Callers read its keys.
						state.handler.invoke(state.result);
					}
				}, state.errorHandler);
			}
		}, state.errorHandler);
		
		return state.task;
	}
	
	/**
	 * Runs requests[pos] and moves on to pos + 1 from inside its completion block. The list must
	 * hold at least one request; searchDimensionElements always adds the hierarchy and dimension
	 * steps. The first error stops the chain and skips the rest.
	 */
	private static void runAllRequests(ArrayList requests, int pos, final DataLayerBlock handler, DataLayerErrorBlock errorHandler)
	{
		final ArrayList capturedRequests = requests;
		final int capturedPos = pos;
		final DataLayerBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;
		
		// The cast holds because searchDimensionElements adds only XmlaSearchRequest objects. get
		// throws if pos is out of range.
		XmlaSearchRequest request = (XmlaSearchRequest)capturedRequests.get(capturedPos);
		request.execute(null, new DataLayerBlock()
		{
			public void invoke()
			{
				// Example: with four steps, the step at pos 3 completes with newPos 4 and runs the
				// final handler.
				int newPos = capturedPos + 1;
				
				if (newPos >= capturedRequests.size())
				{
					capturedHandler.invoke();
				}
				else
				{
					XmlaDataService.runAllRequests(capturedRequests, newPos, capturedHandler, capturedErrorHandler);
				}
			}
		}, capturedErrorHandler);
	}
	
	/**
	 * Finds the key hierarchy of a single dimension and caches it under
	 * "_dimension:<name>_keyHierarchy". A null dimension name is reported as an error.
	 */
	private TaskHandle getKeyHierarchy(IDataLayerContext context, BaseXmlaEditorRequest request, boolean skipCache,
			String dimensionUniqueName, Calendar validatedSchemaVersion,
			DataLayerStringSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final GetKeyHierarchyState state = new GetKeyHierarchyState();
		
		state.context = context;
		state.skipCache = skipCache;
		state.validatedSchemaVersion = validatedSchemaVersion;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		// The provider is resolved before the cache is read, so a data source without an XMLA
		// provider fails even when a key hierarchy is cached.
		state.provider = XmlaDataService.getProvider(state.context, request.getDataSource(), state.errorHandler);
		if (state.provider == null) return new TaskHandle();
		
		HashMap restrictions = XmlaDataService.getRestrictions(request.getDataSource(), request.getDataSourceItem());
		
		if (dimensionUniqueName != null)
			restrictions.put("DIMENSION_UNIQUE_NAME", dimensionUniqueName);
		else
		{
			state.errorHandler.invoke(new ReportPlusError("DimensionUniqueName is mandatory"));
			return new TaskHandle();
		}

		// Both restrictions are sent as strings. They narrow the MDSCHEMA_HIERARCHIES rows that
		// the loop below chooses from.
		restrictions.put("HIERARCHY_ORIGIN", "4");
		restrictions.put("HIERARCHY_VISIBILITY", "3");
		
		// Example: dimension [Date] gives "K_dimension:[Date]_keyHierarchy".
		state.cacheKey = CacheKeyGenerator.getCacheKeyForXmlaMetadata(state.context, request.getDataSource(), request.getDataSourceItem(), null)
			+ "_dimension:" + dimensionUniqueName + "_keyHierarchy";
		
		TaskHandle task = new TaskHandle();
		
		state.datasetRequest = new XmlaSchemaDatasetRequest(request.getContext(), request.getDataSource(), "MDSCHEMA_HIERARCHIES", restrictions);
		
		task.setInternalTask(state.context.getTaskExecutor().execute(state.cacheKey, new TEUniqueOperationBlock()
		{
			public void invoke(TEUniqueOperationCompletionBlock finishCallback)
			{
				state.finishCallback = finishCallback;
				
				XmlaDataService.this.getCachedMetadataObject(state.cacheKey, state.skipCache, state.validatedSchemaVersion,
					new DataLayerGetCachedObjectSuccessBlock()
				{
					public void invoke(Object cachedObject)
					{
						// A cached null cannot be told apart from a miss. A dimension whose key
						// hierarchy came out null is therefore fetched again on every call.
						if (cachedObject != null)
						{
							state.finishCallback.invoke(true, ((String)cachedObject));
						}
						else
						{
							state.provider.getSchemaDataset(state.context, state.datasetRequest, new DataLayerListSuccessBlock()
							{
								public void invoke(ArrayList list)
								{
									int size = list.size();
									
									// Reset before the scan so no value from an earlier run can
									// leak in.
									state.keyHierarchy = null;
									String lastHierarchy = null;
									// The first row whose HIERARCHY_ORIGIN is 6 wins. Otherwise
									// the last row that has a name is used, and the result is null
									// when no row has one. A missing HIERARCHY_ORIGIN reads as 0.
									for (int i = 0; i < size; i++)
									{
										HashMap values = (HashMap)list.get(i);
										
										String hierarchyUniqueName = values.containsKey("HIERARCHY_UNIQUE_NAME") ? ((String)values.get("HIERARCHY_UNIQUE_NAME")) : null;
										if (hierarchyUniqueName != null)
										{
											lastHierarchy = hierarchyUniqueName;
											
											// Example: rows A (origin 1), B (origin 6), C give B.
											// Rows A and C, with no origin 6, give C.
											int origin = values.containsKey("HIERARCHY_ORIGIN") ? NativeDataLayerUtility.toInt(values.get("HIERARCHY_ORIGIN"), 0) : 0;
											if (origin == 6)
											{
												state.keyHierarchy = hierarchyUniqueName;
												break;
											}
										}
									}
									
									// fall back to the last hierarchy found
									if (state.keyHierarchy == null)
										state.keyHierarchy = lastHierarchy;
									
									// A null key hierarchy is stored too, and finishes the
									// operation as a null string.
									storeMetadataObjectInCache(state.skipCache, state.cacheKey, state.keyHierarchy, state.validatedSchemaVersion,
										new DataLayerSuccessBlock()
									{
										public void invoke()
										{
											state.finishCallback.invoke(true, state.keyHierarchy);
										}
									}, new DataLayerErrorBlock()
									{
										public void invoke(ReportPlusError e)
										{
											state.finishCallback.invoke(false, e);
										}
									});
								}
							}, new DataLayerErrorBlock()
							{
								public void invoke(ReportPlusError e)
								{
									state.finishCallback.invoke(false, e);
								}
							});
						}
					}
				}, new DataLayerErrorBlock()
				{
					public void invoke(ReportPlusError e)
					{
						state.finishCallback.invoke(false, e);
					}
				});
			}
		}, new ObjectBlock()
		{
			public void invoke(Object o)
			{
				state.handler.invoke(((String)o));
			}
		}, new ObjectBlock()
		{
			public void invoke(Object e)
			{
				state.errorHandler.invoke(((ReportPlusError)e));
			}
		}));
		
		return task;
	}
	
	/**
	 * Builds the tabular cache key from the data source, the data spec, its data source item and
	 * the max cell count. getData2 then does the lookup and the fetch.
	 */
	@Override
	public TaskHandle getData(IDataLayerContext context, final XmlaDataServiceDataRequest request,
			DataLayerWidgetSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final GetDataState state = new GetDataState();
		
		state.context = context;
		state.request = request;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		state.task = new TaskHandle();
		
		// Key generation is asynchronous. The returned handle is linked to getData2's task only
		// once the key arrives.
		CacheKeyGenerator.getCacheKey(state.context, state.request.getRequestContext(), state.request.getDataSource(), state.request.getDataSpec().getDataSourceItem(),
			state.request.getDataSpec(), state.request.getMaxCells(), true, true, new DataLayerStringSuccessBlock()
		{
			public void invoke(String cacheKey)
			{
				// Runs inside the key callback, after getData has already returned state.task.
				state.task.setInternalTask(XmlaDataService.this.getData2(state.request, cacheKey, state.context, state.handler, state.errorHandler));
			}
		}, state.errorHandler);
		
		return state.task;
	}
		
	/**
	 * The cache lookup runs first. Only on a miss does the unique operation query the server and
	 * store the table in the tabular cache before finishing. A failed store fails the request even
	 * though data was fetched.
	 */
	private TaskHandle getData2(final XmlaDataServiceDataRequest request, final String cacheKey, final IDataLayerContext context,
			final DataLayerWidgetSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final XmlaDataServiceDataRequest capturedRequest = request;

		final String capturedCacheKey = cacheKey;
		
		final IDataLayerContext capturedContext = context;
		
		final DataLayerWidgetSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;
		
		// TaskExecutionUtility.execute takes four blocks: a cache lookup, the fetch that runs as a
		// unique operation, a result block told whether this caller owns the result, and an error
		// block.
		return TaskExecutionUtility.getInstance().execute(capturedContext.getTaskExecutor(), capturedCacheKey,
			new Action__2<Action__1<Object>, Boolean>()
		{
			// The lookup receives a flag that says whether it runs inside the unique operation. It
			// reports a table, null for a miss, or an error object, all through the same callback.
			public void invoke(final Action__1<Object> cacheCallback, final Boolean runningUniqueOperation)
			{
				final Action__1<Object> capturedCacheCallback = cacheCallback;
				final boolean capturedRunningUniqueOperation = runningUniqueOperation;
				
				getCachedTabularData(capturedCacheKey, capturedRequest.getCacheSettings(), capturedContext,
					new DataLayerCachedTabularDataSuccessBlock()
				{
					public void invoke(IDataTable cachedTabularData)
					{
						if (cachedTabularData != null)
						{
							// Marks the request's execution info as served from the data cache.
							capturedRequest.getRequestContext().getExecutionInfo().setDataCacheHit(true);
							
							// Counts cache hits that happen while the unique operation is running,
							// as opposed to hits at the first lookup.
							if (capturedRunningUniqueOperation)
								capturedRequest.getRequestContext().getExecutionInfo().addMetric("XmlaData_cacheHitInUniqueOperation", 1.0);
						}
						
						capturedCacheCallback.invoke(cachedTabularData);
					}
				}, new DataLayerErrorBlock()
				{
					public void invoke(ReportPlusError e)
					{
						// The error goes through the same callback as a table.
						capturedCacheCallback.invoke(e);
					}
				});
			}
		},
		new TEUniqueOperationBlock()
		{
			public void invoke(final TEUniqueOperationCompletionBlock finishCallback)
			{
				final TEUniqueOperationCompletionBlock capturedFinishCallback = finishCallback;

				XmlaDataService.this.getData1(capturedContext, capturedRequest, new DataLayerWidgetSuccessBlock()
				{
					public void invoke(final IDataTableResult result)
					{
						final IDataTableResult capturedResult = result;
						
						// The table is cached before finishing, so later lookups under this key
						// can hit. A failed write fails the request.
						addTabularCacheData(capturedContext, capturedCacheKey, capturedResult.getTable(),
							new DataLayerSuccessBlock()
						{
							public void invoke()
							{
								// Only the table is passed on. The result block builds a new
								// DataTableResult from the request's widget id and max cells, so
								// other fields of the fetched result are not handed on.
								capturedFinishCallback.invoke(true, capturedResult.getTable());
							}
						}, new DataLayerErrorBlock()
						{
							public void invoke(ReportPlusError e)
							{
								capturedFinishCallback.invoke(false, e);
							}
						});
					}
				}, new DataLayerErrorBlock()
				{
					public void invoke(ReportPlusError e)
					{
						capturedFinishCallback.invoke(false, e);
					}
				});
			}
		},
		new Action__2<Object, Boolean>()
		{
			public void invoke(Object o, Boolean ownsResult)
			{
				// Only the caller that owns the result gets the table object itself. Every other
				// caller works on a copy.
				IDataTable dt = ownsResult ? ((IDataTable)o) : ClientDataTable.copy((IDataTable)o);

				// Wraps the table for the widget named in the request, with the request's max cell
				// count.
				capturedHandler.invoke(new DataTableResult(capturedRequest.getWidgetId(), dt, capturedRequest.getMaxCells()));
			}
		}, new ObjectBlock()
		{
			public void invoke(Object e)
			{
				capturedErrorHandler.invoke(((ReportPlusError)e));
			}
		});
	}
	
	private static void getCachedTabularData(String cacheKey, RequestCacheSettings cacheSettings, IDataLayerContext context,
			DataLayerCachedTabularDataSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Either skip flag turns the lookup into a miss. The fresh result is still written to the
		// cache afterwards.
		if (cacheSettings.getSkipCache() || cacheSettings.getSkipDataCache())
		{
			// A miss is reported synchronously, without touching the cache.
			handler.invoke(null);
		}
		else
		{
			// notOlderThan comes from the request's cache settings and goes to the tabular cache
			// lookup.
			context.getCache().getTabularDataCache().getCachedTabularData(cacheKey, cacheSettings.getNotOlderThan(),
				handler, errorHandler);
		}
	}

	private static void addTabularCacheData(IDataLayerContext context, String cacheKey, IDataTable table,
			DataLayerSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
	{
		// Stores under the same key that getCachedTabularData reads. Success and failure go to the
		// given blocks.
		context.getCache().getTabularDataCache().addData(cacheKey, table, successHandler, errorHandler);
	}
	
	/**
	 * A remote agent answers with the widget result as a JSON map. Every other request runs the
	 * query locally.
	 */
	private TaskHandle getData1(final IDataLayerContext context, final XmlaDataServiceDataRequest request,
			final DataLayerWidgetSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerWidgetSuccessBlock capturedHandler = handler;
		
		// The decision uses the widget request, not the XMLA data request itself.
		if (DataLayerService.isRemoteAgentRequest(context, request.getWidgetRequest())) {
			return context.getOnPremService().sendRequest(context, AgentRequest.getDataForWidget, request.getWidgetRequest(), new ObjectBlock() {
				public void invoke(Object responseJson) {
					// The agent's JSON map is turned into a DataTableResult. getData2 keeps only
					// its table.
					capturedHandler.invoke(new DataTableResult((HashMap)responseJson));
				}
			}, errorHandler);
		} else {
			return XmlaDataService.this.getData0(context, request, capturedHandler, errorHandler);
		}
	}	
	
	private TaskHandle getData0(final IDataLayerContext context, final XmlaDataServiceDataRequest request,
			final DataLayerWidgetSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final XmlaDataServiceDataRequest capturedRequest = request;
		final DataLayerWidgetSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;
		
		// Returned at once. The metadata load and the query are added to it as they start.
		final TaskHandle capturedTask = new TaskHandle();
		
		// A new XmlaDataRequest is built for the provider from the widget id, data source, data
		// spec and cache settings.
		final XmlaDataRequest capturedXmlaRequest = new XmlaDataRequest(capturedRequest.getRequestContext(),
			capturedRequest.getWidgetId(), capturedRequest.getDataSource(), capturedRequest.getDataSpec(), capturedRequest.getCacheSettings());
		
		// Attached to the request and filled by loadMetadata before executeQuery is called with
		// that request.
		final XmlaMetadata metadata = new XmlaMetadata();
		capturedXmlaRequest.setMetadata(metadata);
		
		capturedTask.addInternalTask(loadMetadata(capturedContext, capturedRequest, metadata,
			new DataLayerSuccessBlock()
		{
			public void invoke()
			{
				// The ExecuteQuery metric starts only after metadata is loaded, so it covers the
				// query alone.
				final long capturedStartTime = NativeDataLayerUtility.getCurrentTime();
				
				// The query runs through the data provider that the request names.
				capturedTask.addInternalTask(capturedRequest.getDataProvider().executeQuery(capturedContext, capturedXmlaRequest,
					new DataLayerDataTableSuccessBlock()
				{
					public void invoke(IDataTable data)
					{
						capturedRequest.getRequestContext().getExecutionInfo().addMetric("ExecuteQuery",
							NativeDataLayerUtility.getElapsedMilliseconds(capturedStartTime));
						
						// post-processing: remove grand totals / hidden columns if needed
						// and calculate post-calculated measures if any
						
						data = XmlaDataService.dataPostProcessing(capturedContext, capturedRequest, data, capturedErrorHandler);
						// A null table means post-processing failed. calculateMeasures was given
						// the error handler, so the success handler must not run here.
						if (data == null) return;

						// Example: 4 columns with max cells 1000 pass 1000 to truncateIfNeeded.
						// With 0 columns, 0 is passed whatever the max cell count is.
						int colCount = data.getColumnCount();
						
						// With no columns, the cell limit is forced to 0. A missing max cells
						// value also unwraps to 0.
						int maxCells = colCount == 0 ? 0 : NativeDataLayerUtility.unwrapInt(capturedRequest.getMaxCells(), 0);
						int maxRowsByMaxCells = colCount == 0 ? 0 : maxCells / colCount;
						data.truncateIfNeeded(maxCells);
						
						// The result carries the requested max cell count, not the value that was
						// passed to truncateIfNeeded.
						DataTableResult result = new DataTableResult(capturedRequest.getWidgetId(), data, capturedRequest.getMaxCells());
						
						capturedHandler.invoke(result);
					}
				}, capturedErrorHandler));
			}
		}, capturedErrorHandler));

		return capturedTask;
	}
	
	/**
	 * Post-calculated measures are computed first, while every column is still in the table.
	 * Hidden columns and grand totals are removed afterwards.
	 */
	private static IDataTable dataPostProcessing(IDataLayerContext context, XmlaDataServiceDataRequest request, IDataTable data,
			DataLayerErrorBlock errorHandler)
	{
		// Calculated only when the data spec has post-calculated measures.
		if (DashboardModelUtils.hasPostCalculatedMeasures(request.getDataSpec()))
		{
			data = XmlaUtils.calculateMeasures(context, request.getDataSpec(), data, errorHandler);
			// A null table means calculateMeasures failed and has already reported the error, so
			// processing stops here.
			if (data == null) return null;
		}

		// The removal runs when grand totals are hidden or the spec has hidden columns. The second
		// argument tells removeHiddenColumns whether grand totals go too.
		if (!request.getDataSpec().getShowGrandTotals() || XmlaUtils.hasHiddenColumns(request.getDataSpec()))
		{
			data = XmlaUtils.removeHiddenColumns(data, !request.getDataSpec().getShowGrandTotals());
		}
		
		return data;
	}
	
	/**
	 * Serves quick filter values. It looks in the context's quick filter cache under a generated
	 * key and, on a miss, fetches and stores the values before answering.
	 */
	@Override
	public TaskHandle getFieldData(IDataLayerContext context, final XmlaDataServiceFieldDataRequest request,
			final DataLayerQuickFilterSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final XmlaDataServiceFieldDataRequest capturedRequest = request;
		final DataLayerQuickFilterSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;

		// skipCache skips both the quick filter key generation and the cache read. Nothing is
		// written back in that case.
		if (capturedRequest.getCacheSettings().getSkipCache())
		{
			// No cache key is built and nothing is read or written. The fetch handle is returned
			// directly.
			return getFieldDataInternal(capturedContext, capturedRequest, capturedHandler, capturedErrorHandler);
		}
		else
		{
			// Returned before the key exists. The fetch task is attached to it only on a cache
			// miss.
			final TaskHandle capturedTask = new TaskHandle();

			CacheKeyGenerator.getXmlaQuickFilterCacheKey(capturedContext, capturedRequest,
				new DataLayerStringSuccessBlock()
			{
				public void invoke(final String cacheKey)
				{
					final String capturedCacheKey = cacheKey;
					
					// notOlderThan from the request's cache settings limits how old a cached entry
					// may be.
					capturedContext.getCache().getQuickFilterCache().getCachedValues(capturedCacheKey,
						capturedRequest.getCacheSettings().getNotOlderThan(),
						new DataLayerQuickFilterSuccessBlock()
					{
						public void invoke(ValuesResult cachedValues)
						{
							// On a miss, the new values are stored before the handler runs. A
							// failed store goes to the error handler instead of the handler.
							if (cachedValues == null)
							{
								capturedTask.setInternalTask(XmlaDataService.this.getFieldDataInternal(capturedContext,
										capturedRequest, new DataLayerQuickFilterSuccessBlock()
								{
									public void invoke(final ValuesResult fv)
									{
										final ValuesResult capturedFv = fv;
										
										capturedContext.getCache().getQuickFilterCache().addValues(capturedCacheKey, capturedFv,
											new DataLayerSuccessBlock()
										{
											public void invoke()
											{
												capturedHandler.invoke(capturedFv);
											}
										}, capturedErrorHandler);
									}
								}, capturedErrorHandler));
							}
							else
							{
								// A hit answers at once, and the cache is not written.
								capturedHandler.invoke(cachedValues);
							}
						}
					}, capturedErrorHandler);
				}
			}, capturedErrorHandler);

			return capturedTask;
		}
	}
	
	private TaskHandle getFieldDataInternal(final IDataLayerContext context, final XmlaDataServiceFieldDataRequest request,
			final DataLayerQuickFilterSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final XmlaDataServiceFieldDataRequest capturedRequest = request;
		final DataLayerQuickFilterSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;

		// The decision uses the original request, which is also what the agent receives.
		if (isRemoteAgentRequest(capturedContext, capturedRequest.getOriginalRequest())) {
			return capturedContext.getOnPremService().sendRequest(capturedContext, AgentRequest.filtersQuick, capturedRequest.getOriginalRequest(),
				new ObjectBlock() {
					public void invoke(Object responseJson) {
						capturedHandler.invoke(new ValuesResult((HashMap)responseJson));
					}
				}, capturedErrorHandler);
		} else {
			// A new provider request is built, and the search term, expand target, XMLA element,
			// selected-value flag and row limit are copied onto it.
			final XmlaFieldDataRequest capturedXmlaRequest = new XmlaFieldDataRequest(capturedRequest.getRequestContext(),
				capturedRequest.getWidgetId(), capturedRequest.getDataSource(), capturedRequest.getDataSpec(), capturedRequest.getCacheSettings());
			
			capturedXmlaRequest.setSearchTerm(capturedRequest.getSearchTerm());
			capturedXmlaRequest.setUniqueNameToExpand(capturedRequest.getUniqueNameToExpand());
			capturedXmlaRequest.setXmlaElement(capturedRequest.getXmlaElement());
			capturedXmlaRequest.setReturnSelectedValues(capturedRequest.getReturnSelectedValues());
			capturedXmlaRequest.setMaxRows(capturedRequest.getMaxRows());
					
			final XmlaMetadata metadata = new XmlaMetadata();
			// Attached to the provider request and filled by loadMetadata before
			// executeFilterQuery runs.
			capturedXmlaRequest.setMetadata(metadata);
			
			final TaskHandle capturedTask = new TaskHandle();
			
			// The filter query starts only after metadata is loaded, and both handles are added to
			// capturedTask so a cancel reaches the step that is running.
			TaskHandle metadataTask = loadMetadata(capturedContext, capturedRequest, metadata, new DataLayerSuccessBlock()
			{
				public void invoke()
				{
					// Started only after metadata has loaded, inside the metadata callback.
					TaskHandle dataTask = capturedRequest.getDataProvider().executeFilterQuery(capturedContext, capturedXmlaRequest,
						new DataLayerDataTableSuccessBlock()
					{
						public void invoke(IDataTable data)
						{
							// The hierarchy used for level and path data is the one that the
							// field's XMLA element belongs to.
							capturedHandler.invoke(XmlaDataService.getQuickFilterValuesResult(data, capturedXmlaRequest.getMetadata(),
									XmlaUtils.getHierarchyForDimensionElement(capturedXmlaRequest.getXmlaElement())));
						}
					}, capturedErrorHandler);
					
					capturedTask.addInternalTask(dataTask);
				}
			}, capturedErrorHandler);

			// Added after loadMetadata returns, so the handle holds the metadata task and, once
			// started, the query task.
			capturedTask.addInternalTask(metadataTask);
			
			return capturedTask;
		}
	}
	
	/**
	 * Serves global filter values, with the same lookup-then-fetch pattern as getFieldData,
	 * through the global filter cache.
	 */
	@Override
	public TaskHandle getGlobalFilterData(IDataLayerContext context, XmlaDataServiceGlobalFilterDataRequest request,
			DataLayerGlobalFilterSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final XmlaDataServiceGlobalFilterDataRequest capturedRequest = request;
		final DataLayerGlobalFilterSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;

		// Same cache flow as getFieldData, but through the global filter cache.
		if (capturedRequest.getCacheSettings().getSkipCache())
		{
			return getGlobalFilterDataInternal(capturedContext, capturedRequest, capturedHandler, capturedErrorHandler);
		}
		else
		{
			final TaskHandle capturedTask = new TaskHandle();

			// The key comes from the global filter request. Quick filter and global filter entries
			// are generated separately.
			CacheKeyGenerator.getXmlaGlobalFilterCacheKey(capturedContext, capturedRequest,
				new DataLayerStringSuccessBlock()
			{
				public void invoke(final String cacheKey)
				{
					final String capturedCacheKey = cacheKey;

					capturedContext.getCache().getGlobalFilterCache().getCachedValues(capturedCacheKey,
						capturedRequest.getCacheSettings().getNotOlderThan(),
						new DataLayerGlobalFilterSuccessBlock()
					{
						public void invoke(GlobalFilterValuesResult cachedValues)
						{
							if (cachedValues == null)
							{
								// On a miss, the fetch task is attached to the handle that was
								// already returned.
								capturedTask.setInternalTask(XmlaDataService.this.getGlobalFilterDataInternal(capturedContext,
										capturedRequest, new DataLayerGlobalFilterSuccessBlock()
								{
									public void invoke(final GlobalFilterValuesResult gfv)
									{
										final GlobalFilterValuesResult capturedGfv = gfv;

										capturedContext.getCache().getGlobalFilterCache().addValues(capturedCacheKey, capturedGfv,
											new DataLayerSuccessBlock()
										{
											public void invoke()
											{
												capturedHandler.invoke(capturedGfv);
											}
										}, capturedErrorHandler);
									}
								}, capturedErrorHandler));
							}
							else
							{
								capturedHandler.invoke(cachedValues);
							}
						}
					}, capturedErrorHandler);
				}
			}, capturedErrorHandler);

			return capturedTask;
		}
	}
	
	private TaskHandle getGlobalFilterDataInternal(IDataLayerContext context, XmlaDataServiceGlobalFilterDataRequest request,
			final DataLayerGlobalFilterSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final XmlaDataServiceGlobalFilterDataRequest capturedRequest = request;
		final DataLayerGlobalFilterSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;
		
		// The decision uses the original request, which is also what the agent receives.
		if (DataLayerService.isRemoteAgentRequest(capturedContext, capturedRequest.getOriginalRequest())) {
			return capturedContext.getOnPremService().sendRequest(capturedContext, AgentRequest.getGlobalFilter,
				capturedRequest.getOriginalRequest(), new ObjectBlock() {
					public void invoke(Object responseJson) {
						capturedHandler.invoke(new GlobalFilterValuesResult((HashMap)responseJson));
					}
				}, capturedErrorHandler);
		} else {
			// The data source item comes from the global filter, not from the request.
			final XmlaGlobalFilterDataRequest capturedXmlaRequest = new XmlaGlobalFilterDataRequest(capturedRequest.getRequestContext(),
				capturedRequest.getGlobalFilter(), capturedRequest.getDataSource(), capturedRequest.getGlobalFilter().getDataSourceItem(),
				capturedRequest.getCacheSettings());
			
			capturedXmlaRequest.setSearchTerm(capturedRequest.getSearchTerm());
			capturedXmlaRequest.setUniqueNameToExpand(capturedRequest.getUniqueNameToExpand());
			// Every global filter of the context is passed on, not only the requested one.
			capturedXmlaRequest.setGlobalFilters(capturedRequest.getGlobalFilterContext().getGlobalFilters());
			capturedXmlaRequest.setReturnSelectedValues(capturedRequest.getReturnSelectedValues());
					
			final XmlaMetadata capturedMetadata = new XmlaMetadata();
			capturedXmlaRequest.setMetadata(capturedMetadata);
			
			final TaskHandle capturedTask = new TaskHandle();
			
			TaskHandle metadataTask = loadMetadata(capturedContext, capturedRequest, capturedMetadata, new DataLayerSuccessBlock()
			{
				public void invoke()
				{
					// Started only after metadata has loaded, inside the metadata callback.
					TaskHandle dataTask = capturedRequest.getDataProvider().executeGlobalFilterQuery(capturedContext, capturedXmlaRequest,
						new DataLayerDataTableSuccessBlock()
					{
						public void invoke(IDataTable data)
						{
							// A filter with only a dimension falls back to that dimension's
							// default hierarchy. An unknown dimension leaves the hierarchy null.
							String hierarchy = capturedXmlaRequest.getGlobalFilter().getHierarchyUniqueName();
							if (hierarchy == null && capturedXmlaRequest.getGlobalFilter().getDimensionUniqueName() != null)
							{
								XmlaDimension dimension = capturedMetadata.getDimension(capturedXmlaRequest.getGlobalFilter().getDimensionUniqueName());
								hierarchy = dimension == null ? null : dimension.getDefaultHierarchy();
							}
							
							// Values are built in quick filter form first, then converted to
							// global filter values.
							capturedHandler.invoke(getGlobalFilterValuesResult(getQuickFilterValuesResult(data, capturedXmlaRequest.getMetadata(),
								hierarchy)));
						}
					}, capturedErrorHandler);
					
					capturedTask.addInternalTask(dataTask);
				}
			}, capturedErrorHandler);
			
			capturedTask.addInternalTask(metadataTask);
			
			return capturedTask;
		}
	}
	
	/**
	 * Expects column 0 to hold hierarchy cells, column 2 the level name and column 3 the encoded
	 * path. Rows whose column 0 is not a HierarchyCell are skipped. Every value is typed as a
	 * hierarchical string.
	 */
	private static ValuesResult getQuickFilterValuesResult(IDataTable table, XmlaMetadata metadata, String hierarchyUniqueName)
	{
		// A null name gives no hierarchy and no all-member, so parsePath then drops no root
		// member.
		XmlaHierarchy hierarchy = hierarchyUniqueName == null ? null : metadata.getHierarchy(hierarchyUniqueName);
		ArrayList<XmlaHierarchyLevel> hierarchyLevels = hierarchyUniqueName == null ? null : metadata.getHierarchyLevels(hierarchyUniqueName);
		
		// When the hierarchy has no all member, its default member is used, so parsePath can still
		// drop the root from paths.
		String allMember = hierarchy == null ? null : hierarchy.getAllMember();
		// Example: an all-member of null or "" falls back to the default member, provided the
		// hierarchy was found.
		if (StringHelper.isNullOrEmpty(allMember) && hierarchy != null)
			allMember = hierarchy.getDefaultMember();
		
		ValuesResult result = new ValuesResult();
		// The item type is fixed, whatever the member data looks like.
		result.setItemType(DashboardDataType.STRING1);
		ArrayList<FilterValue> values = new ArrayList<FilterValue>();
		result.setValues(values);
		result.setIsHierarchical(true);
		
		boolean isLastLevel = false;
		
		int rowCount = table.getRowCount();
		for (int r = 0; r < rowCount; r++)
		{
			TableCell cell = table.getCell(r, 0);
			// Rows whose first cell is not a HierarchyCell are skipped and produce no value.
			if (!(cell instanceof HierarchyCell)) continue;
			
			String uniqueName = ((HierarchyCell)cell).getUniqueName();
			// The member's unique name becomes the value, and column 0's formatted text becomes
			// the display name.
			String formattedValue = table.getFormattedValue(r, 0);
			
			HierarchicalFilterValue filterValue = new HierarchicalFilterValue();
			filterValue.setValue(uniqueName);
			filterValue.setName(formattedValue);
			
			// Column 1 is not read.
			TableCell levelNameCell = table.getCell(r, 2);
			TableCell pathCell = table.getCell(r, 3);
			
			filterValue.setLevelName(levelNameCell.getFormattedValue());
			// The path is null when parsePath rejects the text. That case is passed through
			// unchanged.
			filterValue.setPath(parsePath(pathCell.getFormattedValue(), allMember));
			
			values.add(filterValue);
			
			// Whether this is the last level is judged from row 0 alone. If row 0 was skipped, the
			// flag stays false.
			if (r == 0)
			{
				// Reads the level of row 0 and checks it against column 0's level list.
				isLastLevel = isLastHierarchyLevel(((HierarchyCell)cell).getLevelUniqueName(), table);
			}
		}
		
		// Only row 0 decides this flag, so an empty table gives false.
		result.setIsHierarchyLastLevel(isLastLevel);
		
		return result;
	}

	/**
	 * True only when levelUniqueName is the last entry of the column's level list. When this
	 * cannot be determined, the answer is false.
	 */
	private static boolean isLastHierarchyLevel(String levelUniqueName, IDataTable table)
	{
		TableColumn column = table.getColumn(0); // hierarchy column is always the first
		// Other column types cannot be checked, so they fall through to false.
		if (column instanceof XmlaHierarchyColumn)
		{
			XmlaHierarchyColumn hc = (XmlaHierarchyColumn)column;
			ArrayList<XmlaHierarchyLevel> levels = hc.getLevels();
			// A null level list counts as empty.
			int levelCount = levels == null ? 0 : levels.size();
			
			if (levelCount > 0)
			{
				for (int l = 0; l < levelCount; l++)
				{
					XmlaHierarchyLevel level = levels.get(l);
					// Example: levels [Year, Quarter, Month] with Month return true, and with
					// Quarter false. A name not in the list falls through to false.
					if (level.getUniqueName() != null && level.getUniqueName().equals(levelUniqueName))
					{
						return l == levelCount - 1;
					}
				}
			}
		}
		
		// can't know if last level
		
		return false;
	}
	
	/**
	 * A failure to clear is logged, and the handler is still invoked, so callers always see
	 * completion.
	 */
	@Override
	public void clearCache(final DataLayerSuccessBlock handler)
	{
		// Only this instance's metadata cache is cleared. The context's tabular, quick filter and
		// global filter caches are not touched.
		final DataLayerSuccessBlock capturedHandler = handler;
		
		cache.clearCache(capturedHandler, new DataLayerErrorBlock()
		{
			public void invoke(ReportPlusError error)
			{
				logger.error("Failed to clear XmlaDataService cache: {}", error);
				// The handler runs on failure too, so a caller waiting for completion is never
				// left hanging.
				capturedHandler.invoke();
			}
		});
	}
	
	/**
	 * The path is split on "_rp_" into groups of four: caption, unique name, member type and level
	 * name. A null or empty path, or a count that is not a multiple of four, returns null.
	 */
	private static ArrayList<FilterValue> parsePath(String path, String rootMemberUniqueName)
	{
		if (StringHelper.isNullOrEmpty(path))
			return null;
		
		final String sep = "_rp_";
		
		// Example: "a_rp_b_rp_c_rp_d_rp_e_rp_f_rp_g_rp_h" splits into 8 components, which is two
		// groups of four.
		String[] components = NativeStringUtility.split(path, sep);
		
		// Example: 10 components leave remainder 2, so the path is rejected.
		if (components.length % 4 > 0)
		{
			return null;
		}
		
		ArrayList<FilterValue> result = new ArrayList<FilterValue>();
		// Counts whole groups. 12 components give 3 groups, of which index 0 is never read.
		int elementCount = components.length / 4;
		
		// Group 0 is never read. For 12 components, groups 1 and 2 are read, and if both are kept,
		// group 2 ends up first because entries are inserted at the front.
		int pos = 4;
		// Starts at group 1, with pos already pointing at component 4.
		for (int i = 1; i < elementCount; i++)
		{
			String caption = components[pos];
			String uniqueName = components[pos + 1];
			String memberType = components[pos + 2];
			String levelName = components[pos + 3];
			
			// Entries whose member type is "2", and the root member, are left out of the path.
			if (!memberType.equals("2") && !uniqueName.equals(rootMemberUniqueName))
			{
				// Inserting at index 0 reverses the order of the groups that are kept.
				result.add(0, DashboardModelUtils.createHierarchicalFilterValue(caption, uniqueName, levelName));
			}
			
			pos += 4;
		}

		// May be an empty list when every group read is filtered out. That differs from the null
		// returned for bad input.
		return result;
	}
	
	/**
	 * Every value from getQuickFilterValuesResult is a HierarchicalFilterValue, which the cast
	 * below relies on. The included fields name the two keys set on each value.
	 */
	private static GlobalFilterValuesResult getGlobalFilterValuesResult(ValuesResult valuesResult)
	{
		// Copies the quick filter values into global filter form. The hierarchical and last-level
		// flags are kept.
		GlobalFilterValuesResult result = new GlobalFilterValuesResult();
		
		result.setItemType(DashboardDataType.STRING1);
		result.setIsHierarchical(true);
		result.setIsHierarchyLastLevel(valuesResult.getIsHierarchyLastLevel());
		
		ArrayList<GlobalFilterValue> values = new ArrayList<GlobalFilterValue>();
		result.setValues(values);
		
		result.setIncludedFields(new ArrayList<String>());
		result.getIncludedFields().add("MEMBER_UNIQUE_NAME");
		result.getIncludedFields().add("MEMBER_CAPTION");
		
		ArrayList<FilterValue> qfValues = valuesResult.getValues();
		int valueCount = qfValues.size();
		
		for (int i = 0; i < valueCount; i++)
		{
			// The cast holds for values built by getQuickFilterValuesResult, which adds only
			// HierarchicalFilterValue objects.
			HierarchicalFilterValue qfValue = (HierarchicalFilterValue)qfValues.get(i);
			HierarchicalGlobalFilterValue gfValue = new HierarchicalGlobalFilterValue();
			
			gfValue.setLabel(qfValue.getName());
			
			// The value is cast to String, since the quick filter value holds the member's unique
			// name.
			gfValue.getValues().setObjectValue("MEMBER_UNIQUE_NAME", ((String)(qfValue.getValue())));
			gfValue.getValues().setObjectValue("MEMBER_CAPTION", qfValue.getName());
			
			gfValue.setLevelName(qfValue.getLevelName());
			
			// The path goes through convertQuickFilterPath, which keeps a null path as null.
			gfValue.setPath(convertQuickFilterPath(qfValue.getPath()));
			
			values.add(gfValue);
		}
		
		return result;
	}
	
	/**
	 * A null path, which parsePath returns for unusable input, stays null.
	 */
	private static ArrayList<GlobalFilterValue> convertQuickFilterPath(ArrayList<FilterValue> path)
	{
		if (path == null) return null;
		
		ArrayList<GlobalFilterValue> gfPath = new ArrayList<GlobalFilterValue>();
		
		// Keeps the order of the quick filter path, which parsePath has already reversed.
		for (FilterValue filterValue : path)
		{
			GlobalFilterValue gfValue;
			
			// Hierarchical entries keep their level name. Any other FilterValue becomes a plain
			// GlobalFilterValue.
			if (filterValue instanceof HierarchicalFilterValue)
			{
				gfValue = new HierarchicalGlobalFilterValue();
				((HierarchicalGlobalFilterValue)gfValue).setLevelName(((HierarchicalFilterValue)filterValue).getLevelName());
			}
			else
			{
				gfValue = new GlobalFilterValue();
			}
			
			// Each path entry gets the same two keys as the value it belongs to.
			gfValue.setLabel(filterValue.getName());
			gfValue.getValues().setObjectValue("MEMBER_UNIQUE_NAME",
				((String)(filterValue.getValue())));
			gfValue.getValues().setObjectValue("MEMBER_CAPTION",
				filterValue.getName());
			
			gfPath.add(gfValue);
		}
		return gfPath;
	}
	
	/**
	 * Every data, field and global filter query loads its metadata here first. Cube info is
	 * checked before anything else so that cached dimensions, hierarchies and levels are validated
	 * against the current schema version.
	 */
	private TaskHandle loadMetadata(final IDataLayerContext context, final XmlaDataServiceBaseRequest request, final XmlaMetadata metadata,
			final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final XmlaDataServiceBaseRequest capturedRequest = request;
		final XmlaMetadata capturedMetadata = metadata;
		final DataLayerSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;

		// The timer starts before the cube info check, so the metric includes it.
		final long capturedStartTime = NativeDataLayerUtility.getCurrentTime();

		final TaskHandle capturedTask = new TaskHandle();

		// A schema request is built from the query request so that getCubeInfo can use the editor
		// key and version logic. The request context is copied into it.
		final BaseXmlaEditorRequest schemaRequest = new BaseXmlaEditorRequest(capturedRequest.getDataSource(), capturedRequest.getDataSourceItem(), capturedRequest.getSchemaVersion());
		schemaRequest.getContext().copyFromContext(capturedRequest.getRequestContext());

		// false lets a cached cube info be reused when it is not older than the request's schema
		// version.
		capturedTask.setInternalTask(getCubeInfo(capturedContext, schemaRequest, false, new Action__1<XmlaCubeInfo>()
		{
			public void invoke(XmlaCubeInfo cubeInfo)
			{
				// The returned handle is moved to the metadata task once the version is known.
				capturedTask.setInternalTask(XmlaDataService.this.loadMetadata(capturedContext, capturedRequest,
					capturedMetadata, cubeInfo.getLastSchemaUpdate(), new DataLayerSuccessBlock()
				{
					public void invoke()
					{
						// The "XmlaMetadata" metric covers the cube info check as well as the
						// metadata load itself.
						capturedRequest.getRequestContext().getExecutionInfo().addMetric("XmlaMetadata",
							NativeDataLayerUtility.getElapsedMilliseconds(capturedStartTime));
						
						capturedHandler.invoke();
					}
				}, capturedErrorHandler));
			}
		}, capturedErrorHandler));
		
		return capturedTask;
	}
	
	private TaskHandle loadMetadata(final IDataLayerContext context, final XmlaDataServiceBaseRequest request, final XmlaMetadata metadata,
			final Calendar validatedSchemaVersion, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final XmlaDataServiceBaseRequest capturedRequest = request;
		final XmlaMetadata capturedMetadata = metadata;
		final Calendar capturedValidatedSchemaVersion = validatedSchemaVersion;
		final DataLayerSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;

		// Rebuilt from the query request, as in the first overload, so the dimension and hierarchy
		// reads use the same item and version.
		final BaseXmlaEditorRequest capturedSchemaRequest = new BaseXmlaEditorRequest(capturedRequest.getDataSource(),
			capturedRequest.getDataSourceItem(), capturedRequest.getSchemaVersion());
		
		capturedSchemaRequest.getContext().copyFromContext(capturedRequest.getRequestContext());
		
		// Only the general skip flag counts here. The data-cache-only flag plays no part in
		// metadata reads.
		final boolean capturedSkipCache = capturedRequest.getCacheSettings().getSkipCache();
		
		final TaskHandle capturedTask = new TaskHandle();
		
		// Dimensions and hierarchies are stored in metadata before the request-specific step runs.
		// Both loadRequiredDimensionElements and addRequiredHierarchyForGlobalFilter look names up
		// in them.
		getDimensions(capturedContext, capturedSchemaRequest, capturedSkipCache,
			capturedValidatedSchemaVersion, new DataLayerXmlaDimensionListSuccessBlock()
		{
			public void invoke(ArrayList<XmlaDimension> dimensions)
			{
				// Stored in metadata before hierarchies are read, so every later step can look
				// dimensions up.
				capturedMetadata.setDimensions(dimensions);

				// Reads all dimensions' hierarchies in one call. When the cache is on, this also
				// fills the per-dimension entries.
				XmlaDataService.this.getHierarchies(capturedContext, capturedSchemaRequest, null /* all dimensions */,
					capturedSkipCache, capturedValidatedSchemaVersion, new DataLayerXmlaHierarchyListSuccessBlock()
				{
					public void invoke(ArrayList<XmlaHierarchy> hierarchies)
					{
						capturedMetadata.setHierarchies(hierarchies);
						
						// The data request type is tested first. Any request that is neither a
						// data request nor a global filter request ends in an error.
						if (capturedRequest instanceof XmlaDataServiceDataRequest)
						{
							// The field data path also takes this branch when its request passes
							// the instanceof test.
							capturedTask.setInternalTask(XmlaDataService.this.loadRequiredDimensionElements(capturedContext,
								(XmlaDataServiceDataRequest)capturedRequest, capturedMetadata, capturedValidatedSchemaVersion, new DataLayerSuccessBlock()
							{
								public void invoke()
								{
									capturedHandler.invoke();
								}
							}, capturedErrorHandler));
						}
						else if (capturedRequest instanceof XmlaDataServiceGlobalFilterDataRequest)
						{
							capturedTask.setInternalTask(XmlaDataService.this.loadRequiredDimensionElementsForGlobalFilter(capturedContext,
								(XmlaDataServiceGlobalFilterDataRequest)capturedRequest, capturedMetadata, capturedValidatedSchemaVersion, new DataLayerSuccessBlock()
							{
								public void invoke()
								{
									capturedHandler.invoke();
								}
							}, capturedErrorHandler));
						}
						else
						{
							// The error is reported after dimensions and hierarchies have already
							// been loaded.
							capturedErrorHandler.invoke(new ReportPlusError("XmlaDataService request type not supported"));
						}
					}
				}, capturedErrorHandler);
			}
		}, capturedErrorHandler);
		
		return capturedTask;
	}

	/**
	 * Collects the distinct hierarchies used on rows and columns, in first-seen order, and the
	 * distinct date dimensions used on rows, columns, filters or field bindings. It then loads
	 * levels for those hierarchies, followed by key hierarchies for those date dimensions.
	 */
	private TaskHandle loadRequiredDimensionElements(IDataLayerContext context, XmlaDataServiceDataRequest request, XmlaMetadata metadata,
			Calendar validatedSchemaVersion, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final LoadRequiredDimensionElementsState state = new LoadRequiredDimensionElementsState();
		
		state.context = context;
		state.metadata = metadata;
		state.validatedSchemaVersion = validatedSchemaVersion;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		// Load all elements required on rows/columns
		
		XmlaDataSpec spec = request.getDataSpec();
		
		// Rows and columns decide which hierarchies need their levels loaded. Filters are not
		// included here.
		ArrayList<XmlaDimensionElement> rowsAndCols = new ArrayList<XmlaDimensionElement>();
		XmlaUtils.addAllFields(rowsAndCols, spec.getRows());
		XmlaUtils.addAllFields(rowsAndCols, spec.getColumns());
		
		// A field data request also needs the hierarchy of the element whose values it lists.
		if (request instanceof XmlaDataServiceFieldDataRequest)
		{
			XmlaDataServiceFieldDataRequest fieldRequest = ((XmlaDataServiceFieldDataRequest)request);
			if (fieldRequest.getXmlaElement() != null)
				rowsAndCols.add(fieldRequest.getXmlaElement());
		}
		
		// The set rejects names already added, while the list keeps the order in which hierarchies
		// were first seen.
		HashSet addedHierarchies = new HashSet();
		
		ArrayList<String> requiredHierarchies = new ArrayList<String>();
		
		for (XmlaDimensionElement de : rowsAndCols)
		{
			// Elements with no hierarchy name are skipped.
			String hierarchy = XmlaUtils.getHierarchyForDimensionElement(de);
			
			if (hierarchy != null && !addedHierarchies.contains(hierarchy))
			{
				requiredHierarchies.add(hierarchy);
				addedHierarchies.add(hierarchy);
			}
		}
		
		// Date dimensions are gathered from filters too, unlike hierarchies.
		ArrayList<XmlaDimensionElement> dimensionFields = new ArrayList<XmlaDimensionElement>();
		XmlaUtils.addAllFields(dimensionFields, spec.getRows());
		XmlaUtils.addAllFields(dimensionFields, spec.getColumns());
		XmlaUtils.addAllFields(dimensionFields, spec.getFilters());
		
		state.requiredDateDimensions = new ArrayList<String>();
		
		HashSet addedDimensions = new HashSet();
		
		for (XmlaDimensionElement de : dimensionFields)
		{
			// Only date dimensions need a key hierarchy.
			if (de.getDimensionType() == DashboardXmlaDimensionEnumType.DATE)
			{
				String dimensionUniqueName = de.getDimensionUniqueName();
				
				if (!addedDimensions.contains(dimensionUniqueName))
				{
					addedDimensions.add(dimensionUniqueName);
					state.requiredDateDimensions.add(dimensionUniqueName);
				}
			}
		}
		
		// A field binding can name a dimension or hierarchy that the spec does not use. Such a
		// binding still requires its key hierarchy when it resolves to a date dimension. Names not
		// found in metadata are ignored.
		ArrayList<Binding> bindings = spec.getBindings() == null ? null : spec.getBindings().getBindings();
		if (bindings != null)
		{
			for (Binding binding : bindings)
			{
				// Only field bindings name a dimension or hierarchy. Other binding sources are
				// skipped.
				if (!(binding.getSource() instanceof FieldBindingSource))
					continue;
				
				// The field name may be either a dimension unique name or a hierarchy unique name.
				// Both lookups below are tried.
				String uniqueName = ((FieldBindingSource)binding.getSource()).getFieldName();
				
				// Ensure not in XmlaDataSpec
				
				if (!XmlaUtils.isDimensionInAxes(spec, uniqueName) && !XmlaUtils.isDimensionInFilters(spec, uniqueName)
						&& !XmlaUtils.isHierarchyInAxes(spec, uniqueName) && !XmlaUtils.isHierarchyInFilters(spec, uniqueName))
				{
					XmlaDimension dim = state.metadata.getDimension(uniqueName);
					XmlaHierarchy hierarchy = state.metadata.getHierarchy(uniqueName);
					
					if (dim == null && hierarchy == null)
						continue;
					
					// Example: a binding to hierarchy [Date].[Fiscal] that the spec does not use
					// resolves to dimension [Date]. If [Date] is a date dimension, it is added
					// once.
					String dimUniqueName = dim == null ? hierarchy.getDimensionUniqueName()
							: dim.getUniqueName();
					
					boolean isDate = dim == null ? hierarchy.getDimensionType() == DashboardXmlaDimensionEnumType.DATE
							: dim.getDimensionType() == DashboardXmlaDimensionEnumType.DATE;
					
					if (isDate && !addedDimensions.contains(dimUniqueName))
					{
						state.requiredDateDimensions.add(dimUniqueName);
						addedDimensions.add(dimUniqueName);
					}
				}
			}
		}
		
		// With nothing to load, the handler runs synchronously before this method returns.
		if (requiredHierarchies.size() == 0 && state.requiredDateDimensions.size() == 0)
		{
			// nothing else to do
			state.handler.invoke();
			return new TaskHandle();
		}
		
		// Load the metadata
		
		state.schemaRequest = new BaseXmlaEditorRequest(request.getDataSource(), request.getDataSpec().getDataSourceItem(), request.getSchemaVersion());
		state.schemaRequest.getContext().copyFromContext(request.getRequestContext());

		// The general skip flag also applies to the level and key hierarchy reads.
		state.skipCache = request.getCacheSettings().getSkipCache();
		
		// Stays null until every level request has finished and the key hierarchy chain starts.
		state.keyHierarchiesTask = null;
		
		// Key hierarchies are loaded only after every level request has finished.
		// keyHierarchiesTask stays null until then.
		state.levelsTask = XmlaDataService.this.loadLevelsForHierarchies(state.context, state.schemaRequest, state.skipCache,
			requiredHierarchies, 0, state.metadata, state.validatedSchemaVersion, new DataLayerSuccessBlock()
		{
			public void invoke()
			{
				// The handler passes to the key hierarchy chain, which calls it after the last
				// dimension. With no date dimensions it runs at once.
				state.keyHierarchiesTask = XmlaDataService.this.loadKeyHierarchyForDimensions(state.context, state.schemaRequest, state.skipCache,
					state.requiredDateDimensions, 0, state.metadata, state.validatedSchemaVersion, state.handler, state.errorHandler);
			}
		}, state.errorHandler);
		
		// The returned handle cancels both chains; keyHierarchiesTask may still be null when the
		// cancel arrives.
		return new TaskHandle(new DataLayerAsyncBlock()
		{
			public void invoke()
			{
				// levelsTask is set synchronously before this block can run, so it is never null
				// here.
				state.levelsTask.cancel();
				if (state.keyHierarchiesTask != null)
					state.keyHierarchiesTask.cancel();
			}
		});
	}
	
	/**
	 * Levels are loaded for the hierarchy the global filter targets. A dynamic filter also loads
	 * the hierarchies of earlier compatible global filters, each of which is cast to
	 * XmlaGlobalFilter.
	 */
	private TaskHandle loadRequiredDimensionElementsForGlobalFilter(IDataLayerContext context, XmlaDataServiceGlobalFilterDataRequest request,
			XmlaMetadata metadata, Calendar validatedSchemaVersion, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final XmlaMetadata capturedMetadata = metadata;
		final Calendar capturedValidatedSchemaVersion = validatedSchemaVersion;
		final DataLayerSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;
		
		// The list stays free of duplicates because addRequiredHierarchyForGlobalFilter checks it
		// before adding.
		final ArrayList<String> capturedRequiredHierarchies = new ArrayList<String>();
		
		XmlaGlobalFilter globalFilter = request.getGlobalFilter();
		
		// The filter's own hierarchy comes first, so its levels load first.
		addRequiredHierarchyForGlobalFilter(capturedRequiredHierarchies, globalFilter, capturedMetadata);
		
		// Only a dynamic filter depends on earlier compatible filters, and only then are their
		// hierarchies loaded too.
		if (globalFilter.getIsDynamic())
		{
			ArrayList<GlobalFilter> previousGlobalFilters = DashboardModelUtils.getPreviousCompatibleGlobalFilters(
				request.getGlobalFilterContext().getGlobalFilters(), globalFilter);
			
			// The cast assumes every compatible global filter here is an XmlaGlobalFilter.
			for (GlobalFilter gf : previousGlobalFilters)
				addRequiredHierarchyForGlobalFilter(capturedRequiredHierarchies, (XmlaGlobalFilter)gf, capturedMetadata);
		}

		// Built from the request's item and version, with its context copied, as in loadMetadata.
		final BaseXmlaEditorRequest capturedSchemaRequest = new BaseXmlaEditorRequest(request.getDataSource(),
			request.getDataSourceItem(), request.getSchemaVersion());
		
		capturedSchemaRequest.getContext().copyFromContext(request.getRequestContext());
		
		final boolean capturedSkipCache = request.getCacheSettings().getSkipCache();
		
		// A measure-based filter loads the full measure list, with no group restriction, before
		// loading levels.
		if (globalFilter.getMeasureUniqueName() != null)
		{
			final TaskHandle capturedTask = new TaskHandle();
			
			// null means no group restriction, so the full measure list is read from the
			// "K_measures" entry.
			TaskHandle measuresTask = XmlaDataService.this.getMeasures(capturedContext, capturedSchemaRequest, null, capturedSkipCache,
				capturedValidatedSchemaVersion, new DataLayerXmlaMeasureListSuccessBlock()
			{
				public void invoke(ArrayList<XmlaMeasure> measureList)
				{
					// Measures are stored in metadata before any levels are loaded.
					capturedMetadata.setMeasures(measureList);
					
					TaskHandle levelsTask = XmlaDataService.this.loadLevelsForHierarchies(capturedContext, capturedSchemaRequest,
						capturedSkipCache, capturedRequiredHierarchies, 0, capturedMetadata, capturedValidatedSchemaVersion,
						capturedHandler, capturedErrorHandler);
					
					// The levels task is added after the measures step, so the handle can cancel
					// either one.
					capturedTask.addInternalTask(levelsTask);
				}
			}, capturedErrorHandler);
			
			capturedTask.addInternalTask(measuresTask);
			
			return capturedTask;
		}
		else
		{
			// Without a measure, only levels are loaded. An empty hierarchy list calls the handler
			// synchronously.
			return loadLevelsForHierarchies(capturedContext, capturedSchemaRequest, capturedSkipCache, capturedRequiredHierarchies,
				0, capturedMetadata, capturedValidatedSchemaVersion, capturedHandler, capturedErrorHandler);
		}
	}

	/**
	 * A hierarchy unique name takes precedence. Otherwise the dimension's default hierarchy from
	 * metadata is used. An unknown dimension adds nothing. Names already in the list are not added
	 * again.
	 */
	private static void addRequiredHierarchyForGlobalFilter(ArrayList<String> requiredHierarchies, XmlaGlobalFilter globalFilter,
			XmlaMetadata metadata)
	{
		// Relies on metadata already holding the dimensions that loadMetadata stored, so the
		// default hierarchy can be found.
		if (globalFilter.getHierarchyUniqueName() != null)
		{
			if (!inStringList(requiredHierarchies, globalFilter.getHierarchyUniqueName()))
				requiredHierarchies.add(globalFilter.getHierarchyUniqueName());
		}
		else if (globalFilter.getDimensionUniqueName() != null)
		{
			XmlaDimension dimension = metadata.getDimension(globalFilter.getDimensionUniqueName());
			
			String hierarchy = dimension == null ? null : dimension.getDefaultHierarchy();
			if (hierarchy != null && !inStringList(requiredHierarchies, hierarchy))
				requiredHierarchies.add(hierarchy);
		}
	}

	private static boolean inStringList(ArrayList<String> list, String s)
	{
		// A linear equals scan. A null s returns false, since equals(null) is false.
		for (String str : list)
			if (str.equals(s))
				return true;
		
		return false;
	}

	/**
	 * Loads levels for hierarchies[index] and then recurses with index + 1. An index equal to the
	 * list size finishes at once, so an empty list calls the handler synchronously.
	 */
	private TaskHandle loadLevelsForHierarchies(final IDataLayerContext context, final BaseXmlaEditorRequest request,
			final boolean skipCache, final ArrayList<String> hierarchies, final int index, final XmlaMetadata metadata,
			final Calendar validatedSchemaVersion, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final LoadLevelsState state = new LoadLevelsState();
		
		state.context = context;
		state.request = request;
		state.skipCache = skipCache;
		state.hierarchies = hierarchies;
		state.index = index;
		state.metadata = metadata;
		state.validatedSchemaVersion = validatedSchemaVersion;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		// The end of the chain, which is also the case for an empty list. The handler runs
		// synchronously.
		if (state.index == state.hierarchies.size())
		{
			state.handler.invoke();
			return new TaskHandle();
		}
		
		// Reset before the first result can arrive, so the cancel block can test it.
		state.innerTask = null;
		
		// Cancelling state.task forwards to the next step's task once one has started.
		state.task = new TaskHandle(new DataLayerAsyncBlock()
		{
			public void invoke()
			{
				// Before the next step starts there is nothing to forward to. A late result is
				// then dropped by the cancelled check below.
				if (state.innerTask != null)
				{
					state.innerTask.cancel();
				}
			}
		});
		
		// Each step reads one hierarchy's levels through the versioned cache.
		XmlaDataService.this.getHierarchyLevels(state.context, state.request, state.hierarchies.get(state.index), state.skipCache,
			state.validatedSchemaVersion, new DataLayerXmlaLevelListSuccessBlock()
		{
			public void invoke(ArrayList<XmlaHierarchyLevel> levels)
			{
				// After a cancel, a late result is dropped and the chain stops here without
				// calling the handler.
				if (state.task.getIsCancelled())
					return;
				
				// Stores the levels under the hierarchy name that was requested at this index.
				state.metadata.setHierarchyLevels(state.hierarchies.get(state.index), levels);
				
				// Example: with two hierarchies, index 0 stores its levels and starts index 1.
				// That call stores the second and runs the handler.
				if (state.index + 1 == state.hierarchies.size())
					state.handler.invoke();
				else
					state.innerTask = XmlaDataService.this.loadLevelsForHierarchies(state.context, state.request, state.skipCache, state.hierarchies, state.index + 1,
						state.metadata, state.validatedSchemaVersion, state.handler, state.errorHandler);
			}
		}, state.errorHandler);
		
		return state.task;
	}
	
	/**
	 * Same chaining and cancel rules as loadLevelsForHierarchies, applied to one key hierarchy per
	 * date dimension.
	 */
	private TaskHandle loadKeyHierarchyForDimensions(final IDataLayerContext context, final BaseXmlaEditorRequest request,
			final boolean skipCache, final ArrayList<String> dimensions, final int index, final XmlaMetadata metadata,
			final Calendar validatedSchemaVersion, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final LoadKeyHierarchyState state = new LoadKeyHierarchyState();
		
		state.context = context;
		state.request = request;
		state.skipCache = skipCache;
		state.dimensions = dimensions;
		state.index = index;
		state.metadata = metadata;
		state.validatedSchemaVersion = validatedSchemaVersion;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		// The end of the chain, which is also the case for an empty list. The handler runs
		// synchronously.
		if (state.index == state.dimensions.size())
		{
			state.handler.invoke();
			return new TaskHandle();
		}

		state.innerTask = null;
		
		state.task = new TaskHandle(new DataLayerAsyncBlock()
		{
			public void invoke()
			{
				if (state.innerTask != null)
				{
					state.innerTask.cancel();
				}
			}
		});
		
		// Each step resolves one date dimension's key hierarchy through the versioned cache.
		XmlaDataService.this.getKeyHierarchy(state.context, state.request, state.skipCache, state.dimensions.get(state.index),
			state.validatedSchemaVersion, new DataLayerStringSuccessBlock()
		{
			public void invoke(String keyHierarchy)
			{
				if (state.task.getIsCancelled())
					return;
				
				// The key hierarchy may be null when no hierarchy row had a name.
				state.metadata.setKeyHierarchy(state.dimensions.get(state.index), keyHierarchy);
				
				// Example: with dimensions [Date] and [Ship Date], index 0 stores [Date]'s key
				// hierarchy and starts index 1, which stores the second and runs the handler.
				if (state.index + 1 == state.dimensions.size())
					state.handler.invoke();
				else
					state.innerTask = XmlaDataService.this.loadKeyHierarchyForDimensions(state.context, state.request, state.skipCache,
						state.dimensions, state.index + 1, state.metadata, state.validatedSchemaVersion, state.handler,
						state.errorHandler);
			}
		}, state.errorHandler);
		
		return state.task;
	}
	
	/**
	 * Each failure is reported to errorHandler and returns null. Callers must return without
	 * invoking any other handler.
	 */
	private static IXmlaDataProvider getProvider(IDataLayerContext context, BaseDataSource ds,
			DataLayerErrorBlock errorHandler)
	{
		// A missing data source is reported, not thrown.
		if (ds == null)
		{
			errorHandler.invoke(new ReportPlusError("No data source specified"));
			return null;
		}

		String providerId = ds.getProvider();
		// The provider is looked up by the id that the data source names.
		IDataProvider dataProvider = context.getDataProvider(providerId);
		
		if (dataProvider == null)
		{
			errorHandler.invoke(new ReportPlusError("No data provider found: " + providerId));
			return null;
		}
		
		// A provider that exists but is not an XMLA provider is also reported as an error.
		if (!(dataProvider instanceof IXmlaDataProvider))
		{
			errorHandler.invoke(new ReportPlusError("DataProvider is not a xmla provider"));
			return null;
		}
		
		IXmlaDataProvider xmlaProvider = (IXmlaDataProvider)dataProvider;
		
		return xmlaProvider;
	}
	
	/**
	 * Returns a new map on every call, so callers can add restrictions to it. The catalog of the
	 * data source item takes precedence over the catalog of the data source. The item must not be
	 * null.
	 */
	private static HashMap getRestrictions(BaseDataSource ds, BaseDataSourceItem item)
	{
		HashMap restrictions = new HashMap();
		
		// The item's catalog property is read first and cast to String.
		String catalog = (String)item.getProperties().getObjectValue(EngineConstants.catalogPropertyName);
		if (catalog == null)
			catalog = (String)ds.getProperties().getObjectValue(EngineConstants.catalogPropertyName);
		
		// With no catalog on either the item or the data source, no catalog restriction is sent.
		if (catalog != null)
		{
			restrictions.put(EngineConstants.ssasCatalogPropertyName, catalog);
		}
		
		// CUBE_NAME is added only when the item has a "Cube" property. A key that is present with
		// a null value still adds CUBE_NAME with null.
		if (item.getProperties().containsKey("Cube"))
		{
			restrictions.put("CUBE_NAME", ((String)item.getProperties().getObjectValue("Cube")));
		}
		
		return restrictions;
	}
	
	/**
	 * The state classes hold values shared by the anonymous callbacks of one call. Fields such as
	 * finishCallback, result and the task handles are filled in as the asynchronous steps go on.
	 */
	class LoadKeyHierarchyState
	{
		/**
		 * Task of the next step in the chain. It is null until that step starts, and the cancel
		 * block checks for that.
		 */
		public TaskHandle innerTask;
		/**
		 * The handle returned to the caller. Its cancel block forwards to innerTask, and the
		 * result callback checks whether it was cancelled.
		 */
		public TaskHandle task;
		public IDataLayerContext context;
		public BaseXmlaEditorRequest request;
		public boolean skipCache;
		public ArrayList<String> dimensions;
		/**
		 * Position in dimensions of the step that this state belongs to.
		 */
		public int index;
		public XmlaMetadata metadata;
		public Calendar validatedSchemaVersion;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * Same fields and use as LoadKeyHierarchyState, with hierarchies in place of dimensions.
	 */
	class LoadLevelsState
	{
		public TaskHandle innerTask;
		public TaskHandle task;
		public IDataLayerContext context;
		public BaseXmlaEditorRequest request;
		public boolean skipCache;
		public ArrayList<String> hierarchies;
		public int index;
		public XmlaMetadata metadata;
		public Calendar validatedSchemaVersion;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * Shared by the level chain, the key hierarchy chain and the cancel block that stops both.
	 */
	class LoadRequiredDimensionElementsState
	{
		public ArrayList<String> requiredDateDimensions;
		public BaseXmlaEditorRequest schemaRequest;
		public boolean skipCache;
		/**
		 * Written from the level chain's success callback and read by the cancel block, so it may
		 * still be null when a cancel arrives.
		 */
		public TaskHandle keyHierarchiesTask;
		public TaskHandle levelsTask;
		public IDataLayerContext context;
		public XmlaMetadata metadata;
		public Calendar validatedSchemaVersion;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * Holds getData's inputs until the asynchronously generated cache key arrives.
	 */
	class GetDataState
	{
		public TaskHandle task;
		public IDataLayerContext context;
		public XmlaDataServiceDataRequest request;
		public DataLayerWidgetSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	class GetKeyHierarchyState
	{
		public IXmlaDataProvider provider;
		public String cacheKey;
		public XmlaSchemaDatasetRequest datasetRequest;
		/**
		 * Chosen from the dataset rows, then cached and handed to finishCallback. It may be null.
		 */
		public String keyHierarchy;
		public IDataLayerContext context;
		public boolean skipCache;
		public Calendar validatedSchemaVersion;
		public DataLayerStringSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public TEUniqueOperationCompletionBlock finishCallback;
	}
	
	/**
	 * State of one search. The steps run one at a time and write into the shared result map.
	 */
	class SearchDimensionElementsState
	{
		public HashMap result;
		public TaskHandle task;
		/**
		 * The value stored for every key in result.
		 */
		public String token;
		/**
		 * Holds XmlaSearchRequest steps, run in list order by runAllRequests.
		 */
		public ArrayList requests;
		public String searchTerm;
		public IDataLayerContext context;
		public XmlaEditorSearchRequest request;
		public boolean skipCache;
		public Calendar validatedSchemaVersion;
		public DataLayerObjectSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		/**
		 * Completion block of the step now running. Each step overwrites it when it starts.
		 */
		public DataLayerObjectSuccessBlock h;
	}
	
	/**
	 * Collects the path in order: dimension, then hierarchy, then the element itself.
	 */
	class GetDimensionElementPathState
	{
		public TaskHandle task;
		public ArrayList<XmlaDimensionElement> result;
		public XmlaDimensionElement element;
		public String hierarchyUniqueName;
		public IDataLayerContext context;
		public XmlaEditorElementPathRequest request;
		public Calendar validatedSchemaVersion;
		public DataLayerXmlaDimensionElementListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * Holds one position of the sequential per-hierarchy level writes.
	 */
	class StoreLevelsForHierarchiesState
	{
		public IDataLayerContext context;
		public BaseXmlaEditorRequest request;
		public HashMap levelsByHierarchy;
		public ArrayList<String> hierarchies;
		public Calendar validatedSchemaVersion;
		public int pos;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * State of one cached level read, shared by its cache and fetch callbacks.
	 */
	class GetHierarchyLevelsState
	{
		public String cacheKey;
		public IDataLayerContext context;
		public BaseXmlaEditorRequest request;
		public String hierarchyUniqueName;
		public boolean skipCache;
		public Calendar validatedSchemaVersion;
		public DataLayerXmlaLevelListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public TEUniqueOperationCompletionBlock finishCallback;
		public ArrayList<XmlaHierarchyLevel> result;
	}
	
	/**
	 * The provider and dataset request are built before the unique operation starts, and the fetch
	 * callback uses them.
	 */
	class GetMeasureGroupsState
	{
		public IXmlaDataProvider provider;
		public String cacheKey;
		public XmlaSchemaDatasetRequest datasetRequest;
		public ArrayList<XmlaMeasureGroup> result;
		public IDataLayerContext context;
		public boolean skipCache;
		public Calendar validatedSchemaVersion;
		public DataLayerXmlaMeasureGroupListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public TEUniqueOperationCompletionBlock finishCallback;
	}
	
	/**
	 * State of one cached measure read. measureGroupName is null for all measures.
	 */
	class GetMeasuresState
	{
		public String cacheKey;
		public IDataLayerContext context;
		public BaseXmlaEditorRequest request;
		public String measureGroupName;
		public boolean skipCache;
		public Calendar validatedSchemaVersion;
		public DataLayerXmlaMeasureListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public TEUniqueOperationCompletionBlock finishCallback;
		public ArrayList<XmlaMeasure> result;
	}
	
	/**
	 * State of one cached sets read. dimensionUniqueName is null for all dimensions.
	 */
	class GetSetsState
	{
		public String cacheKey;
		public IDataLayerContext context;
		public BaseXmlaEditorRequest request;
		public String dimensionUniqueName;
		public boolean skipCache;
		public Calendar validatedSchemaVersion;
		public DataLayerXmlaSetListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public TEUniqueOperationCompletionBlock finishCallback;
		public ArrayList<XmlaSet> result;
	}
	
	/**
	 * Holds one position of the sequential per-dimension hierarchy writes.
	 */
	class StoreHierarchiesForDimensionsState
	{
		public IDataLayerContext context;
		public BaseXmlaEditorRequest request;
		public HashMap hierarchiesByDimension;
		public ArrayList<String> dimensions;
		public int pos;
		public Calendar schemaVersion;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * State of one cached hierarchy read. dimensionUniqueName is null for all dimensions.
	 */
	class GetHierarchiesState
	{
		public String cacheKey;
		public IDataLayerContext context;
		public BaseXmlaEditorRequest request;
		public String dimensionUniqueName;
		public boolean skipCache;
		public Calendar validatedSchemaVersion;
		public DataLayerXmlaHierarchyListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public TEUniqueOperationCompletionBlock finishCallback;
		public ArrayList<XmlaHierarchy> result;
	}
	
	/**
	 * State of the second, cached phase of getDimensions.
	 */
	class GetDimensionsState1
	{
		public String cacheKey;
		public IDataLayerContext context;
		public BaseXmlaEditorRequest request;
		public boolean skipCache;
		public Calendar validatedSchemaVersion;
		public DataLayerXmlaDimensionListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public TEUniqueOperationCompletionBlock finishCallback;
		public ArrayList<XmlaDimension> result;
	}
	
	/**
	 * State of the first phase of getDimensions. task is the handle returned to the caller and is
	 * moved on to the second phase.
	 */
	class GetDimensionsState
	{
		public TaskHandle task;
		public IDataLayerContext context;
		public BaseXmlaEditorRequest request;
		public boolean skipCache;
		public DataLayerXmlaDimensionListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
}

/*
 * Supplies Google Ads metadata to the XMLA-style editor by reshaping one flat table schema into
 * dimensions, hierarchies and measures. Every schema-based request goes through getResourceSchema,
 * which reads the schema from the instance cache or fetches it from the Google Ads table provider,
 * stores it, and passes it to a converter. Columns are sorted into roles by name prefix:
 * "metrics." columns become measures, and the other columns are grouped into dimensions by their
 * ParentResourceDisplayName property. A Segments dimension is appended when any "segments." column
 * exists. Small state classes carry captured values into the anonymous callbacks.
 */
package com.lorvotor.reportplus.datalayer.providers.googleads;

import com.lorvotor.controls.Action__1;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.CloneUtils;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardXmlaDimensionEnumType;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimension;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchyLevel;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.datalayer.BaseRequestContext;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerBlock;
import com.lorvotor.reportplus.datalayer.DataLayerCompareBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerGlobalFilterSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerQuickFilterSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerScheduledAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerWidgetSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaDimensionElementListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaDimensionListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaHierarchyListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaLevelListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaMeasureGroupListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaMeasureListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaSetListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.ITableDataProvider;
import com.lorvotor.reportplus.datalayer.IXmlaDataService;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.XmlaDataServiceDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaDataServiceFieldDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaDataServiceGlobalFilterDataRequest;
import com.lorvotor.reportplus.datalayer.api.BaseXmlaEditorRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.XmlaCubeInfo;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorElementPathRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchiesRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchyLevelsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasureGroupsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasuresRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSearchRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSetsRequest;
import com.lorvotor.reportplus.datalayer.engine.CacheKeyGenerator;
import com.lorvotor.reportplus.datalayer.engine.IObjectCacheStorage;
import com.lorvotor.reportplus.datalayer.engine.InMemoryCacheStorage;
import com.lorvotor.reportplus.datalayer.engine.db.DataLayerGetCachedObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.engine.xmla.XmlaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class XmlaGoogleAdsDataService implements IXmlaDataService
{
	/**
	 * Holds fetched schemas under keys ending in "_schema"; getResourceSchema reads and writes it
	 * and clearCache empties it.
	 */
	private IObjectCacheStorage cache;

	public XmlaGoogleAdsDataService()
	{
		// Each service instance creates its own storage, so separate instances do not see each
		// other's cached schemas.
		this.cache = new InMemoryCacheStorage("GoogleAds Metadata");
	}

	/**
	 * Measure group name given to every measure built by getMeasuresFromSchema.
	 */
	private static String METRICS_GROUP = "Metrics";

	/**
	 * Caption of the extra dimension appended, after sorting, when at least one column name starts
	 * with "segments.".
	 */
	private static String SEGMENTS_GROUP = "Segments";
	/**
	 * True for DATE, DATE_TIME and TIME columns; getHierarchiesFromSchema uses it to pick the DATE
	 * dimension type.
	 */
	public static boolean isDateSchemaColumn(TableSchemaColumn column)
	{
		return column.getType() == DashboardDataType.DATE ||
				column.getType() == DashboardDataType.DATE_TIME ||
				column.getType() == DashboardDataType.TIME;
	}


	// -------------------------------------------------------------------------------------------------------------------------------------------
	// CACHE
	// -------------------------------------------------------------------------------------------------------------------------------------------

	public void clearCache(final DataLayerSuccessBlock handler)
	{
		/*CLEAR*/
		final ClearCacheState __state = new ClearCacheState();
        __state.handler = handler;

        // The handler is passed as the success callback and is also called from the error block,
        // so the caller's handler runs whether clearing succeeds or fails, and the error itself is
        // dropped.
        this.cache.clearCache(__state.handler, new DataLayerErrorBlock()
        {
        @Override
        public void invoke(ReportPlusError e)
        {

            __state.handler.invoke();
        }
    });
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	// DATA
	// -------------------------------------------------------------------------------------------------------------------------------------------

	public TaskHandle getData(IDataLayerContext context, XmlaDataServiceDataRequest request, DataLayerWidgetSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		errorHandler.invoke(new ReportPlusError("Not implemented"));
	    return new TaskHandle();
	}

	public TaskHandle getCubeInfo(IDataLayerContext dataLayerContext, BaseXmlaEditorRequest request, Action__1<XmlaCubeInfo> handler, DataLayerErrorBlock errorHandler)
	{
		// Answers at once with the shared XmlaCubeInfo.dummyCubeInfo without loading the schema,
		// and returns a TaskHandle with no internal tasks.
		handler.invoke(XmlaCubeInfo.dummyCubeInfo);
	    return new TaskHandle();
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	// DIMENSIONS
	// -------------------------------------------------------------------------------------------------------------------------------------------

	public TaskHandle getDimensions(IDataLayerContext context, BaseXmlaEditorRequest request, boolean skipCache, final DataLayerXmlaDimensionListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		/*GET DIMENSIONS*/
		final GetDimensionsState __state = new GetDimensionsState();
        __state.handler = handler;

        // The returned handle is the one from getResourceSchema, so the caller tracks the schema
        // load; skipCache is passed straight through.
        return this.getResourceSchema(context, request.getContext(), skipCache, request.getDataSource(), request.getDataSourceItem(), new DataLayerSchemaSuccessBlock()
        {
        @Override
        public void invoke(ArrayList<TableSchemaColumn> schema)
        {

            __state.handler.invoke(getDimensionsFromSchema(schema));
        }
    }, errorHandler);
	}

	/**
	 * Builds one dimension per distinct group of non-metric, non-segment columns. Example: columns
	 * campaign.id and campaign.name (group Campaign), ad_group.id (group Ad Group), segments.date
	 * and metrics.clicks give groups Campaign and Ad Group; after sorting, Segments is appended,
	 * yielding dim:Ad Group, dim:Campaign, dim:Segments.
	 */
	private static ArrayList<XmlaDimension> getDimensionsFromSchema(ArrayList<TableSchemaColumn> schema)
	{
		// The set gives quick duplicate checks while the list keeps the names for sorting; columns
		// whose group is null add no dimension.
		final HashSet addedGroups = new HashSet();
		final ArrayList<String> groupNames = new ArrayList<String>();
		boolean hasSegments = false;
		for (TableSchemaColumn schemaColumn : schema)
		{
			if (XmlaGoogleAdsDataService.isDimensionColumn(schemaColumn))
			{
				final String group = XmlaGoogleAdsDataService.getGroupName(schemaColumn);
				if (group != null && !addedGroups.contains(group))
				{
					addedGroups.add(group);
					groupNames.add(group);
				}
			}
			
			// Tested for every column, outside the dimension branch, because segment columns fail
			// isDimensionColumn.
			hasSegments = hasSegments || XmlaGoogleAdsDataService.isSegmentColumn(schemaColumn);
		}
		
		// Sorting runs before Segments is appended, so Segments is always the last dimension
		// whatever its alphabetical place.
		NativeDataLayerUtility.sortStringList(groupNames);
		if (hasSegments)
		{
			groupNames.add(SEGMENTS_GROUP);
		}
		
		final ArrayList<XmlaDimension> dimensions = new ArrayList<XmlaDimension>();
		for (String name : groupNames)
		{
			final XmlaDimension dim = new XmlaDimension();
			// The "dim:" prefix matches the dimension names getHierarchiesFromSchema gives
			// hierarchies, which lets getDimensionElementPath find a hierarchy's dimension.
			dim.setUniqueName("dim:" + name);
			dim.setCaption(name);
			dimensions.add(dim);
		}

		return dimensions;
	}

	/**
	 * Returns a TaskHandle at once and delivers the schema later. The async block either loads
	 * directly (skipCache), returns the cached object, or on a miss schedules the load through
	 * executeUniqueTask under the "GoogleAds" category and the cache key. Both load paths share
	 * loadBlock, which fetches from the provider, stores the result, signals completion and then
	 * calls the handler.
	 */
	private TaskHandle getResourceSchema(final IDataLayerContext context, final BaseRequestContext requestContext, final boolean skipCache, final BaseDataSource ds, final BaseDataSourceItem dsItem, final DataLayerSchemaSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		/*GET RESOURCE SCHEMA*/
		final GetResourceSchemaState __state = new GetResourceSchemaState();
        __state.context = context;
        __state.requestContext = requestContext;
        __state.skipCache = skipCache;
        __state.ds = ds;
        __state.dsItem = dsItem;
        __state.handler = handler;
        __state.errorHandler = errorHandler;

        // The provider is looked up once per call and cast to ITableDataProvider so getSchema can
        // be called on it.
        __state.gaProvider = (ITableDataProvider)__state.context.getDataProvider(ProviderKeys.googleAdsProviderKey);
		// The handle exists before any work starts; the provider request is attached to it as an
		// internal task only when loadBlock runs.
		__state.task = new TaskHandle();
		// The "_schema" suffix keeps this entry apart from any other metadata stored under the
		// same base key for this data source and item.
		__state.cacheKey = CacheKeyGenerator.getCacheKeyForXmlaMetadata(__state.context, __state.ds, __state.dsItem, null) + "_schema";
		
		__state.loadBlock = new DataLayerScheduledAsyncBlock()
		{
			@Override
			public void invoke(DataLayerBlock completion)
			{
				// Kept in state because it is invoked from a nested callback; it is null on the
				// skipCache path.
				__state.completion = completion;
				final ProviderSchemaRequest schemaRequest = ProviderSchemaRequest.create(__state.ds, __state.dsItem, __state.requestContext, __state.skipCache);
				__state.task.addInternalTask(__state.gaProvider.getSchema(__state.context, schemaRequest, new DataLayerSchemaSuccessBlock()
				{
					@Override
					public void invoke(ArrayList<TableSchemaColumn> schema)
					{
						/*STORE OBJECT*/
						__state.schema = schema;
						// The schema is stored before the handler runs, so a later call that does
						// not skip the cache finds it; a skipCache call therefore also refreshes
						// the cached copy. If storing fails, errorHandler runs and neither
						// completion nor handler is called.
						cache.storeObject(__state.cacheKey, __state.schema, new DataLayerSuccessBlock()
						{
							@Override
							public void invoke()
							{
								// Signals the executor that the scheduled task is done before
								// results go to the caller; the null check covers the skipCache
								// path, which has no completion.
								if (__state.completion != null)
								{
									__state.completion.invoke();
								}

								__state.handler.invoke(__state.schema);
							}
						}, __state.errorHandler);
					}
				}, __state.errorHandler));
			}
		};
		
		__state.context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{
			public void invoke()
			{
				/*CHECK CACHE*/
				if (__state.skipCache)
				{
					// Skips both the cache lookup and the unique-task scheduling; the load runs
					// straight from this async block.
					__state.loadBlock.invoke(null);
					return;		
				}

				// A null cached object counts as a miss and leads to a provider load; any non-null
				// object is returned as the schema.
				cache.getCachedObject(__state.cacheKey, null, new DataLayerGetCachedObjectSuccessBlock()
				{
					public void invoke(Object cachedObject)
					{

						__state.cachedObject = cachedObject;
						/*HANDLE CACHED OBJECT*/
						if (__state.cachedObject == null)
						{

							// create scheduled task
			                	__state.context.getTaskExecutor().executeUniqueTask("GoogleAds", __state.cacheKey, new DataLayerScheduledAsyncBlock()
			                	{
				                	@Override
				                	public void invoke(DataLayerBlock completion)
				                	{
					                	// perform requested action
					                	__state.loadBlock.invoke(completion);
				                	}
			                	}, __state.errorHandler);
						}
						else
						{
							// On a hit the schema is delivered from a further async call; the cast
							// holds because this class stores only schema lists under keys ending
							// in "_schema".
							__state.context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
							{
								// return from cache
			           			public void invoke()
			           			{
									// return cached object
										/*RETURN*/
									__state.handler.invoke((ArrayList<TableSchemaColumn>)__state.cachedObject);
								}
							}, __state.errorHandler);
						}
					}

				}, __state.errorHandler);
			}
		}, __state.errorHandler);

		// Returned before the cache lookup or provider fetch has finished.
		return __state.task;
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	// FIELD DATA
	// -------------------------------------------------------------------------------------------------------------------------------------------

	public TaskHandle getFieldData(IDataLayerContext context, XmlaDataServiceFieldDataRequest request, DataLayerQuickFilterSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		errorHandler.invoke(new ReportPlusError("Not implemented"));
	    return new TaskHandle();
	}

	public TaskHandle getGlobalFilterData(IDataLayerContext context, XmlaDataServiceGlobalFilterDataRequest request, DataLayerGlobalFilterSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		errorHandler.invoke(new ReportPlusError("Not implemented"));
	    return new TaskHandle();
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	// HIERARCHIES
	// -------------------------------------------------------------------------------------------------------------------------------------------

	public TaskHandle getHierarchies(IDataLayerContext context, XmlaEditorHierarchiesRequest request, boolean skipCache, DataLayerXmlaHierarchyListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Hierarchies are filtered to the requested dimension and not filtered by search term.
		return this.getAllHierarchies(context, request, request.getDimensionUniqueName(), null, skipCache, handler, errorHandler);
	}

	/**
	 * Shared by getHierarchies (filter by dimension) and searchDimensionElements (filter by search
	 * term across all dimensions); either filter is off when its argument is null.
	 */
	private TaskHandle getAllHierarchies(IDataLayerContext context, BaseXmlaEditorRequest request, String dimensionUniqueName, String searchTerm, boolean skipCache, final DataLayerXmlaHierarchyListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		/*GET HIERARCHIES*/
		final GetAllHierarchiesState __state = new GetAllHierarchiesState();
        __state.dimensionUniqueName = dimensionUniqueName;
        __state.searchTerm = searchTerm;
        __state.handler = handler;

        return this.getResourceSchema(context, request.getContext(), skipCache, request.getDataSource(), request.getDataSourceItem(), new DataLayerSchemaSuccessBlock()
        {
        @Override
        public void invoke(ArrayList<TableSchemaColumn> schema)
        {

            __state.handler.invoke(getHierarchiesFromSchema(schema, __state.dimensionUniqueName, __state.searchTerm));
        }
    }, errorHandler);
	}

	/**
	 * Makes a hierarchy for each dimension or segment column that passes the filters, then sorts
	 * them by caption. Example: with term "Date" and no dimension filter, a column segments.date
	 * labelled Date in group Segments gets unique name segments.date, dimension dim:Segments and
	 * aggregation DAY, plus the DATE dimension type if its column type is a date type.
	 */
	private static ArrayList<XmlaHierarchy> getHierarchiesFromSchema(ArrayList<TableSchemaColumn> schema, String dimensionUniqueName, String searchTerm)
	{
		// Lowered once here; matchesSearchTerm lowers each compared value, making the match
		// case-insensitive.
		final String lowerSearchTerm = searchTerm != null ? StringHelper.toLowerCaseInvariant(searchTerm) : null;
		final ArrayList hierarchies = new ArrayList();
		for (TableSchemaColumn schemaColumn : schema)
		{
			if (XmlaGoogleAdsDataService.isDimensionColumn(schemaColumn) || isSegmentColumn(schemaColumn))
			{
				final String groupName = XmlaGoogleAdsDataService.getGroupName(schemaColumn);
				final String group = groupName != null ? "dim:" + groupName : null;
				final String columnId = schemaColumn.getName();
				final String title = schemaColumn.getLabel();
				// A column is kept only if it has a group, belongs to the requested dimension when
				// one is given, and its name or label contains the term when one is given. Segment
				// columns also take their dimension from their own ParentResourceDisplayName.
				if (group != null && (dimensionUniqueName == null || group.equals(dimensionUniqueName)) && (searchTerm == null || matchesSearchTerm(columnId, lowerSearchTerm) || matchesSearchTerm(title, lowerSearchTerm)))
				{
					final XmlaHierarchy h = new XmlaHierarchy();
					h.setUniqueName(columnId);
					h.setCaption(title);
					h.setDimensionUniqueName(group);
					// Every hierarchy built here gets origin 0.
					h.setOrigin(0);

					h.setDimensionType(isDateSchemaColumn(schemaColumn) ?
						DashboardXmlaDimensionEnumType.DATE : DashboardXmlaDimensionEnumType.REGULAR);

                    // Called for every hierarchy, not just date ones; names outside the fixed
                    // segments list get DAY.
                    h.setDateAggregationType(XmlaGoogleAdsDataService.getDateAggregation(columnId));

					h.setProperties(CloneUtils.cloneDictionary(schemaColumn.getProperties()));
					hierarchies.add(h);
				}
			}
		}
		
		// Orders by lowercased caption; a null caption is passed to NativeStringUtility.compare as
		// null.
		NativeDataLayerUtility.sortList(hierarchies, new DataLayerCompareBlock()
		{
			@Override
			public int invoke(Object a, Object b)
			{
				final String aCaption = ((XmlaHierarchy)a).getCaption();
				final String bCaption = ((XmlaHierarchy)b).getCaption();
				return NativeStringUtility.compare(aCaption == null ? null : StringHelper.toLowerCaseInvariant(aCaption), bCaption == null ? null : StringHelper.toLowerCaseInvariant(bCaption));
			}
		});

		// The sort works on an untyped list, so the result is copied into a typed list.
		return XmlaGoogleAdsDataService.createHierarchyList(hierarchies);
	}

	/**
	 * Copies elements in order into a typed list; each element must be an XmlaHierarchy, which
	 * holds because only hierarchies are added by the caller.
	 */
	private static ArrayList<XmlaHierarchy> createHierarchyList(ArrayList list)
	{
		final ArrayList<XmlaHierarchy> hierarchies = new ArrayList<XmlaHierarchy>();
		final int count = list.size();
		for (int i = 0;i < count; i++)
		{
			hierarchies.add((XmlaHierarchy)list.get(i));
		}

		return hierarchies;
	}

	/**
	 * Substring match; term must already be lowercased by the caller, since only value is lowered
	 * here.
	 */
	private static boolean matchesSearchTerm(String value, String term)
	{
		return NativeDataLayerUtility.stringIndexOf(StringHelper.toLowerCaseInvariant(value), term) >= 0;
	}

	/**
	 * Reads the ParentResourceDisplayName property as a String; a null result means the column
	 * adds no dimension and no hierarchy.
	 */
	private static String getGroupName(TableSchemaColumn item) 
	{
	    return (String)item.getProperties().getObjectValue("ParentResourceDisplayName");
	}

	/**
	 * A column is a dimension column when its name has neither the "metrics." nor the "segments."
	 * prefix.
	 */
	private static boolean isDimensionColumn(TableSchemaColumn item) 
	{
	    return !NativeStringUtility.startsWith(item.getName(), "metrics.") &&
	        !NativeStringUtility.startsWith(item.getName(), "segments.");
	}

	private static boolean isMetricColumn(TableSchemaColumn item) 
	{
	    return NativeStringUtility.startsWith(item.getName(), "metrics.");
	}

	private static boolean isSegmentColumn(TableSchemaColumn item) 
	{
	    return NativeStringUtility.startsWith(item.getName(), "segments.");
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	// HIERARCHY LEVELS
	// -------------------------------------------------------------------------------------------------------------------------------------------

	public TaskHandle getHierarchyLevels(IDataLayerContext context, XmlaEditorHierarchyLevelsRequest request, boolean skipCache, DataLayerXmlaLevelListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		errorHandler.invoke(new ReportPlusError("Not implemented"));
	    return new TaskHandle();
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	// MEASURE GROUPS
	// -------------------------------------------------------------------------------------------------------------------------------------------

	public TaskHandle getMeasureGroups(IDataLayerContext context, XmlaEditorMeasureGroupsRequest request, boolean skipCache, DataLayerXmlaMeasureGroupListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		errorHandler.invoke(new ReportPlusError("Not implemented"));
	    return new TaskHandle();
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	// MEASURES
	// -------------------------------------------------------------------------------------------------------------------------------------------

	public TaskHandle getMeasures(IDataLayerContext context, XmlaEditorMeasuresRequest request, boolean skipCache, DataLayerXmlaMeasureListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		/*GET MEASURES*/
		final GetMeasuresState __state = new GetMeasuresState();
        __state.handler = handler;

        return this.getResourceSchema(context, request.getContext(), skipCache, request.getDataSource(), request.getDataSourceItem(), new DataLayerSchemaSuccessBlock()
        {
        @Override
        public void invoke(ArrayList<TableSchemaColumn> schema)
        {

            __state.handler.invoke(getMeasuresFromSchema(schema));
        }
    }, errorHandler);
	}

	/**
	 * Keeps schema order with no sorting or duplicate removal. Example: a column metrics.clicks
	 * labelled Clicks becomes a measure with unique name metrics.clicks, caption Clicks and group
	 * Metrics.
	 */
	private static ArrayList<XmlaMeasure> getMeasuresFromSchema(ArrayList<TableSchemaColumn> schema)
	{
		final ArrayList<XmlaMeasure> measures = new ArrayList<XmlaMeasure>();
		for (TableSchemaColumn schemaColumn : schema)
		{
			if (XmlaGoogleAdsDataService.isMetricColumn(schemaColumn))
			{
			    final XmlaMeasure m = new XmlaMeasure();
			    m.setUniqueName(schemaColumn.getName());
			    m.setCaption(schemaColumn.getLabel());
			    m.setMeasureGroupName(METRICS_GROUP);
				m.setProperties(CloneUtils.cloneDictionary(schemaColumn.getProperties()));
	            measures.add(m);
			}
		}
		
		return measures;
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	// SETS
	// -------------------------------------------------------------------------------------------------------------------------------------------

	public TaskHandle getSets(IDataLayerContext context, XmlaEditorSetsRequest request, boolean skipCache, DataLayerXmlaSetListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Reports an empty set list at once without loading the schema.
		handler.invoke(new ArrayList<>());
	    return new TaskHandle();
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	// DIMENSION ELEMENT PATH
	// -------------------------------------------------------------------------------------------------------------------------------------------

	public TaskHandle getDimensionElementPath(IDataLayerContext context, XmlaEditorElementPathRequest request, boolean skipCache, final DataLayerXmlaDimensionElementListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		/*GET DIMENSION ELEMENT PATH*/
		final GetDimensionElementPathState __state = new GetDimensionElementPathState();
        __state.handler = handler;

        // A new handle wraps the dimension load so the caller gets a handle for the whole path
        // lookup.
        final TaskHandle task = new TaskHandle();
        __state.result = new ArrayList<XmlaDimensionElement>();
        __state.element = request.getDimensionElement();
        // Read by nothing later in this method.
        final String hierarchyUniqueName = __state.element instanceof XmlaHierarchyLevel ? ((XmlaHierarchyLevel)__state.element).getHierarchyUniqueName() : null;
        // Goes through getDimensions, so the path lookup uses the same cached schema as the other
        // editor requests.
        task.addInternalTask(this.getDimensions(context, request, skipCache, new DataLayerXmlaDimensionListSuccessBlock()
        {
        @Override
        public void invoke(ArrayList<XmlaDimension> dimensions)
        {

            // The path is [dimension, element] when the element's dimension name matches a built
            // dimension, otherwise only [element]. Example: a hierarchy in dim:Campaign gives
            // [dim:Campaign dimension, that hierarchy].
            final XmlaDimension dimension = XmlaUtils.getDimension(dimensions, __state.element.getDimensionUniqueName());
            if (dimension != null)
            {

                __state.result.add(dimension);
            }

            __state.result.add(__state.element);
            __state.handler.invoke(__state.result);
        }
    }, errorHandler));

	    return task;
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	// SEARCH DIMENSION ELEMENTS
	// -------------------------------------------------------------------------------------------------------------------------------------------

	public TaskHandle searchDimensionElements(IDataLayerContext context, XmlaEditorSearchRequest request, boolean skipCache, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		/*SEARCH DIMENSION ELEMENTS*/
		final SearchDimensionElementsState __state = new SearchDimensionElementsState();
        __state.handler = handler;

        __state.result = new HashMap();

        __state.token = "";

		// Searches all dimensions with the request's term; every match adds its dimension name and
		// its own unique name as keys, all mapped to the same token. Repeated dimension keys
		// collapse, so two matches in dim:Campaign, campaign.id and campaign.name, give three
		// keys.
		return this.getAllHierarchies(context, request, null, request.getSearchTerm(), skipCache, new DataLayerXmlaHierarchyListSuccessBlock()
		{
		@Override
		public void invoke(ArrayList<XmlaHierarchy> hierarchies)
		{

			final int hierarchyCount = hierarchies.size();
			for (int i = 0;i < hierarchyCount; i++)
			{
				final XmlaHierarchy h = hierarchies.get(i);

				__state.result.put(h.getDimensionUniqueName(), __state.token);
				__state.result.put(h.getUniqueName(), __state.token);
			}
			
			__state.handler.invoke(__state.result);
		}
	}, errorHandler);
	}

    /**
     * Matches exact, case-sensitive field names: segments.date and segments.week give DAY,
     * segments.month MONTH, segments.quarter QUARTER, segments.year YEAR, and any other name DAY.
     */
    private static DashboardDateAggregationType getDateAggregation(String fieldName) 
    {
        if (fieldName.equals("segments.date")) {
            return com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType.DAY;
        }

        if (fieldName.equals("segments.week")) {
            return com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType.DAY;
        }

        if (fieldName.equals("segments.month")) {
            return com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType.MONTH;
        }

        if (fieldName.equals("segments.quarter")) {
            return com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType.QUARTER;
        }

        if (fieldName.equals("segments.year")) {
            return com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType.YEAR;
        }

        return com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType.DAY;
    }



/**
 * Carries the caller's handler into the schema callback of getDimensions.
 */
class GetDimensionsState
{
	public DataLayerXmlaDimensionListSuccessBlock handler;
}

/**
 * Carries the handler into the error callback of clearCache.
 */
class ClearCacheState
{
	public DataLayerSuccessBlock handler;
}

}

/**
 * Carries the result map, token and handler into the hierarchy callback of
 * searchDimensionElements.
 */
class SearchDimensionElementsState
{
	public HashMap result;
	/**
	 * Value stored for every key of the result map.
	 */
	public String token;
	public DataLayerObjectSuccessBlock handler;
}

/**
 * Carries the path list, the requested element and the handler into the dimension callback.
 */
class GetDimensionElementPathState
{
	public ArrayList<XmlaDimensionElement> result;
	public XmlaDimensionElement element;
	public DataLayerXmlaDimensionElementListSuccessBlock handler;
}

/**
 * Carries the caller's handler into the schema callback of getMeasures.
 */
class GetMeasuresState
{
	public DataLayerXmlaMeasureListSuccessBlock handler;
}

/**
 * Carries the dimension filter, search term and handler into the schema callback of
 * getAllHierarchies.
 */
class GetAllHierarchiesState
{
	public String dimensionUniqueName;
	public String searchTerm;
	public DataLayerXmlaHierarchyListSuccessBlock handler;
}

/**
 * Shared by loadBlock and the nested async callbacks of one getResourceSchema call; the inputs are
 * set first, and completion, schema and cachedObject are filled in as the steps run.
 */
class GetResourceSchemaState
{
	public IDataLayerContext context;
	public BaseRequestContext requestContext;
	public boolean skipCache;
	public BaseDataSource ds;
	public BaseDataSourceItem dsItem;
	public DataLayerSchemaSuccessBlock handler;
	public DataLayerErrorBlock errorHandler;
	public ITableDataProvider gaProvider;
	public TaskHandle task;
	public String cacheKey;
	public DataLayerScheduledAsyncBlock loadBlock;
	/**
	 * Set by loadBlock; null when the load runs on the skipCache path.
	 */
	public DataLayerBlock completion;
	public ArrayList<TableSchemaColumn> schema;
	/**
	 * Result of the cache lookup; null means a miss and triggers the scheduled load.
	 */
	public Object cachedObject;
}

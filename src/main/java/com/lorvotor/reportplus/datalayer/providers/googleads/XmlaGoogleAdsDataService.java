/*
 * Turns the Google Ads provider's flat table schema into XMLA editor metadata: dimensions,
 * hierarchies and measures, plus element paths and search results. Each method that needs the
 * schema goes through getResourceSchema. That method reads the schema from a per-instance
 * in-memory cache, or fetches it from the provider registered under the Google Ads key when the
 * cache misses or skipCache is set, and stores it before handing it on. Columns are sorted into
 * kinds by name prefix: "metrics." columns become measures, "segments." columns feed the Segments
 * dimension, and all others are grouped into dimensions by their ParentResourceDisplayName
 * property. Results are delivered through callbacks, and the returned TaskHandle collects any
 * provider request that was started.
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

/**
 * Its only instance state is the schema cache, which is shared by every request made through this
 * instance.
 */
public class XmlaGoogleAdsDataService implements IXmlaDataService
{
	/**
	 * Schemas are stored here under the XMLA metadata cache key plus "_schema"; clearCache
	 * delegates to it.
	 */
	private IObjectCacheStorage cache = new InMemoryCacheStorage("GoogleAds Metadata");

	/**
	 * Measure group name given to every measure built from a "metrics." column.
	 */
	private static String METRICS_GROUP = "Metrics";
	/**
	 * Caption of the dimension added after the sorted groups whenever the schema has any
	 * "segments." column; its unique name becomes "dim:Segments".
	 */
	private static String SEGMENTS_GROUP = "Segments";

	/**
	 * True for DATE, DATE_TIME and TIME columns; hierarchies built from such columns get the DATE
	 * dimension type instead of REGULAR.
	 */
	public static boolean isDateSchemaColumn(TableSchemaColumn column)
	{
		return column.getType() == DashboardDataType.DATE || 
			column.getType() == DashboardDataType.DATE_TIME ||
			column.getType() == DashboardDataType.TIME;
	}

	//#region IXmlaDataService impl

	public void clearCache(DataLayerSuccessBlock handler)
	{

		final DataLayerSuccessBlock capturedHandler = handler;

		// The caller's handler runs on success and also on failure, with the error dropped, so a
		// clear never reaches the caller as an error.
		this.cache.clearCache(handler, new DataLayerErrorBlock()
		{
			@Override
			public void invoke(ReportPlusError e)
			{
				capturedHandler.invoke();
			}
		});
	}

	public TaskHandle getData(IDataLayerContext context,
							  XmlaDataServiceDataRequest request,
							  DataLayerWidgetSuccessBlock handler,
							  DataLayerErrorBlock errorHandler)
	{
		errorHandler.invoke(new ReportPlusError("Not implemented"));
		return new TaskHandle();
	}

	public TaskHandle getCubeInfo(IDataLayerContext dataLayerContext,
								  BaseXmlaEditorRequest request,
								  final Action__1<XmlaCubeInfo> handler,
								  DataLayerErrorBlock errorHandler)
	{
		// Answers synchronously, before returning, with the shared dummyCubeInfo; no provider call
		// is made.
		handler.invoke(XmlaCubeInfo.dummyCubeInfo);
		return new TaskHandle();
	}

	public TaskHandle getDimensions(IDataLayerContext context,
									BaseXmlaEditorRequest request,
									boolean skipCache,
									final DataLayerXmlaDimensionListSuccessBlock handler,
									DataLayerErrorBlock errorHandler)
	{
		final DataLayerXmlaDimensionListSuccessBlock capturedHandler = handler;

		 // Fetches the schema, honouring skipCache, then converts it in the schema callback;
		 // provider errors go straight to errorHandler.
		 return this.getResourceSchema(context, request.getContext(), skipCache,
				 request.getDataSource(),
				 request.getDataSourceItem(), new DataLayerSchemaSuccessBlock()
		{
			@Override
			public void invoke(ArrayList<TableSchemaColumn> schema)
			{
				capturedHandler.invoke(getDimensionsFromSchema(schema));
			}
		}, errorHandler);
	}

	/**
	 * Builds one dimension per distinct group name of columns that are neither metrics nor
	 * segments, and ignores columns without a group name. Each dimension gets "dim:" plus the
	 * group as its unique name, which is the same form getHierarchiesFromSchema uses for a
	 * hierarchy's dimension, so the two line up.
	 */
	private static ArrayList<XmlaDimension> getDimensionsFromSchema(ArrayList<TableSchemaColumn> schema)
	{
		// addedGroups gives quick duplicate checks, while groupNames keeps the order in which
		// groups are first seen until the sort.
		HashSet addedGroups = new HashSet();
		ArrayList<String> groupNames = new ArrayList<String>();

		boolean hasSegments = false;
		for (TableSchemaColumn schemaColumn : schema)
		{
			if (isDimensionColumn(schemaColumn))
			{
				String group = getGroupName(schemaColumn);
				if (group != null && !addedGroups.contains(group))
				{
					addedGroups.add(group);
					groupNames.add(group);
				}
			}
			// Segment columns are only counted here; they never add a group name in this loop.
			hasSegments = hasSegments || isSegmentColumn(schemaColumn);
		}

		NativeDataLayerUtility.sortStringList(groupNames);

		// Appended after sorting so Segments always comes last. Example: columns campaign.name
		// (group Campaign), metrics.clicks and segments.date yield dim:Campaign then dim:Segments,
		// and metrics.clicks adds nothing.
		if (hasSegments)
		{
			groupNames.add(SEGMENTS_GROUP);
		}

		ArrayList<XmlaDimension> dimensions = new ArrayList<XmlaDimension>();
		for(String name : groupNames)
		{
			XmlaDimension dim = new XmlaDimension();
			dim.setUniqueName("dim:" + name);
			dim.setCaption(name);
			dimensions.add(dim);
		}

		return dimensions;
	}

	/**
	 * Delivers the schema to handler asynchronously on the context's task executor. With skipCache
	 * the provider is asked directly. Otherwise the cache is read first, and on a miss the load is
	 * scheduled through executeUniqueTask under "GoogleAds" and the cache key. The returned handle
	 * gains the provider's task only when a load happens, so on a cache hit it holds no internal
	 * task.
	 */
	private TaskHandle getResourceSchema(final IDataLayerContext context,
										 final BaseRequestContext requestContext, final boolean skipCache, final BaseDataSource ds,
									final BaseDataSourceItem dsItem,
									final DataLayerSchemaSuccessBlock handler,
									final DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final BaseRequestContext capturedRequestContext = requestContext;
		final boolean capturedSkipCache = skipCache;
		final BaseDataSource capturedDs = ds;
		final BaseDataSourceItem capturedDsItem = dsItem;
		final DataLayerSchemaSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;

		// Resolved when the call is made and cast to ITableDataProvider, so the Google Ads key
		// must map to a table provider.
		final ITableDataProvider capturedGaProvider = (ITableDataProvider)capturedContext.getDataProvider(ProviderKeys.googleAdsProviderKey);
		final TaskHandle capturedTask = new TaskHandle();

		// Keyed by context, data source and item, with a "_schema" suffix; the same key is used
		// for the cache read, the store and the unique-task id.
		final String capturedCacheKey = CacheKeyGenerator.getCacheKeyForXmlaMetadata(capturedContext,
				capturedDs,
				capturedDsItem, null) + "_schema";

		// Shared load step for both the skipCache path and the cache-miss path; completion is null
		// on the skipCache path, hence the null check before it is invoked.
		final DataLayerScheduledAsyncBlock capturedLoadBlock = new DataLayerScheduledAsyncBlock()
		{
			@Override
			public void invoke(final DataLayerBlock completion)
			{
				final DataLayerBlock capturedCompletion = completion;

				ProviderSchemaRequest schemaRequest = ProviderSchemaRequest.create(capturedDs, capturedDsItem,
						capturedRequestContext, capturedSkipCache);
				capturedTask.addInternalTask(capturedGaProvider.getSchema(capturedContext, schemaRequest, new DataLayerSchemaSuccessBlock()
				{
					@Override
					public void invoke(final ArrayList<TableSchemaColumn> schema)
					{
						final ArrayList<TableSchemaColumn> capturedSchema = schema;

						// The schema is stored even when skipCache was set, so a forced reload
						// also refreshes the cache. handler only runs from the store's success
						// block, and storeObject is given errorHandler for failures.
						XmlaGoogleAdsDataService.this.cache.storeObject(capturedCacheKey, schema, 
                                new DataLayerSuccessBlock()
                                {
                                    @Override
                                    public void invoke()
                                    {
                                        // The scheduler's completion is signalled before the
                                        // handler receives the schema.
                                        if (capturedCompletion != null)
                                        {
                                            capturedCompletion.invoke();
                                        }
                                        capturedHandler.invoke(capturedSchema);
                                    }
                                }, capturedErrorHandler);
                    }
                }, capturedErrorHandler));
            }
        };
		
		capturedContext.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{
			@Override
			public void invoke()
			{
				// skipCache bypasses both the cache read and the unique-task scheduling.
				if (capturedSkipCache)
				{
					capturedLoadBlock.invoke(null);
					return;
				}

				XmlaGoogleAdsDataService.this.cache.getCachedObject(capturedCacheKey, null,
                        new DataLayerGetCachedObjectSuccessBlock()
                        {
                            public void invoke(Object o)
                            {
                                final Object capturedO = o;

                                // A null cached object is treated as a miss.
                                if (capturedO == null)
                                {
                                    capturedContext.getTaskExecutor().executeUniqueTask("GoogleAds",
                                            capturedCacheKey, new DataLayerScheduledAsyncBlock()
                                            {
                                                @Override
                                                public void invoke(DataLayerBlock completion)
                                                {
                                                    capturedLoadBlock.invoke(completion);
                                                }
                                            },
                                            capturedErrorHandler);
                                }
                                else
                                {
                                    // A hit is still delivered in a separate async step rather
                                    // than inside the cache callback.
                                    capturedContext.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
                                    {
                                        @Override
                                        public void invoke()
                                        {
                                            // The cast relies on this key holding what the store
                                            // above writes, a list of schema columns.
                                            capturedHandler.invoke((ArrayList<TableSchemaColumn>)capturedO);
                                        }
                                    }, capturedErrorHandler);
                                }
                            }
                        }, capturedErrorHandler);
            }
        }, capturedErrorHandler);
        return capturedTask;
    }

    public TaskHandle getFieldData(IDataLayerContext context,
                                   XmlaDataServiceFieldDataRequest request,
                                   DataLayerQuickFilterSuccessBlock handler,
                                   DataLayerErrorBlock errorHandler)
    {
        errorHandler.invoke(new ReportPlusError("Not implemented"));
        return new TaskHandle();
    }

    public TaskHandle getGlobalFilterData(IDataLayerContext context,
                                          XmlaDataServiceGlobalFilterDataRequest request,
                                          DataLayerGlobalFilterSuccessBlock handler,
                                          DataLayerErrorBlock errorHandler)
    {
        errorHandler.invoke(new ReportPlusError("Not implemented"));
        return new TaskHandle();
    }

    public TaskHandle getHierarchies(IDataLayerContext context,
                                     XmlaEditorHierarchiesRequest request,
                                     boolean skipCache,
                                     DataLayerXmlaHierarchyListSuccessBlock handler,
                                     DataLayerErrorBlock errorHandler)
    {
        // Lists the hierarchies of one dimension with no search filter; a null dimension unique
        // name lists them for every dimension.
        return this.getAllHierarchies(context, request, request.getDimensionUniqueName(), null, skipCache,  handler, errorHandler);
    }

	/**
	 * Shared by getHierarchies and searchDimensionElements: fetches the schema, then filters it by
	 * dimension and search term in getHierarchiesFromSchema.
	 */
	private TaskHandle getAllHierarchies(IDataLayerContext context,
                                         BaseXmlaEditorRequest request,
                                         final String dimensionUniqueName,
                                         final String searchTerm,
                                         boolean skipCache,
                                         final DataLayerXmlaHierarchyListSuccessBlock handler,
                                         DataLayerErrorBlock errorHandler)
    {
        final DataLayerXmlaHierarchyListSuccessBlock capturedHandler = handler;

        return this.getResourceSchema(context, request.getContext(), skipCache, request.getDataSource(),
                request.getDataSourceItem(),
                new DataLayerSchemaSuccessBlock()
                {
                    @Override
                    public void invoke(ArrayList<TableSchemaColumn> schema)
                    {
                        capturedHandler.invoke(getHierarchiesFromSchema(schema, dimensionUniqueName, searchTerm));
                    }
                },
                errorHandler);
    }

    /**
     * Builds one hierarchy per non-metric column that has a group name, keeping it only if it
     * passes the dimension filter and the search term; the result is sorted by caption, ignoring
     * case.
     */
    private static ArrayList<XmlaHierarchy> getHierarchiesFromSchema(ArrayList<TableSchemaColumn> schema,
                                                                     String dimensionUniqueName,
                                                                     String searchTerm)
    {
        // The term is lowercased once here, and matchesSearchTerm lowercases each value, so
        // matching is a case-insensitive substring test. Example: the term "Camp" matches a column
        // named campaign.name or a label "Campaign Name".
        String lowerSearchTerm = searchTerm != null ? StringHelper.toLowerCaseInvariant(searchTerm) : null;

        ArrayList hierarchies = new ArrayList();

        for (TableSchemaColumn schemaColumn : schema)
        {
            if (!(isDimensionColumn(schemaColumn) || isSegmentColumn(schemaColumn)))
            {
                continue;
            }

            String groupName = getGroupName(schemaColumn);
            // Uses the same "dim:" prefix as getDimensionsFromSchema, so a dimension unique name
            // taken from that list matches here.
            String group = groupName != null ? "dim:" + groupName : null;
            String columnId = schemaColumn.getName();
            String title = schemaColumn.getLabel();

            // A null dimensionUniqueName or a null searchTerm turns that filter off; a column
            // without a group is always dropped.
            if (group != null &&
               (dimensionUniqueName == null || group.equals(dimensionUniqueName)) &&
               (searchTerm == null || (matchesSearchTerm(columnId, lowerSearchTerm) || matchesSearchTerm(title,lowerSearchTerm))))
            {
                XmlaHierarchy h  = new XmlaHierarchy();
                h.setUniqueName(columnId);
                h.setCaption(title);
                h.setDimensionUniqueName(group);
                h.setOrigin(0);
                h.setDimensionType(isDateSchemaColumn(schemaColumn) ? DashboardXmlaDimensionEnumType.DATE  : DashboardXmlaDimensionEnumType.REGULAR );

                 // Every hierarchy gets an aggregation, including non-date ones, because
                 // getDateAggregation falls back to DAY.
                 h.setDateAggregationType(getDateAggregation(columnId));
                 h.setProperties(CloneUtils.cloneDictionary(schemaColumn.getProperties()));

                 hierarchies.add(h);
            }
        }

        // Compares lowercased captions; a null caption is passed to NativeStringUtility.compare as
        // null.
        NativeDataLayerUtility.sortList(hierarchies, new DataLayerCompareBlock()
        {
            @Override
            public int invoke(Object a, Object b)
            {
                String aCaption = ((XmlaHierarchy)a).getCaption();
                String bCaption = ((XmlaHierarchy)b).getCaption();

                return NativeStringUtility.compare(aCaption == null ? null : StringHelper.toLowerCaseInvariant(aCaption), bCaption == null ? null : StringHelper.toLowerCaseInvariant(bCaption));
            }
        });

        return createHierarchyList(hierarchies);
    }

    /**
     * Copies the raw sorted list into a typed list, element by element in the same order.
     */
    private static ArrayList<XmlaHierarchy> createHierarchyList(ArrayList list)
    {
        ArrayList<XmlaHierarchy> hierarchies = new ArrayList<XmlaHierarchy>();
        int count = list.size();
        for(int i = 0; i < count; i++)
        {
            hierarchies.add((XmlaHierarchy) list.get(i));
        }
        return hierarchies;
    }

    /**
     * term must already be lowercase, as getHierarchiesFromSchema prepares it; only value is
     * lowercased here.
     */
    private static boolean matchesSearchTerm(String value, String term)
    {
        return NativeDataLayerUtility.stringIndexOf(StringHelper.toLowerCaseInvariant(value), term) >= 0;
    }


	/**
	 * A null result drops the column from both the dimension list and the hierarchy list.
	 */
	private static String getGroupName(TableSchemaColumn item)
	{
		return (String)item.getProperties().getObjectValue("ParentResourceDisplayName");
	}

	private static boolean isDimensionColumn(TableSchemaColumn item)
	{
		// Anything not prefixed "metrics." or "segments." counts as a dimension column.
		return !NativeStringUtility.startsWith(item.getName(), "metrics.") && !NativeStringUtility.startsWith(item.getName(), "segments.");
	}

	private static boolean isMetricColumn(TableSchemaColumn item)
	{
		return NativeStringUtility.startsWith(item.getName(), "metrics.");
	}

	private static boolean isSegmentColumn(TableSchemaColumn item)
	{
		return NativeStringUtility.startsWith(item.getName(), "segments.");
	}

	public TaskHandle getHierarchyLevels(IDataLayerContext context,
                                         XmlaEditorHierarchyLevelsRequest request,
                                         boolean skipCache,
                                         DataLayerXmlaLevelListSuccessBlock handler,
                                         DataLayerErrorBlock errorHandler)
    {
        errorHandler.invoke(new ReportPlusError("Not implemented"));
        return new TaskHandle();
    }

    public TaskHandle getMeasureGroups(IDataLayerContext context,
                                       XmlaEditorMeasureGroupsRequest request,
                                       boolean skipCache,
                                       DataLayerXmlaMeasureGroupListSuccessBlock handler,
                                       DataLayerErrorBlock errorHandler)
    {
        errorHandler.invoke(new ReportPlusError("Not implemented"));
        return new TaskHandle();
    }

    public TaskHandle getMeasures(IDataLayerContext context,
                                  XmlaEditorMeasuresRequest request,
                                  boolean skipCache,
                                  final DataLayerXmlaMeasureListSuccessBlock handler,
                                  DataLayerErrorBlock errorHandler)
    {
        final DataLayerXmlaMeasureListSuccessBlock capturedHandler = handler;

        // Measures come from the same cached schema as dimensions and hierarchies, so one fetch
        // can serve all three.
        return this.getResourceSchema(context, request.getContext(), skipCache,  request.getDataSource(),
                request.getDataSourceItem(),
                new DataLayerSchemaSuccessBlock()
                {
                    @Override
                    public void invoke(ArrayList<TableSchemaColumn> schema)
                    {
                        capturedHandler.invoke(getMeasuresFromSchema(schema));
                    }
                },
                errorHandler);
    }

    /**
     * Keeps metric columns in schema order, unlike hierarchies, which are sorted, and puts them
     * all in the Metrics group.
     */
    private static ArrayList<XmlaMeasure> getMeasuresFromSchema(ArrayList<TableSchemaColumn> schema)
    {
        ArrayList<XmlaMeasure> measures = new ArrayList<XmlaMeasure>();

         for (TableSchemaColumn schemaColumn : schema)
         {
             if (!isMetricColumn(schemaColumn))
             {
                 continue;
             }

             XmlaMeasure m = new XmlaMeasure();
             m.setUniqueName(schemaColumn.getName());
             m.setCaption(schemaColumn.getLabel());
             m.setMeasureGroupName(METRICS_GROUP);

             m.setProperties(CloneUtils.cloneDictionary(schemaColumn.getProperties()));

             measures.add(m);
         }

         return measures;
    }

    public TaskHandle getSets(IDataLayerContext context,
                              XmlaEditorSetsRequest request,
                              boolean skipCache,
                              DataLayerXmlaSetListSuccessBlock handler,
                              DataLayerErrorBlock errorHandler)
    {
        // Answers synchronously with an empty list, before the handle is returned.
        handler.invoke(new ArrayList<>());
        return new TaskHandle();
    }

	/**
	 * Builds the path as dimension then element. The dimension is looked up among the
	 * schema-derived dimensions by the element's dimension unique name, and it is left out if not
	 * found, in which case the list holds only the element.
	 */
	public TaskHandle getDimensionElementPath(IDataLayerContext context, XmlaEditorElementPathRequest request, boolean skipCache, final DataLayerXmlaDimensionElementListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerXmlaDimensionElementListSuccessBlock capturedHandler = handler;
		TaskHandle task = new TaskHandle();

		final ArrayList<XmlaDimensionElement> capturedResult = new ArrayList<XmlaDimensionElement>();

		final XmlaDimensionElement capturedElement = request.getDimensionElement();

		final String hierarchyUniqueName = capturedElement instanceof XmlaHierarchyLevel ?
				((XmlaHierarchyLevel)capturedElement).getHierarchyUniqueName() : null;

		// The outer handle wraps the task returned by getDimensions.
		task.addInternalTask(getDimensions(context, request, skipCache,
				new DataLayerXmlaDimensionListSuccessBlock()
				{
					@Override
					public void invoke(ArrayList<XmlaDimension> dimensions)
					{
						XmlaDimension dimension = XmlaUtils.getDimension(dimensions, capturedElement.getDimensionUniqueName());
						if (dimension != null)
						{
							capturedResult.add(dimension);
						}

						capturedResult.add(capturedElement);

						capturedHandler.invoke(capturedResult);
					}
				}, errorHandler));

		return task;
	}

	/**
	 * Returns a map whose keys are the unique names of every matching hierarchy and of its
	 * dimension, each mapped to the same token. Membership of either kind of name can be checked,
	 * and several hierarchies in one dimension leave a single dimension key.
	 */
	public TaskHandle searchDimensionElements(IDataLayerContext context, XmlaEditorSearchRequest request, boolean skipCache, final DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerObjectSuccessBlock capturedHandler = handler;
		final HashMap capturedResult = new HashMap();
		final String capturedToken = "";

        // Passes no dimension filter, so the search spans every group.
        return this.getAllHierarchies(context, request, null, request.getSearchTerm(), skipCache, new DataLayerXmlaHierarchyListSuccessBlock()
		{
			@Override
			public void invoke(ArrayList<XmlaHierarchy> hierarchies)
			{
				int hierarchyCount = hierarchies.size();
				for (int i = 0; i < hierarchyCount; i++)
				{
					XmlaHierarchy h = hierarchies.get(i);
					capturedResult.put(h.getDimensionUniqueName(), capturedToken);
					capturedResult.put(h.getUniqueName(), capturedToken);
				}

                capturedHandler.invoke(capturedResult);
            }
        }, errorHandler);
    }
    //#endregion

    private static DashboardDateAggregationType getDateAggregation(String fieldName)
    {
        // Maps segment date fields to an aggregation; segments.week maps to DAY, and any other
        // name, including non-date columns, also falls back to DAY. Example: segments.quarter
        // gives QUARTER, and campaign.name gives DAY.
        if (fieldName.equals("segments.date"))
        {
            return DashboardDateAggregationType.DAY;
        }
        else if (fieldName.equals("segments.week"))
        {
            return DashboardDateAggregationType.DAY;
        }
        else if (fieldName.equals("segments.month"))
        {
            return DashboardDateAggregationType.MONTH;
        }
        else if (fieldName.equals("segments.quarter"))
        {
            return DashboardDateAggregationType.QUARTER;
        }
        else if (fieldName.equals("segments.year"))
        {
            return DashboardDateAggregationType.YEAR;
        }

        return  DashboardDateAggregationType.DAY;
    }
}

/*
 * Adapts Google Analytics column metadata to the XMLA editor interface, and turns an XMLA widget
 * data spec into a tabular spec for a GA query. The metadata requests for dimensions, hierarchies,
 * measures, search and element paths all go through getGaColumns. It fetches the column list from
 * the GA metadata provider and keeps it in an in-memory cache shared by this instance. Each caller
 * then filters those items by their "columntype" and "group" parameters. The static
 * getTabularDataSpecForGaRequest path clones the data source item and writes dimension, metric,
 * segment and date-range parameters into it. It also builds fields, summarization and quick
 * filters from the spec's filters, rows, columns and measures.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Binding;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardXmlaDimensionEnumType;
import com.lorvotor.reportplus.dashboardmodel.DataSpecBindings;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FieldBindingSource;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;
import com.lorvotor.reportplus.dashboardmodel.QuickFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDateFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimension;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchyLevel;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.dashboardmodel.XmlaMember;
import com.lorvotor.reportplus.dashboardmodel.XmlaRegularFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaStringFilterRule;
import com.lorvotor.reportplus.datalayer.BaseRequestContext;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerBlock;
import com.lorvotor.reportplus.datalayer.DataLayerCompareBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerGlobalFilterSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerQuickFilterSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerScheduledAsyncBlock;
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
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataProvider;
import com.lorvotor.reportplus.datalayer.ITableDataProvider;
import com.lorvotor.reportplus.datalayer.IXmlaDataService;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.QuickFilterDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaDataServiceDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaDataServiceFieldDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaDataServiceGlobalFilterDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaLoadMetadataRequest;
import com.lorvotor.reportplus.datalayer.api.BaseXmlaEditorRequest;
import com.lorvotor.reportplus.datalayer.api.HierarchicalFilterValue;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.ValuesResult;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorElementPathRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchiesRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchyLevelsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasureGroupsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasuresRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSearchRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSetsRequest;
import com.lorvotor.reportplus.datalayer.engine.BindingSupport;
import com.lorvotor.reportplus.datalayer.engine.CacheKeyGenerator;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.engine.IObjectCacheStorage;
import com.lorvotor.reportplus.datalayer.engine.InMemoryCacheStorage;
import com.lorvotor.reportplus.datalayer.engine.NativeDateFilterUtility;
import com.lorvotor.reportplus.datalayer.engine.db.DataLayerGetCachedObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.engine.xmla.XmlaUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Several interface methods here only report a "Not implemented" error or return an empty result.
 * The others derive everything from the provider's column list or segment list.
 */
public class XmlaGaDataService implements IXmlaDataService
{
	/**
	 * Holds one column list per data source item, under keys ending in "_columns". Every metadata
	 * method of this instance reads it through getGaColumns, and clearCache empties it.
	 */
	private IObjectCacheStorage _cache = new InMemoryCacheStorage("GA Metadata");
	
	/**
	 * Derives the XMLA dimension type from the column's data type. For example, "ga:dateHour" maps
	 * to DATE_TIME and so becomes a DATE dimension, while a column such as "ga:country" maps to
	 * STRING1 and becomes REGULAR.
	 */
	private static DashboardXmlaDimensionEnumType getDimensionTypeForColumn(String columnName)
	{
		DashboardDataType type = getDataTypeForColumn(columnName);
		if (type == DashboardDataType.DATE || type == DashboardDataType.DATE_TIME || type == DashboardDataType.TIME)
			return DashboardXmlaDimensionEnumType.DATE;
		
		return DashboardXmlaDimensionEnumType.REGULAR;
	}

	/**
	 * Matches exact column names only. Any other name, including non-date columns, falls through
	 * to YEAR, so every hierarchy is given some aggregation type even when its dimension type is
	 * REGULAR.
	 */
	private static DashboardDateAggregationType getDateAggregationTypeForColumn(String columnName)
	{
		if (columnName.equals("ga:date"))
			return DashboardDateAggregationType.DAY;
		else if (columnName.equals("ga:yearMonth"))
			return DashboardDateAggregationType.MONTH;
		else if (columnName.equals("ga:dateHourMinute"))
			return DashboardDateAggregationType.MINUTE;
		else if (columnName.equals("ga:dateHour"))
			return DashboardDateAggregationType.HOUR;
		return DashboardDateAggregationType.YEAR;
	}

	/**
	 * Checks run in order: the two date names, then the two date-time names, then the "Count"
	 * suffix. A name such as "ga:sessionCount" gives NUMBER, and anything else is STRING1. Both
	 * the hierarchy dimension type and the placeholder fields for bound columns depend on this
	 * mapping.
	 */
	public static DashboardDataType getDataTypeForColumn(String columnName)
	{
		if (columnName.equals("ga:date") || columnName.equals("ga:yearMonth"))
			return DashboardDataType.DATE;
		else if (columnName.equals("ga:dateHourMinute") || columnName.equals("ga:dateHour"))
			return DashboardDataType.DATE_TIME;
		else if (NativeStringUtility.endsWith(columnName, "Count"))
			return DashboardDataType.NUMBER;
		else
			return DashboardDataType.STRING1;
	}
	
	public XmlaGaDataService()
	{
	}
	
	/**
	 * The error block also calls the success handler, so the caller gets a completion callback
	 * whether or not the clear succeeds, and the error itself is dropped.
	 */
	public void clearCache(final DataLayerSuccessBlock handler)
	{
		_cache.clearCache(handler, new DataLayerErrorBlock()
		{
			public void invoke(ReportPlusError e)
			{
				handler.invoke();
			}
		});
	}
	
	/**
	 * As the Google Ads service does: the shared dummy cube info, answered at once.
	 */
	public TaskHandle getCubeInfo(IDataLayerContext dataLayerContext, BaseXmlaEditorRequest request, com.lorvotor.controls.Action__1<com.lorvotor.reportplus.datalayer.api.XmlaCubeInfo> handler, DataLayerErrorBlock errorHandler)
	{
		// The handler is invoked synchronously, before the returned handle exists, so the handle
		// carries no internal task.
		handler.invoke(com.lorvotor.reportplus.datalayer.api.XmlaCubeInfo.dummyCubeInfo);
		return new TaskHandle();
	}

	public TaskHandle getData(IDataLayerContext context, XmlaDataServiceDataRequest request, DataLayerWidgetSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// The error is raised synchronously and the returned handle has no work attached; the
		// success handler is never called.
		errorHandler.invoke(new ReportPlusError("Not implemented"));
		return new TaskHandle();
	}
	
	@SuppressWarnings("unchecked")
	public TaskHandle getDimensions(IDataLayerContext context, BaseXmlaEditorRequest request, boolean skipCache, final DataLayerXmlaDimensionListSuccessBlock handler,
			DataLayerErrorBlock errorHandler)
	{
		// Builds the dimensions from the shared column list, so this follows the same caching and
		// skipCache rules as hierarchies and measures.
		return getGaColumns(context, request.getContext(), skipCache, request.getDataSource(), request.getDataSourceItem(), new DataLayerMetadataItemListSuccessBlock()
		{
			public void invoke(ArrayList<MetadataItem> items)
			{
				handler.invoke(getDimensionsFromColumns(items));
			}
		}, errorHandler);
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<XmlaDimension> getDimensionsFromColumns(ArrayList<MetadataItem> items)
	{
		// The set filters out repeated group names, while the list keeps one entry per group for
		// sorting and output.
		HashSet<String> addedGroups = new HashSet<String>();
		ArrayList<String> groupNames = new ArrayList<String>();
		for (MetadataItem i : items)
		{
			NativeTypedDictionary parameters = i.getDataSourceItem().getParameters();
			// Only DIMENSION columns contribute groups. Groups that hold only METRIC columns
			// appear as measure groups instead, through getMeasuresFromColumns.
			if (!isDimensionColumn(i))
				continue;
			
			// A dimension column without a "group" parameter adds no dimension, and
			// getHierarchiesFromColumns also skips it, so such a column is not shown at all.
			String group = parameters.containsKey("group") ? (String)parameters.getObjectValue("group") : null;
			if (group != null && !addedGroups.contains(group))
			{
				addedGroups.add(group);
				groupNames.add(group);
			}
		}
			
		// Sorting after collection means the dimension order follows group names, not the order of
		// the provider's columns.
		NativeDataLayerUtility.sortStringList(groupNames);

		ArrayList<XmlaDimension> dimensions = new ArrayList<XmlaDimension>();
		for (String name : groupNames)
		{
			XmlaDimension dim = new XmlaDimension();
			// The "dim:" prefix must match the one getHierarchiesFromColumns puts on each
			// hierarchy's dimension name; element paths and hierarchy filtering rely on both being
			// built the same way. For example, group "User" becomes "dim:User".
			dim.setUniqueName("dim:" + name);
			dim.setCaption(name);
			dimensions.add(dim);
		}

		return dimensions;
	}
	
	@SuppressWarnings("unchecked")
	private TaskHandle getGaColumns(final IDataLayerContext context, final BaseRequestContext requestContext, final boolean skipCache, final BaseDataSource ds, final BaseDataSourceItem dsItem,
			final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		// The provider is looked up by the fixed GA key, not by the data source's own provider
		// value as getFieldData does.
		final IDataProvider gaProvider = context.getDataProvider(ProviderKeys.googleAnalyticsProviderKey);
		final IMetadataProvider mdProvider = gaProvider.getMetadataProvider();
				
		// This handle is returned to the caller before any loading starts. loadBlock attaches the
		// metadata provider's task to it later, once the fetch is actually issued.
		final TaskHandle task = new TaskHandle();
		// The key is built from the data source and item, and the "_columns" suffix keeps this
		// entry apart from other XMLA metadata keys the generator produces for the same item.
		final String cacheKey = CacheKeyGenerator.getCacheKeyForXmlaMetadata(context, ds, dsItem, null) + "_columns";
		
		// Performs the real fetch and cache write. Its completion argument is the unique-task
		// completion on a cache miss, and null when skipCache bypasses the cache.
		final DataLayerScheduledAsyncBlock loadBlock = new DataLayerScheduledAsyncBlock()
		{
			public void invoke(final DataLayerBlock completion)
			{
				MetadataItem mdItem = new MetadataItem();
				mdItem.setDataSource(ds);
				mdItem.setDataSourceItem(dsItem);
				// Asks the metadata provider for the columns of dsItem rather than for segments or
				// other children.
				mdItem.setItemType("TYPE-COLUMNS");
				
				MetadataProviderChildrenRequest childrenRequest = new MetadataProviderChildrenRequest(ds, mdItem);
				// Copies the caller's request context into the children request, so the provider
				// call runs with the same request settings.
				childrenRequest.getContext().copyFromContext(requestContext);
								
				task.setInternalTask(mdProvider.getChildren(context, childrenRequest, new DataLayerMetadataItemListSuccessBlock()
				{
					public void invoke(final ArrayList<MetadataItem> items)
					{
						// The list is stored before anyone is notified. The handler is only
						// reached from the store's success block, so a later cached read sees the
						// same list the first caller received.
						_cache.storeObject(cacheKey, items, new DataLayerSuccessBlock()
						{
							public void invoke()
							{
								// Completion is released before the handler runs, ending the
								// unique task. It is null on the skipCache path, where no unique
								// task exists.
								if (completion != null)
									completion.invoke();
								
								handler.invoke(items);
							}
						}, errorHandler);
					}
				}, errorHandler));
			}
		};

		// All work starts on the task executor, so getGaColumns returns its handle before any
		// handler or error callback fires.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{
			public void invoke()
			{
				// skipCache bypasses only the read; loadBlock still stores the fresh list, which
				// refreshes the cache for later calls.
				if (skipCache)
				{
					loadBlock.invoke(null);
				}
				else
				{
					_cache.getCachedObject(cacheKey, null, new DataLayerGetCachedObjectSuccessBlock()
					{
						@SuppressWarnings("unchecked")
						public void invoke(final Object cachedObject)
						{
							if (cachedObject == null)
							{
								// A cache miss runs the load through executeUniqueTask under the
								// "GA" category and the cache key. loadBlock receives the
								// completion it calls once the list is stored.
								context.getTaskExecutor().executeUniqueTask("GA", cacheKey, new DataLayerScheduledAsyncBlock()
								{
									public void invoke(DataLayerBlock completion)
									{
										loadBlock.invoke(completion);
									}
								}, errorHandler);
							}
							else
							{
								// A cache hit is also delivered through the executor, so the
								// handler is asynchronous on both branches.
								context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
								{
									public void invoke()
									{
										// The unchecked cast relies on this key holding only the
										// lists that loadBlock stores.
										handler.invoke((ArrayList<MetadataItem>)cachedObject);
									}
								}, errorHandler);
							}
						}
					}, errorHandler);
				}
			}				
		}, errorHandler);
		return task;
	}

	@SuppressWarnings("unchecked")
	public TaskHandle getFieldData(IDataLayerContext context, XmlaDataServiceFieldDataRequest request, final DataLayerQuickFilterSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		BaseDataSource ds = request.getDataSource();
		// Unlike getGaColumns, the provider is resolved from the data source's own provider value,
		// and it must be an ITableDataProvider for the cast below.
		IDataProvider provider = context.getDataProvider(ds.getProvider());
		if (provider == null)
		{
			// A missing provider is reported synchronously, and the empty handle returned has no
			// task.
			errorHandler.invoke(ReportPlusError.createProviderNotFoundError(ds, context.getIsSDK()));
			return new TaskHandle();
		}
		final ITableDataProvider gaProvider = (ITableDataProvider)provider;
		
		// load Segments
		MetadataItem mdItem = new MetadataItem();
		mdItem.setDataSource(request.getDataSource());
		mdItem.setDataSourceItem(request.getDataSourceItem());
		// Requests segment children, not columns. The result is a segment value list for the quick
		// filter, not column data, and it bypasses the column cache.
		mdItem.setItemType("TYPE-SEGMENTS");
		
		MetadataProviderChildrenRequest mdRequest = new MetadataProviderChildrenRequest(request.getDataSource(), mdItem);
		mdRequest.getContext().copyFromContext(request.getRequestContext());
				
		return gaProvider.getMetadataProvider().getChildren(context, mdRequest, new DataLayerMetadataItemListSuccessBlock()
		{
			public void invoke(ArrayList<MetadataItem> items)
			{
				ValuesResult result = new ValuesResult();
				ArrayList<HierarchicalFilterValue> resultValues = new ArrayList<HierarchicalFilterValue>();
				
				int itemCount = items.size();
				for (int i = 0; i < itemCount; i++)
				{
					MetadataItem item = items.get(i);
					
					HierarchicalFilterValue value = new HierarchicalFilterValue();
					// Each value takes its value from the "segmentid" parameter, its level name
					// from "segmenttype", and its name from the item's display name.
					// getSelectedSegment later reads the selected value as the segment id.
					value.setValue((String)item.getDataSourceItem().getParameters().getObjectValue("segmentid"));
					value.setName(item.getDisplayName());
					value.setLevelName((String)item.getDataSourceItem().getParameters().getObjectValue("segmenttype"));
					
					resultValues.add(value);
				}

				// order by segment name
				NativeDataLayerUtility.sortList(resultValues, new DataLayerCompareBlock()
				{
					public int invoke(Object a, Object b)
					{
						return NativeDataLayerUtility.compareLiteralCaseInsensitive(((FilterValue)a).getName(), ((FilterValue)b).getName());
					}
				});
				
				// Copies the sorted values into the result's own list before handing it over.
				addFilterValues(resultValues, result);
				handler.invoke(result);
			}
		}, errorHandler);
	}
	
	@SuppressWarnings("unchecked")
	private static void addFilterValues(ArrayList values, ValuesResult result)
	{
		ArrayList<FilterValue> resultList = result.getValues();
		for (int i = 0, count = values.size(); i < count; i++) 
		{
			resultList.add((FilterValue)values.get(i));
		}
	}
	
	public TaskHandle getGlobalFilterData(IDataLayerContext context, XmlaDataServiceGlobalFilterDataRequest request, DataLayerGlobalFilterSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		errorHandler.invoke(new ReportPlusError("Not implemented"));
		return new TaskHandle();
	}
	
	public TaskHandle getHierarchies(IDataLayerContext context, XmlaEditorHierarchiesRequest request, boolean skipCache, DataLayerXmlaHierarchyListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Passes no search term. A null dimension unique name in the request lets hierarchies of
		// every group through.
		return getAllHierarchies(context, request, request.getDimensionUniqueName(), null, skipCache, handler, errorHandler);
	}

	/**
	 * Shared by getHierarchies and searchDimensionElements. The search path passes a null
	 * dimension and a term, so it searches across all groups.
	 */
	private TaskHandle getAllHierarchies(final IDataLayerContext context, final BaseXmlaEditorRequest request, final String dimensionUniqueName, final String searchTerm, boolean skipCache, final DataLayerXmlaHierarchyListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		return getGaColumns(context, request.getContext(), skipCache, request.getDataSource(), request.getDataSourceItem(), new DataLayerMetadataItemListSuccessBlock()
		{
			public void invoke(ArrayList<MetadataItem> items)
			{
				handler.invoke(getHierarchiesFromColumns(items, dimensionUniqueName, searchTerm));
			}
		}, errorHandler);
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<XmlaHierarchy> getHierarchiesFromColumns(ArrayList<MetadataItem> items, String dimensionUniqueName, String searchTerm)
	{
		// The term is lowercased once here; each candidate is lowercased inside matchesSearchTerm,
		// so matching ignores case.
		String lowerSearchTerm = searchTerm != null ? StringHelper.toLowerCaseInvariant(searchTerm) : null;
		ArrayList<XmlaHierarchy> hierarchies = new ArrayList<XmlaHierarchy>();

		for (MetadataItem i : items)
		{
			if (!isDimensionColumn(i))
				continue;
			
			NativeTypedDictionary parameters = i.getDataSourceItem().getParameters();
			// The group gets the same "dim:" prefix as the dimension unique names, so
			// dimensionUniqueName must be given in that form. For example, group "Time" with
			// "dim:Time" passes, but plain "Time" would filter everything out.
			String group = parameters.containsKey("group") ? "dim:" + (String)parameters.getObjectValue("group") : null;
			String columnId = i.getDataSourceItem().getId();
			String title = i.getDataSourceItem().getTitle();
			
			// A null dimensionUniqueName accepts any group. Columns without a group are always
			// skipped.
			if (group == null || (dimensionUniqueName != null && !group.equals(dimensionUniqueName)))
				continue;
			
			// the search term has to match the column id or its title
			if (searchTerm != null && !matchesSearchTerm(columnId, lowerSearchTerm) && !matchesSearchTerm(title, lowerSearchTerm))
				continue;
			
			XmlaHierarchy h = new XmlaHierarchy();
			h.setUniqueName(columnId);
			h.setCaption(title);
			h.setDimensionUniqueName(group);
			h.setDescription(parameters.containsKey("description") ? (String)parameters.getObjectValue("description") : null);
			h.setOrigin(0);
			// Both types come from the column id. "ga:date" gives a DATE hierarchy with DAY
			// aggregation, and "ga:yearMonth" gives DATE with MONTH.
			h.setDimensionType(getDimensionTypeForColumn(columnId));
			h.setDateAggregationType(getDateAggregationTypeForColumn(columnId));
			
			hierarchies.add(h);
		}
		
		// Orders by lowercased caption, so hierarchies are sorted across all groups together, not
		// grouped by dimension.
		NativeDataLayerUtility.sortList(hierarchies, new DataLayerCompareBlock()
		{
			public int invoke(Object a, Object b)
			{
				String aCaption = ((XmlaHierarchy)a).getCaption();
				String bCaption = ((XmlaHierarchy)b).getCaption();
				return NativeStringUtility.compare(aCaption == null ? null : StringHelper.toLowerCaseInvariant(aCaption), bCaption == null ? null : StringHelper.toLowerCaseInvariant(bCaption));
			}
		});
		// Copies the sorted list into a new typed list before returning it.
		return createHierarchyList(hierarchies);	
	}

	private static ArrayList<XmlaHierarchy> createHierarchyList(ArrayList list)
	{
		ArrayList<XmlaHierarchy> hierarchies = new ArrayList<XmlaHierarchy>();
		for (int i = 0, count = list.size(); i < count; i++) 
		{
			hierarchies.add((XmlaHierarchy)list.get(i));
		}
		return hierarchies;
	}

	private static boolean matchesSearchTerm(String value, String term)
	{
		// The term must already be lowercase, because only the value is lowercased here; this is a
		// substring match, not a prefix match.
		return NativeDataLayerUtility.stringIndexOf(StringHelper.toLowerCaseInvariant(value), term) >= 0;
	}
	
	/**
	 * Returns null when the item has no "columntype" parameter.
	 */
	private static String getColumnType(MetadataItem item)
	{
		NativeTypedDictionary parameters = item.getDataSourceItem().getParameters();
		String columnType = parameters.containsKey("columntype") ? (String)parameters.getObjectValue("columntype") : null;
		return columnType;
	}
	
	private static boolean isDimensionColumn(MetadataItem item)
	{
		String columnType = getColumnType(item);
		// Exact, case-sensitive comparison; a column whose type is missing or different is neither
		// a dimension nor a metric.
		return "DIMENSION".equals(columnType);
	}
	
	private static boolean isMetricColumn(MetadataItem item)
	{
		String columnType = getColumnType(item);
		return "METRIC".equals(columnType);
	}
	
	public TaskHandle getHierarchyLevels(IDataLayerContext context, XmlaEditorHierarchyLevelsRequest request, boolean skipCache, DataLayerXmlaLevelListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Hierarchy levels are not derived from columns; the error is reported synchronously.
		errorHandler.invoke(new ReportPlusError("Not implemented"));
		return new TaskHandle();
	}
	
	public TaskHandle getMeasureGroups(IDataLayerContext context, XmlaEditorMeasureGroupsRequest request, boolean skipCache, DataLayerXmlaMeasureGroupListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Measure groups are not listed here, although getMeasures filters by the group name it is
		// given.
		errorHandler.invoke(new ReportPlusError("Not implemented"));
		return new TaskHandle();
	}
	
	@SuppressWarnings("unchecked")
	public TaskHandle getMeasures(IDataLayerContext context, final XmlaEditorMeasuresRequest request, boolean skipCache, final DataLayerXmlaMeasureListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		return getGaColumns(context, request.getContext(), skipCache, request.getDataSource(), request.getDataSourceItem(), new DataLayerMetadataItemListSuccessBlock()
		{
			public void invoke(ArrayList<MetadataItem> items)
			{
				// The measure group name from the request narrows the metrics to one group; null
				// returns metrics of every group.
				handler.invoke(getMeasuresFromColumns(items, request.getMeasureGroupName()));
			}
		}, errorHandler);
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<XmlaMeasure> getMeasuresFromColumns(ArrayList<MetadataItem> items, String measureGroupName)
	{
		ArrayList<XmlaMeasure> measures = new ArrayList<XmlaMeasure>();
		for (MetadataItem i : items)
		{
			if (!isMetricColumn(i))
				continue;
			
			NativeTypedDictionary parameters = i.getDataSourceItem().getParameters();
			String group = parameters.containsKey("group") ? (String)parameters.getObjectValue("group") : null;
			if (group == null || (measureGroupName != null && !group.equals(measureGroupName)))
				continue;
			
			XmlaMeasure m = new XmlaMeasure();
			m.setUniqueName(i.getDataSourceItem().getId());
			m.setCaption(i.getDataSourceItem().getTitle());
			m.setMeasureGroupName(group);
			m.setDescription(parameters.containsKey("description") ? (String)parameters.getObjectValue("description") : null);
			measures.add(m);
		}
		
		return measures;
	}
	
	@SuppressWarnings("unchecked")
	public TaskHandle getSets(IDataLayerContext context, XmlaEditorSetsRequest request, boolean skipCache, DataLayerXmlaSetListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Sets are never listed; an empty list is delivered synchronously.
		handler.invoke(new ArrayList<>());
		return new TaskHandle();
	}
	
	@SuppressWarnings("unchecked")
	public TaskHandle getDimensionElementPath(IDataLayerContext context, XmlaEditorElementPathRequest request, boolean skipCache, final DataLayerXmlaDimensionElementListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final TaskHandle task = new TaskHandle();
		final ArrayList<XmlaDimensionElement> result = new ArrayList<XmlaDimensionElement>();
		final XmlaDimensionElement element = request.getDimensionElement();
		final String hierarchyUniqueName = element instanceof XmlaHierarchyLevel ? ((XmlaHierarchyLevel)element).getHierarchyUniqueName() : null;
	
		// The dimension lookup's handle is added to the outer handle, so the caller holds a single
		// handle for the whole request.
		task.addInternalTask(getDimensions(context, request, skipCache, new DataLayerXmlaDimensionListSuccessBlock()
		{
			public void invoke(ArrayList<XmlaDimension> dimensions)
			{
				XmlaDimension dimension = XmlaUtils.getDimension(dimensions, element.getDimensionUniqueName());
				if (dimension != null)
					result.add(dimension);
				
				result.add(element);
				handler.invoke(result);
			}
		}, errorHandler));

		return task;
	}
	
	public TaskHandle loadMetadata(IDataLayerContext context, XmlaLoadMetadataRequest request, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		errorHandler.invoke(new ReportPlusError("Not implemented"));
		return new TaskHandle();
	}
	
	@SuppressWarnings("unchecked")
	public TaskHandle searchDimensionElements(IDataLayerContext context, XmlaEditorSearchRequest request, boolean skipCache, final DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// The map is used as a set: keys are the dimension and hierarchy unique names of every
		// hierarchy that matches, and values are empty. Several hierarchies in one group collapse
		// into a single dimension key.
		final HashMap<String, String> result = new HashMap<String, String>();
		String token = "";
		
		// Dimension elements are searched by hierarchy id or title only; each matching hierarchy
		// contributes itself and its dimension.
		return getAllHierarchies(context, request, null, request.getSearchTerm(), skipCache, new DataLayerXmlaHierarchyListSuccessBlock()
		{
			public void invoke(ArrayList<XmlaHierarchy> hierarchies)
			{
				for (int i = 0, hierarchyCount = hierarchies.size(); i < hierarchyCount; i++)
				{
					XmlaHierarchy h = hierarchies.get(i);
					result.put(h.getDimensionUniqueName(), "");
					result.put(h.getUniqueName(),"");
				}

				handler.invoke(result);
			}
		}, errorHandler);
	}

	/**
	 * Runs synchronously. It builds the tabular spec, calls the handler, and returns an empty
	 * handle. For a quick filter request on the segment element, it returns null without calling
	 * the handler.
	 */
	public static TaskHandle getTabularDataSpecForGaRequest(WidgetDataRequest request, IDataLayerContext dataLayerContext, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		XmlaDataSpec dataSpec = (XmlaDataSpec) request.getWidget().getDataSpec();
		// Cloning lets the parameters written below change only this request's item, not the
		// widget's own data source item.
		BaseDataSourceItem dsItem = (BaseDataSourceItem)((IDashboardModelObject)dataSpec.getDataSourceItem()).clone();

		TabularDataSpec tabularSpec = new TabularDataSpec();
		tabularSpec.setDataSourceItem(dsItem);
		tabularSpec.setBindings(dataSpec.getBindings());

		// The dimension list comes from rows and columns only; elements used only as filters are
		// not requested as GA dimensions.
		dsItem.getParameters().setObjectValue("dimensions", getGaDimensionList(dataSpec));
		// Calculated measures are left out of the GA metric list but still get fields and value
		// entries below, so their expressions are evaluated over the fetched metrics.
		dsItem.getParameters().setObjectValue("metrics", getGaMetricList(dataSpec));
		
		XmlaDimensionElement xmlaQuickFilter = null;
		if (request instanceof QuickFilterDataRequest)
		{
			xmlaQuickFilter = ((QuickFilterDataRequest)request).getXmlaQuickFilter();
			if (xmlaQuickFilter != null && isSegmentDimensionElement(xmlaQuickFilter))
				return null; // for segments, we don't need any result data
		}
		
		// Collection order is filters, data filters, rows, columns, then the quick filter element,
		// and duplicates are kept. The field loop below keeps the first occurrence, so an element
		// found in both filters and rows takes its field and filter from the filters copy.
		ArrayList<XmlaDimensionElement> allFields = new ArrayList<XmlaDimensionElement>();
		XmlaUtils.addAllFields(allFields, dataSpec.getFilters());
		XmlaUtils.addAllFields(allFields, dataSpec.getDataFilters());
		XmlaUtils.addAllFields(allFields, dataSpec.getRows());
		XmlaUtils.addAllFields(allFields, dataSpec.getColumns());
		if (xmlaQuickFilter != null)
			allFields.add(xmlaQuickFilter);

		// The segment is sent as a request parameter, not a filtered field; only the first
		// selected value of the first matching segment element is used.
		String selectedSegment = getSelectedSegment(allFields);		
		if (selectedSegment != null)
			dsItem.getParameters().setObjectValue("segment", selectedSegment);
		
		SummarizationSpec summarization = new SummarizationSpec();
		// The row setter's return value feeds the column setter, so row and column grand totals
		// are hidden or shown together, following the spec's flag.
		summarization.setHideGrandTotalCol(summarization.setHideGrandTotalRow(!dataSpec.getShowGrandTotals()));
		summarization.setKeepOriginalNameForAggregatedFields(true);
		tabularSpec.setSummarizationSpec(summarization);
		
		for (XmlaDimensionElement de : allFields)
		{
			// Segment elements never become fields, and an element already added as a field is
			// skipped.
			if (isSegmentDimensionElement(de) || DashboardModelUtils.getField(tabularSpec.getFields(), de.getUniqueName()) != null)
				continue;

			tabularSpec.getFields().add(createField(de));
		}

		// Rows and columns depend on the fields created above, since
		// createSummarizationDimensionField looks each one up by unique name.
		for (XmlaDimensionElement de : dataSpec.getRows())
		{
			summarization.getRows().add(createSummarizationDimensionField(tabularSpec, de));
		}

		for (XmlaDimensionElement de : dataSpec.getColumns())
		{
			summarization.getColumns().add(createSummarizationDimensionField(tabularSpec, de));
		}
		
		// Only the spec's filters become quick filters; data filters turn into field filters
		// through createField but get no quick filter entry.
		for (XmlaDimensionElement de : dataSpec.getFilters())
		{
			if (isSegmentDimensionElement(de))
				continue;

			addQuickFilter(tabularSpec, de);
		}

		if (xmlaQuickFilter != null)
		{
			addQuickFilter(tabularSpec, xmlaQuickFilter);
			// the quick filter is also added as a row
			summarization.getRows().add(createSummarizationDimensionField(tabularSpec, xmlaQuickFilter));
		}

		// Each measure becomes a NUMBER field after the dimension fields, with no duplicate check,
		// and its display settings are copied onto its value field.
		for (XmlaMeasure m : dataSpec.getMeasures())
		{
			Field field = new Field();

			field.setFieldName(m.getUniqueName());
			field.setFieldLabel(m.getDisplayCaption());
			field.setFieldType(DashboardDataType.NUMBER);
			tabularSpec.getFields().add(field);
			
			SummarizationValueField svf = DashboardModelUtils.createSummarizationValueField(field);
			svf.setFormatting(m.getFormatting());
			svf.setConditionalFormatting(m.getConditionalFormatting());
			svf.setIsHidden(m.getIsHidden());
			svf.setIsCalculated(m.getIsCalculated());
			svf.setExpression(m.getExpression());
			svf.setSorting(m.getSorting());
			
			summarization.getValues().add(svf);
		}
		
		// Must run after every field is added, so only bound columns still missing from the spec
		// get placeholder fields.
		ensureBindingRequiredFields(tabularSpec);
		
		// The "ga:date" filter comes from a binding when that field is bound, and otherwise from
		// the spec element. copyDateRange turns it into start and end parameters on the cloned
		// item.
		final XmlaDateFilter dateFilter = getDateFilter(dataSpec, tabularSpec, request, "ga:date");
		if (dateFilter != null)
			copyDateRange(dateFilter,  dsItem.getParameters(), dataLayerContext, request.getContext());
	
		handler.invoke(tabularSpec);
		return new TaskHandle();
	}

	private static boolean isSegmentDimensionElement(XmlaDimensionElement de)
	{
		// Compares the unique name exactly, so each element passed in must have a non-null unique
		// name.
		return de.getUniqueName().equals("ga:segment");
	}

	private static String getSelectedSegment(ArrayList<XmlaDimensionElement> allFields)
	{
		for (XmlaDimensionElement de : allFields)
		{
			if (!isSegmentDimensionElement(de))
				continue;
			
			Filter filter = de.getXmlaFilter() == null ? null : de.getXmlaFilter().getFilter();
			if (filter instanceof XmlaRegularFilter && filter.getFilterType() == DashboardFilterEnumType.SELECTED_VALUES && filter.getSelectedValues() != null && filter.getSelectedValues().size() > 0)
				return (String)filter.getSelectedValues().get(0).getValue();
		}
		
		return null;
	}

	private static void addQuickFilter(TabularDataSpec tabularSpec, XmlaDimensionElement de)
	{
		QuickFilter qf = new QuickFilter();
		qf.setFieldName(de.getUniqueName());
		// The quick filter is dynamic only when the element has an XMLA filter marked dynamic; an
		// element without a filter gets a static quick filter.
		qf.setIsDynamic(de.getXmlaFilter() != null && de.getXmlaFilter().getIsDynamic());
		tabularSpec.getQuickFilters().add(qf);
	}
	private static SummarizationDimensionField createSummarizationDimensionField(TabularDataSpec tabularSpec, XmlaDimensionElement de)
	{
		// Expects the field created earlier for this unique name; expanded items and drill-down
		// member unique names are copied onto the summarization field.
		Field tabularField = DashboardModelUtils.getField(tabularSpec.getFields(), de.getUniqueName());
		SummarizationDimensionField sf = DashboardModelUtils.createSummarizationField(tabularField);

		if (de.getExpandedItems() != null && de.getExpandedItems().size() > 0)
		{
			sf.getExpandedItems().addAll(de.getExpandedItems());
		}

		if (de.getDrillDownMembers() != null && de.getDrillDownMembers().size() > 0)
		{
			for (XmlaMember dm : de.getDrillDownMembers())
			{
				sf.getDrillDownElements().add(dm.getUniqueName());
			}
		}

		if (sf instanceof SummarizationDateField)
		{
			((SummarizationDateField)sf).setDateAggregationType(de.getDateAggregationType());
			// Any settings object of another type is replaced, so the fiscal year start month can
			// always be set on a DateTimeFieldSettings.
			if (!(tabularField.getSettings() instanceof DateTimeFieldSettings))
				tabularField.setSettings(new DateTimeFieldSettings());
			
			((DateTimeFieldSettings)tabularField.getSettings()).setDateFiscalYearStartMonth(de.getDateFiscalYearStartMonth());
		}

		return sf;
	}
	
	public static XmlaDateFilter getDateFilter(XmlaDataSpec xmlaSpec, TabularDataSpec spec, WidgetDataRequest request, String fieldName)
	{
		// For a bound field, the binding's filter takes over. Only a DateTimeFilter is converted,
		// and any other binding filter gives null even when the spec has its own date filter.
		if (isFieldBound(spec, fieldName))
		{
			Field field = DashboardModelUtils.getField(spec.getFields(), fieldName);
			Filter filter = BindingSupport.getBindingFilterForField(request, field);

			if (filter instanceof DateTimeFilter)
			{
				DateTimeFilter dtFilter = (DateTimeFilter)filter;
	
				XmlaDateFilter xmlaFilter = new XmlaDateFilter();
				xmlaFilter.setCustomDateRange(dtFilter.getCustomDateRange());	
				xmlaFilter.setFilterType(dtFilter.getFilterType());
				xmlaFilter.setRuleType(dtFilter.getRuleType());
				xmlaFilter.setSelectedValues(dtFilter.getSelectedValues());
				xmlaFilter.setIncludeToday(dtFilter.getIncludeToday());
				return xmlaFilter;
			}

			return null;
		}

		// For an unbound field, the element is searched in filters, data filters, rows, then
		// columns, and only an XmlaDateFilter on it is returned.
		XmlaDimensionElement dateElement = getDateElement(xmlaSpec, fieldName);
		Filter filter = dateElement == null || dateElement.getXmlaFilter() == null ? null : dateElement.getXmlaFilter().getFilter();
		return filter instanceof XmlaDateFilter ? (XmlaDateFilter)filter : null;
	}

	/**
	 * True when any field-sourced binding names this field; a null or empty binding list gives
	 * false.
	 */
	private static boolean isFieldBound(TabularDataSpec spec, String fieldName)
	{
		spec.getFields();
		DataSpecBindings bindings =  spec.getBindings();
		ArrayList<Binding> bindingList = bindings == null ? null : bindings.getBindings();
		if (!(bindingList != null && bindingList.size() != 0))
			return false;
		
		for (Binding b : bindingList)
		{
			if (!(b.getSource() instanceof FieldBindingSource))
				continue;
			
			if (((FieldBindingSource)b.getSource()).getFieldName().equals(fieldName))
				return true;
		}
		
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private static void ensureBindingRequiredFields(TabularDataSpec spec)
	{
		ArrayList<Field> fields = spec.getFields();
		DataSpecBindings bindings =  spec.getBindings();
		ArrayList<Binding> bindingList = bindings == null ? null : bindings.getBindings();
		if (!(bindingList != null && bindingList.size() != 0))
			return;
		
		for (Binding b : bindingList)
		{
			if (!(b.getSource() instanceof FieldBindingSource))
				continue;

			String fieldName = ((FieldBindingSource)b.getSource()).getFieldName(); 
			
			if (DashboardModelUtils.getField(fields, fieldName) == null)
			{
				// add a dummy field for a bound column that is not in the spec yet, so it is still a bindable column
				fields.add(createFieldWithName(fieldName));
			}
		}
	}
	
	private static Field createFieldWithName(String fieldName)
	{
		// The type is taken from the column name, so a bound "ga:yearMonth" placeholder becomes a
		// DATE field and an unknown name becomes STRING1.
		Field field = new Field();
		field.setFieldType(getDataTypeForColumn(fieldName));
		field.setFieldName(fieldName);
		return field;
	}

	private static Field createField(XmlaDimensionElement de)
	{
		Field field = new Field();
		
		field.setFieldName(de.getUniqueName());
		// Falls back to the caption when the display caption is null or empty; the type is DATE
		// only for DATE dimensions and STRING1 otherwise.
		field.setFieldLabel(StringHelper.isNullOrEmpty(de.getDisplayCaption()) ?  de.getCaption() : de.getDisplayCaption());
		field.setFieldType(de.getDimensionType() == DashboardXmlaDimensionEnumType.DATE ? DashboardDataType.DATE : DashboardDataType.STRING1);
		field.setSorting(de.getSorting());
		
		field.setFilter(convertXmlaFilter(de));
		
		return field;
	}
	
	private static Filter convertXmlaFilter(XmlaDimensionElement de)
	{
		XmlaFilter xmlaFilter = de.getXmlaFilter();
		Filter filter = xmlaFilter == null ? null : xmlaFilter.getFilter();
		// Only a regular filter on a REGULAR dimension is converted; date dimensions and other
		// filter classes give no field filter.
		if (filter == null || !(filter instanceof XmlaRegularFilter) || de.getDimensionType() != DashboardXmlaDimensionEnumType.REGULAR)
			return null;

		XmlaRegularFilter rFilter = (XmlaRegularFilter)filter;
		
		StringFilter newFilter = new StringFilter();
		newFilter.setFilterType(rFilter.getFilterType());
		// A rule filter needs an XmlaStringFilterRule, or no filter is produced at all. Other
		// filter types yield a StringFilter carrying only the filter type.
		if (rFilter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE)
		{
			if (!(rFilter.getFilterRule() instanceof XmlaStringFilterRule))
				return null;
			
			XmlaStringFilterRule strRule = (XmlaStringFilterRule)rFilter.getFilterRule();
			newFilter.setRuleType(strRule.getRuleType());
			newFilter.setValue(strRule.getValue());
		}
		else if (rFilter.getFilterType() == DashboardFilterEnumType.SELECTED_VALUES)
		{
			newFilter.setSelectedValues(rFilter.getSelectedValues());
		}
		
		return newFilter;
	}
	
	public static QuickFilter getQuickFilter(IDataLayerContext context, TabularDataSpec dataSpec, XmlaDimensionElement element)
	{
		// Returns the first quick filter whose field name equals the element's unique name, or
		// null when none matches.
		for (QuickFilter qf : dataSpec.getQuickFilters())
		{
			if (qf.getFieldName().equals(element.getUniqueName()))
				return qf;
		}
		return null;
	}
	
	private static XmlaDimensionElement getDateElement(XmlaDataSpec spec, String uniqueName)
	{
		// Search order sets precedence: a date element in filters wins over the same element in
		// data filters, rows or columns.
		XmlaDimensionElement de = XmlaUtils.getElement(spec.getFilters(), uniqueName);
		if (de != null)
			return de;

		de = XmlaUtils.getElement(spec.getDataFilters(), uniqueName);
		if (de != null)
			return de;
	
		de = XmlaUtils.getElement(spec.getRows(), uniqueName);
		if (de != null)
			return de;
		
		de =XmlaUtils.getElement(spec.getColumns(), uniqueName);
		if (de != null)
			return de;
		
		return null;
	}
	
	/**
	 * Parameter keys that copyDateRange writes onto the data source item.
	 */
	public static String START_DATE = "start-date";
	public static String END_DATE = "end-date";

	public static void copyDateRange(Filter filter, NativeTypedDictionary parameters, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
	{
		// Only rule-based XMLA date filters produce a range; any other filter leaves the
		// parameters unchanged.
		if (!(filter instanceof XmlaDateFilter))
			return;

		XmlaDateFilter dtFilter = (XmlaDateFilter)filter;
		if (dtFilter.getFilterType() != DashboardFilterEnumType.FILTER_BY_RULE)
			return;

		Calendar from = null;
		Calendar to = null;
		if (dtFilter.getRuleType() == DashboardDateRuleType.CUSTOM_RANGE)
		{
			DateRange customRange = dtFilter.getCustomDateRange();
			// A custom range needs both ends set; if either is missing, from and to stay null and
			// nothing is written.
			if (!(customRange == null || NativeNullableUtility.isNullDateTime(customRange.getFrom()) || NativeNullableUtility.isNullDateTime(customRange.getTo())))
			{
				// GA uses inclusive ranges, we have to fix that
				from = NativeDateFilterUtility.adjustCustomRangeFrom(customRange.getFrom());
				to = NativeDateFilterUtility.adjustCustomRangeTo(customRange.getTo());
			} 
		}
		else if (!(dtFilter.getRuleType() == DashboardDateRuleType.ALL_TIME || dtFilter.getRuleType() == DashboardDateRuleType.NONE))
		{
			int wsd = 0;

			DateRange range = FilterUtility.getDateRangeForLegacyRule(dtFilter.getRuleType(), wsd, dtFilter.getIncludeToday(), dataLayerContext, requestContext);
			from = range.getFrom();
			to = range.getTo();
		}
		
		// If either end is still unset, no parameter is written, so a partial range is never
		// stored.
		if (NativeNullableUtility.isNullDateTime(from) || NativeNullableUtility.isNullDateTime(to))
			return;
		
		parameters.setObjectValue(START_DATE, from);
		// The start is stored as is, while the end is shifted back through
		// NativeDateUtility.addToDate before it is stored.
		parameters.setObjectValue(END_DATE, NativeDateUtility.addToDate(NativeNullableUtility.unwrapDateTime(to), 0, 0, -1, 0, 0));
	}

	private static ArrayList<String> getGaDimensionList(XmlaDataSpec spec)
	{
		// Rows come before columns, and repeated names are dropped in first-seen order. For
		// example, rows [ga:country] and columns [ga:date, ga:country] give [ga:country, ga:date].
		ArrayList<XmlaDimensionElement> allFields = new ArrayList<XmlaDimensionElement>();
		XmlaUtils.addAllFields(allFields, spec.getRows());
		XmlaUtils.addAllFields(allFields, spec.getColumns());
		
		ArrayList<String> result = new ArrayList<String>();
		HashSet added = new HashSet();
		
		for (XmlaDimensionElement ds : allFields)
		{
			String uniqueName = ds.getUniqueName();
			if (!added.contains(uniqueName))
			{
				added.add(uniqueName);
				result.add(uniqueName);
			}
		}
		
		return result;
	}
	
	private static ArrayList<String> getGaMetricList(XmlaDataSpec spec)
	{
		// Keeps the spec's measure order and does not remove duplicate names.
		ArrayList<String> result = new ArrayList<String>();
		for (XmlaMeasure m : spec.getMeasures())
		{
			if (m.getIsCalculated())
				continue;
			
			result.add(m.getUniqueName());
		}
		
		return result;
	}
}

/*
 * Presents a configured REST API as an XMLA cube. The constructor groups dimension fields by
 * category into sorted root names, and a dimensions-and-measures helper built over a cube adapter
 * then answers the dimension, hierarchy, level, measure and search calls. Cube info is a fixed
 * dummy, sets and measure groups are always empty, and new specs get a last-month date filter.
 * toTabularDataSpec converts XMLA requests into tabular specs. loadData either goes straight to
 * the inherited REST load or, when a disability is flagged, through a date-aggregation resolver
 * that calls that same load.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.controls.Action__1;
import com.lorvotor.controls.CPPropertySortConverter;
import com.lorvotor.controls.Func__2;
import com.lorvotor.controls.Func__6;
import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.controls.NativeSortUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaDimensionListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaHierarchyListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaLevelListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaMeasureGroupListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaMeasureListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaSetListSuccessBlock;
import com.lorvotor.reportplus.datalayer.FieldAggregationInfo;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IXmlaDataServicePretender;
import com.lorvotor.reportplus.datalayer.IXmlaDimensionsAndMeasures;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;
import com.lorvotor.reportplus.datalayer.api.BaseXmlaEditorRequest;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.XmlaCubeInfo;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchiesRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchyLevelsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasureGroupsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasuresRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSearchRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSetsRequest;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.DateAggregationNonAggregableMetricResolver;
import com.lorvotor.reportplus.datalayer.providers.XmlaPretenderDimensionsAndMeasuresHelper;
import com.lorvotor.reportplus.datalayer.providers.XmlaPretenderDisabilities;
import com.lorvotor.reportplus.datalayer.providers.XmlaToTabularDataSpecConverter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 Base class for Rest API providers that are pretending to be "Xmla providers".
 */
public class XmlaPretenderRestApiProvider extends RestApiConfigurableProvider implements IXmlaDataServicePretender, IXmlaDimensionsAndMeasures
{
	/**
	 * Category given to fields that have none; when it is null, such fields are left out of the
	 * dimension roots.
	 */
	private String singleRootName;
	private String dateFieldName;
	/**
	 * May be null; loadData checks it for the date-aggregation disability.
	 */
	private HashMap disabilities;

	protected XmlaPretenderRestApiProvider(RestApiConfiguration configuration, String singleRootName, String dateFieldName)
	{
		this(configuration, singleRootName, dateFieldName, null);
	}

	/**
	 * initFields runs only after singleRootName and dateFieldName are assigned, because it reads
	 * both.
	 */
	protected XmlaPretenderRestApiProvider(RestApiConfiguration configuration, String singleRootName, String dateFieldName, HashMap disabilities)
	{
		super(configuration);
		this.singleRootName = singleRootName;
		this.dateFieldName = dateFieldName;
		this.disabilities = disabilities;

		initFields();

		// The resolver exists only when there is a date field.
		if (dateFieldName != null)
		{
			this.dateAggregationNonAggregableMetricResolver = new DateAggregationNonAggregableMetricResolver(dateFieldName);
		}
	}

	/**
	 * Category names that hold at least one dimension field, in sorted order.
	 */
	private ArrayList allDimensionRootsNames;
	private XmlaPretenderDimensionsAndMeasuresHelper dimensionsMeasuresHelper;
	private DateAggregationNonAggregableMetricResolver dateAggregationNonAggregableMetricResolver;

	/**
	 * Returns the stored map, like the other setters here.
	 */
	private HashMap setDimensionFieldsByCategory(HashMap value)
	{
		_dimensionFieldsByCategory = value;
		return value;
	}

	private HashMap _dimensionFieldsByCategory;

	protected HashMap getDimensionFieldsByCategory()
	{
		return _dimensionFieldsByCategory;
	}

	/**
	 * Fields are walked in configuration order; the first field of a category creates that
	 * category's list, and later ones append to it.
	 */
	private void initFields()
	{
		HashMap<String, Object> dimensionsByCategoryDict = new HashMap<String, Object>();
		for (int i = 0;i < getConfiguration().getProviderFields().size();i++)
		{
			RestApiProviderField f = (RestApiProviderField) getConfiguration().getProviderFields().get(i);
			if (f.getCategory() == null)
			{
				// Writes the root name into the configuration's own field object, so the category
				// stays set after construction.
				if (singleRootName != null)
				{
					f.setCategory(singleRootName);
				}
				else
				{
					continue;
				}

			}

			String category = f.getCategory();
			// Only dimension fields are grouped, so a category that holds only measures never
			// becomes a root.
			if (f.getIsDimension())
			{
				ArrayList<Object> list;
				if (dimensionsByCategoryDict.containsKey(category))
				{
					list = (ArrayList<Object>) dimensionsByCategoryDict.get(category);
				}
				else
				{
					list = new ArrayList<Object>();
					dimensionsByCategoryDict.put(category, list);
				}

				list.add(f);
			}

		}

		setDimensionFieldsByCategory(dimensionsByCategoryDict);
		// Keys become the root names; categories {"Sales", "Accounts"} come out as "Accounts",
		// "Sales" after the sort.
		allDimensionRootsNames = NativeDictionaryUtility.getKeys(dimensionsByCategoryDict);
		// sort alphabetically
		allDimensionRootsNames = NativeSortUtility.sortListAlpha(new CPPropertySortConverter(null), allDimensionRootsNames, true);

		// The adapter views the configuration as a cube around the date field, and the helper
		// serves every dimension and measure query from it and the root names.
		RestApiConfigurationCubeAdapter cubeAdapter = new RestApiConfigurationCubeAdapter(getConfiguration(), dateFieldName);
		dimensionsMeasuresHelper = new XmlaPretenderDimensionsAndMeasuresHelper(allDimensionRootsNames, cubeAdapter);
	}

	/**
	 * No metadata provider is offered; callers get null.
	 */
	public IMetadataProvider getMetadataProvider()
	{
		return null;
	}

	/**
	 * The handler is called synchronously with the shared dummy cube info, and a new handle is
	 * returned afterwards; errorHandler is never used.
	 */
	public com.lorvotor.reportplus.datalayer.api.TaskHandle getCubeInfo(IDataLayerContext dataLayerContext, BaseXmlaEditorRequest request, Action__1<XmlaCubeInfo> handler, DataLayerErrorBlock errorHandler)
	{
		handler.invoke(XmlaCubeInfo.dummyCubeInfo);
		return new com.lorvotor.reportplus.datalayer.api.TaskHandle();
	}

	/**
	 * Dimension, hierarchy, level, search and measure calls are all delegated unchanged to the
	 * helper built in initFields.
	 */
	public com.lorvotor.reportplus.datalayer.api.TaskHandle getDimensions(IDataLayerContext context, BaseXmlaEditorRequest request, boolean skipCache, DataLayerXmlaDimensionListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		return dimensionsMeasuresHelper.getDimensions(context, request, skipCache, handler, errorHandler);
	}

	public com.lorvotor.reportplus.datalayer.api.TaskHandle getHierarchies(IDataLayerContext context, XmlaEditorHierarchiesRequest request, boolean skipCache, DataLayerXmlaHierarchyListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		return dimensionsMeasuresHelper.getHierarchies(context, request, skipCache, handler, errorHandler);
	}

	public com.lorvotor.reportplus.datalayer.api.TaskHandle getHierarchyLevels(IDataLayerContext context, XmlaEditorHierarchyLevelsRequest request, boolean skipCache, DataLayerXmlaLevelListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		return dimensionsMeasuresHelper.getHierarchyLevels(context, request, skipCache, handler, errorHandler);
	}

	public com.lorvotor.reportplus.datalayer.api.TaskHandle searchDimensionElements(IDataLayerContext context, XmlaEditorSearchRequest request, boolean skipCache, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		return dimensionsMeasuresHelper.searchDimensionElements(context, request, skipCache, handler, errorHandler);
	}

	public com.lorvotor.reportplus.datalayer.api.TaskHandle getMeasures(IDataLayerContext context, XmlaEditorMeasuresRequest request, boolean skipCache, DataLayerXmlaMeasureListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		return dimensionsMeasuresHelper.getMeasures(context, request, skipCache, handler, errorHandler);
	}

	public com.lorvotor.reportplus.datalayer.api.TaskHandle getSets(IDataLayerContext context, XmlaEditorSetsRequest request, boolean skipCache, DataLayerXmlaSetListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Named sets are not supported, so the handler receives an empty list before the handle is
		// returned.
		handler.invoke(new ArrayList<>());
		return new com.lorvotor.reportplus.datalayer.api.TaskHandle();
	}

	public com.lorvotor.reportplus.datalayer.api.TaskHandle getMeasureGroups(IDataLayerContext context, XmlaEditorMeasureGroupsRequest request, boolean skipCache, DataLayerXmlaMeasureGroupListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Measure groups are likewise always reported as an empty list.
		handler.invoke(new ArrayList<>());
		return new com.lorvotor.reportplus.datalayer.api.TaskHandle();
	}

	/**
	 * The provider serves as its own dimensions-and-measures adapter.
	 */
	public IXmlaDimensionsAndMeasures xmlaDataServiceAdapter()
	{
		return this;
	}

	/**
	 * Carries the flag and handler into the converter's callback.
	 */
	static class ToTabularDataSpecState
	{
		public boolean pivotTableSourceDataRequest;
		public DataLayerObjectSuccessBlock handler;
	}

	public com.lorvotor.reportplus.datalayer.api.TaskHandle toTabularDataSpec(IDataLayerContext context, WidgetDataRequest request, boolean pivotTableSourceDataRequest, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		ToTabularDataSpecState state = new ToTabularDataSpecState();
		state.pivotTableSourceDataRequest = pivotTableSourceDataRequest;
		state.handler = handler;

		// The converter resolves the request against the date field asynchronously and then calls
		// this callback with the resulting spec.
		return new XmlaToTabularDataSpecConverter().getTabularDataSpecForRequest(context, request, dateFieldName, new DataLayerObjectSuccessBlock()
		{
			public void invoke(Object tdsO)
			{
				TabularDataSpec tds = (TabularDataSpec) tdsO;
				// The spec's item is replaced with one rebuilt from its JSON, and the pivot flag
				// is then written onto that rebuilt item.
				tds.setDataSourceItem(new DataSourceItem(tds.getDataSourceItem().toJson()));
				tds.getDataSourceItem().getParameters().setBoolValue(EngineConstants.PIVOT_TABLE_SOURCE_DATA_REQUEST, state.pivotTableSourceDataRequest);
				state.handler.invoke(tds);
			}

		}, errorHandler);
	}

	/**
	 * The data source item is ignored; aggregation info is looked up by field name alone.
	 */
	public FieldAggregationInfo getFieldAggregationInfo(BaseDataSourceItem dsi, String valueFieldName)
	{
		return getFieldAggregationInfo(valueFieldName);
	}

	/**
	 * No id fields are required for any request.
	 */
	public ArrayList<Field> requiresId(ProviderDataRequest request)
	{
		return null;
	}

	public com.lorvotor.reportplus.datalayer.api.TaskHandle initializeDataSpec(IDataLayerContext context, RequestContext requestContext, XmlaDataSpec xmlaSpec, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Without a configured date field no date filter is added.
		RestApiProviderField dateField = getConfiguration().field(dateFieldName);
		// When there is a date field, a new spec starts with a last-month filter on it.
		if (dateField != null)
		{
			xmlaSpec.getDataFilters().add(DashboardModelUtils.createXmlaDateFilter(dateField.getProviderName(), dateField.getProviderLabel(), DashboardDateRuleType.LAST_MONTH));
		}
		// Completes synchronously: the handler runs before the handle is returned.
		handler.invoke();
		return new com.lorvotor.reportplus.datalayer.api.TaskHandle();
	}

	public com.lorvotor.reportplus.datalayer.api.TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// With the disability flagged, the resolver gets two callbacks: a plain base load and a
		// test that marks a metric as non-aggregable.
		if (XmlaPretenderDisabilities.hasDisability(disabilities, XmlaPretenderDisabilities.dateAggregationWithNonAggregableMetrics))
		{
			// The load callback goes to baseLoadData rather than loadData, so the resolver's own
			// loads skip this disability check and do not recurse.
			return dateAggregationNonAggregableMetricResolver.loadData(context, request, loader, handler, errorHandler, new Func__6<IDataLayerContext, ProviderDataRequest, IDataLoader, DataLayerSuccessBlock, DataLayerErrorBlock, com.lorvotor.reportplus.datalayer.api.TaskHandle>(this, "Lorvotor.ReportPlus.DataLayer.Providers.RestApi.XmlaPretenderRestApiProvider.BaseLoadData")
			{
				public com.lorvotor.reportplus.datalayer.api.TaskHandle invoke(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
				{
					return XmlaPretenderRestApiProvider.this.baseLoadData(context, request, loader, handler, errorHandler);
				}

			}, new Func__2<String, Boolean>()
			{
				public Boolean invoke(String f)
				{
					// Fields with no aggregation info count as aggregable, so only an explicit
					// non-aggregatable flag returns true.
					FieldAggregationInfo fai = XmlaPretenderRestApiProvider.this.getFieldAggregationInfo(f);
					return fai != null && !fai.getAggregatable();
				}

			});
		}

		// Without the disability, data is loaded straight through the inherited REST load.
		return baseLoadData(context, request, loader, handler, errorHandler);
	}

	/**
	 * Calls the superclass load directly, bypassing this class's loadData override.
	 */
	private com.lorvotor.reportplus.datalayer.api.TaskHandle baseLoadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		return super.loadData(context, request, loader, handler, errorHandler);
	}
}

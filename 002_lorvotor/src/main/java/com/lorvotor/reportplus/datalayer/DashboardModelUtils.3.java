package com.lorvotor.reportplus.datalayer;
import com.lorvotor.controls.GoogleFile;
import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.AdditionalTable;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Binding;
import com.lorvotor.reportplus.dashboardmodel.ChartVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.CompositeChartVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.DashboardChartType;
import com.lorvotor.reportplus.dashboardmodel.DashboardModel;
import com.lorvotor.reportplus.dashboardmodel.DataBasedGlobalFilterBindingTarget;
import com.lorvotor.reportplus.dashboardmodel.DataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceBasedGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.DataSpecBindings;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.GlobalVariable;
import com.lorvotor.reportplus.dashboardmodel.GlobalVariableBindingTarget;
import com.lorvotor.reportplus.dashboardmodel.HierarchicalGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;
import com.lorvotor.reportplus.dashboardmodel.MeasureColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.ParameterBasedHierarchyGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.ParameterMapping;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.VisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.VisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimension;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.util.ArrayList;
import java.util.HashMap;

public class DashboardModelUtils {
	public static ArrayList<String> getGlobalFilterRequiredFields(DashboardModel dashboard, String globalFilterId)
	{
		// Used as a set of field names already in requiredFields, so each name appears once, in
		// order of first appearance.
		HashMap alreadyAdded = new HashMap();
		ArrayList<String> requiredFields = new ArrayList<String>();
		GlobalFilter globalFilter = DashboardModelUtils.getGlobalFilter(dashboard, globalFilterId);
		if (globalFilter instanceof TabularGlobalFilter)
		{
			TabularGlobalFilter tgf = (TabularGlobalFilter)globalFilter;
			if (tgf.getSelectedFieldName() != null)
			{
				requiredFields.add(tgf.getSelectedFieldName());
				alreadyAdded.put(tgf.getSelectedFieldName(), tgf.getSelectedFieldName());
			}
			if (tgf instanceof ParameterBasedHierarchyGlobalFilter)
			{
				ParameterBasedHierarchyGlobalFilter pbhgf = (ParameterBasedHierarchyGlobalFilter)tgf;
				ArrayList<ParameterMapping> expansionParameters = pbhgf.getExpansionParameters();
				if (expansionParameters != null)
				{
					int expansionParameterCount = expansionParameters.size();
					for (int p = 0; p < expansionParameterCount; p++)
					{
						ParameterMapping expansionParameter = expansionParameters.get(p);
						String fieldName = expansionParameter.getFieldName();
						if (fieldName != null && !NativeDictionaryUtility.containsKey(alreadyAdded, fieldName))
						{
							requiredFields.add(fieldName);
							alreadyAdded.put(fieldName, fieldName);
						}
					}
				}
			}
		}
		else if (globalFilter instanceof XmlaGlobalFilter)
		{
			// XMLA filters always need these two columns. They go in before the widget bindings
			// are scanned, so a binding naming the same column is not added twice.
			String fieldName = "MEMBER_CAPTION";
			requiredFields.add(fieldName);
			alreadyAdded.put(fieldName, fieldName);
			fieldName = "MEMBER_UNIQUE_NAME";
			requiredFields.add(fieldName);
			alreadyAdded.put(fieldName, fieldName);
		}
		int widgetCount = dashboard.getWidgets().size();
		for (int w = 0; w < widgetCount; w++)
		{
			Widget widget = (Widget)dashboard.getWidgets().get(w);
			DataSpec dataSpec = widget.getDataSpec();
			if (dataSpec != null)
			{
				DataSpecBindings bindings = dataSpec.getBindings();
				if (bindings != null && bindings.getBindings() != null)
				{
					int bindingsCount = bindings.getBindings().size();
					for (int b = 0; b < bindingsCount; b++)
					{
						Binding binding = (Binding)bindings.getBindings().get(b);
						if (binding.getTarget() instanceof DataBasedGlobalFilterBindingTarget)
						{
							DataBasedGlobalFilterBindingTarget target = (DataBasedGlobalFilterBindingTarget)binding.getTarget();
							if (target.getGlobalFilterId().equals(globalFilterId))
							{
								String fieldName = target.getGlobalFilterFieldName();
								if (fieldName != null && !alreadyAdded.containsKey(fieldName))
								{
									requiredFields.add(fieldName);
									alreadyAdded.put(fieldName, fieldName);
								}
							}
						}
					}
				}
			}
		}
		// Returns null instead of an empty list when no field was collected, so callers must check
		// for null.
		return requiredFields.size() == 0 ? null : requiredFields;
	}
	
	public static boolean isWidgetBoundToGlobalVariable(Widget widget, GlobalVariable globalVariable)
	{
		DataSpec dataSpec = widget.getDataSpec();
		if (dataSpec == null)
		{
			return false;
		}
		String globalVariableName = globalVariable.getName();
		if (globalVariableName == null)
		{
			return false;
		}
		DataSpecBindings bindings = dataSpec.getBindings();
		if (bindings != null && bindings.getBindings() != null)
		{
			int bindingCount = bindings.getBindings().size();

			for (int b = 0; b < bindingCount; b++)
			{
				Binding binding = (Binding)bindings.getBindings().get(b);
				if (binding.getTarget() instanceof GlobalVariableBindingTarget)
				{
					GlobalVariableBindingTarget target = (GlobalVariableBindingTarget)binding.getTarget();
					if (target.getGlobalVariableName().equals(globalVariableName))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	public static boolean isWidgetBoundToGlobalFilter(Widget widget, GlobalFilter globalFilter)
	{
		// A null filter is never bound.
		return globalFilter == null ? false : DashboardModelUtils.isWidgetBoundToGlobalFilter(widget, globalFilter.getId());
	}

	public static boolean isWidgetBoundToCrossFilter(Widget widget)
	{
		DataSpec dataSpec = widget.getDataSpec();
		if (dataSpec == null)
		{
			return false;
		}
		DataSpecBindings bindings = dataSpec.getBindings();
		if (bindings != null && bindings.getBindings() != null)
		{
			int bindingCount = bindings.getBindings().size();

			for (int b = 0; b < bindingCount; b++)
			{
				Binding binding = (Binding)bindings.getBindings().get(b);
				// Any binding that targets a cross-filter id is enough.
				if (GlobalFilter.isCrossFilterId(binding.getTarget().getGlobalFilterId()))
				{
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isWidgetBoundToGlobalFilter(Widget widget, String globalFilterId) {
		if (widget == null || globalFilterId == null) {
			return false;
		}
		DataSpec dataSpec = widget.getDataSpec();
		if (dataSpec == null) {
			return false;
		}
		DataSpecBindings bindings = dataSpec.getBindings();
		if (bindings != null && bindings.getBindings() != null) {

			for (int b = 0; b < bindings.getBindings().size(); b++) {
				Binding binding = (Binding)bindings.getBindings().get(b);
				if (binding.getTarget().getGlobalFilterId() != null
						&& binding.getTarget().getGlobalFilterId().equals(globalFilterId)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isHierarchicalGlobalFilter(GlobalFilter globalFilter)
	{
		if (globalFilter instanceof HierarchicalGlobalFilter) {
			return true;
		}
		if (globalFilter instanceof XmlaGlobalFilter) {
			// An XMLA filter counts as hierarchical only when no level unique name is set.
			return ((XmlaGlobalFilter)globalFilter).getLevelUniqueName() == null;
		}
		return false;
	}

	public static boolean isSearchSupportedInGlobalFilter(GlobalFilter globalFilter) {
		// Checked before the data-source-based test, so a hierarchical filter reports false even
		// if it also has that type.
		if (globalFilter instanceof HierarchicalGlobalFilter) {
			return false;
		}
		if (globalFilter instanceof DataSourceBasedGlobalFilter) {
			return true;
		}
		return false;
	}

	public static boolean isHierarchicalXmlaElement(XmlaDimensionElement element) {
		return element instanceof XmlaDimension || 
			   (element instanceof XmlaHierarchy && isUserDefinedHierarchy((XmlaHierarchy)element));
	}

	public static boolean isUserDefinedHierarchy(XmlaHierarchy h) {
		// user-defined hierarchies have the lowest origin bit set
		return (h.getOrigin() & 1) != 0;
	}

	public static boolean isDsItemResourceBased(BaseDataSourceItem dsItem) {
		// A null item is not resource-based. Either a resource item or an asset makes it so.
		return dsItem != null && (dsItem.getResourceItem() != null || dsItem.getHasAsset());
	}

	/**
	 * Builds two items: a resource item under the local data source with the "URI" property,
	 * wrapped by an Excel item. Unlike the CSV version, this one is marked as having tabular data.
	 */
	public static DataSourceItem getLocalExcelDataSourceItem(String uri) {
		DataSource localDs = DashboardModelUtils.getLocalDataSource();
		DataSource excelDs = DashboardModelUtils.getExcelDataSource();
		DataSourceItem resourceItem = new DataSourceItem();
		resourceItem.setDataSourceId(localDs.getId());
		resourceItem.getProperties().setObjectValue("URI", uri);
		DataSourceItem dsItem = new DataSourceItem();
		dsItem.setDataSourceId(excelDs.getId());
		dsItem.setResourceItem(resourceItem);
		dsItem.setHasTabularData(true);
		return dsItem;
	}

	public static DataSourceItem getLocalCsvDataSourceItem(String uri) {
		DataSource localDs = DashboardModelUtils.getLocalDataSource();
		DataSource csvDs = DashboardModelUtils.getCsvDataSource();
		DataSourceItem resourceItem = new DataSourceItem();
		resourceItem.setDataSourceId(localDs.getId());
		resourceItem.getProperties().setObjectValue("URI", uri);
		DataSourceItem dsItem = new DataSourceItem();
		dsItem.setDataSourceId(csvDs.getId());
		dsItem.setResourceItem(resourceItem);
		return dsItem;
	}

	/**
	 * Collects the filters placed before the given one that share its data source item, in list
	 * order. The given filter is never included. If its id is not in the list, every filter is
	 * checked.
	 */
	public static ArrayList<GlobalFilter> getPreviousCompatibleGlobalFilters( ArrayList<GlobalFilter> globalFilters, GlobalFilter globalFilter) {
		ArrayList<GlobalFilter> globalFiltersAffectingDynamicFiltering = new ArrayList<GlobalFilter>();
		int globalFilterCount = globalFilters.size();

		for (int g = 0; g < globalFilterCount; g++)
		{
			GlobalFilter gf = globalFilters.get(g);
			if (gf.getId().equals(globalFilter.getId()))
			{
				break;
			}

			if (DashboardModelUtils.globalFiltersHaveSameDataSourceItem(globalFilter, gf))
			{
				globalFiltersAffectingDynamicFiltering.add(gf);
			}
		}

		return globalFiltersAffectingDynamicFiltering;
	}

	public static boolean isDynamicGlobalFilter( GlobalFilter globalFilter) {
		return globalFilter instanceof DataSourceBasedGlobalFilter && ((DataSourceBasedGlobalFilter)globalFilter).getIsDynamic();
	}

	public static boolean areFiltersBoundToSameDSI(GlobalFilter modifiedFilter, GlobalFilter targetFilter) {
		return globalFiltersHaveSameDataSourceItem(modifiedFilter, targetFilter);
	}

	/**
	 * Defaults to removing duplicates.
	 */
	public static void addUniqueDataSourceItem(ArrayList dsItems, BaseDataSourceItem dsItem, ArrayList added) {
		DashboardModelUtils.addUniqueDataSourceItem(dsItems, dsItem, added, true);
	}

	/**
	 * Only Google Drive items whose identifier lies in a shared drive lose cloud sharing. Every
	 * other provider returns true.
	 */
	public static boolean supportsCloudSharing(String provider, BaseDataSourceItem dsItem) {
		if (provider.equals(ProviderKeys.googleDriveProviderKey))
		{
			String fileId = (String)dsItem.getProperties().getObjectValue("Identifier");
			if (fileId != null && GoogleFile.isInSharedDrive(fileId))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * "added" holds identifier strings, not items. Passing the same list across calls removes
	 * duplicates across several data specs. With removeDuplicates false, "added" is not touched
	 * and the item is always appended.
	 */
	public static void addUniqueDataSourceItem(ArrayList dsItems, BaseDataSourceItem dsItem, ArrayList added, boolean removeDuplicates) {
		if (dsItem == null) {
			return;
		}

		if (removeDuplicates) {
			String key = DashboardModelUtils.getNonCanonicalUniqueDataSourceItemIdentifier(dsItem);
			if (added.contains(key)) {
				return;
			}

			added.add(key);
		}

		dsItems.add(dsItem);
	}

	/**
	 * The main item goes first, then each additional table's item in order. Tables without a data
	 * spec or item are skipped.
	 */
	public static void addUniqueDataSourceItems(ArrayList dsItems, DataSpec dataSpec, ArrayList addedKeys, boolean removeDuplicates) {
		DashboardModelUtils.addUniqueDataSourceItem(dsItems, dataSpec.getDataSourceItem(), addedKeys, removeDuplicates);
		if (dataSpec instanceof TabularDataSpec) {
			TabularDataSpec tds = (TabularDataSpec)dataSpec;
			ArrayList<AdditionalTable> additionalTables = tds.getAdditionalTables();
			int tableCount = additionalTables == null ? 0 : additionalTables.size();
			for (int t = 0; t < tableCount; t++) {
				AdditionalTable table = additionalTables.get(t);
				if (table.getDataSpec() != null && table.getDataSpec().getDataSourceItem() != null) {
					DashboardModelUtils.addUniqueDataSourceItem(dsItems, table.getDataSpec().getDataSourceItem(), addedKeys, removeDuplicates);
				}
			}
		}
	}

	/**
	 * Only tabular specs are migrated; both normal and transposed fields are processed.
	 */
	private static void migrateFiscalYears(Widget widget) {
		DataSpec ds = widget.getDataSpec();
		if ((ds instanceof TabularDataSpec)) {
			TabularDataSpec tabularSpec = (TabularDataSpec)ds;
			DashboardModelUtils.migrateFiscalYearFields(tabularSpec.getFields());
			DashboardModelUtils.migrateFiscalYearFields(tabularSpec.getTransposedFields());
		}
	}

	private static void migrateFiscalYearFields(ArrayList<Field> fields) {
		if (fields == null) {
			return;
		}

		int fieldCount = fields.size();
		for (int f = 0; f < fieldCount; f++) {
			Field field = fields.get(f);
			// Only fields with a date filter and no settings are migrated. Once settings are
			// assigned, running this again leaves the field alone.
			if ((field.getFilter() instanceof DateTimeFilter) && (field.getSettings() == null)) {
				DateTimeFilter dtFilter = (DateTimeFilter)field.getFilter();
				DateTimeFieldSettings dtSettings = new DateTimeFieldSettings();
				field.setSettings(dtSettings);
				int startMonth = dtFilter.getDateFiscalYearStartMonth();
				// Only months 2 to 12 move to the settings, and the filter's value is then cleared
				// to 0. Month 1 or an out-of-range value stays on the filter, and the settings
				// keep their default.
				if ((startMonth > 1) && (startMonth < 13)) {
					dtSettings.setDateFiscalYearStartMonth(startMonth);
					dtFilter.setDateFiscalYearStartMonth(0);
				}
				// Copied whether or not the fiscal start month moved.
				dtSettings.setDisplayInLocalTimeZone(dtFilter.getDisplayInLocalTimeZone());
			}
		}
	}

	private static boolean isValidVisualizationDataSpec(VisualizationDataSpec dataSpec, VisualizationSettings vizSettings) {
		if (dataSpec == null) {
			return false;
		}
		if ((vizSettings instanceof ChartVisualizationSettings)) {
			DashboardChartType chartType = ((ChartVisualizationSettings)vizSettings).getChartType();
			// A composite chart is valid only with a composite chart data spec. Other chart types
			// accept any non-null spec.
			if ((chartType == DashboardChartType.COMPOSITE) && (!(dataSpec instanceof CompositeChartVisualizationDataSpec))) {
				return false;
			}
		}
		return true;
	}

	public static String getCaptionFromUniqueName(String uniqueName) {
		// Names starting with "Ancestor" always give "..".
		if (NativeStringUtility.startsWith(uniqueName, "Ancestor")) {
			return "..";
		}

		// When ".&" is present, the name is trimmed only if it splits into exactly two parts.
		// Otherwise it is returned unchanged.
		if (NativeStringUtility.contains(uniqueName, ".&")) {
			String[] split = NativeStringUtility.split(uniqueName, ".&");
			if (split.length == 2) {
				uniqueName = split[1];
				uniqueName = NativeStringUtility.substring(uniqueName, 1, uniqueName.length() - 2);
			}
		} else {
			// Without ".&", the last dot-separated part is kept and trimmed.
			String[] split = NativeStringUtility.split(uniqueName, ".");
			if (split.length > 0) {
				uniqueName = split[split.length - 1];
				uniqueName = NativeStringUtility.substring(uniqueName, 1, uniqueName.length() - 2);
			}
		}

		return uniqueName;
	}

	/**
	 * Adds one measure column per XMLA measure, all with the same location, in source order.
	 */
	private static void addXmlaMeasures(String location, ArrayList<MeasureColumnSpec> target, ArrayList<XmlaMeasure> source) {
		int count = source.size();
		for (int i = 0; i < count; i++) {
			XmlaMeasure xm = source.get(i);
			target.add(new MeasureColumnSpec(location, xm));
		}
	}


	/**
	 * Filters of different kinds (tabular and XMLA) never match, and a missing item on either side
	 * gives false. Items are compared by their identifier strings, not by object identity.
	 */
	private static boolean globalFiltersHaveSameDataSourceItem(GlobalFilter globalFilter1, GlobalFilter globalFilter2) {
		BaseDataSourceItem dsItem1 = null;
		BaseDataSourceItem dsItem2 = null;
		if (globalFilter1 instanceof TabularGlobalFilter && 
			globalFilter2 instanceof TabularGlobalFilter) {
			dsItem1 = ((TabularGlobalFilter)globalFilter1).getDataSpec().getDataSourceItem();
			dsItem2 = ((TabularGlobalFilter)globalFilter2).getDataSpec().getDataSourceItem();
		}
		else if (globalFilter1 instanceof XmlaGlobalFilter && 
			     globalFilter2 instanceof XmlaGlobalFilter) {
			dsItem1 = ((XmlaGlobalFilter)globalFilter1).getDataSourceItem();
			dsItem2 = ((XmlaGlobalFilter)globalFilter2).getDataSourceItem();
		}

		if (dsItem1 == null || dsItem2 == null) {
			return false;
		}

		String uniqueId1 = DashboardModelUtils.getNonCanonicalUniqueDataSourceItemIdentifier(dsItem1);
		String uniqueId2 = DashboardModelUtils.getNonCanonicalUniqueDataSourceItemIdentifier(dsItem2);

		return uniqueId1.equals(uniqueId2);
	}

	public static String getNonCanonicalUniqueDataSourceIdentifier(BaseDataSource ds)
	{
		String s = "provider=";
		s = s + ds.getProvider();
		s = s + "&properties=";
		s = s + DashboardModelUtils.getNonCanonicalUniqueIdentifierForDictionary(ds.getProperties());
		return s;
	}

	public static String getUniqueDataSourceIdentifierForCredentials(BaseDataSource ds) {
		// Works on a clone so the caller's data source keeps its properties. The aggregation-mode
		// keys are dropped so they do not change the credential identity.
		BaseDataSource clonedDs = (BaseDataSource) ((IDashboardModelObject)ds).clone();
		clonedDs.getProperties().removeKey(ProviderKeys.serverAggregationModeDefaultValue);
		clonedDs.getProperties().removeKey(ProviderKeys.serverAggregationModeReadOnly);
		if (clonedDs.getProperties().containsKey(EngineConstants.useAnonymousAuthentication)) {
			// The anonymous flag is kept only when true, so a false flag and a missing one give
			// the same identifier.
			if (!clonedDs.getProperties().getBoolValue(EngineConstants.useAnonymousAuthentication)) {
				clonedDs.getProperties().removeKey(EngineConstants.useAnonymousAuthentication);
			}
		}

		HashMap idJson = new HashMap();
		idJson.put("provider", clonedDs.getProvider());
		JsonUtility.saveContainer(idJson, "properties", clonedDs.getProperties());
		String jsonStr = NativeJSONUtility.serialize(idJson);
		// Canonical JSON, so the order of the properties does not change the resulting string.
		return NativeDataLayerUtility.toCanonicalJson(jsonStr);
	}

	public static String getNonCanonicalUniqueDataSourceItemIdentifier(BaseDataSourceItem dsItem)
	{
		return DashboardModelUtils.getNonCanonicalUniqueDataSourceItemIdentifier(dsItem, false);
	}

	/**
	 * Returns an empty string for a null item or one without an id, so in addUniqueDataSourceItem
	 * all such items share the key "" and only the first is kept. An item with id "a" and data
	 * source "b" gives "id=a&dsId=b&properties=...&parameters=...". Items of the "__LOCAL" data
	 * source leave out their id and start with "&dsId=". A nested resource item always includes
	 * its parameters, whatever skipParameters is.
	 */
	public static String getNonCanonicalUniqueDataSourceItemIdentifier(BaseDataSourceItem dsItem, boolean skipParameters)
	{
		String s = "";
		if (dsItem != null) {
			if (dsItem.getId() != null) {
				if (!"__LOCAL".equals(dsItem.getDataSourceId()))
				{
					s = s + "id=";
					s = s + dsItem.getId();
				}

				if (dsItem.getDataSourceId() != null)
				{
					s = s + "&dsId=";
					s = s + dsItem.getDataSourceId();
				}

				s = s + "&properties=";
				s = s + DashboardModelUtils.getNonCanonicalUniqueIdentifierForDictionary(dsItem.getProperties());
				if (!skipParameters)
				{
					s = s + "&parameters=";
					s = s + DashboardModelUtils.getNonCanonicalUniqueIdentifierForDictionary(dsItem.getParameters());
				}

				if (dsItem.getResourceItem() != null)
				{
					s = s + "&resourceItem=";
					s = s + DashboardModelUtils.getNonCanonicalUniqueDataSourceItemIdentifier(dsItem.getResourceItem());
				}
			}
		}
		return s;
	}

	/**
	 * Returns the index of the first column whose name matches exactly, or -1 when there is no
	 * data, no table, or no match.
	 */
	public static int getIndexForColumnName(IDataTableResult data, String columnName)
	{
		if (data == null || data.getTable() == null)
		{
			return -1;
		}
		ArrayList<TableColumn> columns = data.getTable().getColumns();
		int columnCount = columns.size();
		for (int c = 0; c < columnCount; c++)
		{
			TableColumn column = columns.get(c);
			if (column.getName() != null && column.getName().equals(columnName))
			{
				return c;
			}
		}
		return -1;
	}
}

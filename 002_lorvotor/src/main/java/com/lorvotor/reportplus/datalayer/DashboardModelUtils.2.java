package com.lorvotor.reportplus.datalayer;
import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardModel;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.DateGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.DimensionColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FieldMetadata;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FixedLine;
import com.lorvotor.reportplus.dashboardmodel.FixedLineAverage;
import com.lorvotor.reportplus.dashboardmodel.FixedLineData;
import com.lorvotor.reportplus.dashboardmodel.FixedLineFixedValue;
import com.lorvotor.reportplus.dashboardmodel.FixedLineHighest;
import com.lorvotor.reportplus.dashboardmodel.FixedLineLowest;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilterSelectedItem;
import com.lorvotor.reportplus.dashboardmodel.HierarchyVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.IFixedLine;
import com.lorvotor.reportplus.dashboardmodel.MeasureColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.NumberFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.ScriptVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.VisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.dashboardmodel.XmlaDateFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaMember;
import com.lorvotor.reportplus.dashboardmodel.XmlaRegularFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaStringFilterRule;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.util.ArrayList;
import java.util.Calendar;

public class DashboardModelUtils {

	/**
	 * Counts dimension columns with the ad hoc hierarchy folded into one. For example, 4 rows and
	 * 3 ad hoc fields give 4 - 3 + 1 = 2, and no ad hoc value gives the full row count. Null or
	 * empty rows give 0.
	 */
	private static int getDimensionColumnCount(HierarchyVisualizationDataSpec spec) {
		if (spec == null || spec.getRows().size() == 0)
			return 0;

		int hierarchySize;
		if (NativeDataLayerUtility.isNullInt(spec.getAdHocFields())) {
			hierarchySize = 1;
		} else {
			// An ad hoc field count of zero or less is treated as one, and a count above the
			// number of rows is capped at that number, so hierarchySize stays between 1 and the
			// row count.
			int adHocFields = Math.max(1, NativeDataLayerUtility.unwrapInt(spec.getAdHocFields()));
			hierarchySize = Math.min(spec.getRows().size(), adHocFields);
		}

		// rows of the ad hoc hierarchy count as a single dimension column
		return spec.getRows().size() - hierarchySize + 1;
	}

	public static boolean isOutliersAvailable(Widget widget, IDataTable dataTable) {
		if (!isPostTransformationAvailable(widget, dataTable))
			return false;

		if (!(widget.getVisualizationDataSpec() instanceof HierarchyVisualizationDataSpec))
			return false;

		HierarchyVisualizationDataSpec hs = (HierarchyVisualizationDataSpec) widget.getVisualizationDataSpec();
		// Outliers need exactly one dimension column, with the ad hoc hierarchy counted as one,
		// plus at least one measure.
		if (getDimensionColumnCount(hs) != 1)
			return false;

		ArrayList measures = hs.getAllMeasureColumns();
		return measures != null && measures.size() != 0;
	}

	public static boolean isPreTransformationEnabled(Widget widget) {
		DataSpec dataSpec = widget.getDataSpec();
		if (!(dataSpec instanceof TabularDataSpec))
			return false;

		TabularDataSpec ts = (TabularDataSpec) dataSpec;
		// Only tabular specs with at least one additional service table count as
		// pre-transformation.
		return ts.getServiceAdditionalTables() != null && ts.getServiceAdditionalTables().size() > 0;
	}

	public static ArrayList<Field> getFieldsExcludingAlias(ArrayList<Field> fields, String alias) {
		ArrayList<Field> newFields = new ArrayList<>();
		int count = fields.size();
		for (int i = 0; i < count; i++) {
			Field field = fields.get(i);
			// A field is dropped when its alias equals the excluded one, and also when both
			// aliases are null.
			String fieldAlias = field.getTableAlias();
			// keep the field only when its table alias differs from the excluded one
			if ((alias != null || fieldAlias != null)
					&& (alias == null || fieldAlias == null || !alias.equals(fieldAlias)))
				newFields.add(field);
		}

		return newFields;
	}

	public static boolean isScriptingWidget(Widget w) {
		return w.getVisualizationSettings() instanceof ScriptVisualizationSettings;
	}

	public static String getDrillDownPath(Widget w) {
		if (w == null || w.getVisualizationDataSpec() == null)
			return "";

		VisualizationDataSpec vizSpec = w.getVisualizationDataSpec();
		if (!(vizSpec instanceof HierarchyVisualizationDataSpec))
			return "";

		HierarchyVisualizationDataSpec spec = (HierarchyVisualizationDataSpec) vizSpec;

		ArrayList<DimensionColumnSpec> rows = spec.getRows();
		if (rows == null || rows.size() == 0)
			return "";

		DimensionColumnSpec dimField = rows.get(0);
		// When the first row has both an XMLA element and a summarization field, the XMLA element
		// wins. getCurrentDrillDownLevel checks them in the same order.
		if (dimField.getXmlaElement() != null)
			return getDrillDownPathXmla(dimField.getXmlaElement());

		if (dimField.getSummarizationField() != null)
			return getDrillDownPathTabular(dimField.getSummarizationField());

		return "";
	}

	/**
	 * Captions are joined with "_" in drill-down order. A null or empty member list gives "".
	 */
	private static String getDrillDownPathXmla(XmlaDimensionElement xmlaElement) {
		ArrayList<XmlaMember> dm = xmlaElement.getDrillDownMembers();
		if (dm == null || dm.size() == 0)
			return "";

		int count = dm.size();
		String path = "";
		for (int i = 0; i < count; i++) {
			if (i > 0)
				path += "_";
			path += getDrillDownPathElement(dm.get(i).getCaption());
		}

		return path;
	}

	public static String getDrillDownPathElement(String label) {
		// A null label becomes "_null_" rather than an empty segment. For example, elements
		// ["2020", null] join to "2020__null_".
		if (label == null)
			return "_null_";
		return label;
	}

	private static String getDrillDownPathTabular(SummarizationDimensionField sf) {
		ArrayList<String> de = sf.getDrillDownElements();
		if (de == null || de.size() == 0)
			return "";

		String path = "";
		int count = de.size();
		for (int i = 0; i < count; i++) {
			if (i > 0)
				path += "_";

			path += getDrillDownPathElement(de.get(i));
		}

		return path;
	}

	/**
	 * The level is the number of drill-down entries on the first row, so 0 means not drilled. It
	 * is also 0 when there is no hierarchy spec or no rows.
	 */
	public static int getCurrentDrillDownLevel(Widget widget) {
		if (widget == null || widget.getVisualizationDataSpec() == null)
			return 0;

		VisualizationDataSpec spec = widget.getVisualizationDataSpec();
		if (!(spec instanceof HierarchyVisualizationDataSpec))
			return 0;

		HierarchyVisualizationDataSpec hSpec = (HierarchyVisualizationDataSpec) spec;
		if (hSpec.getRows() == null || hSpec.getRows().size() <= 0)
			return 0;

		DimensionColumnSpec colSpec = hSpec.getRows().get(0);
		if (colSpec.getXmlaElement() != null)
			return colSpec.getXmlaElement().getDrillDownMembers() == null ? 0
					: colSpec.getXmlaElement().getDrillDownMembers().size();

		if (colSpec.getSummarizationField() != null)
			return colSpec.getSummarizationField().getDrillDownElements() == null ? 0
					: colSpec.getSummarizationField().getDrillDownElements().size();

		return 0;
	}

	public static String applySpecialDateFormatting(Calendar value, String dateFormat) {
		dateFormat = processSpecialDateFormatting(dateFormat, value);

		return NativeDateUtility.getStringForDate(value, dateFormat, true);
	}

	/**
	 * Only the QQ (quarter) and WW (semester) tokens are rewritten, and every occurrence of each
	 * is replaced with the same value. Any other pattern text passes through unchanged.
	 */
	public static String processSpecialDateFormatting(String dateFormat, Calendar value) {
		if (dateFormat.contains("QQ")) {
			int quarterNumber = getQuarterNumber(value);
			String quarterText = NativeDataLayerLocalizeUtil.localize("QuarterShortText", NativeDataLayerUtility.intToString(quarterNumber));
			// The localized text is wrapped in single quotes so the date pattern keeps it as
			// literal text. A null dateFormat fails at the first contains call.
			dateFormat = dateFormat.replace("QQ", "'" + quarterText + "'");
		}

		if (dateFormat.contains("WW")) {
			int semesterNumber = getSemesterNumber(value);
			String semesterText = NativeDataLayerLocalizeUtil.localize("SemesterShortText", NativeDataLayerUtility.intToString(semesterNumber));
			dateFormat = dateFormat.replace("WW", "'" + semesterText + "'");
		}

		return dateFormat;
	}

	private static int getQuarterNumber(Calendar value) {
		// For months 1 to 12 this gives 1 to 4. May (5) gives (4 / 3) + 1 = 2.
		return ((NativeDataLayerUtility.getMonth(value) - 1) / 3) + 1;
	}

	private static int getSemesterNumber(Calendar value) {
		// For months 1 to 12 this gives 1 or 2. June (6) gives 1 and July (7) gives 2.
		return ((NativeDataLayerUtility.getMonth(value) - 1) / 6) + 1;
	}

	public static String getFieldLabelFromMetadata(Field field) {
		FieldMetadata metadata = field.getMetadata();
		if (metadata == null || CPStringUtility.isBlank(metadata.getLabel()))
			return null;

		return metadata.getLabel();
	}

	public static String getFieldDisplayName(Field field) {
		return getFieldDisplayName(field, true);
	}

	public static String getFieldDisplayName(Field field, boolean includeUserCaption) {
		// A non-blank user caption takes precedence over every label. The field name is the final
		// fallback and is returned even when blank.
		if (includeUserCaption && !CPStringUtility.isBlank(field.getUserCaption()))
			return field.getUserCaption();

		// note: first try to get the label from the Field Metadata, then the Field Label
		String fromMetadata = getFieldLabelFromMetadata(field);
		if (fromMetadata != null)
			return fromMetadata;

		if (!CPStringUtility.isBlank(field.getFieldLabel()))
			return field.getFieldLabel();

		return field.getFieldName();
	}

	public static String getSummarizationValueFieldDisplayCaption(SummarizationValueField valueField) {
		if (!CPStringUtility.isBlank(valueField.getUserCaption()))
			return valueField.getUserCaption();

		return CPStringUtility.isBlank(valueField.getFieldLabel()) ? valueField.getFieldName() : valueField.getFieldLabel();
	}

	public static void mergeFormattingSpecs(FormattingSpec target, FormattingSpec metadataSpec) {
		// When the target overrides defaults, the metadata settings are ignored. Otherwise the
		// number settings are copied as they are, and a date format is copied only when it is
		// non-null.
		if (target.getOverrideDefaultSettings())
			return;

		// Nothing is merged when the two specs are of different kinds.
		if (target instanceof NumberFormattingSpec && metadataSpec instanceof NumberFormattingSpec) {
			NumberFormattingSpec nt = (NumberFormattingSpec)target;
			NumberFormattingSpec ms = (NumberFormattingSpec)metadataSpec;

			nt.setFormatType(ms.getFormatType());
			nt.setDecimalDigits(ms.getDecimalDigits());
			nt.setCurrencySymbol(ms.getCurrencySymbol());
			nt.setShowGroupingSeparator(ms.getShowGroupingSeparator());
			nt.setShowDataLabelsInChart(ms.getShowDataLabelsInChart());
		} else if (target instanceof DateFormattingSpec && metadataSpec instanceof DateFormattingSpec) {
			String metadataFormat = ((DateFormattingSpec)metadataSpec).getDateFormat();
			if(metadataFormat != null)
				((DateFormattingSpec)target).setDateFormat(metadataFormat);
		}
	}

	public static String getAssetUrl(Widget widget) {
		if (widget == null || widget.getDataSpec() == null || widget.getDataSpec().getDataSourceItem() == null)
			return null;

		BaseDataSourceItem dsItem = widget.getDataSpec().getDataSourceItem();
		if (dsItem.getResourceItem() != null)
			dsItem = dsItem.getResourceItem();

		// The resource item's properties are preferred over the item's own. The stored value must
		// be a String or null, or the cast throws.
		return (String) dsItem.getProperties().getObjectValue(EngineConstants.urlPropertyName);
	}

	public static BaseDataSource getResourceOrMainDataSource(BaseDataSourceItem dataSourceItem, ArrayList<BaseDataSource> dataSources) {
		BaseDataSourceItem resDSI = dataSourceItem.getResourceItem();
		if (resDSI == null)
			resDSI = dataSourceItem;

		return getDataSourceFromList(resDSI, dataSources);
	}

	public static void addRange(ArrayList<GlobalFilterSelectedItem> from, ArrayList<GlobalFilterSelectedItem> to) {
		for (int i = 0; i < from.size(); i++) {
			to.add(from.get(i));
		}
	}

	public static Filter convertToXmlaFilter(Filter f) {
		if (f instanceof StringFilter) {
			StringFilter strFilter = (StringFilter)f;

			XmlaRegularFilter xf = new XmlaRegularFilter();
			xf.setFilterType(f.getFilterType());
			xf.setSelectedValues(f.getSelectedValues());
			// Only rule-based string filters get a rule. Other filter types carry just their
			// selected values.
			if (xf.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE) {
				XmlaStringFilterRule rule = new XmlaStringFilterRule();
				rule.setRuleType(strFilter.getRuleType());
				rule.setValue(strFilter.getValue());
				xf.setFilterRule(rule);
			}

			return xf;
		}

		if (f instanceof DateTimeFilter) {
			DateTimeFilter dtFilter = (DateTimeFilter)f;

			XmlaDateFilter xf = new XmlaDateFilter();
			xf.setFilterType(f.getFilterType());
			xf.setSelectedValues(f.getSelectedValues());
			xf.setRuleType(dtFilter.getRuleType());
			xf.setCustomRule(dtFilter.getCustomRule());
			xf.setCustomDateRange(dtFilter.getCustomDateRange());

			return xf;
		}

		// Filters that are neither string nor date filters are returned as the same instance.
		return f;
	}

	public static IFixedLine createFixedLineFromBaseColumnSpec(BaseColumnSpec column) {
		IFixedLine fixedLine = null;
		if (NativeStringUtility.startsWith(column.getName(), FixedLine.fIXED_LINE_FIXEDVALUE_PREFIX)) {
			fixedLine = new FixedLineFixedValue();
		} else if (NativeStringUtility.startsWith(column.getName(), FixedLine.fIXED_LINE_AVERAGE_PREFIX)) {
			fixedLine = new FixedLineAverage();
		} else if (NativeStringUtility.startsWith(column.getName(), FixedLine.fIXED_LINE_HIGHEST_PREFIX)) {
			fixedLine = new FixedLineHighest();
		} else if (NativeStringUtility.startsWith(column.getName(), FixedLine.fIXED_LINE_LOWEST_PREFIX)) {
			fixedLine = new FixedLineLowest();
		} else {
			// Any column whose name has none of the known prefixes is treated as a data line, so
			// it must be a MeasureColumnSpec or the cast throws.
			fixedLine = new FixedLineData();
			((FixedLineData) fixedLine).setDataField((MeasureColumnSpec) column);
		}

		fixedLine.setIdentifier(column.getIdentifier());
		fixedLine.setTitle(column.getDisplayCaption());

		return fixedLine;
	}

	public static MeasureColumnSpec createMeasureColumnSpecFromFixedLine(IFixedLine fixedLine) {
		Field sourceField = null;
		String fieldName = null;
		if (fixedLine instanceof FixedLineFixedValue) {
			fieldName = fixedLine.getIdentifier();
		} else if (fixedLine instanceof FixedLineAverage) {
			fieldName = FixedLine.fIXED_LINE_AVERAGE_PREFIX;
		} else if (fixedLine instanceof FixedLineHighest) {
			fieldName = FixedLine.fIXED_LINE_HIGHEST_PREFIX;
		} else if (fixedLine instanceof FixedLineLowest) {
			fieldName = FixedLine.fIXED_LINE_LOWEST_PREFIX;
		} else if (fixedLine instanceof FixedLineData) {
			FixedLineData fixedLineData = (FixedLineData) fixedLine;
			// This changes the location of the data field held by the line, and the same object is
			// returned instead of a copy.
			fixedLineData.getDataField().setLocation(VisualizationDataSpec.fixedLinesSection);

			return fixedLineData.getDataField();
		}

		// Average, highest and lowest lines use their prefix as the field name. A fixed-value line
		// uses its identifier.
		sourceField = new Field(fieldName, fixedLine.getTitle(), DashboardDataType.STRING1);

		SummarizationValueField linesSummarizationField = new SummarizationValueField();
		linesSummarizationField.setFieldName(sourceField.getFieldName());
		linesSummarizationField.setFieldLabel(sourceField.getFieldLabel());
		MeasureColumnSpec colSpec = new MeasureColumnSpec(
				VisualizationDataSpec.fixedLinesSection,
				sourceField,
				linesSummarizationField
		);

		colSpec.setLocation(VisualizationDataSpec.fixedLinesSection);

		return colSpec;
	}

	/**
	 * The labels are fixed English text. Both count types share "Count of", and any unmapped type
	 * yields "?".
	 */
	public static String getAggregationLabel(String fieldName, DashboardAggregationType aggregationType) {
		switch (aggregationType) {
			case AVG:
				return "Avg of " + fieldName;
			case COUNT_NON_EMPTY:
			case COUNT_ROWS:
				return "Count of " + fieldName;
			case COUNT_DISTINCT:
				return "Count Distinct of " + fieldName;
			case MAX:
				return "Max of " + fieldName;
			case MIN:
				return "Min of " + fieldName;
			case ST_DEV:
				return "StDev of " + fieldName;
			case SUM:
				return "Sum of " + fieldName;
			case VARIANCE:
				return "Var of " + fieldName;
			default: return "?";
		}
	}

	public static GlobalFilter getGlobalFilter(DashboardModel dashboard, String globalFilterId) {
		ArrayList<GlobalFilter> globalFilters = dashboard.getGlobalFilters();
		int globalFilterCount = globalFilters.size();

		for (int i = 0; i < globalFilterCount; i++) {
			GlobalFilter gf = globalFilters.get(i);
			// Returns the first filter with a matching id, or null when none match. Each filter's
			// id must be non-null.
			if (gf.getId().equals(globalFilterId))
				return gf;

		}

		return null;
	}

	public static DateGlobalFilter getFirstDateGlobalFilterClient(ArrayList globalFilters) {
		int globalFilterCount = globalFilters.size();

		for (int i = 0; i < globalFilterCount; i++) {
			GlobalFilter gf = (GlobalFilter)globalFilters.get(i);
			// exclude cross filters
			if (gf instanceof DateGlobalFilter && !gf.getIsCrossFilter())
				return (DateGlobalFilter)gf;

		}

		return null;
	}

	public static boolean allGlobalFiltersAreHidden(ArrayList filters) {
		// A null or empty list counts as not all hidden.
		if(filters == null || filters.size() == 0) return false;

		for (int i = 0; i < filters.size(); i++)
		{
			GlobalFilter gf = (GlobalFilter)filters.get(i);

			if (!gf.getIsHidden()) {
				return false;
			}
		}

		return true;
	}

}

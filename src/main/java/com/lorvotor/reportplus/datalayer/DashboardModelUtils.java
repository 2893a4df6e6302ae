/*
 * Static helpers that read, build and migrate dashboard model objects. They find data sources,
 * widgets, fields, measures and global filters by id or name, create default filters and
 * summarization fields, and decide whether forecasting, linear regression and outlier features
 * apply to a widget. migrateVisualization is the main entry for loaded widgets: it runs the
 * fiscal-year, composite-chart, reporting, date-hierarchy and settings migrations in a fixed order
 * and rebuilds a visualization data spec from legacy settings when the current one is missing or
 * invalid. Five built-in provider data sources are created once in the static initializer and
 * shared by every caller as lookup fallbacks. Identifier builders turn data sources and items into
 * sorted key=value strings for deduplication and equality, and a last group walks calculated-field
 * expressions, joins and bindings to find the fields a widget references and the items a deletion
 * would affect.
 */
package com.lorvotor.reportplus.datalayer;
import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Binding;
import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardModel;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.DashboardXmlaDimensionEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardXmlaElementType;
import com.lorvotor.reportplus.dashboardmodel.DataSource;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.DimensionColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.HierarchyVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.MeasureColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.NumberFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationRegularField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TimeFilter;
import com.lorvotor.reportplus.dashboardmodel.VisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.dashboardmodel.XmlaDateFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchyLevel;
import com.lorvotor.reportplus.dashboardmodel.XmlaRegularFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaSet;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;

import java.util.ArrayList;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.DateGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.FieldMetadata;
import com.lorvotor.reportplus.dashboardmodel.FixedLine;
import com.lorvotor.reportplus.dashboardmodel.FixedLineAverage;
import com.lorvotor.reportplus.dashboardmodel.FixedLineData;
import com.lorvotor.reportplus.dashboardmodel.FixedLineFixedValue;
import com.lorvotor.reportplus.dashboardmodel.FixedLineHighest;
import com.lorvotor.reportplus.dashboardmodel.FixedLineLowest;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilterSelectedItem;
import com.lorvotor.reportplus.dashboardmodel.IFixedLine;
import com.lorvotor.reportplus.dashboardmodel.ScriptVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.XmlaMember;
import com.lorvotor.reportplus.dashboardmodel.XmlaStringFilterRule;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import java.util.Calendar;
import com.lorvotor.controls.GoogleFile;
import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.dashboardmodel.AdditionalTable;
import com.lorvotor.reportplus.dashboardmodel.ChartVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.CompositeChartVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.DashboardChartType;
import com.lorvotor.reportplus.dashboardmodel.DataBasedGlobalFilterBindingTarget;
import com.lorvotor.reportplus.dashboardmodel.DataSourceBasedGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSpecBindings;
import com.lorvotor.reportplus.dashboardmodel.GlobalVariable;
import com.lorvotor.reportplus.dashboardmodel.GlobalVariableBindingTarget;
import com.lorvotor.reportplus.dashboardmodel.HierarchicalGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;
import com.lorvotor.reportplus.dashboardmodel.ParameterBasedHierarchyGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.ParameterMapping;
import com.lorvotor.reportplus.dashboardmodel.TabularGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.VisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimension;
import com.lorvotor.reportplus.dashboardmodel.XmlaGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import java.util.HashMap;
import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CPObjectSortConverter;
import com.lorvotor.controls.NativeSortUtility;
import com.lorvotor.controls.StringForObjectBlock;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.AssetVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.AssetVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.GridVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.GridVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.PivotVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.PivotVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.ResourceDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.DashboardGaugeViewType;
import com.lorvotor.reportplus.dashboardmodel.DashboardMapLocationType;
import com.lorvotor.reportplus.dashboardmodel.GaugeVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.LinearGaugeVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.MapVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.QuickFilter;
import com.lorvotor.reportplus.dashboardmodel.ScatterMapVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SingleGaugeVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TreeMapVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TreeMapVisualizationSettings;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.dashboardmodel.BubbleVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.CategoryVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ConditionalFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.DashboardScatterMapColorizationModeType;
import com.lorvotor.reportplus.dashboardmodel.FinancialSettings;
import com.lorvotor.reportplus.dashboardmodel.FinancialVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.LabelsVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ScatterMapVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.ScatterVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardElementType;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.ServiceAdditionalTable;
import com.lorvotor.reportplus.datalayer.api.HierarchicalFilterValue;
import java.util.HashSet;
import java.util.Iterator;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingInputField;
import com.lorvotor.reportplus.dashboardmodel.FieldBindingSource;
import com.lorvotor.reportplus.dashboardmodel.JoinCondition;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExpressionParser;
import com.lorvotor.reportplus.datalayer.engine.transformations.CalculatedFieldsTransformation;

public class DashboardModelUtils {

    /**
     * Shared built-in local data source, set once by the static initializer. getDataSource checks
     * it last among the fallbacks, and the local Excel and CSV item factories use its id for the
     * nested resource item that carries the file URI.
     */
    private static DataSource localDataSource;

    public static DataSource getLocalDataSource() {
        return localDataSource;
    }

    /**
     * Shared built-in CSV data source. getDataSource matches its id after the caller's list has
     * been searched, and getLocalCsvDataSourceItem puts its id on the outer item.
     */
    private static DataSource csvDataSource;

    public static DataSource getCsvDataSource() {
        return csvDataSource;
    }

    /**
     * Shared built-in Excel data source. getDataSource checks it first among the fallbacks, and
     * getLocalExcelDataSourceItem puts its id on the outer item.
     */
    private static DataSource excelDataSource;

    /**
     * The data source instance for the Excel provider.
     */
    public static DataSource getExcelDataSource() {
        return excelDataSource;
    }

    /**
     * Shared built-in Google Sheets data source, checked second among the getDataSource fallbacks.
     */
    private static DataSource googleSheetDataSource;

    /**
     * The data source instance for Google Sheets provider.
     */
    public static DataSource getGoogleSheetDataSource() {
        return googleSheetDataSource;
    }

    /**
     * Shared built-in in-memory data source. In the shown code it is reached only through its
     * getter; getDataSource does not compare ids against it.
     */
    private static DataSource inMemoryDataSource;

    /**
     * The data source instance for In-Memory provider.
     */
    public static DataSource getInMemoryDataSource() {
        return inMemoryDataSource;
    }

    /**
     * Resolves the item's data source id through getDataSource. A null id therefore yields null,
     * and a built-in source is still found when the caller's list does not contain it. A null item
     * throws.
     */
    public static BaseDataSource getDataSourceFromList(BaseDataSourceItem dsItem, ArrayList<BaseDataSource> dataSources) {
        return getDataSource(dataSources, dsItem.getDataSourceId());
    }

    /**
     * Search order is the caller's list first, then the Excel, Google Sheets, CSV and local
     * instances. A list entry that reuses a built-in id therefore wins over the shared instance.
     * Any other id gives null, and a null list is tolerated by the private overload.
     */
    public static BaseDataSource getDataSource(ArrayList<BaseDataSource> dataSources, String dsId) {
        if (dsId == null)
            return null;

        BaseDataSource ds = getDataSourceFromList(dataSources, dsId);
        if (ds != null)
            return ds;

        // These static fields are set by the class initializer, which Java runs before any static
        // method of the class can execute, so they are non-null whenever this code is reached.
        if (dsId.equals(excelDataSource.getId()))
            return excelDataSource;

        if (dsId.equals(googleSheetDataSource.getId()))
            return googleSheetDataSource;

        if (dsId.equals(csvDataSource.getId()))
            return csvDataSource;

        if (dsId.equals(localDataSource.getId()))
            return localDataSource;

        return null;
    }

    /**
     * Linear scan that returns the widget's position in dashboard.getWidgets(), or -1 when no
     * widget has that id. equals is called on each widget's id, so a widget with a null id throws,
     * while a null widgetId simply never matches.
     */
    public static int getWidgetIndexById(DashboardModel dashboard, String widgetId) {
        ArrayList<Widget> widgets = dashboard.getWidgets();
        int widgetCount = widgets.size();
        for (int i = 0; i < widgetCount; i++) {
            Widget widget = widgets.get(i);
            if (widget.getId().equals(widgetId)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the name of the field without adding the table alias in case of blended fields.
     */
    public static String fieldNameWithoutTableAlias(Field field) {
        // A blended name is taken to be alias, one separator character, then the bare name. For
        // alias "t1" and name "t1.Sales" the start is 2 + 1 = 3 and the count is 8 - 2 - 1 = 5,
        // leaving "Sales". Unaliased fields return their name unchanged.
        String fieldName = field.getFieldName();
        if (isBlendedField(field)) {
            String tableAlias = field.getTableAlias();
            return NativeStringUtility.substring(fieldName, tableAlias.length() + 1, fieldName.length() - tableAlias.length() - 1);
        } else {
            return fieldName;
        }
    }

    /**
     * A field counts as blended whenever it has a non-empty table alias.
     * fieldNameWithoutTableAlias, applyNewTabularFields and getReferencedFields all rely on this
     * test.
     */
    public static boolean isBlendedField(Field field) {
        return !CPStringUtility.isNullOrEmpty(field.getTableAlias());
    }

    public static Filter createDefaultFilter(Field field) {
        // Delegates on the field's data type. A null field throws.
        return createDefaultFilterForType(field.getFieldType());

    }

    public static Filter createDefaultFilterForType(DashboardDataType fieldType) {
        Filter filter;

        // DATE and DATE_TIME share DateTimeFilter, TIME gets TimeFilter, NUMBER gets NumberFilter,
        // and any other type falls to StringFilter. A null type throws in the switch.
        switch (fieldType) {
            case DATE:
            case DATE_TIME:
                filter = new DateTimeFilter();
                break;
            case TIME:
                filter = new TimeFilter();
                break;
            case NUMBER:
                filter = new NumberFilter();
                break;
            default:
                filter = new StringFilter();
                break;
        }

        // Every default filter starts as ALL_VALUES, so creating one does not narrow the data
        // until a user changes it.
        filter.setFilterType(DashboardFilterEnumType.ALL_VALUES);
        return filter;
    }

    /**
     * Returns the first element whose unique name equals uniqueName. Elements with a null unique
     * name are skipped, so a null search name never matches. A null or empty list gives null.
     */
    public static XmlaDimensionElement getXmlaElement(ArrayList<XmlaDimensionElement> elements, String uniqueName) {
        if (elements == null || elements.size() == 0)
            return null;

        int count = elements.size();
        for (int i = 0; i < count; i++) {
            XmlaDimensionElement xe = elements.get(i);
            if (xe.getUniqueName() != null && xe.getUniqueName().equals(uniqueName)) {
                return xe;
            }
        }

        return null;
    }

    /**
     * Returns a new list holding a Field copy-constructor result for each entry, so adding to or
     * removing from the result leaves the input list as it was. A null input throws.
     */
    public static ArrayList<Field> cloneFieldList(ArrayList<Field> selectedFields) {
        ArrayList<Field> newList = new ArrayList<>();
        for (Field f : selectedFields) {
            newList.add(new Field(f));
        }
        return newList;
    }

    /**
     * Same pattern as cloneFieldList, using the XmlaHierarchyLevel copy constructor for each
     * entry.
     */
    public static ArrayList<XmlaHierarchyLevel> cloneLevelsList(ArrayList<XmlaHierarchyLevel> list) {
        ArrayList<XmlaHierarchyLevel> newList = new ArrayList<>();
        for (XmlaHierarchyLevel e : list) {
            newList.add(new XmlaHierarchyLevel(e));
        }
        return newList;
    }

    /**
     * Copies each member through clone() and casts the result back to XmlaAxisMember. The output
     * list is new and keeps the input order.
     */
    public static ArrayList<XmlaAxisMember> cloneAxisMemberList(ArrayList<XmlaAxisMember> list) {
        ArrayList<XmlaAxisMember> newList = new ArrayList<>();
        for (XmlaAxisMember e : list) {
            newList.add((XmlaAxisMember) e.clone());
        }
        return newList;
    }

    public static XmlaFilter createDefaultXmlaFilter(XmlaDimensionElement element) {
        XmlaFilter xmlaFilter = new XmlaFilter();

        // Only DATE dimensions get the DATE data type; every other dimension type becomes STRING1.
        // The check below on this data type then chooses between XmlaDateFilter and
        // XmlaRegularFilter.
        xmlaFilter.setDataType((element.getDimensionType() == DashboardXmlaDimensionEnumType.DATE) ? DashboardDataType.DATE : DashboardDataType.STRING1);
        xmlaFilter.setUniqueName(element.getUniqueName());

        // The element kind is found by instanceof in this order: set, level, hierarchy. Anything
        // that matches none of them is tagged DIMENSION.
        if (element instanceof XmlaSet) {
            xmlaFilter.setElementType(DashboardXmlaElementType.SET);
        } else if (element instanceof XmlaHierarchyLevel) {
            xmlaFilter.setElementType(DashboardXmlaElementType.LEVEL);
        } else if (element instanceof XmlaHierarchy) {
            xmlaFilter.setElementType(DashboardXmlaElementType.HIERARCHY);
        } else {
            xmlaFilter.setElementType(DashboardXmlaElementType.DIMENSION);
        }

        // The data type set above decides the inner filter class, so date dimensions always get a
        // date filter and every other dimension gets a regular filter.
        if (xmlaFilter.getDataType() == DashboardDataType.DATE) {
            xmlaFilter.setFilter(new XmlaDateFilter());
        } else {
            xmlaFilter.setFilter(new XmlaRegularFilter());
        }

        xmlaFilter.getFilter().setFilterType(DashboardFilterEnumType.ALL_VALUES);

        return xmlaFilter;

    }

    /**
     * Date and date-time fields start at YEAR and time fields at HOUR, which are the first levels
     * getFirstDateAggregation reports for those types. Every other type gets a plain
     * SummarizationRegularField with the same name.
     */
    public static SummarizationDimensionField createSummarizationField(Field field) {
        SummarizationDimensionField sumField;

        switch (field.getFieldType()) {
            case DATE:
            case DATE_TIME: {
                SummarizationDateField dateField = new SummarizationDateField();
                dateField.setFieldName(field.getFieldName());
                dateField.setDateAggregationType(DashboardDateAggregationType.YEAR);
                sumField = dateField;
                break;
            }

            case TIME: {
                SummarizationDateField timeField = new SummarizationDateField();
                timeField.setFieldName(field.getFieldName());
                timeField.setDateAggregationType(DashboardDateAggregationType.HOUR);
                sumField = timeField;
                break;
            }
            default:
                sumField = new SummarizationRegularField();
                sumField.setFieldName(field.getFieldName());
                break;
        }

        // The description is copied from metadata when metadata exists. Without metadata, the new
        // field keeps its own default description.
        if (field.getMetadata() != null) {
            sumField.setDescription(field.getMetadata().getDescription());
        }

        return sumField;

    }

    /**
     * Builds a value field for a measure. The label comes from getFieldDisplayName without the
     * user caption, because the caption is copied into its own property on the next line.
     */
    public static SummarizationValueField createSummarizationValueField(Field field) {
        SummarizationValueField sumField = new SummarizationValueField();
        sumField.setFieldName(field.getFieldName());
        sumField.setFieldLabel(getFieldDisplayName(field, false));
        sumField.setUserCaption(field.getUserCaption());

        // An explicit default aggregation wins. AUTO becomes SUM for NUMBER fields and COUNT_ROWS
        // for every other type, so a text field dropped into values counts its rows.
        if (field.getDefaultAggregation() != DashboardAggregationType.AUTO) {
            sumField.setAggregationType(field.getDefaultAggregation());
        } else {
            sumField.setAggregationType(field.getFieldType() == DashboardDataType.NUMBER ? DashboardAggregationType.SUM : DashboardAggregationType.COUNT_ROWS);
        }

        // Number fields copy metadata number formatting into a new NumberFormattingSpec and also
        // keep the metadata spec itself as metadata formatting, which
        // updateFieldLabelsAndFormatting later merges again. Without number metadata formatting,
        // the value field keeps whatever formatting it was created with.
        if (field.getFieldType() == DashboardDataType.NUMBER) {
            if (field.getMetadata() != null && field.getMetadata().getFormatting() instanceof NumberFormattingSpec) {
                sumField.setFormatting(new NumberFormattingSpec((NumberFormattingSpec)field.getMetadata().getFormatting()));
                sumField.setMetadataFormatting(field.getMetadata().getFormatting());
            }
        } else {
            //non-number fields get a number formatting without decimal part
            sumField.setFormatting(getDefaultFormattingSpec(DashboardDataType.NUMBER));
            ((NumberFormattingSpec)sumField.getFormatting()).setDecimalDigits(0);
        }

        if (field.getMetadata() != null) {
            sumField.setDescription(field.getMetadata().getDescription());
        }

        return sumField;

    }

    /**
     * Matches entries by id in list order. An entry with a null id throws. A null dsId never
     * matches, because equals on a non-null id returns false.
     */
    private static BaseDataSource getDataSourceFromList(ArrayList<BaseDataSource> dataSources, String dsId) {
        if (dataSources == null)
            return null;

        int dsCount = dataSources.size();
        for (int i = 0; i < dsCount; i++) {
            BaseDataSource ds = dataSources.get(i);
            if (ds.getId().equals(dsId))
                return ds;

        }

        return null;

    }

    /**
     * Each built-in source pairs a fixed id with its provider key from ProviderKeys. These ids are
     * what getDataSource compares against after the caller's list has been searched.
     */
    private static DataSource createLocalDataSource() {
        DataSource ds = new DataSource();
        ds.setId(ProviderKeys.localDataKey);
        ds.setProvider(ProviderKeys.localFileProviderKey);
        return ds;

    }

    private static DataSource createCsvDataSource() {
        DataSource ds = new DataSource();
        ds.setId(ProviderKeys.csvDataSourceKey);
        ds.setProvider(ProviderKeys.csvProviderKey);
        return ds;

    }

    private static DataSource createGoogleSheetDataSource() {
        DataSource ds = new DataSource();
        ds.setId(ProviderKeys.googleSheetDataSourceKey);
        ds.setProvider(ProviderKeys.googleSheetProviderKey);
        return ds;

    }

    private static DataSource createExcelDataSource() {
        DataSource ds = new DataSource();
        ds.setId(ProviderKeys.excelDataSourceKey);
        ds.setProvider(ProviderKeys.excelProviderKey);
        return ds;
    }

    private static DataSource createInMemoryDataSource() {
        DataSource ds = new DataSource();
        ds.setId(ProviderKeys.inMemoryDataSourceKey);
        ds.setProvider(ProviderKeys.inMemoryProviderKey);
        return ds;
    }

    static {
        // Runs once, when the class is initialized. Callers all receive the same instances, so a
        // change one caller makes to a built-in source is seen by every other caller.
        localDataSource = createLocalDataSource();
        csvDataSource = createCsvDataSource();
        excelDataSource = createExcelDataSource();
        googleSheetDataSource = createGoogleSheetDataSource();
        inMemoryDataSource = createInMemoryDataSource();
    }

    /**
     * The outer loop runs over fields, so the first field in list order that matches any of the
     * names wins, not the field for the first name. For fields [B, A] and names [A, B] the result
     * is B. Raw list entries are cast to String, and fields with a null name throw here, unlike
     * the single-name overload.
     */
    public static Field getField(ArrayList<Field> fieldList, ArrayList fieldNames) {

        for (int i = 0; i < fieldList.size(); i++) {
            Field field = fieldList.get(i);

            for (int j = 0; j < fieldNames.size(); j++) {
                String searchName = (String) fieldNames.get(j);

                if (field.getFieldName().equals(searchName)) {
                    return field;
                }
            }
        }

        return null;
    }


    /**
     * A null or empty list gives null. Fields without a name are skipped, and the first exact,
     * case-sensitive match wins. Most lookups in this class go through this overload.
     */
    public static Field getField(ArrayList<Field> fields, String name) {
        int fieldCount = fields == null ? 0 : fields.size();
        if (fieldCount == 0) {
            return null;
        }

        for (int i = 0; i < fieldCount; i++) {
            Field field = fields.get(i);
            if (field.getFieldName() == null) {
                continue;

            }
            if (field.getFieldName().equals(name)) {
                return field;
            }
        }

        return null;
    }

    /**
     * Keeps, in input order, the fields of filteredFields whose names are absent from
     * selectedFields. A null selectedFields makes every filtered field count as absent, because
     * getField returns null for a null list.
     */
    public static ArrayList<Field> getFilteredFieldsNotInSelection(ArrayList<Field> filteredFields, ArrayList<Field> selectedFields) {
        // get hidden filters
        ArrayList<Field> hiddenFilters = new ArrayList<>();
        for (Field f : filteredFields) {
            Field targetField = getField(selectedFields, f.getFieldName());
            //if there is no selected fields which is filtered than add its filters for preserving
            if (targetField == null) {
                hiddenFilters.add(f);
            }
        }
        return hiddenFilters;

    }

    /**
     * Index counterpart of getField(fields, name). It gives -1 for a null or empty list or when no
     * name matches, and it skips fields without a name.
     */
    public static int getFieldIndex(ArrayList<Field> fields, String name) {
        int fieldCount = fields == null ? 0 : fields.size();
        if (fieldCount == 0) {
            return -1;
        }

        for (int i = 0; i < fieldCount; i++) {
            Field field = fields.get(i);
            if (field.getFieldName() == null) {
                continue;

            }
            if (field.getFieldName().equals(name)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Always returns a new list, empty for null or empty input, keeping the input order of the
     * fields that match the type.
     */
    public static ArrayList<Field> getFieldsByDataType(ArrayList<Field> fields, DashboardDataType dataType) {
        ArrayList<Field> result = new ArrayList<>();
        if (fields == null || fields.size() == 0) {
            return result;

        }

        for (Field field : fields) {
            if (field.getFieldType() == dataType) {
                result.add(field);
            }
        }

        return result;
    }

    /**
     * When the spec is transposed, the transposed field list is used instead of the regular one.
     * Lookups and migrations in this class read fields through here so that they see the list that
     * is actually displayed.
     */
    public static ArrayList<Field> getActiveFields(TabularDataSpec tabularSpec) {
        return tabularSpec.getIsTransposed() ? tabularSpec.getTransposedFields() : tabularSpec.getFields();

    }

    /**
     * Drops every binding that targets filterId, then appends the replacements at the end. Null
     * replacements are skipped, so passing two nulls only removes the filter's bindings. The
     * result is a new list, and the input list is not modified.
     */
    public static ArrayList<Binding> replaceBindings(ArrayList<Binding> bindings, String filterId, Binding binding, Binding secondaryBinding) {
        ArrayList<Binding> newBindings = getBindingsExcludingFilter(bindings, filterId);

        if (binding != null) {
            newBindings.add(binding);
        }

        if (secondaryBinding != null) {
            newBindings.add(secondaryBinding);
        }

        return newBindings;

    }

    public static ArrayList<Binding> getBindingsExcludingFilter(ArrayList<Binding> bindings, String gfToExclude) {
        ArrayList<Binding> newBindings = new ArrayList<>();

        for (int i = 0, bindingCount = bindings.size(); i < bindingCount; i++) {
            Binding b = bindings.get(i);

            // Bindings whose target carries no global filter id are always kept.
            if (b.getTarget().getGlobalFilterId() == null) {
                newBindings.add(b);
                continue;

            }

            String filterId = b.getTarget().getGlobalFilterId();
            if (filterId == null) {
                newBindings.add(b);
                continue;

            }

            // Only bindings whose target id equals gfToExclude are dropped. A null gfToExclude
            // drops none of them.
            if (!filterId.equals(gfToExclude)) {
                newBindings.add(b);
            }
        }

        return newBindings;

    }

    public static boolean isDateBasedDataType(DashboardDataType type) {
        return type == DashboardDataType.DATE || type == DashboardDataType.DATE_TIME || type == DashboardDataType.TIME;
    }

    /**
     * Unlike isDateBasedDataType, TIME is excluded. applyNewTabularFields uses this test to decide
     * where the week-level setting is carried over.
     */
    public static boolean isDateOrDateTime(DashboardDataType type) {
        return type == DashboardDataType.DATE || type == DashboardDataType.DATE_TIME;
    }

    /**
     * Rebuilds the spec's field list from newFields. An existing field object is reused when one
     * with the same name and type exists, so state the user set on it survives. Old calculated or
     * blended fields that newFields did not supply are appended after the new ones, and every
     * other old field is dropped.
     */
    public static void applyNewTabularFields(TabularDataSpec dataSpec, ArrayList<Field> newFields) {
        ArrayList<Field> oldFields = dataSpec.getFields();

        ArrayList<Field> newSpecFields = new ArrayList<>();
        int newFieldCount = newFields.size();

        ArrayList addedFields = new ArrayList<>();

        for (int i = 0; i < newFieldCount; i++) {
            Field newField = newFields.get(i);
            Field oldField = getField(oldFields, newField.getFieldName());
            // A type change counts as a new field. With old Sales of type NUMBER and new Sales of
            // type STRING1, the new object is used and the old field's settings are discarded.
            Field toAddField = (oldField == null || oldField.getFieldType() != newField.getFieldType()) ? newField : oldField;

            // For a reused field, the properties, metadata, default aggregation and label provided
            // by the new field replace the old ones; everything else on the old object is kept.
            if (toAddField == oldField) {
                toAddField.setProperties(newField.getProperties());
                toAddField.setMetadata(newField.getMetadata());
                //Merge the modified formatting (if any) with the new field formatting.
                if(toAddField.getFormatting() != null && newField.getMetadata() != null && newField.getMetadata().getFormatting() != null) {
                    mergeFormattingSpecs(toAddField.getFormatting(), newField.getMetadata().getFormatting());
                }
                // Week level is only switched on here, never off. If the new field enables it on a
                // date or date-time field, the reused field gets it as well.
                if(isDateOrDateTime(toAddField.getFieldType()) && DateTimeFieldSettings.isWeekLevelEnabled(newField)) {
                    //set week level aggregation to true
                    DateTimeFieldSettings.setWeekLevelEnabled(toAddField);
                }

                //do not preserve previous default aggregation
                toAddField.setDefaultAggregation(newField.getDefaultAggregation());
                // The label follows the new field, so a source column whose label changed shows
                // the new label.
                toAddField.setFieldLabel(newField.getFieldLabel());
            } else {
                // New field objects are hidden unless an old field with the same name existed and
                // was visible. A brand-new column arrives hidden, while a column whose type
                // changed keeps its old visibility.
                toAddField.setIsHidden(oldField == null || oldField.getIsHidden());
            }

            newSpecFields.add(toAddField);
            // The names collected here stop the carry-over loop below from adding a second field
            // with a name the new list already supplied.
            addedFields.add(toAddField.getFieldName());
        }

        // keep calculated and blended fields that were not added above
        ArrayList<Field> specFields = dataSpec.getFields();
        int specFieldCount = specFields.size();
        for (int specIndex = 0; specIndex < specFieldCount; specIndex++) {
            Field field = specFields.get(specIndex);
            // Only calculated or blended old fields are carried over, and they come after all new
            // fields in their old relative order.
            if (!addedFields.contains(field.getFieldName()) && (field.getIsCalculated() || isBlendedField(field))) {
                newSpecFields.add(field);
            }
        }

        // The whole list is replaced at the end, because the carry-over loop above still reads the
        // old list from the spec.
        dataSpec.setFields(newSpecFields);
    }

    /**
     * For every measure of the visualization, finds its field among the active fields and
     * refreshes the value field's label and metadata formatting. Measures without a summarization
     * field, a name, or a matching active field are left as they are. A null vizSpec does nothing.
     */
    public static void updateFieldLabelsAndFormatting(TabularDataSpec dataSpec, VisualizationDataSpec vizSpec) {
        if (vizSpec == null)
            return;

        ArrayList<Field> activeFields = getActiveFields(dataSpec);
        ArrayList allMeasures = vizSpec.getAllMeasureColumns();
        int count = allMeasures.size();
        for (int i = 0; i < count; i++) {
            MeasureColumnSpec measure = (MeasureColumnSpec)allMeasures.get(i);

            SummarizationValueField svf = measure.getSummarizationField();
            if (svf == null) {
                continue;
            }

            String fieldName = svf.getFieldName();

            Field field = fieldName == null ? null : getField(activeFields, fieldName);
            if (field == null){
                continue;
            }

            svf.setFieldLabel(getFieldDisplayName(field));
            svf.setMetadataFormatting(field.getMetadata() == null ? null : field.getMetadata().getFormatting());

            // Formatting is merged only when the measure has its own formatting that does not
            // override defaults and the field has metadata formatting. If metadata formatting is
            // null, the value field's metadata formatting has just been cleared and nothing is
            // merged.
            if (svf.getFormatting() == null || svf.getFormatting().getOverrideDefaultSettings() || svf.getMetadataFormatting() == null) {
                continue;
            }

            mergeFormattingSpecs(svf.getFormatting(), svf.getMetadataFormatting());
        }
    }

    /**
     * Shared precondition for forecasting, linear regression and outliers: a widget, a table with
     * at least one row, and a visualization data spec that is present and not empty.
     */
    private static boolean isPostTransformationAvailable(Widget widget, IDataTable dataTable) {
        if (widget == null || dataTable == null || dataTable.getRowCount() == 0 || (widget.getVisualizationDataSpec() == null) || widget.getVisualizationDataSpec().getIsEmpty()) {
            return false;
        }
        return true;

    }

    /**
     * Returns the number of output dimension columns.
     */
    private static int getNumberOfOutputDimensionColumns(HierarchyVisualizationDataSpec hs) {
        // Rows that form an ad-hoc hierarchy collapse into one output column when more than one
        // ad-hoc field is set. With 4 rows and 3 ad-hoc fields the result is 4 + 1 - 3 = 2. With
        // the ad-hoc count unset, 0 or 1, every row counts, and the ad-hoc count is capped at the
        // row count.
        int rowCount = hs.getRows().size();
        int adhocFields = NativeDataLayerUtility.isNullInt(hs.getAdHocFields()) ? 0 : Math.min(rowCount, NativeDataLayerUtility.unwrapInt(hs.getAdHocFields()));
        if (adhocFields > 1) {
            return rowCount + 1 - adhocFields;
        } else {
            return rowCount;
        }
    }

    /**
     * Returns whether Forecasting is available for the given Visualization
     * and for the given Data Table.
     * @param widget The widget.
     * @param dataTable The table.
     * @return Indicates whether Forecasting is available.
     */
    public static boolean isForecastingAvailable(Widget widget, IDataTable dataTable) {
        if (!isPostTransformationAvailable(widget, dataTable)) {
            return false;
        }

        if (!(widget.getVisualizationDataSpec() instanceof HierarchyVisualizationDataSpec)) {
            return false;
        }

        HierarchyVisualizationDataSpec hs = (HierarchyVisualizationDataSpec)widget.getVisualizationDataSpec();
        //forecasting is only available if there is one dimension column set
        if (hs.getRows() == null || getNumberOfOutputDimensionColumns(hs) != 1) {
            return false;
        }

        // With a single output column, the first row carries that column's type and sorting, which
        // the checks below test.
        DimensionColumnSpec rowSpec = hs.getRows().get(0);
        //dimension column should not be of data type Number or String
        DashboardDataType rowSpecType = rowSpec.getType();
        if (rowSpecType == DashboardDataType.NUMBER || rowSpecType == DashboardDataType.STRING1) {
            return false;
        }

        //dimension column should not have DESC order
        if (rowSpec.getSorting() == DashboardSortingType.DESC) {
            return false;
        }

        //sorting by measure is not allowed
        if (rowSpec.getSortByField() != null) {
            return false;
        }

        //at least one measure column must be set
        ArrayList measures = hs.getAllMeasureColumns();
        return measures != null && measures.size() != 0;
    }

    /**
     * Returns whether Forecasting can be calculated for the given Data Table - it needs at least 8 values( for historical data ).
     * @param dataTable The table.
     * @return Indicates whether the given table has at least 8 values( for historical data ) and can be used for Forecasting.
     */
    public static boolean isForecastingSupportedByData(IDataTable dataTable) {
        if (dataTable == null) {
            return false;
        }

        int rowCount = dataTable.getRowCount();

        // A totals row is not historical data, so it is removed from the count first. 9 rows
        // including a totals row leave 8 and pass; 8 rows including a totals row leave 7 and fail.
        if (dataTable.hasTotalsRow()) {
            --rowCount;
        }

        return rowCount >= 8;
    }

    /**
     * Returns whether Linear Regression is available for the given Visualization
     * and for the given Data Table.
     * @param widget The widget.
     * @param dataTable The table.
     * @return Indicates whether Linear Regression is available.
     */
    public static boolean isLinearRegressionAvailable(Widget widget, IDataTable dataTable) {
        // Unlike forecasting, regression accepts any dimension type and sort order. It only needs
        // the post-transformation preconditions, a hierarchy spec, one dimension column as counted
        // by getDimensionColumnCount, and at least one measure.
        if (!isPostTransformationAvailable(widget, dataTable)) {
            return false;
        }

        if (!(widget.getVisualizationDataSpec() instanceof HierarchyVisualizationDataSpec)) {
            return false;
        }
        HierarchyVisualizationDataSpec hs = (HierarchyVisualizationDataSpec)widget.getVisualizationDataSpec();

        if (getDimensionColumnCount(hs) != 1) {
            return false;
        }

        // at least one measure column must be set
        ArrayList measures = hs.getAllMeasureColumns();
        return measures != null && measures.size() != 0;
    }


	private static int getDimensionColumnCount(HierarchyVisualizationDataSpec spec) {
		if (spec == null || spec.getRows().size() == 0)
			return 0;

		int hierarchySize;
		if (NativeDataLayerUtility.isNullInt(spec.getAdHocFields())) {
			hierarchySize = 1;
		} else {
			// An explicit ad-hoc count of 0 is raised to 1, and a count above the row count is
			// capped. With 5 rows and ad-hoc 3, the result is 5 - 3 + 1 = 3. With the ad-hoc count
			// unset, the result equals the row count.
			int adHocFields = Math.max(1, NativeDataLayerUtility.unwrapInt(spec.getAdHocFields()));
			hierarchySize = Math.min(spec.getRows().size(), adHocFields);
		}

		// rows of the ad hoc hierarchy count as a single dimension column
		return spec.getRows().size() - hierarchySize + 1;
	}

	/**
	 * Same requirements as isLinearRegressionAvailable: the post-transformation preconditions, a
	 * hierarchy spec, exactly one dimension column and at least one measure.
	 */
	public static boolean isOutliersAvailable(Widget widget, IDataTable dataTable) {
		if (!isPostTransformationAvailable(widget, dataTable))
			return false;

		if (!(widget.getVisualizationDataSpec() instanceof HierarchyVisualizationDataSpec))
			return false;

		HierarchyVisualizationDataSpec hs = (HierarchyVisualizationDataSpec) widget.getVisualizationDataSpec();
		if (getDimensionColumnCount(hs) != 1)
			return false;

		ArrayList measures = hs.getAllMeasureColumns();
		return measures != null && measures.size() != 0;
	}

	/**
	 * Only tabular data specs can carry service additional tables. The presence of at least one of
	 * them turns pre-transformation on.
	 */
	public static boolean isPreTransformationEnabled(Widget widget) {
		DataSpec dataSpec = widget.getDataSpec();
		if (!(dataSpec instanceof TabularDataSpec))
			return false;

		TabularDataSpec ts = (TabularDataSpec) dataSpec;
		return ts.getServiceAdditionalTables() != null && ts.getServiceAdditionalTables().size() > 0;
	}

	public static ArrayList<Field> getFieldsExcludingAlias(ArrayList<Field> fields, String alias) {
		ArrayList<Field> newFields = new ArrayList<>();
		int count = fields.size();
		for (int i = 0; i < count; i++) {
			Field field = fields.get(i);
			// Case by case: both aliases null means the field is dropped; exactly one null means
			// it is kept; both set means it is kept only when they differ. So alias "t2" drops
			// fields of t2 and keeps t1 and unaliased fields, while a null alias drops the
			// unaliased fields and keeps every blended one.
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

	/**
	 * Builds a key from the drill-down trail of the first row only. XMLA elements contribute
	 * member captions and tabular fields their stored drill-down values, joined with "_", so
	 * ["2020", "Q1"] gives "2020_Q1". A missing widget, spec or row, or a spec that is not a
	 * hierarchy, gives "".
	 */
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

		// When a row has both an XMLA element and a summarization field, the XMLA element decides
		// the path.
		DimensionColumnSpec dimField = rows.get(0);
		if (dimField.getXmlaElement() != null)
			return getDrillDownPathXmla(dimField.getXmlaElement());

		if (dimField.getSummarizationField() != null)
			return getDrillDownPathTabular(dimField.getSummarizationField());

		return "";
	}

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

	/**
	 * A null label is written as "_null_" so that it still takes a position in the joined path. An
	 * empty label stays empty.
	 */
	public static String getDrillDownPathElement(String label) {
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
	 * The level is the number of drill-down steps already taken on the first row: 0 at the top, 2
	 * after drilling into two members. The precedence is the same as in getDrillDownPath, XMLA
	 * element first and then summarization field.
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

	/**
	 * The quarter and semester tokens are replaced with quoted localized text before the date is
	 * formatted, so the formatter receives them as literal text.
	 */
	public static String applySpecialDateFormatting(Calendar value, String dateFormat) {
		dateFormat = processSpecialDateFormatting(dateFormat, value);

		return NativeDateUtility.getStringForDate(value, dateFormat, true);
	}

	/**
	 * Every "QQ" becomes the localized QuarterShortText for the date's quarter, and every "WW"
	 * becomes SemesterShortText for its semester, each wrapped in single quotes so the pattern
	 * treats it as a literal. All occurrences of a token get the same number. A null format
	 * throws.
	 */
	public static String processSpecialDateFormatting(String dateFormat, Calendar value) {
		if (dateFormat.contains("QQ")) {
			int quarterNumber = getQuarterNumber(value);
			String quarterText = NativeDataLayerLocalizeUtil.localize("QuarterShortText", NativeDataLayerUtility.intToString(quarterNumber));
			dateFormat = dateFormat.replace("QQ", "'" + quarterText + "'");
		}

		if (dateFormat.contains("WW")) {
			int semesterNumber = getSemesterNumber(value);
			String semesterText = NativeDataLayerLocalizeUtil.localize("SemesterShortText", NativeDataLayerUtility.intToString(semesterNumber));
			dateFormat = dateFormat.replace("WW", "'" + semesterText + "'");
		}

		return dateFormat;
	}

	/**
	 * Integer arithmetic on the month value: a value of 8 gives (7 / 3) + 1 = 3, and a value of 12
	 * gives (11 / 3) + 1 = 4.
	 */
	private static int getQuarterNumber(Calendar value) {
		return ((NativeDataLayerUtility.getMonth(value) - 1) / 3) + 1;
	}

	/**
	 * Integer arithmetic on the month value: a value of 8 gives (7 / 6) + 1 = 2, and values 1 to 6
	 * give 1.
	 */
	private static int getSemesterNumber(Calendar value) {
		return ((NativeDataLayerUtility.getMonth(value) - 1) / 6) + 1;
	}

	/**
	 * A blank metadata label counts as missing, so getFieldDisplayName falls through to the next
	 * source instead of showing an empty caption.
	 */
	public static String getFieldLabelFromMetadata(Field field) {
		FieldMetadata metadata = field.getMetadata();
		if (metadata == null || CPStringUtility.isBlank(metadata.getLabel()))
			return null;

		return metadata.getLabel();
	}

	public static String getFieldDisplayName(Field field) {
		return getFieldDisplayName(field, true);
	}

	/**
	 * Precedence is user caption (when requested), then metadata label, then field label, then the
	 * raw name, skipping blank values at each step. With no caption, metadata label "Revenue" and
	 * field label "rev", the result is "Revenue".
	 */
	public static String getFieldDisplayName(Field field, boolean includeUserCaption) {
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

	/**
	 * Same order as getFieldDisplayName without the metadata step: the user caption, then the
	 * field label, then the field name.
	 */
	public static String getSummarizationValueFieldDisplayCaption(SummarizationValueField valueField) {
		if (!CPStringUtility.isBlank(valueField.getUserCaption()))
			return valueField.getUserCaption();

		return CPStringUtility.isBlank(valueField.getFieldLabel()) ? valueField.getFieldName() : valueField.getFieldLabel();
	}

	/**
	 * Copies metadata formatting into target unless target is marked as overriding defaults, so a
	 * user's own format is never replaced. Number specs copy format type, decimals, currency
	 * symbol, grouping separator and the chart data-label flag; date specs copy only a non-null
	 * pattern. Mismatched kinds, such as a number target with date metadata, leave the target
	 * unchanged.
	 */
	public static void mergeFormattingSpecs(FormattingSpec target, FormattingSpec metadataSpec) {
		if (target.getOverrideDefaultSettings())
			return;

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

	/**
	 * Returns null when the widget, its data spec or its item is missing. The URL property is read
	 * from the nested resource item when one exists, otherwise from the item itself; a non-String
	 * value throws on the cast.
	 */
	public static String getAssetUrl(Widget widget) {
		if (widget == null || widget.getDataSpec() == null || widget.getDataSpec().getDataSourceItem() == null)
			return null;

		BaseDataSourceItem dsItem = widget.getDataSpec().getDataSourceItem();
		// The resource item replaces the outer item only for reading the URL property.
		if (dsItem.getResourceItem() != null)
			dsItem = dsItem.getResourceItem();

		return (String) dsItem.getProperties().getObjectValue(EngineConstants.urlPropertyName);
	}

	/**
	 * Resolves the resource item's data source when the item has one, otherwise the item's own.
	 * Built-in sources are still found through the getDataSource fallbacks.
	 */
	public static BaseDataSource getResourceOrMainDataSource(BaseDataSourceItem dataSourceItem, ArrayList<BaseDataSource> dataSources) {
		BaseDataSourceItem resDSI = dataSourceItem.getResourceItem();
		if (resDSI == null)
			resDSI = dataSourceItem;

		return getDataSourceFromList(resDSI, dataSources);
	}

	/**
	 * Appends every item of from to the end of to, in order, without removing duplicates.
	 */
	public static void addRange(ArrayList<GlobalFilterSelectedItem> from, ArrayList<GlobalFilterSelectedItem> to) {
		for (int i = 0; i < from.size(); i++) {
			to.add(from.get(i));
		}
	}

	/**
	 * String filters become XmlaRegularFilter and date-time filters XmlaDateFilter, both keeping
	 * the filter type and selected values. A string rule is copied only when the type is
	 * FILTER_BY_RULE, while date filters always copy rule type, custom rule and custom range. Any
	 * other filter is returned as the same object.
	 */
	public static Filter convertToXmlaFilter(Filter f) {
		if (f instanceof StringFilter) {
			StringFilter strFilter = (StringFilter)f;

			XmlaRegularFilter xf = new XmlaRegularFilter();
			xf.setFilterType(f.getFilterType());
			xf.setSelectedValues(f.getSelectedValues());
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

		return f;
	}

	/**
	 * The kind of fixed line is read from the column name prefix, checked in the order fixed
	 * value, average, highest, lowest. The line takes the column's identifier and display caption
	 * as its identifier and title.
	 */
	public static IFixedLine createFixedLineFromBaseColumnSpec(BaseColumnSpec column) {
		IFixedLine fixedLine = null;
		if (NativeStringUtility.startsWith(column.getName(), FixedLine.FIXED_LINE_FIXEDVALUE_PREFIX)) {
			fixedLine = new FixedLineFixedValue();
		} else if (NativeStringUtility.startsWith(column.getName(), FixedLine.FIXED_LINE_AVERAGE_PREFIX)) {
			fixedLine = new FixedLineAverage();
		} else if (NativeStringUtility.startsWith(column.getName(), FixedLine.FIXED_LINE_HIGHEST_PREFIX)) {
			fixedLine = new FixedLineHighest();
		} else if (NativeStringUtility.startsWith(column.getName(), FixedLine.FIXED_LINE_LOWEST_PREFIX)) {
			fixedLine = new FixedLineLowest();
		} else {
			// A name matching none of the prefixes is treated as a data line, and the column must
			// then be a MeasureColumnSpec, otherwise the cast below throws.
			fixedLine = new FixedLineData();
			((FixedLineData) fixedLine).setDataField((MeasureColumnSpec) column);
		}

		fixedLine.setIdentifier(column.getIdentifier());
		fixedLine.setTitle(column.getDisplayCaption());

		return fixedLine;
	}

	/**
	 * Inverse of createFixedLineFromBaseColumnSpec. A data line returns its own measure after
	 * moving it to the fixed-lines section, changing that object in place. Other kinds get a new
	 * measure over a synthetic STRING1 field named by the identifier for fixed values, or by the
	 * kind prefix for average, highest and lowest.
	 */
	public static MeasureColumnSpec createMeasureColumnSpecFromFixedLine(IFixedLine fixedLine) {
		Field sourceField = null;
		String fieldName = null;
		if (fixedLine instanceof FixedLineFixedValue) {
			fieldName = fixedLine.getIdentifier();
		} else if (fixedLine instanceof FixedLineAverage) {
			fieldName = FixedLine.FIXED_LINE_AVERAGE_PREFIX;
		} else if (fixedLine instanceof FixedLineHighest) {
			fieldName = FixedLine.FIXED_LINE_HIGHEST_PREFIX;
		} else if (fixedLine instanceof FixedLineLowest) {
			fieldName = FixedLine.FIXED_LINE_LOWEST_PREFIX;
		} else if (fixedLine instanceof FixedLineData) {
			FixedLineData fixedLineData = (FixedLineData) fixedLine;
			fixedLineData.getDataField().setLocation(VisualizationDataSpec.fixedLinesSection);

			return fixedLineData.getDataField();
		}

		// The synthetic field's label is the line title, and the summarization field copies both
		// name and label from it.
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
	 * Builds an English label such as "Sum of Sales". findAggregationForFieldName compares column
	 * names against these exact strings, so changing the wording changes what that lookup matches.
	 * COUNT_NON_EMPTY and COUNT_ROWS share "Count of", and unlisted types give "?".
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

	/**
	 * Linear scan by id that returns null when no global filter matches. A filter with a null id
	 * throws.
	 */
	public static GlobalFilter getGlobalFilter(DashboardModel dashboard, String globalFilterId) {
		ArrayList<GlobalFilter> globalFilters = dashboard.getGlobalFilters();
		int globalFilterCount = globalFilters.size();

		for (int i = 0; i < globalFilterCount; i++) {
			GlobalFilter gf = globalFilters.get(i);
			if (gf.getId().equals(globalFilterId))
				return gf;

		}

		return null;
	}

	/**
	 * Returns the first DateGlobalFilter in list order that is not a cross filter, or null.
	 * Entries of the untyped list must be GlobalFilter instances, otherwise the cast throws.
	 */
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

	/**
	 * A null or empty list returns false rather than true, so "all hidden" requires at least one
	 * filter.
	 */
	public static boolean allGlobalFiltersAreHidden(ArrayList filters) {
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
	/**
	 * Gathers the column names a global filter needs: the selected field and expansion parameter
	 * fields for tabular filters, the caption and unique-name columns for XMLA filters, and the
	 * filter-side field of every data-based binding that targets it in any widget. alreadyAdded
	 * keeps each name once while requiredFields keeps first-seen order. When nothing is required
	 * the result is null, not an empty list.
	 */
	public static ArrayList<String> getGlobalFilterRequiredFields(DashboardModel dashboard, String globalFilterId)
	{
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
			// XMLA global filters always need the member caption and member unique name columns,
			// whatever their other settings.
			String fieldName = "MEMBER_CAPTION";
			requiredFields.add(fieldName);
			alreadyAdded.put(fieldName, fieldName);
			fieldName = "MEMBER_UNIQUE_NAME";
			requiredFields.add(fieldName);
			alreadyAdded.put(fieldName, fieldName);
		}
		// Bindings of every widget count, so a field used by any widget's binding to this filter
		// is included.
		int widgetCount = dashboard.getWidgets().size();
		for (int w = 0; w < widgetCount; w++)
		{
			Widget widget = dashboard.getWidgets().get(w);
			DataSpec dataSpec = widget.getDataSpec();
			if (dataSpec != null)
			{
				DataSpecBindings bindings = dataSpec.getBindings();
				if (bindings != null && bindings.getBindings() != null)
				{
					int bindingsCount = bindings.getBindings().size();
					for (int b = 0; b < bindingsCount; b++)
					{
						Binding binding = bindings.getBindings().get(b);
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
		// An empty result becomes null, so callers must check for null rather than for size 0.
		return requiredFields.size() == 0 ? null : requiredFields;
	}
	
	/**
	 * True as soon as one binding targets a global variable with exactly this name. A widget
	 * without a data spec, or a variable without a name, is never bound.
	 */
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
				Binding binding = bindings.getBindings().get(b);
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

	/**
	 * A null filter is never bound; otherwise the check is done by id.
	 */
	public static boolean isWidgetBoundToGlobalFilter(Widget widget, GlobalFilter globalFilter)
	{
		return globalFilter == null ? false : DashboardModelUtils.isWidgetBoundToGlobalFilter(widget, globalFilter.getId());
	}

	/**
	 * True when any binding's target filter id is reported as a cross-filter id by
	 * GlobalFilter.isCrossFilterId. A widget without a data spec or bindings returns false.
	 */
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
				Binding binding = bindings.getBindings().get(b);
				if (GlobalFilter.isCrossFilterId(binding.getTarget().getGlobalFilterId()))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares each binding's target filter id with equals; targets without a filter id are
	 * skipped. A null widget or id returns false.
	 */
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
				Binding binding = bindings.getBindings().get(b);
				if (binding.getTarget().getGlobalFilterId() != null
						&& binding.getTarget().getGlobalFilterId().equals(globalFilterId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * An XMLA filter counts as hierarchical only when it has no level unique name; a level-bound
	 * XMLA filter is treated as flat.
	 */
	public static boolean isHierarchicalGlobalFilter(GlobalFilter globalFilter)
	{
		if (globalFilter instanceof HierarchicalGlobalFilter) {
			return true;
		}
		if (globalFilter instanceof XmlaGlobalFilter) {
			return ((XmlaGlobalFilter)globalFilter).getLevelUniqueName() == null;
		}
		return false;
	}

	/**
	 * The hierarchical check runs first, so a filter that is both hierarchical and data-source
	 * based does not support search.
	 */
	public static boolean isSearchSupportedInGlobalFilter(GlobalFilter globalFilter) {
		if (globalFilter instanceof HierarchicalGlobalFilter) {
			return false;
		}
		if (globalFilter instanceof DataSourceBasedGlobalFilter) {
			return true;
		}
		return false;
	}

	/**
	 * Whole dimensions are always hierarchical, and hierarchies only when isUserDefinedHierarchy
	 * accepts them; anything else returns false.
	 */
	public static boolean isHierarchicalXmlaElement(XmlaDimensionElement element) {
		return element instanceof XmlaDimension || 
			   (element instanceof XmlaHierarchy && isUserDefinedHierarchy((XmlaHierarchy)element));
	}

	/**
	 * Origin values 1 and 3 count as user-defined, while 2 and 0 do not.
	 */
	public static boolean isUserDefinedHierarchy(XmlaHierarchy h) {
		// user-defined hierarchies have the lowest origin bit set
		return (h.getOrigin() & 1) != 0;
	}

	/**
	 * An item is resource based when it has a nested resource item or is flagged as having an
	 * asset; null gives false.
	 */
	public static boolean isDsItemResourceBased(BaseDataSourceItem dsItem) {
		return dsItem != null && (dsItem.getResourceItem() != null || dsItem.getHasAsset());
	}

	/**
	 * Builds a two-level item: an outer Excel item whose resource item points at the local data
	 * source with the file URI under the "URI" key. Unlike the CSV variant, the outer item is
	 * marked as having tabular data.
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

	/**
	 * Same shape as the Excel item, using the CSV source's id for the outer item; HasTabularData
	 * is left at its default.
	 */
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
	 * Walks the list in order and stops when it reaches the filter itself, so only filters placed
	 * before it are considered, and of those only ones reading the same data source item are
	 * returned. For [A, B, C] and filter C, A and B are candidates. If the filter is not in the
	 * list, every compatible filter is returned.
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

	/**
	 * Dynamic only for data-source based filters with the dynamic flag set; any other filter type
	 * gives false.
	 */
	public static boolean isDynamicGlobalFilter( GlobalFilter globalFilter) {
		return globalFilter instanceof DataSourceBasedGlobalFilter && ((DataSourceBasedGlobalFilter)globalFilter).getIsDynamic();
	}

	public static boolean areFiltersBoundToSameDSI(GlobalFilter modifiedFilter, GlobalFilter targetFilter) {
		return globalFiltersHaveSameDataSourceItem(modifiedFilter, targetFilter);
	}

	/**
	 * Default variant that always removes duplicates.
	 */
	public static void addUniqueDataSourceItem(ArrayList dsItems, BaseDataSourceItem dsItem, ArrayList added) {
		DashboardModelUtils.addUniqueDataSourceItem(dsItems, dsItem, added, true);
	}

	/**
	 * Only Google Drive items are restricted: a file that GoogleFile reports as being in a shared
	 * drive cannot use cloud sharing. Other providers, and Drive items without an "Identifier"
	 * property, return true.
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
	 * Deduplicates by the non-canonical item identifier recorded in added. The added list is
	 * shared across calls, so one list can collect items from many specs. With removeDuplicates
	 * false, every non-null item is appended and added is not touched.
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
	 * The spec's main item goes in first, then each blended table's item in table order, so when
	 * two share an identifier the main item is the one kept.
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
	 * Both the regular and the transposed field lists are migrated, since either may be the active
	 * one.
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
			// Only fields that have a date-time filter and no settings yet are changed, so a
			// second run finds settings present and does nothing.
			if ((field.getFilter() instanceof DateTimeFilter) && (field.getSettings() == null)) {
				DateTimeFilter dtFilter = (DateTimeFilter)field.getFilter();
				DateTimeFieldSettings dtSettings = new DateTimeFieldSettings();
				field.setSettings(dtSettings);
				int startMonth = dtFilter.getDateFiscalYearStartMonth();
				// A start month of 2 to 12 moves from the filter to the new settings and the
				// filter's copy is reset to 0. A value of 1 or outside that range stays in the
				// filter and the settings keep their default.
				if ((startMonth > 1) && (startMonth < 13)) {
					dtSettings.setDateFiscalYearStartMonth(startMonth);
					dtFilter.setDateFiscalYearStartMonth(0);
				}
				// The local time zone flag is copied for every migrated field, whatever its start
				// month.
				dtSettings.setDisplayInLocalTimeZone(dtFilter.getDisplayInLocalTimeZone());
			}
		}
	}

	/**
	 * A spec is invalid when it is missing, or when a composite chart has a spec that is not a
	 * CompositeChartVisualizationDataSpec; every other combination passes. migrateVisualization
	 * keeps a valid spec and rebuilds an invalid one.
	 */
	private static boolean isValidVisualizationDataSpec(VisualizationDataSpec dataSpec, VisualizationSettings vizSettings) {
		if (dataSpec == null) {
			return false;
		}
		if ((vizSettings instanceof ChartVisualizationSettings)) {
			DashboardChartType chartType = ((ChartVisualizationSettings)vizSettings).getChartType();
			if ((chartType == DashboardChartType.COMPOSITE) && (!(dataSpec instanceof CompositeChartVisualizationDataSpec))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Derives a caption from a unique name. Names starting with "Ancestor" become "..". A name
	 * holding ".&" uses the part after it, and other names use their last dot-separated part. In
	 * both cases the first character is dropped and length - 2 characters are kept, so "[2020]"
	 * gives "2020".
	 */
	public static String getCaptionFromUniqueName(String uniqueName) {
		if (NativeStringUtility.startsWith(uniqueName, "Ancestor")) {
			return "..";
		}

		if (NativeStringUtility.contains(uniqueName, ".&")) {
			String[] split = NativeStringUtility.split(uniqueName, ".&");
			// A name with more than one ".&" splits into more than two parts and is returned
			// unchanged.
			if (split.length == 2) {
				uniqueName = split[1];
				uniqueName = NativeStringUtility.substring(uniqueName, 1, uniqueName.length() - 2);
			}
		} else {
			String[] split = NativeStringUtility.split(uniqueName, ".");
			if (split.length > 0) {
				uniqueName = split[split.length - 1];
				uniqueName = NativeStringUtility.substring(uniqueName, 1, uniqueName.length() - 2);
			}
		}

		return uniqueName;
	}

	/**
	 * One measure column per XMLA measure, in source order, hidden measures included.
	 */
	private static void addXmlaMeasures(String location, ArrayList<MeasureColumnSpec> target, ArrayList<XmlaMeasure> source) {
		int count = source.size();
		for (int i = 0; i < count; i++) {
			XmlaMeasure xm = source.get(i);
			target.add(new MeasureColumnSpec(location, xm));
		}
	}


	/**
	 * Only filters of the same family are compared: two tabular filters by their data spec's item,
	 * two XMLA filters by their own item. Mixed kinds or a missing item give false. Items are
	 * equal when their non-canonical identifiers, parameters included, match.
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

	/**
	 * Builds "provider=X&properties=" followed by the sorted property pairs. A provider "SQL" with
	 * properties Host=h and Db=d gives "provider=SQL&properties=&Db=d&Host=h", so insertion order
	 * does not matter, and null values are left out.
	 */
	public static String getNonCanonicalUniqueDataSourceIdentifier(BaseDataSource ds)
	{
		String s = "provider=";
		s = s + ds.getProvider();
		s = s + "&properties=";
		s = s + DashboardModelUtils.getNonCanonicalUniqueIdentifierForDictionary(ds.getProperties());
		return s;
	}

	/**
	 * Builds a credentials key from a clone of the source. The two server aggregation mode keys
	 * are removed, and the anonymous-authentication flag is removed when false, so sources that
	 * differ only in these settings share one key; a true flag stays and gives a distinct key. The
	 * result is canonical JSON of provider and properties.
	 */
	public static String getUniqueDataSourceIdentifierForCredentials(BaseDataSource ds) {
		BaseDataSource clonedDs = (BaseDataSource) ((IDashboardModelObject)ds).clone();
		clonedDs.getProperties().removeKey(ProviderKeys.serverAggregationModeDefaultValue);
		clonedDs.getProperties().removeKey(ProviderKeys.serverAggregationModeReadOnly);
		// A missing flag and a false flag end up the same here, because only a present and true
		// flag survives.
		if (clonedDs.getProperties().containsKey(EngineConstants.useAnonymousAuthentication)) {
			if (!clonedDs.getProperties().getBoolValue(EngineConstants.useAnonymousAuthentication)) {
				clonedDs.getProperties().removeKey(EngineConstants.useAnonymousAuthentication);
			}
		}

		HashMap idJson = new HashMap();
		idJson.put("provider", clonedDs.getProvider());
		JsonUtility.saveContainer(idJson, "properties", clonedDs.getProperties());
		String jsonStr = NativeJSONUtility.serialize(idJson);
		return NativeDataLayerUtility.toCanonicalJson(jsonStr);
	}

	/**
	 * Default variant that includes the item's parameters.
	 */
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

				// The properties part is always written; an empty or null dictionary contributes
				// nothing after "&properties=".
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
	 * Index of the first column whose name equals columnName exactly, or -1 when there is no
	 * result, no table or no match. Columns with a null name are skipped.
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

    /**
     * Turns the first row's URL into a standalone dashboard holding one web-service source and one
     * resource widget, both using the widget's id. The URL column name comes from the asset data
     * spec when there is one (and a missing name there returns null), otherwise from the asset
     * settings. If that name matches no column, getUrlColumnIndex picks a lone column whose name
     * starts or ends with "url".
     */
    public static DashboardModel getDashboardForAssetVisualization(IDataTableResult data, Widget widget) {
        if (data == null || data.getTable() == null) {
            return null;
        }

        String urlColumnName = null;
        if (widget.getVisualizationDataSpec() instanceof AssetVisualizationDataSpec) {
            TabularColumnSpec urlCol = ((AssetVisualizationDataSpec)widget.getVisualizationDataSpec()).getUrlColumn();
            urlColumnName = (urlCol == null) ? null : urlCol.getFieldName();
            if (urlColumnName == null) {
                return null;
            }
        } else {
            // Widgets without an asset data spec are expected to carry AssetVisualizationSettings;
            // any other settings class throws on this cast.
            AssetVisualizationSettings assetSettings = (AssetVisualizationSettings)widget.getVisualizationSettings();
            urlColumnName = assetSettings.getUrlColumn();
        }

        int urlColumn = urlColumnName == null ? -1 : getIndexForColumnName(data, urlColumnName);
        if (urlColumn == -1) {
            urlColumn = getUrlColumnIndex(data);
        }
        if (urlColumn == -1 || data.getTable().getRowCount() <= 0) {
            return null;
        }

        // Only row 0 is read. A null or empty formatted value there means no dashboard is built.
        String url = data.getTable().getFormattedValue(0, urlColumn);
        if (url == null || url.equals("")) {
            return null;
        }
        
        // The generated source is flagged for anonymous authentication, and its resource item
        // carries the same URL under "Url".
        DataSource ds = new DataSource();
        ds.setId(widget.getId());
        ds.setProvider("WEBSERVICE");
        ds.getProperties().setObjectValue("Url", url);
        ds.getProperties().setBoolValue(EngineConstants.useAnonymousAuthentication, true);
        
        DataSourceItem resourceItem = new DataSourceItem();
        resourceItem.setDataSourceId(ds.getId());
        resourceItem.getProperties().setObjectValue("Url", url);
        
        Widget assetWidget = new Widget();
        assetWidget.setId(widget.getId());
        assetWidget.setDataSpec(new ResourceDataSpec());
        assetWidget.getDataSpec().setDataSourceItem(resourceItem);
        
        DashboardModel dashboard = new DashboardModel();
        dashboard.getDataSources().add(ds);
        dashboard.getWidgets().add(assetWidget);
        return dashboard;
    }

    /**
     * Case-insensitive match on names that start or end with "url", and exactly one match is
     * required. With columns "Url" and "ImageUrl" both match and the result is -1; with only
     * "ImageUrl" its index is returned.
     */
    public static int getUrlColumnIndex(IDataTableResult data) {
        int columnsFound = 0;
        int columnIndex = -1;
        ArrayList<TableColumn> columns = data.getTable().getColumns();
        int columnCount = columns.size();
        for (int i = 0; i < columnCount; i++) {
            String columnName = StringHelper.toLowerCaseInvariant(columns.get(i).getName());
            if (NativeStringUtility.startsWith(columnName, "url") || NativeStringUtility.endsWith(columnName, "url")) {
                columnsFound++;
                columnIndex = i;
            }
        }
        
        if (columnsFound == 1) {
            return columnIndex;
        }
        
        return -1;
    }

    /**
     * Every emitted pair starts with "&", so a dictionary with b=1 and a=2 gives "&a=2&b=1". Keys
     * whose value is null are skipped, and a null dictionary gives "".
     */
    public static String getNonCanonicalUniqueIdentifierForDictionary(NativeTypedDictionary dictionary) {
        if (dictionary == null) {
            return "";
        }

        StringBuilder s = new StringBuilder();
        
        ArrayList<String> allKeys = dictionary.getAllKeys();
        
        NativeDataLayerUtility.sortStringList(allKeys);
                
        for (String key : allKeys) {
            Object value = dictionary.getObjectValue(key);
            if (value != null) {
                s.append("&");
                s.append(key);
                s.append("=");
                s.append(getNonCanonicalUniqueIdentifierForObject(value));        
            }
        }
        
        return NativeDataLayerUtility.getStringFromBuilder(s);
    }

    /**
     * Lists are written as their encoded items joined by commas, so a list of 1 and 2 gives "1,2".
     * Dictionaries and JSON maps are encoded recursively with sorted keys, and every other value
     * uses toString.
     */
    private static String getNonCanonicalUniqueIdentifierForObject(Object o) {
        if (o == null) {
            return "";
        } else if (o instanceof ArrayList) {
            StringBuilder s = new StringBuilder();
            ArrayList valuesList = (ArrayList)o;
            for (int i = 0; i < valuesList.size(); i++) {
                String listItemValue = getNonCanonicalUniqueIdentifierForObject(valuesList.get(i));
                s.append(listItemValue);
                if (i < valuesList.size() - 1) {
                    s.append(",");
                }
            }

            return NativeDataLayerUtility.getStringFromBuilder(s);
        } else if (o instanceof NativeTypedDictionary) {
            return getNonCanonicalUniqueIdentifierForDictionary((NativeTypedDictionary)o);
        } else if (NativeDataLayerUtility.isJsonObject(o)) {
            // A JSON-like HashMap is wrapped as a CPJSONObject so that its keys are sorted as
            // well.
            return getNonCanonicalUniqueIdentifierForJsonObject(JsonUtility.getCPJSONObject((HashMap)o));
        }
        return o.toString();
    }
    
    public static String getNonCanonicalUniqueIdentifierForNativeJson(HashMap json) {
        if (json == null) {
            return "";
        }
        
        return getNonCanonicalUniqueIdentifierForJsonObject(JsonUtility.getCPJSONObject(json));
    }
    
    /**
     * Sorted key=value pairs joined by "&", with no leading "&": a=1 and b=2 give "a=1&b=2". A
     * null json gives "".
     */
    public static String getNonCanonicalUniqueIdentifierForJsonObject(CPJSONObject json) {
        if (json == null) {
            return "";
        }
        
        String s = "";
        
        // We need to sort the keys so that we can have predictable output
        ArrayList allKeys = NativeSortUtility.sortListAlpha(new CPObjectSortConverter(new StringForObjectBlock() {
            // Keys are sorted by their own text.
            @Override
            public String invoke(Object o) {
                return ((String) o);
            }
        }, null, null), json.getKeys(), true);
        
        int keyCount = allKeys.size();
        for (int i = 0; i < keyCount; i++) {
            String key = (String) allKeys.get(i);
            Object value = json.resolveObjectForKey(key);
            if (value != null) {            
                // The separator depends on the key's position, not on whether an earlier pair was
                // written, so with a null value for a and b=2 the result is "&b=2".
                if (i > 0) {
                    s += "&";
                }
                
                s += key;
                
                s += "=" + getNonCanonicalUniqueIdentifierForObject(value);
            }
        }
        
        return s;
    }

    /**
     * Moves the path from item properties to item parameters and, for items whose render mode
     * parameter is "Report", marks the item as a PDF asset without tabular data. A widget without
     * a data spec or item throws.
     */
    public static void migrateProvider(Widget widget) {
        
        BaseDataSourceItem dataSourceItem = widget.getDataSpec().getDataSourceItem();

        Object renderMode = dataSourceItem.getParameters().getObjectValue(EngineConstants.renderModePropertyName);
        boolean isReport = renderMode != null && renderMode.equals("Report");

        // Removing the key after copying means a second run skips this step; the report flags are
        // set to the same values every time, so running the method twice changes nothing more.
        if (dataSourceItem.getProperties().containsKey(EngineConstants.pathPropertyName)) {
            dataSourceItem.getParameters().setObjectValue(EngineConstants.pathPropertyName, (String) dataSourceItem.getProperties().getObjectValue(EngineConstants.pathPropertyName));
            dataSourceItem.getProperties().removeKey(EngineConstants.pathPropertyName);
        }

        if (isReport) {
            // Set "IsAsset":true and "IsImage":false in 'properties'.
            dataSourceItem.getProperties().setBoolValue(EngineConstants.isAssetPropertyName, true);
            dataSourceItem.getProperties().setBoolValue(EngineConstants.isImagePropertyName, false);

            // Set "FileType":"PDF" in 'properties'.
            dataSourceItem.getProperties().setObjectValue(EngineConstants.fileTypePropertyName, "PDF");

            // Set "HasAsset":true and "HasTabularData":false on 'dataSourceItem'.
            dataSourceItem.setHasAsset(true);
            dataSourceItem.setHasTabularData(false);
        }
    }

    /**
     * Brings a loaded widget up to the current model. The sub-migrations run first;
     * migrateReportingServices comes before the date hierarchy step, so a report widget already
     * has a ResourceDataSpec and is skipped there. A widget whose spec is still valid then only
     * gets its tabular field links, XMLA drill-down members and the scatter-map color check, and
     * returns.
     */
    public static void migrateVisualization(Widget widget) {
        if (widget == null) {
            return;
        }

        // Each sub-migration checks its own conditions, so widgets they do not apply to pass
        // through unchanged.
        migrateFiscalYears(widget);

        migrateCompositeChart(widget);
        
        migrateReportingServices(widget);

        migrateDateHierarchyIfNeeded(widget);

        VisualizationSettings vizSettings = widget.getVisualizationSettings();

        if (isValidVisualizationDataSpec(widget.getVisualizationDataSpec(), vizSettings)) {
            setTabularFields(widget.getVisualizationDataSpec(), widget.getDataSpec());

            migrateVisualizationDrillDownElements(widget.getVisualizationDataSpec());
            
            fixScatterMapVisualizationDataSpec(widget.getVisualizationDataSpec());
            return;
        }
                
        // A widget without settings is handled as a grid.
        String vizType = vizSettings == null ? "GRID" : vizSettings.getVisualizationType();
        
        DataSpec dataSpec = widget.getDataSpec();
        
        if (dataSpec instanceof TabularDataSpec /*field data spec*/) {
            TabularDataSpec tabularSpec = (TabularDataSpec) dataSpec;
            
            ArrayList<Field> fields = getActiveFields(tabularSpec);
            int fieldCount = fields.size();
            
            SummarizationSpec summarization = tabularSpec.getSummarizationSpec();

            // Summarized tabular data gets a summarized spec. A grid then becomes a pivot,
            // carrying over font size, style and visualization columns when the old settings were
            // grid settings.
            if (isSummarized(summarization)) {                
                VisualizationDataSpec vizSpec = getSummarizedVisualizationDataSpec(tabularSpec, vizType, vizSettings);

                widget.setVisualizationDataSpec(vizSpec);
                
                if (vizType.equals("GRID")) {
                
                    PivotVisualizationSettings pivotVizSettings = new PivotVisualizationSettings();
                    pivotVizSettings.setVisualizationType("PIVOT");
                    if (vizSettings instanceof GridVisualizationSettings) {
                        GridVisualizationSettings gridSettings = (GridVisualizationSettings) widget.getVisualizationSettings();
                        pivotVizSettings.setFontSize(gridSettings.getFontSize());
                        pivotVizSettings.setStyle(gridSettings.getStyle());
                        pivotVizSettings.setVisualizationColumns(gridSettings.getVisualizationColumns());
                    }
                    // Grand totals stay visible only when the new spec is a pivot with totals
                    // shown; a null or non-pivot spec hides them.
                    pivotVizSettings.setHideGrandTotals((vizSpec instanceof PivotVisualizationDataSpec) ? !((PivotVisualizationDataSpec) vizSpec).getShowGrandTotals() : true);
                    
                    widget.setVisualizationSettings(pivotVizSettings);
                }
            } else if (vizType.equals("GRID") || vizType.equals("JS_EXTENSION") || vizType.equals("SINGLE_ROW")) {
                GridVisualizationDataSpec vizSpec = new GridVisualizationDataSpec();
                
                for (int i = 0; i < fieldCount; i++) {
                    Field field = fields.get(i);
                    if (!field.getIsHidden()) {
                        vizSpec.getColumns().add(new TabularColumnSpec(VisualizationDataSpec.columnsSection, field));
                    }
                }
                
                widget.setVisualizationDataSpec(vizSpec);
            } else {
                // Other types use the column-picking logic of getVisualizationDataSpec, which
                // returns null when required columns are missing, leaving the widget without a
                // visualization spec.
                widget.setVisualizationDataSpec(getVisualizationDataSpec(fields, vizType, vizSettings));
            }
        } else if (dataSpec instanceof XmlaDataSpec) {
            widget.setVisualizationDataSpec(getXmlaVisualizationDataSpec((XmlaDataSpec) dataSpec, vizType, vizSettings));
            if (vizType.equals("GRID")) {
                PivotVisualizationSettings pivotVizSettings = new PivotVisualizationSettings();
                pivotVizSettings.setVisualizationType("PIVOT");
                if (vizSettings instanceof GridVisualizationSettings) {
                    GridVisualizationSettings gridSettings = (GridVisualizationSettings) widget.getVisualizationSettings();
                    pivotVizSettings.setFontSize(gridSettings.getFontSize());
                    pivotVizSettings.setStyle(gridSettings.getStyle());
                    pivotVizSettings.setVisualizationColumns(gridSettings.getVisualizationColumns());
                }
                // For GRID, getXmlaVisualizationDataSpec returns a PivotVisualizationDataSpec, so
                // this cast holds.
                pivotVizSettings.setHideGrandTotals(!((PivotVisualizationDataSpec) widget.getVisualizationDataSpec()).getShowGrandTotals());
                widget.setVisualizationSettings(pivotVizSettings);
            }
        }
        
        // Runs last and for every data spec kind, including ones that are neither tabular nor
        // XMLA; a null result keeps the current settings.
        VisualizationSettings newVizSettings = migrateVizSettings(vizType, dataSpec, widget.getVisualizationSettings());
        if (newVizSettings != null) {
            widget.setVisualizationSettings(newVizSettings);
        }
    }

    /**
     * For a composite chart whose spec is not composite, a column-plus-column pair becomes
     * column-plus-line before migrateVisualization rebuilds the spec.
     */
    private static void migrateCompositeChart(Widget widget) {
        if (widget.getVisualizationSettings() instanceof ChartVisualizationSettings && !isValidVisualizationDataSpec(widget.getVisualizationDataSpec(), widget.getVisualizationSettings())) {
            ChartVisualizationSettings chartSettings = (ChartVisualizationSettings) widget.getVisualizationSettings();
            if (chartSettings.getChartType() == DashboardChartType.COMPOSITE) {
                DashboardChartType type1 = chartSettings.getCompositeChartType1();
                DashboardChartType type2 = chartSettings.getCompositeChartType2();
                if (type1 == DashboardChartType.COLUMN && type2 == DashboardChartType.COLUMN) {
                    chartSettings.setCompositeChartType2(DashboardChartType.LINE);
                }
            }
        }
    }
    
    /**
     * A tabular spec whose item has render mode "Report" is replaced by a ResourceDataSpec built
     * from the tabular spec's JSON. Items without that render mode, and specs without an item, are
     * left alone.
     */
    private static void migrateReportingServices(Widget widget) {
        DataSpec dataSpec = widget.getDataSpec();
        if (dataSpec instanceof TabularDataSpec /*field data spec*/) {
            BaseDataSourceItem dsItem = dataSpec.getDataSourceItem();
            if (dsItem == null) {
                return;
            }
            
            Object renderMode = dsItem.getParameters().getObjectValue(EngineConstants.renderModePropertyName);
            boolean isReport = renderMode != null && renderMode.equals("Report");
            
            if (isReport) {
                ResourceDataSpec resourceSpec = new ResourceDataSpec(dataSpec.toJson());
                widget.setDataSpec(resourceSpec);
            }
        }
    }

    /**
     * Every dimension column with an XMLA element gets its stored drill-down names converted into
     * members, not only the first row.
     */
    private static void migrateVisualizationDrillDownElements(VisualizationDataSpec spec) {
        ArrayList allColumns = spec.getAllColumns();
        int columnCount = allColumns.size();
        for (int c = 0; c < columnCount; c++) {
            BaseColumnSpec column = (BaseColumnSpec) allColumns.get(c);
            if (column instanceof DimensionColumnSpec) {
                DimensionColumnSpec dc = (DimensionColumnSpec) column;
                if (dc.getXmlaElement() != null) {
                    migrateDrillDownElements(dc.getXmlaElement());
                }
            }
        }
    }

    /**
     * Counts of 0 or 1, or an unset count, mean no ad-hoc hierarchy and give 0. Larger counts are
     * capped by the rows: 3 rows with 5 ad-hoc fields give 3.
     */
    public static int getAdhocFieldCount(SummarizationSpec spec) {
        int adhocFields = NativeDataLayerUtility.unwrapInt(spec.getAdHocFields(), 0);
        if (adhocFields > 1) {
            // Never more than the number of rows in the spec
            return Math.min(spec.getRows().size(), adhocFields);
        }
        return 0;
    }
    
    /**
     * Turns a legacy single date row into an ad-hoc date hierarchy. When a visualization spec
     * exists, its hierarchy spec is migrated if still at format version 0; when none exists, the
     * tabular summarization spec is migrated instead. In both cases only a first row holding a
     * date summarization field qualifies.
     */
    private static void migrateDateHierarchyIfNeeded(Widget widget) {
        VisualizationDataSpec vs = widget.getVisualizationDataSpec();
        if (vs != null) {
            if (!(vs instanceof HierarchyVisualizationDataSpec)) {
                return;
            }

            HierarchyVisualizationDataSpec hvs = (HierarchyVisualizationDataSpec) vs;
            if (hvs.getFormatVersion() > 0) {
                return; // No migrating needed.
            }
            ArrayList<DimensionColumnSpec> rows = hvs.getRows();
            int adhocFields = NativeDataLayerUtility.unwrapInt(hvs.getAdHocFields(), 0);
            hvs.getAdHocExpandedElements();
            if (rows == null || rows.size() == 0) {
                return;
            }
            DimensionColumnSpec firstRow = rows.get(0);
            if (!(firstRow.getSummarizationField() instanceof SummarizationDateField)) {
                return;
            }
            DataSpec dataSpec = widget.getDataSpec();
            if (!(dataSpec instanceof TabularDataSpec /*field data spec*/)) {
                return;
            }
            SummarizationDateField sdf = (SummarizationDateField) firstRow.getSummarizationField();
            TabularDataSpec tds = (TabularDataSpec) dataSpec;
            Field dateField = getField(getActiveFields(tds), sdf.getFieldName());
            if (dateField == null) {
                return;
            }

            // Skipped when a hierarchy already exists, the row is already at the finest level for
            // its type, or it uses QUARTER or SEMESTER, which getNextMigrationDateAggregation
            // cannot step from.
            if (adhocFields > 1 || isLastDateAggregation(dateField.getFieldType(), sdf.getDateAggregationType()) || sdf.getDateAggregationType() == DashboardDateAggregationType.QUARTER || sdf.getDateAggregationType() == DashboardDateAggregationType.SEMESTER) {
                return; // No migrating needed.
            }
            migrateDateHierarchy(hvs, dateField);
            // Raising the version makes any later call return at the version check above.
            hvs.setFormatVersion(1);
        } else {
            // With no visualization spec, the summarization spec is the only place the date row
            // can live.
            DataSpec dataSpec = widget.getDataSpec();
            if (!(dataSpec instanceof TabularDataSpec /*field data spec*/)) {
                return;
            }
            TabularDataSpec tds = (TabularDataSpec) dataSpec;
            SummarizationSpec summarization = tds.getSummarizationSpec();
            ArrayList<SummarizationDimensionField> rows = summarization == null ? null : summarization.getRows();
            if (rows == null || rows.size() == 0) {
                return;
            }
            SummarizationDimensionField firstRow = rows.get(0);
            if (!(firstRow instanceof SummarizationDateField)) {
                return;
            }
            SummarizationDateField sdf = (SummarizationDateField) firstRow;

            int adhocFields = getAdhocFieldCount(summarization);
            // Migrates only when no hierarchy exists yet and the first row has drill-down elements
            // or the spec has expanded ad-hoc elements.
            if (adhocFields >= 2 || !hasAdhocOperation(summarization)) {
                return; // No migrating needed.
            }
            migrateSummarizationSpecDateHierarchy(tds);
        }
    }

    /**
     * Drill-down on the first row, or any expanded ad-hoc element, counts as an ad-hoc operation.
     * An empty row list gives false.
     */
    public static boolean hasAdhocOperation(SummarizationSpec spec) {
        if (spec.getRows().size() == 0) {
            return false;
        }
        SummarizationDimensionField firstRow = spec.getRows().get(0);
        if (firstRow.getDrillDownElements() != null && firstRow.getDrillDownElements().size() > 0) {
            return true;
        }
        if (spec.getAdHocExpandedElements() != null && spec.getAdHocExpandedElements().size() > 0) {
            return true;
        }
        return false; // No adhoc operation performed
    }

    /**
     * Builds the new row list in this order: the original date row, then one copy for each finer
     * date level down to DAY (skipped for TIME fields), then each finer time level down to MINUTE
     * (skipped for DATE fields). The original rows after the first are appended last. The loops
     * end when the aggregation reaches DAY or MINUTE, or when it has no finer migration level.
     */
    private static void migrateSummarizationSpecDateHierarchy(TabularDataSpec dataSpec) {
        SummarizationSpec sumSpec = dataSpec.getSummarizationSpec();
        
        // Rows is not null nor empty because we ensured this previously
        SummarizationDateField dateSf = (SummarizationDateField) sumSpec.getRows().get(0);

        Field dateField = getField(getActiveFields(dataSpec), dateSf.getFieldName());
        if (dateField == null) {
            return;
        }

        ArrayList<SummarizationDimensionField> newRowsList = new ArrayList<>();
        newRowsList.add(dateSf);
        
        // Worked case: a DATE_TIME row at YEAR gains MONTH and DAY from the first loop, then HOUR
        // and MINUTE from the second, giving 5 date rows. A DATE row at YEAR stops after DAY with
        // 3.
        DashboardDateAggregationType agg = dateSf.getDateAggregationType();
        
        DashboardDataType fieldType = dateField.getFieldType();
        
        // Add all date aggregations from the aggregation of the row spec down to the day aggregation
        if (fieldType != DashboardDataType.TIME) {
            while (agg != DashboardDateAggregationType.DAY && getNextMigrationDateAggregation(fieldType, agg) != agg) {
                agg = getNextMigrationDateAggregation(fieldType, agg);
                newRowsList.add(getDateSummarizationRowCopy(dateSf, agg));
            }
        }

        // Add all time aggregations from the aggregation of the row spec down to the minute aggregation
        if (fieldType != DashboardDataType.DATE) {
            while (agg != DashboardDateAggregationType.MINUTE && getNextMigrationDateAggregation(fieldType, agg) != agg) {
                agg = getNextMigrationDateAggregation(fieldType, agg);
                newRowsList.add(getDateSummarizationRowCopy(dateSf, agg));
            }
        }
        
        // The ad-hoc count is set before the remaining original rows are appended, so it covers
        // only the date levels. With one extra original row the list has 6 entries while the count
        // stays 5.
        sumSpec.setAdHocFields(NativeDataLayerUtility.wrapInt(newRowsList.size()));

        int originalRowCount = sumSpec.getRows().size();
        for (int i = 1; i < originalRowCount; i++) {
            newRowsList.add(sumSpec.getRows().get(i));
        }
        
        sumSpec.setRows(newRowsList);
    }

    /**
     * Differs from the summarization variant: date levels are added only when starting from YEAR
     * or MONTH. A DAY row of a date-time field goes straight to the time loop, and a WEEK row adds
     * nothing. A MONTH row of a DATE field adds DAY, making the ad-hoc count 2.
     */
    private static void migrateDateHierarchy(HierarchyVisualizationDataSpec hvs, Field dateField) {
        DimensionColumnSpec dateDimensionColumn = hvs.getRows().get(0);
        ArrayList<DimensionColumnSpec> newRowsList = new ArrayList<>();
        newRowsList.add(dateDimensionColumn);
        
        DashboardDateAggregationType agg = dateDimensionColumn.getDateAggregation();
        
        DashboardDataType fieldType = dateField.getFieldType();
        
        // Add all date aggregations from the aggregation of the row spec down to the day aggregation
        if (fieldType != DashboardDataType.TIME) {
            if (agg == DashboardDateAggregationType.YEAR || agg == DashboardDateAggregationType.MONTH) {
                // This loop ends at DAY; for YEAR and MONTH starts getNextMigrationDateAggregation
                // reaches DAY in one or two steps.
                while (agg != DashboardDateAggregationType.DAY) {
                    agg = getNextMigrationDateAggregation(fieldType, agg);
                    newRowsList.add(getDateDimensionColumnCopy(dateDimensionColumn, agg));
                }
            }
        }
        
        // Add all time aggregations from the aggregation of the row spec down to the minute aggregation
        if (fieldType != DashboardDataType.DATE) {
            while (agg != DashboardDateAggregationType.MINUTE && getNextMigrationDateAggregation(fieldType, agg) != agg) {
                agg = getNextMigrationDateAggregation(fieldType, agg);
                newRowsList.add(getDateDimensionColumnCopy(dateDimensionColumn, agg));
            }
        }
        
        hvs.setAdHocFields(NativeDataLayerUtility.wrapInt(newRowsList.size()));
        
        int originalRowCount = hvs.getRows().size();
        for (int i = 1; i < originalRowCount; i++) {
            newRowsList.add(hvs.getRows().get(i));
        }
        
        hvs.setRows(newRowsList);
    }

    /**
     * Each added level is a copy of the original row with drill-down elements and custom date
     * formatting cleared, so every copy shows default formatting for its own level.
     */
    private static SummarizationDateField getDateSummarizationRowCopy(SummarizationDateField dateSf, DashboardDateAggregationType agg) {
        SummarizationDateField aggRow = new SummarizationDateField(dateSf);
        aggRow.setDrillDownElements(null);
        aggRow.setDateAggregationType(agg);
        aggRow.setDateFormatting(null);
        return aggRow;
    }

    /**
     * Copies the dimension column and gives it a summarization field at the requested level, built
     * by getDateSummarizationRowCopy.
     */
    private static DimensionColumnSpec getDateDimensionColumnCopy(DimensionColumnSpec dateDimensionColumn, DashboardDateAggregationType agg) {
        SummarizationDateField dateSf = (SummarizationDateField) dateDimensionColumn.getSummarizationField();

        DimensionColumnSpec newDim = new DimensionColumnSpec(dateDimensionColumn);
        newDim.setSummarizationField(getDateSummarizationRowCopy(dateSf, agg));

        return newDim;
    }

    /**
     * Coarse migration path YEAR, MONTH, DAY, HOUR, MINUTE, skipping semester, quarter and week.
     * Returning the input unchanged means there is no next level: DAY on a DATE field, MINUTE, and
     * every unlisted level. The migration loops stop on exactly this.
     */
    public static DashboardDateAggregationType getNextMigrationDateAggregation(DashboardDataType type, DashboardDateAggregationType agg) {
        switch (agg) {
            case YEAR:
                return DashboardDateAggregationType.MONTH;
            case MONTH:
                return DashboardDateAggregationType.DAY;
            case DAY:
                return type == DashboardDataType.DATE ? agg : DashboardDateAggregationType.HOUR;
            case HOUR:
                return DashboardDateAggregationType.MINUTE;
            default:
                return agg;
        }
    }

    private static void fixScatterMapVisualizationDataSpec(VisualizationDataSpec spec) {
        if (!(spec instanceof ScatterMapVisualizationDataSpec)) {
            return;
        }

        ScatterMapVisualizationDataSpec scatterSpec = (ScatterMapVisualizationDataSpec) spec;

        // if the color measure has no tabular field, clear it
        if (scatterSpec.getMapColor() != null && scatterSpec.getMapColor().size() > 0) {
            // Only the first color measure is checked. setTabularFields runs before this in
            // migrateVisualization, so a null link means its name matched no active field.
            MeasureColumnSpec mc = scatterSpec.getMapColor().get(0);

            if (mc.getTabularField() == null) {
                scatterSpec.setMapColor(new ArrayList<>());
            }
        }
    }

    /**
     * Links every column of the visualization to the active field of the same name, replacing any
     * earlier link. Tabular columns whose name matches nothing get null, while measure and
     * dimension columns without a summarization field name keep their previous link.
     */
    public static void setTabularFields(VisualizationDataSpec vizSpec, DataSpec dataSpec) {
        if (!(dataSpec instanceof TabularDataSpec) || vizSpec == null) {
            return;
        }

        TabularDataSpec tabularSpec = (TabularDataSpec) dataSpec;
        ArrayList<Field> fields = getActiveFields(tabularSpec);
        ArrayList columns = vizSpec.getAllColumns();
        int columnCount = columns.size();

        for (int c = 0; c < columnCount; c++) {
            BaseColumnSpec col = (BaseColumnSpec) columns.get(c);

            if (col instanceof TabularColumnSpec) {
                TabularColumnSpec tCol = (TabularColumnSpec)col;
                String fieldName = tCol.getFieldName();
                tCol.setTabularField(getField(fields, fieldName));
            } else if (col instanceof MeasureColumnSpec) {
                MeasureColumnSpec mCol = (MeasureColumnSpec)col;
                if (mCol.getSummarizationField() != null && mCol.getSummarizationField().getFieldName() != null) {
                    mCol.setTabularField(getField(fields, mCol.getSummarizationField().getFieldName()));
                }
            } else if (col instanceof DimensionColumnSpec) {
                DimensionColumnSpec dCol = (DimensionColumnSpec)col;
                if (dCol.getSummarizationField() != null && dCol.getSummarizationField().getFieldName() != null) {
                    dCol.setTabularField(getField(fields, dCol.getSummarizationField().getFieldName()));
                }
            }
        }
    }

    /**
     * Summarized when the spec has at least one row, column or value; a null spec is not
     * summarized.
     */
    public static boolean isSummarized(SummarizationSpec summarization) {
        if (summarization == null) {
            return false;
        }

        return !isEmptySummarizationFieldsArray(summarization.getRows()) ||
                !isEmptySummarizationFieldsArray(summarization.getColumns()) ||
                !isEmptySummarizationValuesArray(summarization.getValues());
    }

    public static boolean isEmptySummarizationFieldsArray(ArrayList<SummarizationDimensionField> list) {
        return list == null || list.size() == 0;
    }

    public static boolean isEmptySummarizationValuesArray(ArrayList<SummarizationValueField> list) {
        return list == null || list.size() == 0;
    }

    /**
     * Defaults come from the application-wide FormattingDefaultSettings instance.
     */
    public static FormattingSpec getDefaultFormattingSpec(DashboardDataType type) {
        return FormattingDefaultSettings.appInstance().getDefaultFormattingSpec(type);
    }

    public static String getDefaultDateFormatForType(DashboardDataType type) {
        return FormattingDefaultSettings.appInstance().getDefaultDateFormat(type);
    }

    /**
     * Lists filtered fields of the active field list as filter-section columns, leaving out fields
     * already shown as quick filters. XMLA specs list their data filters that are not also in the
     * spec's filters list. Other spec kinds give an empty list.
     */
    public static ArrayList getFieldFilters(DataSpec dataSpec, boolean nullFilters) {
        ArrayList result = new ArrayList();

        if (dataSpec instanceof TabularDataSpec) {
            TabularDataSpec tabularSpec = (TabularDataSpec) dataSpec;

            ArrayList<Field> fields = tabularSpec.getIsTransposed() ? tabularSpec.getTransposedFields() : tabularSpec.getFields();
            ArrayList<QuickFilter> quickFilters = tabularSpec.getQuickFilters();
            int fieldCount = fields.size();
            int qfCount = quickFilters == null ? 0 : quickFilters.size();

            for (int f=0; f<fieldCount; f++) {
                Field field = fields.get(f);

                // Reads as (nullFilters and the field has a filter object) or FilterUtility
                // reports the field as filtered; with nullFilters true a filter that restricts
                // nothing still counts.
                if (!(nullFilters && field.getFilter() != null || FilterUtility.fieldIsFiltered(field))) {
                    continue;
                }

                boolean isQuickFilter = false;

                for (int qf=0; qf<qfCount; qf++) {
                    QuickFilter quickFilter = quickFilters.get(qf);

                    if (quickFilter.getFieldName() != null && quickFilter.getFieldName().equals(field.getFieldName())) {
                        isQuickFilter = true;
                        break;
                    }
                }

                if (!isQuickFilter) {
                    result.add(new TabularColumnSpec(VisualizationDataSpec.filtersSection, field));
                }
            }
        }
        else if (dataSpec instanceof XmlaDataSpec) {
            XmlaDataSpec xmlaSpec = (XmlaDataSpec) dataSpec;

            // Data filters whose unique name also appears in the filters list are skipped.
            addXmlaElements(result, xmlaSpec.getDataFilters(), xmlaSpec.getFilters());
        }

        return result;
    }

    /**
     * True when the first label is summarized as a date field; an empty label list gives false.
     */
    public static boolean isDateBasedTreeMap(TreeMapVisualizationDataSpec treeMap) {
        ArrayList<DimensionColumnSpec> labels = treeMap.getLabels();
        if (labels.size() == 0) {
            return false;
        }

        DimensionColumnSpec col = labels.get(0);
        SummarizationDimensionField sf = col.getSummarizationField();
        return sf != null && sf instanceof SummarizationDateField;
    }

    /**
     * Orders levels from coarse to fine: YEAR 0, SEMESTER 1, QUARTER 2, MONTH 3, WEEK 4, DAY 5,
     * HOUR 6, MINUTE 7. Any other level gets Integer.MAX_VALUE and compares as finer than all of
     * them.
     */
    private static int getDateLevelDepth(DashboardDateAggregationType aggregationType) {
        switch (aggregationType) {
            case YEAR:
                return 0;
            case MONTH:
                return 3;
            case DAY:
                return 5;
            case HOUR:
                return 6;
            case SEMESTER:
                return 1;
            case QUARTER:
                return 2;
            case WEEK:
                return 4;
            case MINUTE:
                return 7;
            default:
                return Integer.MAX_VALUE;
        }
    }

    /**
     * True when agg1 is finer than agg2: DAY against MONTH is 5 > 3, so true.
     */
    public static boolean isDateLevelDepthGreater(DashboardDateAggregationType agg1, DashboardDateAggregationType agg2) {
        return getDateLevelDepth(agg1) > getDateLevelDepth(agg2);
    }

    /**
     * Full drill path YEAR, QUARTER, MONTH, then WEEK when the field enables it, DAY, HOUR,
     * MINUTE. SEMESTER steps to QUARTER, though nothing here steps into SEMESTER. DAY on a DATE
     * field and MINUTE return their input, meaning there is no further level.
     */
    public static DashboardDateAggregationType getNextDateAggregation(DashboardDataType type, DashboardDateAggregationType agg, DateTimeFieldSettings fieldSettings) {
        switch (agg) {
            case YEAR:
                return DashboardDateAggregationType.QUARTER;
            case MONTH:
                return fieldSettings != null && fieldSettings.getWeekLevelEnabled() ? DashboardDateAggregationType.WEEK : DashboardDateAggregationType.DAY;
            case DAY:
                return type == DashboardDataType.DATE ? agg : DashboardDateAggregationType.HOUR;
            case HOUR:
                return DashboardDateAggregationType.MINUTE;
            case SEMESTER:
                return DashboardDateAggregationType.QUARTER;
            case QUARTER:
                return DashboardDateAggregationType.MONTH;
            case WEEK:
                return DashboardDateAggregationType.DAY;
            default:
                return agg;
        }
    }

    /**
     * Reverse of getNextDateAggregation. The first level for the type, HOUR for TIME and YEAR
     * otherwise, returns itself. DAY goes back to WEEK only when week level is enabled, and
     * QUARTER and SEMESTER both go back to YEAR.
     */
    public static DashboardDateAggregationType getPreviousDateAggregation(DashboardDataType type, DashboardDateAggregationType agg, DateTimeFieldSettings fieldSettings) {
        if (DashboardModelUtils.getFirstDateAggregation(type) == agg) {
            return agg;
        }

        switch (agg) {
            case MONTH:
                return DashboardDateAggregationType.QUARTER;
            case DAY:
                return fieldSettings != null && fieldSettings.getWeekLevelEnabled() ? DashboardDateAggregationType.WEEK : DashboardDateAggregationType.MONTH;
            case HOUR:
                return DashboardDateAggregationType.DAY;
            case QUARTER:
            case SEMESTER:
                return DashboardDateAggregationType.YEAR;
            case WEEK:
                return DashboardDateAggregationType.MONTH;
            case MINUTE:
                return DashboardDateAggregationType.HOUR;
            default:
                return agg;
        }
    }

    /**
     * Only DATE ends at DAY; every other type, including TIME and DATE_TIME, ends at MINUTE.
     */
    public static boolean isLastDateAggregation(DashboardDataType type, DashboardDateAggregationType agg) {
        if (type == DashboardDataType.DATE) {
            return agg == DashboardDateAggregationType.DAY;
        } else {
            return agg == DashboardDateAggregationType.MINUTE;
        }
    }

    public static DashboardDateAggregationType getFirstDateAggregation(DashboardDataType type) {
        return type == DashboardDataType.TIME ? DashboardDateAggregationType.HOUR : DashboardDateAggregationType.YEAR;
    }

    public static DashboardDateAggregationType getLastDateAggregation(DashboardDataType type) {
        return type == DashboardDataType.DATE ? DashboardDateAggregationType.DAY : DashboardDateAggregationType.MINUTE;
    }

    /**
     * Drilled down when the XMLA element has members or the summarization field has elements. The
     * XMLA element is checked first, and a column with neither gives false.
     */
    public static boolean isDrilledDown(DimensionColumnSpec colSpec) {
        if (colSpec.getXmlaElement() != null) {
            XmlaDimensionElement xe = colSpec.getXmlaElement();
            return xe.getDrillDownMembers() != null && xe.getDrillDownMembers().size() > 0;
        } else if (colSpec.getSummarizationField() != null) {
            SummarizationDimensionField sf = colSpec.getSummarizationField();
            return sf.getDrillDownElements() != null && sf.getDrillDownElements().size() > 0;
        }

        return false;
    }

    /**
     * Adds a filter-section column for each element unless an element with the same unique name is
     * in exceptElements. A null exceptElements excludes nothing.
     */
    private static void addXmlaElements(ArrayList result, ArrayList<XmlaDimensionElement> elements, ArrayList<XmlaDimensionElement> exceptElements) {
        int elementCount = elements == null ? 0 : elements.size();

        for (int e=0; e<elementCount; e++) {
            XmlaDimensionElement xe = elements.get(e);

            if (getXmlaElement(exceptElements, xe.getUniqueName()) == null) {
                result.add(new DimensionColumnSpec(VisualizationDataSpec.filtersSection, xe));
            }
        }
    }

    /**
     * Builds a spec for unsummarized tabular data from legacy settings. Column names stored in the
     * settings are tried first, and where they are missing or unknown the first suitable visible
     * column is picked. Returns null whenever a required column cannot be found or the settings
     * class does not fit the type.
     */
    private static VisualizationDataSpec getVisualizationDataSpec(ArrayList<Field> fields, String vizType, VisualizationSettings vizSettings) {
        if (vizType.equals("CHART")) {
            if (!(vizSettings instanceof ChartVisualizationSettings)) {
                return null;
            }

            ChartVisualizationSettings chartSettings = (ChartVisualizationSettings) vizSettings;
            String labelColumnName = chartSettings.getLabelField();
            Field labelColumn = labelColumnName == null ? null : getField(fields, labelColumnName);

            // The chart label falls back to the first visible non-number field, or else the first
            // field; only an empty field list gives null.
            if (labelColumn == null) {
                labelColumn = getFirstNonNumericColumn(fields);

                if (labelColumn == null) {
                    return null;
                }
            }

            return createChartVisualizationSpec(fields, chartSettings, labelColumn);
        } else if (vizType.equals("GAUGE")) {
            if (!(vizSettings instanceof GaugeVisualizationSettings)) {
                return null;
            }

            GaugeVisualizationSettings gaugeSettings = (GaugeVisualizationSettings)vizSettings;
            boolean isLabelRequired = true;
            boolean needsTarget = false;
            String labelColumnName = gaugeSettings.getLabelColumnName();
            String valueColumnName = gaugeSettings.getValueColumnName();
            String targetColumnName = gaugeSettings.getTargetColumnName();

            // Bullet graphs need a target; single-value and circular gauges need no label; every
            // other view needs a label but no target.
            if (gaugeSettings.getViewType() == DashboardGaugeViewType.BULLET_GRAPH) {
                needsTarget = true;
            } else if (gaugeSettings.getViewType() == DashboardGaugeViewType.SINGLE_VALUE || gaugeSettings.getViewType() == DashboardGaugeViewType.CIRCULAR) {
                isLabelRequired = false;
            }

            Field labelColumn = labelColumnName == null ? null : getField(fields, labelColumnName);

            if (labelColumn == null) {
                labelColumn = getFirstNonNumericColumn(fields);
            }

            if (isLabelRequired && labelColumn == null) {
                return null;
            }

            Field valueColumn = valueColumnName == null ? null : getField(fields, valueColumnName);

            if (valueColumn == null) {
                // The value column is chosen to differ from the label when possible, as described
                // at getFirstNumericColumn.
                valueColumn = getFirstNumericColumn(fields, labelColumn == null ? null : labelColumn.getFieldName());

                if (valueColumn == null) {
                    return null;
                }
            }

            Field targetColumn = null;

            if (needsTarget) {
                targetColumn = targetColumnName == null ? null : getField(fields, targetColumnName);

                if (targetColumn == null) {
                    return null;
                }
            }

            if (gaugeSettings.getViewType() == DashboardGaugeViewType.SINGLE_VALUE || gaugeSettings.getViewType() == DashboardGaugeViewType.CIRCULAR) {
                SingleGaugeVisualizationDataSpec vizSpec = new SingleGaugeVisualizationDataSpec();
                vizSpec.setValue(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.singleValueSection, valueColumn, createSummarizationValueField(valueColumn))));

                if (labelColumn != null) {
                    vizSpec.setLabel(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelColumn, createSummarizationField(labelColumn)));
                }
                return vizSpec;
            } else {
                LinearGaugeVisualizationDataSpec vizSpec = new LinearGaugeVisualizationDataSpec();
                vizSpec.setValue(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.singleValueSection, valueColumn, createSummarizationValueField(valueColumn))));
                // labelColumn is non-null here, because every view reaching this branch keeps
                // isLabelRequired true and would have returned above without a label.
                vizSpec.getLabels().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelColumn, createSummarizationField(labelColumn)));

                if (targetColumn != null) {
                    vizSpec.setTarget(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.singleValueSection, targetColumn, createSummarizationValueField(targetColumn))));
                }

                return vizSpec;
            }
        } else if (vizType.equals("MAP")) {
            if (!(vizSettings instanceof MapVisualizationSettings)) {
                return null;
            }

            MapVisualizationSettings mapSettings = (MapVisualizationSettings)vizSettings;

            // Maps with latitude and longitude in a single field get no spec.
            if (mapSettings.getLocationType() == DashboardMapLocationType.LATITUDE_LONGITUDE_SINGLE_FIELD) {
                return null;
            }

            ScatterMapVisualizationDataSpec vizSpec = new ScatterMapVisualizationDataSpec();
            String labelColumnName = mapSettings.getDisplayColumnName();
            String valueColumnName = mapSettings.getDisplayValueColumnName();
            boolean isGeocoding = mapSettings.getLocationType() == DashboardMapLocationType.GEOCODING;
            String locationColumnName = isGeocoding ? mapSettings.getGeolocationColumnName() : null;
            String latColumnName = isGeocoding ? null : mapSettings.getLatitudeColumnName();
            String lngColumnName = isGeocoding ? null : mapSettings.getLongitudeColumnName();

            Field labelColumn = labelColumnName == null ? null : getField(fields, labelColumnName);
            Field valueColumn = valueColumnName == null ? null : getField(fields, valueColumnName);
            Field locationColumn = locationColumnName == null ? null : getField(fields, locationColumnName);
            Field latColumn = latColumnName == null ? null : getField(fields, latColumnName);
            Field lngColumn = lngColumnName == null ? null : getField(fields, lngColumnName);

            // Geocoding needs a location column; otherwise both the latitude and the longitude
            // columns are required.
            if (isGeocoding && locationColumn == null || !isGeocoding && (latColumn == null || lngColumn == null)) {
                return null;
            }

            if (locationColumn != null) {
                vizSpec.setLocation(new DimensionColumnSpec(VisualizationDataSpec.locationSection, locationColumn, createSummarizationField(locationColumn)));
            } else {
                // Latitude goes into the location slot and longitude into its own slot, and the
                // spec is flagged as not using a single location field.
                vizSpec.setLocation(new DimensionColumnSpec(VisualizationDataSpec.locationSection, latColumn, createSummarizationField(latColumn)));
                vizSpec.setLongitude(new DimensionColumnSpec(VisualizationDataSpec.locationSection, lngColumn, createSummarizationField(lngColumn)));
                vizSpec.setIsSingleLocationField(false);
            }

            if (labelColumn != null) {
                vizSpec.setLabel(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelColumn, createSummarizationField(labelColumn)));
            }

            if (valueColumn != null) {
                vizSpec.setMapColor(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.valuesSection, valueColumn, createSummarizationValueField(valueColumn))));
            }

            return vizSpec;
        } else if (vizType.equals("HEAT_MAP")) {
            return null;
        } else if (vizType.equals("IMAGE")) {
            Field urlField = null;

            if (vizSettings instanceof AssetVisualizationSettings) {
                String urlFieldName = ((AssetVisualizationSettings)vizSettings).getUrlColumn();

                if (urlFieldName != null) {
                    urlField = getField(fields, urlFieldName);
                }
            }

            if (urlField == null) {
                urlField = getUrlColumn(fields);
            }

            // Unlike the summarized case, an asset spec is returned even when no URL column was
            // found.
            AssetVisualizationDataSpec vizSpec = new AssetVisualizationDataSpec();

            if (urlField != null) {
                vizSpec.setUrlColumn(new TabularColumnSpec(VisualizationDataSpec.columnsSection, urlField));
            }

            return vizSpec;
        } else if (vizType.equals("TREE_MAP")) {
            Field labelColumn = null;
            Field valueColumn = null;

            if (vizSettings instanceof TreeMapVisualizationSettings) {
                TreeMapVisualizationSettings tmSettings = (TreeMapVisualizationSettings)vizSettings;
                String labelColumnName = tmSettings.getLabelColumnName();
                String valueColumnName = tmSettings.getValueColumnName();

                labelColumn = labelColumnName == null ? null : getField(fields, labelColumnName);
                valueColumn = valueColumnName == null ? null : getField(fields, valueColumnName);
            }

            // Tree maps fall back to the first non-number field for labels and the first number
            // field other than the label for values; either still missing gives null.
            if (labelColumn == null) {
                labelColumn = getFirstNonNumericColumn(fields);
            }

            if (valueColumn == null) {
                valueColumn = getFirstNumericColumn(fields, labelColumn == null ? null : labelColumn.getFieldName());
            }

            if (valueColumn == null || labelColumn == null) {
                return null;
            }

            TreeMapVisualizationDataSpec vizSpec = new TreeMapVisualizationDataSpec();
            vizSpec.getLabels().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelColumn, createSummarizationField(labelColumn)));
            vizSpec.setValue(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.valuesSection, valueColumn, createSummarizationValueField(valueColumn))));

            return vizSpec;
        }

        return null;
    }

    /**
     * Only MAP widgets with map settings are migrated; every other type returns null, telling the
     * caller to keep its current settings.
     */
    private static VisualizationSettings migrateVizSettings(String vizType, DataSpec dataSpec, VisualizationSettings vizSettings) {
        // Migrate old MapVisualizationSettings to ScatterMapVisualizationSettings.
        if (vizType.equals("MAP") && vizSettings instanceof MapVisualizationSettings) {
            MapVisualizationSettings mapSettings = (MapVisualizationSettings) vizSettings;

            ScatterMapVisualizationSettings newSettings = new ScatterMapVisualizationSettings();
            newSettings.setVisualizationType("SCATTER_MAP");
            // Every migrated map gets the same fixed region, whatever the old settings held.
            newSettings.setRegion("WorldCountries");

            // If there is a conditional formatting on displayValueColumnName, transfer it to the scatter map.
            if (mapSettings.getDisplayValueColumnName() != null) {
                ConditionalFormattingSpec conditionalFormatting = null;
                if (dataSpec instanceof TabularDataSpec) {
                    TabularDataSpec tabularSpec = (TabularDataSpec)dataSpec;
                    ArrayList<Field> fields = tabularSpec.getFields();
                    Field valueField = getField(fields, mapSettings.getDisplayValueColumnName());
                    if (valueField != null) {
                        conditionalFormatting = valueField.getConditionalFormatting();
                    }
                } else if (dataSpec instanceof XmlaDataSpec) {
                    XmlaDataSpec xmlaSpec = (XmlaDataSpec)dataSpec;
                    XmlaMeasure valueMeasure = getMeasure(xmlaSpec.getMeasures(), mapSettings.getDisplayValueColumnName());
                    if (valueMeasure != null) {
                        conditionalFormatting = valueMeasure.getConditionalFormatting();
                    }
                }
                if (conditionalFormatting != null) {
                    newSettings.setConditionalFormatting(conditionalFormatting);
                    newSettings.setColorizationMode(DashboardScatterMapColorizationModeType.CONDITIONAL_FORMATTING);
                }
            }

            return newSettings;
        }

        return null;
    }

    /**
     * Candlestick and OHLC charts get a financial spec, composite charts a composite spec, bubble
     * and scatter charts a scatter spec, and every other chart type a category spec.
     */
    private static LabelsVisualizationDataSpec createChartVisualizationSpec(ArrayList<Field> fields, ChartVisualizationSettings chartSettings, Field labelColumn) {
        LabelsVisualizationDataSpec vizDataSpec = null;

        if (chartSettings.getChartType() == DashboardChartType.CANDLESTICK ||
                chartSettings.getChartType() == DashboardChartType.OHLC) {
            vizDataSpec = createFinancialVisualizationSpec(fields, chartSettings, labelColumn);
        } else if (chartSettings.getChartType() == DashboardChartType.COMPOSITE) {
            vizDataSpec = createCompositeVisualizationSpec(fields, chartSettings, labelColumn);
        } else if (chartSettings.getChartType() == DashboardChartType.BUBBLE ||
                   chartSettings.getChartType() == DashboardChartType.SCATTER) {
            vizDataSpec = createScatterVisualizationSpec(fields, chartSettings, labelColumn);
        } else {
            vizDataSpec = createCategoryVisualizationSpec(fields, chartSettings, labelColumn);
        }

        return vizDataSpec;
    }

    /**
     * Resolves series names to fields in series order; names that match no field are dropped.
     */
    private static void addSeries(ArrayList<Field> numFields, ArrayList<Field> fields, ArrayList<String> series) {
        int seriesCount = series.size();
        for (int i = 0; i < seriesCount; i++) {
            String fieldName = series.get(i);
            Field field = getField(fields, fieldName);
            if (field != null) {
                numFields.add(field);
            }
        }
    }

    /**
     * Uses the configured series when the chart does not show all series. If that yields nothing,
     * every number field other than the label becomes a value, and with none at all the chart gets
     * no spec.
     */
    private static CategoryVisualizationDataSpec createCategoryVisualizationSpec(ArrayList<Field> fields, ChartVisualizationSettings chartSettings, Field labelColumn) {
        ArrayList<Field> numFields = new ArrayList<Field>();

        if (!chartSettings.getAllSeries() && chartSettings.getSeries() != null && chartSettings.getSeries().size() > 0) {
            addSeries(numFields, fields, chartSettings.getSeries());
        }

        if (numFields.size() == 0) {
            addAllNumericFields(numFields, fields, labelColumn);
        }

        if (numFields.size() == 0) {
            return null;
        }

        CategoryVisualizationDataSpec vizSpec = new CategoryVisualizationDataSpec();

        vizSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelColumn, createSummarizationField(labelColumn)));
        addValueFields(vizSpec.getValues(), numFields, VisualizationDataSpec.valuesSection);

        return vizSpec;
    }

    /**
     * Both axes must resolve at least one configured field; unlike the category chart there is no
     * fallback to all number fields.
     */
    private static CompositeChartVisualizationDataSpec createCompositeVisualizationSpec(ArrayList<Field> fields, ChartVisualizationSettings chartSettings, Field labelColumn) {
        ArrayList<Field> leftFields = new ArrayList<Field>();
        ArrayList<Field> rightFields = new ArrayList<Field>();

        if (chartSettings.getLeftAxisFields() != null && chartSettings.getLeftAxisFields().size() > 0) {
            addSeries(leftFields, fields, chartSettings.getLeftAxisFields());
        }

        if (chartSettings.getRightAxisFields() != null && chartSettings.getRightAxisFields().size() > 0) {
            addSeries(rightFields, fields, chartSettings.getRightAxisFields());
        }

        if (leftFields.size() == 0 || rightFields.size() == 0) {
            return null;
        }

        CompositeChartVisualizationDataSpec vizSpec = new CompositeChartVisualizationDataSpec();

        vizSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelColumn, createSummarizationField(labelColumn)));

        addValueFields(vizSpec.getChart1(), leftFields, VisualizationDataSpec.chart1Section);
        addValueFields(vizSpec.getChart2(), rightFields, VisualizationDataSpec.chart2Section);

        return vizSpec;
    }

    /**
     * One measure per field, in field order, each with a value field built by
     * createSummarizationValueField.
     */
    private static void addValueFields(ArrayList<MeasureColumnSpec> target, ArrayList<Field> fields, String section) {
        int count = fields.size();
        for (int i = 0; i < count; i++) {
            Field field = fields.get(i);
            target.add(new MeasureColumnSpec(section, field, createSummarizationValueField(field)));
        }
    }

    /**
     * The four configured open, high, low and close fields are used only when all four resolve.
     * Otherwise the number fields other than the label fill those roles in field order, and fewer
     * than four gives null.
     */
    private static FinancialVisualizationDataSpec createFinancialVisualizationSpec(ArrayList<Field> fields, ChartVisualizationSettings chartSettings, Field labelColumn) {
        ArrayList<Field> numFields = new ArrayList<Field>();

        FinancialSettings financialSettings = chartSettings.getFinancial();
        if (financialSettings != null) {
            Field openField = financialSettings.getFinancialOpenField() == null ? null : getField(fields, financialSettings.getFinancialOpenField());
            Field highField = financialSettings.getFinancialHighField() == null ? null : getField(fields, financialSettings.getFinancialHighField());
            Field lowField = financialSettings.getFinancialLowField() == null ? null : getField(fields, financialSettings.getFinancialLowField());
            Field closeField = financialSettings.getFinancialCloseField() == null ? null : getField(fields, financialSettings.getFinancialCloseField());

            if (openField != null && highField != null && lowField != null && closeField != null) {
                numFields.add(openField);
                numFields.add(highField);
                numFields.add(lowField);
                numFields.add(closeField);
            }
        }

        if (numFields.size() == 0) {
            addAllNumericFields(numFields, fields, labelColumn);
        }

        if (numFields.size() == 0) {
            return null;
        }

        if (numFields.size() < 4) {
            return null;
        }

        FinancialVisualizationDataSpec financialSpec = new FinancialVisualizationDataSpec();

        // Date labels are summarized by DAY instead of the YEAR default from
        // createSummarizationField.
        SummarizationDimensionField labelSummarizationField = createSummarizationField(labelColumn);
        if (labelSummarizationField instanceof SummarizationDateField) {
            ((SummarizationDateField) labelSummarizationField).setDateAggregationType(DashboardDateAggregationType.DAY);
        }

        financialSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelColumn, labelSummarizationField));
        financialSpec.setOpen(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.openSection, numFields.get(0), createSummarizationValueField(numFields.get(0)))));
        financialSpec.setHigh(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.highSection, numFields.get(1), createSummarizationValueField(numFields.get(1)))));
        financialSpec.setLow(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.lowSection, numFields.get(2), createSummarizationValueField(numFields.get(2)))));
        financialSpec.setClose(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.closeSection, numFields.get(3), createSummarizationValueField(numFields.get(3)))));

        return financialSpec;
    }

    /**
     * X and Y are required, and Z only for bubbles; otherwise number fields other than the label
     * are taken in order as X, Y and, for bubbles, the radius.
     */
    private static ScatterVisualizationDataSpec createScatterVisualizationSpec(ArrayList<Field> fields, ChartVisualizationSettings chartSettings, Field labelColumn) {
        boolean bubble = chartSettings.getChartType() == DashboardChartType.BUBBLE;

        ArrayList<Field> numFields = new ArrayList<Field>();

        Field xField = chartSettings.getXAxisField() == null ? null : getField(fields, chartSettings.getXAxisField());
        Field yField = chartSettings.getYAxisField() == null ? null : getField(fields, chartSettings.getYAxisField());
        Field zField = chartSettings.getZAxisField() == null ? null : getField(fields, chartSettings.getZAxisField());

        if (xField != null && yField != null && (zField != null || !bubble)) {
            numFields.add(xField);
            numFields.add(yField);
            if (zField != null && bubble) {
                numFields.add(zField);
            }
        }

        if (numFields.size() == 0) {
            addAllNumericFields(numFields, fields, labelColumn);
        }

        if (numFields.size() == 0) {
            return null;
        }

        // Scatter needs two measures and bubble three; with fewer there is no spec.
        if (numFields.size() < (bubble ? 3 : 2)) {
            return null;
        }

        ScatterVisualizationDataSpec spec = bubble ? new BubbleVisualizationDataSpec() : new ScatterVisualizationDataSpec();

        SummarizationDimensionField labelSummarizationField = createSummarizationField(labelColumn);
        if (labelSummarizationField instanceof SummarizationDateField) {
            ((SummarizationDateField) labelSummarizationField).setDateAggregationType(DashboardDateAggregationType.DAY);
        }

        spec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelColumn, labelSummarizationField));
        spec.setXAxis(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.xAxisSection, numFields.get(0), createSummarizationValueField(numFields.get(0)))));
        spec.setYAxis(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.yAxisSection, numFields.get(1), createSummarizationValueField(numFields.get(1)))));

        if (bubble) {
            BubbleVisualizationDataSpec bubbleSpec = (BubbleVisualizationDataSpec)spec;
            bubbleSpec.setRadius(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.radiusSection, numFields.get(2), createSummarizationValueField(numFields.get(2)))));
        }

        return spec;
    }

    /**
     * labelColumn must be non-null; the callers pass a label that was checked above.
     */
    private static void addAllNumericFields(ArrayList<Field> numFields, ArrayList<Field> fields, Field labelColumn) {
        int fieldCount = fields.size();
        for (int i = 0; i < fieldCount; i++) {
            Field field = fields.get(i);
            if (field.getFieldType() == DashboardDataType.NUMBER &&
                !field.getFieldName().equals(labelColumn.getFieldName())) {
                numFields.add(field);
            }
        }
    }

    /**
     * Wraps one measure in a new list, the shape the spec setters take.
     */
    private static ArrayList<MeasureColumnSpec> singleMeasureList(MeasureColumnSpec measure) {
        ArrayList<MeasureColumnSpec> list = new ArrayList<MeasureColumnSpec>();
        list.add(measure);
        return list;
    }

    /**
     * The label is the configured label field when it is a summarization row, otherwise the first
     * row. No rows, or a label with no matching active field, gives null.
     */
    private static LabelsVisualizationDataSpec getSummarizedChartVisualizationSpec(ChartVisualizationSettings chartSettings, SummarizationSpec summarization, ArrayList<Field> fields) {
        LabelsVisualizationDataSpec retval;

        String labelColumnName = chartSettings.getLabelField();
        SummarizationDimensionField labelColumn = labelColumnName == null ? null : getDimensionField(summarization.getRows(), labelColumnName);

        // try rows
        if (labelColumn == null) {
            labelColumn = summarization.getRows().size() == 0 ? null : summarization.getRows().get(0);
            if (labelColumn == null)
                return null;
        }

        Field labelField = labelColumn == null ? null : getField(fields, labelColumn.getFieldName());
        if (labelField == null)
            return null;

        if (chartSettings.getChartType() == DashboardChartType.CANDLESTICK || chartSettings.getChartType() == DashboardChartType.OHLC) {
            retval = getSummarizedFinancialSpec(chartSettings, summarization, fields, labelField, labelColumn);
        }
        else if (chartSettings.getChartType() == DashboardChartType.COMPOSITE) {
            retval = getSummarizedCompositeSpec(chartSettings, summarization, fields, labelField, labelColumn);
        }
        else if (chartSettings.getChartType() == DashboardChartType.SCATTER || chartSettings.getChartType() == DashboardChartType.BUBBLE) {
            retval = getSummarizedScatterSpec(chartSettings, summarization, fields, labelField, labelColumn);
        }
        else {
            retval = getSummarizedCategorySpec(chartSettings, summarization, fields, labelField, labelColumn);
        }
        return retval;
    }

    /**
     * Like the unsummarized category spec, but values are summarization values matched by
     * getValueField. The first summarization column becomes the chart category when its field
     * exists among the active fields.
     */
    private static LabelsVisualizationDataSpec getSummarizedCategorySpec(ChartVisualizationSettings chartSettings, SummarizationSpec summarization, ArrayList<Field> fields, Field labelField, SummarizationDimensionField labelColumn) {
        ArrayList<SummarizationValueField> valueFields = new ArrayList<SummarizationValueField>();

        // try chart settings
        if (!chartSettings.getAllSeries() && chartSettings.getSeries() != null && chartSettings.getSeries().size() > 0) {
            addSummarizedSeries(valueFields, chartSettings.getSeries(), fields, summarization.getValues());
        }

        // if chart settings produced nothing we will just add all values
        if (valueFields.size() == 0) {
            addAllValueFields(valueFields, summarization);
            if (valueFields.size() == 0)
                return null;
        }

        CategoryVisualizationDataSpec vizSpec = new CategoryVisualizationDataSpec();
        vizSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelField, labelColumn));
        addSummarizedValueFields(vizSpec.getValues(), valueFields, fields, VisualizationDataSpec.valuesSection);
        // Only the first summarization column is used as the category; any further columns are
        // ignored here.
        if (summarization.getColumns().size() > 0) {
            SummarizationDimensionField columnField = summarization.getColumns().get(0);
            Field categoryField = getField(fields, columnField.getFieldName());
            if (categoryField != null) {
                vizSpec.setCategory(new DimensionColumnSpec(VisualizationDataSpec.categorySection, categoryField, columnField));
            }
        }
        return vizSpec;
    }

    /**
     * Resolves series names against summarization values in series order, dropping names that
     * match none.
     */
    private static void addSummarizedSeries(ArrayList<SummarizationValueField> valueFields, ArrayList<String> series, ArrayList<Field> fields, ArrayList<SummarizationValueField> values) {
        int seriesCount = series.size();
        for (int i = 0; i < seriesCount; i++) {
            String fieldName = series.get(i);
            SummarizationValueField field = getValueField(values, fields, fieldName);
            if (field != null) {
                valueFields.add(field);
            }
        }
    }

    /**
     * A value whose field is not among the active fields is still added, with a null field.
     */
    private static void addSummarizedValueFields(ArrayList<MeasureColumnSpec> measures, ArrayList<SummarizationValueField> valueFields, ArrayList<Field> fields, String section) {
        int valueCount = valueFields.size();
        for (int i = 0; i < valueCount; i++) {
            SummarizationValueField valueField = valueFields.get(i);
            Field field = getField(fields, valueField.getFieldName());
            measures.add(new MeasureColumnSpec(section, field, valueField));
        }
    }

    /**
     * Appends hidden values whose name is not already a measure identifier, so hidden values
     * appear in the target list even when no series names them.
     */
    private static void addHiddenSummarizedValueFields(ArrayList<MeasureColumnSpec> measures, ArrayList<SummarizationValueField> valueFields, ArrayList<Field> fields, String section) {
        int valueCount = valueFields.size();
        for (int i = 0; i < valueCount; i++) {
            SummarizationValueField valueField = valueFields.get(i);
            if (valueField.getIsHidden() && getMeasureColumn(measures, valueField.getFieldName()) == null) {
                Field field = getField(fields, valueField.getFieldName());
                measures.add(new MeasureColumnSpec(section, field, valueField));
            }
        }
    }

    /**
     * Compares each measure's identifier with the field name; the first match wins.
     */
    private static MeasureColumnSpec getMeasureColumn(ArrayList<MeasureColumnSpec> measures, String fieldName) {
        int count = measures.size();
        for (int i = 0; i < count; i++) {
            MeasureColumnSpec measure = measures.get(i);
            if (measure.getIdentifier().equals(fieldName)) {
                return measure;
            }
        }
        return null;
    }
    
    private static LabelsVisualizationDataSpec getSummarizedCompositeSpec(ChartVisualizationSettings chartSettings, SummarizationSpec summarization, ArrayList<Field> fields, Field labelField, SummarizationDimensionField labelColumn) {
        ArrayList<SummarizationValueField> leftValueFields = new ArrayList<SummarizationValueField>();
        ArrayList<SummarizationValueField> rightValueFields = new ArrayList<SummarizationValueField>();

        // try chart settings
        if (chartSettings.getLeftAxisFields() != null && chartSettings.getLeftAxisFields().size() > 0)
            addSummarizedSeries(leftValueFields, chartSettings.getLeftAxisFields(), fields, summarization.getValues());
        if (chartSettings.getRightAxisFields() != null && chartSettings.getRightAxisFields().size() > 0)
            addSummarizedSeries(rightValueFields, chartSettings.getRightAxisFields(), fields, summarization.getValues());

        // if either axis produced nothing we will not produce a composite spec
        if (leftValueFields.size() == 0 || rightValueFields.size() == 0)
            return null;

        CompositeChartVisualizationDataSpec vizSpec = new CompositeChartVisualizationDataSpec();
        vizSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelField, labelColumn));
        addSummarizedValueFields(vizSpec.getChart1(), leftValueFields, fields, VisualizationDataSpec.chart1Section);
        addSummarizedValueFields(vizSpec.getChart2(), rightValueFields, fields, VisualizationDataSpec.chart2Section);
        // Hidden summarization values are appended to chart 1 after the visible left-axis
        // measures.
        addHiddenSummarizedValueFields(vizSpec.getChart1(), summarization.getValues(), fields, VisualizationDataSpec.chart1Section);
        return vizSpec;
    }

    /**
     * With no complete configured set, all summarization values are taken in order and the first
     * four fill open, high, low and close; no label exclusion is applied.
     */
    private static LabelsVisualizationDataSpec getSummarizedFinancialSpec(ChartVisualizationSettings chartSettings, SummarizationSpec summarization, ArrayList<Field> fields, Field labelField, SummarizationDimensionField labelColumn) {
        ArrayList<SummarizationValueField> valueFields = new ArrayList<SummarizationValueField>();

        // try chart settings
        FinancialSettings financialSettings = chartSettings.getFinancial();
        if (financialSettings != null) {
            SummarizationValueField openValueField = financialSettings.getFinancialOpenField() == null ? null : getValueField(summarization.getValues(), fields, financialSettings.getFinancialOpenField());
            SummarizationValueField highValueField = financialSettings.getFinancialHighField() == null ? null : getValueField(summarization.getValues(), fields, financialSettings.getFinancialHighField());
            SummarizationValueField lowValueField = financialSettings.getFinancialLowField() == null ? null : getValueField(summarization.getValues(), fields, financialSettings.getFinancialLowField());
            SummarizationValueField closeValueField = financialSettings.getFinancialCloseField() == null ? null : getValueField(summarization.getValues(), fields, financialSettings.getFinancialCloseField());
            if (openValueField != null && highValueField != null && lowValueField != null && closeValueField != null) {
                valueFields.add(openValueField);
                valueFields.add(highValueField);
                valueFields.add(lowValueField);
                valueFields.add(closeValueField);
            }
        }

        // if chart settings produced nothing we will just add all values
        if (valueFields.size() == 0)
            addAllValueFields(valueFields, summarization);

        // if we do not have enough fields now then we cannot produce a financial spec
        if (valueFields.size() < 4)
            return null;

        FinancialVisualizationDataSpec financialSpec = new FinancialVisualizationDataSpec();
        financialSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelField, labelColumn));

        // A role whose field is missing from the active fields is set to null rather than stopping
        // the build.
        Field openField = getField(fields, valueFields.get(0).getFieldName());
        Field highField = getField(fields, valueFields.get(1).getFieldName());
        Field lowField = getField(fields, valueFields.get(2).getFieldName());
        Field closeField = getField(fields, valueFields.get(3).getFieldName());

        financialSpec.setOpen(openField == null ? null : singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.openSection, openField, valueFields.get(0))));
        financialSpec.setHigh(highField == null ? null : singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.highSection, highField, valueFields.get(1))));
        financialSpec.setLow(lowField == null ? null : singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.lowSection, lowField,valueFields.get(2))));
        financialSpec.setClose(closeField == null ? null : singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.closeSection, closeField, valueFields.get(3))));
        return financialSpec;
    }

    /**
     * Builds a visualization spec for summarized tabular data. Grids become pivots and the other
     * types pick their columns from the summarization rows and values; unsupported types or
     * missing required columns give null.
     */
    private static VisualizationDataSpec getSummarizedVisualizationDataSpec(TabularDataSpec dataSpec, String vizType, VisualizationSettings vizSettings) {
        VisualizationDataSpec retval;
        ArrayList<Field> fields = getActiveFields(dataSpec);
        SummarizationSpec summarization = dataSpec.getSummarizationSpec();

        // The pivot copies rows, columns, values and ad-hoc state; grand totals show unless the
        // summarization hides its grand total row.
        if (vizType.equals("GRID")) {
            PivotVisualizationDataSpec vizSpec = new PivotVisualizationDataSpec();
            addSummarizationFields(VisualizationDataSpec.rowsSection, fields, vizSpec.getRows(), summarization.getRows());
            addSummarizationFields(VisualizationDataSpec.columnsSection, fields, vizSpec.getColumns(), summarization.getColumns());
            addSummarizationValues(VisualizationDataSpec.valuesSection, fields, vizSpec.getValues(), summarization.getValues());
            vizSpec.setAdHocExpandedElements(summarization.getAdHocExpandedElements());
            vizSpec.setAdHocFields(summarization.getAdHocFields());
            vizSpec.setShowGrandTotals(!summarization.getHideGrandTotalRow());
            retval = vizSpec;
        }
        else if (vizType.equals("CHART")) {
            if (vizSettings instanceof ChartVisualizationSettings == false)
                return null;
            ChartVisualizationSettings chartSettings = (ChartVisualizationSettings)vizSettings;
            retval = getSummarizedChartVisualizationSpec(chartSettings, summarization, fields);
        }
        else if (vizType.equals("GAUGE")) {
            if (vizSettings instanceof GaugeVisualizationSettings == false)
                return null;
            GaugeVisualizationSettings gaugeSettings = (GaugeVisualizationSettings)vizSettings;

            boolean isLabelRequired = true;
            boolean needsTarget = false;

            String labelColumnName = gaugeSettings.getLabelColumnName();
            String valueColumnName = gaugeSettings.getValueColumnName();
            String targetColumnName = gaugeSettings.getTargetColumnName();

            if (gaugeSettings.getViewType() == DashboardGaugeViewType.BULLET_GRAPH) {
                needsTarget = true;
            }
            else if (gaugeSettings.getViewType() == DashboardGaugeViewType.SINGLE_VALUE || gaugeSettings.getViewType() == DashboardGaugeViewType.CIRCULAR) {
                isLabelRequired = false;
            }

            // Gauges that need a label use the configured row or else the first row; single-value
            // and circular gauges keep only a configured label.
            SummarizationDimensionField labelColumn = null;
            if (labelColumnName != null)
                labelColumn = getDimensionField(summarization.getRows(), labelColumnName);
            if (isLabelRequired && labelColumn == null)
                labelColumn = summarization.getRows().size() == 0 ? null : summarization.getRows().get(0);
            if (isLabelRequired && labelColumn == null)
                return null;

            SummarizationValueField valueColumn = valueColumnName == null ? null : getValueField(summarization.getValues(), fields, valueColumnName);
            if (valueColumn == null) {
                valueColumn = summarization.getValues().size() == 0 ? null : summarization.getValues().get(0);
                if (valueColumn == null)
                    return null;
            }
            getField(fields, valueColumn.getFieldName());

            SummarizationValueField targetColumn = null;
            if (needsTarget)
                targetColumn = targetColumnName == null ? null : getValueField(summarization.getValues(), fields, targetColumnName);

            if (gaugeSettings.getViewType() == DashboardGaugeViewType.SINGLE_VALUE || gaugeSettings.getViewType() == DashboardGaugeViewType.CIRCULAR) {
                SingleGaugeVisualizationDataSpec vizSpec = new SingleGaugeVisualizationDataSpec();
                // Every summarization value is kept, but only the chosen one stays visible; see
                // getSingleValueList.
                vizSpec.setValue(getSingleValueList(VisualizationDataSpec.singleValueSection, summarization.getValues(), fields, valueColumn));
                if (labelColumn != null) {
                    Field labelField = getField(fields, labelColumn.getFieldName());
                    if (labelField == null)
                        return null;
                    vizSpec.setLabel(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelField, labelColumn));
                }
                retval = vizSpec;
            }
            else {
                // labelColumn is non-null here, because outside single-value and circular views a
                // missing label already returned null.
                Field labelField = getField(fields, labelColumn.getFieldName());
                if (labelField == null)
                    return null;

                LinearGaugeVisualizationDataSpec vizSpec = new LinearGaugeVisualizationDataSpec();
                vizSpec.setValue(getSingleValueList(VisualizationDataSpec.singleValueSection, summarization.getValues(), fields, valueColumn));
                vizSpec.getLabels().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelField, labelColumn));
                if (targetColumn != null) {
                    Field targetField = getField(fields, targetColumn.getFieldName());
                    // The target field may be null when its name is not among the active fields.
                    vizSpec.setTarget(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.singleValueSection, targetField, targetColumn)));
                }
                retval = vizSpec;
            }
        }
        else if (vizType.equals("MAP")) {
            // The label is required and falls back to the first row; the color value is optional
            // and falls back to the first value.
            ScatterMapVisualizationDataSpec vizSpec = new ScatterMapVisualizationDataSpec();

            SummarizationDimensionField labelColumn = null;
            SummarizationValueField valueColumn = null;

            if (vizSettings instanceof MapVisualizationSettings) {
                MapVisualizationSettings smSettings = (MapVisualizationSettings)vizSettings;
                String labelColumnName = smSettings.getDisplayColumnName();
                String valueColumnName = smSettings.getDisplayValueColumnName();

                labelColumn = labelColumnName == null ? null : getDimensionField(summarization.getRows(), labelColumnName);
                valueColumn = valueColumnName == null ? null : getValueField(summarization.getValues(), fields, valueColumnName);
            }

            // try rows
            if (labelColumn == null)
                labelColumn = summarization.getRows().size() == 0 ? null : summarization.getRows().get(0);
            // try measures
            if (valueColumn == null)
                valueColumn = summarization.getValues().size() == 0 ? null : summarization.getValues().get(0);

            Field valueField = valueColumn == null ? null : getField(fields, valueColumn.getFieldName());
            Field labelField = labelColumn == null ? null : getField(fields, labelColumn.getFieldName());
            if (labelColumn == null || labelField == null)
                return null;
            vizSpec.setLabel(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelField, labelColumn));
            if (valueColumn != null)
                vizSpec.setMapColor(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.valuesSection, valueField, valueColumn)));

            retval = vizSpec;
        }
        else if (vizType.equals("HEAT_MAP")) {
            return null;
        }
        else if (vizType.equals("IMAGE")) {
            // Summarized image widgets become a grid with the URL as its only column, and without
            // a URL column there is no spec.
            Field urlField = null;
            if (vizSettings instanceof AssetVisualizationSettings) {
                String urlFieldName = ((AssetVisualizationSettings)vizSettings).getUrlColumn();
                urlField = urlFieldName == null ? null : getField(fields, urlFieldName);
            }
            if (urlField == null) {
                urlField = getUrlColumn(fields);
            }
            if (urlField == null)
                return null;

            GridVisualizationDataSpec vizSpec = new GridVisualizationDataSpec();
            TabularColumnSpec refColumn = new TabularColumnSpec(VisualizationDataSpec.columnsSection, urlField);
            vizSpec.getColumns().add(refColumn);
            retval = vizSpec;
        }
        else if (vizType.equals("TREE_MAP")) {
            // Label and value fall back to the first row and first value. A value without a
            // matching active field still produces a measure, with a null field.
            SummarizationDimensionField labelColumn = null;
            SummarizationValueField valueColumn = null;

            if (vizSettings instanceof TreeMapVisualizationSettings) {
                TreeMapVisualizationSettings tmSettings = (TreeMapVisualizationSettings)vizSettings;
                String labelColumnName = tmSettings.getLabelColumnName();
                String valueColumnName = tmSettings.getValueColumnName();

                labelColumn = labelColumnName == null ? null : getDimensionField(summarization.getRows(), labelColumnName);
                valueColumn = valueColumnName == null ? null : getValueField(summarization.getValues(), fields, valueColumnName);
            }

            // try rows
            if (labelColumn == null)
                labelColumn = summarization.getRows().size() == 0 ? null : summarization.getRows().get(0);
            // try  measures
            if (valueColumn == null)
                valueColumn = summarization.getValues().size() == 0 ? null : summarization.getValues().get(0);

            Field valueField = valueColumn == null ? null : getField(fields, valueColumn.getFieldName());
            Field labelField = labelColumn == null ? null : getField(fields, labelColumn.getFieldName());
            if (valueColumn == null || labelColumn == null || labelField == null)
                return null;

            TreeMapVisualizationDataSpec vizSpec = new TreeMapVisualizationDataSpec();
            vizSpec.getLabels().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelField, labelColumn));
            vizSpec.setValue(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.valuesSection, valueField, valueColumn)));

            // try columns
            if (summarization != null && summarization.getColumns().size() > 0 ) {
                // The first summarization column becomes a second label entry, and the ad-hoc
                // count is set to 2 for the two label entries.
                SummarizationDimensionField detailColumn = summarization.getColumns().get(0);
                Field detailField = getField(fields, detailColumn.getFieldName());
                if (detailField != null) {
                    vizSpec.getLabels().add(new DimensionColumnSpec(VisualizationDataSpec.categorySection, detailField, detailColumn));
                    vizSpec.setAdHocFields(2);
                }
            }

            retval = vizSpec;
        }
        else {
            return null;
        }
        return retval;
    }
	/**
	 * Configured X, Y and, for bubbles, Z values are used when all needed ones resolve; otherwise
	 * all summarization values are taken in order, and too few gives null. An axis whose field is
	 * not among the active fields is set to null.
	 */
	private static ScatterVisualizationDataSpec getSummarizedScatterSpec(ChartVisualizationSettings chartSettings, SummarizationSpec summarization, ArrayList<Field> fields,
			Field labelField, SummarizationDimensionField labelColumn) {
	    boolean bubble = chartSettings.getChartType() == DashboardChartType.BUBBLE;
        ArrayList<SummarizationValueField> valueFields = new ArrayList<SummarizationValueField>();
        SummarizationValueField xAxisValueField = chartSettings.getXAxisField() == null
                ? null : getValueField(summarization.getValues(), fields, chartSettings.getXAxisField());
        SummarizationValueField yAxisValueField = chartSettings.getYAxisField() == null
                ? null : getValueField(summarization.getValues(), fields, chartSettings.getYAxisField());
        SummarizationValueField zAxisValueField = chartSettings.getZAxisField() == null
                ? null : getValueField(summarization.getValues(), fields, chartSettings.getZAxisField());
        if (xAxisValueField != null && yAxisValueField != null && (zAxisValueField != null || !bubble)) {
            valueFields.add(xAxisValueField);
            valueFields.add(yAxisValueField);
            if (zAxisValueField != null && bubble) { valueFields.add(zAxisValueField); }
        }
        if (valueFields.size() == 0) { addAllValueFields(valueFields, summarization); }
        if (valueFields.size() < (bubble ? 3 : 2)) { return null; }
        ScatterVisualizationDataSpec spec;
        if (bubble) { spec = new BubbleVisualizationDataSpec(); }
        else { spec = new ScatterVisualizationDataSpec(); }
        spec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelField, labelColumn));
        Field xField = getField(fields, valueFields.get(0).getFieldName());
        Field yField = getField(fields, valueFields.get(1).getFieldName());
        Field zField = bubble ? getField(fields, valueFields.get(2).getFieldName()) : null;
        spec.setXAxis(xField == null ? null : singleMeasureList(
				new MeasureColumnSpec(VisualizationDataSpec.xAxisSection, xField, valueFields.get(0))));
		spec.setYAxis(yField == null ? null : singleMeasureList(
				new MeasureColumnSpec(VisualizationDataSpec.yAxisSection, yField, valueFields.get(1))));
		if (bubble) {
		    BubbleVisualizationDataSpec bubbleSpec = (BubbleVisualizationDataSpec)spec;
            bubbleSpec.setRadius(zField == null ? null : singleMeasureList(
                    new MeasureColumnSpec(VisualizationDataSpec.radiusSection, zField, valueFields.get(2))));
		}
        return spec;
	}
	/**
	 * Appends every summarization value in order, hidden ones included.
	 */
	private static void addAllValueFields(ArrayList<SummarizationValueField> target, SummarizationSpec summarization) {
        int valueFieldCount = summarization.getValues().size();
        for (int i = 0; i < valueFieldCount; i++) {
            SummarizationValueField valueField = summarization.getValues().get(i);
            target.add(valueField);
        }
	}
	private static ArrayList<MeasureColumnSpec> getSingleValueList(String location,
			ArrayList<SummarizationValueField> values, ArrayList<Field> fields, SummarizationValueField valueColumn) {
		ArrayList<MeasureColumnSpec> result = new ArrayList<MeasureColumnSpec>();
		int valueCount = values.size();
		for (int v = 0; v < valueCount; v++) {
			SummarizationValueField vf = values.get(v);
			// This changes the hidden flag on the summarization's own value objects. A value with
			// a null name is always hidden.
			vf.setIsHidden(vf.getFieldName() == null || !vf.getFieldName().equals(valueColumn.getFieldName()));
			Field field = getField(fields, vf.getFieldName());
			result.add(new MeasureColumnSpec(location, field, vf));
		}
		return result;
	}
	/**
	 * GRID and SINGLE_ROW become pivots built from rows, columns and measures, with drill-down
	 * names converted into members along the way. Grand totals follow grid settings when present,
	 * otherwise the data spec.
	 */
	private static VisualizationDataSpec getXmlaVisualizationDataSpec(XmlaDataSpec dataSpec,
			String vizType, VisualizationSettings vizSettings) {
		if (vizType.equals("GRID") || vizType.equals("SINGLE_ROW")) {
			PivotVisualizationDataSpec vizSpec = new PivotVisualizationDataSpec();
			addXmlaDimensionElements(VisualizationDataSpec.rowsSection, vizSpec.getRows(), dataSpec.getRows());
			addXmlaDimensionElements(VisualizationDataSpec.columnsSection, vizSpec.getColumns(), dataSpec.getColumns());
			addXmlaMeasures(VisualizationDataSpec.valuesSection, vizSpec.getValues(), dataSpec.getMeasures());
			if (vizSettings instanceof GridVisualizationSettings) {
			    vizSpec.setShowGrandTotals(!((GridVisualizationSettings)vizSettings).getHideGrandTotals());
			} else {
            	vizSpec.setShowGrandTotals(dataSpec.getShowGrandTotals());
			}
			return vizSpec;
        } else if (vizType.equals("CHART")) {
        	if (!(vizSettings instanceof ChartVisualizationSettings)) { return null; }
            return getXmlaChartVisualizationSpec(((ChartVisualizationSettings)vizSettings), dataSpec);
		} else if (vizType.equals("GAUGE")) {
			if (!(vizSettings instanceof GaugeVisualizationSettings)) { return null; }
			GaugeVisualizationSettings gaugeSettings = (GaugeVisualizationSettings)vizSettings;
			boolean isLabelRequired = true;
			boolean needsTarget = false;
			String valueColumnName = gaugeSettings.getValueColumnName();
			String targetColumnName = gaugeSettings.getTargetColumnName();
			if (gaugeSettings.getViewType() == DashboardGaugeViewType.BULLET_GRAPH) { needsTarget = true; }
			else if (gaugeSettings.getViewType() == DashboardGaugeViewType.SINGLE_VALUE ||
					gaugeSettings.getViewType() == DashboardGaugeViewType.CIRCULAR) {
				isLabelRequired = false;
			}
			XmlaDimensionElement labelElement = null;
			// The first row is the label even for single-value gauges, and a spec without rows
			// returns null even when no label is needed.
			if (dataSpec.getRows().size() == 0) { return null; }
			labelElement = dataSpec.getRows().get(0);
			if (isLabelRequired && labelElement == null) { return null; }
			XmlaMeasure valueMeasure = (valueColumnName == null ? null : getMeasure(dataSpec.getMeasures(), valueColumnName));
			if (valueMeasure == null) {
				// Falls back to the first visible measure; hidden measures are never chosen here.
				valueMeasure = (dataSpec.getMeasures().size() == 0 ? null : getFirstVisibleMeasure(dataSpec.getMeasures()));
				if (valueMeasure == null) { return null; }
			}
			XmlaMeasure targetMeasure = null;
			if (needsTarget) {
				targetMeasure = (targetColumnName == null ? null : getMeasure(dataSpec.getMeasures(), targetColumnName));
			}
			if (gaugeSettings.getViewType() == DashboardGaugeViewType.SINGLE_VALUE ||
					gaugeSettings.getViewType() == DashboardGaugeViewType.CIRCULAR) {
				SingleGaugeVisualizationDataSpec vizSpec = new SingleGaugeVisualizationDataSpec();
				vizSpec.setValue(singleMeasureList(
						new MeasureColumnSpec(VisualizationDataSpec.singleValueSection, valueMeasure)));
				if (labelElement != null) {
					vizSpec.setLabel(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelElement));
				}
				return vizSpec;
			} else {
				LinearGaugeVisualizationDataSpec vizSpec = new LinearGaugeVisualizationDataSpec();
				vizSpec.setValue(singleMeasureList(
						new MeasureColumnSpec(VisualizationDataSpec.singleValueSection, valueMeasure)));
				vizSpec.getLabels().add(new DimensionColumnSpec(
						VisualizationDataSpec.labelSection, labelElement));
				if (targetMeasure != null) {
					vizSpec.setTarget(singleMeasureList(
						new MeasureColumnSpec(VisualizationDataSpec.singleValueSection, targetMeasure)));
				}
				return vizSpec;
			}
		} else if (vizType.equals("MAP")) {
		    // XMLA data gets no spec for maps, heat maps or images.
		    return null;
		} else if (vizType.equals("HEAT_MAP")) {
		    return null;
		} else if (vizType.equals("IMAGE")) {
        	return null;
		} else if (vizType.equals("TREE_MAP")) {
			if (dataSpec.getRows().size() == 0) { return null; }
			XmlaDimensionElement labelElement = dataSpec.getRows().get(0);
			if (labelElement == null) { return null; }
			XmlaMeasure measure = null;
			if (vizSettings instanceof TreeMapVisualizationSettings) {
				TreeMapVisualizationSettings tmSettings = (TreeMapVisualizationSettings)vizSettings;
				String valueColumnName = tmSettings.getValueColumnName();
				measure = valueColumnName == null ? null : getMeasure(dataSpec.getMeasures(), valueColumnName);
			}
			if (measure == null) { measure = getFirstVisibleMeasure(dataSpec.getMeasures()); }
			if (measure == null) { return null; }
			TreeMapVisualizationDataSpec vizSpec = new TreeMapVisualizationDataSpec();
			vizSpec.getLabels().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelElement));
			vizSpec.setValue(singleMeasureList(
					new MeasureColumnSpec(VisualizationDataSpec.valuesSection, measure)));
			if (dataSpec.getColumns().size() > 0) {
				XmlaDimensionElement detailElement = dataSpec.getColumns().get(0);
				vizSpec.getLabels().add(new DimensionColumnSpec(VisualizationDataSpec.categorySection, detailElement));
			}
			return vizSpec;
		} else {
			return null;
		}
	}
	/**
	 * Scatter and bubble charts have no XMLA branch and are built by the category builder.
	 */
	private static LabelsVisualizationDataSpec getXmlaChartVisualizationSpec(
			ChartVisualizationSettings chartSettings, XmlaDataSpec dataSpec) {
		if (dataSpec.getRows().size() == 0) { return null; }
		XmlaDimensionElement labelElement = dataSpec.getRows().get(0);
		if (chartSettings.getChartType() == DashboardChartType.CANDLESTICK
				|| chartSettings.getChartType() == DashboardChartType.OHLC) {
			return getXmlaFinancialChartSpec(chartSettings, dataSpec, labelElement);
		} else if (chartSettings.getChartType() == DashboardChartType.COMPOSITE) {
			return getXmlaCompositeChartSpec(chartSettings, dataSpec, labelElement);
		} else {
			return getXmlaCategoryChartSpec(chartSettings, dataSpec, labelElement);
		}
	}
	/**
	 * Hidden measures are added first, then the configured visible series. If no visible measure
	 * resulted, every visible measure is appended, so values list hidden measures before visible
	 * ones.
	 */
	private static LabelsVisualizationDataSpec getXmlaCategoryChartSpec(
			ChartVisualizationSettings chartSettings, XmlaDataSpec dataSpec, XmlaDimensionElement labelElement) {
		ArrayList<XmlaMeasure> measures = new ArrayList<XmlaMeasure>();
		addAllHiddenMeasures(measures, dataSpec.getMeasures());
		if (!chartSettings.getAllSeries()) {
			addMeasuresFromSeries(measures, dataSpec.getMeasures(), chartSettings.getSeries(), false);
		}
		if (getVisibleMeasureCount(measures) == 0) { addAllVisibleMeasures(measures, dataSpec.getMeasures()); }
		if (measures.size() == 0) { return null; }
		CategoryVisualizationDataSpec vizSpec = new CategoryVisualizationDataSpec();
		vizSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelElement));
		addMeasuresFromXmlaMeasures(vizSpec.getValues(), measures, VisualizationDataSpec.valuesSection);
		if (dataSpec.getColumns().size() > 0) {
			XmlaDimensionElement columnElement = dataSpec.getColumns().get(0);
			vizSpec.setCategory(new DimensionColumnSpec(VisualizationDataSpec.categorySection, columnElement));
		}
		return vizSpec;
	}
	/**
	 * Composite axes take their configured measures, hidden ones included; an empty axis gives
	 * null.
	 */
	private static LabelsVisualizationDataSpec getXmlaCompositeChartSpec(
			ChartVisualizationSettings chartSettings, XmlaDataSpec dataSpec, XmlaDimensionElement labelElement) {
		ArrayList<XmlaMeasure> leftMeasures = new ArrayList<XmlaMeasure>();
		ArrayList<XmlaMeasure> rightMeasures = new ArrayList<XmlaMeasure>();
		addMeasuresFromSeries(leftMeasures, dataSpec.getMeasures(), chartSettings.getLeftAxisFields(), true);
		addMeasuresFromSeries(rightMeasures, dataSpec.getMeasures(), chartSettings.getRightAxisFields(), true);
		if (leftMeasures.size() == 0 || rightMeasures.size() == 0) { return null; }
		CompositeChartVisualizationDataSpec vizSpec = new CompositeChartVisualizationDataSpec();
		vizSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelElement));
		addMeasuresFromXmlaMeasures(vizSpec.getChart1(), leftMeasures, VisualizationDataSpec.chart1Section);
		addMeasuresFromXmlaMeasures(vizSpec.getChart2(), rightMeasures, VisualizationDataSpec.chart2Section);
		return vizSpec;
	}
	private static void addMeasuresFromXmlaMeasures(ArrayList<MeasureColumnSpec> target,
			ArrayList<XmlaMeasure> measures, String section) {
		int measureCount = measures.size();
		for (int i = 0; i < measureCount; i++) {
			target.add(new MeasureColumnSpec(section, measures.get(i)));
		}
	}
	/**
	 * Series names are matched against measure captions; hidden measures are added only when
	 * includeHidden is true.
	 */
	private static void addMeasuresFromSeries(ArrayList<XmlaMeasure> target,
			ArrayList<XmlaMeasure> measures, ArrayList<String> series, boolean includeHidden) {
		int seriesCount = series == null ? 0 : series.size();
		for (int i = 0; i < seriesCount; i++) {
			String fieldName = series.get(i);
			XmlaMeasure measure = getMeasure(measures, fieldName);
			if (measure != null && (includeHidden || !measure.getIsHidden())) { target.add(measure); }
		}
	}
	private static LabelsVisualizationDataSpec getXmlaFinancialChartSpec(
			ChartVisualizationSettings chartSettings, XmlaDataSpec dataSpec, XmlaDimensionElement labelElement) {
		ArrayList<XmlaMeasure> measures = new ArrayList<XmlaMeasure>();
		FinancialSettings financialSettings = chartSettings.getFinancial();
		if (financialSettings != null) {
			XmlaMeasure openMeasure = (financialSettings.getFinancialOpenField() == null ? null : getMeasure(
					dataSpec.getMeasures(), financialSettings.getFinancialOpenField()));
			XmlaMeasure highMeasure = (financialSettings.getFinancialHighField() == null ? null : getMeasure(
					dataSpec.getMeasures(), financialSettings.getFinancialHighField()));
			XmlaMeasure lowMeasure = (financialSettings.getFinancialLowField() == null ? null : getMeasure(
					dataSpec.getMeasures(), financialSettings.getFinancialLowField()));
			XmlaMeasure closeMeasure = (financialSettings.getFinancialCloseField() == null ? null : getMeasure(
					dataSpec.getMeasures(), financialSettings.getFinancialCloseField()));
			if (openMeasure != null && highMeasure !=  null && lowMeasure != null && closeMeasure != null) {
				measures.add(openMeasure);
				measures.add(highMeasure);
				measures.add(lowMeasure);
				measures.add(closeMeasure);
			}
		}
		// If the four configured measures are all hidden, the visible measures are appended after
		// them, and the first four, the hidden ones, still fill the roles.
		if (getVisibleMeasureCount(measures) == 0) { addAllVisibleMeasures(measures, dataSpec.getMeasures()); }
		if (measures.size() < 4) { return null; }
		FinancialVisualizationDataSpec financialSpec = new FinancialVisualizationDataSpec();
		financialSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelElement));
		financialSpec.setOpen(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.openSection, measures.get(0))));
		financialSpec.setHigh(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.highSection, measures.get(1))));
		financialSpec.setLow(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.lowSection, measures.get(2))));
		financialSpec.setClose(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.closeSection, measures.get(3))));
		return financialSpec;
	}

	private static void addAllVisibleMeasures(ArrayList<XmlaMeasure> target, ArrayList<XmlaMeasure> source) {
		int sourceMeasureCount = source.size();
		for (int i = 0; i < sourceMeasureCount; i++) {
			XmlaMeasure measure = source.get(i);
			if (!measure.getIsHidden()) { target.add(measure); }
		}
	}
	private static void addAllHiddenMeasures(ArrayList<XmlaMeasure> target, ArrayList<XmlaMeasure> source) {
		int sourceMeasureCount = source.size();
		for (int i = 0; i < sourceMeasureCount; i++) {
			XmlaMeasure measure = source.get(i);
			if (measure.getIsHidden()) { target.add(measure); }
		}
	}
	/**
	 * Counts measures whose hidden flag is false.
	 */
	private static int getVisibleMeasureCount(ArrayList<XmlaMeasure> measures) {
		int measureCount = measures.size();
		int count = 0;
		for (int i = 0; i < measureCount; i++) {
			XmlaMeasure measure = measures.get(i);
			if (!measure.getIsHidden()) { count++; }
		}
		return count;
	}

	/**
	 * Matches on caption, not unique name (see getXmlaMeasure for that). A measure with a null
	 * caption throws.
	 */
	private static XmlaMeasure getMeasure(ArrayList<XmlaMeasure> measures, String caption) {
		int measureCount = measures.size();
		for (int m = 0; m < measureCount; m++) {
			XmlaMeasure measure = measures.get(m);
			if (measure.getCaption().equals(caption)) return measure;
		}
		return null;
	}
	private static XmlaMeasure getFirstVisibleMeasure(ArrayList<XmlaMeasure> measures) {
    	int measureCount = measures.size();
    	for (int m = 0; m < measureCount; m++) {
    		XmlaMeasure measure = measures.get(m);
    		if (!measure.getIsHidden()) return measure;
    	}
    	return null;
    }
	/**
	 * Returns the first visible non-number field; if every field is hidden or numeric, returns the
	 * first field anyway; null only for an empty list.
	 */
	private static Field getFirstNonNumericColumn(ArrayList<Field> fields) {
		Field labelField = null;
		int fieldCount = fields.size();
		for (int i = 0; i < fieldCount; i++) {
			Field field = fields.get(i);
			if (!field.getIsHidden() && field.getFieldType() != DashboardDataType.NUMBER) {
				labelField = field;
				break;
			}
		}
		if (labelField == null) {
			labelField = fieldCount == 0 ? null : fields.get(0);
		}
		return labelField;
	}
	/**
	 * Prefers the first visible number field not named skipField. If the only visible number field
	 * is skipField, it is still returned, so label and value may share a field. Null when there is
	 * no visible number field.
	 */
	private static Field getFirstNumericColumn(ArrayList<Field> fields, String skipField) {
		Field numField = null;
		Field candidateField = null;
		int fieldCount = fields.size();
		for (int i = 0; i < fieldCount; i++) {
			Field field = fields.get(i);
			if (!field.getIsHidden() && field.getFieldType() == DashboardDataType.NUMBER) {
				candidateField = field;
				if (!field.getFieldName().equals(skipField)) { numField = field; break; }
			}
		}
		return numField == null ? candidateField : numField;
	}
	/**
	 * Exact name match; a dimension field with a null name throws.
	 */
	public static SummarizationDimensionField getDimensionField(ArrayList<SummarizationDimensionField> dimFields,
			String fieldName) {
		int dimCount = dimFields.size();
		for (int i = 0; i < dimCount; i++) {
			SummarizationDimensionField dimField = dimFields.get(i);
			if (dimField.getFieldName().equals(fieldName)) { return dimField; }
		}
		return null;
	}
	// Matches a value field whose name ends the given name after a space, or whose label equals it.
	private static SummarizationValueField getValueField(ArrayList<SummarizationValueField> valueFields,
			ArrayList<Field> fields, String fieldName) {
		int valueCount = valueFields.size();
		for (int i = 0; i < valueCount; i++) {
			SummarizationValueField valueField = valueFields.get(i);
			// With name "Sum of Sales", a value field named "Sales" matches through the suffix "
			// Sales"; a label equal to the whole name also matches.
			if (NativeStringUtility.endsWith(fieldName, " " + valueField.getFieldName()) ||
					fieldName.equals(valueField.getFieldLabel())) { return valueField; }
		}
		return null;
	}

	/**
	 * Returns the first visible field whose name starts or ends with "url";
	 * otherwise the only visible field if there is exactly one, else null.
	 */
	private static Field getUrlColumn(ArrayList<Field> fields)
	{
		int tempNonHiddenCount = 0;
		
		Field tempField = null;
		Field urlField = null;
		String fieldName = null;
		
		for (Field field : fields)
        {
            if (field.getIsHidden())
            {
                continue;
            }

            tempNonHiddenCount++;
            tempField = field;

            fieldName = StringHelper.toLowerCaseInvariant(field.getFieldName());

            // Unlike getUrlColumnIndex, the first matching visible field wins even when several
            // names match.
            if (NativeStringUtility.startsWith(fieldName, "url") || NativeStringUtility.endsWith(fieldName, "url"))
            {
                urlField = field;
                return urlField;
            }
        }

        if (tempNonHiddenCount == 1)
        {
            urlField = tempField;
        }

        return urlField;
	}

	/**
	 * Adds a dimension column spec for each summarization row or column.
	 */
	 private static void addSummarizationFields(String tableName, ArrayList<Field> tableFields, ArrayList<DimensionColumnSpec> outputFields, ArrayList<SummarizationDimensionField> rowsOrColumns)
     {
         int count = rowsOrColumns.size();

         for (int i = 0; i < count; i++)
         {
            
        	 SummarizationDimensionField s = rowsOrColumns.get(i);

             // A summarization field that names no active field still gets a column, with a null
             // field.
             Field field = getField(tableFields, s.getFieldName());

             DimensionColumnSpec column = new DimensionColumnSpec(tableName, field, s);            
             outputFields.add(column);
         }
     }

	 
	 /**
	  * Value counterpart of addSummarizationFields: one measure column per summarization value,
	  * even when the field lookup gives null.
	  */
	 private static void addSummarizationValues(String tableName, ArrayList<Field> tableFields, ArrayList<MeasureColumnSpec> outputFields, ArrayList<SummarizationValueField> rowsOrColumns)
     {
         int count = rowsOrColumns.size();

         for (int i = 0; i < count; i++)
         {
        	 SummarizationValueField s = rowsOrColumns.get(i);

             Field field = getField(tableFields, s.getFieldName());

             MeasureColumnSpec column = new MeasureColumnSpec(tableName, field, s);
             outputFields.add(column);
         }
     }

	 /**
	  * Each XMLA row or column element becomes a dimension column in the given section, in input
	  * order.
	  */
	 private static void addXmlaDimensionElements(String cubeName, ArrayList<DimensionColumnSpec> outputFields, ArrayList<XmlaDimensionElement> rowsOrColumns)
     {
         int count = rowsOrColumns.size();

         for (int i = 0; i < count; i++)
         {
        	 XmlaDimensionElement s = rowsOrColumns.get(i);

             // convert drill down elements into drill down members
             migrateDrillDownElements(s); 
             
             DimensionColumnSpec column = new DimensionColumnSpec(cubeName, s);            
             outputFields.add(column);
         }
     }
	 /**
	  * Appends one member per stored unique name to any members already present, with the caption
	  * derived by getCaptionFromUniqueName. An element without drill-down names is left unchanged.
	  */
	 private static void migrateDrillDownElements(XmlaDimensionElement s)
     {
         if (s.getDrillDownElements() == null || s.getDrillDownElements().size() == 0)
         {
        	 return;
         }

         if (s.getDrillDownMembers() == null)
         {
        	 s.setDrillDownMembers(new ArrayList<XmlaMember>()) ;
         }

         ArrayList<XmlaMember> tmp = s.getDrillDownMembers();
         int count = s.getDrillDownElements().size();

         for (int i = 0; i < count; i++)
         {
        	 String s2 = s.getDrillDownElements().get(i);
             XmlaMember m = new XmlaMember();
             m.setUniqueName(s2);
             m.setCaption(DashboardModelUtils.getCaptionFromUniqueName(s2));
             tmp.add(m);
         }

         s.setDrillDownMembers(tmp);
     }
	
	
    /**
     * Resolves against the request context's data source list, with the built-in fallbacks of
     * getDataSource.
     */
    public static BaseDataSource getDataSource(BaseDataSourceItem dsItem, RequestContext context) {
        ArrayList<BaseDataSource> dataSources = context.getDataSources();
        return getDataSourceFromList(dsItem, dataSources);
    }

	/**
	 * Returns the first widget with this id, or null. A widget with a null id throws.
	 */
	public static Widget getWidgetById(DashboardModel dashboard, String widgetId)
    {
    	 
    	 Iterator<Widget> it=dashboard.getWidgets().iterator();
    	 while (it.hasNext())
         {
    		 Widget w=it.next();
             if (w.getId().equals(widgetId))
             {
                 return w;
             }
         }

         return null;
    }
    
    /**
     * Matches on unique name; measures with a null unique name are skipped, and a null or empty
     * list gives null.
     */
    public static XmlaMeasure getXmlaMeasure(ArrayList<XmlaMeasure> availableMeasures, String measureUniqueName)
    {
        if (availableMeasures == null || availableMeasures.size() == 0)
        {
            return null;
        }

        Iterator<XmlaMeasure> it = availableMeasures.iterator();
        
        while (it.hasNext())
        {
            XmlaMeasure xm = it.next();

            if (xm.getUniqueName() != null && xm.getUniqueName().equals(measureUniqueName))
            {
                return xm;
            }
        }

        return null;
    }
    
    /**
     * Gets the SummarizationValueField from a list by its name
     */
    public static SummarizationValueField getValueField(ArrayList<SummarizationValueField> fields, String name)
    {
        // Exact, case-sensitive name match, unlike the private three-argument getValueField; a
        // field with a null name throws.
        Iterator<SummarizationValueField> it = fields.iterator();
        while (it.hasNext())
        {
        	SummarizationValueField field = it.next();
            if (field.getFieldName().equals(name))
            {
                return field;
            }
        }

        return null;
    }

	
	
	/**
	 * Plain name and value holder for selected filter values.
	 */
	public static FilterValue createFilterValue(String name, Object value)
    {
        FilterValue f = new FilterValue();
        f.setName(name);
        f.setValue(value);
        return f;
    }
	/**
	 * Same as createFilterValue, with the level name the value belongs to.
	 */
	public static FilterValue createHierarchicalFilterValue(String name, Object value, String levelName)
    {
        HierarchicalFilterValue f = new HierarchicalFilterValue();

        f.setName(name);
        f.setValue(value);
        f.setLevelName(levelName);

        return f;
    }
	
	
    
	/**
	 * Creates a new date filter by date's unique name and the selected date rule that acts like a filter
	 */
	public static XmlaDimensionElement createXmlaDateFilter(String dateDimensionUniqueName, String caption, DashboardDateRuleType dateRule)
    {
        XmlaDimensionElement element = new XmlaHierarchy();
        ((XmlaHierarchy)element).setDimensionType(DashboardXmlaDimensionEnumType.DATE);
        element.setUniqueName(dateDimensionUniqueName);
        element.setCaption(caption);

        XmlaDateFilter dateFilter = new XmlaDateFilter();
        dateFilter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
        dateFilter.setRuleType(dateRule);
        
        // The wrapping XmlaFilter only receives the date filter; its unique name, data type and
        // element type are left at their defaults, unlike createDefaultXmlaFilter.
        XmlaFilter xmlaFilter = new XmlaFilter();

        xmlaFilter.setFilter(dateFilter);
        element.setXmlaFilter(xmlaFilter);

        return element;
    }

	/**
	 * Each value becomes a selected FilterValue named with the dimension's unique name, in input
	 * order.
	 */
	public static XmlaDimensionElement createXmlaFilter(String dimensionUniqueName, String caption, ArrayList values)
    {
        XmlaDimensionElement element = new XmlaHierarchy();
        ((XmlaHierarchy)element).setDimensionType(DashboardXmlaDimensionEnumType.REGULAR);
        element.setUniqueName(dimensionUniqueName);
        element.setCaption(caption);

        XmlaRegularFilter regularFilter = new XmlaRegularFilter();
        regularFilter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
        for (int i = 0; i < values.size(); i++)
        {
            regularFilter.getSelectedValues().add(createFilterValue(dimensionUniqueName, (values.get(i))));
        }

        element.setXmlaFilter(new XmlaFilter());
        element.getXmlaFilter().setFilter(regularFilter);

        return element;
    }
    
	public static boolean isEmptyFieldsArray(ArrayList<Field> list)
    {
        return list == null || list.size() == 0;
    }
	
	/**
	 * New list of the values whose hidden flag is false, in input order.
	 */
	public static ArrayList<SummarizationValueField> getVisibleValues(ArrayList<SummarizationValueField> values)
    {
        ArrayList<SummarizationValueField> ret = new ArrayList<SummarizationValueField>();

        Iterator<SummarizationValueField> it = values.iterator();

        while (it.hasNext())
        {
            SummarizationValueField x = it.next();
            if (x.getIsHidden())
            {
                continue;
            }

            ret.add(x);
        }

        return ret;
    }
	
	/**
	 * True as soon as one value is hidden.
	 */
	public static boolean hasHiddenValueFields(ArrayList<SummarizationValueField> values)
    {
        ArrayList<SummarizationValueField> ret = new ArrayList<SummarizationValueField>();

        Iterator<SummarizationValueField> it = values.iterator();

        while (it.hasNext())
        {
            SummarizationValueField x = it.next();
            if (x.getIsHidden())
            {
                return true;
            }
        }

        return false;
    }
	
	/**
	 * getAdhocFieldCount gives either 0 or at least 2, so this requires a summarization with at
	 * least two ad-hoc rows.
	 */
	public static boolean isSummarizedWithAdHocHierarchy(SummarizationSpec summarization)
    {
        return isSummarized(summarization) && getAdhocFieldCount(summarization) > 1;
    }
	
	/**
	 * Requires only a summarization whose first row is a date field; the ad-hoc count is not
	 * checked.
	 */
	public static boolean isSummarizedWithDateAdHocHierarchy(SummarizationSpec summarization)
    {
        return isSummarized(summarization) && summarization.getRows().size() > 0 && (summarization.getRows().get(0) instanceof SummarizationDateField);
    }
	
	/**
	 * Counts only fields that are calculated and have an expression; a null list gives false.
	 */
	public static boolean hasCalculatedFields(ArrayList<Field> fields) {
		if (fields == null) {
			return false;
		}
		Iterator<Field> it = fields.iterator();
		while (it.hasNext()) {
			if (isCalculatedWithExpression(it.next())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Value fields without the calculated flag, in input order.
	 */
	public static ArrayList<SummarizationValueField> getNonCalculatedValueFields(SummarizationSpec localSpec)
    {
        ArrayList<SummarizationValueField> ret = new ArrayList<SummarizationValueField>();

        Iterator<SummarizationValueField> it = localSpec.getValues().iterator();

        while (it.hasNext())
        {
            SummarizationValueField v = it.next();
            if (!v.getIsCalculated())
            {
                ret.add(v);
            }
        }

        return ret;
    }
	
	/**
	 * Any measure with the calculated flag counts, whether or not it has an expression.
	 */
	public static boolean hasPostCalculatedMeasures(XmlaDataSpec xmlaDataSpec)
    {
        boolean hasPostCalculatedMeasures = false;
        Iterator<XmlaMeasure> it = xmlaDataSpec.getMeasures().iterator();

        while (it.hasNext())
        {
            XmlaMeasure m = it.next();
            if (m.getIsCalculated())
            {
                hasPostCalculatedMeasures = true;
                break;
            }
        }

        return hasPostCalculatedMeasures;
    }
	
	/**
	 * A null input is returned as null; otherwise the fields accepted by
	 * isCalculatedWithExpression, in order.
	 */
	public static ArrayList<Field> getCalculatedFields(ArrayList<Field> fields){
		ArrayList<Field> calculatedFields;
		if(fields == null){
			return fields;
		}
		calculatedFields = new ArrayList<Field>();
		Iterator<Field> it = fields.iterator();
		while(it.hasNext()){
			Field f = it.next();
			if(isCalculatedWithExpression(f)){
				calculatedFields.add(f);
			}
		}
		
		return calculatedFields;
	}
	
	/**
	 * A field flagged as calculated but without an expression does not count.
	 */
	public static boolean isCalculatedWithExpression(Field f) {
		if (f.getIsCalculated() && f.getExpression() != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Complement of getCalculatedFields; a calculated field without an expression lands here.
	 */
	public static ArrayList<Field> getNonCalculatedFields(ArrayList<Field> fields){
		ArrayList<Field> nonCalculatedFields;
		if (fields == null) {
			return null;
		}
		nonCalculatedFields = new ArrayList<Field>();
		Iterator<Field> it = fields.iterator();
		while (it.hasNext()) {
			Field f = it.next();
			if (f.getIsCalculated() && f.getExpression() != null) {
				continue;
			}
			else
			{
				nonCalculatedFields.add(f);
			}
		}
		
		return nonCalculatedFields;
	}
	
	/**
	 * Measures that are not calculated with an expression; null in gives null out.
	 */
	public static ArrayList<XmlaMeasure> getNonCalculatedMeasures(ArrayList<XmlaMeasure> measures){
		ArrayList<XmlaMeasure> nonCalculatedMeasures;
		if (measures == null) {
			return measures;
		}
		nonCalculatedMeasures = new ArrayList<XmlaMeasure>();
		Iterator<XmlaMeasure> it = measures.iterator();
		while (it.hasNext()) {
			XmlaMeasure m = it.next();
			if (m.getIsCalculated() && m.getExpression() != null) {
				continue;
			}
			else
			{
				nonCalculatedMeasures.add(m);
			}
		}
		
		return nonCalculatedMeasures;
	}
	
	/**
	 * Measures whose hidden flag is false; null in gives null out.
	 */
	public static ArrayList<XmlaMeasure> getVisibleMeasures(ArrayList<XmlaMeasure> measures) {
		ArrayList<XmlaMeasure> visibleMeasures;
		if (measures == null) {
			return measures;
		}
		visibleMeasures = new ArrayList<XmlaMeasure>();
		Iterator<XmlaMeasure> it = measures.iterator();
		while (it.hasNext()) {
			XmlaMeasure m = it.next();
			if (m.getIsHidden()) {
				continue;
			}
			visibleMeasures.add(m);
		}
		
		return visibleMeasures;
	}
	
	/** 
	 * Constructs a list of dashboardModel.Field objects from a list of custom table schema columns.
	 */
	public static ArrayList<Field> getFieldsFromSchema(ArrayList<TableSchemaColumn> schema){
		
		ArrayList<Field> fields = new ArrayList<Field>();
		TableSchemaColumn column;
		Field field;
		
		Iterator<TableSchemaColumn> it = schema.iterator();
		while(it.hasNext())
		{
			column = it.next();
			field = new Field();
			field.setFieldName(column.getName());
			field.setFieldLabel(column.getLabel());
			field.setFieldType(column.getType());
			// Properties are copied only when the column has them; otherwise the new field keeps
			// its default properties.
			if(column.getProperties() != null){
				field.getProperties().copyValues(column.getProperties().getValuesDictionary());
			}
			
			fields.add(field);
		}
		return fields;
	}
	

	/** 
	 * Returns the non-blended fields referenced by this widget's visualization, blending and bindings,
	 * with calculated fields replaced by the fields they are computed from.
	 */
	public static ArrayList<Field> getReferencedFields(Widget widget)
    {
		TabularDataSpec tabularSpec;
		ArrayList<Field> tabularFields;
		ArrayList<Field> referencedFields;
		ArrayList<Field> outputFields;
		HashSet addedRefs;
		HashSet addedFields;
        VisualizationDataSpec vizSpec = widget.getVisualizationDataSpec();
        DataSpec dataSpec = widget.getDataSpec();
        // Widgets without a tabular data spec or a visualization spec reference no fields.
        if (dataSpec == null || !dataSpec.getIsTabular() || vizSpec == null) {
        	return new ArrayList<Field>();
        }

        tabularSpec = (TabularDataSpec)dataSpec;          
        tabularFields = tabularSpec.getFields();
        
        referencedFields = new ArrayList<Field>();
        addedRefs = new HashSet();
        // Fields are collected from visualization columns and quick filters, then join conditions,
        // then binding sources, and addedRefs keeps each name once across all three.
        addReferencedFieldsInViz(tabularSpec, vizSpec, referencedFields, addedRefs);
        addReferencedFieldsInBlending(tabularSpec, referencedFields, addedRefs);
        addReferencedFieldsInBindings(tabularSpec, referencedFields, addedRefs);
        

        addedFields = new HashSet();
        outputFields = new ArrayList<Field>();
        
        Iterator<Field> it = referencedFields.iterator();
        while(it.hasNext())
        {
        	Field srcField = it.next();
            // ignore blended fields


            if (isBlendedField(srcField))
            {
                continue;
            }        	
        	
            if (srcField.getIsCalculated())
            {
                // A calculated field is replaced by the plain fields its expression reads,
                // following nested calculated fields; addedFields keeps each input once in the
                // output.
                addInputFieldsForCalculated(tabularFields, srcField.getExpression(), outputFields, addedFields, new ArrayList<Field>());
            }
            else
            {
                if (!addedFields.contains(srcField.getFieldName()))
                {
                    addedFields.add(srcField.getFieldName());
                    outputFields.add(srcField);
                }
            }
        }
        return outputFields;
    }

	
	/**
	 * Finds what depends on a field, measure or blended table about to be deleted. Every
	 * expression is parsed first, then a breadth-first walk from the item adds each newly found
	 * dependent once and scans it in turn. The result lists calculated fields, measures, bindings
	 * and tables in discovery order, with plain fields left out. The data spec must be tabular.
	 */
	public static ArrayList getDeletionDependencies(Widget widget, String itemToDelete, DashboardElementType itemType) {
		TabularDataSpec spec = (TabularDataSpec) widget.getDataSpec();

		ArrayList measureColumnsCPList = widget.getVisualizationDataSpec()
				.getAllMeasureColumns();
		ArrayList<MeasureColumnSpec> measureColumns = new ArrayList<MeasureColumnSpec>();

		for (int i = 0; i < measureColumnsCPList.size(); ++i) {
			measureColumns.add((MeasureColumnSpec) measureColumnsCPList.get(i));
		}
		ArrayList<Field> tabularFields = spec.getFields();


		ArrayList<AdditionalTable> additonalTables = spec
				.getAdditionalTables();
		ArrayList<ServiceAdditionalTable> serviceAdditionalTables = spec
				.getServiceAdditionalTables();
		
		ArrayList<Binding> bindings;
		if (spec.getBindings() != null) {
			bindings = spec.getBindings().getBindings();
		} else {
			bindings = new ArrayList<Binding>();
		}

		HashSet deletionDependencies = new HashSet();
		ArrayList deletionDependenciesList = new ArrayList();

		ArrayList itemsToScan = new ArrayList();

		HashMap parsedDependencies = new HashMap();

		int tabularIndex = 0;

		int inputIndex;

		// parsedDependencies maps each field and measure name to the plain fields, calculated
		// fields and measures its expression needs. Items without an expression get empty lists,
		// so later lookups by any field or measure name find an entry.
		while (tabularIndex < tabularFields.size()) {
			ArrayList<Field> ouptutCalculatedFieldsList = new ArrayList<Field>();
			ArrayList<Field> inputFieldList = new ArrayList<Field>();
			inputFieldList.add(tabularFields.get(tabularIndex));

			if (tabularFields.get(tabularIndex).getExpression() != null) {

				ArrayList<Field> outputSimpleFields = getRequiredFieldsForCalculated(
						inputFieldList, tabularFields,
						ouptutCalculatedFieldsList);

				parsedDependencies.put(tabularFields.get(tabularIndex)
						.getFieldName(), new TabularDependencies(
						outputSimpleFields, ouptutCalculatedFieldsList,
						new ArrayList<MeasureColumnSpec>()));
			} else {
				parsedDependencies
						.put(tabularFields.get(tabularIndex).getFieldName(),
								new TabularDependencies(new ArrayList<Field>(),
										new ArrayList<Field>(),
										new ArrayList<MeasureColumnSpec>()));
			}

			++tabularIndex;
		}

		tabularIndex = 0;
		int calcIndex;

		while (tabularIndex < measureColumns.size()) {
			ArrayList<Field> ouptutCalculatedFieldsList = new ArrayList<Field>();

			ArrayList<MeasureColumnSpec> outputMeasureList = new ArrayList<MeasureColumnSpec>();

			ArrayList<MeasureColumnSpec> inputMeasureList = new ArrayList<MeasureColumnSpec>();

			inputMeasureList.add(measureColumns.get(tabularIndex));

			if (measureColumns.get(tabularIndex).getExpression() != null) {

				ArrayList<Field> outputSimpleFields = getRequiredFieldsForMeasure(
						inputMeasureList, tabularFields, measureColumns,
						ouptutCalculatedFieldsList, outputMeasureList);

				parsedDependencies.put(
						measureColumns.get(tabularIndex).getName(),
						new TabularDependencies(outputSimpleFields,
								ouptutCalculatedFieldsList, outputMeasureList));
			} else {
				parsedDependencies.put(
						measureColumns.get(tabularIndex).getName(),
						new TabularDependencies(new ArrayList<Field>(),
								new ArrayList<Field>(),
								new ArrayList<MeasureColumnSpec>()));
			}

			++tabularIndex;
		}

		tabularIndex = 0;

		// Only the first item whose alias or name matches is seeded; an unknown name leaves
		// nothing to scan and the result is empty.
		switch (itemType) {

		case ADDITIONAL_TABLE:
			while (tabularIndex < additonalTables.size()) {
				if (additonalTables.get(tabularIndex).getAlias()
						.equals(itemToDelete)) {

					itemsToScan.add(additonalTables.get(tabularIndex));
					break;
				}
				++tabularIndex;
			}
			break;
		case SERVICE_ADDITIONAL_TABLE:
			while (tabularIndex < serviceAdditionalTables.size()) {
				if (serviceAdditionalTables.get(tabularIndex).getAlias()
						.equals(itemToDelete)) {

					itemsToScan.add(serviceAdditionalTables.get(tabularIndex));
					break;
				}
				++tabularIndex;
			}
			break;
		case FIELD:
			while (tabularIndex < tabularFields.size()) {
				if (tabularFields.get(tabularIndex).getFieldName()
						.equals(itemToDelete)) {

					itemsToScan.add(tabularFields.get(tabularIndex));
					break;
				}
				++tabularIndex;
			}
			break;
		case MEASURE_COLUMN:
			while (tabularIndex < measureColumns.size()) {
				if (measureColumns.get(tabularIndex).getName()
						.equals(itemToDelete)) {
					itemsToScan.add(measureColumns.get(tabularIndex));
					break;
				}
				++tabularIndex;
			}
			break;
		default:
			break;

		}

		tabularIndex = 0;

		// Each pass collects the direct dependents of the current items and keeps only ones not
		// seen before as the next items, so the walk ends even when dependencies form a cycle.
		while (itemsToScan.size() > 0) {

			ArrayList newDependencies = new ArrayList();

			while (tabularIndex < itemsToScan.size()) {
				if (itemsToScan.get(tabularIndex) instanceof AdditionalTable) {
					AdditionalTable table = (AdditionalTable) itemsToScan
							.get(tabularIndex);
					int stackIndex = 0;
					// The field and measure scan runs once per join condition; repeated finds are
					// collapsed by deletionDependencies below.
					while (stackIndex < table.getJoinConditions().size()) {
						inputIndex = 0;
						while (inputIndex < tabularFields.size()) {
							checkAlias(tabularFields.get(inputIndex),
									table.getAlias(),
									tabularFields.get(inputIndex),
									newDependencies, parsedDependencies);
							++inputIndex;
						}
						calcIndex = 0;
						while (calcIndex < measureColumns.size()) {
							checkMeasureAlias(tabularFields,
									measureColumns.get(calcIndex),
									table.getAlias(),
									measureColumns.get(calcIndex),
									newDependencies, parsedDependencies);
							++calcIndex;
						}
						++stackIndex;
					}

				} else if (itemsToScan.get(tabularIndex) instanceof ServiceAdditionalTable) {

					ServiceAdditionalTable serviceAdditionalTable = (ServiceAdditionalTable) itemsToScan
							.get(tabularIndex);

					int stackIndex = 0;
					while (stackIndex < serviceAdditionalTable
							.getDataProcessingTask().getOutputFields().size()) {
						inputIndex = 0;
						while (inputIndex < tabularFields.size()) {
							checkAlias(tabularFields.get(inputIndex),
									serviceAdditionalTable.getAlias(),
									tabularFields.get(inputIndex),
									newDependencies, parsedDependencies);
							++inputIndex;
						}
						calcIndex = 0;
						while (calcIndex < measureColumns.size()) {
							checkMeasureAlias(tabularFields,
									measureColumns.get(calcIndex),
									serviceAdditionalTable.getAlias(),
									measureColumns.get(calcIndex),
									newDependencies, parsedDependencies);
							++calcIndex;
						}
						++stackIndex;
					}

				} else if (itemsToScan.get(tabularIndex) instanceof Field) {
					newDependencies.addAll(getFieldDependents(tabularFields,
							additonalTables, serviceAdditionalTables, bindings,
							parsedDependencies, measureColumns,
							(Field) itemsToScan.get(tabularIndex)));
				} else if (itemsToScan.get(tabularIndex) instanceof MeasureColumnSpec) {
					newDependencies.addAll(getMeasureDependents(tabularFields,
							additonalTables, serviceAdditionalTables, bindings,
							parsedDependencies, measureColumns,
							(MeasureColumnSpec) itemsToScan.get(tabularIndex)));
				}

				++tabularIndex;
			}

			tabularIndex = 0;
			itemsToScan.clear();

			// Items already recorded are not scanned again, which both removes duplicates and ends
			// the walk.
			while (tabularIndex < newDependencies.size()) {
				if (!deletionDependencies.contains(newDependencies
						.get(tabularIndex))) {
					deletionDependencies.add(newDependencies.get(tabularIndex));
					deletionDependenciesList.add(newDependencies
							.get(tabularIndex));
					itemsToScan.add(newDependencies.get(tabularIndex));
				}
				++tabularIndex;
			}

			tabularIndex = 0;
		}

		ArrayList filteredReturnList = new ArrayList();

		// Plain fields are dropped from the result, while calculated fields and every non-field
		// item stay.
		while (tabularIndex < deletionDependenciesList.size()) {
			if (deletionDependenciesList.get(tabularIndex) instanceof Field) {
				if (((Field) deletionDependenciesList.get(tabularIndex))
						.getIsCalculated()) {
					filteredReturnList.add(deletionDependenciesList
							.get(tabularIndex));
				}

			} else {
				filteredReturnList.add(deletionDependenciesList
						.get(tabularIndex));
			}
			++tabularIndex;
		}

		deletionDependenciesList = filteredReturnList;

		return deletionDependenciesList;
	}
	
	/**
	 * A calculated field depends on the table when any plain input in its parsed dependencies has
	 * the alias; a plain field when its own alias matches. A calculated field with several inputs
	 * from the table is added once per input, and the caller removes the repeats.
	 */
	private static void checkAlias(Field field, String alias,
			Object objectToAdd, ArrayList newDependencies,
			HashMap parsedDependencies) {
		if (field.getIsCalculated()) {
			ArrayList<Field> simpleDependencies = ((TabularDependencies) parsedDependencies
					.get(field.getFieldName())).simpleFields;

			int j = 0;

			while (j < simpleDependencies.size()) {
				if (alias.equals(simpleDependencies.get(j).getTableAlias())) {
					newDependencies.add(objectToAdd);
				}
				++j;
			}

		} else if (alias.equals(field.getTableAlias())) {
			newDependencies.add(objectToAdd);
		}

	}
   
    /**
     * A calculated measure is checked through its parsed plain inputs; a plain measure takes the
     * alias of the tabular field with the same name.
     */
    private static void checkMeasureAlias(ArrayList<Field> fieldList, MeasureColumnSpec field, String alias, Object objectToAdd, ArrayList newDependencies, HashMap parsedDependencies) {
        if (field.getIsCalculated()) {
            ArrayList<Field> simpleDependencies = ((TabularDependencies)parsedDependencies.get(field.getName())).simpleFields;
            for (int j = 0; j < simpleDependencies.size(); ++j) {
                if (alias.equals(simpleDependencies.get(j).getTableAlias()))
                    newDependencies.add(objectToAdd);
            }
        } else {
            String measureAlias = findAlias(field, fieldList);
            if (measureAlias != null && alias.equals(measureAlias)) {
                newDependencies.add(objectToAdd);
            }
        }
    }
    
    /**
     * Alias of the first tabular field named like the measure, or null when none matches.
     */
    private static String findAlias(MeasureColumnSpec field, ArrayList<Field> tabularFields) {
        for (int i = 0; i < tabularFields.size(); ++i)
            if (tabularFields.get(i).getFieldName().equals(field.getName()))
                return tabularFields.get(i).getTableAlias();
        return null;
    }

    /**
     * Direct dependents of a measure: fields and measures whose parsed inputs name it, bindings
     * whose source field has its name, blended tables whose join left field matches it, and
     * service tables reading it as an input column. Join and input names are compared after
     * removing brackets.
     */
    private static ArrayList getMeasureDependents(ArrayList<Field> tabularFields, ArrayList<AdditionalTable> additionalTables, ArrayList<ServiceAdditionalTable> serviceAdditionalTables, ArrayList<Binding> bindings, HashMap parsedDependencies, ArrayList<MeasureColumnSpec> measures, MeasureColumnSpec field) {
        ArrayList newDependencies = new ArrayList();

        for (int i = 0; i < tabularFields.size(); ++i) {
            TabularDependencies dependencies = ((TabularDependencies)parsedDependencies.get(tabularFields.get(i).getFieldName()));
            boolean found = false;
            for (int j = 0; j < dependencies.simpleFields.size(); ++j) {
                if (dependencies.simpleFields.get(j).getFieldName().equals(field.getName())) {
                    newDependencies.add(tabularFields.get(i));
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (int j = 0; j < dependencies.calculatedFields.size(); ++j) {
                    if (dependencies.calculatedFields.get(j).getFieldName().equals(field.getName())) {
                        newDependencies.add(tabularFields.get(i));
                        break;
                    }
                }
            }
        }

        for (int i = 0; i < measures.size(); ++i) {
            TabularDependencies dependencies = ((TabularDependencies)parsedDependencies.get(measures.get(i).getName()));
            boolean found = false;
            for (int j = 0; j < dependencies.simpleFields.size(); ++j) {
                if (dependencies.simpleFields.get(j).getFieldName().equals(field.getName())) {
                    newDependencies.add(measures.get(i));
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (int j = 0; j < dependencies.calculatedFields.size(); ++j) {
                    if (dependencies.calculatedFields.get(j).getFieldName().equals(field.getName())) {
                        newDependencies.add(measures.get(i));
                        break;
                    }
                }                
            }
            if (!found) {
                for (int j = 0; j < dependencies.measures.size(); ++j) {
                    if (dependencies.measures.get(j).getName().equals(field.getName())) {
                        newDependencies.add(measures.get(i));
                        break;
                    }
                }                
            }
        }

        // A binding source field with a null name throws on equals.
        for (int i = 0; i < bindings.size(); ++i) {
            if (bindings.get(i).getSource() instanceof FieldBindingSource) {
                String fieldToAdd = ((FieldBindingSource)bindings.get(i).getSource()).getFieldName();
                if (fieldToAdd.equals(field.getName()))
                    newDependencies.add(bindings.get(i));
            }
        }

        // One matching join condition is enough, and a table is added at most once per call.
        for (int i = 0; i < additionalTables.size(); ++i) {
            ArrayList<JoinCondition> joinConditions = additionalTables.get(i).getJoinConditions();
            for (int j = 0; j < joinConditions.size(); ++j) {
                if (DataBlendingModelUtils.removeBrackets(joinConditions.get(j).getLeftFieldName()).equals(field.getName())) {
                    newDependencies.add(additionalTables.get(i));
                    break;
                }
            }
        }

        for (int i = 0; i < serviceAdditionalTables.size(); ++i) {
            ArrayList<DataProcessingInputField> joinConditions = serviceAdditionalTables.get(i).getDataProcessingTask().getInputFields();
            for (int j = 0; j < joinConditions.size(); ++j) {
                if (DataBlendingModelUtils.removeBrackets(joinConditions.get(j).getInputColumnName()).equals(field.getName())) {
                    newDependencies.add(serviceAdditionalTables.get(i));
                    break;
                }
            }
        }

        return newDependencies;
    }

    /**
     * Same search as getMeasureDependents, keyed on the field's name.
     */
    private static ArrayList getFieldDependents(ArrayList<Field> tabularFields, ArrayList<AdditionalTable> additionalTables, ArrayList<ServiceAdditionalTable> serviceAdditionalTables, ArrayList<Binding> bindings, HashMap parsedDependencies, ArrayList<MeasureColumnSpec> measures, Field field) {
        ArrayList newDependencies = new ArrayList();

        for (int i = 0; i < tabularFields.size(); ++i) {
            TabularDependencies dependencies = ((TabularDependencies)parsedDependencies.get(tabularFields.get(i).getFieldName()));
            boolean found = false;
            for (int j = 0; j < dependencies.simpleFields.size(); ++j) {
                if (dependencies.simpleFields.get(j).getFieldName().equals(field.getFieldName())) {
                    newDependencies.add(tabularFields.get(i));
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (int j = 0; j < dependencies.calculatedFields.size(); ++j) {
                    if (dependencies.calculatedFields.get(j).getFieldName().equals(field.getFieldName())) {
                        newDependencies.add(tabularFields.get(i));
                        break;
                    }
                }
            }
        }

        for (int i = 0; i < measures.size(); ++i) {
            TabularDependencies dependencies = ((TabularDependencies)parsedDependencies.get(measures.get(i).getName()));
            boolean found = false;
            for (int j = 0; j < dependencies.simpleFields.size(); ++j) {
                if (dependencies.simpleFields.get(j).getFieldName().equals(field.getFieldName())) {
                    newDependencies.add(measures.get(i));
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (int j = 0; j < dependencies.calculatedFields.size(); ++j) {
                    if (dependencies.calculatedFields.get(j).getFieldName().equals(field.getFieldName())) {
                        newDependencies.add(measures.get(i));
                        break;
                    }
                }                
            }
            if (!found) {
                for (int j = 0; j < dependencies.measures.size(); ++j) {
                    if (dependencies.measures.get(j).getName().equals(field.getFieldName())) {
                        newDependencies.add(measures.get(i));
                        break;
                    }
                }                
            }
        }

        for (int i = 0; i < bindings.size(); ++i) {
            if (bindings.get(i).getSource() instanceof FieldBindingSource) {
                String fieldToAdd = ((FieldBindingSource)bindings.get(i).getSource()).getFieldName();
                if (fieldToAdd.equals(field.getFieldName()))
                    newDependencies.add(bindings.get(i));
            }
        }

        for (int i = 0; i < additionalTables.size(); ++i) {
            ArrayList<JoinCondition> joinConditions = additionalTables.get(i).getJoinConditions();
            for (int j = 0; j < joinConditions.size(); ++j) {
                if (DataBlendingModelUtils.removeBrackets(joinConditions.get(j).getLeftFieldName()).equals(field.getFieldName())) {
                    newDependencies.add(additionalTables.get(i));
                    break;
                }
            }
        }

        for (int i = 0; i < serviceAdditionalTables.size(); ++i) {
            ArrayList<DataProcessingInputField> joinConditions = serviceAdditionalTables.get(i).getDataProcessingTask().getInputFields();
            for (int j = 0; j < joinConditions.size(); ++j) {
                if (DataBlendingModelUtils.removeBrackets(joinConditions.get(j).getInputColumnName()).equals(field.getFieldName())) {
                    newDependencies.add(serviceAdditionalTables.get(i));
                    break;
                }
            }
        }

        return newDependencies;
    }
    
    /**
     * Adds the field behind each visualization column and each tabular column's sort-by field,
     * then every quick filter field.
     */
    private static void addReferencedFieldsInViz(TabularDataSpec tabularSpec, 
                                                 VisualizationDataSpec vizSpec,
                                                 ArrayList<Field> referencedFields,
                                                 HashSet addedRefs) {  
        ArrayList<Field> tabularFields = tabularSpec.getFields();
        ArrayList allColumns = vizSpec.getAllColumns();
        int allColumnCount = allColumns.size();
        for (int c = 0; c < allColumnCount; c++) {
            BaseColumnSpec col = (BaseColumnSpec)allColumns.get(c);
            Field referencedField = getTabularField(tabularFields, col);
            if (referencedField != null)
                addReferencedField(tabularFields, referencedField.getFieldName(), referencedFields, addedRefs);
            
            if (col instanceof TabularColumnSpec) {
                String sortByField = ((TabularColumnSpec)col).getSortByField();
                if (sortByField != null)
                    addReferencedField(tabularFields, sortByField, referencedFields, addedRefs);
            }
        }
        
        if (tabularSpec.getQuickFilters() != null) {
            for (QuickFilter qf : tabularSpec.getQuickFilters()) {
                addReferencedField(tabularFields, qf.getFieldName(), referencedFields, addedRefs);
            }
        }
    }

    /**
     * Tabular columns name their field directly; dimension and measure columns name it through
     * their summarization field.
     */
    private static Field getTabularField(ArrayList<Field> fields, BaseColumnSpec col) {
        String fieldName = null;
        if (col instanceof TabularColumnSpec) 
            fieldName = ((TabularColumnSpec)col).getFieldName();
        else if (col instanceof DimensionColumnSpec) {
            SummarizationDimensionField summarizationField = ((DimensionColumnSpec)col).getSummarizationField();                
            fieldName = summarizationField == null ? null : summarizationField.getFieldName();
        } else if (col instanceof MeasureColumnSpec) {
            SummarizationValueField summarizationField = ((MeasureColumnSpec)col).getSummarizationField();                
            fieldName = summarizationField == null ? null : summarizationField.getFieldName();
        }
        
        return fieldName == null ? null : getField(fields, fieldName);
    }

    /**
     * Names that match no tabular field are ignored, and a name already recorded is skipped.
     */
    private static void addReferencedField(ArrayList<Field> fields, String fieldName, ArrayList<Field> referencedFields, HashSet addedRefs) {
        Field srcField = getField(fields, fieldName);        
        if (srcField != null && !addedRefs.contains(srcField.getFieldName())) 
        {
            referencedFields.add(srcField);      
            addedRefs.add(srcField.getFieldName());
        }                    
    }
    
    /**
     * Blending is needed as soon as the spec has at least one additional table.
     */
    public static boolean isBlendingRequired(TabularDataSpec dataSpec) {
        ArrayList<AdditionalTable> tables = dataSpec.getAdditionalTables();
        return tables != null && tables.size() > 0;
    }
    
    /**
     * Only the left field name of each join condition is looked up among this spec's fields.
     */
    private static void addReferencedFieldsInBlending(TabularDataSpec tabularSpec,                                                  
                                                      ArrayList<Field> referencedFields,
                                                      HashSet addedRefs) {
        ArrayList<Field> tabularFields = tabularSpec.getFields();        
        ArrayList<AdditionalTable> additionalTables = tabularSpec.getAdditionalTables();
        if (additionalTables != null) {
            for (AdditionalTable at : additionalTables) {
                if (at.getJoinConditions() == null)
                    continue;
                
                for (JoinCondition jc : at.getJoinConditions()) {
                    addReferencedField(tabularFields, jc.getLeftFieldName(), referencedFields, addedRefs);                    
                }               
            }
        }        
    }
    
     /**
      * Only bindings whose source is a field contribute.
      */
     private static void addReferencedFieldsInBindings(TabularDataSpec tabularSpec,                                                  
                                                      ArrayList<Field> referencedFields,
                                                      HashSet addedRefs) {
        if (tabularSpec.getBindings() == null || tabularSpec.getBindings().getBindings() == null)    
            return;
            
        ArrayList<Field> tabularFields = tabularSpec.getFields();
        for (Binding b : tabularSpec.getBindings().getBindings()) {
            if (b.getSource() instanceof FieldBindingSource) {                
                addReferencedField(tabularFields, 
                                   ((FieldBindingSource)b.getSource()).getFieldName(), 
                                   referencedFields, 
                                   addedRefs);
            }
        }        
    }
                                                      
    /**
     * Collects the given calculated fields and every calculated field they reach through their
     * expressions, each once, then orders them with
     * CalculatedFieldsTransformation.sortCalculatedFields. Errors reported by the sort are
     * ignored.
     */
    public static ArrayList<Field> sortedCalculationFieldList(ArrayList<Field> requiredCalculatedFields, ArrayList<Field> allFields) {
        ArrayList<Field> outputList = new ArrayList<Field>();
        HashSet outputSet = new HashSet();

        for (Field calculatedField : requiredCalculatedFields) {
            addRequiredCalculatedFields(calculatedField, allFields, outputList, outputSet);
        }    
        
        return CalculatedFieldsTransformation.sortCalculatedFields(outputList, new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError e) {
            }
        });
    }
    
    /**
     * The name is recorded before recursing, so self-references and cycles stop instead of
     * repeating. An expression the parser cannot read gives null and adds no further fields.
     */
    private static void addRequiredCalculatedFields(Field calculatedField, ArrayList<Field> allFields, ArrayList<Field> outputList, HashSet outputSet) {               
        if (outputSet.contains(calculatedField.getFieldName())) {
            return;
        }
        
        outputSet.add(calculatedField.getFieldName());
        outputList.add(calculatedField);
        
        ArrayList<String> referencedNames = ExpressionParser.getReferencedColumns(calculatedField.getExpression(), new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError error) {
                //do nothing
            }
        });
        if (referencedNames == null) {
            return;
        }
        
        for (String name : referencedNames) {                
            Field referencedField = getField(allFields, name);
            if (referencedField != null && referencedField.getIsCalculated()) {
                addRequiredCalculatedFields(referencedField, allFields, outputList, outputSet);
            }
        }
    }
    
    /**
     * Convenience overload that discards the calculated fields met on the way.
     */
    public static ArrayList<Field> getRequiredFieldsForCalculated(ArrayList<Field> calculatedFields, ArrayList<Field> allFields) {
        return getRequiredFieldsForCalculated(calculatedFields, allFields, new ArrayList<Field>());
    }
    
    /**
     * Returns the plain input fields, each once, in first-reached order. Calculated fields met on
     * the way go to outputCalculatedFields, once each time they are reached.
     */
    public static ArrayList<Field> getRequiredFieldsForCalculated(ArrayList<Field> calculatedFields, 
                                                                  ArrayList<Field> allFields, 
                                                                  ArrayList<Field> outputCalculatedFields) {
        
        ArrayList<Field> outputList = new ArrayList<Field>();
        HashSet outputSet = new HashSet();

        for (Field calculatedField : calculatedFields) {
            addInputFieldsForCalculated(allFields, calculatedField.getExpression(), outputList, outputSet, outputCalculatedFields);
        }
        
        return outputList;
    }
    
    /**
     * Measure counterpart of getRequiredFieldsForCalculated; both visited sets are shared across
     * all starting measures.
     */
    private static ArrayList<Field> getRequiredFieldsForMeasure(ArrayList<MeasureColumnSpec> calculatedFields,
                                                                ArrayList<Field> allFields, 
                                                                ArrayList<MeasureColumnSpec> allMeasures,
                                                                ArrayList<Field> outputCalculatedFields, 
                                                                ArrayList<MeasureColumnSpec> outputMeasures) {
        
        ArrayList<Field> outputList = new ArrayList<Field>();
        HashSet outputSet = new HashSet();
        HashSet outputMeasureSet = new HashSet();
        for (MeasureColumnSpec calculatedField : calculatedFields) {
            addInputFieldsForMeasure(allFields, 
                                        allMeasures, 
                                        calculatedField.getExpression(), 
                                        outputList, 
                                        outputSet,
                                        outputMeasureSet,
                                        outputCalculatedFields,
                                        outputMeasures);
        }
        
        return outputList;
    }
    
    /**
     * Matches a reference exactly or as a suffix after a space, so "Sum of Sales" matches a
     * measure named "Sales".
     */
    private static MeasureColumnSpec getMeasureColumnBasedOnReference(ArrayList<MeasureColumnSpec> measures, String referencedColumn) {
        int valueCount = measures.size();
        for (int i = 0; i < valueCount; i++) {
            MeasureColumnSpec measure = measures.get(i);
            if (NativeStringUtility.endsWith(referencedColumn, " " + measure.getName()) || measure.getName().equals(referencedColumn))
                return measure;
        }        
        return null;
    }
    
    /**
     * When a name matches both a field and a measure, the field wins. Calculated fields and
     * calculated measures are expanded recursively and listed each time they are reached; plain
     * fields and plain measures are listed once.
     */
    private static void addInputFieldsForMeasure(ArrayList<Field> fields, 
                                                 ArrayList<MeasureColumnSpec> measures,
                                                 String expression, 
                                                 ArrayList<Field> outputList, 
                                                 HashSet addedFields,
                                                 HashSet addedMeasures,
                                                 ArrayList<Field> outputCalculatedFields, 
                                                 ArrayList<MeasureColumnSpec> outputMeasures) {
        ArrayList<String> referencedNames = ExpressionParser.getReferencedColumns(expression, new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError e) {
                //do nothing 
            }
        });
        if (referencedNames == null) {
            return;
        }
        
        for (String name : referencedNames) {            
            MeasureColumnSpec referencedMeasure = getMeasureColumnBasedOnReference(measures, name);
            Field referencedField = getField(fields, name);
            if (referencedField == null && referencedMeasure == null) {
                continue;
            }
            
            if (referencedField != null && referencedField.getIsCalculated()) {
                outputCalculatedFields.add(referencedField);
                addInputFieldsForMeasure(fields, measures, referencedField.getExpression(), outputList, addedFields, addedMeasures, outputCalculatedFields, outputMeasures);
            } else if (referencedField != null && !addedFields.contains(referencedField.getFieldName())) {                
                outputList.add(referencedField);
                addedFields.add(referencedField.getFieldName());
            } else if (referencedMeasure != null && referencedMeasure.getIsCalculated()) {
                outputMeasures.add(referencedMeasure);
                addInputFieldsForMeasure(fields, measures, referencedMeasure.getExpression(), outputList, addedFields, addedMeasures, outputCalculatedFields, outputMeasures);
            } else if (referencedMeasure != null && !addedMeasures.contains(referencedMeasure.getName())) {
                outputMeasures.add(referencedMeasure);
                addedMeasures.add(referencedMeasure.getName());
            }
        }
    }
    
    /**
     * Calculated references are expanded recursively and listed each time they are reached; plain
     * fields are added once, guarded by addedFields.
     */
    private static void addInputFieldsForCalculated(ArrayList<Field> fields, 
                                                   String expression, 
                                                   ArrayList<Field> outputList, 
                                                   HashSet addedFields,
                                                   ArrayList<Field> outputCalculatedFields) {
        ArrayList<String> referencedNames = ExpressionParser.getReferencedColumns(expression, new DataLayerErrorBlock() {
                @Override
                public void invoke(ReportPlusError e) {
                    //do nothing
                }
            });
        if (referencedNames == null) {
            return;
        }
        
        for (String name : referencedNames) {
            Field referencedField = getField(fields, name);
            if (referencedField == null) {
                continue;
            }
            
            if (referencedField.getIsCalculated()) {                
                outputCalculatedFields.add(referencedField);
                addInputFieldsForCalculated(fields, referencedField.getExpression(), outputList, addedFields, outputCalculatedFields);                
            } else if (!addedFields.contains(referencedField.getFieldName())) {                
                outputList.add(referencedField);
                addedFields.add(referencedField.getFieldName());
            }
        }
    }
    // Builds a dictionary of field name -> field label mapping which can be used for looking up field labels based on their names (and vice-versa).
    // Keys/values which have the same field name and label are omitted from the dictionary.
    public static HashMap buildFieldLabel2NameMapping(ArrayList fields, boolean toName) {

        HashMap dict = new HashMap();

        for (int i = 0; i < fields.size(); i++) {
            Field field = (Field)fields.get(i);
            String fieldDisplayName = getFieldDisplayName(field);

            // With name "rev" and label "Revenue", toName true gives Revenue mapped to rev and
            // false gives rev mapped to Revenue. A later field with the same key overwrites the
            // earlier entry.
            if (fieldDisplayName != null && !fieldDisplayName.equals(field.getFieldName())) {
                String key = toName ? fieldDisplayName : field.getFieldName();
                String value = toName ? field.getFieldName() : fieldDisplayName;

                dict.put(key, value);
            }
        }

        return dict;
    }

    // Sets all fields in the passed array to be visible.
    public static void makeFieldsVisible(ArrayList<Field> fields) {
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            field.setIsHidden(false);
        }
    }

    // Returns the array of all visible fields.
    public static ArrayList<Field> getVisibleFields(ArrayList<Field> fields) {

        if (isEmptyFieldsArray(fields)) {
            return new ArrayList<Field>();
        }

        ArrayList<Field> visibleFields = new ArrayList();
        for (Field field : fields) {
            if (field.getIsHidden()) {
                continue;
            }

            visibleFields.add(field);
        }

        return visibleFields;
    }

    /**
     * Matches a column name against the labels of getAggregationLabel, so "Sum of Sales" finds the
     * SUM value field on Sales.
     */
    public static SummarizationValueField findAggregationForFieldName(ArrayList<SummarizationValueField> valueFieldList, String fieldName) {

        for (SummarizationValueField v : valueFieldList) {
            if (getAggregationLabel(v.getFieldName(), v.getAggregationType()).equals(fieldName)) {
                return v;
            }
        }

        return null;
    }
    
    /**
     * Copies into an untyped list so the client variant can be reused.
     */
    public static DateGlobalFilter getFirstDateGlobalFilter(ArrayList<GlobalFilter> globalFilters) {
        ArrayList list = new ArrayList();
        
        for (int i = 0; i < globalFilters.size(); i++) {
            list.add(globalFilters.get(i));
        }
        
        return getFirstDateGlobalFilterClient(list);
    }

    /**
     * Stores a cell for every row of the column, with the table's formatted text, unless the
     * column already has cells.
     */
    public static void ensureDataColumnCells(DataTable dataTable, int column) {
        DataColumn dataColumn = (DataColumn)dataTable.getDataColumns().get(column);
        // Columns that already have cells are left alone, so repeated calls fill each column once.
        if (dataColumn.cells == null) {
            TableCell[] cells = new TableCell[dataTable.getRowCount()];
            for (int r = 0; r < cells.length; r++) {
                cells[r] = new TableCell(dataTable.getValue(r, column), dataTable.getFormattedValue(r, column));
            }
            dataColumn.cells = cells;
        }
    }
}

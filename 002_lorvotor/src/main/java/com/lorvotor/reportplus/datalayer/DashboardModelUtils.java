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

public class DashboardModelUtils {

    private static DataSource localDataSource;

    public static DataSource getLocalDataSource() {
        return localDataSource;
    }

    private static DataSource csvDataSource;

    public static DataSource getCsvDataSource() {
        return csvDataSource;
    }

    private static DataSource excelDataSource;

    /**
     * The data source instance for the Excel provider.
     */
    public static DataSource getExcelDataSource() {
        return excelDataSource;
    }

    private static DataSource googleSheetDataSource;

    /**
     * The data source instance for Google Sheets provider.
     */
    public static DataSource getGoogleSheetDataSource() {
        return googleSheetDataSource;
    }

    private static DataSource inMemoryDataSource;

    /**
     * The data source instance for In-Memory provider.
     */
    public static DataSource getInMemoryDataSource() {
        return inMemoryDataSource;
    }

    public static BaseDataSource getDataSourceFromList(BaseDataSourceItem dsItem, ArrayList<BaseDataSource> dataSources) {
        return getDataSource(dataSources, dsItem.getDataSourceId());
    }

    public static BaseDataSource getDataSource(ArrayList<BaseDataSource> dataSources, String dsId) {
        if (dsId == null)
            return null;

        // The caller's list is searched first, so a list entry whose id equals a built-in key
        // shadows the built-in source.
        BaseDataSource ds = getDataSourceFromList(dataSources, dsId);
        if (ds != null)
            return ds;

        // Fallback to the shared built-in sources covers only Excel, Google Sheets, CSV and local,
        // checked in this order.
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
     * Returns -1 when there is no match. Every widget needs a non-null id.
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
        String fieldName = field.getFieldName();
        if (isBlendedField(field)) {
            String tableAlias = field.getTableAlias();
            // Skips the alias and one separator character, so the name must begin with the alias
            // plus one character. With alias "t1" and name "t1.Sales", start is 2 + 1 = 3 and the
            // count is 8 - 2 - 1 = 5, leaving "Sales".
            return NativeStringUtility.substring(fieldName, tableAlias.length() + 1, fieldName.length() - tableAlias.length() - 1);
        } else {
            return fieldName;
        }
    }

    /**
     * A field counts as blended exactly when it has a non-empty table alias.
     */
    public static boolean isBlendedField(Field field) {
        return !CPStringUtility.isNullOrEmpty(field.getTableAlias());
    }

    public static Filter createDefaultFilter(Field field) {
        return createDefaultFilterForType(field.getFieldType());

    }

    public static Filter createDefaultFilterForType(DashboardDataType fieldType) {
        Filter filter;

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
            // Every type other than date, date-time, time and number gets a string filter.
            default:
                filter = new StringFilter();
                break;
        }

        // Every default filter starts as ALL_VALUES, whatever its type.
        filter.setFilterType(DashboardFilterEnumType.ALL_VALUES);
        return filter;
    }

    /**
     * Elements with no unique name are skipped. A null name to search for returns null.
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
     * The returned list is new, and each element is built with the Field copy constructor. Adding
     * to or removing from the result does not change the input list.
     */
    public static ArrayList<Field> cloneFieldList(ArrayList<Field> selectedFields) {
        ArrayList<Field> newList = new ArrayList<>();
        for (Field f : selectedFields) {
            newList.add(new Field(f));
        }
        return newList;
    }

    public static ArrayList<XmlaHierarchyLevel> cloneLevelsList(ArrayList<XmlaHierarchyLevel> list) {
        ArrayList<XmlaHierarchyLevel> newList = new ArrayList<>();
        for (XmlaHierarchyLevel e : list) {
            newList.add(new XmlaHierarchyLevel(e));
        }
        return newList;
    }

    public static ArrayList<XmlaAxisMember> cloneAxisMemberList(ArrayList<XmlaAxisMember> list) {
        ArrayList<XmlaAxisMember> newList = new ArrayList<>();
        for (XmlaAxisMember e : list) {
            newList.add((XmlaAxisMember) e.clone());
        }
        return newList;
    }

    public static XmlaFilter createDefaultXmlaFilter(XmlaDimensionElement element) {
        XmlaFilter xmlaFilter = new XmlaFilter();

        // Only DATE dimensions get DATE; all others get STRING1. The inner filter below is chosen
        // from this type.
        xmlaFilter.setDataType((element.getDimensionType() == DashboardXmlaDimensionEnumType.DATE) ? DashboardDataType.DATE : DashboardDataType.STRING1);
        xmlaFilter.setUniqueName(element.getUniqueName());

        // Checked in this order, so an element matching more than one type takes the first match.
        if (element instanceof XmlaSet) {
            xmlaFilter.setElementType(DashboardXmlaElementType.SET);
        } else if (element instanceof XmlaHierarchyLevel) {
            xmlaFilter.setElementType(DashboardXmlaElementType.LEVEL);
        } else if (element instanceof XmlaHierarchy) {
            xmlaFilter.setElementType(DashboardXmlaElementType.HIERARCHY);
        } else {
            xmlaFilter.setElementType(DashboardXmlaElementType.DIMENSION);
        }

        if (xmlaFilter.getDataType() == DashboardDataType.DATE) {
            xmlaFilter.setFilter(new XmlaDateFilter());
        } else {
            xmlaFilter.setFilter(new XmlaRegularFilter());
        }

        xmlaFilter.getFilter().setFilterType(DashboardFilterEnumType.ALL_VALUES);

        return xmlaFilter;

    }

    public static SummarizationDimensionField createSummarizationField(Field field) {
        SummarizationDimensionField sumField;

        switch (field.getFieldType()) {
            case DATE:
            case DATE_TIME: {
                SummarizationDateField dateField = new SummarizationDateField();
                dateField.setFieldName(field.getFieldName());
                // Dates start aggregated by year and times by hour.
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

        if (field.getMetadata() != null) {
            sumField.setDescription(field.getMetadata().getDescription());
        }

        return sumField;

    }

    public static SummarizationValueField createSummarizationValueField(Field field) {
        SummarizationValueField sumField = new SummarizationValueField();
        sumField.setFieldName(field.getFieldName());
        sumField.setFieldLabel(getFieldDisplayName(field, false));
        sumField.setUserCaption(field.getUserCaption());

        // AUTO resolves to SUM for numbers and to COUNT_ROWS for every other type.
        if (field.getDefaultAggregation() != DashboardAggregationType.AUTO) {
            sumField.setAggregationType(field.getDefaultAggregation());
        } else {
            sumField.setAggregationType(field.getFieldType() == DashboardDataType.NUMBER ? DashboardAggregationType.SUM : DashboardAggregationType.COUNT_ROWS);
        }

        if (field.getFieldType() == DashboardDataType.NUMBER) {
            if (field.getMetadata() != null && field.getMetadata().getFormatting() instanceof NumberFormattingSpec) {
                // A new spec object is built for the field, while the metadata object itself is
                // kept as metadata formatting for later merges.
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

    private static BaseDataSource getDataSourceFromList(ArrayList<BaseDataSource> dataSources, String dsId) {
        if (dataSources == null)
            return null;

        int dsCount = dataSources.size();
        for (int i = 0; i < dsCount; i++) {
            BaseDataSource ds = dataSources.get(i);
            // The first match wins. Every entry needs a non-null id.
            if (ds.getId().equals(dsId))
                return ds;

        }

        return null;

    }

    private static DataSource createLocalDataSource() {
        DataSource ds = new DataSource();
        ds.setId(ProviderKeys.localDataKey);
        ds.setProvider(ProviderKeys.localFileProviderKey);
        return ds;

    }

    private static DataSource createCsvDataSource() {
        DataSource ds = new DataSource();
        ds.setId(ProviderKeys.cSVDataSourceKey);
        ds.setProvider(ProviderKeys.cSVProviderKey);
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
        localDataSource = createLocalDataSource();
        csvDataSource = createCsvDataSource();
        excelDataSource = createExcelDataSource();
        googleSheetDataSource = createGoogleSheetDataSource();
        inMemoryDataSource = createInMemoryDataSource();
    }

    /**
     * The outer loop runs over fields, so the first field in list order that matches any name
     * wins, not the first name. Entries in the names list must be Strings. Every field here needs
     * a non-null name.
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
     * Returns null for a null or empty list. Fields with no name are skipped, and a null name
     * matches nothing.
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
     * Keeps filtered fields that have no same-named selected field, so their filters are not lost
     * when the selection changes.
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
     * Same matching as getField, but returns the position, or -1.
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

    public static ArrayList<Field> getActiveFields(TabularDataSpec tabularSpec) {
        return tabularSpec.getIsTransposed() ? tabularSpec.getTransposedFields() : tabularSpec.getFields();

    }

    /**
     * Bindings for the filter are removed, then the new ones are appended at the end. Null
     * bindings are ignored, and the other bindings keep their order.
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

            if (b.getTarget().getGlobalFilterId() == null) {
                newBindings.add(b);
                continue;

            }

            String filterId = b.getTarget().getGlobalFilterId();
            if (filterId == null) {
                newBindings.add(b);
                continue;

            }

            // A null id to exclude removes nothing, since only non-null ids reach this check.
            if (!filterId.equals(gfToExclude)) {
                newBindings.add(b);
            }
        }

        return newBindings;

    }

    /**
     * Includes TIME, unlike isDateOrDateTime.
     */
    public static boolean isDateBasedDataType(DashboardDataType type) {
        return type == DashboardDataType.DATE || type == DashboardDataType.DATE_TIME || type == DashboardDataType.TIME;
    }

    public static boolean isDateOrDateTime(DashboardDataType type) {
        return type == DashboardDataType.DATE || type == DashboardDataType.DATE_TIME;
    }

    public static void applyNewTabularFields(TabularDataSpec dataSpec, ArrayList<Field> newFields) {
        ArrayList<Field> oldFields = dataSpec.getFields();

        ArrayList<Field> newSpecFields = new ArrayList<>();
        int newFieldCount = newFields.size();

        ArrayList addedFields = new ArrayList<>();

        for (int i = 0; i < newFieldCount; i++) {
            Field newField = newFields.get(i);
            Field oldField = getField(oldFields, newField.getFieldName());
            // The old field is kept only when the name matches and the type is unchanged. A type
            // change replaces it with the new field.
            Field toAddField = (oldField == null || oldField.getFieldType() != newField.getFieldType()) ? newField : oldField;

            if (toAddField == oldField) {
                // The kept field keeps its own user settings but takes properties, metadata,
                // default aggregation and label from the new field.
                toAddField.setProperties(newField.getProperties());
                toAddField.setMetadata(newField.getMetadata());
                //Merge the modified formatting (if any) with the new field formatting.
                if(toAddField.getFormatting() != null && newField.getMetadata() != null && newField.getMetadata().getFormatting() != null) {
                    mergeFormattingSpecs(toAddField.getFormatting(), newField.getMetadata().getFormatting());
                }
                if(isDateOrDateTime(toAddField.getFieldType()) && DateTimeFieldSettings.isWeekLevelEnabled(newField)) {
                    //set week level aggregation to true
                    DateTimeFieldSettings.setWeekLevelEnabled(toAddField);
                }

                //do not preserve previous default aggregation
                toAddField.setDefaultAggregation(newField.getDefaultAggregation());
                toAddField.setFieldLabel(newField.getFieldLabel());
            } else {
                // A field new by name starts hidden. A field replaced because its type changed
                // keeps the old hidden flag.
                toAddField.setIsHidden(oldField == null || oldField.getIsHidden());
            }

            newSpecFields.add(toAddField);
            // Names are collected so the second pass can tell which old fields were already
            // carried over.
            addedFields.add(toAddField.getFieldName());
        }

        // keep calculated and blended fields that were not added above
        ArrayList<Field> specFields = dataSpec.getFields();
        int specFieldCount = specFields.size();
        for (int specIndex = 0; specIndex < specFieldCount; specIndex++) {
            Field field = specFields.get(specIndex);
            if (!addedFields.contains(field.getFieldName()) && (field.getIsCalculated() || isBlendedField(field))) {
                newSpecFields.add(field);
            }
        }

        // Replaces the list as a whole; the old list object is not edited.
        dataSpec.setFields(newSpecFields);
    }

    public static void updateFieldLabelsAndFormatting(TabularDataSpec dataSpec, VisualizationDataSpec vizSpec) {
        if (vizSpec == null)
            return;

        // Follows the transposed field list when the spec is transposed, so lookups match what is
        // shown.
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

            // Measures whose field is not among the active fields keep their current label and
            // formatting.
            Field field = fieldName == null ? null : getField(activeFields, fieldName);
            if (field == null){
                continue;
            }

            // The label and metadata formatting are refreshed even when the merge below is
            // skipped.
            svf.setFieldLabel(getFieldDisplayName(field));
            svf.setMetadataFormatting(field.getMetadata() == null ? null : field.getMetadata().getFormatting());

            // No merge when there is no formatting, when the user overrode the defaults, or when
            // there is no metadata formatting to merge.
            if (svf.getFormatting() == null || svf.getFormatting().getOverrideDefaultSettings() || svf.getMetadataFormatting() == null) {
                continue;
            }

            mergeFormattingSpecs(svf.getFormatting(), svf.getMetadataFormatting());
        }
    }

    private static boolean isPostTransformationAvailable(Widget widget, IDataTable dataTable) {
        // Post-transformations need a widget, at least one table row and a non-empty visualization
        // spec.
        if (widget == null || dataTable == null || dataTable.getRowCount() == 0 || (widget.getVisualizationDataSpec() == null) || widget.getVisualizationDataSpec().getIsEmpty()) {
            return false;
        }
        return true;

    }

    /**
     * Returns the number of output dimension columns.
     */
    private static int getNumberOfOutputDimensionColumns(HierarchyVisualizationDataSpec hs) {
        int rowCount = hs.getRows().size();
        // Ad hoc fields are capped at the row count; two or more of them collapse into a single
        // output column. With 3 rows and 2 ad hoc fields the result is 3 + 1 - 2 = 2. With 3 rows
        // and 5 ad hoc fields the cap gives 3, so the result is 1. With 0 or 1 ad hoc fields the
        // row count is returned unchanged.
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

        DimensionColumnSpec rowSpec = (DimensionColumnSpec)hs.getRows().get(0);
        //dimension column should not be of data type Number or String
        DashboardDataType rowSpecType = rowSpec.getType();
        // Only date or time based dimensions qualify, since number and string are rejected.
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

        // The totals row is not historical data. A table of 9 rows with totals counts as 8 and
        // passes.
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

}

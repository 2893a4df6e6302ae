package com.lorvotor.reportplus.dashboardmodel.xml;

import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.SparklineVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SparklineVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationBaseField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationRegularField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularGlobalFilter;

/**
 * Static readers that turn DOM nodes into dashboard model objects. Every reader returns null for a
 * null node, so an absent optional element becomes a null property rather than an error, and
 * repeated elements are appended to the model's lists in document order.
 */
public class DashboardModelDeserialization {

    /**
     * Builds a sparkline data spec from its element. Rows and the single Date are dimension
     * columns; Value items are measure columns.
     */
    private static SparklineVisualizationDataSpec readSparklineVisualizationDataSpecType(org.w3c.dom.Node nav,
                                                                                         Object nsResolver) {
        if (nav == null) return null;

        SparklineVisualizationDataSpec sparklineVisualizationDataSpec = new SparklineVisualizationDataSpec();

        // AdHocFields is nullable when absent, while FormatVersion falls back to 0.
        sparklineVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "AdHocFields", null)));
        sparklineVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));

        org.w3c.dom.NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver,
                "AdHocExpandedElements","AdHocExpandedElement");
        int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
        for (int i = 0; i < adHocExpandedElementsCount; i++) {
            org.w3c.dom.Node nodeNav = adHocExpandedElementsValues.item(i);
            sparklineVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(nodeNav, nsResolver));
        }

        org.w3c.dom.NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows","Row");
        int rowsCount = rowsValues.getLength();
        for (int i = 0; i < rowsCount; i++) {
            org.w3c.dom.Node nodeNav = rowsValues.item(i);
            sparklineVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(nodeNav, nsResolver));
        }
        // Date is a single optional element, so it ends up null when absent.
        sparklineVisualizationDataSpec.setDate(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav,
                nsResolver, "Date"), nsResolver));

        // The wrapper and its items are both named Value, so each Value element inside the Value
        // wrapper becomes one measure column.
        org.w3c.dom.NodeList valueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Value", "Value");
        int valueCount = valueValues.getLength();
        for (int i = 0; i < valueCount; i++) {
            org.w3c.dom.Node nodeNav = valueValues.item(i);
            sparklineVisualizationDataSpec.getValue().add(readMeasureColumnSpecType(nodeNav, nsResolver));
        }

        sparklineVisualizationDataSpec.setIndicatorType(DashboardEnumDeserialization.readIndicatorVisualizationType(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "IndicatorType", null)));

        // NumberOfPeriods falls back to 12 when the element is absent; ShowIndicator falls back to
        // true.
        sparklineVisualizationDataSpec.setNumberOfPeriods(NativeXmlUtility.readInt(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "NumberOfPeriods", null), 12));
        sparklineVisualizationDataSpec.setShowIndicator(NativeXmlUtility.readBool(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "ShowIndicator", null), true));

        return sparklineVisualizationDataSpec;
    }

    /**
     * Builds sparkline settings: display flags, font size, an optional grid Style, per-column
     * styles and the chart type.
     */
    private static SparklineVisualizationSettings readSparklineVisualizationSettingsType(org.w3c.dom.Node nav,
                                                                                         Object nsResolver) {
        if (nav == null) return null;

        SparklineVisualizationSettings sparklineVisualizationSettings = new SparklineVisualizationSettings();

        sparklineVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "VisualizationType", null)));
        sparklineVisualizationSettings.setHideGrandTotals(NativeXmlUtility.readBool(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "HideGrandTotals", null)));
        sparklineVisualizationSettings.setFontSize(DashboardEnumDeserialization.readFontSizeType(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "FontSize", null)));

        // Style is optional; an absent element gives a null style.
        sparklineVisualizationSettings.setStyle(readGridVisualizationStyle(NativeXmlUtility.selectSingleNode(nav,
                nsResolver, "Style"), nsResolver));

        org.w3c.dom.NodeList visualizationColumnsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "VisualizationColumns","VisualizationColumnStyle");
        int visualizationColumnsCount = visualizationColumnsValues.getLength();
        for (int i = 0; i < visualizationColumnsCount; i++) {
            org.w3c.dom.Node nodeNav = visualizationColumnsValues.item(i);
            sparklineVisualizationSettings.getVisualizationColumns().add(readVisualizationColumnStyleType(nodeNav, nsResolver));
        }
        sparklineVisualizationSettings.setChartType(DashboardEnumDeserialization.readChartType(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "ChartType", null)));

        // These three flags carry explicit fallbacks (true, true, false) used when the element is
        // absent; HideGrandTotals above uses the single-argument readBool.
        sparklineVisualizationSettings.setShowLastTwoValues(NativeXmlUtility.readBool(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "ShowLastTwoValues", null), true));
        sparklineVisualizationSettings.setShowDifference(NativeXmlUtility.readBool(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "ShowDifference", null), true));
        sparklineVisualizationSettings.setPositiveIsRed(NativeXmlUtility.readBool(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "PositiveIsRed", null), false));

        return sparklineVisualizationSettings;
    }

    /**
     * String filter: selected values come from a SelectedValues wrapper of FilterValue items, and
     * RuleType and Value are read alongside them.
     */
    private static StringFilter readStringFilterType(org.w3c.dom.Node nav, Object nsResolver) {
        if (nav == null) return null;

        StringFilter stringFilter = new StringFilter();

        stringFilter.setFilterType(DashboardEnumDeserialization.readFilterEnumType(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "FilterType", null)));

        org.w3c.dom.NodeList selectedValuesValues = NativeXmlUtility.selectNodeList(nav, nsResolver,
                "SelectedValues", "FilterValue");
        int selectedValuesCount = selectedValuesValues.getLength();
        for (int i = 0; i < selectedValuesCount; i++) {
            org.w3c.dom.Node nodeNav = selectedValuesValues.item(i);
            stringFilter.getSelectedValues().add(readFilterValueType(nodeNav, nsResolver));
        }
        stringFilter.setRuleType(DashboardEnumDeserialization.readStringRuleType(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "RuleType", null)));
        stringFilter.setValue(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Value", null)));
        return stringFilter;
    }

    /**
     * Picks the concrete field class from the element's xsi:type. The four names must match the
     * schema type names exactly, and any other value ends in a RuntimeException instead of
     * returning a partly filled object.
     */
    private static SummarizationBaseField readSummarizationBaseFieldType(org.w3c.dom.Node nav, Object nsResolver) {
        if (nav == null) return null;

        String instanceType = NativeXmlUtility.getXsiType(nav,nsResolver);

        if (instanceType.equals("SummarizationDateFieldType")) {
            return readSummarizationDateFieldType(nav, nsResolver);
        }
        if (instanceType.equals("SummarizationDimensionFieldType")) {
            return readSummarizationDimensionFieldType(nav, nsResolver);
        }
        if (instanceType.equals("SummarizationRegularFieldType")) {
            return readSummarizationRegularFieldType(nav, nsResolver);
        }
        if (instanceType.equals("SummarizationValueFieldType")) {
            return readSummarizationValueFieldType(nav, nsResolver);
        }
        throw new RuntimeException("Invalid element type: " + instanceType);
    }

    /**
     * Date field reader. It shares FieldName, DrillDownElements, ExpandedItems and SortByField
     * with the regular field and adds the aggregation type and date formatting.
     */
    private static SummarizationDateField readSummarizationDateFieldType(org.w3c.dom.Node nav, Object nsResolver) {
        if (nav == null) return null;

        SummarizationDateField summarizationDateField = new SummarizationDateField();

        summarizationDateField.setFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver,
                "FieldName", null)));
        // DrillDownElements and ExpandedItems are optional string arrays passed through
        // readArrayOfString.
        summarizationDateField.setDrillDownElements(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver,
                "DrillDownElements"), nsResolver));
        summarizationDateField.setExpandedItems(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver,
                "ExpandedItems"), nsResolver));
        summarizationDateField.setSortByField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav,
                nsResolver, "SortByField", null)));
        summarizationDateField.setDateAggregationType(DashboardEnumDeserialization.readDateAggregationType(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "DateAggregationType", null)));

        summarizationDateField.setDateFormatting(readDateFormattingSpecType(NativeXmlUtility.selectSingleNode(nav,
                nsResolver, "DateFormatting"), nsResolver));

        return summarizationDateField;
    }

    /**
     * Narrower dispatcher than readSummarizationBaseFieldType: only date and regular fields are
     * accepted, so a value-field type found under Rows or Columns throws here.
     */
    private static SummarizationDimensionField readSummarizationDimensionFieldType(org.w3c.dom.Node nav,
                                                                                   Object nsResolver) {
        if (nav == null) return null;

        String instanceType = NativeXmlUtility.getXsiType(nav,nsResolver);

        if (instanceType.equals("SummarizationDateFieldType")) {
            return readSummarizationDateFieldType(nav, nsResolver);
        }
        if (instanceType.equals("SummarizationRegularFieldType")) {
            return readSummarizationRegularFieldType(nav, nsResolver);
        }
        throw new RuntimeException("Invalid element type: " + instanceType);
    }

    /**
     * A regular field holds only the four members it shares with the date field.
     */
    private static SummarizationRegularField readSummarizationRegularFieldType(org.w3c.dom.Node nav,
                                                                               Object nsResolver) {
        if (nav == null) return null;

        SummarizationRegularField summarizationRegularField = new SummarizationRegularField();

        summarizationRegularField.setFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldName", null)));
        summarizationRegularField.setDrillDownElements(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DrillDownElements"), nsResolver));
        summarizationRegularField.setExpandedItems(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ExpandedItems"), nsResolver));
        summarizationRegularField.setSortByField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SortByField", null)));

        return summarizationRegularField;
    }

    /**
     * Summarization spec: grand-total flags, nullable AdHocFields, then row, column and value
     * fields and expanded ad hoc elements, each appended in document order.
     */
    private static SummarizationSpec readSummarizationSpecType(org.w3c.dom.Node nav, Object nsResolver) {
        if (nav == null) return null;

        SummarizationSpec summarizationSpec = new SummarizationSpec();

        summarizationSpec.setHideGrandTotalRow(NativeXmlUtility.readBool(
                NativeXmlUtility.evaluateXPath(nav, nsResolver,"HideGrandTotalRow", null)));
        summarizationSpec.setHideGrandTotalCol(NativeXmlUtility.readBool(
                NativeXmlUtility.evaluateXPath(nav, nsResolver, "HideGrandTotalCol", null)));
        // Read as nullable so a missing AdHocFields stays distinguishable from any number.
        summarizationSpec.setAdHocFields(NativeXmlUtility.readIntNullable(
                NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));

        org.w3c.dom.NodeList rowsValues = NativeXmlUtility.selectNodeList(nav,nsResolver, "Rows", "SummarizationField");
        int rowsCount = rowsValues.getLength();
        for (int i = 0; i < rowsCount; i++) {
            org.w3c.dom.Node nodeNav = rowsValues.item(i);
            // Rows and Columns go through the dimension dispatcher because their items share the
            // SummarizationField element name and differ only by xsi:type.
            summarizationSpec.getRows().add(readSummarizationDimensionFieldType(nodeNav, nsResolver));
        }
        org.w3c.dom.NodeList columnsValues = NativeXmlUtility.selectNodeList(nav,nsResolver, "Columns",
                "SummarizationField");
        int columnsCount = columnsValues.getLength();
        for (int i = 0; i < columnsCount; i++) {
            org.w3c.dom.Node nodeNav = columnsValues.item(i);
            summarizationSpec.getColumns().add(readSummarizationDimensionFieldType(nodeNav, nsResolver));
        }
        org.w3c.dom.NodeList valuesValues = NativeXmlUtility.selectNodeList(nav,nsResolver, "Values",
                "SummarizationValueField");
        int valuesCount = valuesValues.getLength();
        for (int i = 0; i < valuesCount; i++) {
            org.w3c.dom.Node nodeNav = valuesValues.item(i);
            // Values have their own element name and are read directly, with no xsi:type check.
            summarizationSpec.getValues().add(readSummarizationValueFieldType(nodeNav, nsResolver));
        }
        org.w3c.dom.NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver,
                "AdHocExpandedElements", "AdHocExpandedElement");
        int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
        for (int i = 0; i < adHocExpandedElementsCount; i++) {
            org.w3c.dom.Node nodeNav = adHocExpandedElementsValues.item(i);
            summarizationSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(nodeNav, nsResolver));
        }

        return summarizationSpec;
    }

    /**
     * Value field reader. Formatting, conditional formatting and filter are child elements, each
     * null when absent.
     */
    private static SummarizationValueField readSummarizationValueFieldType(org.w3c.dom.Node nav, Object nsResolver) {
        if (nav == null) return null;

        SummarizationValueField summarizationValueField = new SummarizationValueField();


        summarizationValueField.setFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldName", null)));
        summarizationValueField.setFieldLabel(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldLabel", null)));
        summarizationValueField.setIsHidden(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsHidden", null)));
        summarizationValueField.setAggregationType(DashboardEnumDeserialization.readAggregationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AggregationType", null)));
        summarizationValueField.setSorting(DashboardEnumDeserialization.readSortingType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Sorting", null)));
        summarizationValueField.setIsCalculated(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsCalculated", null)));
        summarizationValueField.setExpression(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Expression", null)));

        summarizationValueField.setFormatting(readFormattingSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Formatting"), nsResolver));
        summarizationValueField.setConditionalFormatting(readConditionalFormattingSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ConditionalFormatting"), nsResolver));
        summarizationValueField.setFilter(readFilterType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Filter"), nsResolver));

        return summarizationValueField;
    }

    /**
     * Only FieldName is read for a tabular column.
     */
    private static TabularColumnSpec readTabularColumnSpecType(org.w3c.dom.Node nav, Object nsResolver) {
        if (nav == null) return null;

        TabularColumnSpec tabularColumnSpec = new TabularColumnSpec();


        tabularColumnSpec.setFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldName", null)));

        return tabularColumnSpec;
    }

    /**
     * Tabular data spec: data source item, expiration, bindings and the transposed flag, then
     * fields, transposed fields, quick filters, an optional summarization spec and both kinds of
     * additional tables.
     */
    private static TabularDataSpec readTabularDataSpecType(org.w3c.dom.Node nav, Object nsResolver) {
        if (nav == null) return null;

        TabularDataSpec tabularDataSpec = new TabularDataSpec();


        tabularDataSpec.setDataSourceItem(readBaseDataSourceItemType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSourceItem"), nsResolver));
        // Expiration falls back to 1440 when the element is missing.
        tabularDataSpec.setExpiration(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Expiration", null), 1440));
        tabularDataSpec.setBindings(readDataSpecBindingsType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Bindings"), nsResolver));
        tabularDataSpec.setIsTransposed(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsTransposed", null)));

        org.w3c.dom.NodeList fieldsValues = NativeXmlUtility.selectNodeList(nav,nsResolver, "Fields", "Field");
        int fieldsCount = fieldsValues.getLength();
        for (int i = 0; i < fieldsCount; i++) {
            org.w3c.dom.Node nodeNav = fieldsValues.item(i);
            tabularDataSpec.getFields().add(readFieldType(nodeNav, nsResolver));
        }
        // Transposed fields use the same Field item name and reader as Fields but are kept in a
        // separate list.
        org.w3c.dom.NodeList transposedFieldsValues = NativeXmlUtility.selectNodeList(nav,nsResolver, "TransposedFields", "Field");
        int transposedFieldsCount = transposedFieldsValues.getLength();
        for (int i = 0; i < transposedFieldsCount; i++) {
            org.w3c.dom.Node nodeNav = transposedFieldsValues.item(i);
            tabularDataSpec.getTransposedFields().add(readFieldType(nodeNav, nsResolver));
        }
        org.w3c.dom.NodeList quickFiltersValues = NativeXmlUtility.selectNodeList(nav,nsResolver, "QuickFilters", "QuickFilter");
        int quickFiltersCount = quickFiltersValues.getLength();
        for (int i = 0; i < quickFiltersCount; i++) {
            org.w3c.dom.Node nodeNav = quickFiltersValues.item(i);
            tabularDataSpec.getQuickFilters().add(readQuickFilterType(nodeNav, nsResolver));
        }

        // A missing SummarizationSpec element leaves the property null rather than holding an
        // empty spec.
        tabularDataSpec.setSummarizationSpec(readSummarizationSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "SummarizationSpec"), nsResolver));
        // Read with a null item name, unlike the wrapped Fields/Field pairs above, so
        // AdditionalTable elements are selected without a wrapper pair.
        org.w3c.dom.NodeList additionalTableValues = NativeXmlUtility.selectNodeList(nav,nsResolver, "AdditionalTable", null);
        int additionalTableCount = additionalTableValues.getLength();
        for (int i = 0; i < additionalTableCount; i++) {
            org.w3c.dom.Node nodeNav = additionalTableValues.item(i);
            tabularDataSpec.getAdditionalTables().add(readAdditionalTableType(nodeNav, nsResolver));
        }
        // Same null item name as AdditionalTable; these go to a separate list through their own
        // reader.
        org.w3c.dom.NodeList serviceAdditionalTableValues = NativeXmlUtility.selectNodeList(nav,nsResolver, "ServiceAdditionalTable", null);
        int serviceAdditionalTableCount = serviceAdditionalTableValues.getLength();
        for (int i = 0; i < serviceAdditionalTableCount; i++) {
            org.w3c.dom.Node nodeNav = serviceAdditionalTableValues.item(i);
            tabularDataSpec.getServiceAdditionalTables().add(readServiceAdditionalTableType(nodeNav, nsResolver));
        }

        return tabularDataSpec;
    }

    /**
     * Global filter reader: identity and selection flags, selected items, a nested tabular data
     * spec and the selected field name.
     */
    private static TabularGlobalFilter readTabularGlobalFilterType(org.w3c.dom.Node nav, Object nsResolver) {
        if (nav == null) return null;

        TabularGlobalFilter tabularGlobalFilter = new TabularGlobalFilter();


        tabularGlobalFilter.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
        tabularGlobalFilter.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
        tabularGlobalFilter.setIsDynamic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsDynamic", null)));
        tabularGlobalFilter.setAllowMultipleSelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowMultipleSelection", null)));
        tabularGlobalFilter.setAllowEmptySelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowEmptySelection", null)));
        // SortByLabel falls back to true when absent, unlike the other flags here, which use the
        // single-argument readBool.
        tabularGlobalFilter.setSortByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SortByLabel", null), true));

        // SelectedItem elements are also selected with a null item name, with no wrapper pair.
        org.w3c.dom.NodeList selectedItemValues = NativeXmlUtility.selectNodeList(nav,nsResolver, "SelectedItem", null);
        int selectedItemCount = selectedItemValues.getLength();
        for (int i = 0; i < selectedItemCount; i++) {
            org.w3c.dom.Node nodeNav = selectedItemValues.item(i);
            tabularGlobalFilter.getSelectedItems().add(readGlobalFilterSelectedItemType(nodeNav, nsResolver));
        }

        // The nested data spec reuses the tabular reader, so a missing DataSpec element leaves the
        // property null.
        tabularGlobalFilter.setDataSpec(readTabularDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSpec"), nsResolver));
        tabularGlobalFilter.setSelectedFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SelectedFieldName", null)));

        return tabularGlobalFilter;
    }

}

package com.lorvotor.reportplus.dashboardmodel.xml;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.HierarchicalGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.HierarchyVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.IndicatorBaseVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.IndicatorTargetVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.IndicatorTargetVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.IndicatorVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.IndicatorVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.JoinCondition;
import com.lorvotor.reportplus.dashboardmodel.LabelsVisualizationDataSpec;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DashboardModelDeserialization {
    /**
     * Builds a HierarchicalGlobalFilter from its XML element. A null node yields null, so a
     * missing optional element reads as an absent filter instead of an empty one.
     */
    private static HierarchicalGlobalFilter readHierarchicalGlobalFilterType(Node nav, Object nsResolver) {
        if (nav == null) return null;
        HierarchicalGlobalFilter hierarchicalGlobalFilter = new HierarchicalGlobalFilter();
        hierarchicalGlobalFilter.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
        hierarchicalGlobalFilter.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
        hierarchicalGlobalFilter.setIsDynamic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsDynamic", null)));
        hierarchicalGlobalFilter.setAllowMultipleSelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowMultipleSelection", null)));
        hierarchicalGlobalFilter.setAllowEmptySelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowEmptySelection", null)));
        // SortByLabel is the only flag here read with the two-argument readBool and a true
        // argument. The other three flags use the one-argument form.
        hierarchicalGlobalFilter.setSortByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SortByLabel", null), true));
        {
            // The null second argument means SelectedItem elements are read as direct children of
            // the filter element, with no wrapper element. The Rows/Row lists elsewhere have one.
            // Items are appended in document order, and none present leaves the list as it was.
            NodeList selectedItemValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedItem", null);
            int selectedItemCount = selectedItemValues.getLength();
            for (int i = 0; i < selectedItemCount; i++) {
                Node nodeNav = selectedItemValues.item(i);
                hierarchicalGlobalFilter.getSelectedItems().add(readGlobalFilterSelectedItemType(nodeNav, nsResolver));
            }
        }
        // A missing DataSpec child gives null from selectSingleNode, which the reader passes
        // through as a null data spec.
        hierarchicalGlobalFilter.setDataSpec(readTabularDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSpec"), nsResolver));
        hierarchicalGlobalFilter.setSelectedFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SelectedFieldName", null)));
        return hierarchicalGlobalFilter;
    }


    private static HierarchyVisualizationDataSpec readHierarchyVisualizationDataSpecType(Node nav, Object nsResolver) {
        if (nav == null) return null;
        String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
        // The xsi:type attribute picks the concrete reader, and names must match exactly. Any type
        // not listed here ends in the RuntimeException below rather than a partial object. A new
        // data spec subtype that may appear under this element needs its own branch.
        if (instanceType.equals("BubbleVisualizationDataSpecType")) {
            return readBubbleVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("CategoryVisualizationDataSpecType")) {
            return readCategoryVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("ChoroplethMapVisualizationDataSpecType")) {
            return readChoroplethMapVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("CompositeChartVisualizationDataSpecType")) {
            return readCompositeChartVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("FinancialVisualizationDataSpecType")) {
            return readFinancialVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("IndicatorBaseVisualizationDataSpecType")) {
            return readIndicatorBaseVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("IndicatorTargetVisualizationDataSpecType")) {
            return readIndicatorTargetVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("IndicatorVisualizationDataSpecType")) {
            return readIndicatorVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("LabelsVisualizationDataSpecType")) {
            return readLabelsVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("LinearGaugeVisualizationDataSpecType")) {
            return readLinearGaugeVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("PivotVisualizationDataSpecType")) {
            return readPivotVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("ScatterVisualizationDataSpecType")) {
            return readScatterVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("SingleValueCategoryVisualizationDataSpecType")) {
            return readSingleValueCategoryVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("SingleValueLabelsVisualizationDataSpecType")) {
            return readSingleValueLabelsVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("SparklineVisualizationDataSpecType")) {
            return readSparklineVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("TimeSeriesVisualizationDataSpecType")) {
            return readTimeSeriesVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("TreeMapVisualizationDataSpecType")) {
            return readTreeMapVisualizationDataSpecType(nav, nsResolver);
        }
        else {
            // The message carries the unrecognised type name so a bad document can be traced.
            // Nothing is skipped or defaulted.
            throw new RuntimeException("Invalid element type: " + instanceType);
        }
    }


    /**
     * The four indicator data spec readers repeat the same base fields: AdHocFields,
     * FormatVersion, the ad hoc expanded elements, rows, date and values. Change them together.
     */
    private static IndicatorBaseVisualizationDataSpec readIndicatorBaseVisualizationDataSpecType(Node nav, Object nsResolver) {
        if (nav == null) return null;
        IndicatorBaseVisualizationDataSpec indicatorBaseVisualizationDataSpec = new IndicatorBaseVisualizationDataSpec();
        // AdHocFields is read as a nullable int, so an absent element stays null. FormatVersion
        // below falls back to 0.
        indicatorBaseVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
        indicatorBaseVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
        {
            // Lists use a wrapper element with repeated children, e.g.
            // AdHocExpandedElements/AdHocExpandedElement. Entries are appended to the collection
            // the getter returns, in document order.
            NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
            int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
            for (int i = 0; i < adHocExpandedElementsCount; i++) {
                Node nodeNav = adHocExpandedElementsValues.item(i);
                indicatorBaseVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(nodeNav, nsResolver));
            }
        }
        {
            NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "Row");
            int rowsCount = rowsValues.getLength();
            for (int i = 0; i < rowsCount; i++) {
                Node nodeNav = rowsValues.item(i);
                indicatorBaseVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(nodeNav, nsResolver));
            }
        }
        // Date is a single optional child. When it is absent the date column is null rather than
        // an empty spec.
        indicatorBaseVisualizationDataSpec.setDate(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Date"), nsResolver));
        {
            // The wrapper and its children are both named Value, so this reads Value/Value
            // elements.
            NodeList valueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Value", "Value");
            int valueCount = valueValues.getLength();
            for (int i = 0; i < valueCount; i++) {
                Node nodeNav = valueValues.item(i);
                indicatorBaseVisualizationDataSpec.getValue().add(readMeasureColumnSpecType(nodeNav, nsResolver));
            }
        }
        return indicatorBaseVisualizationDataSpec;
    }


    private static IndicatorTargetVisualizationDataSpec readIndicatorTargetVisualizationDataSpecType(Node nav, Object nsResolver) {
        if (nav == null) return null;
        IndicatorTargetVisualizationDataSpec indicatorTargetVisualizationDataSpec = new IndicatorTargetVisualizationDataSpec();
        indicatorTargetVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
        indicatorTargetVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
        {
            NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
            int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
            for (int i = 0; i < adHocExpandedElementsCount; i++) {
                Node nodeNav = adHocExpandedElementsValues.item(i);
                indicatorTargetVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(nodeNav, nsResolver));
            }
        }
        {
            NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "Row");
            int rowsCount = rowsValues.getLength();
            for (int i = 0; i < rowsCount; i++) {
                Node nodeNav = rowsValues.item(i);
                indicatorTargetVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(nodeNav, nsResolver));
            }
        }
        indicatorTargetVisualizationDataSpec.setDate(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Date"), nsResolver));
        {
            NodeList valueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Value", "Value");
            int valueCount = valueValues.getLength();
            for (int i = 0; i < valueCount; i++) {
                Node nodeNav = valueValues.item(i);
                indicatorTargetVisualizationDataSpec.getValue().add(readMeasureColumnSpecType(nodeNav, nsResolver));
            }
        }
        {
            // Target entries are also stored as Value children, under a Target wrapper, and read
            // with the same measure reader as the values.
            NodeList targetValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Target", "Value");
            int targetCount = targetValues.getLength();
            for (int i = 0; i < targetCount; i++) {
                Node nodeNav = targetValues.item(i);
                indicatorTargetVisualizationDataSpec.getTarget().add(readMeasureColumnSpecType(nodeNav, nsResolver));
            }
        }
        // DateFilterType is mapped to its enum by DashboardEnumDeserialization, and
        // CustomDateRange is left null when the element is absent.
        indicatorTargetVisualizationDataSpec.setDateFilterType(DashboardEnumDeserialization.readIndicatorTargetDateFilterType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateFilterType", null)));
        indicatorTargetVisualizationDataSpec.setCustomDateRange(readDateRangeType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "CustomDateRange"), nsResolver));
        return indicatorTargetVisualizationDataSpec;
    }


    /**
     * This has the same fields and reading rules as readIndicatorVisualizationSettingsType.
     * IncludeToday is read with true passed to readBool, while PositiveIsRed uses the one-argument
     * form.
     */
    private static IndicatorTargetVisualizationSettings readIndicatorTargetVisualizationSettingsType(Node nav, Object nsResolver) {
        if (nav == null) return null;
        IndicatorTargetVisualizationSettings indicatorTargetVisualizationSettings = new IndicatorTargetVisualizationSettings();
        indicatorTargetVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
        indicatorTargetVisualizationSettings.setDifferenceMode(DashboardEnumDeserialization.readIndicatorDifferenceMode(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DifferenceMode", null)));
        indicatorTargetVisualizationSettings.setPositiveIsRed(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "PositiveIsRed", null)));
        indicatorTargetVisualizationSettings.setIncludeToday(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IncludeToday", null), true));
        return indicatorTargetVisualizationSettings;
    }


    private static IndicatorVisualizationDataSpec readIndicatorVisualizationDataSpecType(Node nav, Object nsResolver) {
        if (nav == null) return null;
        IndicatorVisualizationDataSpec indicatorVisualizationDataSpec = new IndicatorVisualizationDataSpec();
        indicatorVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
        indicatorVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
        {
            NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
            int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
            for (int i = 0; i < adHocExpandedElementsCount; i++) {
                Node nodeNav = adHocExpandedElementsValues.item(i);
                indicatorVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(nodeNav, nsResolver));
            }
        }
        {
            NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "Row");
            int rowsCount = rowsValues.getLength();
            for (int i = 0; i < rowsCount; i++) {
                Node nodeNav = rowsValues.item(i);
                indicatorVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(nodeNav, nsResolver));
            }
        }
        indicatorVisualizationDataSpec.setDate(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Date"), nsResolver));
        {
            NodeList valueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Value", "Value");
            int valueCount = valueValues.getLength();
            for (int i = 0; i < valueCount; i++) {
                Node nodeNav = valueValues.item(i);
                indicatorVisualizationDataSpec.getValue().add(readMeasureColumnSpecType(nodeNav, nsResolver));
            }
        }
        // IndicatorType is the only field that sets this spec apart from the base indicator spec.
        // It is mapped through DashboardEnumDeserialization.
        indicatorVisualizationDataSpec.setIndicatorType(DashboardEnumDeserialization.readIndicatorVisualizationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IndicatorType", null)));
        return indicatorVisualizationDataSpec;
    }


    /**
     * The same shape as the target settings reader. A null node yields null.
     */
    private static IndicatorVisualizationSettings readIndicatorVisualizationSettingsType(Node nav, Object nsResolver) {
        if (nav == null) return null;
        IndicatorVisualizationSettings indicatorVisualizationSettings = new IndicatorVisualizationSettings();
        indicatorVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
        indicatorVisualizationSettings.setDifferenceMode(DashboardEnumDeserialization.readIndicatorDifferenceMode(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DifferenceMode", null)));
        indicatorVisualizationSettings.setPositiveIsRed(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "PositiveIsRed", null)));
        indicatorVisualizationSettings.setIncludeToday(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IncludeToday", null), true));
        return indicatorVisualizationSettings;
    }


    /**
     * Reads the two field names of a join condition. Either may come back as whatever readString
     * gives for a missing element, and no pairing check is made here.
     */
    private static JoinCondition readJoinConditionType(Node nav, Object nsResolver) {
        if (nav == null) return null;
        JoinCondition joinCondition = new JoinCondition();
        joinCondition.setLeftFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LeftFieldName", null)));
        joinCondition.setRightFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RightFieldName", null)));
        return joinCondition;
    }


    private static LabelsVisualizationDataSpec readLabelsVisualizationDataSpecType(Node nav, Object nsResolver) {
        if (nav == null) return null;
        String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
        // This list matches the one in readHierarchyVisualizationDataSpecType except that it has
        // no PivotVisualizationDataSpecType branch. A pivot spec found where a labels spec is
        // expected therefore throws. Keep the two lists in step when adding subtypes.
        if (instanceType.equals("BubbleVisualizationDataSpecType")) {
            return readBubbleVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("CategoryVisualizationDataSpecType")) {
            return readCategoryVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("ChoroplethMapVisualizationDataSpecType")) {
            return readChoroplethMapVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("CompositeChartVisualizationDataSpecType")) {
            return readCompositeChartVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("FinancialVisualizationDataSpecType")) {
            return readFinancialVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("IndicatorBaseVisualizationDataSpecType")) {
            return readIndicatorBaseVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("IndicatorTargetVisualizationDataSpecType")) {
            return readIndicatorTargetVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("IndicatorVisualizationDataSpecType")) {
            return readIndicatorVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("LinearGaugeVisualizationDataSpecType")) {
            return readLinearGaugeVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("ScatterVisualizationDataSpecType")) {
            return readScatterVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("SingleValueCategoryVisualizationDataSpecType")) {
            return readSingleValueCategoryVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("SingleValueLabelsVisualizationDataSpecType")) {
            return readSingleValueLabelsVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("SparklineVisualizationDataSpecType")) {
            return readSparklineVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("TimeSeriesVisualizationDataSpecType")) {
            return readTimeSeriesVisualizationDataSpecType(nav, nsResolver);
        }
        else if (instanceType.equals("TreeMapVisualizationDataSpecType")) {
            return readTreeMapVisualizationDataSpecType(nav, nsResolver);
        }
        else {
            // An unknown or unsupported xsi:type stops deserialization here.
            throw new RuntimeException("Invalid element type: " + instanceType);
        }
    }


}

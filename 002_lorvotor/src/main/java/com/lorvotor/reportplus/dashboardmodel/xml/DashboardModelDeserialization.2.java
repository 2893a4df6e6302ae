package com.lorvotor.reportplus.dashboardmodel.xml;
import com.lorvotor.reportplus.dashboardmodel.Binding;
import com.lorvotor.reportplus.dashboardmodel.Bound;
import com.lorvotor.reportplus.dashboardmodel.BubbleVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.CategoryVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ChartVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.ChoroplethMapVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ChoroplethMapVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.CompositeChartVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Readers that turn XML nodes into dashboard model objects.
 */
public class DashboardModelDeserialization
{
    /**
     * Binding: Source and Target are child elements with their own readers, while Operator is a
     * text value mapped through the enum reader. If the Source or Target element is missing, that
     * reader gets a null node and returns null, so the binding keeps a null end.
     */
    private static Binding readBindingType(Node nav, Object nsResolver)
    {
        if (nav == null)
        {
            return null;
        }
        else
        {
            Binding binding = new Binding();
            // Every lookup here is an XPath query relative to nav, so the setter calls can be
            // reordered without changing what each one reads.
            binding.setSource(readBindingSourceType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Source"), nsResolver));
            binding.setOperator(DashboardEnumDeserialization.readGlobalFilterBindingOperatorType(
                NativeXmlUtility.evaluateXPath(nav, nsResolver, "Operator", null)));
            binding.setTarget(readBindingTargetType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Target"), nsResolver));
            return binding;
        }
    }

    /**
     * Bound: ValueType goes through the enum reader, and Value goes through the nullable double
     * reader. That lets a bound without a Value element stay distinct from one whose value is 0.
     */
    private static Bound readBoundType(Node nav, Object nsResolver)
    {
        if (nav == null)
        {
            return null;
        }
        else
        {
            Bound bound = new Bound();
            bound.setValueType(DashboardEnumDeserialization.readBoundValueType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ValueType", null)));
            bound.setValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Value", null)));
            return bound;
        }
    }

    /**
     * Bubble data spec: rows and a single Category are dimensions, while XAxis, YAxis and Radius
     * are separate measure lists. Returns null for a null node, so a missing element in the parent
     * yields a null property rather than an empty spec.
     */
    private static BubbleVisualizationDataSpec readBubbleVisualizationDataSpecType(Node nav, Object nsResolver)
    {
        if (nav == null)
        {
            return null;
        }
        else
        {
            BubbleVisualizationDataSpec bubbleVisualizationDataSpec = new BubbleVisualizationDataSpec();
            // AdHocFields uses the nullable reader, so an absent element is kept apart from an
            // explicit number.
            bubbleVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
            // FormatVersion uses the plain int reader with 0 as its second argument, unlike the
            // nullable reader used just above. The other data-spec readers here read it the same
            // way.
            bubbleVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
            // The list query takes the container name and then the item name. Here that selects
            // each AdHocExpandedElement under AdHocExpandedElements.
            NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
            // The count is taken once before the loop. Items are appended in document order onto
            // the list the fresh spec already holds, so with three Row children, getRows() ends
            // with those three in order.
            int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
            for (int i = 0; i < adHocExpandedElementsCount; i++)
            {
                Node node = adHocExpandedElementsValues.item(i);
                bubbleVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(node, nsResolver));
            }
            NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "Row");
            int rowsCount = rowsValues.getLength();
            for (int i = 0; i < rowsCount; i++)
            {
                Node node = rowsValues.item(i);
                bubbleVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(node, nsResolver));
            }
            // Category is a single dimension read from its own element. It is not taken from the
            // Rows list, and it stays null when the element is absent.
            bubbleVisualizationDataSpec.setCategory(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Category"), nsResolver));
            // XAxis, YAxis and Radius all hold Value children. Each is a separate container query,
            // so a Value under one axis never lands in another axis list.
            NodeList xAxisValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "XAxis", "Value");
            int xAxisCount = xAxisValues.getLength();
            for (int i = 0; i < xAxisCount; i++)
            {
                Node node = xAxisValues.item(i);
                bubbleVisualizationDataSpec.getXAxis().add(readMeasureColumnSpecType(node, nsResolver));
            }
            NodeList yAxisValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "YAxis", "Value");
            int yAxisCount = yAxisValues.getLength();
            for (int i = 0; i < yAxisCount; i++)
            {
                Node node = yAxisValues.item(i);
                bubbleVisualizationDataSpec.getYAxis().add(readMeasureColumnSpecType(node, nsResolver));
            }
            NodeList radiusValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Radius", "Value");
            int radiusCount = radiusValues.getLength();
            for (int i = 0; i < radiusCount; i++)
            {
                Node node = radiusValues.item(i);
                bubbleVisualizationDataSpec.getRadius().add(readMeasureColumnSpecType(node, nsResolver));
            }
            return bubbleVisualizationDataSpec;
        }
    }

    /**
     * Category data spec: same layout as the bubble spec, but with one Values measure list in
     * place of the three axis lists.
     */
    private static CategoryVisualizationDataSpec readCategoryVisualizationDataSpecType(Node nav, Object nsResolver)
    {
        if (nav == null)
        {
            return null;
        }
        else
        {
            CategoryVisualizationDataSpec categoryVisualizationDataSpec = new CategoryVisualizationDataSpec();
            categoryVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
            categoryVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
            NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
            int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
            for (int i = 0; i < adHocExpandedElementsCount; i++)
            {
                Node node = adHocExpandedElementsValues.item(i);
                categoryVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(node, nsResolver));
            }
            NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "Row");
            int rowsCount = rowsValues.getLength();
            for (int i = 0; i < rowsCount; i++)
            {
                Node node = rowsValues.item(i);
                categoryVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(node, nsResolver));
            }
            categoryVisualizationDataSpec.setCategory(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Category"), nsResolver));
            NodeList valuesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Values", "Value");
            int valuesCount = valuesValues.getLength();
            for (int i = 0; i < valuesCount; i++)
            {
                Node node = valuesValues.item(i);
                categoryVisualizationDataSpec.getValues().add(readMeasureColumnSpecType(node, nsResolver));
            }
            return categoryVisualizationDataSpec;
        }
    }

    /**
     * Chart settings: one flat read of every property. Absent child elements give null objects or
     * arrays through the null-node checks in the nested readers.
     */
    private static ChartVisualizationSettings readChartVisualizationSettingsType(Node nav, Object nsResolver)
    {
        if (nav == null)
        {
            return null;
        }
        else
        {
            ChartVisualizationSettings chartVisualizationSettings = new ChartVisualizationSettings();
            chartVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
            chartVisualizationSettings.setChartType(DashboardEnumDeserialization.readChartType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ChartType", null)));
            // The one-argument boolean reads differ from the calls that pass an explicit true or
            // false. ShowLegends and ShowTotalsInTooltip pass true, and CompositeChartTypesSwapped
            // and UseCompactLabels pass false.
            chartVisualizationSettings.setAllSeries(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllSeries", null)));
            chartVisualizationSettings.setShowLegends(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowLegends", null), true));
            chartVisualizationSettings.setTrendlineType(DashboardEnumDeserialization.readTrendlineType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "TrendlineType", null)));
            chartVisualizationSettings.setSingleAxisMode(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SingleAxisMode", null)));
            chartVisualizationSettings.setFinancial(readFinancialSettingsType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Financial"), nsResolver));
            chartVisualizationSettings.setLabelField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LabelField", null)));
            chartVisualizationSettings.setXAxisField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "XAxisField", null)));
            chartVisualizationSettings.setYAxisField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "YAxisField", null)));
            chartVisualizationSettings.setZAxisField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ZAxisField", null)));
            chartVisualizationSettings.setColorAxisField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColorAxisField", null)));
            // Series and the two axis field lists are read from container elements. A missing
            // container passes a null node to readArrayOfString.
            chartVisualizationSettings.setSeries(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Series"), nsResolver));
            chartVisualizationSettings.setLeftAxisFields(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "LeftAxisFields"), nsResolver));
            chartVisualizationSettings.setRightAxisFields(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "RightAxisFields"), nsResolver));
            chartVisualizationSettings.setLeftAxisLogarithmic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LeftAxisLogarithmic", null)));
            chartVisualizationSettings.setRightAxisLogarithmic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RightAxisLogarithmic", null)));
            chartVisualizationSettings.setLabelDisplayMode(DashboardEnumDeserialization.readLabelDisplayMode(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LabelDisplayMode", null)));
            // IsPercentageDistributed uses the nullable boolean reader, so it can carry a third,
            // unset state beside true and false.
            chartVisualizationSettings.setIsPercentageDistributed(NativeXmlUtility.readBoolNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsPercentageDistributed", null)));
            // The axis bounds use the nullable double reader, so an unset bound stays null and is
            // not read as 0.
            chartVisualizationSettings.setLeftAxisMinValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LeftAxisMinValue", null)));
            chartVisualizationSettings.setLeftAxisMaxValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LeftAxisMaxValue", null)));
            chartVisualizationSettings.setRightAxisMinValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RightAxisMinValue", null)));
            chartVisualizationSettings.setRightAxisMaxValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RightAxisMaxValue", null)));
            chartVisualizationSettings.setBrushOffsetIndex(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "BrushOffsetIndex", null)));
            chartVisualizationSettings.setPieStartPosition(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "PieStartPosition", null)));
            chartVisualizationSettings.setShowTotalsInTooltip(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowTotalsInTooltip", null), true));
            // Both composite chart types go through the same enum reader as ChartType, so they
            // accept the same set of names.
            chartVisualizationSettings.setCompositeChartType1(DashboardEnumDeserialization.readChartType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "CompositeChartType1", null)));
            chartVisualizationSettings.setCompositeChartType2(DashboardEnumDeserialization.readChartType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "CompositeChartType2", null)));
            chartVisualizationSettings.setCompositeChartTypesSwapped(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "CompositeChartTypesSwapped", null), false));
            chartVisualizationSettings.setShowZeroValuesInLegend(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowZeroValuesInLegend", null)));
            chartVisualizationSettings.setYAxisLabelAlignment(DashboardEnumDeserialization.readTextAlignment(NativeXmlUtility.evaluateXPath(nav, nsResolver, "YAxisLabelAlignment", null)));
            chartVisualizationSettings.setUseCompactLabels(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UseCompactLabels", null), false));
            return chartVisualizationSettings;
        }
    }

    /**
     * Choropleth data spec: rows are dimensions, Value is a measure list, and MapColor is a single
     * dimension.
     */
    private static ChoroplethMapVisualizationDataSpec readChoroplethMapVisualizationDataSpecType(Node nav, Object nsResolver)
    {
        if (nav == null)
        {
            return null;
        }
        else
        {
            ChoroplethMapVisualizationDataSpec choroplethMapVisualizationDataSpec = new ChoroplethMapVisualizationDataSpec();
            choroplethMapVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
            choroplethMapVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
            NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
            int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
            for (int i = 0; i < adHocExpandedElementsCount; i++)
            {
                Node node = adHocExpandedElementsValues.item(i);
                choroplethMapVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(node, nsResolver));
            }
            NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "Row");
            int rowsCount = rowsValues.getLength();
            for (int i = 0; i < rowsCount; i++)
            {
                Node node = rowsValues.item(i);
                choroplethMapVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(node, nsResolver));
            }
            // The container and its items share the name Value, so this selects the Value children
            // of the Value element under nav.
            NodeList valueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Value", "Value");
            int valueCount = valueValues.getLength();
            for (int i = 0; i < valueCount; i++)
            {
                Node node = valueValues.item(i);
                choroplethMapVisualizationDataSpec.getValue().add(readMeasureColumnSpecType(node, nsResolver));
            }
            // MapColor is read after the lists, but as a relative query its result does not depend
            // on that order.
            choroplethMapVisualizationDataSpec.setMapColor(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "MapColor"), nsResolver));
            return choroplethMapVisualizationDataSpec;
        }
    }

    /**
     * Choropleth settings: several properties (Region, ColorizationStyle, LabelVisibility,
     * LabelStyle) are kept as raw strings and only ColorBasedOn is mapped to an enum. Regions is a
     * string array read from its container.
     */
    private static ChoroplethMapVisualizationSettings readChoroplethMapVisualizationSettingsType(Node nav, Object nsResolver)
    {
        if (nav == null)
        {
            return null;
        }
        else
        {
            ChoroplethMapVisualizationSettings choroplethMapVisualizationSettings = new ChoroplethMapVisualizationSettings();
            choroplethMapVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
            // ShowLegends and IncludeAdjacentShapes pass true to the boolean reader, matching how
            // ShowLegends is read for charts.
            choroplethMapVisualizationSettings.setShowLegends(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowLegends", null), true));
            choroplethMapVisualizationSettings.setRegion(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Region", null)));
            choroplethMapVisualizationSettings.setColorIndex(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColorIndex", null)));
            choroplethMapVisualizationSettings.setColorizationStyle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColorizationStyle", null)));
            choroplethMapVisualizationSettings.setIncludeAdjacentShapes(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IncludeAdjacentShapes", null), true));
            choroplethMapVisualizationSettings.setLabelVisibility(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LabelVisibility", null)));
            choroplethMapVisualizationSettings.setLabelStyle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LabelStyle", null)));
            choroplethMapVisualizationSettings.setColorBasedOn(DashboardEnumDeserialization.readChoroplethMapColorType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColorBasedOn", null)));
            choroplethMapVisualizationSettings.setDataLocale(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DataLocale", null)));
            choroplethMapVisualizationSettings.setRegions(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Regions"), nsResolver));
            return choroplethMapVisualizationSettings;
        }
    }

    /**
     * Composite chart data spec: rows are dimensions, and Chart1 and Chart2 are two independent
     * measure lists. Each is read from its own container, so a Value under one never lands in the
     * other.
     */
    private static CompositeChartVisualizationDataSpec readCompositeChartVisualizationDataSpecType(Node nav, Object nsResolver)
    {
        if (nav == null)
        {
            return null;
        }
        else
        {
            CompositeChartVisualizationDataSpec compositeChartVisualizationDataSpec = new CompositeChartVisualizationDataSpec();
            compositeChartVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
            compositeChartVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
            NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
            int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
            for (int i = 0; i < adHocExpandedElementsCount; i++)
            {
                Node node = adHocExpandedElementsValues.item(i);
                compositeChartVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(node, nsResolver));
            }
            NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "Row");
            int rowsCount = rowsValues.getLength();
            for (int i = 0; i < rowsCount; i++)
            {
                Node node = rowsValues.item(i);
                compositeChartVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(node, nsResolver));
            }
            NodeList chart1Values = NativeXmlUtility.selectNodeList(nav, nsResolver, "Chart1", "Value");
            int chart1Count = chart1Values.getLength();
            for (int i = 0; i < chart1Count; i++)
            {
                Node node = chart1Values.item(i);
                compositeChartVisualizationDataSpec.getChart1().add(readMeasureColumnSpecType(node, nsResolver));
            }
            NodeList chart2Values = NativeXmlUtility.selectNodeList(nav, nsResolver, "Chart2", "Value");
            int chart2Count = chart2Values.getLength();
            for (int i = 0; i < chart2Count; i++)
            {
                Node node = chart2Values.item(i);
                compositeChartVisualizationDataSpec.getChart2().add(readMeasureColumnSpecType(node, nsResolver));
            }
            return compositeChartVisualizationDataSpec;
        }
    }
}

package com.lorvotor.reportplus.dashboardmodel.xml;

import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.TextBoxDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TextBoxVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.TimeFilter;
import com.lorvotor.reportplus.dashboardmodel.TimeSeriesTransformation;
import com.lorvotor.reportplus.dashboardmodel.TimeSeriesVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TreeMapBound;
import com.lorvotor.reportplus.dashboardmodel.TreeMapVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TreeMapVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.UrlBinding;
import com.lorvotor.reportplus.dashboardmodel.VisualizationColumnStyle;
import com.lorvotor.reportplus.dashboardmodel.VisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.VisualizationSettings;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds dashboard model objects from DOM nodes. Each reader returns null for a null node, so an
 * absent optional child element leaves the matching property null instead of failing. Scalars are
 * read by element name relative to the node passed in.
 */
public class DashboardModelDeserialization {

  private static TextBoxDataSpec readTextBoxDataSpecType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    TextBoxDataSpec textBoxDataSpec = new TextBoxDataSpec();
    textBoxDataSpec.setDataSourceItem(readBaseDataSourceItemType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSourceItem"),nsResolver));
    // Expiration falls back to 1440, not 0, when no value is read, so an omitted element does not
    // mean zero.
    textBoxDataSpec.setExpiration(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Expiration", null), 1440));
    textBoxDataSpec.setBindings(readDataSpecBindingsType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Bindings"),nsResolver));
    // Text is read as a string. A missing element is handled by readString and is not replaced by
    // any default here.
    textBoxDataSpec.setText(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Text", null)));
    textBoxDataSpec.setFontSize(DashboardEnumDeserialization.readFontSizeType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FontSize", null)));
    textBoxDataSpec.setAlignment(DashboardEnumDeserialization.readTextAlignment(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Alignment", null)));
    return textBoxDataSpec;
  }

  /**
   * Only VisualizationType is read. Any other child elements under this node are ignored.
   */
  private static TextBoxVisualizationSettings readTextBoxVisualizationSettingsType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    TextBoxVisualizationSettings textBoxVisualizationSettings = new TextBoxVisualizationSettings();
    textBoxVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
    return textBoxVisualizationSettings;
  }

  private static TimeFilter readTimeFilterType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    TimeFilter timeFilter = new TimeFilter();
    timeFilter.setFilterType(DashboardEnumDeserialization.readFilterEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FilterType", null)));
    {
      // Selected values are added in document order. Each item node passed to readFilterValueType
      // is non-null, because item(i) is only called within getLength.
      NodeList selectedValuesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedValues", "FilterValue");
      int selectedValuesCount = selectedValuesValues.getLength();
      for (int i = 0; i < selectedValuesCount; i++) {
        Node nodeNav = selectedValuesValues.item(i);
        timeFilter.getSelectedValues().add(readFilterValueType(nodeNav, nsResolver));
      }
    }
    timeFilter.setRuleType(DashboardEnumDeserialization.readTimeRuleType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RuleType", null)));
    // CustomTimeRange stays null when the element is missing, whatever RuleType was read.
    timeFilter.setCustomTimeRange(readDateRangeType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "CustomTimeRange"),nsResolver));
    return timeFilter;
  }

  /**
   * No child elements are read. Only the presence of the node matters, and it yields an empty
   * transformation instead of null.
   */
  private static TimeSeriesTransformation readTimeSeriesTransformationType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    TimeSeriesTransformation timeSeriesTransformation = new TimeSeriesTransformation();
    return timeSeriesTransformation;
  }

  private static TimeSeriesVisualizationDataSpec readTimeSeriesVisualizationDataSpecType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    TimeSeriesVisualizationDataSpec timeSeriesVisualizationDataSpec = new TimeSeriesVisualizationDataSpec();
    // Read as nullable, so a missing AdHocFields stays null and is kept distinct from an explicit
    // 0.
    timeSeriesVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
    // FormatVersion defaults to 0 when the element is absent.
    timeSeriesVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
    {
      // getLength is called on the result with no null check, so selectNodeList must return an
      // empty list for a missing wrapper element. Items are appended in document order to the list
      // the spec already holds.
      NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
      int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
      for (int i = 0; i < adHocExpandedElementsCount; i++) {
        Node nodeNav = adHocExpandedElementsValues.item(i);
        timeSeriesVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(nodeNav, nsResolver));
      }
    }
    {
      NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "Row");
      int rowsCount = rowsValues.getLength();
      for (int i = 0; i < rowsCount; i++) {
        Node nodeNav = rowsValues.item(i);
        timeSeriesVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(nodeNav, nsResolver));
      }
    }
    // Category is a single element, unlike Rows and Values. When it is absent it is null, not an
    // empty column spec.
    timeSeriesVisualizationDataSpec.setCategory(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Category"),nsResolver));
    {
      NodeList valuesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Values", "Value");
      int valuesCount = valuesValues.getLength();
      for (int i = 0; i < valuesCount; i++) {
        Node nodeNav = valuesValues.item(i);
        timeSeriesVisualizationDataSpec.getValues().add(readMeasureColumnSpecType(nodeNav, nsResolver));
      }
    }
    return timeSeriesVisualizationDataSpec;
  }

  private static TreeMapBound readTreeMapBoundType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    TreeMapBound treeMapBound = new TreeMapBound();
    treeMapBound.setColor(DashboardEnumDeserialization.readTreeMapBoundColorType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Color", null)));
    // A bound without a Value keeps null rather than 0.0, so a missing bound value can be told
    // apart from a real zero.
    treeMapBound.setValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Value", null)));
    return treeMapBound;
  }

  private static TreeMapVisualizationDataSpec readTreeMapVisualizationDataSpecType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    TreeMapVisualizationDataSpec treeMapVisualizationDataSpec = new TreeMapVisualizationDataSpec();
    treeMapVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
    treeMapVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
    {
      NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
      int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
      for (int i = 0; i < adHocExpandedElementsCount; i++) {
        Node nodeNav = adHocExpandedElementsValues.item(i);
        treeMapVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(nodeNav, nsResolver));
      }
    }
    {
      NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "Row");
      int rowsCount = rowsValues.getLength();
      for (int i = 0; i < rowsCount; i++) {
        Node nodeNav = rowsValues.item(i);
        treeMapVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(nodeNav, nsResolver));
      }
    }
    {
      // Here the wrapper and the item elements are both named Value, and each item becomes one
      // entry in the getValue list. This differs from the time series spec, which uses a Values
      // wrapper.
      NodeList valueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Value", "Value");
      int valueCount = valueValues.getLength();
      for (int i = 0; i < valueCount; i++) {
        Node nodeNav = valueValues.item(i);
        treeMapVisualizationDataSpec.getValue().add(readMeasureColumnSpecType(nodeNav, nsResolver));
      }
    }
    return treeMapVisualizationDataSpec;
  }

  private static TreeMapVisualizationSettings readTreeMapVisualizationSettingsType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    TreeMapVisualizationSettings treeMapVisualizationSettings = new TreeMapVisualizationSettings();
    treeMapVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
    treeMapVisualizationSettings.setLayout(DashboardEnumDeserialization.readTreeMapLayoutEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Layout", null)));
    // BrushOffsetIndex stays null when absent, keeping unset distinct from index 0.
    treeMapVisualizationSettings.setBrushOffsetIndex(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "BrushOffsetIndex", null)));
    // ShowValues and ShowLegend default to true, so a settings node that omits them still shows
    // values and the legend.
    treeMapVisualizationSettings.setShowValues(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowValues", null), true));
    treeMapVisualizationSettings.setShowLegend(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowLegend", null), true));
    treeMapVisualizationSettings.setColorAs(DashboardEnumDeserialization.readTreeMapColorType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColorAs", null)));
    // MinBound and MaxBound are read independently. Either may be null while the other is set.
    treeMapVisualizationSettings.setMinBound(readTreeMapBoundType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "MinBound"),nsResolver));
    treeMapVisualizationSettings.setMaxBound(readTreeMapBoundType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "MaxBound"),nsResolver));
    treeMapVisualizationSettings.setLabelColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LabelColumnName", null)));
    treeMapVisualizationSettings.setValueColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ValueColumnName", null)));
    return treeMapVisualizationSettings;
  }

  private static UrlBinding readUrlBindingType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    UrlBinding urlBinding = new UrlBinding();
    // Both fields are read independently. A binding may carry a GlobalFilterId with no
    // UrlExpression, or the reverse.
    urlBinding.setGlobalFilterId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "GlobalFilterId", null)));
    urlBinding.setUrlExpression(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UrlExpression", null)));
    return urlBinding;
  }

  private static VisualizationColumnStyle readVisualizationColumnStyleType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    VisualizationColumnStyle visualizationColumnStyle = new VisualizationColumnStyle();
    visualizationColumnStyle.setColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColumnName", null)));
    // Width stays null when absent, which keeps an unset width separate from 0.0.
    visualizationColumnStyle.setWidth(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Width", null)));
    visualizationColumnStyle.setTextAlignment(DashboardEnumDeserialization.readTextAlignment(NativeXmlUtility.evaluateXPath(nav, nsResolver, "TextAlignment", null)));
    return visualizationColumnStyle;
  }

  /**
   * Picks the concrete data spec reader from the node's xsi:type. Matching is exact and
   * case-sensitive, and any unlisted type name throws a RuntimeException. A new subtype must get
   * its own branch here or documents using it will not load. The result of getXsiType is
   * dereferenced with equals, so a null type name would throw a NullPointerException.
   */
  private static VisualizationDataSpec readVisualizationDataSpecType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
    if (instanceType.equals("AssetVisualizationDataSpecType")) {
      return readAssetVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("BubbleVisualizationDataSpecType")) {
      return readBubbleVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("CategoryVisualizationDataSpecType")) {
      return readCategoryVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("ChoroplethMapVisualizationDataSpecType")) {
      return readChoroplethMapVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("CompositeChartVisualizationDataSpecType")) {
      return readCompositeChartVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("FinancialVisualizationDataSpecType")) {
      return readFinancialVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("GridVisualizationDataSpecType")) {
      return readGridVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("HierarchyVisualizationDataSpecType")) {
      return readHierarchyVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("IndicatorBaseVisualizationDataSpecType")) {
      return readIndicatorBaseVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("IndicatorTargetVisualizationDataSpecType")) {
      return readIndicatorTargetVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("IndicatorVisualizationDataSpecType")) {
      return readIndicatorVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("LabelsVisualizationDataSpecType")) {
      return readLabelsVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("LinearGaugeVisualizationDataSpecType")) {
      return readLinearGaugeVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("PivotVisualizationDataSpecType")) {
      return readPivotVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("ScatterMapVisualizationDataSpecType")) {
      return readScatterMapVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("ScatterVisualizationDataSpecType")) {
      return readScatterVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("SingleGaugeVisualizationDataSpecType")) {
      return readSingleGaugeVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("SingleValueCategoryVisualizationDataSpecType")) {
      return readSingleValueCategoryVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("SingleValueLabelsVisualizationDataSpecType")) {
      return readSingleValueLabelsVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("SingleValueVisualizationDataSpecType")) {
      return readSingleValueVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("SparklineVisualizationDataSpecType")) {
      return readSparklineVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("TimeSeriesVisualizationDataSpecType")) {
      return readTimeSeriesVisualizationDataSpecType(nav, nsResolver);
    }
    if (instanceType.equals("TreeMapVisualizationDataSpecType")) {
      return readTreeMapVisualizationDataSpecType(nav, nsResolver);
    }
    // Unknown types fail the whole read rather than being skipped or returning null.
    throw new RuntimeException("Invalid element type: " + instanceType);
  }

  /**
   * Same dispatch rule as readVisualizationDataSpecType: an exact xsi:type match or a
   * RuntimeException. Each listed name maps to exactly one reader, so the order of the checks does
   * not change the result.
   */
  private static VisualizationSettings readVisualizationSettingsType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
    if (instanceType.equals("AssetVisualizationSettingsType")) {
      return readAssetVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("ChartVisualizationSettingsType")) {
      return readChartVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("ChoroplethMapVisualizationSettingsType")) {
      return readChoroplethMapVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("DIYVisualizationSettingsType")) {
      return readDIYVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("GaugeVisualizationSettingsType")) {
      return readGaugeVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("GeoMapBaseVisualizationSettingsType")) {
      return readGeoMapBaseVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("GridVisualizationSettingsType")) {
      return readGridVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("HeatMapVisualizationSettingsType")) {
      return readHeatMapVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("IndicatorTargetVisualizationSettingsType")) {
      return readIndicatorTargetVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("IndicatorVisualizationSettingsType")) {
      return readIndicatorVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("MapBaseVisualizationSettingsType")) {
      return readMapBaseVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("MapVisualizationSettingsType")) {
      return readMapVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("PivotVisualizationSettingsType")) {
      return readPivotVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("ScatterMapVisualizationSettingsType")) {
      return readScatterMapVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("ScriptVisualizationSettingsType")) {
      return readScriptVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("SingleRowVisualizationSettingsType")) {
      return readSingleRowVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("SparklineVisualizationSettingsType")) {
      return readSparklineVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("TextBoxVisualizationSettingsType")) {
      return readTextBoxVisualizationSettingsType(nav, nsResolver);
    }
    if (instanceType.equals("TreeMapVisualizationSettingsType")) {
      return readTreeMapVisualizationSettingsType(nav, nsResolver);
    }
    // An unrecognized settings type aborts deserialization and is never mapped to a default.
    throw new RuntimeException("Invalid element type: " + instanceType);
  }

}

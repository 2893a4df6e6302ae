package com.lorvotor.reportplus.dashboardmodel.xml;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.PivotVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.PostTransformation;
import com.lorvotor.reportplus.dashboardmodel.PublicWidget;
import com.lorvotor.reportplus.dashboardmodel.QuickFilter;
import com.lorvotor.reportplus.dashboardmodel.ResourceDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ScatterMapVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ScatterMapVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.ScatterVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ScriptVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.ServiceAdditionalTable;
import com.lorvotor.reportplus.dashboardmodel.SingleGaugeVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SingleRowVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.SingleValueCategoryVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SingleValueLabelsVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SingleValueVisualizationDataSpec;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads dashboard visualization settings, data specifications and widgets
 * from XML nodes.
 */
public class DashboardModelDeserialization {
	/**
	 * Builds pivot settings. Unlike the scatter map flags, HideGrandTotals is read without an
	 * explicit fallback argument.
	 */
	private static PivotVisualizationSettings readPivotVisualizationSettingsType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		PivotVisualizationSettings pivotVisualizationSettings = new PivotVisualizationSettings();
		pivotVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
		pivotVisualizationSettings.setHideGrandTotals(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "HideGrandTotals", null)));
		pivotVisualizationSettings.setFontSize(DashboardEnumDeserialization.readFontSizeType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FontSize", null)));
		pivotVisualizationSettings.setStyle(readGridVisualizationStyle(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Style"), nsResolver));
		// Column styles are the VisualizationColumnStyle children of the VisualizationColumns
		// wrapper, added in document order. A wrapper with no items adds nothing to the list.
		NodeList visualizationColumnsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "VisualizationColumns", "VisualizationColumnStyle");
		int visualizationColumnsCount = visualizationColumnsValues.getLength();
		for (int i = 0; i < visualizationColumnsCount; i++)
		{
			Node nodeNav = visualizationColumnsValues.item(i);
			pivotVisualizationSettings.getVisualizationColumns().add(readVisualizationColumnStyleType(nodeNav, nsResolver));
		}
		return pivotVisualizationSettings;
	}
	/**
	 * Picks the concrete post-transformation reader by the node's xsi:type. The names are compared
	 * as exact, case-sensitive strings, and only the five listed names are accepted.
	 */
	private static PostTransformation readPostTransformationType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
		if (instanceType.equals("ForecastingTransformationType"))
		{
			return readForecastingTransformationType(nav, nsResolver);
		}
		if (instanceType.equals("LinearRegressionTransformationType"))
		{
			return readLinearRegressionTransformationType(nav, nsResolver);
		}
		if (instanceType.equals("MLPostTransformationType"))
		{
			return readMLPostTransformationType(nav, nsResolver);
		}
		if (instanceType.equals("OutliersTransformationType"))
		{
			return readOutliersTransformationType(nav, nsResolver);
		}
		if (instanceType.equals("TimeSeriesTransformationType"))
		{
			return readTimeSeriesTransformationType(nav, nsResolver);
		}
		// Any other type name aborts the read with an unchecked exception instead of skipping the
		// element. A new transformation type needs a branch here before documents carrying it can
		// be loaded.
		throw new RuntimeException("Invalid element type: " + instanceType);
	}
	/**
	 * Public entry point for a widget paired with its data source. A null node yields null. A
	 * missing DataSource or Widget child leaves the matching field null instead of failing.
	 */
	public static PublicWidget readPublicWidgetType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		PublicWidget publicWidget = new PublicWidget();
		publicWidget.setDataSource(readBaseDataSourceType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSource"), nsResolver));
		publicWidget.setWidget(readWidgetType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Widget"), nsResolver));
		return publicWidget;
	}
	/**
	 * Builds a quick filter from its field name and dynamic flag.
	 */
	private static QuickFilter readQuickFilterType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		QuickFilter quickFilter = new QuickFilter();
		quickFilter.setFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldName", null)));
		quickFilter.setIsDynamic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsDynamic", null)));
		return quickFilter;
	}
	/**
	 * Builds a resource data spec. A missing DataSourceItem or Bindings child is passed on as a
	 * null node.
	 */
	private static ResourceDataSpec readResourceDataSpecType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		ResourceDataSpec resourceDataSpec = new ResourceDataSpec();
		resourceDataSpec.setDataSourceItem(readBaseDataSourceItemType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSourceItem"), nsResolver));
		// 1440 is the fallback handed to readInt for Expiration. So this field is always given an
		// int, unlike the nullable reads elsewhere.
		resourceDataSpec.setExpiration(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Expiration", null), 1440));
		resourceDataSpec.setBindings(readDataSpecBindingsType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Bindings"), nsResolver));
		return resourceDataSpec;
	}
	/**
	 * Builds a scatter map data spec. The four dimension columns are read as single optional
	 * nodes, and a missing one is left null. MapColor and Radius are lists of measure columns.
	 */
	private static ScatterMapVisualizationDataSpec readScatterMapVisualizationDataSpecType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		ScatterMapVisualizationDataSpec scatterMapVisualizationDataSpec = new ScatterMapVisualizationDataSpec();
		// The two flags have opposite fallbacks: IsSingleLocationField falls back to false and
		// IsColorByValue to true. Swapping them changes documents that omit these elements.
		scatterMapVisualizationDataSpec.setIsSingleLocationField(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsSingleLocationField", null), false));
		scatterMapVisualizationDataSpec.setIsColorByValue(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsColorByValue", null), true));
		scatterMapVisualizationDataSpec.setLocation(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Location"), nsResolver));
		scatterMapVisualizationDataSpec.setLongitude(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Longitude"), nsResolver));
		scatterMapVisualizationDataSpec.setLabel(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Label"), nsResolver));
		scatterMapVisualizationDataSpec.setMapColorCategory(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "MapColorCategory"), nsResolver));
		// Items are the Value children of the MapColor wrapper. They are appended in document
		// order to the list the getter returns, so that list must be mutable.
		NodeList mapColorValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "MapColor", "Value");
		int mapColorCount = mapColorValues.getLength();
		for (int i = 0; i < mapColorCount; i++)
		{
			Node nodeNav = mapColorValues.item(i);
			scatterMapVisualizationDataSpec.getMapColor().add(readMeasureColumnSpecType(nodeNav, nsResolver));
		}
		NodeList radiusValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Radius", "Value");
		int radiusCount = radiusValues.getLength();
		for (int i = 0; i < radiusCount; i++)
		{
			Node nodeNav = radiusValues.item(i);
			scatterMapVisualizationDataSpec.getRadius().add(readMeasureColumnSpecType(nodeNav, nsResolver));
		}
		return scatterMapVisualizationDataSpec;
	}
	/**
	 * Builds scatter map settings. Each scalar read carries its own fallback (ShowLegends true,
	 * UseDifferentMarkers false, ShowTileSource true, ZoomThreshold 3). Keep these in step with
	 * what a document that omits the element should mean.
	 */
	private static ScatterMapVisualizationSettings readScatterMapVisualizationSettingsType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		ScatterMapVisualizationSettings scatterMapVisualizationSettings = new ScatterMapVisualizationSettings();
		scatterMapVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
		scatterMapVisualizationSettings.setShowLegends(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowLegends", null), true));
		scatterMapVisualizationSettings.setRegion(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Region", null)));
		// ColorIndex is read as nullable, so an absent index stays null and is kept apart from
		// index 0.
		scatterMapVisualizationSettings.setColorIndex(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColorIndex", null)));
		scatterMapVisualizationSettings.setUseDifferentMarkers(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UseDifferentMarkers", null), false));
		scatterMapVisualizationSettings.setColorizationMode(DashboardEnumDeserialization.readScatterMapColorizationModeType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColorizationMode", null)));
		scatterMapVisualizationSettings.setConditionalFormatting(readConditionalFormattingSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ConditionalFormatting"), nsResolver));
		scatterMapVisualizationSettings.setShowTileSource(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowTileSource", null), true));
		scatterMapVisualizationSettings.setZoomThreshold(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ZoomThreshold", null), 3));
		scatterMapVisualizationSettings.setZoomRectangle(readDashboardRectangleType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ZoomRectangle"), nsResolver));
		return scatterMapVisualizationSettings;
	}
	/**
	 * Builds a scatter data spec. AdHocFields is nullable, while FormatVersion falls back to 0, so
	 * an absent version reads as 0.
	 */
	private static ScatterVisualizationDataSpec readScatterVisualizationDataSpecType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		ScatterVisualizationDataSpec scatterVisualizationDataSpec = new ScatterVisualizationDataSpec();
		scatterVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
		scatterVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
		// Each list is filled from its own wrapper element, and items keep their document order
		// within that wrapper.
		NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
		int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
		for (int i = 0; i < adHocExpandedElementsCount; i++)
		{
			Node nodeNav = adHocExpandedElementsValues.item(i);
			scatterVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(nodeNav, nsResolver));
		}
		NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "Row");
		int rowsCount = rowsValues.getLength();
		for (int i = 0; i < rowsCount; i++)
		{
			Node nodeNav = rowsValues.item(i);
			scatterVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(nodeNav, nsResolver));
		}
		scatterVisualizationDataSpec.setCategory(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Category"), nsResolver));
		NodeList xAxisValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "XAxis", "Value");
		int xAxisCount = xAxisValues.getLength();
		for (int i = 0; i < xAxisCount; i++)
		{
			Node nodeNav = xAxisValues.item(i);
			scatterVisualizationDataSpec.getXAxis().add(readMeasureColumnSpecType(nodeNav, nsResolver));
		}
		NodeList yAxisValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "YAxis", "Value");
		int yAxisCount = yAxisValues.getLength();
		for (int i = 0; i < yAxisCount; i++)
		{
			Node nodeNav = yAxisValues.item(i);
			scatterVisualizationDataSpec.getYAxis().add(readMeasureColumnSpecType(nodeNav, nsResolver));
		}
		return scatterVisualizationDataSpec;
	}
	/**
	 * Builds script settings. The language and script are read as plain strings with no further
	 * handling here.
	 */
	private static ScriptVisualizationSettings readScriptVisualizationSettingsType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		ScriptVisualizationSettings scriptVisualizationSettings = new ScriptVisualizationSettings();
		scriptVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
		scriptVisualizationSettings.setLanguage(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Language", null)));
		scriptVisualizationSettings.setScript(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Script", null)));
		return scriptVisualizationSettings;
	}
	/**
	 * Builds an additional table from its alias and processing task. A missing task child is
	 * passed on as a null node.
	 */
	private static ServiceAdditionalTable readServiceAdditionalTableType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		ServiceAdditionalTable serviceAdditionalTable = new ServiceAdditionalTable();
		serviceAdditionalTable.setAlias(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Alias", null)));
		serviceAdditionalTable.setDataProcessingTask(readDataProcessingTaskType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataProcessingTask"), nsResolver));
		return serviceAdditionalTable;
	}
	/**
	 * Builds a single gauge spec from a list of measure values and an optional label column.
	 */
	private static SingleGaugeVisualizationDataSpec readSingleGaugeVisualizationDataSpecType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		SingleGaugeVisualizationDataSpec singleGaugeVisualizationDataSpec = new SingleGaugeVisualizationDataSpec();
		// The wrapper and its items are both named Value, so the items are the Value elements
		// nested inside the Value element.
		NodeList valueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Value", "Value");
		int valueCount = valueValues.getLength();
		for (int i = 0; i < valueCount; i++)
		{
			Node nodeNav = valueValues.item(i);
			singleGaugeVisualizationDataSpec.getValue().add(readMeasureColumnSpecType(nodeNav, nsResolver));
		}
		singleGaugeVisualizationDataSpec.setLabel(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Label"), nsResolver));
		return singleGaugeVisualizationDataSpec;
	}
	/**
	 * Only the visualization type is read for single-row settings.
	 */
	private static SingleRowVisualizationSettings readSingleRowVisualizationSettingsType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		SingleRowVisualizationSettings singleRowVisualizationSettings = new SingleRowVisualizationSettings();
		singleRowVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
		return singleRowVisualizationSettings;
	}
	/**
	 * Has the same ad hoc fields, format version and rows handling as the scatter spec reader,
	 * plus a value list and a single optional category.
	 */
	private static SingleValueCategoryVisualizationDataSpec readSingleValueCategoryVisualizationDataSpecType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		SingleValueCategoryVisualizationDataSpec singleValueCategoryVisualizationDataSpec = new SingleValueCategoryVisualizationDataSpec();
		singleValueCategoryVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
		singleValueCategoryVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
		NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
		int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
		for (int i = 0; i < adHocExpandedElementsCount; i++)
		{
			Node nodeNav = adHocExpandedElementsValues.item(i);
			singleValueCategoryVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(nodeNav, nsResolver));
		}
		NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "Row");
		int rowsCount = rowsValues.getLength();
		for (int i = 0; i < rowsCount; i++)
		{
			Node nodeNav = rowsValues.item(i);
			singleValueCategoryVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(nodeNav, nsResolver));
		}
		NodeList valueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Value", "Value");
		int valueCount = valueValues.getLength();
		for (int i = 0; i < valueCount; i++)
		{
			Node nodeNav = valueValues.item(i);
			singleValueCategoryVisualizationDataSpec.getValue().add(readMeasureColumnSpecType(nodeNav, nsResolver));
		}
		singleValueCategoryVisualizationDataSpec.setCategory(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Category"), nsResolver));
		return singleValueCategoryVisualizationDataSpec;
	}
	/**
	 * Like the category variant, but without a category.
	 */
	private static SingleValueLabelsVisualizationDataSpec readSingleValueLabelsVisualizationDataSpecType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		SingleValueLabelsVisualizationDataSpec singleValueLabelsVisualizationDataSpec = new SingleValueLabelsVisualizationDataSpec();
		singleValueLabelsVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
		singleValueLabelsVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
		NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
		int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
		for (int i = 0; i < adHocExpandedElementsCount; i++)
		{
			Node nodeNav = adHocExpandedElementsValues.item(i);
			singleValueLabelsVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(nodeNav, nsResolver));
		}
		NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "Row");
		int rowsCount = rowsValues.getLength();
		for (int i = 0; i < rowsCount; i++)
		{
			Node nodeNav = rowsValues.item(i);
			singleValueLabelsVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(nodeNav, nsResolver));
		}
		NodeList valueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Value", "Value");
		int valueCount = valueValues.getLength();
		for (int i = 0; i < valueCount; i++)
		{
			Node nodeNav = valueValues.item(i);
			singleValueLabelsVisualizationDataSpec.getValue().add(readMeasureColumnSpecType(nodeNav, nsResolver));
		}
		return singleValueLabelsVisualizationDataSpec;
	}
	/**
	 * Holds only the value list. No ad hoc fields or format version are read here, so those stay
	 * as the constructor leaves them.
	 */
	private static SingleValueVisualizationDataSpec readSingleValueVisualizationDataSpecType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		SingleValueVisualizationDataSpec singleValueVisualizationDataSpec = new SingleValueVisualizationDataSpec();
		NodeList valueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Value", "Value");
		int valueCount = valueValues.getLength();
		for (int i = 0; i < valueCount; i++)
		{
			Node nodeNav = valueValues.item(i);
			singleValueVisualizationDataSpec.getValue().add(readMeasureColumnSpecType(nodeNav, nsResolver));
		}
		return singleValueVisualizationDataSpec;
	}
}

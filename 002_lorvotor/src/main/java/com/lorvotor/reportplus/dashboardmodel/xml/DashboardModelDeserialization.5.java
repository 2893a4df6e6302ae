package com.lorvotor.reportplus.dashboardmodel.xml;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.FinancialVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ForecastingTransformation;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.GaugeBand;
import com.lorvotor.reportplus.dashboardmodel.GaugeVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.GeoMapBaseVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilterSelectedItem;
import com.lorvotor.reportplus.dashboardmodel.GlobalVariable;
import com.lorvotor.reportplus.dashboardmodel.GlobalVariableBindingTarget;
import com.lorvotor.reportplus.dashboardmodel.GridVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.GridVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.GridVisualizationStyle;
import com.lorvotor.reportplus.dashboardmodel.HeatMapLayersSettings;
import com.lorvotor.reportplus.dashboardmodel.HeatMapVisualizationSettings;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each reader maps one XML element to its model object and returns null when given a null node.
 * That lets callers pass the result of an optional single-node lookup straight in, so an absent
 * child becomes a null property.
 */
public class DashboardModelDeserialization {
    /**
     * Builds a financial data spec from scalar settings plus six lists: expanded elements, rows,
     * and the open, high, low and close measures. Each list is appended in document order onto the
     * collection the new spec already holds.
     */
    private static FinancialVisualizationDataSpec readFinancialVisualizationDataSpecType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        FinancialVisualizationDataSpec financialVisualizationDataSpec = new FinancialVisualizationDataSpec();

        // AdHocFields uses the nullable reader, so an absent element stays null. FormatVersion
        // instead falls back to 0.
        financialVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
        financialVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));

        // The first name is the wrapper element and the second is the repeated item inside it.
        NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
        int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
        for (int i = 0; i < adHocExpandedElementsCount; i++) {
            Node elementNav = adHocExpandedElementsValues.item(i);
            financialVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(elementNav, nsResolver));
        }

        NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "Row");
        int rowsCount = rowsValues.getLength();
        for (int i = 0; i < rowsCount; i++) {
            Node rowNav = rowsValues.item(i);
            financialVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(rowNav, nsResolver));
        }

        // Open, High, Low and Close are filled as four independent lists. Nothing here checks that
        // they have equal lengths or line up by position.
        NodeList openValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Open", "Value");
        int openCount = openValues.getLength();
        for (int i = 0; i < openCount; i++) {
            Node openNav = openValues.item(i);
            financialVisualizationDataSpec.getOpen().add(readMeasureColumnSpecType(openNav, nsResolver));
        }

        NodeList highValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "High", "Value");
        int highCount = highValues.getLength();
        for (int i = 0; i < highCount; i++) {
            Node highNav = highValues.item(i);
            financialVisualizationDataSpec.getHigh().add(readMeasureColumnSpecType(highNav, nsResolver));
        }

        NodeList lowValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Low", "Value");
        int lowCount = lowValues.getLength();
        for (int i = 0; i < lowCount; i++) {
            Node lowNav = lowValues.item(i);
            financialVisualizationDataSpec.getLow().add(readMeasureColumnSpecType(lowNav, nsResolver));
        }

        NodeList closeValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Close", "Value");
        int closeCount = closeValues.getLength();
        for (int i = 0; i < closeCount; i++) {
            Node closeNav = closeValues.item(i);
            financialVisualizationDataSpec.getClose().add(readMeasureColumnSpecType(closeNav, nsResolver));
        }

        return financialVisualizationDataSpec;
    }

    /**
     * Reads the forecasting settings. The period type goes through the date aggregation enum
     * reader.
     */
    private static ForecastingTransformation readForecastingTransformationType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        ForecastingTransformation forecastingTransformation = new ForecastingTransformation();

        // An absent PeriodsToForecast or SeasonLength reads as 12, not 0, so a document that omits
        // them still gets a usable forecast horizon and season.
        forecastingTransformation.setPeriodsToForecast(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "PeriodsToForecast", null), 12));
        forecastingTransformation.setSeasonLength(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SeasonLength", null), 12));
        forecastingTransformation.setPeriodType(DashboardEnumDeserialization.readDateAggregationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "PeriodType", null)));
        forecastingTransformation.setIncludeBounds(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IncludeBounds", null)));

        return forecastingTransformation;
    }

    private static FormattingSpec readFormattingSpecType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
        // The xsi:type attribute selects the concrete subclass. Any type name other than the two
        // listed throws a RuntimeException instead of returning a partial object, so a new
        // formatting subclass needs its own branch here.
        if (instanceType.equals("DateFormattingSpecType"))  return readDateFormattingSpecType(nav, nsResolver);
        if (instanceType.equals("NumberFormattingSpecType"))  return readNumberFormattingSpecType(nav, nsResolver);
        throw new java.lang.RuntimeException("Invalid element type: " + instanceType);
    }

    private static GaugeBand readGaugeBandType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        GaugeBand gaugeBand = new GaugeBand();

        gaugeBand.setType(DashboardEnumDeserialization.readBandType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Type", null)));
        gaugeBand.setColor(DashboardEnumDeserialization.readBandColorType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Color", null)));
        gaugeBand.setValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Value", null)));
        gaugeBand.setShape(DashboardEnumDeserialization.readShapeType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Shape", null)));

        return gaugeBand;
    }

    /**
     * Reads gauge settings: bounds, bands, the column names and the formatting flag. Only the
     * bands are a list, and the rest are single values.
     */
    private static GaugeVisualizationSettings readGaugeVisualizationSettingsType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        GaugeVisualizationSettings gaugeVisualizationSettings = new GaugeVisualizationSettings();

        gaugeVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
        gaugeVisualizationSettings.setViewType(DashboardEnumDeserialization.readGaugeViewType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ViewType", null)));
        gaugeVisualizationSettings.setMinimum(readBoundType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Minimum"), nsResolver));
        gaugeVisualizationSettings.setMaximum(readBoundType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Maximum"), nsResolver));

        // Unlike the other lists in this class, no item element name is passed here, so GaugeBand
        // elements are selected by their own name. Bands are appended in document order.
        NodeList gaugeBandValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "GaugeBand", null);
        int gaugeBandCount = gaugeBandValues.getLength();
        for (int i = 0; i < gaugeBandCount; i++) {
            Node gaugeBandNav = gaugeBandValues.item(i);
            gaugeVisualizationSettings.getGaugeBands().add(readGaugeBandType(gaugeBandNav, nsResolver));
        }

        gaugeVisualizationSettings.setValueColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ValueColumnName", null)));
        gaugeVisualizationSettings.setLabelColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LabelColumnName", null)));
        gaugeVisualizationSettings.setTargetColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "TargetColumnName", null)));
        // This passes an explicit default of true, so an absent element enables single value
        // formatting.
        gaugeVisualizationSettings.setSingleValueFormattingEnabled(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SingleValueFormattingEnabled", null), true));

        return gaugeVisualizationSettings;
    }

    private static GeoMapBaseVisualizationSettings readGeoMapBaseVisualizationSettingsType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        GeoMapBaseVisualizationSettings geoMapBaseVisualizationSettings = new GeoMapBaseVisualizationSettings();

        geoMapBaseVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
        // An absent ShowLegends element reads as true, so legends show unless the document turns
        // them off.
        geoMapBaseVisualizationSettings.setShowLegends(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowLegends", null), true));
        geoMapBaseVisualizationSettings.setRegion(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Region", null)));
        // The nullable reader keeps an absent ColorIndex distinct from index 0.
        geoMapBaseVisualizationSettings.setColorIndex(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColorIndex", null)));

        return geoMapBaseVisualizationSettings;
    }

    /**
     * Builds a selected item from FieldName/Value pairs plus an expansion path. Pairs are added
     * through readObjectInDictionary in document order.
     */
    private static GlobalFilterSelectedItem readGlobalFilterSelectedItemType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        GlobalFilterSelectedItem globalFilterSelectedItem = new GlobalFilterSelectedItem();

        NodeList fieldValueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "FieldValue", null);
        int fieldValueCount = fieldValueValues.getLength();
        for (int i = 0; i < fieldValueCount; i++) {
            Node fieldValueNav = fieldValueValues.item(i);
            String dictionaryKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(fieldValueNav, nsResolver, "FieldName", null));
            Node valueNode = NativeXmlUtility.selectSingleNode(fieldValueNav, nsResolver, "Value");
            // A FieldValue lacking either FieldName or a Value child is skipped without error, so
            // it never reaches the dictionary under a null key or with no value.
            if (dictionaryKey != null && valueNode != null) {
                readObjectInDictionary(globalFilterSelectedItem.getFieldValues(), dictionaryKey, valueNode, nsResolver);
            }
        }

        globalFilterSelectedItem.setExpansionPath(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ExpansionPath"), nsResolver));

        return globalFilterSelectedItem;
    }

    private static GlobalFilter readGlobalFilterType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
        // This uses the same xsi:type dispatch as formatting specs. Each listed global filter type
        // has its own reader, and any other type name stops deserialization with a
        // RuntimeException.
        if (instanceType.equals("AdHocHierarchyGlobalFilterType"))  return readAdHocHierarchyGlobalFilterType(nav, nsResolver);
        if (instanceType.equals("DataSourceBasedGlobalFilterType"))  return readDataSourceBasedGlobalFilterType(nav, nsResolver);
        if (instanceType.equals("DateGlobalFilterType"))  return readDateGlobalFilterType(nav, nsResolver);
        if (instanceType.equals("HierarchicalGlobalFilterType"))  return readHierarchicalGlobalFilterType(nav, nsResolver);
        if (instanceType.equals("ParameterBasedHierarchyGlobalFilterType"))  return readParameterBasedHierarchyGlobalFilterType(nav, nsResolver);
        if (instanceType.equals("ParentChildHierarchyGlobalFilterType"))  return readParentChildHierarchyGlobalFilterType(nav, nsResolver);
        if (instanceType.equals("TabularGlobalFilterType"))  return readTabularGlobalFilterType(nav, nsResolver);
        if (instanceType.equals("XmlaGlobalFilterType"))  return readXmlaGlobalFilterType(nav, nsResolver);
        throw new java.lang.RuntimeException("Invalid element type: " + instanceType);
    }

    private static GlobalVariableBindingTarget readGlobalVariableBindingTargetType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        GlobalVariableBindingTarget globalVariableBindingTarget = new GlobalVariableBindingTarget();

        globalVariableBindingTarget.setGlobalVariableName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "GlobalVariableName", null)));

        return globalVariableBindingTarget;
    }

    private static GlobalVariable readGlobalVariableType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        GlobalVariable globalVariable = new GlobalVariable();

        globalVariable.setName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Name", null)));
        globalVariable.setIsHidden(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsHidden", null)));
        globalVariable.setType(DashboardEnumDeserialization.readGlobalVariableValueType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Type", null)));
        // The value is read as a generic object. Nothing here checks it against the Type read just
        // above.
        globalVariable.setValue(readObject(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Value"), nsResolver));

        return globalVariable;
    }

    /**
     * A grid data spec holds only its columns, each read as a tabular column spec.
     */
    private static GridVisualizationDataSpec readGridVisualizationDataSpecType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        GridVisualizationDataSpec gridVisualizationDataSpec = new GridVisualizationDataSpec();

        NodeList columnsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Columns", "Column");
        int columnsCount = columnsValues.getLength();
        for (int i = 0; i < columnsCount; i++) {
            Node columnNav = columnsValues.item(i);
            gridVisualizationDataSpec.getColumns().add(readTabularColumnSpecType(columnNav, nsResolver));
        }

        return gridVisualizationDataSpec;
    }

    /**
     * Reads grid settings. The style is a single child element, and the column styles are a
     * wrapped list kept in document order.
     */
    private static GridVisualizationSettings readGridVisualizationSettingsType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        GridVisualizationSettings gridVisualizationSettings = new GridVisualizationSettings();

        gridVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
        gridVisualizationSettings.setHideGrandTotals(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "HideGrandTotals", null)));
        gridVisualizationSettings.setFontSize(DashboardEnumDeserialization.readFontSizeType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FontSize", null)));
        gridVisualizationSettings.setStyle(readGridVisualizationStyle(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Style"), nsResolver));

        NodeList visualizationColumnsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "VisualizationColumns", "VisualizationColumnStyle");
        int visualizationColumnsCount = visualizationColumnsValues.getLength();
        for (int i = 0; i < visualizationColumnsCount; i++) {
            Node columnStyleNav = visualizationColumnsValues.item(i);
            gridVisualizationSettings.getVisualizationColumns().add(readVisualizationColumnStyleType(columnStyleNav, nsResolver));
        }

        return gridVisualizationSettings;
    }

    private static GridVisualizationStyle readGridVisualizationStyle(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        GridVisualizationStyle gridVisualizationStyle = new GridVisualizationStyle();

        // TextAlignment, NumericAlignment and DateAlignment use the same enum reader but are
        // stored as three separate settings.
        gridVisualizationStyle.setFixedLeftColumns(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FixedLeftColumns", null)));
        gridVisualizationStyle.setTextAlignment(DashboardEnumDeserialization.readTextAlignment(NativeXmlUtility.evaluateXPath(nav, nsResolver, "TextAlignment", null)));
        gridVisualizationStyle.setNumericAlignment(DashboardEnumDeserialization.readTextAlignment(NativeXmlUtility.evaluateXPath(nav, nsResolver, "NumericAlignment", null)));
        gridVisualizationStyle.setDateAlignment(DashboardEnumDeserialization.readTextAlignment(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateAlignment", null)));

        return gridVisualizationStyle;
    }

    private static HeatMapLayersSettings readHeatMapLayersSettingsType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        HeatMapLayersSettings heatMapLayersSettings = new HeatMapLayersSettings();

        // Absent children give pins on and the heat layer off, so a Layers element with neither
        // child shows pins only.
        heatMapLayersSettings.setPinsLayerEnabled(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "PinsLayerEnabled", null), true));
        heatMapLayersSettings.setHeatMapLayerEnabled(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "HeatMapLayerEnabled", null), false));

        return heatMapLayersSettings;
    }

    /**
     * Reads heat map settings. Layers is a nested element and becomes null when absent.
     */
    private static HeatMapVisualizationSettings readHeatMapVisualizationSettingsType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        HeatMapVisualizationSettings heatMapVisualizationSettings = new HeatMapVisualizationSettings();

        heatMapVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
        heatMapVisualizationSettings.setMapType(DashboardEnumDeserialization.readMapVisualizationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "MapType", null)));
        heatMapVisualizationSettings.setLatitudeColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LatitudeColumnName", null)));
        heatMapVisualizationSettings.setLongitudeColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LongitudeColumnName", null)));
        // The combined column name is kept alongside the separate latitude and longitude names.
        // None of the three is derived from the others here.
        heatMapVisualizationSettings.setLatitudeLongitudeColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LatitudeLongitudeColumnName", null)));
        heatMapVisualizationSettings.setDisplayColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayColumnName", null)));
        heatMapVisualizationSettings.setDisplayValueColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayValueColumnName", null)));
        heatMapVisualizationSettings.setDisplayValueColor(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayValueColor", null)));
        heatMapVisualizationSettings.setLocationType(DashboardEnumDeserialization.readHeatMapLocationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LocationType", null)));
        heatMapVisualizationSettings.setLayers(readHeatMapLayersSettingsType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Layers"), nsResolver));

        return heatMapVisualizationSettings;
    }

}

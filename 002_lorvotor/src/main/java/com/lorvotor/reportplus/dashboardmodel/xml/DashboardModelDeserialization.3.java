package com.lorvotor.reportplus.dashboardmodel.xml;
import com.lorvotor.reportplus.dashboardmodel.CompositeDataSource;
import com.lorvotor.reportplus.dashboardmodel.CompositeDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.ConditionalFormattingBand;
import com.lorvotor.reportplus.dashboardmodel.ConditionalFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.DashboardModel;
import com.lorvotor.reportplus.dashboardmodel.DashboardRectangle;
import com.lorvotor.reportplus.dashboardmodel.DataBasedGlobalFilterBindingTarget;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingInputField;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingOutputField;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingTask;
import com.lorvotor.reportplus.dashboardmodel.DataSetItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceBasedGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DashboardModelDeserialization {
  /**
   * Reads the same scalar fields, property and parameter dictionaries, and nested ResourceItem as
   * readDataSourceItemType, so both methods have to change together when the item layout changes.
   */
  private static CompositeDataSourceItem readCompositeDataSourceItemType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    CompositeDataSourceItem compositeDataSourceItem = new CompositeDataSourceItem();
    compositeDataSourceItem.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
    compositeDataSourceItem.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
    compositeDataSourceItem.setDescription(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Description", null)));
    compositeDataSourceItem.setSubtitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Subtitle", null)));
    compositeDataSourceItem.setDataSourceId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DataSourceId", null)));
    compositeDataSourceItem.setHasTabularData(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "HasTabularData", null)));
    compositeDataSourceItem.setHasAsset(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "HasAsset", null)));

    org.w3c.dom.NodeList propertiesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Properties", "Property");
    for (int i = 0, length = propertiesValues.getLength(); i < length; i++) {
      org.w3c.dom.Node nodeNav = propertiesValues.item(i);

      String dictionaryKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
      org.w3c.dom.Node valueNode = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
      // A Property entry lacking either Name or Value is skipped without error, so the resulting
      // dictionary can hold fewer entries than the document lists. Each stored value is decoded by
      // readObjectInDictionary from the Value node.
      if (dictionaryKey != null && valueNode != null)
        readObjectInDictionary(compositeDataSourceItem.getProperties(), dictionaryKey, valueNode, nsResolver);
    }

    org.w3c.dom.NodeList parametersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Parameters", "Parameter");
    for (int parameterIndex = 0, parameterLength = parametersValues.getLength(); parameterIndex < parameterLength; parameterIndex++) {
      org.w3c.dom.Node parameterNode = parametersValues.item(parameterIndex);

      String parameterKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(parameterNode, nsResolver, "Name", null));
      org.w3c.dom.Node parameterValue = NativeXmlUtility.selectSingleNode(parameterNode, nsResolver, "Value");
      // Parameter entries follow the same rule as properties: both Name and Value must be present,
      // otherwise the entry is dropped.
      if (parameterKey != null && parameterValue != null)
        readObjectInDictionary(compositeDataSourceItem.getParameters(), parameterKey, parameterValue, nsResolver);
    }

    // The nested resource item is read with the base item reader, so it can be any data source
    // item subtype, and item nesting can recurse to any depth the document has.
    compositeDataSourceItem.setResourceItem(readBaseDataSourceItemType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ResourceItem"), nsResolver));

    return compositeDataSourceItem;
  }

  /**
   * A composite source combines several data set items, described by JoinExpression. The
   * expression is stored as text and is not checked against the aliases read below.
   */
  private static CompositeDataSource readCompositeDataSourceType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    CompositeDataSource compositeDataSource = new CompositeDataSource();
    compositeDataSource.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
    compositeDataSource.setProvider(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Provider", null)));
    compositeDataSource.setDescription(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Description", null)));
    compositeDataSource.setSubtitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Subtitle", null)));

    org.w3c.dom.NodeList propertiesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Properties", "Property");
    for (int i = 0, length = propertiesValues.getLength(); i < length; i++) {
      org.w3c.dom.Node nodeNav = propertiesValues.item(i);

      String dictionaryKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
      org.w3c.dom.Node valueNode = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
      if (dictionaryKey != null && valueNode != null)
        readObjectInDictionary(compositeDataSource.getProperties(), dictionaryKey, valueNode, nsResolver);
    }

    compositeDataSource.setJoinExpression(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "JoinExpression", null)));

    // The null container argument means DataSetItem elements are matched directly under this node,
    // with no wrapping list element, unlike Properties or Widgets.
    org.w3c.dom.NodeList dataSetItemValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "DataSetItem", null);
    for (int dataSetItemIndex = 0, dataSetItemLength = dataSetItemValues.getLength(); dataSetItemIndex < dataSetItemLength; dataSetItemIndex++) {
      org.w3c.dom.Node dataSetItemNode = dataSetItemValues.item(dataSetItemIndex);

      // Every entry comes from a node list, so readDataSetItemType always gets a non-null node and
      // never returns null here.
      compositeDataSource.getDataSetItems().add(readDataSetItemType(dataSetItemNode, nsResolver));
    }

    return compositeDataSource;
  }

  /**
   * Type, Color and Shape are parsed by the shared enum reader, so the accepted text values are
   * defined there and not in this class.
   */
  private static ConditionalFormattingBand readConditionalFormattingBandType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    ConditionalFormattingBand conditionalFormattingBand = new ConditionalFormattingBand();
    conditionalFormattingBand.setType(DashboardEnumDeserialization.readBandType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Type", null)));
    conditionalFormattingBand.setColor(DashboardEnumDeserialization.readBandColorType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Color", null)));
    // Read as nullable, so a band with no Value element keeps null instead of 0, which lets an
    // unset threshold be told apart from a real zero.
    conditionalFormattingBand.setValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Value", null)));
    conditionalFormattingBand.setShape(DashboardEnumDeserialization.readShapeType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Shape", null)));

    return conditionalFormattingBand;
  }

  private static ConditionalFormattingSpec readConditionalFormattingSpecType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    ConditionalFormattingSpec conditionalFormattingSpec = new ConditionalFormattingSpec();
    // Minimum and Maximum are read independently. Either may be missing from the document, in
    // which case its node lookup returns nothing and readBoundType receives null.
    conditionalFormattingSpec.setMinimum(readBoundType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Minimum"), nsResolver));
    conditionalFormattingSpec.setMaximum(readBoundType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Maximum"), nsResolver));

    // Bands keep document order. Items come from a node list, so readConditionalFormattingBandType
    // never sees a null node here and never adds a null entry.
    org.w3c.dom.NodeList bandsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Bands", "ConditionalFormattingBand");
    for (int i = 0, length = bandsValues.getLength(); i < length; i++) {
      org.w3c.dom.Node nodeNav = bandsValues.item(i);

      conditionalFormattingSpec.getBands().add(readConditionalFormattingBandType(nodeNav, nsResolver));
    }

    return conditionalFormattingSpec;
  }

  /**
   * Public entry point for a whole dashboard. Returns null for a null node. Otherwise each
   * collection below is filled in document order, and an empty or missing list leaves the
   * collection as created by DashboardModel.
   */
  public static DashboardModel readDashboardModelType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    DashboardModel dashboardModel = new DashboardModel();
    dashboardModel.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
    dashboardModel.setDescription(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Description", null)));
    dashboardModel.setThemeName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ThemeName", null)));
    dashboardModel.setCreatedWith(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "CreatedWith", null)));
    dashboardModel.setSavedWith(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SavedWith", null)));
    // Read with readInt, which returns a plain number even when the element is absent.
    dashboardModel.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null)));
    dashboardModel.setUseAutoLayout(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UseAutoLayout", null)));
    // Nullable, unlike FormatVersion above, so an absent interval stays null rather than becoming
    // a number.
    dashboardModel.setAutoRefreshInterval(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AutoRefreshInterval", null)));
    // The stored hash is copied as text. No password check happens during deserialization.
    dashboardModel.setPasswordHash(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "PasswordHash", null)));
    dashboardModel.setTags(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Tags", null)));

    // Widgets are read before data sources, but no references between them are resolved here, so
    // the order of these loops does not change the result.
    org.w3c.dom.NodeList widgetsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Widgets", "Widget");
    for (int i = 0, length = widgetsValues.getLength(); i < length; i++) {
      org.w3c.dom.Node nodeNav = widgetsValues.item(i);

      dashboardModel.getWidgets().add(readWidgetType(nodeNav, nsResolver));
    }

    // Each DataSource is dispatched by readBaseDataSourceType, which chooses the concrete data
    // source kind.
    org.w3c.dom.NodeList dataSourcesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "DataSources", "DataSource");
    for (int dataSourceIndex = 0, dataSourceLength = dataSourcesValues.getLength(); dataSourceIndex < dataSourceLength; dataSourceIndex++) {
      org.w3c.dom.Node dataSourceNode = dataSourcesValues.item(dataSourceIndex);

      dashboardModel.getDataSources().add(readBaseDataSourceType(dataSourceNode, nsResolver));
    }

    org.w3c.dom.NodeList globalFiltersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "GlobalFilters", "GlobalFilter");
    for (int globalFilterIndex = 0, globalFilterLength = globalFiltersValues.getLength(); globalFilterIndex < globalFilterLength; globalFilterIndex++) {
      org.w3c.dom.Node globalFilterNode = globalFiltersValues.item(globalFilterIndex);

      dashboardModel.getGlobalFilters().add(readGlobalFilterType(globalFilterNode, nsResolver));
    }

    org.w3c.dom.NodeList globalVariablesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "GlobalVariables", "GlobalVariable");
    for (int globalVariableIndex = 0, globalVariableLength = globalVariablesValues.getLength(); globalVariableIndex < globalVariableLength; globalVariableIndex++) {
      org.w3c.dom.Node globalVariableNode = globalVariablesValues.item(globalVariableIndex);

      dashboardModel.getGlobalVariables().add(readGlobalVariableType(globalVariableNode, nsResolver));
    }

    return dashboardModel;
  }

  private static DashboardRectangle readDashboardRectangleType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    DashboardRectangle dashboardRectangle = new DashboardRectangle();
    // Any missing coordinate or size falls back to 0.0, so an absent Width gives a zero-width
    // rectangle rather than null. For example, a node with only X=10 reads as (10, 0, 0, 0).
    dashboardRectangle.setX(NativeXmlUtility.readDouble(NativeXmlUtility.evaluateXPath(nav, nsResolver, "X", null), 0.0));
    dashboardRectangle.setY(NativeXmlUtility.readDouble(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Y", null), 0.0));
    dashboardRectangle.setWidth(NativeXmlUtility.readDouble(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Width", null), 0.0));
    dashboardRectangle.setHeight(NativeXmlUtility.readDouble(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Height", null), 0.0));

    return dashboardRectangle;
  }

  private static DataBasedGlobalFilterBindingTarget readDataBasedGlobalFilterBindingTargetType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    DataBasedGlobalFilterBindingTarget dataBasedGlobalFilterBindingTarget = new DataBasedGlobalFilterBindingTarget();
    // Binds to a global filter by its id and field name only. The filter itself is not looked up
    // here, so an id with no matching filter still deserializes.
    dataBasedGlobalFilterBindingTarget.setGlobalFilterId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "GlobalFilterId", null)));
    dataBasedGlobalFilterBindingTarget.setGlobalFilterFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "GlobalFilterFieldName", null)));

    return dataBasedGlobalFilterBindingTarget;
  }

  private static DataProcessingInputField readDataProcessingInputFieldType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    DataProcessingInputField dataProcessingInputField = new DataProcessingInputField();
    // Input fields map a task result column either to an input column or to a fixed value. Both
    // are read as plain strings, and this reader does not require either one to be present.
    dataProcessingInputField.setResultColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ResultColumnName", null)));
    dataProcessingInputField.setInputColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "InputColumnName", null)));
    dataProcessingInputField.setFixedValue(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FixedValue", null)));

    return dataProcessingInputField;
  }

  private static DataProcessingOutputField readDataProcessingOutputFieldType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    DataProcessingOutputField dataProcessingOutputField = new DataProcessingOutputField();
    // ResultColumnName links this output to the task result, and OutputColumnName is the column it
    // produces.
    dataProcessingOutputField.setOutputColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "OutputColumnName", null)));
    dataProcessingOutputField.setResultColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ResultColumnName", null)));
    // DataType is parsed through the shared enum reader, like the band enums.
    dataProcessingOutputField.setDataType(DashboardEnumDeserialization.readDataType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DataType", null)));
    dataProcessingOutputField.setFeatureName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FeatureName", null)));
    dataProcessingOutputField.setIsBoolean(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsBoolean", null)));
    dataProcessingOutputField.setReferenceColumn(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ReferenceColumn", null)));

    return dataProcessingOutputField;
  }

  private static DataProcessingTask readDataProcessingTaskType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    // Dispatches on the element's xsi:type. Only the three listed type names are accepted; any
    // other value throws, so one unknown task type aborts the whole read rather than yielding a
    // partial model.
    String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
    if (instanceType.equals("AmazonMLDataProcessingTaskType"))
      return readAmazonMLDataProcessingTaskType(nav, nsResolver);
    else if (instanceType.equals("AzureMLDataProcessingTaskType"))
      return readAzureMLDataProcessingTaskType(nav, nsResolver);
    else if (instanceType.equals("BigQueryMLDataProcessingTaskType"))
      return readBigQueryMLDataProcessingTaskType(nav, nsResolver);
    else
      throw new RuntimeException("Invalid element type: " + instanceType);
  }

  private static DataSetItem readDataSetItemType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    DataSetItem dataSetItem = new DataSetItem();
    dataSetItem.setAlias(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Alias", null)));
    // A missing DataSpec element passes null to readDataSpecType.
    dataSetItem.setDataSpec(readDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSpec"), nsResolver));

    return dataSetItem;
  }

  private static DataSourceBasedGlobalFilter readDataSourceBasedGlobalFilterType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    // Same xsi:type dispatch as data processing tasks. A new global filter subtype must be added
    // here as well, or documents using it fail with "Invalid element type".
    String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
    if (instanceType.equals("AdHocHierarchyGlobalFilterType"))
      return readAdHocHierarchyGlobalFilterType(nav, nsResolver);
    else if (instanceType.equals("HierarchicalGlobalFilterType"))
      return readHierarchicalGlobalFilterType(nav, nsResolver);
    else if (instanceType.equals("ParameterBasedHierarchyGlobalFilterType"))
      return readParameterBasedHierarchyGlobalFilterType(nav, nsResolver);
    else if (instanceType.equals("ParentChildHierarchyGlobalFilterType"))
      return readParentChildHierarchyGlobalFilterType(nav, nsResolver);
    else if (instanceType.equals("TabularGlobalFilterType"))
      return readTabularGlobalFilterType(nav, nsResolver);
    else if (instanceType.equals("XmlaGlobalFilterType"))
      return readXmlaGlobalFilterType(nav, nsResolver);
    else
      throw new RuntimeException("Invalid element type: " + instanceType);
  }

  /**
   * Plain data source item. The layout matches the composite item reader above.
   */
  private static DataSourceItem readDataSourceItemType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    DataSourceItem dataSourceItem = new DataSourceItem();
    dataSourceItem.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
    dataSourceItem.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
    dataSourceItem.setDescription(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Description", null)));
    dataSourceItem.setSubtitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Subtitle", null)));
    dataSourceItem.setDataSourceId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DataSourceId", null)));
    dataSourceItem.setHasTabularData(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "HasTabularData", null)));
    dataSourceItem.setHasAsset(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "HasAsset", null)));

    org.w3c.dom.NodeList propertiesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Properties", "Property");
    for (int i = 0, length = propertiesValues.getLength(); i < length; i++) {
      org.w3c.dom.Node nodeNav = propertiesValues.item(i);

      String dictionaryKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
      org.w3c.dom.Node valueNode = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
      if (dictionaryKey != null && valueNode != null)
        readObjectInDictionary(dataSourceItem.getProperties(), dictionaryKey, valueNode, nsResolver);
    }

    org.w3c.dom.NodeList parametersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Parameters", "Parameter");
    for (int parameterIndex = 0, parameterLength = parametersValues.getLength(); parameterIndex < parameterLength; parameterIndex++) {
      org.w3c.dom.Node parameterNode = parametersValues.item(parameterIndex);

      String parameterKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(parameterNode, nsResolver, "Name", null));
      org.w3c.dom.Node parameterValue = NativeXmlUtility.selectSingleNode(parameterNode, nsResolver, "Value");
      if (parameterKey != null && parameterValue != null)
        readObjectInDictionary(dataSourceItem.getParameters(), parameterKey, parameterValue, nsResolver);
    }

    // Nested resource item, read the same way as in the composite item reader.
    dataSourceItem.setResourceItem(readBaseDataSourceItemType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ResourceItem"), nsResolver));

    return dataSourceItem;
  }

}

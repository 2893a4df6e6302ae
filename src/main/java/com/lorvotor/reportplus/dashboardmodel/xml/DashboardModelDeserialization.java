/*
 * Turns a parsed XML DOM tree into the dashboard object model by walking it from the top down,
 * with one static reader per schema type. The three public methods, readDashboardModelType,
 * readPublicWidgetType and readBaseDataSourceType, start the walk at a given node. Each reader
 * creates its object, fills plain members through NativeXmlUtility XPath lookups and enum members
 * through DashboardEnumDeserialization, and calls child readers for nested elements and repeated
 * lists. Abstract schema types go through dispatchers that read the node's xsi type and call the
 * matching concrete reader, throwing a RuntimeException for any name they do not list. Loosely
 * typed values end in readObject or readObjectInDictionary, and the nsResolver object is passed
 * unchanged to every level.
 */
package com.lorvotor.reportplus.dashboardmodel.xml;
import com.lorvotor.reportplus.dashboardmodel.ActionParameter;
import com.lorvotor.reportplus.dashboardmodel.ActionsModel;
import com.lorvotor.reportplus.dashboardmodel.AdHocExpandedElement;
import com.lorvotor.reportplus.dashboardmodel.AdHocHierarchyGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.AdHocHierarchyGlobalFilterField;
import com.lorvotor.reportplus.dashboardmodel.AdditionalTable;
import com.lorvotor.reportplus.dashboardmodel.AmazonMLDataProcessingTask;
import com.lorvotor.reportplus.dashboardmodel.AssetVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.AssetVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.AzureMLDataProcessingTask;
import com.lorvotor.reportplus.dashboardmodel.BandBase;
import com.lorvotor.reportplus.dashboardmodel.BaseColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.BigQueryMLDataProcessingTask;
import com.lorvotor.reportplus.dashboardmodel.BindingSource;
import com.lorvotor.reportplus.dashboardmodel.BindingTarget;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.RPMAction;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.lorvotor.reportplus.dashboardmodel.Binding;
import com.lorvotor.reportplus.dashboardmodel.Bound;
import com.lorvotor.reportplus.dashboardmodel.BubbleVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.CategoryVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ChartVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.ChoroplethMapVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ChoroplethMapVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.CompositeChartVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.CompositeDataSource;
import com.lorvotor.reportplus.dashboardmodel.CompositeDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.ConditionalFormattingBand;
import com.lorvotor.reportplus.dashboardmodel.ConditionalFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.DashboardModel;
import com.lorvotor.reportplus.dashboardmodel.DashboardRectangle;
import com.lorvotor.reportplus.dashboardmodel.DataBasedGlobalFilterBindingTarget;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingInputField;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingOutputField;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingTask;
import com.lorvotor.reportplus.dashboardmodel.DataSetItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceBasedGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DIYVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.DataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.DataSpecBindings;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.DateGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.DateGlobalFilterBindingTarget;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.DimensionColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.EntitiesQuery;
import com.lorvotor.reportplus.dashboardmodel.EntitiesQueryField;
import com.lorvotor.reportplus.dashboardmodel.ExcelRange;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FieldBindingSource;
import com.lorvotor.reportplus.dashboardmodel.FieldSettings;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.FinancialSettings;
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
import com.lorvotor.reportplus.dashboardmodel.HierarchicalGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.HierarchyVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.IndicatorBaseVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.IndicatorTargetVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.IndicatorTargetVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.IndicatorVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.IndicatorVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.JoinCondition;
import com.lorvotor.reportplus.dashboardmodel.LabelsVisualizationDataSpec;
import com.lorvotor.controls.CPMKFormattingType;
import com.lorvotor.reportplus.dashboardmodel.LinearGaugeVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.LinearRegressionTransformation;
import com.lorvotor.reportplus.dashboardmodel.MLPostTransformation;
import com.lorvotor.reportplus.dashboardmodel.MapBaseVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.MapVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.MeasureColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.NumberFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.OutliersTransformation;
import com.lorvotor.reportplus.dashboardmodel.ParameterBasedHierarchyGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.ParameterBindingSource;
import com.lorvotor.reportplus.dashboardmodel.ParameterMapping;
import com.lorvotor.reportplus.dashboardmodel.ParentChildHierarchyGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.PivotVisualizationDataSpec;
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
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDateFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimension;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaFilterRule;
import com.lorvotor.reportplus.dashboardmodel.XmlaGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchyLevel;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.dashboardmodel.XmlaMember;
import com.lorvotor.reportplus.dashboardmodel.XmlaNumberFilterRule;
import com.lorvotor.reportplus.dashboardmodel.XmlaRegularFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaSet;
import com.lorvotor.reportplus.dashboardmodel.XmlaStringFilterRule;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import java.util.ArrayList;

// Reads dashboard model objects from XML nodes.
public class DashboardModelDeserialization {


    /**
     * Builds one ActionParameter from a Parameter element handed over by readActionType, its only
     * caller. Namespace, Name and Value are read as plain strings, while Type goes through the
     * enum reader for action parameter source types. The null guard returns null for a null node,
     * but readActionType only passes items taken from a NodeList within its length, which are real
     * nodes.
     */
    private static ActionParameter readActionParameterType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            ActionParameter obj = new ActionParameter();
            obj.setNamespace(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Namespace", null)));
            obj.setName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Name", null)));
            obj.setType(DashboardEnumDeserialization.readActionParameterSourceType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Type", null)));
            obj.setValue(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Value", null)));
            return obj;
        }
/**
 * Reads a widget's ActionsModel: the Trigger enum and the ordered list of actions found as Action
 * items under the Actions wrapper. The actions are appended to the list returned by getActions, so
 * that getter must hand back a live, non-null list. getLength is called on the selectNodeList
 * result without a null check, so selectNodeList must return a list even when the wrapper is
 * missing.
 */
private static ActionsModel readActionsModelType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            ActionsModel obj = new ActionsModel();
            obj.setTrigger(DashboardEnumDeserialization.readActionTriggerType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Trigger", null)));
        {
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Actions", "Action");
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    // Items are appended in the order the NodeList reports them. readActionType
                    // returns null only for a null node, so no null entries enter the list from
                    // here.
                    obj.getActions().add(readActionType(nodeNav, nsResolver));
                }
            }
            return obj;
        }
/**
 * Reads one action: its target Type enum, Title, Url and a list of ActionParameter objects. The
 * data source item readers and the ML task readers read the same Parameters/Parameter pair into a
 * dictionary keyed by Name. Here each Parameter becomes its own object, so two parameters with the
 * same name are both kept, in document order.
 */
private static RPMAction readActionType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            RPMAction obj = new RPMAction();
            obj.setType(DashboardEnumDeserialization.readActionTargetType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Type", null)));
            obj.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
            obj.setUrl(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Url", null)));
        {
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Parameters", "Parameter");
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    obj.getParameters().add(readActionParameterType(nodeNav, nsResolver));
                }
            }
            return obj;
        }
/**
 * Reads an AdditionalTable: an Alias, a nested DataSpec resolved through the readDataSpecType
 * dispatcher, and its join conditions. The DataSpec can itself be tabular and carry further
 * additional tables, so this reader and readTabularDataSpecType can call each other as deep as the
 * document nests them.
 */
private static AdditionalTable readAdditionalTableType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            AdditionalTable obj = new AdditionalTable();
            obj.setAlias(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Alias", null)));
            obj.setDataSpec(readDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSpec"), nsResolver));
        {
                // Passes null as the item name, unlike the wrapper-and-item pairs used for most
                // lists here; the JoinCondition elements are looked up by that one name.
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "JoinCondition", null);
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    // Conditions are appended in document order, and nothing here checks that
                    // their field names belong to the alias or data spec read above.
                    obj.getJoinConditions().add(readJoinConditionType(nodeNav, nsResolver));
                }
            }
            return obj;
        }
/**
 * Reads an expanded ad hoc element as its Path, a list of strings. readArrayOfString returns an
 * empty list rather than null, so a missing Path still leaves a non-null, empty path in the model.
 */
private static AdHocExpandedElement readAdHocExpandedElementType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            AdHocExpandedElement obj = new AdHocExpandedElement();
            obj.setPath(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Path"), nsResolver));
            return obj;
        }
/**
 * Reads one level of an ad hoc hierarchy filter: the selected field name, plus AdditionalFields as
 * a string list that is empty, not null, when the element is missing.
 */
private static AdHocHierarchyGlobalFilterField readAdHocHierarchyGlobalFilterFieldType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            AdHocHierarchyGlobalFilterField obj = new AdHocHierarchyGlobalFilterField();
            obj.setSelectedFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SelectedFieldName", null)));
            obj.setAdditionalFields(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "AdditionalFields"), nsResolver));
            return obj;
        }
/**
 * Reads the ad hoc hierarchy global filter. Everything from Id through SelectedFieldName repeats
 * the members that the hierarchical, parameter based, parent child and tabular filter readers also
 * read. The last block adds the HierarchyFields list that only this kind has. readGlobalFilterType
 * and readDataSourceBasedGlobalFilterType both send nodes typed AdHocHierarchyGlobalFilterType
 * here.
 */
private static AdHocHierarchyGlobalFilter readAdHocHierarchyGlobalFilterType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            AdHocHierarchyGlobalFilter obj = new AdHocHierarchyGlobalFilter();
            obj.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
            obj.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
            obj.setIsDynamic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsDynamic", null)));
            obj.setAllowMultipleSelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowMultipleSelection", null)));
            obj.setAllowEmptySelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowEmptySelection", null)));
            // SortByLabel is the one flag here read with the two-argument readBool and true; the
            // flags above use the one-argument form. Keep that argument if documents without this
            // element are to be read as they are now.
            obj.setSortByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SortByLabel", null), true));
        {
                // SelectedItem also passes a null item name, so each repeated SelectedItem element
                // becomes one GlobalFilterSelectedItem, whose field values are kept in a
                // dictionary.
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedItem", null);
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    obj.getSelectedItems().add(readGlobalFilterSelectedItemType(nodeNav, nsResolver));
                }
            }
            // DataSpec is read directly as a TabularDataSpec, without checking its xsi type. A
            // node whose type names another data spec kind is therefore still parsed with the
            // tabular member set.
            obj.setDataSpec(readTabularDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSpec"), nsResolver));
            obj.setSelectedFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SelectedFieldName", null)));
        {
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "HierarchyFields", "HierarchyField");
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    obj.getHierarchyFields().add(readAdHocHierarchyGlobalFilterFieldType(nodeNav, nsResolver));
                }
            }
            return obj;
        }
/**
 * Reads a data processing task of the AmazonML kind. Input and output fields use the same item
 * name, Field, but sit under different wrappers, and each wrapper feeds its own reader and list.
 * Parameters go into a typed dictionary keyed by each Parameter's Name. Url and Key are plain
 * strings read last. The Azure and BigQuery readers repeat these loops, so a change to them
 * belongs in all three.
 */
private static AmazonMLDataProcessingTask readAmazonMLDataProcessingTaskType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            AmazonMLDataProcessingTask obj = new AmazonMLDataProcessingTask();
        {
                // The wrapper name alone decides whether a Field item is read as an input or an
                // output field; swapping the wrapper names would put the items into the wrong
                // lists with the wrong reader.
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "InputFields", "Field");
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    obj.getInputFields().add(readDataProcessingInputFieldType(nodeNav, nsResolver));
                }
            }
        {
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "OutputFields", "Field");
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    obj.getOutputFields().add(readDataProcessingOutputFieldType(nodeNav, nsResolver));
                }
            }
        {
                // A Parameter missing either Name or Value is skipped without error. The others
                // are converted by readObjectInDictionary according to the Value element's xsi
                // type: for example, a Value typed xsd:int with text 5 is stored through
                // setIntValue after readInt.
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Parameters", "Parameter");
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    String node_key = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
                    Node node_value = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
                    if (node_key != null && node_value != null) {
                        readObjectInDictionary(obj.getParameters(), node_key, node_value, nsResolver);
                    }
                }
            }
            // Url and Key are separate elements, so reading them after the parameters has no
            // effect on their values.
            obj.setUrl(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Url", null)));
            obj.setKey(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Key", null)));
            return obj;
        }
/**
 * Reads an asset data spec whose only member is UrlColumn, parsed as a TabularColumnSpec object.
 * The settings reader below reads an element of the same name as a plain string, so the two
 * readers must not be swapped.
 */
private static AssetVisualizationDataSpec readAssetVisualizationDataSpecType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            AssetVisualizationDataSpec obj = new AssetVisualizationDataSpec();
            obj.setUrlColumn(readTabularColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "UrlColumn"), nsResolver));
            return obj;
        }
/**
 * Reads asset visualization settings: the VisualizationType string, the content mode enum, the
 * ZoomEnabled flag and UrlColumn. UrlColumn is a string here, unlike the column spec object that
 * the asset data spec reader builds.
 */
private static AssetVisualizationSettings readAssetVisualizationSettingsType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            AssetVisualizationSettings obj = new AssetVisualizationSettings();
            obj.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
            obj.setContentMode(DashboardEnumDeserialization.readContentModeType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ContentMode", null)));
            obj.setZoomEnabled(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ZoomEnabled", null)));
            obj.setUrlColumn(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UrlColumn", null)));
            return obj;
        }
/**
 * Reads the AzureML task. Its field lists and Parameters dictionary are read exactly as in the
 * AmazonML reader. It adds MetadataUrl and the InputAttributeName and OutputAttributeName strings
 * next to Url and Key.
 */
private static AzureMLDataProcessingTask readAzureMLDataProcessingTaskType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            AzureMLDataProcessingTask obj = new AzureMLDataProcessingTask();
        {
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "InputFields", "Field");
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    obj.getInputFields().add(readDataProcessingInputFieldType(nodeNav, nsResolver));
                }
            }
        {
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "OutputFields", "Field");
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    obj.getOutputFields().add(readDataProcessingOutputFieldType(nodeNav, nsResolver));
                }
            }
        {
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Parameters", "Parameter");
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    String node_key = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
                    Node node_value = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
                    if (node_key != null && node_value != null) {
                        readObjectInDictionary(obj.getParameters(), node_key, node_value, nsResolver);
                    }
                }
            }
            obj.setUrl(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Url", null)));
            obj.setMetadataUrl(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "MetadataUrl", null)));
            obj.setKey(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Key", null)));
            obj.setInputAttributeName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "InputAttributeName", null)));
            obj.setOutputAttributeName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "OutputAttributeName", null)));
            return obj;
        }
/**
 * Sends a band node to the conditional formatting band reader or the gauge band reader according
 * to its xsi type; any other type ends in a RuntimeException that names it.
 * readConditionalFormattingSpecType and readGaugeVisualizationSettingsType call the concrete band
 * readers directly, so bands read through them are not type checked here.
 */
private static BandBase readBandBaseType(Node nav, Object nsResolver) {
            if (nav == null) return null;
            String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
            // The comparison is an exact String.equals on a type name without a namespace prefix.
            // The type string is dereferenced without a null check, so the node must carry a type
            // that getXsiType resolves to a non-null string; readObject is the reader that accepts
            // a missing type.
            if (instanceType.equals("ConditionalFormattingBandType")) {
                return readConditionalFormattingBandType(nav, nsResolver);
            } else if (instanceType.equals("GaugeBandType")) {
                return readGaugeBandType(nav, nsResolver);
            } else {
            // Every branch either returns a fully read object or throws, so an unknown type never
            // yields a partly built object to the caller.
            throw new RuntimeException("Invalid element type: " + instanceType);
            }
        }
/**
 * Sends a column spec node to the dimension, measure or tabular reader. The match is
 * case-sensitive: MeasureColumnSpecType selects readMeasureColumnSpecType, while
 * measureColumnSpecType falls through to the exception.
 */
private static BaseColumnSpec readBaseColumnSpecType(Node nav, Object nsResolver) {
            if (nav == null) return null;
            String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
            if (instanceType.equals("DimensionColumnSpecType")) {
                return readDimensionColumnSpecType(nav, nsResolver);
            } else if (instanceType.equals("MeasureColumnSpecType")) {
                return readMeasureColumnSpecType(nav, nsResolver);
            } else if (instanceType.equals("TabularColumnSpecType")) {
                return readTabularColumnSpecType(nav, nsResolver);
            } else {
            throw new RuntimeException("Invalid element type: " + instanceType);
            }
        }
/**
 * Resolves a data source item node to a composite or a plain item. Both concrete readers read a
 * ResourceItem child back through this method, so an item nested inside another is parsed
 * recursively, one call per level of nesting in the document.
 */
private static BaseDataSourceItem readBaseDataSourceItemType(Node nav, Object nsResolver) {
            if (nav == null) return null;
            String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
            if (instanceType.equals("CompositeDataSourceItemType")) {
                return readCompositeDataSourceItemType(nav, nsResolver);
            } else if (instanceType.equals("DataSourceItemType")) {
                return readDataSourceItemType(nav, nsResolver);
            } else {
            throw new RuntimeException("Invalid element type: " + instanceType);
            }
        }
/**
 * Public entry point, also used for each DataSources item of a dashboard and for the DataSource of
 * a public widget. It picks the composite or plain data source reader from the xsi type. A null
 * node gives null, and an unknown type gives a RuntimeException; none of the readers here catch
 * it, so it ends the whole read.
 */
public static BaseDataSource readBaseDataSourceType(Node nav, Object nsResolver) {
            if (nav == null) return null;
            String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
            if (instanceType.equals("CompositeDataSourceType")) {
                return readCompositeDataSourceType(nav, nsResolver);
            } else if (instanceType.equals("DataSourceType")) {
                return readDataSourceType(nav, nsResolver);
            } else {
            throw new RuntimeException("Invalid element type: " + instanceType);
            }
        }
/**
 * Reads the BigQueryML task: the same input and output field lists and Parameters dictionary as
 * the other ML task readers, with a ModelId string in place of the Url and Key members they read.
 */
private static BigQueryMLDataProcessingTask readBigQueryMLDataProcessingTaskType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            BigQueryMLDataProcessingTask obj = new BigQueryMLDataProcessingTask();
        {
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "InputFields", "Field");
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    obj.getInputFields().add(readDataProcessingInputFieldType(nodeNav, nsResolver));
                }
            }
        {
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "OutputFields", "Field");
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    obj.getOutputFields().add(readDataProcessingOutputFieldType(nodeNav, nsResolver));
                }
            }
        {
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Parameters", "Parameter");
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    String node_key = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
                    Node node_value = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
                    if (node_key != null && node_value != null) {
                        readObjectInDictionary(obj.getParameters(), node_key, node_value, nsResolver);
                    }
                }
            }
            obj.setModelId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ModelId", null)));
            return obj;
        }
/**
 * Resolves a binding's Source to a field based or a parameter based source by xsi type;
 * readBindingType is its only caller.
 */
private static BindingSource readBindingSourceType(Node nav, Object nsResolver) {
            if (nav == null) return null;
            String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
            if (instanceType.equals("FieldBindingSourceType")) {
                return readFieldBindingSourceType(nav, nsResolver);
            } else if (instanceType.equals("ParameterBindingSourceType")) {
                return readParameterBindingSourceType(nav, nsResolver);
            } else {
            throw new RuntimeException("Invalid element type: " + instanceType);
            }
        }
/**
 * Resolves a binding's Target to one of three target kinds. Only the data based global filter
 * target takes its filter id from the document. The date target reader fills the id from a
 * constant, and the global variable target holds a variable name instead.
 */
private static BindingTarget readBindingTargetType(Node nav, Object nsResolver) {
            if (nav == null) return null;
            String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
            if (instanceType.equals("DataBasedGlobalFilterBindingTargetType")) {
                return readDataBasedGlobalFilterBindingTargetType(nav, nsResolver);
            } else if (instanceType.equals("DateGlobalFilterBindingTargetType")) {
                return readDateGlobalFilterBindingTargetType(nav, nsResolver);
            } else if (instanceType.equals("GlobalVariableBindingTargetType")) {
                return readGlobalVariableBindingTargetType(nav, nsResolver);
            } else {
            throw new RuntimeException("Invalid element type: " + instanceType);
            }
        }

    /**
     * Reads one Binding of a DataSpecBindings block: a polymorphic Source, the operator enum and a
     * polymorphic Target. Both ends go through dispatchers, so a Source or Target with an unlisted
     * xsi type stops the whole read with a RuntimeException.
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
            // When selectSingleNode yields null for a missing Source, the dispatcher returns null
            // and the binding keeps a null source instead of failing.
            binding.setSource(readBindingSourceType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Source"), nsResolver));
            binding.setOperator(DashboardEnumDeserialization.readGlobalFilterBindingOperatorType(
                NativeXmlUtility.evaluateXPath(nav, nsResolver, "Operator", null)));
            // Target is read independently of Source, so nothing here checks that the operator
            // suits the pair, or that a field source points at a filter target.
            binding.setTarget(readBindingTargetType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Target"), nsResolver));
            return binding;
        }
    }

    /**
     * Reads a Bound, used as the Minimum or Maximum of gauges and conditional formatting: the
     * ValueType enum and a Value read with readDoubleNullable. DashboardRectangle's coordinates,
     * by contrast, use readDouble with 0.0.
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
     * Reads a bubble chart data spec. After the shared ad hoc header (AdHocFields, FormatVersion
     * and expanded elements) and the Rows dimensions, it reads one Category dimension and three
     * measure lists: XAxis, YAxis and Radius. All three lists use Value items and are told apart
     * only by their wrapper. The scatter reader repeats this shape without Radius.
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
            // AdHocFields is read as a nullable int, while FormatVersion uses readInt with 0 as
            // its second argument. The same pair opens every visualization data spec reader that
            // has the ad hoc header, so a change here belongs in all of them.
            bubbleVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
            bubbleVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
            NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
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
            // Category is one optional dimension read with selectSingleNode, not a list; only the
            // first matching element is used.
            bubbleVisualizationDataSpec.setCategory(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Category"), nsResolver));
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
     * Reads a category chart data spec: the ad hoc header, Rows, one Category dimension and a
     * Values list of measures. The time series reader has the same shape. The single value
     * category reader instead reads a list wrapped as Value and reads its Category after it.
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
     * Reads chart settings: a flat set of scalar members, plus the nested financial settings and
     * three string lists. Flags use two kinds of readBool. ShowLegends and ShowTotalsInTooltip
     * pass true, CompositeChartTypesSwapped and UseCompactLabels pass false, and the rest use the
     * one-argument form. The axis limits, BrushOffsetIndex, PieStartPosition and
     * IsPercentageDistributed use nullable readers.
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
            chartVisualizationSettings.setAllSeries(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllSeries", null)));
            // ShowLegends is read with true as its second argument here and in the map settings
            // readers, while the tree map settings read a differently named ShowLegend element.
            chartVisualizationSettings.setShowLegends(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowLegends", null), true));
            chartVisualizationSettings.setTrendlineType(DashboardEnumDeserialization.readTrendlineType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "TrendlineType", null)));
            chartVisualizationSettings.setSingleAxisMode(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SingleAxisMode", null)));
            // Financial is optional: a missing element reaches readFinancialSettingsType as null
            // and leaves the member null. The Series and axis field lists below become empty lists
            // instead.
            chartVisualizationSettings.setFinancial(readFinancialSettingsType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Financial"), nsResolver));
            chartVisualizationSettings.setLabelField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LabelField", null)));
            chartVisualizationSettings.setXAxisField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "XAxisField", null)));
            chartVisualizationSettings.setYAxisField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "YAxisField", null)));
            chartVisualizationSettings.setZAxisField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ZAxisField", null)));
            chartVisualizationSettings.setColorAxisField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColorAxisField", null)));
            chartVisualizationSettings.setSeries(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Series"), nsResolver));
            chartVisualizationSettings.setLeftAxisFields(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "LeftAxisFields"), nsResolver));
            chartVisualizationSettings.setRightAxisFields(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "RightAxisFields"), nsResolver));
            chartVisualizationSettings.setLeftAxisLogarithmic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LeftAxisLogarithmic", null)));
            chartVisualizationSettings.setRightAxisLogarithmic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RightAxisLogarithmic", null)));
            chartVisualizationSettings.setLabelDisplayMode(DashboardEnumDeserialization.readLabelDisplayMode(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LabelDisplayMode", null)));
            chartVisualizationSettings.setIsPercentageDistributed(NativeXmlUtility.readBoolNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsPercentageDistributed", null)));
            chartVisualizationSettings.setLeftAxisMinValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LeftAxisMinValue", null)));
            chartVisualizationSettings.setLeftAxisMaxValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LeftAxisMaxValue", null)));
            chartVisualizationSettings.setRightAxisMinValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RightAxisMinValue", null)));
            chartVisualizationSettings.setRightAxisMaxValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RightAxisMaxValue", null)));
            chartVisualizationSettings.setBrushOffsetIndex(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "BrushOffsetIndex", null)));
            chartVisualizationSettings.setPieStartPosition(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "PieStartPosition", null)));
            chartVisualizationSettings.setShowTotalsInTooltip(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowTotalsInTooltip", null), true));
            // Both composite chart types use the same ChartType enum reader as ChartType itself,
            // so any value accepted for one is accepted for the others.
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
     * Reads a choropleth map data spec: the ad hoc header and Rows, a measure list whose wrapper
     * and items are both named Value, and a single MapColor dimension. The indicator, gauge and
     * tree map readers use the same Value/Value pair for their value lists.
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
            NodeList valueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Value", "Value");
            int valueCount = valueValues.getLength();
            for (int i = 0; i < valueCount; i++)
            {
                Node node = valueValues.item(i);
                choroplethMapVisualizationDataSpec.getValue().add(readMeasureColumnSpecType(node, nsResolver));
            }
            // MapColor is a single dimension here, while the scatter map data spec reads an
            // element of the same name as a list of measures.
            choroplethMapVisualizationDataSpec.setMapColor(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "MapColor"), nsResolver));
            return choroplethMapVisualizationDataSpec;
        }
    }

    /**
     * Reads choropleth map settings. It starts with the four members the geo map base reader also
     * reads (VisualizationType, ShowLegends with true, Region and a nullable ColorIndex). It then
     * adds colorization, label, color basis and locale members and a Regions string list. Keep the
     * shared part in step with readGeoMapBaseVisualizationSettingsType.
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
     * Reads a composite chart data spec with two measure lists, Chart1 and Chart2, each made of
     * Value items. They are kept in separate lists, so the two series groups stay apart, each in
     * document order.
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
  /**
   * Reads a composite data source item. Its members are the same as readDataSourceItemType's:
   * descriptive strings, two flags, a Properties dictionary, a Parameters dictionary and a nested
   * ResourceItem. Only the class created differs. Properties and Parameters are both keyed by each
   * entry's Name, and entries missing a Name or a Value are skipped.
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
      // Both the key and the value node must be present before anything is stored. A Property with
      // only one of them leaves the dictionary untouched rather than storing a null key or value.
      if (dictionaryKey != null && valueNode != null)
        readObjectInDictionary(compositeDataSourceItem.getProperties(), dictionaryKey, valueNode, nsResolver);
    }

    org.w3c.dom.NodeList parametersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Parameters", "Parameter");
    for (int parameterIndex = 0, parameterLength = parametersValues.getLength(); parameterIndex < parameterLength; parameterIndex++) {
      org.w3c.dom.Node parameterNode = parametersValues.item(parameterIndex);

      String parameterKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(parameterNode, nsResolver, "Name", null));
      org.w3c.dom.Node parameterValue = NativeXmlUtility.selectSingleNode(parameterNode, nsResolver, "Value");
      if (parameterKey != null && parameterValue != null)
        readObjectInDictionary(compositeDataSourceItem.getParameters(), parameterKey, parameterValue, nsResolver);
    }

    // ResourceItem goes back through the base item dispatcher, so the nested item may be composite
    // or plain and may carry a ResourceItem of its own. Reading stops at the first item without
    // one.
    compositeDataSourceItem.setResourceItem(readBaseDataSourceItemType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ResourceItem"), nsResolver));

    return compositeDataSourceItem;
  }

  /**
   * Reads a composite data source: Id, Provider, Description, Subtitle, a Properties dictionary,
   * the JoinExpression string and its DataSetItem entries. Each DataSetItem pairs an alias with a
   * data spec, so a composite source's contents can reach any of the data spec readers.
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

    org.w3c.dom.NodeList dataSetItemValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "DataSetItem", null);
    for (int dataSetItemIndex = 0, dataSetItemLength = dataSetItemValues.getLength(); dataSetItemIndex < dataSetItemLength; dataSetItemIndex++) {
      org.w3c.dom.Node dataSetItemNode = dataSetItemValues.item(dataSetItemIndex);

      // Data set items are kept in document order. JoinExpression is stored as read, and nothing
      // here checks it against the aliases of these items.
      compositeDataSource.getDataSetItems().add(readDataSetItemType(dataSetItemNode, nsResolver));
    }

    return compositeDataSource;
  }

  /**
   * Reads one conditional formatting band: the band type, the band color, a nullable numeric Value
   * and a shape enum. The gauge band reader reads exactly the same four elements into a GaugeBand.
   */
  private static ConditionalFormattingBand readConditionalFormattingBandType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    ConditionalFormattingBand conditionalFormattingBand = new ConditionalFormattingBand();
    conditionalFormattingBand.setType(DashboardEnumDeserialization.readBandType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Type", null)));
    conditionalFormattingBand.setColor(DashboardEnumDeserialization.readBandColorType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Color", null)));
    conditionalFormattingBand.setValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Value", null)));
    conditionalFormattingBand.setShape(DashboardEnumDeserialization.readShapeType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Shape", null)));

    return conditionalFormattingBand;
  }

  /**
   * Reads conditional formatting: optional Minimum and Maximum bounds and an ordered band list.
   * Minimum and Maximum are read independently, so nothing here checks that the minimum lies below
   * the maximum.
   */
  private static ConditionalFormattingSpec readConditionalFormattingSpecType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    ConditionalFormattingSpec conditionalFormattingSpec = new ConditionalFormattingSpec();
    conditionalFormattingSpec.setMinimum(readBoundType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Minimum"), nsResolver));
    conditionalFormattingSpec.setMaximum(readBoundType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Maximum"), nsResolver));

    org.w3c.dom.NodeList bandsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Bands", "ConditionalFormattingBand");
    for (int i = 0, length = bandsValues.getLength(); i < length; i++) {
      org.w3c.dom.Node nodeNav = bandsValues.item(i);

      // Bands are read with the concrete band reader directly, so their xsi type is not checked
      // and readBandBaseType is not involved.
      conditionalFormattingSpec.getBands().add(readConditionalFormattingBandType(nodeNav, nsResolver));
    }

    return conditionalFormattingSpec;
  }

  /**
   * Public entry point for a whole dashboard. It reads the header strings and flags, then four
   * ordered collections: widgets, data sources, global filters and global variables. Each
   * collection is read and stored on its own; nothing here links a widget to a data source or a
   * filter by id, so such references stay as the strings the document holds.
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
    // FormatVersion here uses the one-argument readInt, unlike the visualization data specs, which
    // pass 0; AutoRefreshInterval uses the nullable reader instead.
    dashboardModel.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null)));
    dashboardModel.setUseAutoLayout(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UseAutoLayout", null)));
    dashboardModel.setAutoRefreshInterval(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AutoRefreshInterval", null)));
    // PasswordHash is copied as a string; this reader neither checks it nor uses it.
    dashboardModel.setPasswordHash(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "PasswordHash", null)));
    dashboardModel.setTags(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Tags", null)));

    org.w3c.dom.NodeList widgetsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Widgets", "Widget");
    for (int i = 0, length = widgetsValues.getLength(); i < length; i++) {
      org.w3c.dom.Node nodeNav = widgetsValues.item(i);

      // Each widget is parsed on its own, so reading widgets before data sources and filters has
      // no bearing on the result; reordering these loops would give the same model.
      dashboardModel.getWidgets().add(readWidgetType(nodeNav, nsResolver));
    }

    org.w3c.dom.NodeList dataSourcesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "DataSources", "DataSource");
    for (int dataSourceIndex = 0, dataSourceLength = dataSourcesValues.getLength(); dataSourceIndex < dataSourceLength; dataSourceIndex++) {
      org.w3c.dom.Node dataSourceNode = dataSourcesValues.item(dataSourceIndex);

      // Data sources go through the public dispatcher, so composite and plain sources can appear
      // side by side in the same DataSources list.
      dashboardModel.getDataSources().add(readBaseDataSourceType(dataSourceNode, nsResolver));
    }

    org.w3c.dom.NodeList globalFiltersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "GlobalFilters", "GlobalFilter");
    for (int globalFilterIndex = 0, globalFilterLength = globalFiltersValues.getLength(); globalFilterIndex < globalFilterLength; globalFilterIndex++) {
      org.w3c.dom.Node globalFilterNode = globalFiltersValues.item(globalFilterIndex);

      // Global filters are resolved by readGlobalFilterType. One filter with an unlisted xsi type
      // throws and abandons the whole dashboard, not just that filter.
      dashboardModel.getGlobalFilters().add(readGlobalFilterType(globalFilterNode, nsResolver));
    }

    org.w3c.dom.NodeList globalVariablesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "GlobalVariables", "GlobalVariable");
    for (int globalVariableIndex = 0, globalVariableLength = globalVariablesValues.getLength(); globalVariableIndex < globalVariableLength; globalVariableIndex++) {
      org.w3c.dom.Node globalVariableNode = globalVariablesValues.item(globalVariableIndex);

      // Global variables are read last. Their values come through readObject, so each Value
      // element keeps the Java type that its own xsi type selects.
      dashboardModel.getGlobalVariables().add(readGlobalVariableType(globalVariableNode, nsResolver));
    }

    return dashboardModel;
  }

  /**
   * Reads a rectangle of four doubles, each read with readDouble and 0.0 as its second argument.
   * Its one caller here is the scatter map settings reader, for ZoomRectangle.
   */
  private static DashboardRectangle readDashboardRectangleType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    DashboardRectangle dashboardRectangle = new DashboardRectangle();
    dashboardRectangle.setX(NativeXmlUtility.readDouble(NativeXmlUtility.evaluateXPath(nav, nsResolver, "X", null), 0.0));
    dashboardRectangle.setY(NativeXmlUtility.readDouble(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Y", null), 0.0));
    dashboardRectangle.setWidth(NativeXmlUtility.readDouble(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Width", null), 0.0));
    dashboardRectangle.setHeight(NativeXmlUtility.readDouble(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Height", null), 0.0));

    return dashboardRectangle;
  }

  /**
   * Reads a binding target that names a global filter by GlobalFilterId and one of its fields by
   * GlobalFilterFieldName. Both are kept as plain strings, and nothing here checks that the id
   * matches a filter in the dashboard.
   */
  private static DataBasedGlobalFilterBindingTarget readDataBasedGlobalFilterBindingTargetType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    DataBasedGlobalFilterBindingTarget dataBasedGlobalFilterBindingTarget = new DataBasedGlobalFilterBindingTarget();
    dataBasedGlobalFilterBindingTarget.setGlobalFilterId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "GlobalFilterId", null)));
    dataBasedGlobalFilterBindingTarget.setGlobalFilterFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "GlobalFilterFieldName", null)));

    return dataBasedGlobalFilterBindingTarget;
  }

  /**
   * Reads one ML task input mapping as three strings: ResultColumnName, InputColumnName and
   * FixedValue. All three are read every time; which one a consumer uses is not decided here.
   */
  private static DataProcessingInputField readDataProcessingInputFieldType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    DataProcessingInputField dataProcessingInputField = new DataProcessingInputField();
    dataProcessingInputField.setResultColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ResultColumnName", null)));
    dataProcessingInputField.setInputColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "InputColumnName", null)));
    dataProcessingInputField.setFixedValue(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FixedValue", null)));

    return dataProcessingInputField;
  }

  /**
   * Reads one ML task output field: two column names, the DataType enum that Field and XmlaFilter
   * also use, a feature name, the IsBoolean flag and a ReferenceColumn.
   */
  private static DataProcessingOutputField readDataProcessingOutputFieldType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    DataProcessingOutputField dataProcessingOutputField = new DataProcessingOutputField();
    dataProcessingOutputField.setOutputColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "OutputColumnName", null)));
    dataProcessingOutputField.setResultColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ResultColumnName", null)));
    dataProcessingOutputField.setDataType(DashboardEnumDeserialization.readDataType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DataType", null)));
    dataProcessingOutputField.setFeatureName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FeatureName", null)));
    dataProcessingOutputField.setIsBoolean(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsBoolean", null)));
    dataProcessingOutputField.setReferenceColumn(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ReferenceColumn", null)));

    return dataProcessingOutputField;
  }

  /**
   * Chooses the ML task reader from the xsi type. It is the only path into the three task readers,
   * and it is used by both ML post transformations and service additional tables.
   */
  private static DataProcessingTask readDataProcessingTaskType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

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

  /**
   * Reads one DataSetItem of a composite data source: an Alias and a polymorphic DataSpec. It has
   * the same first two members as readAdditionalTableType, but no join conditions.
   */
  private static DataSetItem readDataSetItemType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

    DataSetItem dataSetItem = new DataSetItem();
    dataSetItem.setAlias(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Alias", null)));
    dataSetItem.setDataSpec(readDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSpec"), nsResolver));

    return dataSetItem;
  }

  /**
   * Dispatches among the six data source based global filter kinds. readGlobalFilterType also
   * tests these six names itself, so a node with one of these types reaches the same reader by
   * either path.
   */
  private static DataSourceBasedGlobalFilter readDataSourceBasedGlobalFilterType(org.w3c.dom.Node nav, Object nsResolver) {
    if (nav == null)
      return null;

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
   * Reads a plain data source item, with exactly the members of the composite item reader.
   * Properties and Parameters are two separate dictionaries even though their entries have the
   * same Name/Value shape, so a key present in both is stored twice, once in each.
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
      // A Property without a Name or a Value is dropped silently, and the loop goes on with the
      // next one.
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

    // ResourceItem lets one item wrap another; the recursion through readBaseDataSourceItemType
    // ends at the first item without that child.
    dataSourceItem.setResourceItem(readBaseDataSourceItemType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ResourceItem"), nsResolver));

    return dataSourceItem;
  }

	
	
	
	
	
	/**
	 * Reads a plain data source: four strings and a Properties dictionary. Unlike the composite
	 * source reader, it reads no JoinExpression or DataSetItem elements, so such children on a
	 * plain source are ignored.
	 */
	private static DataSource readDataSourceType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DataSource dataSource = new DataSource();
		
		dataSource.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
		
		
		
		dataSource.setProvider(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Provider", null)));
		
		
		
		dataSource.setDescription(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Description", null)));
		
		
		
		dataSource.setSubtitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Subtitle", null)));
		
		

		
		
		
		
		NodeList propertiesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Properties", "Property");
		
		
	    int propertiesCount = propertiesValues.getLength();
	    
	    
	    for (int i = 0; i < propertiesCount; i++) {
	    	
	    	Node nodeNav = propertiesValues.item(i);
	    	String dictionaryKey = NativeXmlUtility.readString(
	    			NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
		    Node valueNode = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
		    // Entries need both a Name and a Value to be stored; a Property with only one of them
		    // is dropped without error, as in the other Properties loops.
		    if(dictionaryKey != null && valueNode != null)
		    	readObjectInDictionary(dataSource.getProperties(), dictionaryKey,valueNode, nsResolver);
	    	
	    }
	    
		
		
		
		
		return dataSource;
		
	}
	
	
	
	
	
	/**
	 * Reads the bindings block of a data spec: an optional UrlBinding and an ordered list of
	 * Binding items. Each Binding resolves its own Source and Target by xsi type, so one unknown
	 * kind in any binding stops reading the whole data spec.
	 */
	private static DataSpecBindings readDataSpecBindingsType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DataSpecBindings dataSpecBindings = new DataSpecBindings();
		
		// UrlBinding is a single optional element; when selectSingleNode yields null, the member
		// is set to null rather than to an empty object.
		dataSpecBindings.setUrlBinding(readUrlBindingType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "UrlBinding"), nsResolver));
		
		
		
		
		
		
		
		NodeList bindingsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Bindings", "Binding");
		
		
	    int bindingsCount = bindingsValues.getLength();
	    
	    
	    for (int i = 0; i < bindingsCount; i++) {
	    	
	    	Node nodeNav = bindingsValues.item(i);
	    	
	    	// Bindings keep document order. readBindingType never returns null for the nodes given
	    	// here, so the list holds no null entries.
	    	dataSpecBindings.getBindings().add(readBindingType(nodeNav, nsResolver));
	    	
	    }
	    
		
		
		
		
		return dataSpecBindings;
		
	}
	
	
	
	
	
	
	/**
	 * Dispatches a DataSpec node to one of four readers. The resource, tabular, text box and XMLA
	 * specs all read DataSourceItem, Expiration with 1440 as its second argument, and Bindings the
	 * same way, then add their own members.
	 */
	private static DataSpec readDataSpecType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
	    
	    // Each branch returns at once, so the first exact match decides. The names are distinct,
	    // so the order of the tests does not change the result.
	    if (instanceType.equals("ResourceDataSpecType")) {
	        return readResourceDataSpecType(nav, nsResolver);
	    }
	    else if (instanceType.equals("TabularDataSpecType")) {
	        return readTabularDataSpecType(nav, nsResolver);
	    }
	    else if (instanceType.equals("TextBoxDataSpecType")) {
	        return readTextBoxDataSpecType(nav, nsResolver);
	    }
	    else if (instanceType.equals("XmlaDataSpecType")) {
	        return readXmlaDataSpecType(nav, nsResolver);
	    }
	    
	    else {
	        throw new RuntimeException("Invalid element type: " + instanceType);
	    }		
		
	}
	
	
	
	
	
	/**
	 * Reads date formatting, whose only member is the DateFormat string. It is reached from
	 * readFormattingSpecType and directly from the summarization date field reader.
	 */
	private static DateFormattingSpec readDateFormattingSpecType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DateFormattingSpec dateFormattingSpec = new DateFormattingSpec();
		
		dateFormattingSpec.setDateFormat(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateFormat", null)));
		
		
		
		
		
		return dateFormattingSpec;
		
	}
	
	
	
	
	
	/**
	 * Reads a binding target for the date filter. GlobalFilterFieldName comes from the document,
	 * but the filter id does not: it is always set to DateGlobalFilter.mainDateGlobalFilterId. Any
	 * GlobalFilterId element on the node is ignored, and every date target points at that one
	 * filter.
	 */
	private static DateGlobalFilterBindingTarget readDateGlobalFilterBindingTargetType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DateGlobalFilterBindingTarget dateGlobalFilterBindingTarget = new DateGlobalFilterBindingTarget();
		
		dateGlobalFilterBindingTarget.setGlobalFilterFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "GlobalFilterFieldName", null)));
		
		
		
		
		
		// The id comes from the constant, not from XML. Without this line, the id would be
		// whatever DateGlobalFilterBindingTarget's constructor leaves there.
		dateGlobalFilterBindingTarget.setGlobalFilterId(DateGlobalFilter.mainDateGlobalFilterId);
		
		
		
		
		return dateGlobalFilterBindingTarget;
		
	}
	
	
	
	
	
	/**
	 * Reads the date global filter: Id, Title, the date rule enum, an optional custom range, and
	 * IncludeToday read with true as its second argument. The date time filter and XMLA date
	 * filter readers read the same rule, range and IncludeToday trio.
	 */
	private static DateGlobalFilter readDateGlobalFilterType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DateGlobalFilter dateGlobalFilter = new DateGlobalFilter();
		
		dateGlobalFilter.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
		
		
		
		dateGlobalFilter.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
		
		
		
		dateGlobalFilter.setRuleType(DashboardEnumDeserialization.readDateRuleType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RuleType", null)));
		
		
		
		// CustomDateRange is read whatever RuleType says, so a range is kept even when the rule
		// does not use it.
		dateGlobalFilter.setCustomDateRange(readDateRangeType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "CustomDateRange"), nsResolver));
		
		
		
		
		dateGlobalFilter.setIncludeToday(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IncludeToday", null), true));
		
		
		
		
		return dateGlobalFilter;
		
	}
	
	
	
	
	
	/**
	 * Reads From and To through the nullable date time reader. Nothing compares the two, so a
	 * range with From after To is passed on as written.
	 */
	private static DateRange readDateRangeType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DateRange dateRange = new DateRange();
		
		dateRange.setFrom(NativeXmlUtility.readDateTimeNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "From", null)));
		
		
		
		dateRange.setTo(NativeXmlUtility.readDateTimeNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "To", null)));
		
		
		
		
		
		return dateRange;
		
	}
	
	
	
	
	
	/**
	 * Reads the only FieldSettings kind: DateFiscalYearStartMonth with the one-argument readInt,
	 * and the DisplayInLocalTimeZone flag. No range check is made on the month value.
	 */
	private static DateTimeFieldSettings readDateTimeFieldSettingsType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DateTimeFieldSettings dateTimeFieldSettings = new DateTimeFieldSettings();
		
		dateTimeFieldSettings.setDateFiscalYearStartMonth(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateFiscalYearStartMonth", null)));
		
		
		
		dateTimeFieldSettings.setDisplayInLocalTimeZone(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayInLocalTimeZone", null)));
		
		
		
		
		
		return dateTimeFieldSettings;
		
	}
	
	
	
	
	
	/**
	 * Reads a date time filter. Every filter reader here opens with the FilterType enum and the
	 * SelectedValues list. This kind then adds the fiscal year start and local time zone members
	 * also found in DateTimeFieldSettings, plus the rule, range and IncludeToday members of the
	 * date global filter.
	 */
	private static DateTimeFilter readDateTimeFilterType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DateTimeFilter dateTimeFilter = new DateTimeFilter();
		
		dateTimeFilter.setFilterType(DashboardEnumDeserialization.readFilterEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FilterType", null)));
		
		
		
		
		
		NodeList selectedValuesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedValues", "FilterValue");
		
		
	    int selectedValuesCount = selectedValuesValues.getLength();
	    
	    
	    for (int i = 0; i < selectedValuesCount; i++) {
	    	
	    	Node nodeNav = selectedValuesValues.item(i);
	    	
	    	// Each FilterValue keeps its Value through readObject, so the selected values can be
	    	// numbers, booleans, dates or strings, depending on each Value element's xsi type.
	    	dateTimeFilter.getSelectedValues().add(readFilterValueType(nodeNav, nsResolver));
	    	
	    }
	    
		
		
		
		
		dateTimeFilter.setDateFiscalYearStartMonth(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateFiscalYearStartMonth", null)));
		
		
		
		dateTimeFilter.setDisplayInLocalTimeZone(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayInLocalTimeZone", null)));
		
		
		
		dateTimeFilter.setRuleType(DashboardEnumDeserialization.readDateRuleType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RuleType", null)));
		
		
		
		dateTimeFilter.setCustomDateRange(readDateRangeType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "CustomDateRange"), nsResolver));
		
		
		
		
		dateTimeFilter.setIncludeToday(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IncludeToday", null), true));
		
		
		
		
		return dateTimeFilter;
		
	}
	
	
	
	
	
	/**
	 * Reads a dimension column, which holds a summarization field, an XMLA element, or both, each
	 * optional. Both are read whenever present; nothing here enforces that only one is set.
	 */
	private static DimensionColumnSpec readDimensionColumnSpecType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DimensionColumnSpec dimensionColumnSpec = new DimensionColumnSpec();
		
		// The summarization side accepts only the date and regular field types, through
		// readSummarizationDimensionFieldType; a value field type here throws.
		dimensionColumnSpec.setSummarizationField(readSummarizationDimensionFieldType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "SummarizationField"), nsResolver));
		
		
		
		
		
		
		// XmlaElement is dispatched among the four XMLA element kinds, the same set that the XMLA
		// data spec lists use.
		dimensionColumnSpec.setXmlaElement(readXmlaDimensionElementType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "XmlaElement"), nsResolver));
		
		
		
		
		
		return dimensionColumnSpec;
		
	}
	
	
	
	
	
	/**
	 * Reads DIY visualization settings as three strings: VisualizationType, Title and Url.
	 */
	private static DIYVisualizationSettings readDIYVisualizationSettingsType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DIYVisualizationSettings diyVisualizationSettings = new DIYVisualizationSettings();
		
		diyVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
		
		
		
		diyVisualizationSettings.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
		
		
		
		diyVisualizationSettings.setUrl(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Url", null)));
		
		
		
		
		
		return diyVisualizationSettings;
		
	}
	
	
	
	
	
	/**
	 * Reads one field of an entities query: its Name and a Path string list, which is empty when
	 * Path is missing.
	 */
	private static EntitiesQueryField readEntitiesQueryFieldType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    EntitiesQueryField entitiesQueryField = new EntitiesQueryField();
		
		entitiesQueryField.setName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Name", null)));
		
		
		
		entitiesQueryField.setPath(readArrayOfString(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "Path"), nsResolver));
		
		
		
		
		
		return entitiesQueryField;
		
	}
	
	
	
	
	
	/**
	 * Reads an EntitiesQuery, a list of SelectedField entries. It is reached only from readObject
	 * and readObjectInDictionary, when a value's xsi type is EntitiesQueryType, so it appears
	 * inside properties, parameters and filter values rather than as a named member.
	 */
	private static EntitiesQuery readEntitiesQueryType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    EntitiesQuery entitiesQuery = new EntitiesQuery();
		
		
		
		
		
		
		// A null item name again: each SelectedField element becomes one EntitiesQueryField, in
		// document order.
		NodeList selectedFieldValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedField", null);
		
		
	    int selectedFieldCount = selectedFieldValues.getLength();
	    
	    
	    for (int i = 0; i < selectedFieldCount; i++) {
	    	
	    	Node nodeNav = selectedFieldValues.item(i);
	    	
	    	entitiesQuery.getSelectedFields().add(readEntitiesQueryFieldType(nodeNav, nsResolver));
	    	
	    }
	    
		
		
		
		
		return entitiesQuery;
		
	}
	
	
	
	
	
	/**
	 * Reads a range of four ints with the one-argument readInt: LocationX, LengthX, LocationY and
	 * LengthY. Like EntitiesQuery, it is reached only from readObject and readObjectInDictionary,
	 * for values typed ExcelRangeType. No bounds or sign checks are made.
	 */
	private static ExcelRange readExcelRangeType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    ExcelRange excelRange = new ExcelRange();
		
		excelRange.setLocationX(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LocationX", null)));
		
		
		
		excelRange.setLengthX(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LengthX", null)));
		
		
		
		excelRange.setLocationY(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LocationY", null)));
		
		
		
		excelRange.setLengthY(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LengthY", null)));
		
		
		
		
		
		return excelRange;
		
	}
	
	
	
	
	
	/**
	 * Reads a binding source that names a field by FieldName.
	 */
	private static FieldBindingSource readFieldBindingSourceType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    FieldBindingSource fieldBindingSource = new FieldBindingSource();
		
		fieldBindingSource.setFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldName", null)));
		
		
		
		
		
		return fieldBindingSource;
		
	}
	
	
	
	
	
	/**
	 * Dispatches field settings. DateTimeFieldSettingsType is the only kind accepted; any other
	 * xsi type throws.
	 */
	private static FieldSettings readFieldSettingsType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
	    
	    if (instanceType.equals("DateTimeFieldSettingsType")) {
	        return readDateTimeFieldSettingsType(nav, nsResolver);
	    }
	    
	    else {
	        throw new RuntimeException("Invalid element type: " + instanceType);
	    }		
		
	}
	
	
	
	
	
	/**
	 * Reads one tabular Field. It starts with the name, label, data type enum, hidden and
	 * calculated flags, expression and sorting. Then come four optional nested parts (a
	 * polymorphic Filter, polymorphic Formatting, ConditionalFormatting and polymorphic Settings),
	 * the TableAlias and a Properties dictionary. The same reader serves both the Fields and the
	 * TransposedFields of a tabular data spec.
	 */
	private static Field readFieldType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    Field field = new Field();
		
		field.setFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldName", null)));
		
		
		
		field.setFieldLabel(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldLabel", null)));
		
		
		
		// FieldType uses the same DataType enum reader as ML output fields and XMLA filters.
		field.setFieldType(DashboardEnumDeserialization.readDataType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldType", null)));
		
		
		
		field.setIsHidden(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsHidden", null)));
		
		
		
		field.setIsCalculated(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsCalculated", null)));
		
		
		
		field.setExpression(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Expression", null)));
		
		
		
		field.setSorting(DashboardEnumDeserialization.readSortingType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Sorting", null)));
		
		
		
		// The Filter may be any of six filter kinds, including the XMLA ones, chosen by
		// readFilterType from the xsi type.
		field.setFilter(readFilterType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "Filter"), nsResolver));
		
		
		
		
		
		// Formatting is dispatched to date or number formatting; a Formatting element with neither
		// type throws and ends the read.
		field.setFormatting(readFormattingSpecType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "Formatting"), nsResolver));
		
		
		
		
		
		field.setConditionalFormatting(readConditionalFormattingSpecType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "ConditionalFormatting"), nsResolver));
		
		
		
		
		
		// Settings accepts only the date time field settings type, so a Settings element of any
		// other kind ends the read.
		field.setSettings(readFieldSettingsType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "Settings"), nsResolver));
		
		
		
		
		
		field.setTableAlias(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "TableAlias", null)));
		
		
		
		
		
		
		// Properties follow the same Name/Value rule as the data source readers: an entry missing
		// either part is skipped.
		NodeList propertiesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Properties", "Property");
		
		
	    int propertiesCount = propertiesValues.getLength();
	    
	    
	    for (int i = 0; i < propertiesCount; i++) {
	    	
	    	Node nodeNav = propertiesValues.item(i);
	    	
	    	String dictionaryKey = NativeXmlUtility.readString(
	    			NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
		    Node valueNode = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
		    if(dictionaryKey != null && valueNode != null)
		    	readObjectInDictionary(field.getProperties(), dictionaryKey,valueNode, nsResolver);
	    	
	    }
	    
		
		
		
		
		return field;
		
	}
	
	
	
	
	
	
	/**
	 * Dispatches a Filter node to one of six filter readers. All six start with FilterType and
	 * SelectedValues but differ after that. Number and string filters read a rule and a Value, the
	 * date based ones read a date rule and a range, the time filter reads a time rule and a range,
	 * and the XMLA regular filter reads a nested rule.
	 */
	private static Filter readFilterType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
	    
	    if (instanceType.equals("DateTimeFilterType")) {
	        return readDateTimeFilterType(nav, nsResolver);
	    }
	    else if (instanceType.equals("NumberFilterType")) {
	        return readNumberFilterType(nav, nsResolver);
	    }
	    else if (instanceType.equals("StringFilterType")) {
	        return readStringFilterType(nav, nsResolver);
	    }
	    else if (instanceType.equals("TimeFilterType")) {
	        return readTimeFilterType(nav, nsResolver);
	    }
	    else if (instanceType.equals("XmlaDateFilterType")) {
	        return readXmlaDateFilterType(nav, nsResolver);
	    }
	    else if (instanceType.equals("XmlaRegularFilterType")) {
	        return readXmlaRegularFilterType(nav, nsResolver);
	    }
	    
	    else {
	        throw new RuntimeException("Invalid element type: " + instanceType);
	    }		
		
	}
	
	
	
	
	
	/**
	 * Reads one selected filter value: a Name string and a Value read through readObject. A Value
	 * element without an xsi type comes back as its raw text, while one typed xsd:double comes
	 * back from readDoubleNullable.
	 */
	private static FilterValue readFilterValueType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    FilterValue filterValue = new FilterValue();
		
		filterValue.setName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Name", null)));
		
		
		
		// A missing Value element gives null, because readObject returns null for a null node.
		filterValue.setValue(readObject(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "Value"), nsResolver));
		
		
		
		
		
		return filterValue;
		
	}
	
	
	
	
	
	/**
	 * Reads the four field names that a financial chart maps to open, high, low and close.
	 */
	private static FinancialSettings readFinancialSettingsType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    FinancialSettings financialSettings = new FinancialSettings();
		
		financialSettings.setFinancialOpenField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FinancialOpenField", null)));
		
		
		
		financialSettings.setFinancialHighField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FinancialHighField", null)));
		
		
		
		financialSettings.setFinancialLowField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FinancialLowField", null)));
		
		
		
		financialSettings.setFinancialCloseField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FinancialCloseField", null)));
		
		
		
		
		
		return financialSettings;
		
	}
    /**
     * Reads a financial data spec: the ad hoc header, Rows, and four measure lists, Open, High,
     * Low and Close, each with Value items. The lists are read independently, so nothing here
     * makes them the same length.
     */
    private static FinancialVisualizationDataSpec readFinancialVisualizationDataSpecType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        FinancialVisualizationDataSpec financialVisualizationDataSpec = new FinancialVisualizationDataSpec();

        financialVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
        financialVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));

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
     * Reads forecasting options. PeriodsToForecast and SeasonLength both pass 12 to readInt, while
     * the linear regression reader passes 0 for its own PeriodsToForecast. The same element name
     * is thus read with different second arguments by the two transformations.
     */
    private static ForecastingTransformation readForecastingTransformationType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        ForecastingTransformation forecastingTransformation = new ForecastingTransformation();

        // The two ints are read independently, so nothing here checks that the forecast length
        // relates to the season length.
        forecastingTransformation.setPeriodsToForecast(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "PeriodsToForecast", null), 12));
        forecastingTransformation.setSeasonLength(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SeasonLength", null), 12));
        forecastingTransformation.setPeriodType(DashboardEnumDeserialization.readDateAggregationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "PeriodType", null)));
        forecastingTransformation.setIncludeBounds(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IncludeBounds", null)));

        return forecastingTransformation;
    }

    /**
     * Dispatches formatting to the date or number formatting reader; any other xsi type throws.
     */
    private static FormattingSpec readFormattingSpecType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
        if (instanceType.equals("DateFormattingSpecType"))  return readDateFormattingSpecType(nav, nsResolver);
        if (instanceType.equals("NumberFormattingSpecType"))  return readNumberFormattingSpecType(nav, nsResolver);
        throw new java.lang.RuntimeException("Invalid element type: " + instanceType);
    }

    /**
     * Reads a gauge band with the same four members as a conditional formatting band, each read in
     * the same way.
     */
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
     * Reads gauge settings: the view type, optional Minimum and Maximum bounds, repeated GaugeBand
     * elements, three column names, and SingleValueFormattingEnabled with true as its second
     * argument.
     */
    private static GaugeVisualizationSettings readGaugeVisualizationSettingsType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        GaugeVisualizationSettings gaugeVisualizationSettings = new GaugeVisualizationSettings();

        gaugeVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
        gaugeVisualizationSettings.setViewType(DashboardEnumDeserialization.readGaugeViewType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ViewType", null)));
        gaugeVisualizationSettings.setMinimum(readBoundType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Minimum"), nsResolver));
        gaugeVisualizationSettings.setMaximum(readBoundType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Maximum"), nsResolver));

        // GaugeBand passes a null item name and calls readGaugeBandType directly, so bands are
        // taken as repeated elements and their xsi type is not checked.
        NodeList gaugeBandValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "GaugeBand", null);
        int gaugeBandCount = gaugeBandValues.getLength();
        for (int i = 0; i < gaugeBandCount; i++) {
            Node gaugeBandNav = gaugeBandValues.item(i);
            gaugeVisualizationSettings.getGaugeBands().add(readGaugeBandType(gaugeBandNav, nsResolver));
        }

        gaugeVisualizationSettings.setValueColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ValueColumnName", null)));
        gaugeVisualizationSettings.setLabelColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LabelColumnName", null)));
        gaugeVisualizationSettings.setTargetColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "TargetColumnName", null)));
        gaugeVisualizationSettings.setSingleValueFormattingEnabled(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SingleValueFormattingEnabled", null), true));

        return gaugeVisualizationSettings;
    }

    /**
     * Reads the four members that geo map settings share: VisualizationType, ShowLegends with
     * true, Region and a nullable ColorIndex. The choropleth and scatter map readers repeat these
     * four before their own members.
     */
    private static GeoMapBaseVisualizationSettings readGeoMapBaseVisualizationSettingsType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        GeoMapBaseVisualizationSettings geoMapBaseVisualizationSettings = new GeoMapBaseVisualizationSettings();

        geoMapBaseVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
        geoMapBaseVisualizationSettings.setShowLegends(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowLegends", null), true));
        geoMapBaseVisualizationSettings.setRegion(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Region", null)));
        geoMapBaseVisualizationSettings.setColorIndex(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColorIndex", null)));

        return geoMapBaseVisualizationSettings;
    }

    /**
     * Reads one selected item of a global filter. Its FieldValue entries go into a dictionary
     * keyed by FieldName, not by Name as in the Properties loops. An entry without a FieldName or
     * a Value is skipped. ExpansionPath is a string list, empty when missing.
     */
    private static GlobalFilterSelectedItem readGlobalFilterSelectedItemType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        GlobalFilterSelectedItem globalFilterSelectedItem = new GlobalFilterSelectedItem();

        // FieldValue passes a null item name, so each repeated FieldValue element is one key and
        // value pair. A typed Value is stored through the matching typed dictionary setter.
        NodeList fieldValueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "FieldValue", null);
        int fieldValueCount = fieldValueValues.getLength();
        for (int i = 0; i < fieldValueCount; i++) {
            Node fieldValueNav = fieldValueValues.item(i);
            String dictionaryKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(fieldValueNav, nsResolver, "FieldName", null));
            Node valueNode = NativeXmlUtility.selectSingleNode(fieldValueNav, nsResolver, "Value");
            if (dictionaryKey != null && valueNode != null) {
                readObjectInDictionary(globalFilterSelectedItem.getFieldValues(), dictionaryKey, valueNode, nsResolver);
            }
        }

        // The expansion path is always set, to an empty list at least, so consumers of a selected
        // item never see a null path from this reader.
        globalFilterSelectedItem.setExpansionPath(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ExpansionPath"), nsResolver));

        return globalFilterSelectedItem;
    }

    /**
     * Dispatches a global filter by xsi type. It tests the date filter and the six data source
     * based kinds directly, so those kinds do not need the second dispatcher. An unlisted name
     * throws.
     */
    private static GlobalFilter readGlobalFilterType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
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

    /**
     * Reads a binding target that names a global variable by GlobalVariableName.
     */
    private static GlobalVariableBindingTarget readGlobalVariableBindingTargetType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        GlobalVariableBindingTarget globalVariableBindingTarget = new GlobalVariableBindingTarget();

        globalVariableBindingTarget.setGlobalVariableName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "GlobalVariableName", null)));

        return globalVariableBindingTarget;
    }

    /**
     * Reads a global variable. Type is an enum read from its own element, while the Java type of
     * the value comes from the Value element's xsi type, through readObject. The two are read
     * independently and nothing here checks that they agree. A Value typed xsd:int yields whatever
     * readIntNullable returns, whatever Type says.
     */
    private static GlobalVariable readGlobalVariableType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        GlobalVariable globalVariable = new GlobalVariable();

        globalVariable.setName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Name", null)));
        globalVariable.setIsHidden(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsHidden", null)));
        globalVariable.setType(DashboardEnumDeserialization.readGlobalVariableValueType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Type", null)));
        // A Value element without an xsi type is stored as its raw text, whatever Type holds.
        globalVariable.setValue(readObject(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Value"), nsResolver));

        return globalVariable;
    }

    /**
     * Reads a grid data spec: an ordered list of Column items, each read as a TabularColumnSpec
     * holding only a field name.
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
     * Reads grid settings: type, HideGrandTotals, font size, a shared Style and per-column styles.
     * The pivot settings reader reads the same members into a PivotVisualizationSettings, and the
     * sparkline settings reader starts with them too.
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

    /**
     * Reads the Style block used by grid, pivot and sparkline settings: FixedLeftColumns plus
     * three alignments, all read with the same text alignment enum reader.
     */
    private static GridVisualizationStyle readGridVisualizationStyle(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        GridVisualizationStyle gridVisualizationStyle = new GridVisualizationStyle();

        gridVisualizationStyle.setFixedLeftColumns(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FixedLeftColumns", null)));
        gridVisualizationStyle.setTextAlignment(DashboardEnumDeserialization.readTextAlignment(NativeXmlUtility.evaluateXPath(nav, nsResolver, "TextAlignment", null)));
        gridVisualizationStyle.setNumericAlignment(DashboardEnumDeserialization.readTextAlignment(NativeXmlUtility.evaluateXPath(nav, nsResolver, "NumericAlignment", null)));
        gridVisualizationStyle.setDateAlignment(DashboardEnumDeserialization.readTextAlignment(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateAlignment", null)));

        return gridVisualizationStyle;
    }

    /**
     * Reads which heat map layers are on. PinsLayerEnabled passes true and HeatMapLayerEnabled
     * passes false as the second argument to readBool, so the two flags are read with opposite
     * second arguments.
     */
    private static HeatMapLayersSettings readHeatMapLayersSettingsType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        HeatMapLayersSettings heatMapLayersSettings = new HeatMapLayersSettings();

        heatMapLayersSettings.setPinsLayerEnabled(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "PinsLayerEnabled", null), true));
        heatMapLayersSettings.setHeatMapLayerEnabled(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "HeatMapLayerEnabled", null), false));

        return heatMapLayersSettings;
    }

    /**
     * Reads heat map settings. MapType through DisplayValueColor match the map settings reader,
     * but LocationType uses the heat map location enum reader. The last member is a Layers block
     * instead of GeolocationColumnName.
     */
    private static HeatMapVisualizationSettings readHeatMapVisualizationSettingsType(Node nav, Object nsResolver) {
        if (nav == null)  return null;
        HeatMapVisualizationSettings heatMapVisualizationSettings = new HeatMapVisualizationSettings();

        heatMapVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
        heatMapVisualizationSettings.setMapType(DashboardEnumDeserialization.readMapVisualizationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "MapType", null)));
        heatMapVisualizationSettings.setLatitudeColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LatitudeColumnName", null)));
        heatMapVisualizationSettings.setLongitudeColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LongitudeColumnName", null)));
        heatMapVisualizationSettings.setLatitudeLongitudeColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LatitudeLongitudeColumnName", null)));
        heatMapVisualizationSettings.setDisplayColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayColumnName", null)));
        heatMapVisualizationSettings.setDisplayValueColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayValueColumnName", null)));
        heatMapVisualizationSettings.setDisplayValueColor(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayValueColor", null)));
        heatMapVisualizationSettings.setLocationType(DashboardEnumDeserialization.readHeatMapLocationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LocationType", null)));
        // Layers is optional; when selectSingleNode yields null, the member stays null rather than
        // getting a block built from readBool's second arguments.
        heatMapVisualizationSettings.setLayers(readHeatMapLayersSettingsType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Layers"), nsResolver));

        return heatMapVisualizationSettings;
    }
    /**
     * Reads a hierarchical global filter with only the shared data source based filter members:
     * identity, flags, selected items, a tabular DataSpec and SelectedFieldName. The ad hoc,
     * parameter based and parent child readers each add members after these.
     */
    private static HierarchicalGlobalFilter readHierarchicalGlobalFilterType(Node nav, Object nsResolver) {
        if (nav == null) return null;
        HierarchicalGlobalFilter hierarchicalGlobalFilter = new HierarchicalGlobalFilter();
        hierarchicalGlobalFilter.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
        hierarchicalGlobalFilter.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
        hierarchicalGlobalFilter.setIsDynamic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsDynamic", null)));
        hierarchicalGlobalFilter.setAllowMultipleSelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowMultipleSelection", null)));
        hierarchicalGlobalFilter.setAllowEmptySelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowEmptySelection", null)));
        hierarchicalGlobalFilter.setSortByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SortByLabel", null), true));
        {
            NodeList selectedItemValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedItem", null);
            int selectedItemCount = selectedItemValues.getLength();
            for (int i = 0; i < selectedItemCount; i++) {
                Node nodeNav = selectedItemValues.item(i);
                hierarchicalGlobalFilter.getSelectedItems().add(readGlobalFilterSelectedItemType(nodeNav, nsResolver));
            }
        }
        // As in the other hierarchy filters, DataSpec is read straight as tabular, so no xsi type
        // is required on it here.
        hierarchicalGlobalFilter.setDataSpec(readTabularDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSpec"), nsResolver));
        hierarchicalGlobalFilter.setSelectedFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SelectedFieldName", null)));
        return hierarchicalGlobalFilter;
    }


    /**
     * Dispatches among seventeen visualization data spec names; apart from its Labels entry, each
     * target reads the AdHocFields and FormatVersion header. It covers every kind that the labels
     * dispatcher accepts, plus the pivot spec. Names it does not list throw.
     */
    private static HierarchyVisualizationDataSpec readHierarchyVisualizationDataSpecType(Node nav, Object nsResolver) {
        if (nav == null) return null;
        String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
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
            throw new RuntimeException("Invalid element type: " + instanceType);
        }
    }


    /**
     * Reads the base indicator data spec: the ad hoc header, Rows, a Date dimension and a Value
     * measure list. The indicator and indicator target readers read these same members and add
     * their own.
     */
    private static IndicatorBaseVisualizationDataSpec readIndicatorBaseVisualizationDataSpecType(Node nav, Object nsResolver) {
        if (nav == null) return null;
        IndicatorBaseVisualizationDataSpec indicatorBaseVisualizationDataSpec = new IndicatorBaseVisualizationDataSpec();
        indicatorBaseVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
        indicatorBaseVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
        {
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
        // Date is a single optional dimension; a missing Date leaves it null while the lists
        // around it stay empty.
        indicatorBaseVisualizationDataSpec.setDate(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Date"), nsResolver));
        {
            NodeList valueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Value", "Value");
            int valueCount = valueValues.getLength();
            for (int i = 0; i < valueCount; i++) {
                Node nodeNav = valueValues.item(i);
                indicatorBaseVisualizationDataSpec.getValue().add(readMeasureColumnSpecType(nodeNav, nsResolver));
            }
        }
        return indicatorBaseVisualizationDataSpec;
    }


    /**
     * Reads an indicator target data spec: the indicator base members, a Target measure list, a
     * date filter type enum and an optional CustomDateRange.
     */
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
            NodeList targetValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Target", "Value");
            int targetCount = targetValues.getLength();
            for (int i = 0; i < targetCount; i++) {
                Node nodeNav = targetValues.item(i);
                indicatorTargetVisualizationDataSpec.getTarget().add(readMeasureColumnSpecType(nodeNav, nsResolver));
            }
        }
        // DateFilterType and CustomDateRange are read independently, so a custom range is kept
        // even when the filter type does not call for one.
        indicatorTargetVisualizationDataSpec.setDateFilterType(DashboardEnumDeserialization.readIndicatorTargetDateFilterType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateFilterType", null)));
        indicatorTargetVisualizationDataSpec.setCustomDateRange(readDateRangeType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "CustomDateRange"), nsResolver));
        return indicatorTargetVisualizationDataSpec;
    }


    /**
     * Reads indicator target settings with the same four members as indicator settings: type,
     * difference mode, PositiveIsRed with the one-argument readBool, and IncludeToday with true.
     * The sparkline settings read PositiveIsRed with false instead.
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


    /**
     * Reads an indicator data spec: the indicator base members plus the IndicatorType enum, read
     * with the same enum reader that the sparkline data spec uses.
     */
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
        indicatorVisualizationDataSpec.setIndicatorType(DashboardEnumDeserialization.readIndicatorVisualizationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IndicatorType", null)));
        return indicatorVisualizationDataSpec;
    }


    /**
     * Reads indicator settings; the members match readIndicatorTargetVisualizationSettingsType one
     * for one, including the readBool forms.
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
     * Reads a join condition as a pair of field names, left and right; nothing here checks that
     * either field exists in the joined specs.
     */
    private static JoinCondition readJoinConditionType(Node nav, Object nsResolver) {
        if (nav == null) return null;
        JoinCondition joinCondition = new JoinCondition();
        joinCondition.setLeftFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LeftFieldName", null)));
        joinCondition.setRightFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RightFieldName", null)));
        return joinCondition;
    }


    /**
     * Dispatches among fifteen data spec names by xsi type. Pivot is missing from this list, so a
     * pivot spec that reaches here throws, while the hierarchy dispatcher and
     * readVisualizationDataSpecType both accept it.
     */
    private static LabelsVisualizationDataSpec readLabelsVisualizationDataSpecType(Node nav, Object nsResolver) {
        if (nav == null) return null;
        String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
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
            throw new RuntimeException("Invalid element type: " + instanceType);
        }
    }
	

	/**
	 * Reads a linear gauge data spec: the ad hoc header, Rows and two measure lists, Value and
	 * Target, both with Value items. It has no Date member, unlike the indicator target spec,
	 * which also reads Target.
	 */
	private static LinearGaugeVisualizationDataSpec readLinearGaugeVisualizationDataSpecType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		LinearGaugeVisualizationDataSpec linearGaugeVisualizationDataSpec = new LinearGaugeVisualizationDataSpec();
		linearGaugeVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
		linearGaugeVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
		{
			NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
			int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
			for (int i = 0; i < adHocExpandedElementsCount; ++i)
			{
				Node nodeNav = adHocExpandedElementsValues.item(i);
				linearGaugeVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(nodeNav, nsResolver));
			}
		}
		{
			NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "Row");
			int rowsCount = rowsValues.getLength();
			for (int i = 0; i < rowsCount; ++i)
			{
				Node nodeNav = rowsValues.item(i);
				linearGaugeVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(nodeNav, nsResolver));
			}
		}
		{
			NodeList valueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Value", "Value");
			int valueCount = valueValues.getLength();
			for (int i = 0; i < valueCount; ++i)
			{
				Node nodeNav = valueValues.item(i);
				linearGaugeVisualizationDataSpec.getValue().add(readMeasureColumnSpecType(nodeNav, nsResolver));
			}
		}
		{
			NodeList targetValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Target", "Value");
			int targetCount = targetValues.getLength();
			for (int i = 0; i < targetCount; ++i)
			{
				Node nodeNav = targetValues.item(i);
				linearGaugeVisualizationDataSpec.getTarget().add(readMeasureColumnSpecType(nodeNav, nsResolver));
			}
		}
		return linearGaugeVisualizationDataSpec;
	}

	/**
	 * Reads linear regression options: PeriodsToForecast with 0 as the second argument to readInt,
	 * and the IncludeBounds and DisplayR2 flags, read with the one-argument readBool.
	 */
	private static LinearRegressionTransformation readLinearRegressionTransformationType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		LinearRegressionTransformation linearRegressionTransformation = new LinearRegressionTransformation();
		linearRegressionTransformation.setPeriodsToForecast(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "PeriodsToForecast", null), 0));
		linearRegressionTransformation.setIncludeBounds(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IncludeBounds", null)));
		linearRegressionTransformation.setDisplayR2(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayR2", null)));
		return linearRegressionTransformation;
	}

	/**
	 * Dispatches map settings to the heat map reader or the map reader; every other type,
	 * including the geo map ones, throws.
	 */
	private static MapBaseVisualizationSettings readMapBaseVisualizationSettingsType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
		if (instanceType.equals("HeatMapVisualizationSettingsType"))
		{
			return readHeatMapVisualizationSettingsType(nav, nsResolver);
		}
		else if (instanceType.equals("MapVisualizationSettingsType"))
		{
			return readMapVisualizationSettingsType(nav, nsResolver);
		}
		else
		{
			throw new RuntimeException("Invalid element type: " + instanceType);
		}
	}

	/**
	 * Reads map settings: type, the map type enum, latitude, longitude and combined column names,
	 * the display columns and color, the map location enum and GeolocationColumnName. Each column
	 * name is a plain string, not checked against the data.
	 */
	private static MapVisualizationSettings readMapVisualizationSettingsType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		MapVisualizationSettings mapVisualizationSettings = new MapVisualizationSettings();
		mapVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
		mapVisualizationSettings.setMapType(DashboardEnumDeserialization.readMapVisualizationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "MapType", null)));
		mapVisualizationSettings.setLatitudeColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LatitudeColumnName", null)));
		mapVisualizationSettings.setLongitudeColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LongitudeColumnName", null)));
		mapVisualizationSettings.setLatitudeLongitudeColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LatitudeLongitudeColumnName", null)));
		mapVisualizationSettings.setDisplayColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayColumnName", null)));
		mapVisualizationSettings.setDisplayValueColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayValueColumnName", null)));
		mapVisualizationSettings.setDisplayValueColor(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayValueColor", null)));
		mapVisualizationSettings.setLocationType(DashboardEnumDeserialization.readMapLocationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LocationType", null)));
		mapVisualizationSettings.setGeolocationColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "GeolocationColumnName", null)));
		return mapVisualizationSettings;
	}

	/**
	 * Reads a measure column that holds an optional summarization value field and an optional XMLA
	 * measure. The summarization side is read directly as a value field, without the xsi type
	 * dispatch that the dimension column spec uses.
	 */
	private static MeasureColumnSpec readMeasureColumnSpecType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		MeasureColumnSpec measureColumnSpec = new MeasureColumnSpec();
		measureColumnSpec.setSummarizationField(readSummarizationValueFieldType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "SummarizationField"), nsResolver));
		measureColumnSpec.setXmlaMeasure(readXmlaMeasureType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "XmlaMeasure"), nsResolver));
		return measureColumnSpec;
	}

	/**
	 * Reads an ML post transformation: a polymorphic DataProcessingTask and AppendResults, read
	 * with false as its second argument.
	 */
	private static MLPostTransformation readMLPostTransformationType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		MLPostTransformation mlPostTransformation = new MLPostTransformation();
		mlPostTransformation.setDataProcessingTask(readDataProcessingTaskType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataProcessingTask"), nsResolver));
		// AppendResults is read whether or not a task was found, so a transformation without a
		// task still gets the flag.
		mlPostTransformation.setAppendResults(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AppendResults", null), false));
		return mlPostTransformation;
	}

	/**
	 * Reads a number filter: FilterType, the selected values, the number rule enum and a nullable
	 * numeric Value. The XMLA number filter rule reads the same rule and value pair.
	 */
	private static NumberFilter readNumberFilterType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		NumberFilter numberFilter = new NumberFilter();
		numberFilter.setFilterType(DashboardEnumDeserialization.readFilterEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FilterType", null)));
		{
			NodeList selectedValuesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedValues", "FilterValue");
			int selectedValuesCount = selectedValuesValues.getLength();
			for (int i = 0; i < selectedValuesCount; ++i)
			{
				Node nodeNav = selectedValuesValues.item(i);
				numberFilter.getSelectedValues().add(readFilterValueType(nodeNav, nsResolver));
			}
		}
		numberFilter.setRuleType(DashboardEnumDeserialization.readNumberRuleType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RuleType", null)));
		numberFilter.setValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Value", null)));
		return numberFilter;
	}

	/**
	 * Reads number formatting: the format type, DecimalDigits with 2 as its second argument, the
	 * separator flag, the currency symbol and the negative format. ApplyMkFormat is not stored as
	 * a flag; it only decides whether MKFormat is set.
	 */
	private static NumberFormattingSpec readNumberFormattingSpecType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		NumberFormattingSpec numberFormattingSpec = new NumberFormattingSpec();
		numberFormattingSpec.setFormatType(DashboardEnumDeserialization.readNumberFormattingType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatType", null)));
		numberFormattingSpec.setDecimalDigits(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DecimalDigits", null), 2));
		numberFormattingSpec.setShowGroupingSeparator(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowGroupingSeparator", null)));
		numberFormattingSpec.setCurrencySymbol(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "CurrencySymbol", null)));
		numberFormattingSpec.setNegativeFormat(DashboardEnumDeserialization.readNegativeFormatType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "NegativeFormat", null)));
		// When ApplyMkFormat reads false, setMKFormat is not called, so the spec keeps whatever
		// MKFormat its constructor gave it. Only true maps to CPMKFormattingType.AUTO; no other MK
		// formatting value can come from the document.
		boolean applyMkFormat = NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ApplyMkFormat", null));
		if (applyMkFormat)
			numberFormattingSpec.setMKFormat(CPMKFormattingType.AUTO);
			
		return numberFormattingSpec;
	}

	/**
	 * Reads nothing from the node: any non-null outliers node yields a fresh
	 * OutliersTransformation, and its child elements are ignored.
	 */
	private static OutliersTransformation readOutliersTransformationType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		return new OutliersTransformation();
	}

	/**
	 * Reads a parameter based hierarchy filter: the shared filter members, plus
	 * ExpansionParameters, a list of ParameterMapping items that pair parameter names with fields
	 * or fixed values.
	 */
	private static ParameterBasedHierarchyGlobalFilter readParameterBasedHierarchyGlobalFilterType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		ParameterBasedHierarchyGlobalFilter parameterBasedHierarchyGlobalFilter = new ParameterBasedHierarchyGlobalFilter();
		parameterBasedHierarchyGlobalFilter.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
		parameterBasedHierarchyGlobalFilter.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
		parameterBasedHierarchyGlobalFilter.setIsDynamic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsDynamic", null)));
		parameterBasedHierarchyGlobalFilter.setAllowMultipleSelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowMultipleSelection", null)));
		parameterBasedHierarchyGlobalFilter.setAllowEmptySelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowEmptySelection", null)));
		parameterBasedHierarchyGlobalFilter.setSortByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SortByLabel", null), true));
		{
			NodeList selectedItemValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedItem", null);
			int selectedItemCount = selectedItemValues.getLength();
			for (int i = 0; i < selectedItemCount; ++i)
			{
				Node nodeNav = selectedItemValues.item(i);
				parameterBasedHierarchyGlobalFilter.getSelectedItems().add(readGlobalFilterSelectedItemType(nodeNav, nsResolver));
			}
		}
		parameterBasedHierarchyGlobalFilter.setDataSpec(readTabularDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSpec"), nsResolver));
		parameterBasedHierarchyGlobalFilter.setSelectedFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SelectedFieldName", null)));
		{
			// Mappings keep document order. Each is read as its own object, so two mappings for
			// the same parameter are both kept.
			NodeList expansionParametersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "ExpansionParameters", "ParameterMapping");
			int expansionParametersCount = expansionParametersValues.getLength();
			for (int i = 0; i < expansionParametersCount; ++i)
			{
				Node nodeNav = expansionParametersValues.item(i);
				parameterBasedHierarchyGlobalFilter.getExpansionParameters().add(readParameterMappingType(nodeNav, nsResolver));
			}
		}
		return parameterBasedHierarchyGlobalFilter;
	}

	/**
	 * Reads a binding source that names a parameter by ParameterName.
	 */
	private static ParameterBindingSource readParameterBindingSourceType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		ParameterBindingSource parameterBindingSource = new ParameterBindingSource();
		parameterBindingSource.setParameterName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ParameterName", null)));
		return parameterBindingSource;
	}

	/**
	 * Reads one parameter mapping: ParameterName, FieldName, and a FixedValue read through
	 * readObject, which gives the fixed value the Java type its xsi type selects. Both FieldName
	 * and FixedValue are read, and nothing here requires one or the other.
	 */
	private static ParameterMapping readParameterMappingType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		ParameterMapping parameterMapping = new ParameterMapping();
		parameterMapping.setParameterName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ParameterName", null)));
		parameterMapping.setFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldName", null)));
		parameterMapping.setFixedValue(readObject(NativeXmlUtility.selectSingleNode(nav, nsResolver, "FixedValue"), nsResolver));
		return parameterMapping;
	}

	/**
	 * Reads a parent child hierarchy filter: the shared members, plus the parent and child field
	 * names and a RootParentValue.
	 */
	private static ParentChildHierarchyGlobalFilter readParentChildHierarchyGlobalFilterType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		ParentChildHierarchyGlobalFilter parentChildHierarchyGlobalFilter = new ParentChildHierarchyGlobalFilter();
		parentChildHierarchyGlobalFilter.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
		parentChildHierarchyGlobalFilter.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
		parentChildHierarchyGlobalFilter.setIsDynamic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsDynamic", null)));
		parentChildHierarchyGlobalFilter.setAllowMultipleSelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowMultipleSelection", null)));
		parentChildHierarchyGlobalFilter.setAllowEmptySelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowEmptySelection", null)));
		parentChildHierarchyGlobalFilter.setSortByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SortByLabel", null), true));
		{
			NodeList selectedItemValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedItem", null);
			int selectedItemCount = selectedItemValues.getLength();
			for (int i = 0; i < selectedItemCount; ++i)
			{
				Node nodeNav = selectedItemValues.item(i);
				parentChildHierarchyGlobalFilter.getSelectedItems().add(readGlobalFilterSelectedItemType(nodeNav, nsResolver));
			}
		}
		parentChildHierarchyGlobalFilter.setDataSpec(readTabularDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSpec"), nsResolver));
		parentChildHierarchyGlobalFilter.setSelectedFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SelectedFieldName", null)));
		parentChildHierarchyGlobalFilter.setParentFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ParentFieldName", null)));
		parentChildHierarchyGlobalFilter.setChildFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ChildFieldName", null)));
		// The root value goes through readObject: a RootParentValue typed xsd:int is parsed with
		// readIntNullable, an untyped one stays its raw text, and a missing one gives null.
		parentChildHierarchyGlobalFilter.setRootParentValue(readObject(NativeXmlUtility.selectSingleNode(nav, nsResolver, "RootParentValue"), nsResolver));
		return parentChildHierarchyGlobalFilter;
	}

	/**
	 * Reads a pivot data spec: the ad hoc header, Rows and Columns as dimension lists, a Values
	 * measure list and ShowGrandTotals. Rows and Columns use the same dimension reader and differ
	 * only in wrapper and item names.
	 */
	private static PivotVisualizationDataSpec readPivotVisualizationDataSpecType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		PivotVisualizationDataSpec pivotVisualizationDataSpec = new PivotVisualizationDataSpec();
		pivotVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
		pivotVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
		{
			NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
			int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
			for (int i = 0; i < adHocExpandedElementsCount; ++i)
			{
				Node nodeNav = adHocExpandedElementsValues.item(i);
				pivotVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(nodeNav, nsResolver));
			}
		}
		{
			NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "Row");
			int rowsCount = rowsValues.getLength();
			for (int i = 0; i < rowsCount; ++i)
			{
				Node nodeNav = rowsValues.item(i);
				pivotVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(nodeNav, nsResolver));
			}
		}
		{
			NodeList columnsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Columns", "Column");
			int columnsCount = columnsValues.getLength();
			for (int i = 0; i < columnsCount; ++i)
			{
				Node nodeNav = columnsValues.item(i);
				pivotVisualizationDataSpec.getColumns().add(readDimensionColumnSpecType(nodeNav, nsResolver));
			}
		}
		{
			NodeList valuesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Values", "Value");
			int valuesCount = valuesValues.getLength();
			for (int i = 0; i < valuesCount; ++i)
			{
				Node nodeNav = valuesValues.item(i);
				pivotVisualizationDataSpec.getValues().add(readMeasureColumnSpecType(nodeNav, nsResolver));
			}
		}
		pivotVisualizationDataSpec.setShowGrandTotals(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowGrandTotals", null)));
		return pivotVisualizationDataSpec;
	}
	/**
	 * Reads pivot settings with the same members as grid settings, in the same order and with the
	 * same readers.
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
		// Style goes through readGridVisualizationStyle, so grid, pivot and sparkline settings
		// share one style format.
		pivotVisualizationSettings.setStyle(readGridVisualizationStyle(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Style"), nsResolver));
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
	 * Dispatches a post transformation among five kinds. The outliers and time series readers read
	 * no members; the other three read options from their node.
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
		throw new RuntimeException("Invalid element type: " + instanceType);
	}
	/**
	 * Public entry point for a single shared widget: a DataSource resolved by
	 * readBaseDataSourceType, and a Widget. The two are read independently; nothing here connects
	 * the widget's data spec to the data source that comes with it.
	 */
	public static PublicWidget readPublicWidgetType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		PublicWidget publicWidget = new PublicWidget();
		publicWidget.setDataSource(readBaseDataSourceType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSource"), nsResolver));
		// The widget is read with the same reader the dashboard uses, so one with an unknown
		// nested type throws here too.
		publicWidget.setWidget(readWidgetType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Widget"), nsResolver));
		return publicWidget;
	}
	/**
	 * Reads a quick filter of a tabular data spec: FieldName and the IsDynamic flag.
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
	 * Reads a resource data spec: DataSourceItem, Expiration with 1440 as the second argument to
	 * readInt, and Bindings, the members that every data spec kind starts with.
	 */
	private static ResourceDataSpec readResourceDataSpecType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		ResourceDataSpec resourceDataSpec = new ResourceDataSpec();
		resourceDataSpec.setDataSourceItem(readBaseDataSourceItemType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSourceItem"), nsResolver));
		// Expiration is read with the same second argument in all four data spec readers, so the
		// four stay consistent only if they are changed together.
		resourceDataSpec.setExpiration(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Expiration", null), 1440));
		resourceDataSpec.setBindings(readDataSpecBindingsType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Bindings"), nsResolver));
		return resourceDataSpec;
	}
	/**
	 * Reads a scatter map data spec. IsSingleLocationField passes false and IsColorByValue passes
	 * true to readBool. Location, Longitude, Label and MapColorCategory are single dimensions,
	 * while MapColor and Radius are measure lists with Value items. Unlike most visualization data
	 * specs, it reads no ad hoc header and no Rows.
	 */
	private static ScatterMapVisualizationDataSpec readScatterMapVisualizationDataSpecType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		ScatterMapVisualizationDataSpec scatterMapVisualizationDataSpec = new ScatterMapVisualizationDataSpec();
		scatterMapVisualizationDataSpec.setIsSingleLocationField(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsSingleLocationField", null), false));
		scatterMapVisualizationDataSpec.setIsColorByValue(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsColorByValue", null), true));
		scatterMapVisualizationDataSpec.setLocation(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Location"), nsResolver));
		scatterMapVisualizationDataSpec.setLongitude(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Longitude"), nsResolver));
		scatterMapVisualizationDataSpec.setLabel(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Label"), nsResolver));
		scatterMapVisualizationDataSpec.setMapColorCategory(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "MapColorCategory"), nsResolver));
		// MapColor here is a list of measures, whereas the choropleth data spec reads an element
		// of the same name as one dimension.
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
	 * Reads scatter map settings: the geo map base members, marker and colorization options,
	 * optional conditional formatting, ShowTileSource with true, ZoomThreshold with 3 as the
	 * second argument to readInt, and an optional ZoomRectangle.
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
		scatterMapVisualizationSettings.setColorIndex(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColorIndex", null)));
		scatterMapVisualizationSettings.setUseDifferentMarkers(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UseDifferentMarkers", null), false));
		scatterMapVisualizationSettings.setColorizationMode(DashboardEnumDeserialization.readScatterMapColorizationModeType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColorizationMode", null)));
		scatterMapVisualizationSettings.setConditionalFormatting(readConditionalFormattingSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ConditionalFormatting"), nsResolver));
		scatterMapVisualizationSettings.setShowTileSource(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowTileSource", null), true));
		scatterMapVisualizationSettings.setZoomThreshold(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ZoomThreshold", null), 3));
		// ZoomRectangle is the only use of readDashboardRectangleType shown here; a missing
		// element leaves it null rather than a rectangle of zeros.
		scatterMapVisualizationSettings.setZoomRectangle(readDashboardRectangleType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ZoomRectangle"), nsResolver));
		return scatterMapVisualizationSettings;
	}
	/**
	 * Reads a scatter data spec: the ad hoc header, Rows, Category, and the XAxis and YAxis
	 * measure lists; it is the bubble reader without Radius.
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
	 * Reads script visualization settings: the type, Language and Script as strings. The script
	 * text is stored as read; it is not run or checked here.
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
	 * Reads a service additional table: an Alias and a polymorphic DataProcessingTask, where an
	 * additional table has a DataSpec and join conditions instead.
	 */
	private static ServiceAdditionalTable readServiceAdditionalTableType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		ServiceAdditionalTable serviceAdditionalTable = new ServiceAdditionalTable();
		serviceAdditionalTable.setAlias(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Alias", null)));
		// The task goes through readDataProcessingTaskType, so only the three ML task kinds are
		// accepted.
		serviceAdditionalTable.setDataProcessingTask(readDataProcessingTaskType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataProcessingTask"), nsResolver));
		return serviceAdditionalTable;
	}
	/**
	 * Reads a single gauge data spec: a Value measure list and a Label dimension, with no ad hoc
	 * header and no Rows. readVisualizationDataSpecType is the only dispatcher that lists it.
	 */
	private static SingleGaugeVisualizationDataSpec readSingleGaugeVisualizationDataSpecType(final Node nav, final Object nsResolver)
	{
		if (nav == null)
		{
			return null;
		}
		SingleGaugeVisualizationDataSpec singleGaugeVisualizationDataSpec = new SingleGaugeVisualizationDataSpec();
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
	 * Reads single row settings, whose only member is VisualizationType.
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
	 * Reads a single value category data spec: the ad hoc header, Rows, a Value list, and a
	 * Category dimension read after the list. Each member has its own element, so the order of
	 * reading does not change the result.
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
		// Category is read last, but like every single member here it is a separate element, and
		// missing it gives null.
		singleValueCategoryVisualizationDataSpec.setCategory(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Category"), nsResolver));
		return singleValueCategoryVisualizationDataSpec;
	}
	/**
	 * Reads a single value labels data spec: the ad hoc header, Rows and a Value measure list.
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
	 * Reads a single value data spec whose only member is its Value measure list;
	 * readVisualizationDataSpecType is the only dispatcher that lists it.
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

    /**
     * Reads a sparkline data spec: the indicator data spec members (ad hoc header, Rows, Date,
     * Value list and IndicatorType), plus NumberOfPeriods with 12 and ShowIndicator with true as
     * second arguments.
     */
    private static SparklineVisualizationDataSpec readSparklineVisualizationDataSpecType(org.w3c.dom.Node nav,
                                                                                         Object nsResolver) {
        if (nav == null) return null;

        SparklineVisualizationDataSpec sparklineVisualizationDataSpec = new SparklineVisualizationDataSpec();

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
        sparklineVisualizationDataSpec.setDate(readDimensionColumnSpecType(NativeXmlUtility.selectSingleNode(nav,
                nsResolver, "Date"), nsResolver));

        org.w3c.dom.NodeList valueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Value", "Value");
        int valueCount = valueValues.getLength();
        for (int i = 0; i < valueCount; i++) {
            org.w3c.dom.Node nodeNav = valueValues.item(i);
            sparklineVisualizationDataSpec.getValue().add(readMeasureColumnSpecType(nodeNav, nsResolver));
        }

        // IndicatorType uses the same enum reader as the indicator data spec, so both kinds accept
        // the same values.
        sparklineVisualizationDataSpec.setIndicatorType(DashboardEnumDeserialization.readIndicatorVisualizationType(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "IndicatorType", null)));

        sparklineVisualizationDataSpec.setNumberOfPeriods(NativeXmlUtility.readInt(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "NumberOfPeriods", null), 12));
        sparklineVisualizationDataSpec.setShowIndicator(NativeXmlUtility.readBool(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "ShowIndicator", null), true));

        return sparklineVisualizationDataSpec;
    }

    /**
     * Reads sparkline settings: the grid settings members, then a chart type and three flags.
     * ShowLastTwoValues and ShowDifference pass true, and PositiveIsRed passes false. The
     * indicator settings readers use the one-argument readBool for an element of the same name.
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

        sparklineVisualizationSettings.setShowLastTwoValues(NativeXmlUtility.readBool(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "ShowLastTwoValues", null), true));
        sparklineVisualizationSettings.setShowDifference(NativeXmlUtility.readBool(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "ShowDifference", null), true));
        sparklineVisualizationSettings.setPositiveIsRed(NativeXmlUtility.readBool(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "PositiveIsRed", null), false));

        return sparklineVisualizationSettings;
    }

    /**
     * Reads a string filter: FilterType, the selected values, the string rule enum, and Value as a
     * string, where the number filter reads Value as a nullable double.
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
     * Dispatches among all four summarization field kinds. Date and regular fields are the
     * dimension kinds, which readSummarizationDimensionFieldType also handles. Value fields go to
     * the value field reader.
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
     * Reads a summarization date field: the regular field's members (FieldName, DrillDownElements,
     * ExpandedItems and SortByField), plus the date aggregation enum and DateFormatting.
     */
    private static SummarizationDateField readSummarizationDateFieldType(org.w3c.dom.Node nav, Object nsResolver) {
        if (nav == null) return null;

        SummarizationDateField summarizationDateField = new SummarizationDateField();

        summarizationDateField.setFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver,
                "FieldName", null)));
        // Both string lists are empty rather than null when their elements are missing, as in the
        // regular field reader.
        summarizationDateField.setDrillDownElements(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver,
                "DrillDownElements"), nsResolver));
        summarizationDateField.setExpandedItems(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver,
                "ExpandedItems"), nsResolver));
        summarizationDateField.setSortByField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav,
                nsResolver, "SortByField", null)));
        summarizationDateField.setDateAggregationType(DashboardEnumDeserialization.readDateAggregationType(NativeXmlUtility
                .evaluateXPath(nav, nsResolver, "DateAggregationType", null)));

        // DateFormatting is read directly as a date formatting spec, without the xsi type dispatch
        // that Formatting elsewhere goes through.
        summarizationDateField.setDateFormatting(readDateFormattingSpecType(NativeXmlUtility.selectSingleNode(nav,
                nsResolver, "DateFormatting"), nsResolver));

        return summarizationDateField;
    }

    /**
     * Dispatches a dimension field to the date or regular reader. Value field types throw here, so
     * a value field placed in Rows or Columns stops the read.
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
     * Reads a regular summarization field: FieldName, SortByField, and two string lists that are
     * empty rather than null when their elements are missing.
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
     * Reads a summarization spec: the grand total flags, a nullable AdHocFields, Rows and Columns
     * as dimension fields dispatched by xsi type, Values as value fields read directly, and the
     * expanded elements. Rows and Columns use the item name SummarizationField, while Values uses
     * SummarizationValueField.
     */
    private static SummarizationSpec readSummarizationSpecType(org.w3c.dom.Node nav, Object nsResolver) {
        if (nav == null) return null;

        SummarizationSpec summarizationSpec = new SummarizationSpec();

        summarizationSpec.setHideGrandTotalRow(NativeXmlUtility.readBool(
                NativeXmlUtility.evaluateXPath(nav, nsResolver,"HideGrandTotalRow", null)));
        summarizationSpec.setHideGrandTotalCol(NativeXmlUtility.readBool(
                NativeXmlUtility.evaluateXPath(nav, nsResolver, "HideGrandTotalCol", null)));
        summarizationSpec.setAdHocFields(NativeXmlUtility.readIntNullable(
                NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));

        org.w3c.dom.NodeList rowsValues = NativeXmlUtility.selectNodeList(nav,nsResolver, "Rows", "SummarizationField");
        int rowsCount = rowsValues.getLength();
        for (int i = 0; i < rowsCount; i++) {
            org.w3c.dom.Node nodeNav = rowsValues.item(i);
            // Rows items go through the dimension dispatcher, so each must be typed as a date or a
            // regular field.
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
            // Values items are read without checking their type, so any element named
            // SummarizationValueField is parsed as a value field.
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
     * Reads a value field: name, label, hidden flag, aggregation and sorting enums, calculation
     * members, then optional polymorphic Formatting, ConditionalFormatting and a polymorphic
     * Filter.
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

        // The three nested parts are each optional; when one is missing, readFormattingSpecType or
        // its sibling gets null and returns null.
        summarizationValueField.setFormatting(readFormattingSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Formatting"), nsResolver));
        summarizationValueField.setConditionalFormatting(readConditionalFormattingSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ConditionalFormatting"), nsResolver));
        summarizationValueField.setFilter(readFilterType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Filter"), nsResolver));

        return summarizationValueField;
    }

    /**
     * Reads a tabular column, which holds only a FieldName string.
     */
    private static TabularColumnSpec readTabularColumnSpecType(org.w3c.dom.Node nav, Object nsResolver) {
        if (nav == null) return null;

        TabularColumnSpec tabularColumnSpec = new TabularColumnSpec();


        tabularColumnSpec.setFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldName", null)));

        return tabularColumnSpec;
    }

    /**
     * Reads a tabular data spec. It reads the common DataSourceItem, Expiration and Bindings, the
     * IsTransposed flag, Fields and TransposedFields with the same Field reader, the quick
     * filters, an optional summarization spec, and two kinds of extra tables. Additional tables
     * call back into readDataSpecType, so a spec can nest further tabular specs.
     */
    private static TabularDataSpec readTabularDataSpecType(org.w3c.dom.Node nav, Object nsResolver) {
        if (nav == null) return null;

        TabularDataSpec tabularDataSpec = new TabularDataSpec();


        // DataSourceItem is dispatched as composite or plain, as in the other data spec readers.
        tabularDataSpec.setDataSourceItem(readBaseDataSourceItemType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSourceItem"), nsResolver));
        tabularDataSpec.setExpiration(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Expiration", null), 1440));
        tabularDataSpec.setBindings(readDataSpecBindingsType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Bindings"), nsResolver));
        tabularDataSpec.setIsTransposed(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsTransposed", null)));

        org.w3c.dom.NodeList fieldsValues = NativeXmlUtility.selectNodeList(nav,nsResolver, "Fields", "Field");
        int fieldsCount = fieldsValues.getLength();
        for (int i = 0; i < fieldsCount; i++) {
            org.w3c.dom.Node nodeNav = fieldsValues.item(i);
            // Fields and TransposedFields use the same wrapper item name, Field; only the wrapper
            // decides which list receives each one. IsTransposed is read independently of both.
            tabularDataSpec.getFields().add(readFieldType(nodeNav, nsResolver));
        }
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

        // SummarizationSpec is optional; a missing one leaves the member null while the list
        // members stay empty.
        tabularDataSpec.setSummarizationSpec(readSummarizationSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "SummarizationSpec"), nsResolver));
        // AdditionalTable and ServiceAdditionalTable pass a null item name and are read as
        // repeated elements with those names.
        org.w3c.dom.NodeList additionalTableValues = NativeXmlUtility.selectNodeList(nav,nsResolver, "AdditionalTable", null);
        int additionalTableCount = additionalTableValues.getLength();
        for (int i = 0; i < additionalTableCount; i++) {
            org.w3c.dom.Node nodeNav = additionalTableValues.item(i);
            tabularDataSpec.getAdditionalTables().add(readAdditionalTableType(nodeNav, nsResolver));
        }
        org.w3c.dom.NodeList serviceAdditionalTableValues = NativeXmlUtility.selectNodeList(nav,nsResolver, "ServiceAdditionalTable", null);
        int serviceAdditionalTableCount = serviceAdditionalTableValues.getLength();
        for (int i = 0; i < serviceAdditionalTableCount; i++) {
            org.w3c.dom.Node nodeNav = serviceAdditionalTableValues.item(i);
            tabularDataSpec.getServiceAdditionalTables().add(readServiceAdditionalTableType(nodeNav, nsResolver));
        }

        return tabularDataSpec;
    }

    /**
     * Reads a tabular global filter with exactly the shared members that the hierarchical filter
     * reader reads.
     */
    private static TabularGlobalFilter readTabularGlobalFilterType(org.w3c.dom.Node nav, Object nsResolver) {
        if (nav == null) return null;

        TabularGlobalFilter tabularGlobalFilter = new TabularGlobalFilter();


        tabularGlobalFilter.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
        tabularGlobalFilter.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
        tabularGlobalFilter.setIsDynamic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsDynamic", null)));
        tabularGlobalFilter.setAllowMultipleSelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowMultipleSelection", null)));
        tabularGlobalFilter.setAllowEmptySelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowEmptySelection", null)));
        tabularGlobalFilter.setSortByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SortByLabel", null), true));

        org.w3c.dom.NodeList selectedItemValues = NativeXmlUtility.selectNodeList(nav,nsResolver, "SelectedItem", null);
        int selectedItemCount = selectedItemValues.getLength();
        for (int i = 0; i < selectedItemCount; i++) {
            org.w3c.dom.Node nodeNav = selectedItemValues.item(i);
            tabularGlobalFilter.getSelectedItems().add(readGlobalFilterSelectedItemType(nodeNav, nsResolver));
        }

        // DataSpec is read straight as tabular, the same as in the hierarchy filter readers.
        tabularGlobalFilter.setDataSpec(readTabularDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSpec"), nsResolver));
        tabularGlobalFilter.setSelectedFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SelectedFieldName", null)));

        return tabularGlobalFilter;
    }

  /**
   * Reads a text box data spec: the common data spec members, the Text string, the font size and
   * the alignment. The font size and alignment enum readers are the same ones used by the grid
   * settings and styles.
   */
  private static TextBoxDataSpec readTextBoxDataSpecType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    TextBoxDataSpec textBoxDataSpec = new TextBoxDataSpec();
    textBoxDataSpec.setDataSourceItem(readBaseDataSourceItemType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSourceItem"),nsResolver));
    textBoxDataSpec.setExpiration(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Expiration", null), 1440));
    textBoxDataSpec.setBindings(readDataSpecBindingsType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Bindings"),nsResolver));
    textBoxDataSpec.setText(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Text", null)));
    textBoxDataSpec.setFontSize(DashboardEnumDeserialization.readFontSizeType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FontSize", null)));
    textBoxDataSpec.setAlignment(DashboardEnumDeserialization.readTextAlignment(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Alignment", null)));
    return textBoxDataSpec;
  }

  /**
   * Reads text box settings, whose only member is VisualizationType.
   */
  private static TextBoxVisualizationSettings readTextBoxVisualizationSettingsType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    TextBoxVisualizationSettings textBoxVisualizationSettings = new TextBoxVisualizationSettings();
    textBoxVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
    return textBoxVisualizationSettings;
  }

  /**
   * Reads a time filter: FilterType, the selected values, the time rule enum, and CustomTimeRange.
   */
  private static TimeFilter readTimeFilterType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    TimeFilter timeFilter = new TimeFilter();
    timeFilter.setFilterType(DashboardEnumDeserialization.readFilterEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FilterType", null)));
    {
      NodeList selectedValuesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedValues", "FilterValue");
      int selectedValuesCount = selectedValuesValues.getLength();
      for (int i = 0; i < selectedValuesCount; i++) {
        Node nodeNav = selectedValuesValues.item(i);
        timeFilter.getSelectedValues().add(readFilterValueType(nodeNav, nsResolver));
      }
    }
    timeFilter.setRuleType(DashboardEnumDeserialization.readTimeRuleType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RuleType", null)));
    // CustomTimeRange is read with the date range reader, the same one used for the date filters'
    // CustomDateRange, so it holds From and To date times.
    timeFilter.setCustomTimeRange(readDateRangeType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "CustomTimeRange"),nsResolver));
    return timeFilter;
  }

  /**
   * Reads nothing from its node; any non-null node yields a fresh TimeSeriesTransformation.
   */
  private static TimeSeriesTransformation readTimeSeriesTransformationType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    return new TimeSeriesTransformation();
  }

  /**
   * Reads a time series data spec with the same members as the category data spec: the ad hoc
   * header, Rows, Category and a Values list.
   */
  private static TimeSeriesVisualizationDataSpec readTimeSeriesVisualizationDataSpecType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    TimeSeriesVisualizationDataSpec timeSeriesVisualizationDataSpec = new TimeSeriesVisualizationDataSpec();
    timeSeriesVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
    timeSeriesVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
    {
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
    // Category is a single optional dimension, read after Rows and before the value list.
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

  /**
   * Reads a tree map bound: the tree map bound color enum and a nullable numeric Value.
   */
  private static TreeMapBound readTreeMapBoundType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    TreeMapBound treeMapBound = new TreeMapBound();
    treeMapBound.setColor(DashboardEnumDeserialization.readTreeMapBoundColorType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Color", null)));
    treeMapBound.setValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Value", null)));
    return treeMapBound;
  }

  /**
   * Reads a tree map data spec: the ad hoc header, Rows and a Value measure list.
   */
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
      NodeList valueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Value", "Value");
      int valueCount = valueValues.getLength();
      for (int i = 0; i < valueCount; i++) {
        Node nodeNav = valueValues.item(i);
        treeMapVisualizationDataSpec.getValue().add(readMeasureColumnSpecType(nodeNav, nsResolver));
      }
    }
    return treeMapVisualizationDataSpec;
  }

  /**
   * Reads tree map settings: the layout, a nullable BrushOffsetIndex, ShowValues and ShowLegend
   * with true, the color mode, optional MinBound and MaxBound, and the label and value column
   * names.
   */
  private static TreeMapVisualizationSettings readTreeMapVisualizationSettingsType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    TreeMapVisualizationSettings treeMapVisualizationSettings = new TreeMapVisualizationSettings();
    treeMapVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
    treeMapVisualizationSettings.setLayout(DashboardEnumDeserialization.readTreeMapLayoutEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Layout", null)));
    treeMapVisualizationSettings.setBrushOffsetIndex(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "BrushOffsetIndex", null)));
    treeMapVisualizationSettings.setShowValues(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowValues", null), true));
    treeMapVisualizationSettings.setShowLegend(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowLegend", null), true));
    treeMapVisualizationSettings.setColorAs(DashboardEnumDeserialization.readTreeMapColorType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColorAs", null)));
    // MinBound and MaxBound are read independently; nothing here checks that the minimum value
    // lies below the maximum.
    treeMapVisualizationSettings.setMinBound(readTreeMapBoundType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "MinBound"),nsResolver));
    treeMapVisualizationSettings.setMaxBound(readTreeMapBoundType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "MaxBound"),nsResolver));
    treeMapVisualizationSettings.setLabelColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LabelColumnName", null)));
    treeMapVisualizationSettings.setValueColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ValueColumnName", null)));
    return treeMapVisualizationSettings;
  }

  /**
   * Reads a URL binding: the GlobalFilterId it refers to and the UrlExpression string, which is
   * stored unevaluated.
   */
  private static UrlBinding readUrlBindingType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    UrlBinding urlBinding = new UrlBinding();
    urlBinding.setGlobalFilterId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "GlobalFilterId", null)));
    urlBinding.setUrlExpression(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UrlExpression", null)));
    return urlBinding;
  }

  /**
   * Reads one column style: ColumnName, a nullable Width and the text alignment enum.
   */
  private static VisualizationColumnStyle readVisualizationColumnStyleType(Node nav, Object nsResolver) {
    if (nav == null) {
      return null;
    }
    VisualizationColumnStyle visualizationColumnStyle = new VisualizationColumnStyle();
    visualizationColumnStyle.setColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColumnName", null)));
    visualizationColumnStyle.setWidth(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Width", null)));
    visualizationColumnStyle.setTextAlignment(DashboardEnumDeserialization.readTextAlignment(NativeXmlUtility.evaluateXPath(nav, nsResolver, "TextAlignment", null)));
    return visualizationColumnStyle;
  }

  /**
   * Dispatches a widget's VisualizationDataSpec among twenty-three type names, tested in the order
   * written. The first equal name wins, and since the names are distinct, the order does not
   * change the outcome. The asset, grid, scatter map, single gauge and single value specs are
   * reached only through this dispatcher.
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
    throw new RuntimeException("Invalid element type: " + instanceType);
  }

  /**
   * Dispatches widget visualization settings among nineteen type names, each compared exactly; an
   * unlisted name throws. The heat map and map readers can also be reached through
   * readMapBaseVisualizationSettingsType, which the MapBaseVisualizationSettingsType entry calls.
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
    throw new RuntimeException("Invalid element type: " + instanceType);
  }

	
	/**
	 * Reads a widget: the id, the row and column spans with the one-argument readInt, the title
	 * flag and title, then four optional nested parts and the ordered PostTransformations.
	 * DataSpec, VisualizationSettings and VisualizationDataSpec are read independently, so nothing
	 * here checks that the settings kind matches the data spec kind.
	 */
	private static Widget readWidgetType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		Widget widget = new Widget();
		widget.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
		widget.setRowSpan(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RowSpan", null)));
		widget.setColumnSpan(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColumnSpan", null)));
		widget.setIsTitleVisible(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsTitleVisible", null)));
		widget.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
		// Each of these four members is optional; when selectSingleNode yields null, the member is
		// set to null, and the widget is still returned.
		widget.setDataSpec(readDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSpec"), nsResolver));
		widget.setVisualizationSettings(readVisualizationSettingsType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "VisualizationSettings"), nsResolver));
		widget.setVisualizationDataSpec(readVisualizationDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "VisualizationDataSpec"), nsResolver));
		widget.setActionsModel(readActionsModelType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ActionsModel"), nsResolver));
		// Post transformations keep document order. Each is dispatched by its xsi type, so one
		// unknown kind stops the widget and, through readDashboardModelType, the whole dashboard.
		NodeList postTransformationsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "PostTransformations", "PostTransformation");
		int postTransformationsCount = postTransformationsValues.getLength();
		for (int i = 0; i < postTransformationsCount; i++) {
			Node nodeNav = postTransformationsValues.item(i);
			widget.getPostTransformations().add(readPostTransformationType(nodeNav, nsResolver));
		}
		return widget;
	}

	/**
	 * Reads an XMLA data spec: the common data spec members, ShowGrandTotals, and five lists.
	 * Rows, Columns, Filters and DataFilters all hold XmlaDimensionElement items, dispatched to
	 * the dimension, hierarchy level, hierarchy or set readers. Measures are read directly as
	 * XmlaMeasure.
	 */
	private static XmlaDataSpec readXmlaDataSpecType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		XmlaDataSpec xmlaDataSpec = new XmlaDataSpec();
		xmlaDataSpec.setDataSourceItem(readBaseDataSourceItemType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSourceItem"), nsResolver));
		xmlaDataSpec.setExpiration(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Expiration", null), 1440));
		xmlaDataSpec.setBindings(readDataSpecBindingsType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Bindings"), nsResolver));
		xmlaDataSpec.setShowGrandTotals(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowGrandTotals", null)));
		// Rows, Columns, Filters and DataFilters share the item name XmlaDimensionElement; only
		// the wrapper decides which list an element joins.
		NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "XmlaDimensionElement");
		int rowsCount = rowsValues.getLength();
		for (int i = 0; i < rowsCount; i++) {
			Node nodeNav = rowsValues.item(i);
			xmlaDataSpec.getRows().add(readXmlaDimensionElementType(nodeNav, nsResolver));
		}
		NodeList columnsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Columns", "XmlaDimensionElement");
		int columnsCount = columnsValues.getLength();
		for (int i = 0; i < columnsCount; i++) {
			Node nodeNav = columnsValues.item(i);
			xmlaDataSpec.getColumns().add(readXmlaDimensionElementType(nodeNav, nsResolver));
		}
		NodeList measuresValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Measures", "XmlaMeasure");
		int measuresCount = measuresValues.getLength();
		for (int i = 0; i < measuresCount; i++) {
			Node nodeNav = measuresValues.item(i);
			// Measures skip type dispatch, so each XmlaMeasure item is parsed with the measure
			// member set whatever its xsi type says.
			xmlaDataSpec.getMeasures().add(readXmlaMeasureType(nodeNav, nsResolver));
		}
		NodeList filtersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Filters", "XmlaDimensionElement");
		int filtersCount = filtersValues.getLength();
		for (int i = 0; i < filtersCount; i++) {
			Node nodeNav = filtersValues.item(i);
			xmlaDataSpec.getFilters().add(readXmlaDimensionElementType(nodeNav, nsResolver));
		}
		NodeList dataFiltersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "DataFilters", "XmlaDimensionElement");
		int dataFiltersCount = dataFiltersValues.getLength();
		for (int i = 0; i < dataFiltersCount; i++) {
			Node nodeNav = dataFiltersValues.item(i);
			xmlaDataSpec.getDataFilters().add(readXmlaDimensionElementType(nodeNav, nsResolver));
		}
		return xmlaDataSpec;
	}

	/**
	 * Reads an XMLA date filter: FilterType, the selected values, the date rule enum,
	 * CustomDateRange, and IncludeToday with true, the same trio that the date global filter
	 * reads.
	 */
	private static XmlaDateFilter readXmlaDateFilterType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		XmlaDateFilter xmlaDateFilter = new XmlaDateFilter();
		xmlaDateFilter.setFilterType(DashboardEnumDeserialization.readFilterEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FilterType", null)));
		NodeList selectedValuesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedValues", "FilterValue");
		int selectedValuesCount = selectedValuesValues.getLength();
		for (int i = 0; i < selectedValuesCount; i++) {
			Node nodeNav = selectedValuesValues.item(i);
			xmlaDateFilter.getSelectedValues().add(readFilterValueType(nodeNav, nsResolver));
		}
		xmlaDateFilter.setRuleType(DashboardEnumDeserialization.readDateRuleType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RuleType", null)));
		xmlaDateFilter.setCustomDateRange(readDateRangeType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "CustomDateRange"), nsResolver));
		xmlaDateFilter.setIncludeToday(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IncludeToday", null), true));
		return xmlaDateFilter;
	}

	/**
	 * Dispatches an XMLA element among four kinds. The dimension, hierarchy level, hierarchy and
	 * set readers all read the same thirteen leading members and the DrillDownMembers and
	 * Properties lists, then add their own; a change to the shared part belongs in all four.
	 */
	private static XmlaDimensionElement readXmlaDimensionElementType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
		if (instanceType.equals("XmlaDimensionType"))
		{
			return readXmlaDimensionType(nav, nsResolver);
		}
		if (instanceType.equals("XmlaHierarchyLevelType"))
		{
			return readXmlaHierarchyLevelType(nav, nsResolver);
		}
		if (instanceType.equals("XmlaHierarchyType"))
		{
			return readXmlaHierarchyType(nav, nsResolver);
		}
		if (instanceType.equals("XmlaSetType"))
		{
			return readXmlaSetType(nav, nsResolver);
		}
		throw new RuntimeException("Invalid element type: " + instanceType);
	}

	/**
	 * Reads an XMLA dimension: the shared element members, the DrillDownMember items as XmlaMember
	 * objects, a Properties dictionary, and DefaultHierarchy.
	 */
	private static XmlaDimension readXmlaDimensionType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		XmlaDimension xmlaDimension = new XmlaDimension();
		xmlaDimension.setUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UniqueName", null)));
		xmlaDimension.setCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Caption", null)));
		xmlaDimension.setUserCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UserCaption", null)));
		xmlaDimension.setDimensionUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionUniqueName", null)));
		xmlaDimension.setDimensionType(DashboardEnumDeserialization.readXmlaDimensionEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionType", null)));
		xmlaDimension.setDrillDownElements(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DrillDownElements"), nsResolver));
		xmlaDimension.setSorting(DashboardEnumDeserialization.readSortingType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Sorting", null)));
		xmlaDimension.setFieldSortingByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldSortingByLabel", null)));
		// XmlaFilter wraps a nested polymorphic Filter, so an element's filter can reach any of
		// the six filter readers.
		xmlaDimension.setXmlaFilter(readXmlaFilterType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "XmlaFilter"), nsResolver));
		xmlaDimension.setFullyExpandedLevels(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FullyExpandedLevels", null)));
		xmlaDimension.setExpandedItems(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ExpandedItems"), nsResolver));
		xmlaDimension.setDateAggregationType(DashboardEnumDeserialization.readDateAggregationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateAggregationType", null)));
		xmlaDimension.setDateFiscalYearStartMonth(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateFiscalYearStartMonth", null)));
		NodeList drillDownMembersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "DrillDownMembers", "DrillDownMember");
		int drillDownMembersCount = drillDownMembersValues.getLength();
		for (int i = 0; i < drillDownMembersCount; i++) {
			Node nodeNav = drillDownMembersValues.item(i);
			// Drill down members keep document order, and each holds only a unique name and a
			// caption.
			xmlaDimension.getDrillDownMembers().add(readXmlaMemberType(nodeNav, nsResolver));
		}
		NodeList propertiesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Properties", "Property");
		int propertiesCount = propertiesValues.getLength();
		for (int i = 0; i < propertiesCount; i++) {
			Node nodeNav = propertiesValues.item(i);
			String dictionaryKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
			Node valueNode = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
			if (dictionaryKey != null && valueNode != null)
			{
				// Property values are stored typed, through readObjectInDictionary, the same way
				// as data source properties.
				readObjectInDictionary(xmlaDimension.getProperties(), dictionaryKey, valueNode, nsResolver);
			}
		}
		xmlaDimension.setDefaultHierarchy(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DefaultHierarchy", null)));
		return xmlaDimension;
	}

	/**
	 * Dispatches an XMLA filter rule to the number rule reader or the string rule reader by xsi
	 * type.
	 */
	private static XmlaFilterRule readXmlaFilterRuleType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
		if (instanceType.equals("XmlaNumberFilterRuleType"))
		{
			return readXmlaNumberFilterRuleType(nav, nsResolver);
		}
		if (instanceType.equals("XmlaStringFilterRuleType"))
		{
			return readXmlaStringFilterRuleType(nav, nsResolver);
		}
		throw new RuntimeException("Invalid element type: " + instanceType);
	}

	/**
	 * Reads the filter attached to an XMLA element: a nested polymorphic Filter, the UniqueName,
	 * the data type and element type enums, and IsDynamic.
	 */
	private static XmlaFilter readXmlaFilterType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		XmlaFilter xmlaFilter = new XmlaFilter();
		// The nested Filter can itself be an XMLA regular filter with a FilterRule, so rule
		// reading sits two levels below this node.
		xmlaFilter.setFilter(readFilterType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Filter"), nsResolver));
		xmlaFilter.setUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UniqueName", null)));
		xmlaFilter.setDataType(DashboardEnumDeserialization.readDataType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DataType", null)));
		xmlaFilter.setElementType(DashboardEnumDeserialization.readXmlaElementType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ElementType", null)));
		xmlaFilter.setIsDynamic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsDynamic", null)));
		return xmlaFilter;
	}

	/**
	 * Reads an XMLA global filter. It reads the shared identity, flag and selection members, then
	 * a DataSourceItem and four unique names (dimension, hierarchy, level and measure). The other
	 * data source based filters read a DataSpec and SelectedFieldName in their place.
	 */
	private static XmlaGlobalFilter readXmlaGlobalFilterType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		XmlaGlobalFilter xmlaGlobalFilter = new XmlaGlobalFilter();
		xmlaGlobalFilter.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
		xmlaGlobalFilter.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
		xmlaGlobalFilter.setIsDynamic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsDynamic", null)));
		xmlaGlobalFilter.setAllowMultipleSelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowMultipleSelection", null)));
		xmlaGlobalFilter.setAllowEmptySelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowEmptySelection", null)));
		xmlaGlobalFilter.setSortByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SortByLabel", null), true));
		NodeList selectedItemValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedItem", null);
		int selectedItemCount = selectedItemValues.getLength();
		for (int i = 0; i < selectedItemCount; i++) {
			Node nodeNav = selectedItemValues.item(i);
			xmlaGlobalFilter.getSelectedItems().add(readGlobalFilterSelectedItemType(nodeNav, nsResolver));
		}
		// The data source item is dispatched as composite or plain, unlike the tabular DataSpec
		// that the other filters read without type dispatch.
		xmlaGlobalFilter.setDataSourceItem(readBaseDataSourceItemType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSourceItem"), nsResolver));
		xmlaGlobalFilter.setDimensionUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionUniqueName", null)));
		xmlaGlobalFilter.setHierarchyUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "HierarchyUniqueName", null)));
		xmlaGlobalFilter.setLevelUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LevelUniqueName", null)));
		xmlaGlobalFilter.setMeasureUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "MeasureUniqueName", null)));
		return xmlaGlobalFilter;
	}

	/**
	 * Reads an XMLA hierarchy level: the shared element members and lists, plus
	 * HierarchyUniqueName, LevelNumber and Cardinality.
	 */
	private static XmlaHierarchyLevel readXmlaHierarchyLevelType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		XmlaHierarchyLevel xmlaHierarchyLevel = new XmlaHierarchyLevel();
		xmlaHierarchyLevel.setUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UniqueName", null)));
		xmlaHierarchyLevel.setCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Caption", null)));
		xmlaHierarchyLevel.setUserCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UserCaption", null)));
		xmlaHierarchyLevel.setDimensionUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionUniqueName", null)));
		xmlaHierarchyLevel.setDimensionType(DashboardEnumDeserialization.readXmlaDimensionEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionType", null)));
		xmlaHierarchyLevel.setDrillDownElements(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DrillDownElements"), nsResolver));
		xmlaHierarchyLevel.setSorting(DashboardEnumDeserialization.readSortingType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Sorting", null)));
		xmlaHierarchyLevel.setFieldSortingByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldSortingByLabel", null)));
		xmlaHierarchyLevel.setXmlaFilter(readXmlaFilterType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "XmlaFilter"), nsResolver));
		xmlaHierarchyLevel.setFullyExpandedLevels(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FullyExpandedLevels", null)));
		xmlaHierarchyLevel.setExpandedItems(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ExpandedItems"), nsResolver));
		xmlaHierarchyLevel.setDateAggregationType(DashboardEnumDeserialization.readDateAggregationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateAggregationType", null)));
		xmlaHierarchyLevel.setDateFiscalYearStartMonth(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateFiscalYearStartMonth", null)));
		NodeList drillDownMembersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "DrillDownMembers", "DrillDownMember");
		int drillDownMembersCount = drillDownMembersValues.getLength();
		for (int i = 0; i < drillDownMembersCount; i++) {
			Node nodeNav = drillDownMembersValues.item(i);
			xmlaHierarchyLevel.getDrillDownMembers().add(readXmlaMemberType(nodeNav, nsResolver));
		}
		NodeList propertiesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Properties", "Property");
		int propertiesCount = propertiesValues.getLength();
		for (int i = 0; i < propertiesCount; i++) {
			Node nodeNav = propertiesValues.item(i);
			String dictionaryKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
			Node valueNode = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
			if (dictionaryKey != null && valueNode != null)
			{
				readObjectInDictionary(xmlaHierarchyLevel.getProperties(), dictionaryKey, valueNode, nsResolver);
			}
		}
		xmlaHierarchyLevel.setHierarchyUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "HierarchyUniqueName", null)));
		// LevelNumber and Cardinality use the one-argument readInt here, while the hierarchy
		// reader reads its Cardinality with readIntNullable.
		xmlaHierarchyLevel.setLevelNumber(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LevelNumber", null)));
		xmlaHierarchyLevel.setCardinality(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Cardinality", null)));
		return xmlaHierarchyLevel;
	}

	/**
	 * Reads an XMLA hierarchy: the shared element members and lists, then Origin with the
	 * one-argument readInt, Description, a nullable Cardinality, DisplayFolder, AllMember and
	 * DefaultMember.
	 */
	private static XmlaHierarchy readXmlaHierarchyType(Node nav, Object nsResolver)
	{
		if (nav == null){
			return null;
		}
		XmlaHierarchy xmlaHierarchy = new XmlaHierarchy();

		xmlaHierarchy.setUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UniqueName", null)));
		xmlaHierarchy.setCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Caption", null)));
		xmlaHierarchy.setUserCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UserCaption", null)));
		xmlaHierarchy.setDimensionUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionUniqueName", null)));
		xmlaHierarchy.setDimensionType(DashboardEnumDeserialization.readXmlaDimensionEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionType", null)));
		xmlaHierarchy.setDrillDownElements(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DrillDownElements"), nsResolver));
		xmlaHierarchy.setSorting(DashboardEnumDeserialization.readSortingType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Sorting", null)));
		xmlaHierarchy.setFieldSortingByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldSortingByLabel", null)));
		xmlaHierarchy.setXmlaFilter(readXmlaFilterType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "XmlaFilter"), nsResolver));
		xmlaHierarchy.setFullyExpandedLevels(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FullyExpandedLevels", null)));
		xmlaHierarchy.setExpandedItems(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ExpandedItems"), nsResolver));
		xmlaHierarchy.setDateAggregationType(DashboardEnumDeserialization.readDateAggregationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateAggregationType", null)));
		xmlaHierarchy.setDateFiscalYearStartMonth(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateFiscalYearStartMonth", null)));
		NodeList drillDownMembersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "DrillDownMembers", "DrillDownMember");
		int drillDownMembersCount = drillDownMembersValues.getLength();
		for (int i = 0; i < drillDownMembersCount; i++)
		{
			Node nodeNav = drillDownMembersValues.item(i);
			xmlaHierarchy.getDrillDownMembers().add(readXmlaMemberType(nodeNav, nsResolver));
		}
		NodeList propertiesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Properties", "Property");
		int propertiesCount = propertiesValues.getLength();
		// The loop names carry a 1 suffix only to differ from the drill down loop above; the two
		// loops are independent.
		for (int i1 = 0; i1 < propertiesCount; i1++)
		{
			Node nodeNav1 = propertiesValues.item(i1);
			String dictionaryKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav1, nsResolver, "Name", null));
			Node valueNode = NativeXmlUtility.selectSingleNode(nodeNav1, nsResolver, "Value");
			if (dictionaryKey != null && valueNode != null)
			{
				readObjectInDictionary(xmlaHierarchy.getProperties(), dictionaryKey, valueNode, nsResolver);
			}
		}
		xmlaHierarchy.setOrigin(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Origin", null)));
		xmlaHierarchy.setDescription(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Description", null)));
		// Cardinality is nullable here but read with readInt in the hierarchy level reader, so the
		// two kinds may carry the same element with different Java types.
		xmlaHierarchy.setCardinality(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Cardinality", null)));
		xmlaHierarchy.setDisplayFolder(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayFolder", null)));
		xmlaHierarchy.setAllMember(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllMember", null)));
		xmlaHierarchy.setDefaultMember(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DefaultMember", null)));

		return xmlaHierarchy;
	}

	/**
	 * Reads an XMLA measure: the hidden and calculated flags, names and captions, the expression,
	 * optional polymorphic Formatting and conditional formatting, a description, sorting and a
	 * Properties dictionary. It is reached from the Measures of an XMLA data spec and from the
	 * XmlaMeasure of a measure column spec.
	 */
	private static XmlaMeasure readXmlaMeasureType(Node nav, Object nsResolver)
	{
		if (nav == null){
			return null;
		}
		XmlaMeasure xmlaMeasure = new XmlaMeasure();

		xmlaMeasure.setIsHidden(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsHidden", null)));
		xmlaMeasure.setUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UniqueName", null)));
		xmlaMeasure.setCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Caption", null)));
		xmlaMeasure.setDisplayFolder(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayFolder", null)));
		xmlaMeasure.setMeasureGroupName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "MeasureGroupName", null)));
		xmlaMeasure.setUserCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UserCaption", null)));
		xmlaMeasure.setIsCalculated(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsCalculated", null)));
		xmlaMeasure.setExpression(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Expression", null)));
		// Formatting is dispatched to date or number formatting, the same as for tabular fields
		// and summarization value fields.
		xmlaMeasure.setFormatting(readFormattingSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Formatting"), nsResolver));
		xmlaMeasure.setConditionalFormatting(readConditionalFormattingSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ConditionalFormatting"), nsResolver));
		xmlaMeasure.setDescription(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Description", null)));
		xmlaMeasure.setSorting(DashboardEnumDeserialization.readSortingType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Sorting", null)));
		NodeList propertiesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Properties", "Property");
		int propertiesCount = propertiesValues.getLength();
		for (int i = 0; i < propertiesCount; i++)
		{
			Node nodeNav = propertiesValues.item(i);
			String dictionaryKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
			Node valueNode = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
			if (dictionaryKey != null && valueNode != null)
			{
				readObjectInDictionary(xmlaMeasure.getProperties(), dictionaryKey, valueNode, nsResolver);
			}
		}

		return xmlaMeasure;
	}

	/**
	 * Reads a drill down member as its UniqueName and Caption strings.
	 */
	private static XmlaMember readXmlaMemberType(Node nav, Object nsResolver)
	{
		if (nav == null){
			return null;
		}
		XmlaMember xmlaMember = new XmlaMember();

		xmlaMember.setUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UniqueName", null)));
		xmlaMember.setCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Caption", null)));

		return xmlaMember;
	}

	/**
	 * Reads an XMLA number rule: the number rule enum and a nullable numeric Value.
	 */
	private static XmlaNumberFilterRule readXmlaNumberFilterRuleType(Node nav, Object nsResolver)
	{
		if (nav == null){
			return null;
		}
		XmlaNumberFilterRule xmlaNumberFilterRule = new XmlaNumberFilterRule();

		xmlaNumberFilterRule.setRuleType(DashboardEnumDeserialization.readNumberRuleType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RuleType", null)));
		xmlaNumberFilterRule.setValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Value", null)));

		return xmlaNumberFilterRule;
	}

	/**
	 * Reads an XMLA regular filter: FilterType, the selected values and an optional FilterRule.
	 */
	private static XmlaRegularFilter readXmlaRegularFilterType(Node nav, Object nsResolver)
	{
		if (nav == null){
			return null;
		}
		XmlaRegularFilter xmlaRegularFilter = new XmlaRegularFilter();

		xmlaRegularFilter.setFilterType(DashboardEnumDeserialization.readFilterEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FilterType", null)));
		NodeList selectedValuesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedValues", "FilterValue");
		int selectedValuesCount = selectedValuesValues.getLength();
		for (int i = 0; i < selectedValuesCount; i++)
		{
			Node nodeNav = selectedValuesValues.item(i);
			xmlaRegularFilter.getSelectedValues().add(readFilterValueType(nodeNav, nsResolver));
		}
		// FilterRule is dispatched to the number or string rule; a missing rule leaves it null,
		// and an unlisted type throws.
		xmlaRegularFilter.setFilterRule(readXmlaFilterRuleType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "FilterRule"), nsResolver));

		return xmlaRegularFilter;
	}

	/**
	 * Reads an XMLA set: the shared element members and lists, plus HierarchyUniqueName and
	 * DisplayFolder.
	 */
	private static XmlaSet readXmlaSetType(Node nav, Object nsResolver)
	{
		if (nav == null){
			return null;
		}
		XmlaSet xmlaSet = new XmlaSet();

		xmlaSet.setUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UniqueName", null)));
		xmlaSet.setCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Caption", null)));
		xmlaSet.setUserCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UserCaption", null)));
		xmlaSet.setDimensionUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionUniqueName", null)));
		xmlaSet.setDimensionType(DashboardEnumDeserialization.readXmlaDimensionEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionType", null)));
		xmlaSet.setDrillDownElements(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DrillDownElements"), nsResolver));
		xmlaSet.setSorting(DashboardEnumDeserialization.readSortingType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Sorting", null)));
		xmlaSet.setFieldSortingByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldSortingByLabel", null)));
		xmlaSet.setXmlaFilter(readXmlaFilterType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "XmlaFilter"), nsResolver));
		xmlaSet.setFullyExpandedLevels(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FullyExpandedLevels", null)));
		xmlaSet.setExpandedItems(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ExpandedItems"), nsResolver));
		xmlaSet.setDateAggregationType(DashboardEnumDeserialization.readDateAggregationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateAggregationType", null)));
		xmlaSet.setDateFiscalYearStartMonth(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateFiscalYearStartMonth", null)));
		NodeList drillDownMembersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "DrillDownMembers", "DrillDownMember");
		int drillDownMembersCount = drillDownMembersValues.getLength();
		for (int i = 0; i < drillDownMembersCount; i++)
		{
			Node nodeNav = drillDownMembersValues.item(i);
			xmlaSet.getDrillDownMembers().add(readXmlaMemberType(nodeNav, nsResolver));
		}
		NodeList propertiesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Properties", "Property");
		int propertiesCount = propertiesValues.getLength();
		for (int i1 = 0; i1 < propertiesCount; i1++)
		{
			Node nodeNav1 = propertiesValues.item(i1);
			String dictionaryKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav1, nsResolver, "Name", null));
			Node valueNode = NativeXmlUtility.selectSingleNode(nodeNav1, nsResolver, "Value");
			if (dictionaryKey != null && valueNode != null)
			{
				readObjectInDictionary(xmlaSet.getProperties(), dictionaryKey, valueNode, nsResolver);
			}
		}
		xmlaSet.setHierarchyUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "HierarchyUniqueName", null)));
		xmlaSet.setDisplayFolder(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayFolder", null)));

		return xmlaSet;
	}

	/**
	 * Reads an XMLA string rule: the string rule enum and a string Value.
	 */
	private static XmlaStringFilterRule readXmlaStringFilterRuleType(Node nav, Object nsResolver)
	{
		if (nav == null){
			return null;
		}
		XmlaStringFilterRule xmlaStringFilterRule = new XmlaStringFilterRule();

		xmlaStringFilterRule.setRuleType(DashboardEnumDeserialization.readStringRuleType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RuleType", null)));
		xmlaStringFilterRule.setValue(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Value", null)));

		return xmlaStringFilterRule;
	}

	/**
	 * Converts a loosely typed value element into a Java object, for filter values, global
	 * variable values, mapping fixed values and parent child root values. A missing type returns
	 * the element's text. The four schema scalar names are parsed with nullable readers, three
	 * model type names are read as nested objects, and any other name also returns the text. For
	 * example, an element typed xsd:boolean with text true comes back from readBoolNullable, while
	 * one typed xsd:string returns its text unchanged.
	 */
	private static Object readObject(Node nav, Object nsResolver)
	{
		if (nav == null){
			return null;
		}
		String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
		// The text is fetched before the type is examined. It feeds the scalar branches and the
		// untyped case, while the nested object branches read from the node instead.
		String value = NativeXmlUtility.getParseElementValue(nav);
		// Unlike the dispatchers, this method checks for a null type before any comparison, so
		// untyped values are accepted.
		if (instanceType == null){
			return value;
		}

		// The schema scalar names are compared with their xsd prefix included, while model types
		// such as ArrayOfString are compared bare, so a document must use exactly these spellings
		// as getXsiType reports them.
		if (instanceType.equals("xsd:int")) {
			return NativeXmlUtility.readIntNullable(value);
		}
		if (instanceType.equals("xsd:double")) {
			return NativeXmlUtility.readDoubleNullable(value);
		}
		if (instanceType.equals("xsd:boolean")) {
			return NativeXmlUtility.readBoolNullable(value);
		}
		if (instanceType.equals("xsd:dateTime")) {
			return NativeXmlUtility.readDateTimeNullable(value);
		}
		// Array, entities query and Excel range values are parsed from the node itself, so their
		// nested children are kept rather than flattened into text.
		if (instanceType.equals("ArrayOfString")) {
			return readArrayOfString(nav, nsResolver);
		}
		if (instanceType.equals("EntitiesQueryType")) {
			return readEntitiesQueryType(nav, nsResolver);
		}
		if (instanceType.equals("ExcelRangeType")) {
			return readExcelRangeType(nav, nsResolver);
		}
		// Unrecognized type names fall back to the raw text instead of throwing, which is the
		// opposite of the dispatchers' rule.
		return value;
	}

	/**
	 * Reads the repeated string children of a node into a new list, one entry per child. Unlike
	 * the other readers, it returns an empty list, never null, for a null node, so every string
	 * list member set from it is non-null.
	 */
	private static ArrayList<String> readArrayOfString(Node nav, Object nsResolver)
	{
		ArrayList<String> list = new ArrayList<String>();
		if (nav == null){
			return list;
		}
		// The item name is null, so the children matched are those named string, in NodeList
		// order.
		NodeList values = NativeXmlUtility.selectNodeList(nav, nsResolver, "string", null);
		int count = values.getLength();
		for (int i = 0; i < count; i++)
		{
			Node element = values.item(i);
			// Each child adds one entry, whatever its text, so the list length equals the number
			// of matched children.
			list.add(NativeXmlUtility.getParseElementValue(element));
		}
		return list;
	}

	/**
	 * Stores one typed entry in a NativeTypedDictionary under key, choosing the setter from the
	 * value element's xsi type. Integers, doubles and booleans go to the typed setters through the
	 * one-argument readers, whereas readObject uses the nullable ones. Dates, string arrays,
	 * entities queries, Excel ranges, and untyped or unrecognized values go to setObjectValue. The
	 * callers already skip a null value node, and this method returns early on one too.
	 */
	private static void readObjectInDictionary(NativeTypedDictionary dictionary, String key, Node valueNode, Object nsResolver)
	{
		if (valueNode == null){
			return;
		}
		String instanceType = NativeXmlUtility.getXsiType(valueNode, nsResolver);
		String value = NativeXmlUtility.getParseElementValue(valueNode);
		// An untyped value is stored as its raw text, and the method ends here, before any type
		// comparison.
		if (instanceType == null){
			dictionary.setObjectValue(key, value);return;
		}

		// For example, a Value typed xsd:int with text 42 is stored through setIntValue(key,
		// readInt("42")), whereas the same element passed to readObject would come back from
		// readIntNullable.
		if (instanceType.equals("xsd:int")) {
			dictionary.setIntValue(key, NativeXmlUtility.readInt(value));
		}else if (instanceType.equals("xsd:double")) {
			dictionary.setDoubleValue(key, NativeXmlUtility.readDouble(value));
		}else if (instanceType.equals("xsd:boolean")) {
			dictionary.setBoolValue(key, NativeXmlUtility.readBool(value));
		}else if (instanceType.equals("xsd:dateTime")) {
			// Dates are the one scalar kind stored as an object, using the nullable date reader,
			// since none of the typed setters called here takes a date.
			dictionary.setObjectValue(key, NativeXmlUtility.readDateTimeNullable(value));
		}else if (instanceType.equals("ArrayOfString")) {
			dictionary.setObjectValue(key, readArrayOfString(valueNode, nsResolver));
		}else if (instanceType.equals("EntitiesQueryType")) {
			dictionary.setObjectValue(key, readEntitiesQueryType(valueNode, nsResolver));
		}else if (instanceType.equals("ExcelRangeType")) {
			dictionary.setObjectValue(key, readExcelRangeType(valueNode, nsResolver));
		}else{
			// Unrecognized type names fall back to the raw text, matching readObject's final case.
			dictionary.setObjectValue(key, value);
		}
	}
}

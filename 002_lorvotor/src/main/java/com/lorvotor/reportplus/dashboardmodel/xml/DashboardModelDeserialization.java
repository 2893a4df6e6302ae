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

// Reads dashboard model objects from XML nodes.
public class DashboardModelDeserialization {


    /**
     * Every reader returns null for a null node. An absent optional child element therefore leaves
     * its property null instead of failing.
     */
    private static ActionParameter readActionParameterType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            ActionParameter obj = new ActionParameter();
            obj.setNamespace(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Namespace", null)));
            obj.setName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Name", null)));
            // Enum-valued elements go through DashboardEnumDeserialization rather than readString.
            // How missing or unknown text is handled depends on that reader.
            obj.setType(DashboardEnumDeserialization.readActionParameterSourceType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Type", null)));
            obj.setValue(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Value", null)));
            return obj;
        }
private static ActionsModel readActionsModelType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            ActionsModel obj = new ActionsModel();
            obj.setTrigger(DashboardEnumDeserialization.readActionTriggerType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Trigger", null)));
        {
                // Actions are looked up as Action items under an Actions wrapper. They are
                // appended in NodeList order, so document order is kept.
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Actions", "Action");
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    // item(i) returns a node for every i below getLength(), so each appended entry
                    // is a newly built action, never null. Entries are added to whatever list
                    // getActions() returns.
                    obj.getActions().add(readActionType(nodeNav, nsResolver));
                }
            }
            return obj;
        }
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
                    // Parameters are appended in document order, and each gets a new
                    // ActionParameter.
                    obj.getParameters().add(readActionParameterType(nodeNav, nsResolver));
                }
            }
            return obj;
        }
private static AdditionalTable readAdditionalTableType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            AdditionalTable obj = new AdditionalTable();
            obj.setAlias(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Alias", null)));
            // DataSpec goes through readDataSpecType. If the lookup yields no node, the property
            // is set to null, because the readers return null for a null node.
            obj.setDataSpec(readDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSpec"), nsResolver));
        {
                // No item name is passed here, so the lookup is on JoinCondition alone. This
                // differs from wrapper-and-item pairs such as Actions/Action.
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "JoinCondition", null);
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    obj.getJoinConditions().add(readJoinConditionType(nodeNav, nsResolver));
                }
            }
            return obj;
        }
private static AdHocExpandedElement readAdHocExpandedElementType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            AdHocExpandedElement obj = new AdHocExpandedElement();
            obj.setPath(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Path"), nsResolver));
            return obj;
        }
private static AdHocHierarchyGlobalFilterField readAdHocHierarchyGlobalFilterFieldType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            AdHocHierarchyGlobalFilterField obj = new AdHocHierarchyGlobalFilterField();
            obj.setSelectedFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SelectedFieldName", null)));
            obj.setAdditionalFields(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "AdditionalFields"), nsResolver));
            return obj;
        }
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
            // SortByLabel is the only flag in this reader that passes true as the fallback. The
            // other flags use the overload without a fallback, so an absent SortByLabel is not
            // read the same way as the other absent flags.
            obj.setSortByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SortByLabel", null), true));
        {
                // SelectedItem is looked up without a wrapper name, unlike
                // HierarchyFields/HierarchyField below.
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedItem", null);
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    obj.getSelectedItems().add(readGlobalFilterSelectedItemType(nodeNav, nsResolver));
                }
            }
            // DataSpec is read directly as a tabular spec, with no xsi:type dispatch.
            // AdditionalTable instead routes its DataSpec through readDataSpecType.
            obj.setDataSpec(readTabularDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSpec"), nsResolver));
            obj.setSelectedFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SelectedFieldName", null)));
        {
                // Hierarchy fields are appended in document order, so their position in the list
                // follows the XML.
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "HierarchyFields", "HierarchyField");
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    obj.getHierarchyFields().add(readAdHocHierarchyGlobalFilterFieldType(nodeNav, nsResolver));
                }
            }
            return obj;
        }
private static AmazonMLDataProcessingTask readAmazonMLDataProcessingTaskType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            AmazonMLDataProcessingTask obj = new AmazonMLDataProcessingTask();
        {
                // The three ML task readers share the InputFields/OutputFields/Parameters layout.
                // Both field lists use the item name Field and are told apart only by their
                // wrapper element.
                NodeList myValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "InputFields", "Field");
                int myCount = myValues.getLength();
                for (int i = 0; i < myCount; i++) {
                    Node nodeNav = myValues.item(i);
                    obj.getInputFields().add(readDataProcessingInputFieldType(nodeNav, nsResolver));
                }
            }
        {
                // Output fields use the same item name as input fields. Only the OutputFields
                // wrapper separates them.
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
                    // Each Parameter becomes a dictionary entry keyed by Name. The null check
                    // below drops any Parameter lacking either Name or Value, so no entry gets a
                    // null key or value.
                    String node_key = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
                    // Value is passed on as the node itself, not as text, so
                    // readObjectInDictionary reads its content.
                    Node node_value = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
                    if (node_key != null && node_value != null) {
                        readObjectInDictionary(obj.getParameters(), node_key, node_value, nsResolver);
                    }
                }
            }
            // Url and Key are read after the collections. Each setter reads an independent child
            // element, so this order carries no dependency.
            obj.setUrl(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Url", null)));
            obj.setKey(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Key", null)));
            return obj;
        }
private static AssetVisualizationDataSpec readAssetVisualizationDataSpecType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            AssetVisualizationDataSpec obj = new AssetVisualizationDataSpec();
            // UrlColumn here is a nested column spec element, not the text value that
            // AssetVisualizationSettings reads.
            obj.setUrlColumn(readTabularColumnSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "UrlColumn"), nsResolver));
            return obj;
        }
private static AssetVisualizationSettings readAssetVisualizationSettingsType(Node nav, Object nsResolver) {
            if (nav == null) {
                return null;
            }
            AssetVisualizationSettings obj = new AssetVisualizationSettings();
            obj.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
            obj.setContentMode(DashboardEnumDeserialization.readContentModeType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ContentMode", null)));
            obj.setZoomEnabled(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ZoomEnabled", null)));
            // UrlColumn is read here as plain text. AssetVisualizationDataSpec reads an element of
            // the same name as a full tabular column spec.
            obj.setUrlColumn(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UrlColumn", null)));
            return obj;
        }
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
                    // Same dictionary rule as the other ML tasks: a Parameter without both Name
                    // and Value is skipped silently.
                    String node_key = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
                    Node node_value = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
                    if (node_key != null && node_value != null) {
                        readObjectInDictionary(obj.getParameters(), node_key, node_value, nsResolver);
                    }
                }
            }
            obj.setUrl(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Url", null)));
            // Unlike the Amazon task, the Azure task also reads MetadataUrl and the input and
            // output attribute names.
            obj.setMetadataUrl(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "MetadataUrl", null)));
            obj.setKey(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Key", null)));
            obj.setInputAttributeName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "InputAttributeName", null)));
            obj.setOutputAttributeName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "OutputAttributeName", null)));
            return obj;
        }
/**
 * Reads the band through its xsi:type, since only the concrete band readers know each subtype's
 * elements.
 */
private static BandBase readBandBaseType(Node nav, Object nsResolver) {
            if (nav == null) return null;
            String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
            // Dispatch uses the xsi:type name and an exact, case-sensitive string match. Any name
            // not listed here throws and aborts the whole read rather than being skipped, so a new
            // band subtype needs its own branch.
            if (instanceType.equals("ConditionalFormattingBandType")) {
                return readConditionalFormattingBandType(nav, nsResolver);
            } else if (instanceType.equals("GaugeBandType")) {
                return readGaugeBandType(nav, nsResolver);
            } else {
            throw new RuntimeException("Invalid element type: " + instanceType);
            }
        }
private static BaseColumnSpec readBaseColumnSpecType(Node nav, Object nsResolver) {
            if (nav == null) return null;
            String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
            // Only these three column spec type names are accepted. Any other xsi:type value
            // throws a RuntimeException.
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
private static BaseDataSourceItem readBaseDataSourceItemType(Node nav, Object nsResolver) {
            if (nav == null) return null;
            String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
            // Same rule as the other dispatchers: a data source item whose xsi:type is neither
            // composite nor plain stops the read with an exception.
            if (instanceType.equals("CompositeDataSourceItemType")) {
                return readCompositeDataSourceItemType(nav, nsResolver);
            } else if (instanceType.equals("DataSourceItemType")) {
                return readDataSourceItemType(nav, nsResolver);
            } else {
            throw new RuntimeException("Invalid element type: " + instanceType);
            }
        }
/**
 * This is the only public reader in this part of the class. Like the others, it returns null for a
 * null node, so callers can pass a node lookup straight in.
 */
public static BaseDataSource readBaseDataSourceType(Node nav, Object nsResolver) {
            if (nav == null) return null;
            String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
            // Only CompositeDataSourceType and DataSourceType are recognised. Any other type name
            // throws instead of yielding null.
            if (instanceType.equals("CompositeDataSourceType")) {
                return readCompositeDataSourceType(nav, nsResolver);
            } else if (instanceType.equals("DataSourceType")) {
                return readDataSourceType(nav, nsResolver);
            } else {
            throw new RuntimeException("Invalid element type: " + instanceType);
            }
        }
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
                    // Entries missing Name or Value are left out of the parameter dictionary, not
                    // stored with nulls.
                    String node_key = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
                    Node node_value = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
                    if (node_key != null && node_value != null) {
                        readObjectInDictionary(obj.getParameters(), node_key, node_value, nsResolver);
                    }
                }
            }
            // ModelId is the only scalar this task reads beyond the shared field and parameter
            // layout.
            obj.setModelId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ModelId", null)));
            return obj;
        }
private static BindingSource readBindingSourceType(Node nav, Object nsResolver) {
            if (nav == null) return null;
            String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
            // Binding sources must name one of the two listed subtypes. An unrecognised name fails
            // the read.
            if (instanceType.equals("FieldBindingSourceType")) {
                return readFieldBindingSourceType(nav, nsResolver);
            } else if (instanceType.equals("ParameterBindingSourceType")) {
                return readParameterBindingSourceType(nav, nsResolver);
            } else {
            throw new RuntimeException("Invalid element type: " + instanceType);
            }
        }
private static BindingTarget readBindingTargetType(Node nav, Object nsResolver) {
            if (nav == null) return null;
            String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
            // Binding targets accept exactly these three subtypes. Any other xsi:type value
            // throws.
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
}

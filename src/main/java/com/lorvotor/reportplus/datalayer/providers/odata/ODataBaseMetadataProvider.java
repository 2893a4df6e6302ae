/*
 * Supplies the metadata tree for OData-style providers: a root item per data source, whose
 * children are the service's entity sets and collection-returning function imports, plus parameter
 * descriptors for those functions. Subclasses supply the provider id, the main icon and
 * getAllEntities, which must deliver an ODataServiceMetadata. getChildren turns that metadata into
 * MetadataItems whose DataSourceItems carry the entity Url, the entity type and, for functions,
 * the function's qualified name. getParameters later reads that qualified name back. Requests with
 * nothing to return still answer through the task executor with an empty list.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerValueDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestCacheSettings;
import com.lorvotor.reportplus.datalayer.SettingsConstants;
import com.lorvotor.reportplus.datalayer.api.GroupMetadata;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.MetadataIcon;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderAdditionalMetadataRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParameterValuesRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParametersRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRootRequest;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;

import java.util.ArrayList;

public abstract class ODataBaseMetadataProvider implements IMetadataProvider {
    /**
     * Item type and group id stamped on entity-set items; the item type doubles as the icon id
     * that getIcon compares against.
     */
    public static String oDataEntityItemType = EngineConstants.entityItemType;
    public static String oDataEntitiesGroupId = EngineConstants.entitiesGroupId;
    /**
     * Counterparts stamped on function-import items; getIcon has no case for this id, so function
     * items get the main provider icon.
     */
    public static String oDataFunctionItemType = "TYPE-FUNCTION";
    public static String oDataFunctionsGroupId = "GROUP-FUNCTIONS";
    /**
     * Holds the data source and handler that the success block built in getChildren reads.
     */
    class GetChildrenClosure{
        public BaseDataSource dataSource;
        public DataLayerMetadataItemListSuccessBlock handler;
    }
    /**
     * Expands only the data source root item that getRoot produces; any other item type, and a
     * null type, go straight to the error handler with a fresh TaskHandle. For the root, the
     * handle from getAllEntities is returned and the list is delivered once the service metadata
     * arrives.
     */
    public TaskHandle getChildren (IDataLayerContext context, final MetadataProviderChildrenRequest request, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final GetChildrenClosure closure = new GetChildrenClosure();
        closure.handler = handler;
        closure.dataSource = request.getDataSource();

        MetadataItem parentItem = request.getParentItem();
        String parentType = parentItem.getItemType();
        // Checked before equals so that a missing type is reported as an error instead of throwing
        // a NullPointerException.
        if (parentType == null) {
            errorHandler.invoke(new ReportPlusError("Invalid item type: null"));
            return new TaskHandle();
        }
        if (parentType.equals("METADATA-ITEM-TYPE-DATASOURCE")) {
            return getAllEntities(context, request.getContext(), closure.dataSource, request.getCacheSettings(), parentItem, new DataLayerObjectSuccessBlock() {
                public void invoke(Object value) {
                    ArrayList<MetadataItem> result = new ArrayList<>();
                    // This cast works only because every getAllEntities implementation must pass
                    // an ODataServiceMetadata.
                    ODataServiceMetadata metadata = (ODataServiceMetadata)value;
                    // Entity sets are added first, in container order, and function imports after
                    // them, so the result keeps that grouping.
                    ArrayList entitySetList = metadata.getDefaultEntityContainer().getAllEntitySets();
                    for (int i = 0; i < entitySetList.size(); i++) {
                        ODataEntitySet entitySet = (ODataEntitySet)entitySetList.get(i);
                        DataSourceItem entityDsItem = new DataSourceItem();
                        // The same qualified name serves as the id of both the DataSourceItem and
                        // the MetadataItem.
                        entityDsItem.setId(entitySet.getQualifiedName());
                        entityDsItem.setHasAsset(false);
                        entityDsItem.setHasTabularData(true);
                        entityDsItem.setTitle(entitySet.getName());
                        entityDsItem.setDataSourceId(closure.dataSource.getId());
                        // Each entity set's Url is the data source Url plus the set name; for
                        // example, base Url 'svc' and set 'Orders' give 'svc/Orders'.
                        String entityUrl = appendUrlPath((String)closure.dataSource.getProperties().getObjectValue("Url"), entitySet.getName());
                        entityDsItem.getProperties().setObjectValue(SettingsConstants.oData_Url, entityUrl);
                        entityDsItem.getProperties().setObjectValue(SettingsConstants.oData_EntityType, entitySet.getEntityType());

                        MetadataItem entityItem = new MetadataItem();
                        entityItem.setDataSource(closure.dataSource);
                        entityItem.setDataSourceItem(entityDsItem);
                        entityItem.setDisplayName(entitySet.getName());
                        entityItem.setGroupId(oDataEntitiesGroupId);
                        entityItem.setHasData(true);
                        entityItem.setHasResource(false);
                        entityItem.setIconId(oDataEntityItemType);
                        entityItem.setId(entitySet.getQualifiedName());
                        entityItem.setIsContainer(false);
                        entityItem.setItemType(oDataEntityItemType);
                        result.add(entityItem);
                    }

                    ArrayList functionImportList = metadata.getDefaultEntityContainer().getAllFunctionImports();
                    for (int j = 0; j < functionImportList.size(); j++) {
                        ODataFunctionImport functionImport = (ODataFunctionImport)functionImportList.get(j);
                        // Only function imports that return a collection become items; the others
                        // are skipped without any notice.
                        if (functionImport.getReturnsCollection()) {
                            DataSourceItem functionDsItem = new DataSourceItem();
                            functionDsItem.setId(functionImport.getQualifiedName());
                            functionDsItem.setHasAsset(false);
                            functionDsItem.setHasTabularData(true);
                            functionDsItem.setTitle(functionImport.getName());
                            functionDsItem.setDataSourceId(closure.dataSource.getId());
                            String functionUrl = appendUrlPath((String)closure.dataSource.getProperties().getObjectValue("Url"), functionImport.getName());
                            functionDsItem.getProperties().setObjectValue(SettingsConstants.oData_Url, functionUrl);
                            // The resolved single-valued return type is stored under the same
                            // oData_EntityType key that entity-set items use.
                            functionDsItem.getProperties().setObjectValue(SettingsConstants.oData_EntityType, functionImport.resolveSingleValuedReturnType());
                            // getParameters reads this key back; an item without it is answered
                            // with no parameters.
                            functionDsItem.getProperties().setObjectValue(SettingsConstants.oData_FunctionQName, functionImport.getQualifiedName());

                            MetadataItem functionItem = new MetadataItem();
                            functionItem.setDataSource(closure.dataSource);
                            functionItem.setDataSourceItem(functionDsItem);
                            functionItem.setDisplayName(functionImport.getName());
                            functionItem.setGroupId(oDataFunctionsGroupId);
                            functionItem.setHasData(true);
                            functionItem.setHasResource(false);
                            functionItem.setIconId(oDataFunctionItemType);
                            functionItem.setId(functionImport.getQualifiedName());
                            functionItem.setIsContainer(false);
                            functionItem.setItemType(oDataFunctionItemType);
                            result.add(functionItem);
                        }
                    }
                    // The list goes to the handler directly inside the success block and is empty
                    // if the container has no sets and no collection-returning functions.
                    closure.handler.invoke(result);
                }
            }, errorHandler);
        } else {
            errorHandler.invoke(new ReportPlusError("Invalid item type: " + parentType));
            return new TaskHandle();
        }
    }
    /**
     * Holds the handler for the async block in getAdditionalMetadataItems.
     */
    class GetAdditionalMetadataItemsClosure{
        public DataLayerMetadataItemListSuccessBlock handler;
    }
    /**
     * No additional items are ever offered: an empty list is delivered through the task executor,
     * and a fresh handle is returned at once.
     */
    public TaskHandle getAdditionalMetadataItems (IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final GetAdditionalMetadataItemsClosure closure = new GetAdditionalMetadataItemsClosure();
        closure.handler = handler;
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            public void invoke() {
                closure.handler.invoke(new ArrayList());
            }
        }, errorHandler);
        return new TaskHandle();

    }
    /**
     * Adds a slash between url and path only when url does not already end in one, so 'svc/' plus
     * 'Orders' and 'svc' plus 'Orders' both give 'svc/Orders'.
     */
    private String appendUrlPath(String url, String path) {
        if (NativeStringUtility.endsWith(url, "/")) {
            return url + path;
        } else {
            return url + "/" + path;
        }
    }
    /**
     * Resource lookup is not supported: the error handler is called and null is returned, so
     * callers must check for null.
     */
    public MetadataItem getFromResource (IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler) {
        errorHandler.invoke(new ReportPlusError("Not supported"));
        return null;
    }
    /**
     * Only the entities group id gets a localized display name; other group ids, including the
     * functions group, come back with just their id and icon.
     */
    public GroupMetadata getGroupInfo (IDataLayerContext context, String groupId) {
        GroupMetadata metadata = new GroupMetadata();
        metadata.setId(groupId);
        metadata.setIcon(getIcon(context, groupId));
        if (groupId.equals(oDataEntitiesGroupId)) {
            metadata.setDisplayName(NativeDataLayerLocalizeUtil.localize("EntitiesGroupLabel"));
        }
        return metadata;
    }
    /**
     * Every icon shares the same content type and colors. Only the entity item type gets the
     * embedded XAML drawing; every other id, including the function item type and the provider and
     * data source ids, gets the subclass's getMainProviderIcon.
     */
    public MetadataIcon getIcon (IDataLayerContext context, String iconId) {
        MetadataIcon icon = new MetadataIcon();
        icon.setContentType("text/xaml");
        icon.setBackgroundColor("#E02327");
        icon.setForegroundColor("#FFFFFF");
        if (iconId.equals(oDataEntityItemType)) {
            icon.setData("<Grid xmlns=\"http://schemas.microsoft.com/winfx/2006/xaml/presentation\" xmlns:x=\"http://schemas.microsoft.com/winfx/2006/xaml\" Width=\"14\" Height=\"18\"><Path  Data=\"M 13.7313 4.4208 C 13.5983 4.639 13.4113 4.848 13.1776 5.0444 C 11.9966 6.0376 9.6135 6.7164 6.8657 6.7164 C 3.5741 6.7164 0.8055 5.7423 0 4.4208 L 0 6.9851 C 0 8.6172 3.0739 9.9403 6.8657 9.9403 C 10.6576 9.9403 13.7313 8.6172 13.7313 6.9851 L 13.7313 4.4208 ZM 13.1582 5.0399 L 13.1776 5.0444 L 13.4329 4.8 L 13.1582 5.0399 ZM 11.9895 9.7965 C 12.4612 9.5352 12.8617 9.241 13.1761 8.9535 L 13.1283 8.9445 C 12.6007 9.3553 12.0273 9.731 11.4329 10.0229 C 10.198 10.4745 8.605 10.7462 6.8657 10.7462 C 3.5741 10.7462 0.8055 9.7721 0 8.4506 L 0 11.0149 C 0 12.6471 3.0739 13.9701 6.8657 13.9701 C 10.6576 13.9701 13.7313 12.6471 13.7313 11.0149 L 13.7313 8.4506 C 13.4186 8.9637 12.8101 9.4248 11.9895 9.7965 ZM 13.0492 13.2075 C 11.8292 14.1442 9.5172 14.7761 6.8657 14.7761 C 3.5741 14.7761 0.8055 13.802 0 12.4805 L 0 15.0448 C 0 16.6769 3.0739 18 6.8657 18 C 10.6576 18 13.7313 16.6769 13.7313 15.0448 L 13.7313 12.4805 C 13.616 12.6698 13.4603 12.8512 13.2687 13.0244 L 13.4329 12.9 C 13.3226 13.007 13.1936 13.1095 13.0492 13.2075 ZM 13.0492 13.2075 C 13.1936 13.1095 13.3226 13.007 13.4329 12.9 L 13.2687 13.0244 L 13.0492 13.2075 ZM 11.8552 13.812 C 12.309 13.632 12.7195 13.4313 13.0492 13.2075 L 13.2687 13.0244 C 12.834 13.3408 12.3352 13.594 11.8329 13.803 L 11.8552 13.812 ZM 12.2478 4.7985 L 12.2747 4.8075 C 12.9723 4.4226 13.5472 3.8788 13.7313 3.3 C 13.681 3.4308 13.6061 3.5664 13.5105 3.702 C 13.6544 3.4636 13.7313 3.2129 13.7313 2.9552 C 13.7313 1.3231 10.6576 0 6.8657 0 C 3.0739 0 0 1.3231 0 2.9552 C 0 4.5874 3.0739 5.9104 6.8657 5.9104 C 9.1621 5.9104 11.1953 5.4253 12.4418 4.6799 L 12.2478 4.7985 Z\" Fill=\"#F4511E\"/></Grid>");
        } else {
            icon.setData(getMainProviderIcon());
        }
        return icon;
    }
    /**
     * Shared state for the nested callbacks in getParameters; parameters is filled in the metadata
     * callback and read later in the async delivery.
     */
    class GetParametersClosure{
        public IDataLayerContext context;
        public DataLayerPropertyDescriptorListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
        public ArrayList<PropertyDescriptor> parameters;
        public String functionQName;
    }
    /**
     * Answers with an empty list when the request has no DataSourceItem, or when that item carries
     * no function qualified name, which is the case for entity-set items built by getChildren.
     * Otherwise it loads the service metadata and lists the function's input parameters.
     */
    public TaskHandle getParameters (IDataLayerContext context, MetadataProviderParametersRequest request, DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final GetParametersClosure closure = new GetParametersClosure();
        closure.context = context;
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        if (request.getDataSourceItem() != null) {
            closure.functionQName = (String) request.getDataSourceItem().getProperties().getObjectValue(SettingsConstants.oData_FunctionQName);
            if (closure.functionQName == null) {
                closure.context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
                    public void invoke() {
                        closure.handler.invoke(new ArrayList());
                    }
                }, closure.errorHandler);
                return new TaskHandle();
            }
            // The metadata is fetched directly with a new ODataMetadataParser against the data
            // source's Url, not through getAllEntities.
            String baseUrl = (String)request.getDataSource().getProperties().getObjectValue("Url");
            ODataMetadataParser metadataParser = new ODataMetadataParser();
            // This handle is passed into getMetadata and returned to the caller, unlike the fresh
            // handles returned on the empty paths.
            TaskHandle mainTask = new TaskHandle();
            metadataParser.getMetadata(closure.context, request.getContext(), request.getDataSource(), request.getCacheSettings(), baseUrl, mainTask, new ObjectBlock() {
                public void invoke(Object value) {
                    closure.parameters = new ArrayList<>();
                    ODataServiceMetadata metadata = (ODataServiceMetadata)value;
                    // A function name that is not found leaves the list empty instead of raising
                    // an error.
                    ODataFunctionImport functionImport = metadata.getDefaultEntityContainer().getFunctionImport(closure.functionQName);
                    if (functionImport != null) {
                        ArrayList funcParameters = functionImport.resolveParameters();
                        for (int funcParamIndex = 0; funcParamIndex < funcParameters.size(); funcParamIndex++) {
                            ODataParameter funcParam = (ODataParameter)funcParameters.get(funcParamIndex);
                            // Only input parameters become descriptors; other parameters are
                            // skipped.
                            if (funcParam.isInputParameter()) {
                                PropertyDescriptor parameter = new PropertyDescriptor();
                                parameter.setName(funcParam.getName());
                                // Required is the inverse of nullable: a non-nullable parameter is
                                // required and a nullable one is optional.
                                parameter.setIsRequired(!funcParam.getIsNullable());
                                parameter.setMultiValued(false);
                                parameter.setType(ODataMetadataParser.mapEdmTypeToPropertyDescriptorType(funcParam.getType()));
                                parameter.setHasDynamicValidValues(false);
                                closure.parameters.add(parameter);
                            }
                        }
                    }
                    // The list is handed over through the task executor instead of directly inside
                    // the metadata callback.
                    closure.context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
                        public void invoke() {
                            closure.handler.invoke(closure.parameters);
                        }
                    }, closure.errorHandler);
                }
            }, closure.errorHandler);
            return mainTask;
        } else {
            closure.context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
                public void invoke() {
                    closure.handler.invoke(new ArrayList());
                }
            }, closure.errorHandler);
            return new TaskHandle();
        }
    }
    class GetParameterValuesClosure{
        public DataLayerValueDescriptorListSuccessBlock handler;
    }
    /**
     * Parameter values are never offered; an empty list arrives through the executor and a fresh
     * handle is returned at once.
     */
    public TaskHandle getParameterValues (IDataLayerContext context, MetadataProviderParameterValuesRequest request, DataLayerValueDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final GetParameterValuesClosure closure = new GetParameterValuesClosure();
        closure.handler = handler;
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            public void invoke() {
                closure.handler.invoke(new ArrayList());
            }
        }, errorHandler);
        return new TaskHandle();
    }
    /**
     * Describes the provider itself; its single Url descriptor defines the data source property
     * that getChildren and getParameters read as the base service Url.
     */
    public ProviderMetadata getProviderMetadata (IDataLayerContext context) {
        ProviderMetadata metadata = new ProviderMetadata();
        metadata.setIsOAuthBased(true);
        metadata.setIsAnonymousAuthenticationSupported(true);
        metadata.setAllowsGenericAccountType(true);
        metadata.setAllowsOAuthAccountType(true);
        metadata.setDisplayName(getProviderLocalizedName());
        metadata.setGroupId("GROUP-OTHERS");
        metadata.setId(getProviderId());
        metadata.setIsContainer(true);
        metadata.setIsResourceBased(false);
        metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
        metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");
        ArrayList<PropertyDescriptor> properties = new ArrayList<>();
        properties.add(ProvidersHelper.createPropertyDescriptor("Url", PropertyDescriptorType.STRING1, true));
        metadata.setDataSourceProperties(properties);
        return metadata;
    }

    /**
     * Get localized name
     *
     * @return localized name
     */
    protected String getProviderLocalizedName() {
        // The provider id doubles as the localization key for the display name.
        return NativeDataLayerLocalizeUtil.localizeWithContext(this, this.getProviderId());
    }

    /**
     * The root's item type is the one value that getChildren expands, and its id is the data
     * source id; it carries no DataSourceItem and no data of its own.
     */
    public MetadataItem getRoot (IDataLayerContext context, MetadataProviderRootRequest request) {
        BaseDataSource dataSource = request.getDataSource();
        MetadataItem root = new MetadataItem();
        root.setDataSource(dataSource);
        root.setDataSourceItem(null);
        root.setDisplayName(dataSource.getDescription());
        root.setGroupId("GROUP-ENTITIES");
        root.setHasData(false);
        root.setHasResource(false);
        root.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
        root.setId(dataSource.getId());
        root.setIsContainer(true);
        root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");
        return root;
    }
    /**
     * Used both as the provider metadata id and as the localization key for its name.
     */
    protected abstract String getProviderId();
    protected abstract String getMainProviderIcon();
    /**
     * Implementations must pass an ODataServiceMetadata to the success block because getChildren
     * casts the value to that type; the handle they return is what getChildren returns for the
     * root.
     */
    protected abstract TaskHandle getAllEntities (IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, RequestCacheSettings cacheSettings, MetadataItem parentItem, DataLayerObjectSuccessBlock dataLayerSuccessBlock, DataLayerErrorBlock dataLayerErrorBlock);
}

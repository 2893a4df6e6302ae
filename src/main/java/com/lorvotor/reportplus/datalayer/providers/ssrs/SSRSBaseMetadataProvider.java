/*
 * Browses a report-server catalog for the data layer and describes its reports and their
 * parameters. Subclasses supply the provider id, the main icon, and three asynchronous fetches:
 * the catalog items under a path, a report's parameters, and one parameter's values. This base
 * class turns those raw results into MetadataItem, PropertyDescriptor and ValueDescriptor lists.
 * Browsing starts at getRoot, whose item type is one of only two that getChildren will expand.
 * Each child keeps its catalog path in its data source item's parameters, so a later getChildren
 * call on a folder can descend into it. Per-call state objects hold the handlers that the
 * anonymous callbacks invoke once the subclass fetch completes.
 */
package com.lorvotor.reportplus.datalayer.providers.ssrs;

import com.lorvotor.controls.Request;
import com.lorvotor.controls.SSRSCatalogItem;
import com.lorvotor.controls.SSRSItemTypes;
import com.lorvotor.controls.SSRSNameValue;
import com.lorvotor.controls.SSRSParameterTypeEnum;
import com.lorvotor.controls.SSRSReportParameter;
import com.lorvotor.controls.SimpleRequestManager;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerValueDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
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
import com.lorvotor.reportplus.datalayer.api.ValueDescriptor;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.util.ArrayList;

/**
 * Abstract base for catalog metadata providers. Browsing, icons and type mapping live here, while
 * transport and the request calls are left to the subclass hooks declared at the end.
 */
public abstract class SSRSBaseMetadataProvider implements IMetadataProvider
{
    /**
     * Used both as item type and icon id for plain reports, and as the default icon id for every
     * child built in getChildren.
     */
    public static String ssrsEntityItemType = EngineConstants.entityItemType;
    /**
     * Linked reports get this value as both their icon id and their item type, which tells them
     * apart from plain reports.
     */
    public static String ssrsLinkedEntityItemType = "TYPE-LINKED-ENTITY";
    /**
     * Group assigned to every child item in getChildren, and the only group id for which
     * getGroupInfo sets a display name.
     */
    public static String ssrsEntitiesGroupId = EngineConstants.entitiesGroupId;
    public static String ssrsLinkedEntitiesGroupId = "GROUP-LINKED-ENTITIES";
    public static String ssrsFolderEntitiesGroupId = "GROUP-FOLDER-ENTITIES";

    /**
     * One manager per provider instance, shared by every request a subclass sends through
     * executeReq. The string that executeReq returns is what cancelReq takes to cancel that
     * request.
     */
    SimpleRequestManager _reqManager = new SimpleRequestManager();
    protected String executeReq(Request req)
    {
        return this._reqManager.executeAndManage(req);
    }

    protected void cancelReq(String req)
    {
        this._reqManager.cancelRequest(req);
    }

    /**
     * Holds the data source and handler so the anonymous callback in getChildren can reach them
     * after the subclass fetch completes.
     */
    class GetChildrenState
    {
        public BaseDataSource dataSource;
        public DataLayerMetadataItemListSuccessBlock handler;
    }
    @Override
    public TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final GetChildrenState state = new GetChildrenState();
        state.handler = handler;
        state.dataSource = request.getDataSource();
        MetadataItem parentItem = request.getParentItem();
        String parentType = parentItem.getItemType();
        // Checked before the equals calls below, which would otherwise throw on a null type. The
        // error goes to errorHandler and the returned TaskHandle is a fresh one tied to no work.
        if (parentType == null)
        {
            errorHandler.invoke(new ReportPlusError("Invalid item type: null"));
            return new TaskHandle();
        }
        // Only the root item from getRoot or a folder item can be expanded; reports and any other
        // type are rejected with an error.
        if (!parentType.equals("METADATA-ITEM-TYPE-DATASOURCE") && !parentType.equals(EngineConstants.ssrsFolderEntityItemType))
        {
            errorHandler.invoke(new ReportPlusError("Invalid item type: " + parentType));
            return new TaskHandle();
        }
        // The root has no data source item, so it lists the catalog top level "/". A folder uses
        // the path stored on its data source item when getChildren built it. A folder-typed item
        // with a null data source item also falls back to "/".
        String path = "/";
        if (parentItem.getDataSourceItem() != null && parentItem.getItemType().equals(EngineConstants.ssrsFolderEntityItemType))
            path = (String)(parentItem.getDataSourceItem().getParameters().getObjectValue(EngineConstants.pathPropertyName));

        // The subclass fetches the raw catalog items under the path. The callback below maps them
        // and hands the result to the caller's handler, and the subclass's TaskHandle is returned
        // so the caller can track or cancel the fetch.
        return this.getChildrenForPath(context, request.getContext(), state.dataSource, parentItem, path, new DataLayerListSuccessBlock()
        {
            @Override
            public void invoke(ArrayList catalogItems)
            {
                ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();
                int itemsCount = catalogItems.size();
                for (int i = 0; i < itemsCount; i++)
                {
                    // The subclass handler must pass SSRSCatalogItem elements, otherwise this cast
                    // throws.
                    SSRSCatalogItem catalogItem = (SSRSCatalogItem)(catalogItems.get(i));
                    DataSourceItem dsItem = new DataSourceItem();
                    // The data source item and the metadata item share the catalog item id, and
                    // both are tied to the same data source.
                    dsItem.setId(catalogItem.getItemId());
                    dsItem.setHasAsset(false);
                    dsItem.setHasTabularData(true);
                    dsItem.setTitle(catalogItem.getName());
                    dsItem.setDataSourceId(state.dataSource.getId());
                    // Stored so that expanding this item later reads it back as the path passed to
                    // getChildrenForPath.
                    dsItem.getParameters().setObjectValue(EngineConstants.pathPropertyName, catalogItem.getPath());
                    MetadataItem item = new MetadataItem();
                    item.setDataSource(state.dataSource);
                    item.setDataSourceItem(dsItem);
                    item.setDisplayName(catalogItem.getName());
                    item.setGroupId(SSRSBaseMetadataProvider.ssrsEntitiesGroupId);
                    item.setHasData(true);
                    item.setHasResource(true);
                    item.setIconId(SSRSBaseMetadataProvider.ssrsEntityItemType);
                    item.setId(catalogItem.getItemId());
                    // Defaults to a leaf; only folders and sites are switched to containers below.
                    item.setIsContainer(false);
                    // Folders and sites become expandable containers with the folder item type, so
                    // getChildren accepts them as parents.
                    if (catalogItem.getItemType() == SSRSItemTypes.SSRSITEM_TYPE_FOLDER || catalogItem.getItemType() == SSRSItemTypes.SSRSITEM_TYPE_SITE)
                    {
                        item.setItemType(EngineConstants.ssrsFolderEntityItemType);
                        item.setIsContainer(true);
                    }
                    else if (catalogItem.getItemType() == SSRSItemTypes.SSRSITEM_TYPE_REPORT || catalogItem.getItemType() == SSRSItemTypes.SSRSITEM_TYPE_LINKED_REPORT)
                    {
                        if (catalogItem.getItemType() == SSRSItemTypes.SSRSITEM_TYPE_LINKED_REPORT)
                        {
                            item.setIconId(SSRSBaseMetadataProvider.ssrsLinkedEntityItemType);
                            item.setItemType(SSRSBaseMetadataProvider.ssrsLinkedEntityItemType);
                        }
                        else
                        {
                            item.setItemType(SSRSBaseMetadataProvider.ssrsEntityItemType);
                        }
                    }
                    else
                    {
                        // Any other catalog item type is left out of the result, so the returned
                        // list can be shorter than the fetched one.
                        continue;
                    }
                    result.add(item);
                }
                // Called once per fetch with the filtered list, which is empty when the path holds
                // no folders, sites or reports.
                state.handler.invoke(result);
            }
        }, errorHandler);
    }

    /**
     * Carries the handler into the async block of getAdditionalMetadataItems.
     */
    class GetAdditionalMetadataItemsState
    {
        public DataLayerMetadataItemListSuccessBlock handler;
    }

    /**
     * Has no additional items: it always delivers an empty list through the task executor. The
     * returned TaskHandle is a new one, not linked to that async work.
     */
    public TaskHandle getAdditionalMetadataItems(IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final GetAdditionalMetadataItemsState state = new GetAdditionalMetadataItemsState();
        state.handler = handler;
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
        {
            @Override
            public void invoke() {
                state.handler.invoke(new ArrayList<MetadataItem>());
            }
        }, errorHandler);
        return new TaskHandle();
    }

    /**
     * Always reports "Not supported" through errorHandler and returns null, so callers must handle
     * a null item.
     */
    public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler)
    {
        errorHandler.invoke(new ReportPlusError("Not supported"));
        return null;
    }

    /**
     * The icon is looked up by passing the group id as an icon id. Only the entities group gets a
     * localized display name; any other group is returned with just its id and icon.
     */
    public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId)
    {
        GroupMetadata metadata = new GroupMetadata();
        metadata.setId(groupId);
        metadata.setIcon(getIcon(context, groupId));
        if (groupId.equals(SSRSBaseMetadataProvider.ssrsEntitiesGroupId))
        {
            metadata.setDisplayName(NativeDataLayerLocalizeUtil.localize("EntitiesGroupLabel"));
        }

        return metadata;
    }

    /**
     * Every icon shares the content type and colours set here; only the XAML data differs by id.
     * Any id other than the two matched here gets the subclass's main provider icon.
     */
    public MetadataIcon getIcon(IDataLayerContext context, String iconId)
    {
        MetadataIcon icon = new MetadataIcon();
        icon.setContentType("text/xaml");
        icon.setBackgroundColor("#E02327");
        icon.setForegroundColor("#FFFFFF");
        if (iconId.equals(SSRSBaseMetadataProvider.ssrsEntityItemType))
        {
            // Inline XAML markup drawn for the entity item type.
            icon.setData("<Grid xmlns=\"http://schemas.microsoft.com/winfx/2006/xaml/presentation\" xmlns:x=\"http://schemas.microsoft.com/winfx/2006/xaml\" Width=\"14\" Height=\"18\"><Path  Data=\"M 13.7313 4.4208 C 13.5983 4.639 13.4113 4.848 13.1776 5.0444 C 11.9966 6.0376 9.6135 6.7164 6.8657 6.7164 C 3.5741 6.7164 0.8055 5.7423 0 4.4208 L 0 6.9851 C 0 8.6172 3.0739 9.9403 6.8657 9.9403 C 10.6576 9.9403 13.7313 8.6172 13.7313 6.9851 L 13.7313 4.4208 ZM 13.1582 5.0399 L 13.1776 5.0444 L 13.4329 4.8 L 13.1582 5.0399 ZM 11.9895 9.7965 C 12.4612 9.5352 12.8617 9.241 13.1761 8.9535 L 13.1283 8.9445 C 12.6007 9.3553 12.0273 9.731 11.4329 10.0229 C 10.198 10.4745 8.605 10.7462 6.8657 10.7462 C 3.5741 10.7462 0.8055 9.7721 0 8.4506 L 0 11.0149 C 0 12.6471 3.0739 13.9701 6.8657 13.9701 C 10.6576 13.9701 13.7313 12.6471 13.7313 11.0149 L 13.7313 8.4506 C 13.4186 8.9637 12.8101 9.4248 11.9895 9.7965 ZM 13.0492 13.2075 C 11.8292 14.1442 9.5172 14.7761 6.8657 14.7761 C 3.5741 14.7761 0.8055 13.802 0 12.4805 L 0 15.0448 C 0 16.6769 3.0739 18 6.8657 18 C 10.6576 18 13.7313 16.6769 13.7313 15.0448 L 13.7313 12.4805 C 13.616 12.6698 13.4603 12.8512 13.2687 13.0244 L 13.4329 12.9 C 13.3226 13.007 13.1936 13.1095 13.0492 13.2075 ZM 13.0492 13.2075 C 13.1936 13.1095 13.3226 13.007 13.4329 12.9 L 13.2687 13.0244 L 13.0492 13.2075 ZM 11.8552 13.812 C 12.309 13.632 12.7195 13.4313 13.0492 13.2075 L 13.2687 13.0244 C 12.834 13.3408 12.3352 13.594 11.8329 13.803 L 11.8552 13.812 ZM 12.2478 4.7985 L 12.2747 4.8075 C 12.9723 4.4226 13.5472 3.8788 13.7313 3.3 C 13.681 3.4308 13.6061 3.5664 13.5105 3.702 C 13.6544 3.4636 13.7313 3.2129 13.7313 2.9552 C 13.7313 1.3231 10.6576 0 6.8657 0 C 3.0739 0 0 1.3231 0 2.9552 C 0 4.5874 3.0739 5.9104 6.8657 5.9104 C 9.1621 5.9104 11.1953 5.4253 12.4418 4.6799 L 12.2478 4.7985 Z\" Fill=\"#F4511E\"/></Grid>");
        }
        else if (iconId.equals(EngineConstants.ssrsFolderEntityItemType))
        {
            // Inline XAML markup drawn for the folder entity item type.
            icon.setData("<Grid xmlns=\"http://schemas.microsoft.com/winfx/2006/xaml/presentation\" xmlns:x=\"http://schemas.microsoft.com/winfx/2006/xaml\" Width=\"20\" Height=\"15\"><Path  Data=\"M 2 2 L 7 2 L 7 4 L 14 4 L 14 6 L 5 6 L 2 12 L 2 2 ZM 0 0 L 0 15 L 15 15 L 20 6 L 16 6 L 16 2 L 9 2 L 9 0 L 0 0 Z\" Fill=\"#666666\"/></Grid>");
        }
        else
        {
            icon.setData(this.getMainProviderIcon());
        }

        return icon;
    }

    /**
     * Keeps the context and both handlers for the nested callbacks in getParameters, which need
     * the task executor and error handler after the outer method has returned.
     */
    class GetParametersState
    {
        public ArrayList<PropertyDescriptor> parameters;
        public IDataLayerContext context;
        public DataLayerPropertyDescriptorListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    @Override
    public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final GetParametersState state = new GetParametersState();
        state.context = context;
        state.handler = handler;
        state.errorHandler = errorHandler;

        BaseDataSource dataSource = request.getDataSource();
        BaseDataSourceItem dsItem = request.getDataSourceItem();
        return this.getParametersForReport(state.context, request.getContext(), dataSource, dsItem, new DataLayerListSuccessBlock()
        {
            @Override
            public void invoke(ArrayList reportParams)
            {
                // A new list is built each time the callback runs, so a repeated invocation does
                // not add to earlier results.
                state.parameters = new ArrayList<PropertyDescriptor>();
                for (int i = 0; i < reportParams.size(); i++)
                {
                    SSRSReportParameter reportParam = (SSRSReportParameter)(reportParams.get(i));
                    PropertyDescriptor parameter = new PropertyDescriptor();
                    parameter.setName(reportParam.getName());
                    // A parameter that prompts the user is marked required.
                    parameter.setIsRequired(reportParam.getPromptUser());
                    parameter.setMultiValued(reportParam.getMultiValue());
                    // A parameter with dependencies gets dynamic valid values and a copy of the
                    // dependency names. Its choices are left to be fetched later through
                    // getParameterValues.
                    if (reportParam.getDependencies().size() > 0)
                    {
                        parameter.setHasDynamicValidValues(true);
                        parameter.setDependencies(new ArrayList<String>());
                        for (int j = 0; j < reportParam.getDependencies().size(); j++)
                        {
                            parameter.getDependencies().add((String)reportParam.getDependencies().get(j));
                        }
                    }

                    // Static valid values are copied only for parameters without dependencies.
                    // Example: a parameter with one dependency and three listed valid values ends
                    // with hasDynamicValidValues true and no valid values set.
                    if (reportParam.getValidValues().size() > 0 && !parameter.getHasDynamicValidValues())
                    {
                        ArrayList<ValueDescriptor> descriptorList = new ArrayList<ValueDescriptor>();
                        for (int j = 0; j < reportParam.getValidValues().size(); j++)
                        {
                            SSRSNameValue nameValue = (SSRSNameValue)(reportParam.getValidValues().get(j));
                            // ValueDescriptor takes the value first and the display name second.
                            ValueDescriptor valueDescriptor = new ValueDescriptor(nameValue.getValue(), nameValue.getName());
                            descriptorList.add(valueDescriptor);
                        }

                        parameter.setValidValues(descriptorList);
                    }
                    // Unknown or null parameter types fall back to a string type; see
                    // propertyDescriptorFromParameterType.
                    parameter.setType(SSRSBaseMetadataProvider.this.propertyDescriptorFromParameterType(reportParam.getParameterType()));
                    state.parameters.add(parameter);
                }

                // Delivery runs as a separate task on the context's executor, and any failure
                // there goes to the same error handler.
                state.context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
                {
                    @Override
                    public void invoke()
                    {
                        state.handler.invoke(state.parameters);
                    }
                }, state.errorHandler);
            }
        }, state.errorHandler);
    }

    /**
     * Carries the handler into the callback of getParameterValues.
     */
    class GetParameterValuesState
    {
        public DataLayerValueDescriptorListSuccessBlock handler;
    }
    /**
     * Asks the subclass for the values of one named parameter, for instance one whose choices
     * depend on other parameters, and maps each name/value pair to a ValueDescriptor.
     */
    public TaskHandle getParameterValues(IDataLayerContext context, MetadataProviderParameterValuesRequest request, DataLayerValueDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final GetParameterValuesState state = new GetParameterValuesState();
        state.handler = handler;
        return this.getParameterValuesForReport(context, request.getContext(), request.getDataSource(), request.getDataSourceItem(), request.getParameterName(), new DataLayerListSuccessBlock()
        {
            @Override
            public void invoke(ArrayList reportParams)
            {
                // An empty fetch is answered at once with a new empty list.
                if (reportParams.size() == 0)
                {
                    state.handler.invoke(new ArrayList<ValueDescriptor>());
                    return;
                }
                ArrayList<ValueDescriptor> parameterValues = new ArrayList<ValueDescriptor>();
                for (int i = 0; i < reportParams.size(); i++)
                {
                    // The subclass must pass SSRSNameValue elements, otherwise this cast throws.
                    SSRSNameValue nameValue = (SSRSNameValue)(reportParams.get(i));
                    ValueDescriptor valueDescriptor = new ValueDescriptor(nameValue.getValue(), nameValue.getName());
                    parameterValues.add(valueDescriptor);
                }
                state.handler.invoke(parameterValues);
            }
        }, errorHandler);
    }

    /**
     * Describes the provider itself as a resource-based container in the datastores group. The
     * property list is empty, so no data source properties are declared.
     */
    public ProviderMetadata getProviderMetadata(IDataLayerContext context)
    {
        ProviderMetadata metadata = new ProviderMetadata();
        metadata.setDisplayName(this.getProviderLocalizedName());
        metadata.setGroupId("GROUP-DATASTORES");
        metadata.setId(this.getProviderId());
        metadata.setIsContainer(true);
        metadata.setIsResourceBased(true);
        metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
        metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");
        ArrayList<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();

        metadata.setDataSourceProperties(properties);
        return metadata;
    }

    /**
     * The localized name is looked up by the subclass's provider id.
     */
    protected String getProviderLocalizedName()
    {
        return NativeDataLayerLocalizeUtil.localizeWithContext(this, this.getProviderId());
    }

    protected abstract String getProviderId();

    protected abstract String getMainProviderIcon();

    /**
     * The root has no data source item and the data source item type, which makes getChildren list
     * the catalog from "/". Its display name is the data source's description and its id the data
     * source id.
     */
    public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request)
    {
        BaseDataSource dataSource = request.getDataSource();
        MetadataItem root = new MetadataItem();
        root.setDataSource(dataSource);
        root.setDataSourceItem(null);
        root.setDisplayName(dataSource.getDescription());
        root.setGroupId("GROUP-DATASTORES");
        root.setHasData(false);
        root.setHasResource(false);
        root.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
        root.setId(dataSource.getId());
        root.setIsContainer(true);
        root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");
        return root;
    }

    /**
     * Maps the catalog parameter type to a descriptor type: for example INTEGER becomes INT and
     * FLOAT becomes DOUBLE1. A null or unlisted type becomes STRING1.
     */
    public PropertyDescriptorType propertyDescriptorFromParameterType(SSRSParameterTypeEnum paramType)
    {
        if (paramType == SSRSParameterTypeEnum.STRING) return PropertyDescriptorType.STRING1;
        else if (paramType == SSRSParameterTypeEnum.INTEGER) return PropertyDescriptorType.INT;
        else if (paramType == SSRSParameterTypeEnum.FLOAT) return PropertyDescriptorType.DOUBLE1;
        else if (paramType == SSRSParameterTypeEnum.BOOLEAN) return PropertyDescriptorType.BOOL;
        else if (paramType == SSRSParameterTypeEnum.DATETIME) return PropertyDescriptorType.DATE_TIME;
        else return PropertyDescriptorType.STRING1;
    }

    /**
     * Must call handler with a list of SSRSCatalogItem for the given path, or call errorHandler.
     * The returned handle is passed straight back to getChildren's caller.
     */
    protected abstract TaskHandle getChildrenForPath(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, MetadataItem parentItem, String path, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler);

    /**
     * Must call handler with a list of SSRSReportParameter for the report in dataSourceItem, or
     * call errorHandler.
     */
    protected abstract TaskHandle getParametersForReport(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler);

    /**
     * Must call handler with a list of SSRSNameValue for the named parameter, or call
     * errorHandler; an empty list is allowed.
     */
    protected abstract TaskHandle getParameterValuesForReport(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, String parameterName, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler);
}

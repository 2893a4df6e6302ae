/*
 * Describes the HubSpot provider to the data layer's metadata browsing. getProviderMetadata
 * presents it as an OAuth-based container in the CRM group with one UserId data source property;
 * getRoot wraps a data source as a container item whose type is the only parent getChildren
 * accepts, and getChildren answers it with a fixed list of entity items built by
 * createMetadataItemForEntity. Those items lead back to getGroupInfo and getIcon through their
 * group id and icon id. Parameters, parameter values and additional items are always empty lists,
 * delivered asynchronously through the context's task executor.
 */
package com.lorvotor.reportplus.datalayer.providers.hubspot;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerValueDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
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
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;

import java.util.ArrayList;

public class HubspotMetadataProvider implements IMetadataProvider
{
    /**
     * Serves both as the provider's id and as the localization key for its display name.
     */
    public static String providerId = "HUBSPOT";

    /**
     * Lists children synchronously: the success or error block has already run by the time the
     * returned handle comes back.
     */
    public TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        BaseDataSource dataSource = request.getDataSource();
        MetadataItem parentItem = request.getParentItem();
        
        String parentType = parentItem.getItemType();
        
        // Only the data source type has children; a null type or any other type, such as an entity
        // item, is reported through errorHandler and the handler is not invoked.
        if (parentType == null)
        {
            errorHandler.invoke(
                new ReportPlusError(
                    "Invalid item type: " + (String)null));
        }
        else if(parentType.equals("METADATA-ITEM-TYPE-DATASOURCE"))
        {
            // Builds all 29 entity items in this fixed order, which is the order the handler
            // receives.
            ArrayList<MetadataItem> result = new ArrayList();
            
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemCompany, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemContacts, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemDealCompanyAssociations, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemDealContactAssociations, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemDealPipeline, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemDealPipelineStages, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemDeals, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemLineItems, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemOwners, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemProducts, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemQuotes, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemTicketPipeline, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemTicketPipelineStages, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemTickets, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemBlogPosts, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemCallAssociations, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemCalls, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemLandingPages, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemMarketingEmails, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemMeetingAssociations, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemMeetings, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemNoteAssociations, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemNotes, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemQuoteAssociations, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemSalesEmailAssociations, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemSalesEmails, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemSitePages, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemTaskAssociations, dataSource));
            result.add(createMetadataItemForEntity(HubspotProviderModel.hubspotEntityItemTasks, dataSource));
            
            handler.invoke(result);
        }
        else
        {
            errorHandler.invoke(new ReportPlusError("Not supported type: " + parentType));
        }
        
        return new TaskHandle();
    }
    
    /**
     * Always answers an empty list, but on the task executor rather than inline, with errorHandler
     * passed along to the executor.
     */
    public TaskHandle getAdditionalMetadataItems(final IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        DataLayerAsyncBlock  asyncBlock = new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                handler.invoke(new ArrayList());
            }
        };
        
        // The handle is returned without waiting for the block to run.
        context.getTaskExecutor().executeAsync(asyncBlock, errorHandler);
        
        return new TaskHandle();
    }
    
    /**
     * Builds a data source item and its metadata wrapper from one entity name, which serves as
     * both ids, as the localization key for title and display name, and as the stored entity
     * property.
     */
    private MetadataItem createMetadataItemForEntity(String entityName, BaseDataSource dataSource)
    {
        DataSourceItem dsItem = new DataSourceItem();

        dsItem.setId(entityName);
        // Marked as tabular data without an asset; the wrapper below likewise has data, no
        // resource and is not a container, so entity items are leaves in the browse tree.
        dsItem.setHasAsset(false);
        dsItem.setHasTabularData(true);
        dsItem.setTitle(NativeDataLayerLocalizeUtil.localizeWithContext(this, entityName));
        dsItem.getProperties().setObjectValue(EngineConstants.entityPropertyName, entityName);
        // Links the item to the data source passed in, by id here and by reference on the wrapper
        // below.
        dsItem.setDataSourceId(dataSource.getId());
        
        MetadataItem entityItem = new MetadataItem();
        
        entityItem.setDataSource(dataSource);
        entityItem.setDataSourceItem(dsItem);
        entityItem.setDisplayName(NativeDataLayerLocalizeUtil.localizeWithContext(this, entityName));
        // The group id and icon id set here are exactly the keys getGroupInfo and getIcon test
        // for, so every entity item shows the entities group label and the path-data icon.
        entityItem.setGroupId(HubspotProviderModel.hubspotEntitiesGroupId);
        entityItem.setHasData(true);
        entityItem.setHasResource(false);
        entityItem.setIconId(HubspotProviderModel.hubspotEntityItemType);
        entityItem.setId(entityName);
        entityItem.setIsContainer(false);
        entityItem.setItemType(HubspotProviderModel.hubspotEntityItemType);

        return entityItem;
    }

    /**
     * Resource lookup invokes the error block with a fixed message and returns null.
     */
    public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler)
    {
        errorHandler.invoke(new ReportPlusError("not implemented"));
        
        return null;
    }

    /**
     * Fills id and icon for any group id, looking the icon up with the group id as icon id; only
     * the entities group also gets a localized display name, and other ids leave it unset.
     */
    public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId)
    {
        GroupMetadata metadata = new GroupMetadata();
        
        metadata.setId(groupId);
        metadata.setIcon(getIcon(context, groupId));
        
        if(groupId.equals(HubspotProviderModel.hubspotEntitiesGroupId))
        {
            metadata.setDisplayName(NativeDataLayerLocalizeUtil.localize("EntitiesGroupLabel"));
        }
        
        return metadata;
    }
    
    /**
     * Returns null, so icons for ids other than the entity item type carry colors and content type
     * but no data.
     */
    private String getMainProviderIcon()
    {
        return null;
    }

    public MetadataIcon getIcon(IDataLayerContext context, String iconId)
    {
        // Every icon shares the XAML content type and the same background and foreground colors;
        // only the data depends on the id.
        MetadataIcon icon = new MetadataIcon();
        
        icon.setContentType("text/xaml");
        icon.setBackgroundColor("#E02327");
        icon.setForegroundColor("#FFFFFF");
        
        // An id equal to the entity item type, which createMetadataItemForEntity sets as icon id,
        // gets an inline XAML grid holding a single filled path.
        if (iconId.equals(HubspotProviderModel.hubspotEntityItemType))
        {
            icon.setData("<Grid xmlns=\"http://schemas.microsoft.com/winfx/2006/xaml/presentation\" xmlns:x=\"http://schemas.microsoft.com/winfx/2006/xaml\" Width=\"14\" Height=\"18\"><Path  Data=\"M 13.7313 4.4208 C 13.5983 4.639 13.4113 4.848 13.1776 5.0444 C 11.9966 6.0376 9.6135 6.7164 6.8657 6.7164 C 3.5741 6.7164 0.8055 5.7423 0 4.4208 L 0 6.9851 C 0 8.6172 3.0739 9.9403 6.8657 9.9403 C 10.6576 9.9403 13.7313 8.6172 13.7313 6.9851 L 13.7313 4.4208 ZM 13.1582 5.0399 L 13.1776 5.0444 L 13.4329 4.8 L 13.1582 5.0399 ZM 11.9895 9.7965 C 12.4612 9.5352 12.8617 9.241 13.1761 8.9535 L 13.1283 8.9445 C 12.6007 9.3553 12.0273 9.731 11.4329 10.0229 C 10.198 10.4745 8.605 10.7462 6.8657 10.7462 C 3.5741 10.7462 0.8055 9.7721 0 8.4506 L 0 11.0149 C 0 12.6471 3.0739 13.9701 6.8657 13.9701 C 10.6576 13.9701 13.7313 12.6471 13.7313 11.0149 L 13.7313 8.4506 C 13.4186 8.9637 12.8101 9.4248 11.9895 9.7965 ZM 13.0492 13.2075 C 11.8292 14.1442 9.5172 14.7761 6.8657 14.7761 C 3.5741 14.7761 0.8055 13.802 0 12.4805 L 0 15.0448 C 0 16.6769 3.0739 18 6.8657 18 C 10.6576 18 13.7313 16.6769 13.7313 15.0448 L 13.7313 12.4805 C 13.616 12.6698 13.4603 12.8512 13.2687 13.0244 L 13.4329 12.9 C 13.3226 13.007 13.1936 13.1095 13.0492 13.2075 ZM 13.0492 13.2075 C 13.1936 13.1095 13.3226 13.007 13.4329 12.9 L 13.2687 13.0244 L 13.0492 13.2075 ZM 11.8552 13.812 C 12.309 13.632 12.7195 13.4313 13.0492 13.2075 L 13.2687 13.0244 C 12.834 13.3408 12.3352 13.594 11.8329 13.803 L 11.8552 13.812 ZM 12.2478 4.7985 L 12.2747 4.8075 C 12.9723 4.4226 13.5472 3.8788 13.7313 3.3 C 13.681 3.4308 13.6061 3.5664 13.5105 3.702 C 13.6544 3.4636 13.7313 3.2129 13.7313 2.9552 C 13.7313 1.3231 10.6576 0 6.8657 0 C 3.0739 0 0 1.3231 0 2.9552 C 0 4.5874 3.0739 5.9104 6.8657 5.9104 C 9.1621 5.9104 11.1953 5.4253 12.4418 4.6799 L 12.2478 4.7985 Z\" Fill=\"#F4511E\"/></Grid>");
        }
        else
        {
            icon.setData(this.getMainProviderIcon());
        }
        
        return icon;
    }
    
    /**
     * Reports no parameters; as with getParameterValues below, the empty list is delivered on the
     * task executor and a fresh handle is returned at once.
     */
    public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        DataLayerAsyncBlock  asyncBlock = new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                handler.invoke(new ArrayList());
            }
        };

        context.getTaskExecutor().executeAsync(asyncBlock, errorHandler);
        
        return new TaskHandle();
    }
    
    /**
     * Reports no parameter values, with the same asynchronous empty answer as getParameters.
     */
    public TaskHandle getParameterValues(IDataLayerContext context, MetadataProviderParameterValuesRequest request, DataLayerValueDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        DataLayerAsyncBlock  asyncBlock = new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                handler.invoke(new ArrayList());
            }
        };

        context.getTaskExecutor().executeAsync(asyncBlock, errorHandler);
        
        return new TaskHandle();
    }

    /**
     * Describes the provider itself: id and display name come from providerId, and the item type
     * and icon id both use the provider type string.
     */
    public ProviderMetadata getProviderMetadata(IDataLayerContext context)
    {
        ProviderMetadata metadata = new ProviderMetadata();
        
        metadata.setDisplayName(NativeDataLayerLocalizeUtil.localizeWithContext(this, HubspotMetadataProvider.providerId));
        // The same group string getRoot uses, so the provider and its data sources sit in one
        // group.
        metadata.setGroupId("GROUP-CUSTOMER-RELATIONSHIP-MANAGERS");
        metadata.setId(HubspotMetadataProvider.providerId);
        metadata.setIsContainer(true);
        metadata.setIsResourceBased(false);
        metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
        metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");
        
        ArrayList<PropertyDescriptor> properties = new ArrayList();

        // The one data source property, UserId, is declared as a STRING1 descriptor with the flag
        // set to true.
        properties.add(ProvidersHelper.createPropertyDescriptor("UserId", PropertyDescriptorType.STRING1, true));
        
        metadata.setDataSourceProperties(properties);
        
        // Marks the provider as OAuth-based, in line with the OAuth provider the client builds its
        // requests with.
        metadata.setIsOAuthBased(true);
        
        return metadata;
    }

    /**
     * Wraps the request's data source as the browse root, titled with its description and keyed by
     * its id; the root holds no data itself.
     */
    public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request)
    {
       BaseDataSource dataSource = request.getDataSource();
       MetadataItem root = new MetadataItem();

       root.setDataSource(dataSource);
       root.setDataSourceItem(null);
       root.setDisplayName(dataSource.getDescription());
       root.setGroupId("GROUP-CUSTOMER-RELATIONSHIP-MANAGERS");
       root.setHasData(false);
       root.setHasResource(false);
       root.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
       root.setId(dataSource.getId());
       root.setIsContainer(true);
       // Its item type is the exact string getChildren checks, so asking for this root's children
       // yields the entity list.
       root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");
       
       return root;
    }
}

/*
 * Serves a fixed tree of report presets for one data source. getRoot builds a data-source item
 * whose item type is the one getChildren accepts, and getChildren answers it with twelve preset
 * items that the subclass builds through getPresetMetadataItem. Parameters, parameter values and
 * additional items come back as empty lists through the context's task executor, while resource
 * lookup reports an error. Icons and group info share fixed styling. Subclasses supply the
 * provider id, the main icon data and the preset items themselves.
 */
package com.lorvotor.reportplus.datalayer.providers.appfigures;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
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
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.util.ArrayList;

/**
 * 
 * Base provider for all AppFigures presets
 *
 */
public abstract class AppFiguresBaseMetadataProvider implements IMetadataProvider {
	
	/**
	 * These alias the engine's shared entity constants: getIcon compares icon ids against the item
	 * type and getGroupInfo compares group ids against the group id.
	 */
	public static String appFiguresEntityItemType = EngineConstants.entityItemType;
	public static String appFiguresEntitiesGroupId = EngineConstants.entitiesGroupId;

	@Override
    public com.lorvotor.reportplus.datalayer.api.TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request,
                                                                    final DataLayerMetadataItemListSuccessBlock handler,
                                                                    final DataLayerErrorBlock errorHandler){
		BaseDataSource ds = request.getDataSource();
        final MetadataItem parentItem = request.getParentItem();
        
        // A parent whose type is null, or any type other than the data-source type that getRoot
        // sets, is rejected through errorHandler; a null parentItem itself would throw a
        // NullPointerException here.
        final String parentType = parentItem.getItemType();       
        
        if (parentType == null){
            errorHandler.invoke(new ReportPlusError("Invalid item type: null"));
            return new com.lorvotor.reportplus.datalayer.api.TaskHandle();
        }
        
        // Only the data-source root has children. The twelve presets go out in this fixed order
        // and synchronously, so handler runs before this method returns.
        if (parentType.equals("METADATA-ITEM-TYPE-DATASOURCE")) {
        	ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();
        	
        	result.add(getPresetMetadataItem(ds, parentItem, "/products/mine", "Products"));
        	result.add(getPresetMetadataItem(ds, parentItem, "/sales/dates", "Sales by Date"));
        	result.add(getPresetMetadataItem(ds, parentItem, "/sales/countries", "Sales by Country"));
        	result.add(getPresetMetadataItem(ds, parentItem, "/sales/products", "Sales by Product"));
        	result.add(getPresetMetadataItem(ds, parentItem, "/sales/products+dates", "Sales by Product and Date"));
        	result.add(getPresetMetadataItem(ds, parentItem, "/sales/products+countries", "Sales by Product and Country"));
        	// This entry and the Reviews - Listing one reuse the base path of another preset and
        	// add a suffix after a backslash, so each path stays distinct from its sibling's.
        	result.add(getPresetMetadataItem(ds, parentItem, "/sales/products+countries\\all-time-totals", "All Time Totals"));
        	result.add(getPresetMetadataItem(ds, parentItem, "/sales/regions", "Sales by Region"));
        	result.add(getPresetMetadataItem(ds, parentItem, "/events", "Events"));
        	result.add(getPresetMetadataItem(ds, parentItem, "/iads", "iAds"));
        	result.add(getPresetMetadataItem(ds, parentItem, "/reviews", "Reviews - Summary"));
        	result.add(getPresetMetadataItem(ds, parentItem, "/reviews\\reviews", "Reviews - Listing"));
        	
        	handler.invoke(result);
            // The returned handle is a fresh object with nothing attached, since the work is
            // already done.
            return new com.lorvotor.reportplus.datalayer.api.TaskHandle();
            
        }else {
            // Any type other than the data-source one ends here, and the caller still gets a
            // handle back after errorHandler runs.
            errorHandler.invoke(new ReportPlusError("Invalid item type: " + parentType));
            return new com.lorvotor.reportplus.datalayer.api.TaskHandle();
        }
    }
	
    /**
     * Builds one preset child under parent, taking the path string and display label exactly as
     * listed in getChildren.
     */
    protected abstract MetadataItem getPresetMetadataItem(BaseDataSource ds, MetadataItem parent, String path, String displayName);

	/**
	 * Holds the handler so the anonymous block below can reach it through a final local.
	 */
	class AdditionalMetadataItemsState {

        public DataLayerMetadataItemListSuccessBlock handler;
    }

	@Override
	public com.lorvotor.reportplus.datalayer.api.TaskHandle getAdditionalMetadataItems(IDataLayerContext context,
        MetadataProviderAdditionalMetadataRequest request,
        DataLayerMetadataItemListSuccessBlock handler,
        DataLayerErrorBlock errorHandler) {

		final AdditionalMetadataItemsState state = new AdditionalMetadataItemsState();
        state.handler = handler;
        // The empty list is handed over inside a task on the context's executor, so handler may
        // run after this method returns; errorHandler goes to the executor along with the block.
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                // Default implementation doesn't support additional metadata.
            	state.handler.invoke(new ArrayList<MetadataItem>());
            }
        }, errorHandler);
        return new com.lorvotor.reportplus.datalayer.api.TaskHandle();
	}

	@Override
	public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request,
			DataLayerErrorBlock errorHandler) {
		// Resource-based lookup is not offered: the error goes to errorHandler, and the caller
		// must also handle the null return.
		errorHandler.invoke(new ReportPlusError("Not supported"));
        return null;
	}

	@Override
	public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId) {
        GroupMetadata groupMetadata = new GroupMetadata();
        groupMetadata.setId(groupId);
        // groupId doubles as the icon id, so getIcon picks the icon; a null groupId would throw
        // inside getIcon before the comparison below.
        groupMetadata.setIcon(getIcon(context, groupId));
        // Only the entities group gets a localized display name; any other group id comes back
        // with the name left unset.
        if (groupId.equals(appFiguresEntitiesGroupId)) {
        	groupMetadata.setDisplayName(NativeDataLayerLocalizeUtil.localize("EntitiesGroupLabel"));
        }
        return groupMetadata;
	}

	@Override
	public MetadataIcon getIcon(IDataLayerContext context, String iconId) {
		
		MetadataIcon icon = new MetadataIcon();

        // Every icon shares this content type and colour pair; only the vector data set below
        // depends on iconId.
        icon.setContentType("text/xaml");
        icon.setBackgroundColor("#E02327");
        icon.setForegroundColor("#FFFFFF");

        // Only the entity item type gets this fixed inline vector shape. Every other id, including
        // the provider and data-source ids, falls through to the subclass icon.
        if (iconId.equals(appFiguresEntityItemType)){
        	icon.setData("<Grid xmlns=\"http://schemas.microsoft.com/winfx/2006/xaml/presentation\" xmlns:x=\"http://schemas.microsoft.com/winfx/2006/xaml\" Width=\"14\" Height=\"18\"><Path  Data=\"M 13.7313 4.4208 C 13.5983 4.639 13.4113 4.848 13.1776 5.0444 C 11.9966 6.0376 9.6135 6.7164 6.8657 6.7164 C 3.5741 6.7164 0.8055 5.7423 0 4.4208 L 0 6.9851 C 0 8.6172 3.0739 9.9403 6.8657 9.9403 C 10.6576 9.9403 13.7313 8.6172 13.7313 6.9851 L 13.7313 4.4208 ZM 13.1582 5.0399 L 13.1776 5.0444 L 13.4329 4.8 L 13.1582 5.0399 ZM 11.9895 9.7965 C 12.4612 9.5352 12.8617 9.241 13.1761 8.9535 L 13.1283 8.9445 C 12.6007 9.3553 12.0273 9.731 11.4329 10.0229 C 10.198 10.4745 8.605 10.7462 6.8657 10.7462 C 3.5741 10.7462 0.8055 9.7721 0 8.4506 L 0 11.0149 C 0 12.6471 3.0739 13.9701 6.8657 13.9701 C 10.6576 13.9701 13.7313 12.6471 13.7313 11.0149 L 13.7313 8.4506 C 13.4186 8.9637 12.8101 9.4248 11.9895 9.7965 ZM 13.0492 13.2075 C 11.8292 14.1442 9.5172 14.7761 6.8657 14.7761 C 3.5741 14.7761 0.8055 13.802 0 12.4805 L 0 15.0448 C 0 16.6769 3.0739 18 6.8657 18 C 10.6576 18 13.7313 16.6769 13.7313 15.0448 L 13.7313 12.4805 C 13.616 12.6698 13.4603 12.8512 13.2687 13.0244 L 13.4329 12.9 C 13.3226 13.007 13.1936 13.1095 13.0492 13.2075 ZM 13.0492 13.2075 C 13.1936 13.1095 13.3226 13.007 13.4329 12.9 L 13.2687 13.0244 L 13.0492 13.2075 ZM 11.8552 13.812 C 12.309 13.632 12.7195 13.4313 13.0492 13.2075 L 13.2687 13.0244 C 12.834 13.3408 12.3352 13.594 11.8329 13.803 L 11.8552 13.812 ZM 12.2478 4.7985 L 12.2747 4.8075 C 12.9723 4.4226 13.5472 3.8788 13.7313 3.3 C 13.681 3.4308 13.6061 3.5664 13.5105 3.702 C 13.6544 3.4636 13.7313 3.2129 13.7313 2.9552 C 13.7313 1.3231 10.6576 0 6.8657 0 C 3.0739 0 0 1.3231 0 2.9552 C 0 4.5874 3.0739 5.9104 6.8657 5.9104 C 9.1621 5.9104 11.1953 5.4253 12.4418 4.6799 L 12.2478 4.7985 Z\" Fill=\"#F4511E\"/></Grid>");
        } else {
        	icon.setData(getMainProviderIcon());	
        }

        return icon;
	}

	/**
	 * Returns the icon data used for every id except the entity item type, read under the content
	 * type that getIcon sets.
	 */
	protected abstract String getMainProviderIcon();

	/**
	 * Holds the handler so the anonymous block in getParameters can reach it through a final
	 * local.
	 */
	class ParametersState {

        public DataLayerPropertyDescriptorListSuccessBlock handler;
    }

	@Override
	public com.lorvotor.reportplus.datalayer.api.TaskHandle getParameters(IDataLayerContext context,
			MetadataProviderParametersRequest request, DataLayerPropertyDescriptorListSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		final ParametersState state = new ParametersState();
        state.handler = handler;
        // As in getAdditionalMetadataItems, an empty descriptor list is delivered from a task on
        // the executor, so no parameters are ever offered by this base class.
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                // Default implementation doesn't support parameters.
            	state.handler.invoke(new ArrayList<PropertyDescriptor>());
            }
        }, errorHandler);

        return new com.lorvotor.reportplus.datalayer.api.TaskHandle();
	}

	/**
	 * Holds the handler so the anonymous block in getParameterValues can reach it through a final
	 * local.
	 */
	class ParameterValuesState {

        public DataLayerValueDescriptorListSuccessBlock handler;
    }

	@Override
	public com.lorvotor.reportplus.datalayer.api.TaskHandle getParameterValues(IDataLayerContext context,
			MetadataProviderParameterValuesRequest request, DataLayerValueDescriptorListSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		
		final ParameterValuesState state = new ParameterValuesState();
        state.handler = handler;
        // An empty value list is delivered asynchronously whatever the request asks for, with
        // errorHandler passed to the executor.
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                // Default implementation doesn't support parameters at all
            	state.handler.invoke(new ArrayList<>());
            }
        }, errorHandler);

        return new com.lorvotor.reportplus.datalayer.api.TaskHandle();
	}

	@Override
	public ProviderMetadata getProviderMetadata(IDataLayerContext context) {

		ProviderMetadata provider = new ProviderMetadata();
        // Describes the provider as an OAuth-based container that is not resource based, which
        // fits getFromResource refusing every request; the group id is the same one getRoot gives
        // its root item.
        provider.setIsOAuthBased(true);
        provider.setDisplayName(getProviderLocalizedName());
        provider.setGroupId("GROUP-WEB-ANALYTICS");
        provider.setId(getProviderId());
        provider.setIsContainer(true);
        provider.setIsResourceBased(false);
        provider.setItemType("METADATA-ITEM-TYPE-PROVIDER");
        // The icon id reuses the provider item-type string, which getIcon does not match, so the
        // provider shows the subclass's main icon.
        provider.setIconId("METADATA-ITEM-TYPE-PROVIDER");
       
        // The data-source property list is set empty, not left null, so no data-source properties
        // are described.
        ArrayList<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();
        provider.setDataSourceProperties(list);

        return provider;
	}
	

    protected abstract String getProviderId();
	
	/**
	 * Uses the provider id as the localization key, with this instance as context; subclasses may
	 * override this to supply the name another way.
	 */
	protected String getProviderLocalizedName() {
        return NativeDataLayerLocalizeUtil.localizeWithContext(this, getProviderId());
    }

	@Override
	public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request) {
        // The root wraps the request's data source and takes its id and description, so a null
        // data source would throw here.
        BaseDataSource dataSource = request.getDataSource();
        MetadataItem rootItem = new MetadataItem();
        rootItem.setDataSource(dataSource);
        rootItem.setDataSourceItem(null);
        rootItem.setDisplayName(dataSource.getDescription());
        rootItem.setGroupId("GROUP-WEB-ANALYTICS");
        // The root holds no data itself; its item type is the one getChildren expands into the
        // presets, and its icon id likewise resolves to the subclass icon.
        rootItem.setHasData(false);
        rootItem.setHasResource(false);
        rootItem.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
        rootItem.setId(dataSource.getId());
        rootItem.setIsContainer(true);
        rootItem.setItemType("METADATA-ITEM-TYPE-DATASOURCE");

        return rootItem;
	}
}

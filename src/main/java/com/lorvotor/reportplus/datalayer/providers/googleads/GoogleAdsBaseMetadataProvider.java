package com.lorvotor.reportplus.datalayer.providers.googleads;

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
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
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
 * Google Ads provider metadata
 */
public abstract class GoogleAdsBaseMetadataProvider implements IMetadataProvider
{
	/**
	 * Holds the success callback that the async block invokes.
	 */
	class AdditionalMetadataItemsState
	{
		public DataLayerMetadataItemListSuccessBlock handler;
	}	
	/**
	 * Retrieve additional metadata items given a provider request
	 *
	 * @param context
	 * 					  execution context with provided services
	 * @param request
	 * 					the provider request
	 * @param handler
	 * 					success callback 
	 * @param errorHandler
	 * 					error callback 
	 * @return task handle used to cancel 
	 */
	public TaskHandle getAdditionalMetadataItems(final IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		AdditionalMetadataItemsState state = new AdditionalMetadataItemsState();
		state.handler = handler;
		// Success is delivered on the task executor, never on the caller's thread; an empty list
		// is the only result. The returned handle is not tied to this work.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() { public void invoke() {		
				state.handler.invoke(new ArrayList<MetadataItem>());			
		}}, errorHandler);
		return new TaskHandle();
	}
	class ChildrenState
	{
		public DataLayerMetadataItemListSuccessBlock handler;
		public BaseDataSource dataSource;
	}	
	/**
	 * get provider metadata items
	 *
	 * @param context
	 * execution context with provided services
	 * @param request
	 * the provider request
	 * @param handler
	 * success callback
	 * @param errorHandler
	 * error callback
	 * @return task handle used to cancel
	 */
	public TaskHandle getChildren(final IDataLayerContext context, MetadataProviderChildrenRequest request, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// The callbacks below read the handler and data source through this object.
		final ChildrenState state = new ChildrenState();
		state.handler = handler;
		state.dataSource = request.getDataSource();
		MetadataItem parentItem = request.getParentItem();
		String parentType = parentItem.getItemType();
		// Checked first because the equals calls below would throw on a null type; the error is
		// reported synchronously and the returned handle has no work behind it.
		if (parentType == null) {
			errorHandler.invoke(new ReportPlusError("Invalid item type: null"));
			return new TaskHandle();
		}
		// Root items from getRoot carry this same item type, so expanding the data source lists
		// its customers. This branch, like the two below, returns straight away, so the trailing
		// error is never reached after a match.
		if (parentType.equals("METADATA-ITEM-TYPE-DATASOURCE")) {
			return getCustomers(context, request.getContext(), state.dataSource, parentItem, new DataLayerListSuccessBlock() {
				@Override
				public void invoke(ArrayList customers) {
					ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();
					for (int i = 0; i < customers.size(); i++) {
						// getCustomers must deliver BaseDataSourceItem instances; any other
						// element type fails this cast inside the callback.
						BaseDataSourceItem dsItem = (BaseDataSourceItem)customers.get(i);
						MetadataItem item = new MetadataItem();
						item.setDataSource(state.dataSource);
						item.setDataSourceItem(dsItem);
						item.setDisplayName(dsItem.getTitle());
						item.setGroupId(GoogleAdsProviderModel.googleAdsCustomerGroupId);
						item.setHasData(true);
						item.setHasResource(false);
						// Customers use their item type as icon id too, and are leaves: not
						// containers, but with data.
						item.setIconId(GoogleAdsProviderModel.googleAdsCustomerItemType);
						// The customer id property must hold a String or the cast throws; it
						// becomes the metadata item id.
						item.setId((String)dsItem.getProperties().getObjectValue(EngineConstants.customerIdPropertyName));
						item.setIsContainer(false);
						item.setItemType(GoogleAdsProviderModel.googleAdsCustomerItemType);
						// The optional "level" is read from transient values and must be a Number
						// if present; 0 is passed to unwrapInt as the fallback.
						Number hLevel = (Number)dsItem.getProperties().getTransientValue("level");
						item.getProperties().setIntValue("level", NativeDataLayerUtility.unwrapInt(hLevel, 0));
						result.add(item);
					}
					state.handler.invoke(result);
				}
			}, errorHandler);
		}
		if (parentType.equals(GoogleAdsProviderModel.googleAdsResourceItemType)) {
			// Fixed list of ten resource names handed to getResources for the resource group;
			// order here is the order passed on.
			ArrayList resourceNames = new ArrayList();
			resourceNames.add("campaign");
			resourceNames.add("ad_group");
			resourceNames.add("ad_group_ad");
			resourceNames.add("extension_feed_item");
			resourceNames.add("keyword_view");
			resourceNames.add("search_term_view");
			resourceNames.add("ad_group_audience_view");
			resourceNames.add("age_range_view");
			resourceNames.add("gender_view");
			resourceNames.add("location_view");
			return getResources(context, request.getContext(), state.dataSource, parentItem, resourceNames, new DataLayerListSuccessBlock() {
				@Override
				public void invoke(ArrayList resources) {
					ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();
					for (int i = 0; i < resources.size(); i++) {
						DataSourceItem dsi = (DataSourceItem)resources.get(i);
						MetadataItem item = createResourceMetadataItem(GoogleAdsProviderModel.googleAdsResourceGroupId, state.dataSource, dsi);
						result.add(item);
					}
					state.handler.invoke(result);
				}
			}, errorHandler);
		}
		if (parentType.equals(GoogleAdsProviderModel.googleAdsAllResourceItemType)) {
			// Passes null rather than a name list, leaving the choice of resources to
			// getResources; items go to the all-resources group.
			return getResources(context, request.getContext(), state.dataSource, parentItem, null, new DataLayerListSuccessBlock() {
				@Override
				public void invoke(ArrayList resources) {
					ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();
					for (int i = 0; i < resources.size(); i++) {
						DataSourceItem dsi = (DataSourceItem)resources.get(i);
						MetadataItem item = createResourceMetadataItem(GoogleAdsProviderModel.googleAdsAllResourceGroupId, state.dataSource, dsi);
						result.add(item);
					}
					state.handler.invoke(result);
				}
			}, errorHandler);
		}
		// Reached only when the type matched none of the three branches.
		errorHandler.invoke(new ReportPlusError(("Invalid item type: " + parentType)));
		return new TaskHandle();
	}
	
	/**
	 * Builds a leaf resource item; only the group id differs between the two resource branches,
	 * while icon and item type are always the resource item type.
	 */
	private MetadataItem createResourceMetadataItem(String groupId, BaseDataSource dataSource, DataSourceItem dsi)
	{
		MetadataItem item = new MetadataItem();
		item.setDataSource(dataSource);
		item.setDataSourceItem(dsi);
		item.setDisplayName(dsi.getTitle());
		item.setGroupId(groupId);
		item.setHasData(true);
		item.setHasResource(false);
		item.setIconId(GoogleAdsProviderModel.googleAdsResourceItemType);
		item.setId(dsi.getId());
		item.setIsContainer(false);
		item.setItemType(GoogleAdsProviderModel.googleAdsResourceItemType);
		return item;
	}	
	/**
	 * get the matching metadata item for a resource request
	 *
	 * @param context
	 * 					  execution context with provided services
	 * @param request
	 * 					the provider request
	 * @param errorHandler
	 * 					error callback 
	 * @return the metadata item 
	 */
	public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler) {
		// Always reports an error and returns null; this provider does not resolve items from
		// resources.
		errorHandler.invoke(new ReportPlusError("Not a resource provider"));
		return null;
	}
	/**
	 * get the metadata group to which the provider belongs
	 * @param context
	 * 					  execution context with provided services
	 * @param groupId
	 * 					  the group id
	 * @return the group metadata
	 */
	public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId) {
		// Always null; no group info is supplied for any id.
		return null;
	}
	/**
	 * get the metadata icon
	 *
	 * @param  context
	 * 					  execution context with provided services
	 * @param iconId
	 * 					  the icon id
	 * @return the icon metadata
	 */
	public MetadataIcon getIcon(IDataLayerContext context, String iconId) {
		// Always null; no icon is supplied for any id.
		return null;
	}
	/**
	 * Holds the success callback that the async block invokes.
	 */
	class ParametersState
	{
		public DataLayerPropertyDescriptorListSuccessBlock handler;
	}	
	/**
	 * get the provider parameter definitions
	 *
	 * @param context
	 * 					  execution context with provided services
	 * @param request
	 * 					the provider request
	 * @param handler
	 * 					success callback
	 * @param errorHandler
	 * 					error callback
	 * @return task handle used to cancel
	 */
	@Override
	public TaskHandle getParameters(final IDataLayerContext context, MetadataProviderParametersRequest request, DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		final ParametersState state = new ParametersState();
		state.handler = handler;
		// Always completes with an empty descriptor list, asynchronously.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() { public void invoke() {		
				state.handler.invoke(new ArrayList<PropertyDescriptor>());			
		}}, errorHandler);
		
		return new TaskHandle();
	}
	/**
	 * Holds the success callback that the async block invokes.
	 */
	class ParameterValuesState
	{
		public DataLayerValueDescriptorListSuccessBlock handler;
	}		
	/**
	 * get the provider parameter allowed values
	 *
	 * @param context
	 * 					  execution context with provided services
	 * @param request
	 * 					the provider request
	 * @param handler
	 * 					success callback
	 * @param errorHandler
	 * 					error callback
	 * @return task handle used to cancel
	 */
	public TaskHandle getParameterValues(final IDataLayerContext context, MetadataProviderParameterValuesRequest request, DataLayerValueDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		final ParameterValuesState state = new ParameterValuesState();
		state.handler = handler;
		// Always completes with an empty value list, asynchronously.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() { public void invoke() {		
				state.handler.invoke(new ArrayList<>());			
		}}, errorHandler);
		
		return new TaskHandle();
	}
	/**
	 * get the provider metadata
	 * @param context
	 * 					  execution context with provided services
	 * @return the provider metadata
	 */
	public ProviderMetadata getProviderMetadata(IDataLayerContext context) {
		ProviderMetadata metadata = new ProviderMetadata();
		
		metadata.setIsOAuthBased(true);
		metadata.setDisplayName(getProviderLocalizedName());
		metadata.setGroupId("GROUP-CUSTOMER-RELATIONSHIP-MANAGERS");
		metadata.setId(getProviderId());
		metadata.setIsContainer(true);
		metadata.setIsResourceBased(false);
		metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
		metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");
		metadata.setIsBlendingSupported(GoogleAdsProviderModel.getIsBlendingSupported());
		
		// Left empty: the data source needs no extra properties.
		ArrayList<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
		
		metadata.setDataSourceProperties(properties);
		metadata.setIsMultidimensional(true);			
		
		return metadata;
	}
	/**
	 * get the provider localized name
	 * @return the provider localized name
	 */
	protected String getProviderLocalizedName() {
		// The provider id doubles as the localization key for the display name.
		return NativeDataLayerLocalizeUtil.localizeWithContext(this, getProviderId());
	}
	/**
	 * get root metadata item
	 *
	 * @param  context
	 * 					  execution context with provided services
	 * @param request
	 * 					the provider request
	 * @return the metadata item
	 */
	public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request) {
		BaseDataSource dataSource = request.getDataSource();
		MetadataItem root = new MetadataItem();
		root.setDataSource(dataSource);
		root.setDataSourceItem(null);
		// Throws if the request has no data source, since the description is read unguarded.
		root.setDisplayName(dataSource.getDescription());
		root.setGroupId("GROUP-WEB-ANALYTICS");
		root.setHasData(false);
		root.setHasResource(false);
		root.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
		root.setId(dataSource.getId());
		root.setIsContainer(true);
		// Must equal the string getChildren tests to list customers beneath the root.
		root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");
		return root;
	}

	protected abstract String getProviderId();
	
	protected abstract String getMainProviderIcon();
	
	/**
	 * Must pass the handler a list of BaseDataSourceItem with the customer id property set and an
	 * optional Number "level" transient value.
	 */
	protected abstract TaskHandle getCustomers(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, MetadataItem parentItem, 
			DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler);

	/**
	 * resourceNames is either the fixed list from getChildren or null; the handler must receive
	 * DataSourceItem elements.
	 */
	protected abstract TaskHandle getResources( IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, 
	    MetadataItem parentItem, ArrayList resourceNames, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler);
	    
	protected abstract DataSourceItem createResourceDataSourceItem( String id, String name, String title, String description, String resourceName, 
                    BaseDataSource dataSource, boolean isContainer);
}

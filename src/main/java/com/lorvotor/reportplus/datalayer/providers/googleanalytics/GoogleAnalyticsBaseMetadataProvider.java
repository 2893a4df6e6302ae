package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

import com.lorvotor.controls.Request;
import com.lorvotor.controls.SimpleRequestManager;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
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
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.util.ArrayList;

/**
 * Base class for the MetadataProvider for GoogleAnalytics.
 */
public abstract class GoogleAnalyticsBaseMetadataProvider implements IMetadataProvider {
	// Manages request lifetime.
	SimpleRequestManager _reqManager = new SimpleRequestManager();

	/**
	 * Executes a request.
	 * @param req The request.
	 * @return A string ID to pass to cancelReq to cancel the request.
	 */
	protected String executeReq(Request req) {
		// Returns the key that cancelReq needs. The manager keeps the request until it is
		// cancelled or it finishes.
		return this._reqManager.executeAndManage(req);
	}
	
	/**
	 * Cancels a request.
	 * @param key The string ID returned by executeReq.
	 */
	protected void cancelReq(String key) {
		// key must be a value returned by executeReq on this same instance, since each provider
		// owns its own manager.
		this._reqManager.cancelRequest(key);
	}
	
	/**
	 * Looks a key up in three places and stops at the first hit: the data source item's
	 * properties, then the data source's properties, then the data source item's parameters. A
	 * data source property therefore wins over an item parameter of the same name. Returns null
	 * when there is no data source item and the data source lacks the key. Whatever is stored must
	 * be a String, or the cast throws ClassCastException.
	 */
	private static String getProperty(MetadataItem metadataItem, String property) {
		if (metadataItem.getDataSourceItem() != null
			&& metadataItem.getDataSourceItem().getProperties().containsKey(property)) {
			return (String)metadataItem.getDataSourceItem().getProperties().getObjectValue(property);
		} else if (metadataItem.getDataSource() != null
			&& metadataItem.getDataSource().getProperties().containsKey(property)) {
			return (String)metadataItem.getDataSource().getProperties().getObjectValue(property);
		} else {
			return metadataItem.getDataSourceItem() == null ? null : (String)metadataItem.getDataSourceItem().getParameters().getObjectValue(property);
		}
	}
	
	/**
	 * Internal state object for the getAdditionalMetadataItems method.
	 */
	class AdditionalMetadataItemsState {
		public DataLayerMetadataItemListSuccessBlock handler; // user handler
	}
	
	/**
	 * Called when getting the additional metadata items which belong to specific data source, which can be used by end users with them being able to utilize such items by putting those directly on the Canvas
	 * @param context An IDataLayerContext instance which represents a hosting context
	 * @param request A MetadataProviderAdditionalMetadataRequest which identifies the request including: the data source, the success handler, the error handler
	 * @param handler A delegate for invocation upon success
	 * @param errorHandler A delegate for invocation upon error
	 */
	public TaskHandle getAdditionalMetadataItems(IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request,
			DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// The handler goes into a final holder so the anonymous block can reach it. The result is
		// then delivered later on the task executor, not before this method returns.
		final AdditionalMetadataItemsState state = new AdditionalMetadataItemsState();
		state.handler = handler;
		
		// The Google Analytics provider has no additional metadata items.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			public void invoke() {
				state.handler.invoke(new ArrayList<MetadataItem>());
			}
		}, errorHandler);
		
		// Nothing is sent, so the returned handle has nothing behind it to cancel.
		return new TaskHandle();  // no request sent
	}
	
	/**
	 * Gets the GoogleAnalytics account ID of the given metadata item.
	 * @param metadataItem A MetadataItem which represents the item for which the account id is needed.
	 * @return The GoogleAnalytics account ID.
	 */
	protected static String getAccountId(MetadataItem metadataItem) {		
		// Resolved in getProperty's order: item properties, data source properties, then item
		// parameters. May be null.
		return getProperty(metadataItem, EngineConstants.accountIdPropertyName);
	}

	/**
	 * Gets the GoogleAnalytics profile ID of the given metadata item.
	 * @param metadataItem A MetadataItem which represents the item for which the profile id is needed.
	 * @return The GoogleAnalytics profile ID.
	 */
	protected static String getProfileId(MetadataItem metadataItem) {
		// Same lookup order as getAccountId. Returns null when no level defines the profile ID.
		return getProperty(metadataItem, EngineConstants.gaProfileIdPropertyName);		
	}
	
	/**
	 * Internal state object for the getChildren method.
	 */
	class ChildrenState {
		public BaseDataSource dataSource; 
		public MetadataItem parentItem; 
		public DataLayerMetadataItemListSuccessBlock handler; // user handler
	}
	
	/**
	 * Called when getting a tree hierarchy for a specific data source, starting from a root node.
	 * @param context An IDataLayerContext instance which represents a hosting context
	 * @param request A MetadataProviderChildrenRequest which represents the actual request
	 * @param handler A delegate for invocation upon success
	 * @param errorHandler A delegate for invocation upon error
	 */
	public TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request,
			DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		final ChildrenState state = new ChildrenState();
		state.handler = handler;
		state.dataSource = request.getDataSource();
		state.parentItem = request.getParentItem();
		
		// parentItem is dereferenced here, so the request must carry a parent item.
		String parentType = state.parentItem.getItemType();
		// A null type is reported synchronously through errorHandler and an empty handle is
		// returned, with no request sent.
		if (parentType == null) {
			errorHandler.invoke(new ReportPlusError("Invalid item type: null")); 
			return new TaskHandle();
		}
		
		// Delegating the call to a protected method based on the parent item type
		if (parentType.equals("METADATA-ITEM-TYPE-DATASOURCE")) {
			// datasource --> account
			return getAccounts(context, request.getContext(), state.dataSource, state.parentItem, new DataLayerListSuccessBlock() {
				@SuppressWarnings("unchecked")
				public void invoke (ArrayList accounts) {
					ArrayList<MetadataItem> result = new ArrayList<MetadataItem> ();
					int accountCount = accounts.size();
					for (int i = 0; i < accountCount; i++) {
						GoogleAnalyticsAccountObject accountObject = (GoogleAnalyticsAccountObject)accounts.get(i);
						DataSourceItem dsItem = new DataSourceItem();
						dsItem.setId(accountObject.getAccountId());
						dsItem.setHasAsset(false);
						dsItem.setHasTabularData(true);
						dsItem.setTitle(accountObject.getAccountName());
						// Ties each child back to the data source it was listed from, using the
						// same ID as the root item.
						dsItem.setDataSourceId(state.dataSource.getId());
						dsItem.getParameters().setObjectValue("kind", accountObject.getAccountKind());
						dsItem.getParameters().setObjectValue("starred", accountObject.getAccountStarred());
						// The account ID goes into parameters so getAccountId can resolve it from
						// this item. This only holds when neither the item's properties nor the
						// data source define the same key.
						dsItem.getParameters().setObjectValue(EngineConstants.accountIdPropertyName, accountObject.getAccountId());
						MetadataItem item = new MetadataItem();
						
						item.setDataSource(state.dataSource);
						item.setDataSourceItem(dsItem);
						item.setDisplayName(accountObject.getAccountName());
						item.setGroupId(GoogleAnalyticsProviderModel.googleAnalyticsAccountGroupId);
						item.setHasData(true);
						item.setHasResource(false);
						item.setIconId(GoogleAnalyticsProviderModel.googleAnalyticsAccountItemType);
						item.setId(accountObject.getAccountId());
						item.setIsContainer(false);
						item.setItemType(GoogleAnalyticsProviderModel.googleAnalyticsAccountItemType);
						
						result.add(item);
					}
					state.handler.invoke(result);
				}				
			}, errorHandler);
		} else if (parentType.equals(GoogleAnalyticsProviderModel.googleAnalyticsProfilesItemType)) {
			// profiles folder --> profile
			return getProfiles(context, request.getContext(), state.dataSource, state.parentItem, new DataLayerListSuccessBlock() {
				@SuppressWarnings("unchecked")
				public void invoke (ArrayList profiles) {
					ArrayList<MetadataItem> result = new ArrayList<MetadataItem> ();
					int profileCount = profiles.size();
					for (int i = 0; i < profileCount; i++) {
						GoogleAnalyticsProfileObject profileObject = (GoogleAnalyticsProfileObject)profiles.get(i);
						DataSourceItem dsItem = new DataSourceItem();
						dsItem.setId(profileObject.getProfileId());
						dsItem.setHasAsset(false);
						dsItem.setHasTabularData(true);
						dsItem.setTitle(profileObject.getProfileName());
						dsItem.setDataSourceId(state.dataSource.getId());					
						// The account ID is read from the profiles folder item through getProperty
						// and copied onto each profile. This lets later lookups on a profile find
						// it without walking back up the tree.
						dsItem.getParameters().setObjectValue(EngineConstants.accountIdPropertyName, getAccountId(state.parentItem));
						// Stored as a parameter, which getProperty consults last. A data source
						// property with the same name would shadow it.
						dsItem.getParameters().setObjectValue(EngineConstants.gaProfileIdPropertyName, profileObject.getProfileId());
						MetadataItem item = new MetadataItem();
						
						item.setDataSource(state.dataSource);
						item.setDataSourceItem(dsItem);
						item.setDisplayName(profileObject.getProfileName());
						item.setGroupId(GoogleAnalyticsProviderModel.googleAnalyticsProfileGroupId);
						item.setHasData(true);
						item.setHasResource(false);
						item.setIconId(GoogleAnalyticsProviderModel.googleAnalyticsProfileItemType);
						item.setId(profileObject.getProfileId());
						item.setIsContainer(false);
						item.setItemType(GoogleAnalyticsProviderModel.googleAnalyticsProfileItemType);
						
						result.add(item);
					}
					state.handler.invoke(result);
				}				
			}, errorHandler);
		} else if (parentType.equals(GoogleAnalyticsProviderModel.googleAnalyticsViewsItemType)) {
			// views folder --> view
			return this.getViews(context, request.getContext(), state.dataSource, state.parentItem, new DataLayerListSuccessBlock() {
				@SuppressWarnings("unchecked")
				public void invoke(ArrayList views) {
					ArrayList<MetadataItem> result = new ArrayList<MetadataItem> ();
					int viewCount = views.size();
					for (int i = 0; i < viewCount; i++) {
						GoogleAnalyticsViewObject viewObject = (GoogleAnalyticsViewObject)views.get(i);
						DataSourceItem dsItem = new DataSourceItem();
						dsItem.setId(viewObject.getViewId());
						dsItem.setHasAsset(false);
						// Views are marked without tabular data on the data source item, while the
						// metadata item below still reports hasData true.
						dsItem.setHasTabularData(false);
						dsItem.setTitle(viewObject.getViewName());
						dsItem.setDataSourceId(state.dataSource.getId());
						// View items keep the account and profile IDs in properties rather than
						// parameters. Item properties are the first place getProperty looks, so
						// these values win over anything on the data source.
						dsItem.getProperties().setObjectValue(EngineConstants.accountIdPropertyName, getAccountId(state.parentItem));
						dsItem.getProperties().setObjectValue(EngineConstants.gaProfileIdPropertyName, getProfileId(state.parentItem));
						dsItem.getProperties().setObjectValue("webPropertyId", viewObject.getWebPropertyId());
						dsItem.getProperties().setObjectValue("currency", viewObject.getCurrency());
						dsItem.getProperties().setObjectValue("starred", viewObject.getStarred());
						dsItem.getProperties().setObjectValue("timeZone", viewObject.getTimeZone());
						dsItem.getProperties().setObjectValue("viewType", viewObject.getViewType());
						// Every view item carries the fixed resource value "report".
						dsItem.getProperties().setObjectValue("Resource", "report");
						// The view ID is also written as the "ids" parameter, in addition to being
						// the item ID.
						dsItem.getParameters().setObjectValue("ids", viewObject.getViewId());
						
						MetadataItem item = new MetadataItem();
						
						item.setDataSource(state.dataSource);
						item.setDataSourceItem(dsItem);
						item.setDisplayName(viewObject.getViewName());
						item.setGroupId(GoogleAnalyticsProviderModel.googleAnalyticsViewGroupId);
						item.setHasData(true);
						item.setHasResource(false);
						item.setIconId(GoogleAnalyticsProviderModel.googleAnalyticsViewItemType);
						item.setId(viewObject.getViewId());
						item.setIsContainer(false);
						item.setItemType(GoogleAnalyticsProviderModel.googleAnalyticsViewItemType);
						
						result.add(item);
					}
					state.handler.invoke(result);
				}			
			}, errorHandler);
		} else if (parentType.equals(GoogleAnalyticsProviderModel.googleAnalyticsColumnsItemType)) {
			// columns folder --> column
			return this.getColumns(context, request.getContext(), state.dataSource, state.parentItem, new DataLayerListSuccessBlock() {
				@SuppressWarnings("unchecked")
				public void invoke(ArrayList columns) {
					ArrayList <MetadataItem> result = new ArrayList<MetadataItem>();
					int columnCount = columns.size();
					for (int i = 0; i < columnCount; i++) {
						GoogleAnalyticsMetadataColumnObject columnObject = (GoogleAnalyticsMetadataColumnObject)columns.get(i);
						DataSourceItem dsItem = new DataSourceItem();
						dsItem.setId(columnObject.getIdName());
						dsItem.setHasAsset(false);
						dsItem.setHasTabularData(true);
						dsItem.setTitle(columnObject.getUiName());
						dsItem.setDataSourceId(state.dataSource.getId());
						
						dsItem.getParameters().setObjectValue("addedinapiversion", columnObject.getAddedInApiVersion());
						dsItem.getParameters().setObjectValue("allowedinsegments", columnObject.getAllowedInSegements());
						dsItem.getParameters().setObjectValue("columndatatype", columnObject.getColumnDataType());
						dsItem.getParameters().setObjectValue("columntype", columnObject.getColumnType());
						dsItem.getParameters().setObjectValue("description", columnObject.getDescription());
						dsItem.getParameters().setObjectValue("group", columnObject.getGroup());
						dsItem.getParameters().setObjectValue("replacedby", columnObject.getReplacedBy());
						dsItem.getParameters().setObjectValue("status", columnObject.getStatus());
						
						MetadataItem item = new MetadataItem();
						item.setDataSource(state.dataSource);
						item.setDataSourceItem(dsItem);
						item.setDisplayName(columnObject.getUiName());
						item.setGroupId(GoogleAnalyticsProviderModel.googleAnalyticsColumnGroupId);
						item.setHasData(true);
						item.setHasResource(false);
						item.setIconId(GoogleAnalyticsProviderModel.googleAnalyticsColumnItemType);
						item.setId(columnObject.getIdName());
						item.setIsContainer(false);
						item.setItemType(GoogleAnalyticsProviderModel.googleAnalyticsColumnItemType);

						result.add(item);
					}
					state.handler.invoke(result);
				}
			}, errorHandler);
		} else if (parentType.equals(GoogleAnalyticsProviderModel.googleAnalyticsSegmentsItemType)) {
			// segments folder --> segment
			return this.getSegments(context, request.getContext(), state.dataSource, state.parentItem, new DataLayerListSuccessBlock() {
				@SuppressWarnings("unchecked")
				public void invoke(ArrayList segments) {
					ArrayList <MetadataItem> result = new ArrayList<MetadataItem>();
					int segmentCount = segments.size();
					for (int i = 0; i < segmentCount; i++) {
						GoogleAnalyticsMetadataSegmentObject segmentObject = (GoogleAnalyticsMetadataSegmentObject)segments.get(i);
						DataSourceItem dsItem = new DataSourceItem();
						dsItem.setId(segmentObject.getIdName());
						dsItem.setHasAsset(false);
						dsItem.setHasTabularData(true);
						dsItem.setTitle(segmentObject.getUiName());
						dsItem.setDataSourceId(state.dataSource.getId());					
						dsItem.getParameters().setObjectValue("selflink", segmentObject.getSelfLink());
						dsItem.getParameters().setObjectValue("segmentid", segmentObject.getSegmentId());
						dsItem.getParameters().setObjectValue("definition", segmentObject.getDefinition());
						dsItem.getParameters().setObjectValue("segmenttype", segmentObject.getSegmentType());


						MetadataItem item = new MetadataItem();
						item.setDataSource(state.dataSource);
						item.setDataSourceItem(dsItem);
						item.setDisplayName(segmentObject.getUiName());
						item.setGroupId(GoogleAnalyticsProviderModel.googleAnalyticsSegmentGroupId);
						item.setHasData(true);
						item.setHasResource(false);
						item.setIconId(GoogleAnalyticsProviderModel.googleAnalyticsSegmentItemType);
						item.setId(segmentObject.getIdName());
						item.setIsContainer(false);
						item.setItemType(GoogleAnalyticsProviderModel.googleAnalyticsSegmentItemType);

						result.add(item);
					}
					state.handler.invoke(result);
				}
			}, errorHandler);			
		}
		
		// Parent type not recognized, returning error.
		errorHandler.invoke(new ReportPlusError("Invalid item type: " + parentType));
		
		return new TaskHandle(); // no request sent
	}
	
	/**
	 * Gets metadata by passing a resource ID (an URI or file path)
	 * @param context An IDataLayerContext instance which represents a hosting context
	 * @param request A MetadataProviderResourceRequest which represents the actual request
	 * @param errorHandler A delegate for invocation upon error
	 */
	public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler) {
		// Not supported - returning null
		errorHandler.invoke(new ReportPlusError("Not supported"));		
		// The error handler is invoked before returning, and callers must accept a null item.
		return null;
	}

	/**
	 * Gets ID, icon, and display name for a given group ID (an icon for a tree item) and returns a structural MetadataGroup object
	 * @param context An IDataLayerContext instance which represents a hosting context
	 * @param groupId A string which represents ID of the group
	 */
	public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId) {
		GroupMetadata metadata = new GroupMetadata();
		metadata.setId(groupId);		
		// The icon is resolved using the group ID as the icon ID. Only an ID equal to the profile
		// item type gets the dedicated drawing; any other group gets the provider icon.
		metadata.setIcon(this.getIcon(context, groupId));
		
		// groupId must be non-null. Only the profile group gets a localized display name; every
		// other group is returned with its ID and icon only.
		if (groupId.equals(GoogleAnalyticsProviderModel.googleAnalyticsProfileGroupId)) {
			metadata.setDisplayName(NativeDataLayerLocalizeUtil.localize("ProfilesGroupLabel"));
		}
		
		return metadata;
	}

	/**
	 * Gets ID, text content, content type and is used for representing the actual icon for each data-layer item, it returns a structural MetadataIcon object
	 * @param context An IDataLayerContext instance which represents a hosting context
	 * @param iconId A string which represents ID of the icon
	 */
	public MetadataIcon getIcon(IDataLayerContext context, String iconId) {
		MetadataIcon icon = new MetadataIcon();		
		// All icons share this content type and these colors. The data set below must therefore be
		// XAML markup.
		icon.setContentType("text/xaml");
		icon.setBackgroundColor("#E02327");
		icon.setForegroundColor("#FFFFFF");
		
		String iconData;
		// iconId must be non-null. Only profile items have their own drawing. Accounts, views,
		// columns, segments, the data source and the provider all fall through to the subclass's
		// main icon.
		if (iconId.equals(GoogleAnalyticsProviderModel.googleAnalyticsProfileItemType)) {
			iconData = "<Grid xmlns=\"http://schemas.microsoft.com/winfx/2006/xaml/presentation\" xmlns:x=\"http://schemas.microsoft.com/winfx/2006/xaml\" Width=\"14\" Height=\"18\"><Path  Data=\"M 13.7313 4.4208 C 13.5983 4.639 13.4113 4.848 13.1776 5.0444 C 11.9966 6.0376 9.6135 6.7164 6.8657 6.7164 C 3.5741 6.7164 0.8055 5.7423 0 4.4208 L 0 6.9851 C 0 8.6172 3.0739 9.9403 6.8657 9.9403 C 10.6576 9.9403 13.7313 8.6172 13.7313 6.9851 L 13.7313 4.4208 ZM 13.1582 5.0399 L 13.1776 5.0444 L 13.4329 4.8 L 13.1582 5.0399 ZM 11.9895 9.7965 C 12.4612 9.5352 12.8617 9.241 13.1761 8.9535 L 13.1283 8.9445 C 12.6007 9.3553 12.0273 9.731 11.4329 10.0229 C 10.198 10.4745 8.605 10.7462 6.8657 10.7462 C 3.5741 10.7462 0.8055 9.7721 0 8.4506 L 0 11.0149 C 0 12.6471 3.0739 13.9701 6.8657 13.9701 C 10.6576 13.9701 13.7313 12.6471 13.7313 11.0149 L 13.7313 8.4506 C 13.4186 8.9637 12.8101 9.4248 11.9895 9.7965 ZM 13.0492 13.2075 C 11.8292 14.1442 9.5172 14.7761 6.8657 14.7761 C 3.5741 14.7761 0.8055 13.802 0 12.4805 L 0 15.0448 C 0 16.6769 3.0739 18 6.8657 18 C 10.6576 18 13.7313 16.6769 13.7313 15.0448 L 13.7313 12.4805 C 13.616 12.6698 13.4603 12.8512 13.2687 13.0244 L 13.4329 12.9 C 13.3226 13.007 13.1936 13.1095 13.0492 13.2075 ZM 13.0492 13.2075 C 13.1936 13.1095 13.3226 13.007 13.4329 12.9 L 13.2687 13.0244 L 13.0492 13.2075 ZM 11.8552 13.812 C 12.309 13.632 12.7195 13.4313 13.0492 13.2075 L 13.2687 13.0244 C 12.834 13.3408 12.3352 13.594 11.8329 13.803 L 11.8552 13.812 ZM 12.2478 4.7985 L 12.2747 4.8075 C 12.9723 4.4226 13.5472 3.8788 13.7313 3.3 C 13.681 3.4308 13.6061 3.5664 13.5105 3.702 C 13.6544 3.4636 13.7313 3.2129 13.7313 2.9552 C 13.7313 1.3231 10.6576 0 6.8657 0 C 3.0739 0 0 1.3231 0 2.9552 C 0 4.5874 3.0739 5.9104 6.8657 5.9104 C 9.1621 5.9104 11.1953 5.4253 12.4418 4.6799 L 12.2478 4.7985 Z\" Fill=\"#F4511E\"/></Grid>";
		} else {
			// Supplied by the subclass, so each concrete provider controls its own default icon.
			iconData = this.getMainProviderIcon();
		}
		
		icon.setData(iconData);
		
		return icon;
	}

	/**
	 * Holds the handler so the anonymous block below can reach it.
	 */
	class ParametersState {
		public DataLayerPropertyDescriptorListSuccessBlock handler; // user handler
	}
	
	/**
	 * Gets external parameters for the getChildrenMetadata method, some providers need more than just credentials for their hierarchical metadata requests, this method will be also executed before getting the metadata and based on the result present the appropriate credentials or specific dialog with parameters upon which the additional mandatory information could be passed to the data provider
	 * @param context An IDataLayerContext instance which represents a hosting context
	 * @param request A MetadataProviderParametersRequest which represents the actual request
	 * @param handler A delegate for invocation upon success
	 * @param errorHandler A delegate for invocation upon error
	 */
	public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, 
			DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		final ParametersState state = new ParametersState();
		state.handler = handler;
		
		// Google Analytics does not have external parameters.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			public void invoke() {				
				state.handler.invoke(new ArrayList<PropertyDescriptor>());
			}
		}, errorHandler);
		
		return new TaskHandle();  // no request is sent, so there is nothing to cancel
	}
	
	/**
	 * Holds the handler so the anonymous block below can reach it.
	 */
	class ParameterValuesState {
		public DataLayerValueDescriptorListSuccessBlock handler; // user handler
	}
	
	/**
	 * Gets available values for the parameters from the getParameters request and returns an array of ValueDescriptor objects upon which the appropriate predefined values can be selected and passed to the actual data provider with an appropriate way
	 * @param context An IDataLayerContext instance which represents a hosting context
	 * @param request A MetadataProviderParameterValuesRequest which represents the actual request
	 * @param handler A delegate for invocation upon success
	 * @param errorHandler A delegate for invocation upon error
	 */
	public TaskHandle getParameterValues(IDataLayerContext context, MetadataProviderParameterValuesRequest request,
			DataLayerValueDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		
		final ParameterValuesState state = new ParameterValuesState();
		state.handler = handler;
		
		// Google Analytics does not have external parameters, so there are no values.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			public void invoke() {
				state.handler.invoke(new ArrayList<>());
			}
		}, errorHandler);
		
		return new TaskHandle();  // no request is made, so there is no handle
	}

	/**
	 * Gets provider metadata and returns a structural ProviderMetadata object which lists the data source properties - the minimal required credentials which allow the provider's underlying SDK(s) to authenticate to the underlying platform and thus obtain the appropriate data/metadata
	 * @param context An IDataLayerContext instance which represents a hosting context
	 */
	public ProviderMetadata getProviderMetadata(IDataLayerContext context) {
		ProviderMetadata metadata = new ProviderMetadata();
		// The data source is authenticated through OAuth, which is why no credential fields are
		// listed below.
		metadata.setIsOAuthBased(true);
		metadata.setDisplayName(this.getProviderLocalizedName());
		// The same group ID literal is used for the root item in getRoot.
		metadata.setGroupId("GROUP-CUSTOMER-RELATIONSHIP-MANAGERS");
		metadata.setId(this.getProviderId());
		metadata.setIsContainer(true);
		metadata.setIsResourceBased(false);
		metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
		metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");
		
		// An empty list of PropertyDescriptors, because there is nothing that needs to be defined by the UI
		ArrayList<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
		// An empty list means the UI asks for no data source properties.
		metadata.setDataSourceProperties(properties);
		
		return metadata;
	}
	
	/**
	 * Gets this data provider localized name
	 */
	protected String getProviderLocalizedName() {
		// The provider ID doubles as the localization key, looked up in this provider's context.
		return NativeDataLayerLocalizeUtil.localizeWithContext(this, this.getProviderId());
	}
	
	/**
	 * Gets a root of a tree hierarchy for a specific data source
	 * @param context An IDataLayerContext instance which represents a hosting context
	 * @param request A MetadataProviderRootRequest which holds the data source for the root node
	 */
	public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request) {
		BaseDataSource dataSource = request.getDataSource();
		MetadataItem root = new MetadataItem();
		root.setDataSource(dataSource);
		// The root has no data source item, so getAccountId and getProfileId on the root resolve
		// only through data source properties. Otherwise they return null.
		root.setDataSourceItem(null);
		// The root is labelled with the data source's description, not the provider name.
		root.setDisplayName(dataSource.getDescription());
		root.setGroupId("GROUP-CUSTOMER-RELATIONSHIP-MANAGERS");
		root.setHasData(false);
		root.setHasResource(false);
		root.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
		root.setId(dataSource.getId());
		root.setIsContainer(true);
		// This literal must stay identical to the type checked first in getChildren. Otherwise
		// expanding the root reports "Invalid item type".
		root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");
		return root;
	}
	
	/**
	 * Gets the ID of the data provider.
	 * @return data provider ID
	 */
	protected abstract String getProviderId();

	/**
	 * Gets the base XAML for the data provider icon.
	 * @return data provider XAML
	 */
	protected abstract String getMainProviderIcon();
	
	/**
	 * Executed when the user selects the data source item. Fetches the list of GoogleAnalyticsAccountObject s
	 * @param context An IDataLayerContext instance which represents a hosting context
	 * @param requestContext An IDataLayerRequestContext which represents the request context
	 * @param dataSource A BaseDataSource which represents the wrapper class
	 * @param parentItem A MetadataItem which represents the current item node in a tree hierarchy
	 * @param handler A delegate for passing the fetched objects to the caller upon success
	 * @param errorHandler A delegate for invocation upon error
	 */
	protected abstract TaskHandle getAccounts (IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, MetadataItem parentItem,
			DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler);
	
	/**
	 * Executed when the user selects the profiles folder. Fetches the list of GoogleAnalyticsProfileObject s
	 * @param context An IDataLayerContext instance which represents a hosting context
	 * @param requestContext An IDataLayerRequestContext which represents the request context
	 * @param dataSource A BaseDataSource which represents the wrapper class
	 * @param parentItem A MetadataItem which represents the current item node in a tree hierarchy
	 * @param handler A delegate for passing the fetched objects to the caller upon success
	 * @param errorHandler A delegate for invocation upon error
	 */
	protected abstract TaskHandle getProfiles(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, MetadataItem parentItem,
			DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler);
	
	/**
	 * Executed when the user selects the views folder. Fetches the list of GoogleAnalyticsViewObject s
	 * @param context An IDataLayerContext instance which represents a hosting context
	 * @param requestContext An IDataLayerRequestContext which represents the request context
	 * @param dataSource A BaseDataSource which represents the wrapper class
	 * @param parentItem A MetadataItem which represents the current item node in a tree hierarchy
	 * @param handler A delegate for passing the fetched objects to the caller upon success
	 * @param errorHandler A delegate for invocation upon error
	 */
	protected abstract TaskHandle getViews(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, MetadataItem parentItem,
			DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler);

	/**
	 * Executed when the user selects the columns folder. Fetches the list of GoogleAnalyticsMetadataColumnObject s
	 * @param context An IDataLayerContext instance which represents a hosting context
	 * @param requestContext An IDataLayerRequestContext which represents the request context
	 * @param dataSource A BaseDataSource which represents the wrapper class
	 * @param parentItem A MetadataItem which represents the current item node in a tree hierarchy
	 * @param handler A delegate for passing the fetched objects to the caller upon success
	 * @param errorHandler A delegate for invocation upon error
	 */
	protected abstract TaskHandle getColumns(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, MetadataItem parentItem,
			DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler);
	
	/**
	 * Executed when the user selects the segments folder. Fetches the list of GoogleAnalyticsMetadataSegmentObject s
	 * @param context An IDataLayerContext instance which represents a hosting context
	 * @param requestContext An IDataLayerRequestContext which represents the request context
	 * @param dataSource A BaseDataSource which represents the wrapper class
	 * @param parentItem A MetadataItem which represents the current item node in a tree hierarchy
	 * @param handler A delegate for passing the fetched objects to the caller upon success
	 * @param errorHandler A delegate for invocation upon error
	 */
	protected abstract TaskHandle getSegments(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, MetadataItem parentItem,
			DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler);
}

/*
 * Defines a shared base for Dynamics metadata providers that builds the browse tree shown for a
 * data source. getRoot yields a data-source node; getChildren turns that node into organization
 * nodes, an organization into preset entity items, and the all-entities container into one sorted
 * item per entity, with subclasses supplying the lookups and preset items. Results and errors
 * always reach the caller's handlers through the context's task executor, including branches that
 * need no request. The parameter, additional-metadata and resource entry points are stubs that
 * deliver empty lists or a "Not supported" error, while the group, icon and provider descriptors
 * are built synchronously.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.SimpleRequestManager;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.BaseRequestContext;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerCompareBlock;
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
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;

import java.util.ArrayList;

/**
 * Subclasses supply the provider id, the main icon markup, preset items and the asynchronous
 * organization and entity lookups; everything else is shared.
 */
public abstract class DynamicsBaseMetadataProvider implements IMetadataProvider
{
    /**
     * Item-type and group-id strings that getChildren, getIcon and getGroupInfo compare against; a
     * node's item type decides which branch of getChildren expands it.
     */
    public static String metadataItemDataSourceType = "METADATA-ITEM-TYPE-DATASOURCE";
    public static String dynamicsOrganizationItemType = "TYPE-ORGANIZATION";
    public static String dynamicsEntityItemType = EngineConstants.entityItemType;
    public static String dynamicsAllEntityItemType = "TYPE-ALL-ENTITY";
    public static String dynamicsOrganizationGroupId = "GROUP-ORGANIZATIONS";
    public static String dynamicsEntitiesGroupId = EngineConstants.entitiesGroupId;
    public static String dynamicsAllEntitiesGroupId = "GROUP-ALL-ENTITIES";
    
    /**
     * Shared by executeReq and cancelReq, so the requests started through the one are tracked by
     * the same manager the other acts on.
     */
    SimpleRequestManager _reqManager = new SimpleRequestManager();
    
    
	
    /* jshint ignore:start */
	protected String executeReq(Request req)
	{
		// Returns the manager's string for the request, which is the same type of key cancelReq
		// accepts.
		return _reqManager.executeAndManage(req);
	}
    /* jshint ignore:end */
    
	/* jshint ignore:start */
	protected void cancelReq(String key)
	{
		_reqManager.cancelRequest(key);
	}
    /* jshint ignore:end */
    
    
    
    
    
    class GetChildrenClosure { /* jshint ignore:line */
        /**
         * Holds the request values and handlers in one final object so the anonymous callbacks
         * below can read them after getChildren has returned.
         */
        public BaseDataSource  dataSource;
        public MetadataItem  parentItem;
        public String  parentType;
        public ArrayList<MetadataItem> result;
        public ArrayList<MetadataItem> presetItems;
        public DataLayerMetadataItemListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    
    /**
     * Expands one tree node by its item type: the data source gives organizations, an organization
     * gives presets, and the all-entities container gives entities. A null type or any other type
     * becomes an error. Every branch returns on its own, so at most one handler call happens per
     * request.
     */
    @SuppressWarnings("unchecked")
	public TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) { /* jshint ignore:line */
    	final GetChildrenClosure closure = new GetChildrenClosure (); /* jshint ignore:line */
    	closure.handler = handler;
    	closure.errorHandler = errorHandler;
        closure.dataSource = request.getDataSource();
        closure.parentItem = request.getParentItem();
        // The item type is read once here and is the only value the branch choice below depends
        // on.
        closure.parentType = closure.parentItem.getItemType();
        
        // A null type cannot be compared with equals, so it is rejected first; the error still
        // goes through the executor so callers see the same asynchronous delivery as on success.
        if (closure.parentType == null) {
            context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock(){
                public void invoke() { /* jshint ignore:line */
                	closure.errorHandler.invoke(new ReportPlusError("Invalid item type: null"));
                }
            }, closure.errorHandler);
            return new TaskHandle ();
        }
        
        // This literal equals metadataItemDataSourceType and the type getRoot gives its root, so
        // expanding the root lands here.
        if (closure.parentType.equals("METADATA-ITEM-TYPE-DATASOURCE")) {
            // get all organizations for this account
            boolean online = DynamicsUtility.isOnlineRequest( (String) closure.dataSource.getProperties().getObjectValue("Url") );
            
            // The Url property, declared in getProviderMetadata, chooses the path: an online Url
            // yields one organization taken from the host name with no request, otherwise the
            // subclass lists organizations.
            if (online) {
                // add single organization item
                // find out orgName from the Url
                String organization = (String) closure.dataSource.getProperties().getObjectValue("Url");
                organization = organization.replace("http://", "").replace("https://", "");
                organization = NativeStringUtility.split(organization, ".")[0];
                
                // The list lives in the closure because the async block below reads it after this
                // method returns.
                closure.result  = new ArrayList<MetadataItem> ();
                MetadataItem organizationItem = new MetadataItem  ();
                organizationItem.setDataSource(closure.dataSource);
                organizationItem.setDataSourceItem(null);
                organizationItem.setDisplayName(organization);
                organizationItem.setGroupId(dynamicsOrganizationGroupId);
                organizationItem.setHasData(false);
                organizationItem.setHasResource(false);
                organizationItem.setIconId(dynamicsOrganizationItemType);
                organizationItem.setId(organization);
                organizationItem.setIsContainer(true);
                organizationItem.setItemType(dynamicsOrganizationItemType);
                // The organization name is stored in the item's properties so that entity items
                // built later under this node can copy it from their parent.
                organizationItem.getProperties().setObjectValue(EngineConstants.orgPropertyName, organization);
                
                closure.result.add(organizationItem);
                
                // Delivered through the executor rather than inline, so this branch answers the
                // way the request-backed branch does.
                context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock(){
                    public void invoke() { /* jshint ignore:line */
                    	closure.handler.invoke(closure.result);
                    }
                }, closure.errorHandler);
                
                return new TaskHandle ();
            } else {
                // The subclass's task handle is returned as is; this callback only maps each
                // returned name into an organization node.
                return getOrganizations(context, 
                                 request.getContext(), 
                                 closure.dataSource, 
                                 closure.parentItem, 
		                         new DataLayerListSuccessBlock(){
		                        	@Override
		                        	public void invoke(ArrayList organizations) {
		                        		// Each name is cast to String and used for both display
		                        		// name and id, so duplicate names give duplicate ids.
		                        		ArrayList<MetadataItem> result = new ArrayList<MetadataItem> (); /* jshint ignore:line */
		         
		                                int organizationCount = organizations.size();
		                                for (int i = 0; i < organizationCount; i++) {
		                                    MetadataItem organizationItem = new MetadataItem  ();
		                                    organizationItem.setDataSource(closure.dataSource);
		                                    organizationItem.setDataSourceItem(null);
		                                    organizationItem.setDisplayName((String) organizations.get(i));
		                                    organizationItem.setGroupId(dynamicsOrganizationGroupId);
		                                    organizationItem.setHasData(false);
		                                    organizationItem.setHasResource(false);
		                                    organizationItem.setIconId(dynamicsOrganizationItemType);
		                                    organizationItem.setId((String) organizations.get(i));
		                                    organizationItem.setIsContainer(true);
		                                    organizationItem.setItemType(dynamicsOrganizationItemType);
		                                    // The org property is copied from the id set just
		                                    // above, so it always matches the name in the list.
		                                    organizationItem.getProperties().setObjectValue(EngineConstants.orgPropertyName, organizationItem.getId());
		                                    result.add(organizationItem);
		                                }
		         
		                                closure.handler.invoke(result);
		                            }
		                        }, closure.errorHandler);
            }
        }

          
        // The organization node always yields the same five presets in this order, then the
        // all-entities container, which is the order the handler receives. No request is made for
        // this node.
        if (closure.parentType.equals(dynamicsOrganizationItemType)) {
            closure.presetItems = new ArrayList<MetadataItem> (); /* jshint ignore:line */
        
            closure.presetItems.add(getPresetMetadataItem(closure.dataSource, closure.parentItem, "INCIDENTS", "incident"));
            closure.presetItems.add(getPresetMetadataItem(closure.dataSource, closure.parentItem, "LEADS", "lead"));
            closure.presetItems.add(getPresetMetadataItem(closure.dataSource, closure.parentItem, "OPPORTUNITIES", "opportunity"));
            closure.presetItems.add(getPresetMetadataItem(closure.dataSource, closure.parentItem, "OPPORTUNITIES_PRODUCTS", "opportunityproduct"));
            closure.presetItems.add(getPresetMetadataItem(closure.dataSource, closure.parentItem, "TASKS", "task"));
            // The null item type is passed on to the subclass for the ALL_ENTITIES preset.
            closure.presetItems.add(getPresetMetadataItem(closure.dataSource, closure.parentItem, "ALL_ENTITIES", null));
        
            context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock(){
                public void invoke() { /* jshint ignore:line */
                	closure.handler.invoke(closure.presetItems);
                }
            }, closure.errorHandler);
            
            return new TaskHandle ();
        }
        
        // Reached when the all-entities container is expanded; the subclass returns
        // DynamicsEntityMetadata objects, and each one becomes a leaf item with tabular data.
        if (closure.parentType.equals(dynamicsAllEntityItemType)) {
            // populate ALL ENTITIES group
            return getAllEntities(context, 
                                       request.getContext(), 
                                       closure.dataSource, 
                                       closure.parentItem, 
                                       new DataLayerListSuccessBlock(){
                                    	   @Override
                                    	   public void invoke(ArrayList entities) {
                                    		   ArrayList<MetadataItem> result = new ArrayList<MetadataItem> (); /* jshint ignore:line */
                                    		   
                                    		   int entityCount = entities.size();
                                    		   for (int i = 0; i < entityCount; i++) {
                                    		       // The cast assumes the subclass list holds only
                                    		       // DynamicsEntityMetadata; any other element throws
                                    		       // here inside the callback.
                                    		       DynamicsEntityMetadata entityMetadata = (DynamicsEntityMetadata) entities.get(i);
                                    		   
                                    		       DataSourceItem dsItem = new DataSourceItem  ();
                                    		       // The logical name serves as the item id, the title
                                    		       // and the entity property, so the data layer can
                                    		       // find the entity from the item alone.
                                    		       dsItem.setId(entityMetadata.getLogicalName());
                                    		       dsItem.setHasAsset(false);
                                    		       dsItem.setHasTabularData(true);
                                    		       dsItem.setTitle(entityMetadata.getLogicalName());
                                    		       dsItem.setDataSourceId(closure.dataSource.getId());
                                    		       dsItem.getProperties().setObjectValue(EngineConstants.entityPropertyName, entityMetadata.getLogicalName());
                                    		       // The org name comes from the parent container's
                                    		       // properties, so that container must carry the org
                                    		       // property or the entity item gets null.
                                    		       dsItem.getProperties().setObjectValue(EngineConstants.orgPropertyName, closure.parentItem.getProperties().getObjectValue(EngineConstants.orgPropertyName));
                                    		   
                                    		       MetadataItem item = new MetadataItem  ();
                                    		       item.setDataSource(closure.dataSource);
                                    		       item.setDataSourceItem(dsItem);
                                    		       // Falls back to the logical name when there is no
                                    		       // localized label; e.g. a null label with logical
                                    		       // name "account" shows "account".
                                    		       item.setDisplayName(entityMetadata.getUserLocLabel() == null ? entityMetadata.getLogicalName() : entityMetadata.getUserLocLabel());
                                    		       item.setGroupId(dynamicsAllEntitiesGroupId);
                                    		       item.setHasData(true);
                                    		       item.setHasResource(false);
                                    		       item.setIconId(dynamicsEntityItemType);
                                    		       item.setId(entityMetadata.getLogicalName());
                                    		       item.setIsContainer(false);
                                    		       item.setItemType(dynamicsEntityItemType);
                                    		       result.add(item);
                                    		   }  
                                    		
                                    		// The sort utility takes a raw list, so the typed list
                                    		// is copied out, sorted in place, then copied back
                                    		// before it reaches the handler.
                                    		ArrayList resultList = convertToNativeList(result);
	                            		    // Orders by display name without regard to case, so
	                            		    // "account", "Contact" and "lead" keep that order
	                            		    // whatever their casing.
	                            		    NativeDataLayerUtility.sortArray(resultList, 
	                    	                		new DataLayerCompareBlock(){
	                    	                			@Override
	                    	                			public int invoke(Object x, Object y) {
	                    	                				return NativeDataLayerUtility.compareLiteralCaseInsensitive(((MetadataItem)x).getDisplayName(), 
		                	                                		((MetadataItem)y).getDisplayName());
	                    	                			}
	                    	                		});
	                                		
                                    		closure.handler.invoke(convertFromNativeList(resultList));
                                    	   }
                                       }, closure.errorHandler);
        }
        
        // Any type not matched above, e.g. a preset entity item, ends here with an error naming
        // the type.
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock(){
            public void invoke() { /* jshint ignore:line */
            	closure.errorHandler.invoke(new ReportPlusError("Invalid item type: " + closure.parentType));
            }
        }, closure.errorHandler);
        
        return new TaskHandle ();
    }
    
    class GetAdditionalMetadataItemsClosure { /* jshint ignore:line */
        public DataLayerMetadataItemListSuccessBlock handler;
    }
    
    /**
     * Never adds items: it always delivers an empty list through the executor and ignores the
     * request.
     */
    @SuppressWarnings("unchecked")
	public TaskHandle getAdditionalMetadataItems(IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
    	final GetAdditionalMetadataItemsClosure  closure = new GetAdditionalMetadataItemsClosure (); /* jshint ignore:line */
    	closure.handler = handler;
    	
    	context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock(){
            public void invoke() { /* jshint ignore:line */
            	closure.handler.invoke(new ArrayList<MetadataItem> ()); 
            }
        }, errorHandler);
    	
    	return new TaskHandle ();
    }
    
    /**
     * The provider id is used both as the metadata id and as the key for the localized provider
     * name.
     */
    protected abstract String getProviderId();
    protected abstract String getMainProviderIcon();
    
    /**
     * Builds one child of an organization node from a label key and an entity name; getChildren
     * calls it six times, the last time with a null name.
     */
    protected abstract MetadataItem getPresetMetadataItem(BaseDataSource dataSource, MetadataItem parentItem, String label, String itemType);
    /**
     * Must call handler with a list of organization name strings or call errorHandler; the
     * TaskHandle it returns goes straight back to the caller of getChildren.
     */
    protected abstract TaskHandle getOrganizations(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, 
    	    MetadataItem parentItem, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler);
    /**
     * Must call handler with a list whose elements are DynamicsEntityMetadata, as the callback in
     * getChildren casts each one.
     */
    protected abstract TaskHandle getAllEntities(IDataLayerContext context, BaseRequestContext requestContext, BaseDataSource dataSource, 
    	    MetadataItem parentItem, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler);
    
    /* jshint ignore:start */
    public ArrayList convertToNativeList(ArrayList<MetadataItem> itemList) {
    	// Copies references one by one into an untyped list; the items themselves are shared, not
    	// cloned.
    	ArrayList newList = new ArrayList();
        for(int i = 0; i < itemList.size(); i++) {
        	newList.add(itemList.get(i));
        }
        return newList;
    }
    
    /**
     * Casts each element back, so a non-MetadataItem in the list throws ClassCastException.
     */
    public ArrayList<MetadataItem> convertFromNativeList(ArrayList itemList) {
    	ArrayList<MetadataItem> newList = new ArrayList<MetadataItem>();
    	for(int i = 0; i < itemList.size(); i++) {
    		newList.add((MetadataItem)itemList.get(i));
    	}
    	return newList;
    }
    /* jshint ignore:end */
    
    class GetFromResourceClosure { /* jshint ignore:line */
    	public DataLayerErrorBlock errorHandler;
    }
    
    /**
     * Resource-based lookup is not offered: the error is scheduled on the executor and null is
     * returned at once, so callers must not use the return value.
     */
    public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler)
    {
    	final GetFromResourceClosure closure = new GetFromResourceClosure  (); /* jshint ignore:line */
    	closure.errorHandler = errorHandler;
    	context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
    		public void invoke() {
    			closure.errorHandler.invoke(new ReportPlusError( "Not supported"));
    		}
    	}, closure.errorHandler);
    	
    	return null;
    }
    
    /**
     * The display name is set only for the organizations and entities groups; any other group id,
     * including the all-entities group, gets none here.
     */
    public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId)
    {
        GroupMetadata metadata = new GroupMetadata ();
        metadata.setId(groupId);
        // The group id doubles as the icon id, so it gets a specific shape only when it equals one
        // of the item types compared in getIcon.
        metadata.setIcon(getIcon(context, groupId));
        
        if (groupId.equals(dynamicsOrganizationGroupId)) {
	        metadata.setDisplayName(NativeDataLayerLocalizeUtil.localize("OrganizationsGroupLabel"));
	    } else if (groupId.equals(dynamicsEntitiesGroupId)) {
	        metadata.setDisplayName(NativeDataLayerLocalizeUtil.localize("EntitiesGroupLabel"));
	    }
        
        return metadata;
    }
    
    /**
     * Content type and colors are the same for every icon; only the XAML data changes by id.
     */
    public MetadataIcon getIcon(IDataLayerContext context, String iconId)
    {
        MetadataIcon icon = new MetadataIcon  ();
        icon.setContentType("text/xaml");
        icon.setBackgroundColor("#E02327");
        icon.setForegroundColor("#FFFFFF");
        // Organization and entity items each get their own drawing; any other id, including the
        // provider and data-source types, gets the subclass's main icon.
        if (iconId.equals(dynamicsOrganizationItemType)) {
            icon.setData("<Grid xmlns=\"http://schemas.microsoft.com/winfx/2006/xaml/presentation\" xmlns:x=\"http://schemas.microsoft.com/winfx/2006/xaml\" Width=\"20\" Height=\"18\"><Path  Data=\"M 13.7313 4.4208 C 13.5983 4.639 13.4113 4.848 13.1776 5.0444 C 11.9966 6.0376 9.6135 6.7164 6.8657 6.7164 C 3.5741 6.7164 0.8055 5.7423 0 4.4208 L 0 6.9851 C 0 8.6172 3.0739 9.9403 6.8657 9.9403 C 10.6576 9.9403 13.7313 8.6172 13.7313 6.9851 L 13.7313 4.4208 ZM 13.1582 5.0399 L 13.1776 5.0444 C 13.2701 4.9612 13.356 4.8784 13.4329 4.8 L 13.1582 5.0399 ZM 14.3284 8.2574 C 14.6184 8.2808 14.9178 8.2925 15.2239 8.2925 C 17.8617 8.2925 20 7.3884 20 6.2731 L 20 4.5209 C 19.4396 5.4238 17.5137 6.0895 15.2239 6.0895 C 14.9231 6.0895 14.6278 6.0774 14.3418 6.0554 C 14.359 6.4708 14.3806 7.1326 14.3284 7.5 L 14.3284 8.2574 ZM 14.3387 11.3115 C 14.6255 11.3341 14.9216 11.3462 15.2239 11.3462 C 17.8617 11.3462 20 10.4421 20 9.3269 L 20 7.5746 C 19.4396 8.4777 17.5137 9.1433 15.2239 9.1433 C 14.9292 9.1433 14.6401 9.1322 14.3597 9.111 C 14.3536 9.4539 14.3284 9.7677 14.3284 9.9 C 14.3284 10.0419 14.3947 10.7869 14.3387 11.3115 ZM 11.9895 9.7965 C 12.4612 9.5352 12.8617 9.241 13.1761 8.9535 L 13.1283 8.9445 C 12.6007 9.3553 12.0273 9.731 11.4329 10.0229 C 10.198 10.4745 8.605 10.7462 6.8657 10.7462 C 3.5741 10.7462 0.8055 9.7721 0 8.4506 L 0 11.0149 C 0 12.6471 3.0739 13.9701 6.8657 13.9701 C 10.6576 13.9701 13.7313 12.6471 13.7313 11.0149 L 13.7313 8.4506 C 13.4186 8.9637 12.8101 9.4248 11.9895 9.7965 ZM 14.2836 14.361 C 14.5875 14.3866 14.9021 14.4 15.2239 14.4 C 17.8617 14.4 20 13.4958 20 12.3806 L 20 10.6283 C 19.4396 11.5314 17.5137 12.197 15.2239 12.197 C 14.9181 12.197 14.6188 12.1847 14.3284 12.162 L 14.3284 12.3 C 14.403 12.825 14.3284 13.575 14.3284 13.8 C 14.3284 13.8627 14.3151 14.0825 14.2836 14.361 ZM 13.4329 12.9 C 13.3793 12.9427 13.3245 12.9838 13.2687 13.0244 C 13.2001 13.0864 13.1268 13.1479 13.0492 13.2075 C 13.1936 13.1095 13.3226 13.007 13.4329 12.9 ZM 13.0492 13.2075 C 11.8292 14.1442 9.5172 14.7761 6.8657 14.7761 C 3.5741 14.7761 0.8055 13.802 0 12.4805 L 0 15.0448 C 0 16.6769 3.0739 18 6.8657 18 C 10.6576 18 13.7313 16.6769 13.7313 15.0448 L 13.7313 12.4805 C 13.616 12.6698 13.4603 12.8512 13.2687 13.0244 C 13.3245 12.9838 13.3793 12.9427 13.4329 12.9 C 13.3226 13.007 13.1936 13.1095 13.0492 13.2075 ZM 11.8552 13.812 C 12.309 13.632 12.7195 13.4313 13.0492 13.2075 C 13.1268 13.1479 13.2001 13.0864 13.2687 13.0244 C 12.834 13.3408 12.3352 13.594 11.8329 13.803 L 11.8552 13.812 ZM 12.988 1.434 L 12.8851 1.458 C 13.3046 1.7242 13.5967 2.0309 13.7313 2.4 C 13.6156 1.9919 13.3508 1.6812 12.988 1.434 ZM 14.3507 5.205 C 14.6339 5.2272 14.9258 5.2388 15.2239 5.2388 C 17.8617 5.2388 20 4.3347 20 3.2194 C 20 2.1041 17.8617 1.2 15.2239 1.2 C 14.6565 1.2 14.1122 1.2419 13.6074 1.3185 C 14.0532 1.7681 14.3284 2.3206 14.3284 3 L 14.3284 4.2 C 14.3722 4.5081 14.3645 4.8936 14.3507 5.205 ZM 12.2478 4.7985 L 12.2747 4.8075 C 12.9723 4.4226 13.5472 3.8788 13.7313 3.3 C 13.681 3.4308 13.6061 3.5664 13.5105 3.702 C 13.6544 3.4636 13.7313 3.2129 13.7313 2.9552 C 13.7313 1.3231 10.6576 0 6.8657 0 C 3.0739 0 0 1.3231 0 2.9552 C 0 4.5874 3.0739 5.9104 6.8657 5.9104 C 9.1621 5.9104 11.1953 5.4253 12.4418 4.6799 C 12.3788 4.7206 12.3138 4.76 12.2478 4.7985 Z\" Fill=\"#F4511E\"/></Grid>");
        } else if (iconId.equals(dynamicsEntityItemType)) {
            icon.setData("<Grid xmlns=\"http://schemas.microsoft.com/winfx/2006/xaml/presentation\" xmlns:x=\"http://schemas.microsoft.com/winfx/2006/xaml\" Width=\"14\" Height=\"18\"><Path  Data=\"M 13.7313 4.4208 C 13.5983 4.639 13.4113 4.848 13.1776 5.0444 C 11.9966 6.0376 9.6135 6.7164 6.8657 6.7164 C 3.5741 6.7164 0.8055 5.7423 0 4.4208 L 0 6.9851 C 0 8.6172 3.0739 9.9403 6.8657 9.9403 C 10.6576 9.9403 13.7313 8.6172 13.7313 6.9851 L 13.7313 4.4208 ZM 13.1582 5.0399 L 13.1776 5.0444 L 13.4329 4.8 L 13.1582 5.0399 ZM 11.9895 9.7965 C 12.4612 9.5352 12.8617 9.241 13.1761 8.9535 L 13.1283 8.9445 C 12.6007 9.3553 12.0273 9.731 11.4329 10.0229 C 10.198 10.4745 8.605 10.7462 6.8657 10.7462 C 3.5741 10.7462 0.8055 9.7721 0 8.4506 L 0 11.0149 C 0 12.6471 3.0739 13.9701 6.8657 13.9701 C 10.6576 13.9701 13.7313 12.6471 13.7313 11.0149 L 13.7313 8.4506 C 13.4186 8.9637 12.8101 9.4248 11.9895 9.7965 ZM 13.0492 13.2075 C 11.8292 14.1442 9.5172 14.7761 6.8657 14.7761 C 3.5741 14.7761 0.8055 13.802 0 12.4805 L 0 15.0448 C 0 16.6769 3.0739 18 6.8657 18 C 10.6576 18 13.7313 16.6769 13.7313 15.0448 L 13.7313 12.4805 C 13.616 12.6698 13.4603 12.8512 13.2687 13.0244 L 13.4329 12.9 C 13.3226 13.007 13.1936 13.1095 13.0492 13.2075 ZM 13.0492 13.2075 C 13.1936 13.1095 13.3226 13.007 13.4329 12.9 L 13.2687 13.0244 L 13.0492 13.2075 ZM 11.8552 13.812 C 12.309 13.632 12.7195 13.4313 13.0492 13.2075 L 13.2687 13.0244 C 12.834 13.3408 12.3352 13.594 11.8329 13.803 L 11.8552 13.812 ZM 12.2478 4.7985 L 12.2747 4.8075 C 12.9723 4.4226 13.5472 3.8788 13.7313 3.3 C 13.681 3.4308 13.6061 3.5664 13.5105 3.702 C 13.6544 3.4636 13.7313 3.2129 13.7313 2.9552 C 13.7313 1.3231 10.6576 0 6.8657 0 C 3.0739 0 0 1.3231 0 2.9552 C 0 4.5874 3.0739 5.9104 6.8657 5.9104 C 9.1621 5.9104 11.1953 5.4253 12.4418 4.6799 L 12.2478 4.7985 Z\" Fill=\"#F4511E\"/></Grid>");
        } else {
            icon.setData(getMainProviderIcon());
        }
        
        return icon;
    }
    
    class GetParametersClosure {
    	public DataLayerPropertyDescriptorListSuccessBlock handler;
    }
    
    /**
     * The provider has no parameters: an empty descriptor list is always delivered asynchronously,
     * whatever the request.
     */
    @Override
    @SuppressWarnings("unchecked")
	public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler){
        final GetParametersClosure closure = new GetParametersClosure (); /* jshint ignore:line */
        closure.handler = handler;
        
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock(){
            public void invoke() { /* jshint ignore:line */
            	closure.handler.invoke(new ArrayList<PropertyDescriptor> ());
            }
        }, errorHandler);

        return new TaskHandle ();
    }
    
    class GetParameterValuesClosure { /* jshint ignore:line */
        public DataLayerValueDescriptorListSuccessBlock handler;
    }
  
    /**
     * As with getParameters, an empty value list is always delivered through the executor.
     */
    @SuppressWarnings("unchecked")
	public TaskHandle getParameterValues(IDataLayerContext context, MetadataProviderParameterValuesRequest request, DataLayerValueDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final GetParameterValuesClosure closure = new GetParameterValuesClosure (); /* jshint ignore:line */
        closure.handler = handler;
        
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock(){
            public void invoke() { /* jshint ignore:line */
            	closure.handler.invoke(new ArrayList<> ());
            }
        }, errorHandler);

        return new TaskHandle ();
    }
    
    /**
     * Describes the provider itself; its one data source property, "Url", is what getChildren
     * later reads to choose between online and listed organizations.
     */
    public ProviderMetadata getProviderMetadata(IDataLayerContext context)
    {
        ProviderMetadata metadata = new ProviderMetadata  ();
        metadata.setDisplayName(getProviderLocalizedName());
        // Shares the group id that getRoot gives data-source nodes, so providers and their data
        // sources fall in the same group.
        metadata.setGroupId("GROUP-CUSTOMER-RELATIONSHIP-MANAGERS");
        metadata.setId(getProviderId());
        metadata.setIsContainer(true);
        metadata.setIsResourceBased(false);
        metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
        metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");
        
        ArrayList<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor> (); /* jshint ignore:line */
        properties.add(ProvidersHelper.createPropertyDescriptor("Url", PropertyDescriptorType.STRING1, true));
        metadata.setDataSourceProperties(properties);
        
        return metadata;
    }
    
    
    /* jshint ignore:start */
    protected String getProviderLocalizedName()
    {
        // Looks the name up by provider id with this instance as the context, so each subclass
        // resolves its own text.
        return NativeDataLayerLocalizeUtil.localizeWithContext(this, getProviderId());
    }
    /* jshint ignore:end */
    
    public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request)
    {
        // Builds the top node synchronously from the data source alone; no request is made and no
        // handler is involved.
        BaseDataSource dataSource = request.getDataSource();
        
        MetadataItem root = new MetadataItem  ();
        
        root.setDataSource(dataSource);
        root.setDataSourceItem(null);
        // The data source description becomes the visible label, and its id the node id.
        root.setDisplayName(dataSource.getDescription());
        root.setHasData(false);
        root.setHasResource(false);
        root.setIsContainer(true);
        root.setGroupId("GROUP-CUSTOMER-RELATIONSHIP-MANAGERS");
        root.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
        root.setId(dataSource.getId());
        // This type is the one getChildren's first branch matches, so expanding the root yields
        // the organization list.
        root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");
        
        return root;
    }
}

/*
 * Builds the tree of customer accounts and the resource list that a metadata browser shows.
 * getCustomers first obtains a token state and lists the customers that token can reach. It then
 * searches them one at a time for their own details and direct clients, appending each newly found
 * manager to the same work queue, and once the queue is exhausted it flattens the tree depth-first
 * into one list of items tagged with level and manager. getResources uses the same token step to
 * query the field catalogue and turns each returned resource into an item stamped with the chosen
 * account's ids. Each asynchronous step hangs its cancel action on the TaskHandle returned to the
 * caller, and failures go through handleError, except a not-enabled customer during the walk,
 * which is skipped.
 */
package com.lorvotor.reportplus.datalayer.providers.googleads;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.OAuthRequestBase;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.AsyncObjectRetainer;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleAdsMetadataProvider extends GoogleAdsBaseMetadataProvider
{
    /**
     * Used both as the key for the token lookup and as the value getProviderId returns, so the two
     * always name the same provider.
     */
    public static final String ProviderId = "GOOGLE_ADS";
    @Override
    protected String getProviderId()
    {
        return GoogleAdsMetadataProvider.ProviderId;
    }
    
    
    @Override
    protected String getMainProviderIcon()
    {
        return null;
    }
    
    
    /**
     * Holds what the nested callbacks of getCustomers need, since they run after the method has
     * returned; mainTask is created up front so it can be returned at once and collect the cancel
     * hooks of later steps.
     */
    class GetCustomersState
    {
        public TaskHandle mainTask;
        public TokenState tokenState;
        public OAuthRequestBase gaRequest;
        public BaseDataSource ds;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    
    
    @Override
    protected TaskHandle getCustomers(IDataLayerContext context, IDataLayerRequestContext requestContext,
        BaseDataSource ds, MetadataItem metadataItem, final DataLayerListSuccessBlock handler, 
        final DataLayerErrorBlock errorHandler)
    {
        final GetCustomersState state = new GetCustomersState();
        state.ds = ds;
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.mainTask = new TaskHandle();
        
        // The token is fetched asynchronously; its failure goes straight to the caller's
        // errorHandler, and everything inside this block runs only once a token state exists.
        WebBasedProvidersUtility.getTokenState(context, requestContext, state.ds, 
            GoogleAdsMetadataProvider.ProviderId, new DataLayerObjectSuccessBlock()
        {
            @Override
            public void invoke(Object tokenStateObj)
            {
                state.tokenState = (TokenState)tokenStateObj;
                
                state.gaRequest = new GoogleAdsCustomersRequest(state.tokenState, new RequestSuccessBlock()
                {
                    @Override
                    public void invoke(RequestBase request, Object obj)
                    {
                        // Each entry of resourceNames is a path whose last segment is the id, e.g.
                        // "customers/123" splits on "/" into two parts and yields "123".
                        ArrayList customerIds = new ArrayList<String>();
                        
                        CPJSONObject jsonObj = (CPJSONObject)obj;
                        ArrayList itemsList = (ArrayList)jsonObj.resolveObjectForKey("resourceNames");
                        for (int i = 0; itemsList != null && i < itemsList.size(); i++)
                        {
                            String itemObj = (String)itemsList.get(i);
                            String [] customerPath = NativeStringUtility.split(itemObj, "/");
                            String customerId = customerPath[customerPath.length-1];
                            customerIds.add(customerId);
                        }

                        // With no customers the walk is never started, which also keeps
                        // internalLoadHierarchy from reading index 0 of an empty queue.
                        if (customerIds.size() == 0)
                        {
                            state.handler.invoke(new ArrayList());
                            return;
                        }

                        // The walk's task is nested in mainTask, so cancelling the handle the
                        // caller holds also cancels the walk.
                        state.mainTask.addInternalTask(loadHierarchy(state.tokenState, state.ds, customerIds, 
                                state.handler, state.errorHandler));
                    }
                }, new RequestErrorBlock()
                {
                    @Override
                    public void invoke(RequestBase request, CloudError error)
                    {
                        handleError(error, state.errorHandler);
                    }
                });
                
                state.gaRequest.execute();
                
                // Registering the request's cancel on mainTask lets the caller stop the listing
                // call while it is in flight.
                state.mainTask.addInternalTask(new TaskHandle(new DataLayerAsyncBlock()
                {                    
                    public void invoke()
                    {
                        state.gaRequest.cancel();                        
                    }
                }));
            }
        }, state.errorHandler);
        
        return state.mainTask;
    }
    
    
    /**
     * Keeps the root ids apart from the growing work queue, so the flattened result starts only
     * from the customers the token lists.
     */
    class LoadHierarchyState
    {
        public HashMap childrenMap;
        public HashMap items;
        
        public ArrayList customerIds;
        public DataLayerListSuccessBlock handler;
    }
        
    
    private TaskHandle loadHierarchy(TokenState tokenState, BaseDataSource ds, 
        ArrayList customerIds, DataLayerListSuccessBlock handler, 
        DataLayerErrorBlock errorHandler)
    {
        final LoadHierarchyState state = new LoadHierarchyState();
        state.customerIds = customerIds;
        state.handler = handler;
        
        int count = state.customerIds.size();
        state.childrenMap = new HashMap<String, ArrayList<String>>();
        state.items = new HashMap<String, BaseDataSourceItem>();
        HashMap alreadyAdded = new HashMap<String, String>();
        
        // Seeds each root with a placeholder item titled by its id and an empty child list, and
        // marks it as added so a root that also appears as another customer's client is not listed
        // twice; loadChildren later replaces the title when the customer's own row arrives.
        for (int i = 0; i < count; i++)
        {
            String customerId = (String)state.customerIds.get(i);
            state.childrenMap.put(customerId, new ArrayList<String>());
            state.items.put(customerId, GoogleAdsMetadataProvider.createDataSourceItem(ds, customerId, null));
            alreadyAdded.put(customerId, "");
        }
                        
        // A copy is passed as the work queue because loadChildren appends managers to it, while
        // state.customerIds must stay the list of roots for flattenHierarchy.
        return internalLoadHierarchy(tokenState, ds, new ArrayList(state.customerIds), 0, state.items, 
            state.childrenMap, alreadyAdded, new DataLayerSuccessBlock()
        {
            @Override
            public void invoke()
            {
                // Flattening starts at the first root with level 0 and no parent, and reaches the
                // other roots through its sibling recursion.
                state.handler.invoke(GoogleAdsMetadataProvider.flattenHierarchy(state.customerIds, 0, 
                    state.items, state.childrenMap, 0, null));
            }
        }, errorHandler);
    }
    
    
    /**
     * Builds a tabular item for one customer account; a null or empty name falls back to the id,
     * so id "123" with name null or "" gets the title "123".
     */
    private static DataSourceItem createDataSourceItem(BaseDataSource ds, String customerId, 
        String descriptiveName)
    {
        DataSourceItem dsItem = new DataSourceItem();
        dsItem.setId(customerId);
        dsItem.setHasAsset(false);
        dsItem.setHasTabularData(true);
        
        if (descriptiveName != null && descriptiveName.length() > 0)
        {
            dsItem.setTitle(descriptiveName);
        } 
        else 
        {
            dsItem.setTitle(customerId);
        }
        
        dsItem.setDataSourceId(ds.getId());
        dsItem.getProperties().setObjectValue(EngineConstants.customerIdPropertyName, customerId);
        
        return dsItem;
    }
    
    
    /**
     * Per-step state; pendingIds, items, childrenMap and alreadyAdded are the same objects in
     * every step, so each step sees what earlier steps added.
     */
    class InternalLoadHierarchyState
    {
        public TokenState tokenState;
        public BaseDataSource ds;
        public ArrayList pendingIds;
        public int pos;
        public HashMap items;
        public HashMap childrenMap;
        public HashMap alreadyAdded;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    
    
    /**
     * Processes the work queue strictly one customer at a time: loadChildren for pendingIds[pos]
     * runs first, and only its success starts the step for pos + 1. Requires pos to be a valid
     * index. An error in any step goes to errorHandler and no further step starts.
     */
    private TaskHandle internalLoadHierarchy(TokenState tokenState, 
        BaseDataSource ds, final ArrayList pendingIds, final int pos, 
        final HashMap items, final HashMap childrenMap, final HashMap alreadyAdded,
        final DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final InternalLoadHierarchyState state = new InternalLoadHierarchyState();
        state.tokenState = tokenState;
        state.ds = ds;
        state.pendingIds = pendingIds;
        state.pos = pos;
        state.items = items;
        state.childrenMap = childrenMap;
        state.alreadyAdded = alreadyAdded;
        state.handler = handler;
        state.errorHandler = errorHandler;
        
        String customerId = (String)state.pendingIds.get(state.pos);

        final TaskHandle task = new TaskHandle();
        task.addInternalTask(loadChildren(state.tokenState, state.ds, customerId, 
            state.pendingIds, state.items, 
            state.childrenMap, state.alreadyAdded, new DataLayerSuccessBlock()
        {
            @Override
            public void invoke()
            {
                int nextPos = state.pos + 1;
                // The size is read after the step, not up front, because the queue may have grown;
                // e.g. root A whose search finds manager M turns pendingIds into [A, M], so a
                // second step runs before handler.
                if (nextPos >= state.pendingIds.size())
                {
                    state.handler.invoke();
                } 
                else 
                {
                    // Each next step is nested in the same task, so cancelling the returned handle
                    // reaches whichever request is current.
                    task.addInternalTask(internalLoadHierarchy(state.tokenState, state.ds, state.pendingIds, 
                        nextPos, state.items, state.childrenMap, 
                        state.alreadyAdded, state.handler, state.errorHandler));
                }
            }
        }, state.errorHandler));
        return task;
    }
    
    
    /**
     * The retainer holds the search request from execute until it succeeds, fails or is cancelled.
     */
    class LoadChildrenState
    {
        public GoogleAdsSearchRequest searchRequest;
        public AsyncObjectRetainer retainer;
        
        public BaseDataSource ds;
        public String customerId;
        public ArrayList pendingIds;
        public HashMap items;
        public HashMap childrenMap;
        public HashMap alreadyAdded;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    
    
    /**
     * Searches one customer for itself and its clients, adding newly seen clients under that
     * customer in childrenMap and items. It relies on items and childrenMap already holding
     * entries for customerId, which loadHierarchy ensures for roots and this method for queued
     * managers.
     */
    private TaskHandle loadChildren(TokenState tokenState, BaseDataSource ds, String customerId,
        final ArrayList pendingIds, final HashMap items, final HashMap childrenMap, 
        final HashMap alreadyAdded, DataLayerSuccessBlock handler, 
        DataLayerErrorBlock errorHandler)
    {
        final LoadChildrenState state = new LoadChildrenState();
        state.ds = ds;
        state.customerId = customerId;
        state.pendingIds = pendingIds;
        state.items = items;
        state.childrenMap = childrenMap;
        state.alreadyAdded = alreadyAdded;
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.searchRequest = null;
        state.retainer = AsyncObjectRetainer.createRetainer();
                
        // The query returns only rows of level 0 or 1; the row whose id equals customerId updates
        // the customer's own item, the others are its clients, and deeper accounts are reached by
        // searching each queued manager in turn.
        String query = "SELECT customer_client.level,customer_client.manager,"
                + "customer_client.descriptive_name,customer_client.id " +
                "FROM customer_client WHERE customer_client.level <= 1";
        state.searchRequest = new GoogleAdsSearchRequest(tokenState, state.customerId, query,
            new RequestSuccessBlock()
        {
            @Override
            public void invoke(RequestBase request, Object responseResult)
            {
                CPJSONObject json = (CPJSONObject)responseResult;
                
                int resultCount = 0;
                // A missing results list counts as zero rows, so the customer simply gets no
                // children.
                ArrayList results = json.resolveListForKey("results");

                if (results != null)
                {
                    resultCount = results.size();
                }
                
                for (int i = 0; i < resultCount; i++)
                {
                    CPJSONObject rowItem = new CPJSONObject((HashMap)results.get(i));
                    CPJSONObject customerClient = rowItem.resolveJSONForKey("customerClient");

                    if (customerClient != null)
                    {
                        String rowItemId = customerClient.resolveStringForKey("id");
                        String descriptiveName = customerClient.resolveStringForKey("descriptiveName");
                        int level = customerClient.resolveIntegerForKey("level");
                        boolean manager = customerClient.resolveBoolForKey("manager");
                        
                        if (rowItemId != null)
                        {
                            BaseDataSourceItem toCompleteItem = (BaseDataSourceItem)state.items.get(state.customerId);
                            // The customer's own row supplies its real name and manager flag; that
                            // transient "manager" value is what flattenHierarchy checks on a
                            // parent.
                            if (rowItemId.equals(state.customerId))
                            {
                                if (descriptiveName != null && descriptiveName.length() > 0)
                                {
                                    toCompleteItem.setTitle(descriptiveName);
                                }

                                if (manager)
                                {
                                    toCompleteItem.getProperties().setTransientValue("manager", 
                                            "1");
                                }
                            } 
                            else if (!state.alreadyAdded.containsKey(rowItemId))
                            {
                                // Only clients not yet in alreadyAdded become items; roots and
                                // queued managers are in it, which keeps them from being listed
                                // again, stops cycles and prevents a manager from being searched
                                // twice.
                                DataSourceItem childItem = GoogleAdsMetadataProvider.createDataSourceItem(state.ds, 
                                        rowItemId, descriptiveName);
                                state.items.put(rowItemId, childItem);

                                ArrayList children = (ArrayList)state.childrenMap.get(state.customerId);
                                children.add(rowItemId);
                                
                                // Only managers at level 1 are queued for their own search;
                                // marking them in alreadyAdded and giving them an empty child list
                                // here means their later step finds both entries ready.
                                if (level == 1 && manager)
                                {
                                    childItem.getProperties().setTransientValue("manager", 
                                            "1");
                                    state.pendingIds.add(rowItemId);
                                    state.alreadyAdded.put(rowItemId, "");
                                    state.childrenMap.put(rowItemId, new ArrayList<String>());
                                }
                            }
                        }
                    }
                }
                
                // Released before handler, since handler may start the next step straight away.
                state.retainer.stopRetainingObject(state.searchRequest);
                state.handler.invoke();
            }
        }, new RequestErrorBlock()
        {
            @Override
            public void invoke(RequestBase request, CloudError error)
            {
                // Released first so the request is let go on both error paths.
                state.retainer.stopRetainingObject(state.searchRequest);
                if (isCustomerNotEnabledError(error))
                {
                    // customers that are not enabled are skipped, not reported
                    state.handler.invoke();
                }
                else
                {
                    handleError(error, state.errorHandler);
                }
            }
        });
        
        // Retained before execute so the request stays referenced while the call is in flight.
        state.retainer.retainObject(state.searchRequest);
        state.searchRequest.execute();
        
        // Cancelling releases the retained request before stopping it.
        return new TaskHandle(new DataLayerAsyncBlock()
        {            
            public void invoke()
            {
                state.retainer.stopRetainingObject(state.searchRequest);
                state.searchRequest.cancel();                        
            }
        });
    }
    
    
    /**
     * Matches only a 403 whose message contains CUSTOMER_NOT_ENABLED; any other 403 goes to
     * handleError.
     */
    private boolean isCustomerNotEnabledError(CloudError error)
    {
        return (error.getErrorCode() == 403) && 
            NativeStringUtility.contains(error.getErrorMessage(), "CUSTOMER_NOT_ENABLED");
    }

    
    /**
     * Walks depth-first: the item at rootIds[pos] comes first, then its whole subtree one level
     * deeper, then the remaining siblings at the same level, reached by recursion on pos rather
     * than a loop. E.g. roots [A, B], where A has child C and C has child D, give A(0), C(1),
     * D(2), B(0).
     */
    private static ArrayList flattenHierarchy(ArrayList rootIds, int pos, 
        HashMap items, HashMap childrenMap, int level, String parentCustomerId)
    {
        String customerId = (String)rootIds.get(pos);
        BaseDataSourceItem item = (BaseDataSourceItem)items.get(customerId);
        
        ArrayList itemsResult = new ArrayList();
        itemsResult.add(item);
        // The depth is stored transiently on the item itself, so callers read it from each item.
        item.getProperties().setTransientValue("level", NativeDataLayerUtility.wrapInt(level));

        // A parent's id is recorded only when that parent carries the manager flag, so roots and
        // children of non-manager customers get no manager id; in the example above D gets C only
        // if C is flagged.
        if (parentCustomerId != null)
        {
            BaseDataSourceItem parentItem = items.containsKey(parentCustomerId) ? 
                    (BaseDataSourceItem)items.get(parentCustomerId) : null;
            if ((parentItem != null) && (parentItem.getProperties().getTransientValue(
                "manager") != null))
            {
                item.getProperties().setObjectValue(
                    EngineConstants.managerCustomerIdPropertyName, parentCustomerId);
            }
        }
        
        // Accounts that were never searched have no childrenMap entry and are treated as leaves.
        ArrayList children = childrenMap.containsKey(customerId) ? 
                (ArrayList)childrenMap.get(customerId) : null;
                
        if ((children != null) && (children.size() > 0))
        {
            ArrayList childItems = flattenHierarchy(children, 0, items, childrenMap, level+1, customerId);
            
            // add all
            itemsResult.addAll(childItems);
        }
        
        int nextPos = pos + 1;
        if (nextPos < rootIds.size())
        {
            ArrayList nextItems = flattenHierarchy(rootIds, nextPos, items, childrenMap, level, 
                parentCustomerId);
            
            // add all
            itemsResult.addAll(nextItems);
        }
        
        return itemsResult;
    }
    
    
    /**
     * Carries the ids read from the metadata item into the response callback, so that every
     * resource item is stamped with them.
     */
    class GetResourcesState
    {
        public TaskHandle mainTask;
        public String customerId;
        public String managerCustomerId;
        public OAuthRequestBase gaRequest;
        public BaseDataSource ds;
        public MetadataItem metadataItem;
        public ArrayList resourceNames;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    
    
    @Override
    protected TaskHandle getResources(IDataLayerContext context, 
            IDataLayerRequestContext requestContext,
            BaseDataSource ds, MetadataItem metadataItem, ArrayList resourceNames,
            final DataLayerListSuccessBlock handler, 
            final DataLayerErrorBlock errorHandler)
    {
        final GetResourcesState state = new GetResourcesState();
        state.ds = ds;
        state.metadataItem = metadataItem;
        state.resourceNames = resourceNames;
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.mainTask = new TaskHandle();
        
        // As in getCustomers, the token lookup runs first and its failure goes to the caller's
        // errorHandler.
        WebBasedProvidersUtility.getTokenState(context, requestContext, state.ds, 
            GoogleAdsMetadataProvider.ProviderId, new DataLayerObjectSuccessBlock()
        {
            @Override
            public void invoke(Object tokenStateObj)
            {
                TokenState tokenState = (TokenState)tokenStateObj;
                
                // get resources related to customerId;
                state.customerId = (String)GoogleAdsProviderModel.getPropertyValue(state.metadataItem, 
                        EngineConstants.customerIdPropertyName);
                // The customer id and this manager id are both copied onto every resource item
                // built below.
                state.managerCustomerId = (String)GoogleAdsProviderModel.getPropertyValue(state.metadataItem, 
                        EngineConstants.managerCustomerIdPropertyName);
                
                // Without resourceNames the query asks for every catalogue entry of category
                // RESOURCE; with names it is narrowed by an IN list, e.g. ["campaign", "ad_group"]
                // appends " AND name IN ('campaign', 'ad_group')".
                String query = "SELECT name, attribute_resources, segments WHERE category = 'RESOURCE'";
                if (state.resourceNames != null && state.resourceNames.size() > 0)
                {
                    StringBuilder nameCondition = new StringBuilder();
                    nameCondition.append(" AND name IN (");
                    nameCondition.append("'");
                    nameCondition.append((String)state.resourceNames.get(0));
                    nameCondition.append("'");
                    
                    // The first name is written before the loop, so only the later names get the
                    // ", " separator.
                    for (int i = 1; i < state.resourceNames.size(); i++)
                    {
                        nameCondition.append(", '");
                        nameCondition.append((String)state.resourceNames.get(i));
                        nameCondition.append("'");
                    }
                    
                    nameCondition.append(")");
                    query += NativeStringUtility.getStringFromBuilder(nameCondition);
                }
                
                state.gaRequest = new GoogleAdsMetadataSearchRequest(tokenState, query, 
                        new RequestSuccessBlock()
                {
                    @Override
                    public void invoke(RequestBase request, Object obj)
                    {
                        CPJSONObject jsonObj = (CPJSONObject)obj;

                        ArrayList resources = new ArrayList();

                        ArrayList results = jsonObj.resolveListForKey("results");
                        for (int i = 0; results != null && i < results.size(); i++)
                        {
                            CPJSONObject rowItem = new CPJSONObject((HashMap)results.get(i));
                            String resourceId = rowItem.resolveStringForKey("name");
                            String displayName = GoogleAdsMetadataParser.buildPrettyName(resourceId);
                            // attributesFrom starts with the resource's own pretty name and adds
                            // each attribute resource's pretty name, so pretty names P, Q and S
                            // give "P, Q, S".
                            StringBuilder attributesFrom = new StringBuilder();
                            attributesFrom.append(displayName);
                            
                            // the service leaves an empty list out of its answer: a missing list is empty
                            ArrayList attributeResources = rowItem.resolveListForKey(
                                    "attributeResources");
                            for (int j = 0; attributeResources != null && j < attributeResources.size(); j++)
                            {
                                attributesFrom.append(", ");
                                attributesFrom.append(GoogleAdsMetadataParser.buildPrettyName(
                                        (String)attributeResources.get(j)));
                            }
                                                        
                            // The resource is flagged as having a date segment when any listed
                            // segment equals SEGMENTS_DATE; the loop stops at the first match.
                            boolean hasDateSegment = false;
                            ArrayList segments = rowItem.resolveListForKey(
                                    "segments");
                            for (int j = 0; segments != null && j < segments.size(); j++)
                            {
                                String segment = (String)segments.get(j);
                                if (segment.equals(GoogleAdsProviderModel.SEGMENTS_DATE))
                                {
                                    hasDateSegment = true;
                                    break;
                                }
                            }
                            
                            DataSourceItem resourceDsi = createResourceDataSourceItem(resourceId, displayName,
                                    NativeStringUtility.getStringFromBuilder(attributesFrom),
                                    state.customerId, state.managerCustomerId, state.ds, hasDateSegment);
                            resources.add(resourceDsi);
                        }
                        
                        // The list keeps the order of the results; no results give an empty list.
                        state.handler.invoke(resources);
                    }
                }, new RequestErrorBlock()
                {
                    @Override
                    public void invoke(RequestBase request, CloudError error)
                    {
                        handleError(error, state.errorHandler);
                    }
                });
                
                state.gaRequest.execute();
                
                // The hook is added only inside this callback, so cancelling mainTask reaches the
                // request only after the token has arrived.
                state.mainTask.addInternalTask(new TaskHandle(new DataLayerAsyncBlock()
                {                    
                    public void invoke()
                    {
                        state.gaRequest.cancel();                        
                    }
                }));
            }
        }, state.errorHandler);
        
        return state.mainTask;
    }
    
    
    /**
     * Unlike customer items these carry no tabular data; the resource id doubles as the itemId
     * property, and attributesFrom, both account ids and the date flag are stored as properties.
     */
    @Override
    protected DataSourceItem createResourceDataSourceItem(String resourceId, String displayName, 
            String attributesFrom, String customerId, String managerCustomerId,
            BaseDataSource dataSource, boolean hasDateSegment)
    {
        DataSourceItem dsItem = new DataSourceItem();
        dsItem.setId(resourceId);
        dsItem.setHasAsset(false);
        dsItem.setHasTabularData(false);
        dsItem.setTitle(displayName);
        dsItem.setDataSourceId(dataSource.getId());        
        dsItem.getProperties().setObjectValue("attributesFrom", attributesFrom);
        dsItem.getProperties().setObjectValue(
            EngineConstants.customerIdPropertyName, customerId);
        dsItem.getProperties().setObjectValue(
            EngineConstants.managerCustomerIdPropertyName, managerCustomerId);
        dsItem.getProperties().setObjectValue("itemId", resourceId);
        dsItem.getProperties().setBoolValue(GoogleAdsProviderModel.HAS_DATE_SEGMENT, hasDateSegment);
        
        return dsItem;
    }
    

    /**
     * Turns a failed call into a ReportPlusError: a message that starts with { and ends with } is
     * parsed as JSON and its error.message is passed on, e.g. {"error":{"message":"Denied"}} gives
     * "Denied"; any other message is replaced by the localized GENERIC_ERROR text.
     */
    private void handleError(CloudError error, DataLayerErrorBlock handler)
    {
        if (NativeStringUtility.startsWith(error.getErrorMessage(), "{") && 
            NativeStringUtility.endsWith(error.getErrorMessage(), "}")) 
        {                     
            CPJSONObject jsonObject = CPJSONObject.createFromString(error.getErrorMessage());
            
            CPJSONObject errorObject = jsonObject.resolveJSONForKey("error");
            handler.invoke(new ReportPlusError(errorObject.resolveStringForKey(
                "message")));
        } 
        else
        {
            handler.invoke(new ReportPlusError(NativeDataLayerLocalizeUtil.localizeWithContext(
                    this, "GENERIC_ERROR")));
        }
    }
}

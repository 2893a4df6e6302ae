/*
 * Lists Google Analytics accounts, profiles, views, segments and columns for the report data layer
 * by sending OAuth requests and turning their JSON items into provider model objects. The account,
 * profile, view, segment and column fetches first get a TokenState from
 * WebBasedProvidersUtility.getTokenState. They then build a request, start it with executeReq, and
 * pass the parsed list to the caller's success block, or a ReportPlusError to the error block.
 * Each fetch returns a TaskHandle at once and later attaches an internal task that calls cancelReq
 * with the stored request key. Column loading chains four requests in a fixed order (metadata
 * columns, goals, custom dimensions, custom metrics), and the merged list is delivered only at the
 * end. Small inner State classes carry the arguments and request keys that the anonymous callbacks
 * need.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.OAuthRequestBase;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Google Analytics provider on top of GoogleAnalyticsBaseMetadataProvider; its overrides supply
 * the provider id and each listing level, using the inherited helpers getAccountId, getProfileId,
 * executeReq and cancelReq.
 */
public class GoogleAnalyticsMetadataProvider extends GoogleAnalyticsBaseMetadataProvider {

    /**
     * Identifier returned by getProviderId.
     */
    public static final String ProviderId = "GOOGLE_ANALYTICS";

    @Override
    protected String getProviderId() {
        return ProviderId;
    }

   
    /**
     * Supplies no icon; always returns null.
     */
    @Override
    protected String getMainProviderIcon() {
        return null;
    }

    /**
     * Holds the caller's schema success block so the anonymous list callback in getSchemaColumns
     * can reach it.
     */
    class SchemaColumnsState {
                
        public DataLayerSchemaSuccessBlock handler;
      
            
    }
    
    /**
     * Builds a table schema for the view in metadataItem by reusing getColumns, then turning each
     * column into a TableSchemaColumn keyed by its id, with its UI name as caption. Errors from
     * any column-loading stage go straight to errorHandler, and the handle returned is the one
     * from getColumns, so it covers the whole column chain.
     */
    public TaskHandle getSchemaColumns(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final MetadataItem metadataItem, DataLayerSchemaSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        
      final SchemaColumnsState state = new SchemaColumnsState();
       state.handler = handler;
     
        // The metadata item's own data source is passed as ds, so errors raised during column
        // loading are tagged with that source's id.
        return getColumns(context, requestContext, metadataItem.getDataSource(), metadataItem, new DataLayerListSuccessBlock() {

            @Override
            public void invoke(ArrayList list) {
                // The list holds GoogleAnalyticsMetadataColumnObject entries built by loadColumns,
                // including the custom dimensions and metrics appended at its end, so the cast
                // below holds for items it produced.
                final int count = list.size();
                final ArrayList<TableSchemaColumn> schema = new ArrayList<TableSchemaColumn>();
                for(int i = 0; i < count; i++) {
                	GoogleAnalyticsMetadataColumnObject columnObject = (GoogleAnalyticsMetadataColumnObject) list.get(i);
                    DashboardDataType type = DashboardDataType.__DEFAULT;
                    // Only columns whose type is exactly "DIMENSION" get a looked-up data type;
                    // every other type string becomes NUMBER. For example, a custom dimension from
                    // loadColumns takes XmlaGaDataService's type for its id, while a custom metric
                    // is NUMBER whatever its own dataType says.
                    if (columnObject.getColumnType().equals("DIMENSION"))
                    {
                        type = XmlaGaDataService.getDataTypeForColumn(columnObject.getIdName()); 
                    }
                    else
                    {
                        type = DashboardDataType.NUMBER; 
                    }
                    schema.add(new TableSchemaColumn(columnObject.getIdName(), columnObject.getUiName(), type));
                    
                }
                // Delivered once, after every column is converted, in the order getColumns
                // produced them.
                state.handler.invoke(schema);
            }
            
        }, errorHandler);
        
    }
    
    /**
     * Captures getAccounts' arguments for its nested callbacks; key is the executeReq key the
     * cancel task passes to cancelReq, and mainTask is the handle given back before the token
     * arrives.
     */
    class AccountsState {
        public TaskHandle mainTask;
        public String key;
        public IDataLayerContext context;
        public IDataLayerRequestContext requestContext;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    
    /*Returns a list of accounts to which the user has access.*/
    @Override
    protected TaskHandle getAccounts(final IDataLayerContext context, final IDataLayerRequestContext requestContext, BaseDataSource ds, final MetadataItem metadataItem, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
             
        // Lists every account visible to the token; neither ds's id nor metadataItem selects an
        // account here, ds only being used for the token lookup.
        final AccountsState state = new AccountsState();
        
        state.context = context;
        state.requestContext = requestContext;
        state.handler = handler;
        state.errorHandler = errorHandler;
        // The handle is created before any asynchronous work so it can be returned at the end of
        // this method; the cancel task is attached only once the request is running.
        state.mainTask = new TaskHandle();
        
        // Token lookup is asynchronous; if it fails, the stored error block is called and no
        // accounts request is made.
        WebBasedProvidersUtility.getTokenState(state.context, state.requestContext, ds, "Google Analytics", new DataLayerObjectSuccessBlock() {

            @Override
            public void invoke(Object tokenStateObject) {

                TokenState tokenState = (TokenState) tokenStateObject;
            
                // The accounts request takes no account or profile ids, only the token and the
                // quota user from quotaUser.
                OAuthRequestBase gaRequest = new GoogleAnalyticsAccountsRequest(state.requestContext.getApplicationContextId(), "garequest", tokenState, quotaUser(state.context, state.requestContext), new RequestSuccessBlock() {

                    @Override
                    public void invoke(RequestBase request, Object response) {
                      
                        ArrayList accounts = new ArrayList();
                        CPJSONObject jsonObject = (CPJSONObject) response;
                        // The response is read as a JSON object whose "items" array holds one map
                        // per account.
                        ArrayList itemsList = (ArrayList) jsonObject.resolveObjectForKey("items");

                        for (int i = 0; i < itemsList.size(); i++) {
                            HashMap itemObject = (HashMap) itemsList.get(i);
                            String itemId = (String) itemObject.get("id");
                            String itemName = (String) itemObject.get("name");
                            String itemKind = (String) itemObject.get("kind");
                            // starred defaults to false when the key is absent, so an item with
                            // only id, name and kind yields an unstarred account.
                            boolean itemStarred = ((itemObject.containsKey("starred")) ? ((Boolean) itemObject.get("starred")).booleanValue() : false);
                            GoogleAnalyticsAccountObject accountObject = new GoogleAnalyticsAccountObject(itemId, itemName, itemKind, itemStarred);
                            accounts.add(accountObject);
                        }
                        
                        state.handler.invoke(accounts);
                    }
                }, new RequestErrorBlock() {

                    @Override
                    public void invoke(RequestBase request, CloudError requestError) {
                        
                        CloudError error = requestError;
                        // Error text that both starts with '{' and ends with '}' is parsed as
                        // JSON. When the value under "error" is itself such text, the nested
                        // object's "message" is reported. Any other shape, including a plain-text
                        // error, falls back to the localized GENERIC_ERROR string.
                        if(isJsonText(error.getErrorMessage()))
                        {
                            CPJSONObject jsonObject = CPJSONObject.createFromString(error.getErrorMessage());
                            String errorKeyValue = jsonObject.resolveStringForKey("error");
                            if(isJsonText(errorKeyValue))
                            {
                                CPJSONObject errorObject = jsonObject.resolveJSONForKey("error");
                                state.errorHandler.invoke(new ReportPlusError(errorObject.resolveStringForKey("message")));
                                // Returning here stops the generic error below from also being
                                // reported for the same failure.
                                return;
                            }
                        }
                        // GENERIC_ERROR is localized against this provider instance.
                        state.errorHandler.invoke(new ReportPlusError(NativeDataLayerLocalizeUtil.localizeWithContext(GoogleAnalyticsMetadataProvider.this, "GENERIC_ERROR")));
                       
                    }
                    
                });

                // The key is kept on state because the cancel block runs later, outside this
                // callback.
                state.key = executeReq(gaRequest);
                // The internal task cancels the accounts request by its stored key; it is set on
                // mainTask only after the request has started.
                state.mainTask.setInternalTask(new TaskHandle(new DataLayerAsyncBlock() {
                    
                    public void invoke() {
                        cancelReq(state.key);
                    }
                    
                }));
            }
            
        }, state.errorHandler);
        
        return state.mainTask;
        
    }
    
    /**
     * Judges text as JSON only by its first and last characters: "{...}" passes, while "[...]" or
     * text with surrounding spaces does not. The content is not parsed or checked.
     */
    private static boolean isJsonText(String text)
    {
        return NativeStringUtility.startsWith(text, "{") && NativeStringUtility.endsWith(text, "}");
    }
    
    /**
     * Like AccountsState, plus the data source used to tag errors and the metadata item from which
     * the account id is read.
     */
    class ProfilesState {
        public TaskHandle mainTask;
        public String key;
        public IDataLayerContext context;
        public IDataLayerRequestContext requestContext;
        public BaseDataSource ds;
        public MetadataItem metadataItem;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    
    /**
     * Lists the profiles of the account selected in metadataItem; the account id is read through
     * getAccountId only after the token arrives.
     */
    @Override
    protected TaskHandle getProfiles(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource ds, final MetadataItem metadataItem, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
            
        final ProfilesState state = new ProfilesState();
        
        state.context = context;
        state.requestContext = requestContext;
        state.ds = ds;
        state.metadataItem = metadataItem;
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.mainTask = new TaskHandle();
        
        WebBasedProvidersUtility.getTokenState(state.context, state.requestContext, state.ds, "Google Analytics", new DataLayerObjectSuccessBlock() {

            @Override
            public void invoke(Object tokenStateObject) {

                TokenState tokenState = (TokenState) tokenStateObject;
                
                //Get account Id
                String accId = getAccountId(state.metadataItem);                         
                // The profiles request is scoped to accId. The error path below tags the error
                // with the data source id through createReportPlusError rather than parsing JSON
                // as getAccounts does.
                OAuthRequestBase gaRequest = new GoogleAnalyticsProfilesRequest(state.requestContext.getApplicationContextId(), "garequest", tokenState, accId, quotaUser(state.context, state.requestContext), new RequestSuccessBlock() {

                    @Override
                    public void invoke(RequestBase request, Object response) {
                      
                        ArrayList profiles = new ArrayList();
                        CPJSONObject jsonObject = (CPJSONObject) response;
                        ArrayList itemsList = (ArrayList) jsonObject.resolveObjectForKey("items");

                        // Only id and name are read from each item; other fields in the response
                        // are ignored.
                        for (int i = 0; i < itemsList.size(); i++) {
                            HashMap itemObject = (HashMap) itemsList.get(i);
                            String itemId = (String) itemObject.get("id");
                            String itemName = (String) itemObject.get("name");
                           

                            GoogleAnalyticsProfileObject profileObject = new GoogleAnalyticsProfileObject(itemId, itemName);
                            profiles.add(profileObject);
                        }

                        state.handler.invoke(profiles);
                    }
                }, new RequestErrorBlock() {

                    @Override
                    public void invoke(RequestBase request, CloudError requestError) {
                        
                        CloudError error = requestError;
                        state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.ds.getId()));
                    }
                    
                });

                state.key = executeReq(gaRequest);
                
                state.mainTask.setInternalTask(new TaskHandle(new DataLayerAsyncBlock() {
                    
                    public void invoke() {
                        cancelReq(state.key);
                    }
                    
                }));
            }
            
        }, state.errorHandler);
        
        return state.mainTask;
        
    }
    
    /**
     * accId lives on state rather than in a local because the success callback stamps it onto
     * every view object it builds.
     */
    class ViewsState {
        public TaskHandle mainTask;
        public String accId;
        public String key;
        public IDataLayerContext context;
        public IDataLayerRequestContext requestContext;
        public BaseDataSource ds;
        public MetadataItem metadataItem;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    
    /*Returns a list of views to which the user has access.*/
    @Override
    protected TaskHandle getViews(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, MetadataItem metadataItem, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
            
        // Lists the views under the account and property selected in metadataItem; both ids come
        // from getAccountId and getProfileId once the token is available.
        final ViewsState state = new ViewsState();
        
        state.context = context;
        state.requestContext = requestContext;
        state.ds = ds;
        state.metadataItem = metadataItem;
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.mainTask = new TaskHandle();
        
        WebBasedProvidersUtility.getTokenState(state.context, state.requestContext, state.ds, "Google Analytics", new DataLayerObjectSuccessBlock() {

            @Override
            public void invoke(Object tokenStateObject) {

                TokenState tokenState = (TokenState) tokenStateObject;

        
                //Get account Id
                state.accId = getAccountId(state.metadataItem);                         

                //Get the profile Id           
                String profileId = getProfileId(state.metadataItem);                         

                // Views are requested for one account id and one property id, the latter taken
                // from getProfileId.
                OAuthRequestBase gaRequest = new GoogleAnalyticsViewsRequest(state.requestContext.getApplicationContextId(), "garequest", tokenState, state.accId, profileId, quotaUser(state.context, state.requestContext), new RequestSuccessBlock() {

                    @Override
                    public void invoke(RequestBase request, Object response) {
                      
                        ArrayList views = new ArrayList();
                        CPJSONObject jsonObject = (CPJSONObject) response;
                        ArrayList itemsList = (ArrayList) jsonObject.resolveObjectForKey("items");

                        for (int i = 0; i < itemsList.size(); i++) {
                            HashMap itemObject = (HashMap) itemsList.get(i);
                            String itemId = (String) itemObject.get("id");
                            String itemName = (String) itemObject.get("name");
                            String itemPropertyId = (String) itemObject.get("webPropertyId");
                            // Each view records the account id it was requested under plus its own
                            // webPropertyId. Currency, timezone and type are copied as given and
                            // are null when absent; starred defaults to false.
                            GoogleAnalyticsViewObject viewObject = new GoogleAnalyticsViewObject(itemId, itemName, state.accId, itemPropertyId);
                            viewObject.setCurrency((String) itemObject.get("currency"));
                            viewObject.setStarred(((itemObject.containsKey("starred")) ? ((Boolean) itemObject.get("starred")).booleanValue() : false));
                            viewObject.setTimeZone((String) itemObject.get("timezone"));
                            viewObject.setViewType((String) itemObject.get("type"));
                            views.add(viewObject);
                        }

                        state.handler.invoke(views);
                    }
                }, new RequestErrorBlock() {

                    @Override
                    public void invoke(RequestBase request, CloudError requestError) {
                        
                        CloudError error = requestError;
                        state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.ds.getId()));
                    }
                    
                });

                state.key = executeReq(gaRequest);
                
                state.mainTask.setInternalTask(new TaskHandle(new DataLayerAsyncBlock() {
                    
                    public void invoke() {
                        cancelReq(state.key);
                    }
                    
                }));
            }
            
        }, state.errorHandler);
        
        return state.mainTask;
                
    }
    
    /**
     * tokenState and itemsList are kept on state because the goals and loadColumns stages run in
     * later callbacks and need the same token and the raw metadata items.
     */
    class ColumnsState {
        public TaskHandle mainTask;
        public TokenState tokenState;
        public ArrayList itemsList;
        public String key;
        public IDataLayerContext context;
        public IDataLayerRequestContext requestContext;
        public BaseDataSource ds;
        public MetadataItem metadataItem;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    
    /*Returns a list of columns, AKA "metrics" and "dimensions", accessible to the given Google Analytics view (profile).
    *The method does a complex merge for goal suffixed XX names and retrieves UI names for goal prefixed columns.
    */
    @Override
    protected TaskHandle getColumns(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, MetadataItem metadataItem, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
            
        // Runs the column chain: the columns metadata request, then getGoalsDictionary, then
        // loadColumns. Each later stage starts only from the previous stage's success callback, so
        // a failure at any stage reports to errorHandler and ends the chain there.
        final ColumnsState state = new ColumnsState();
        
        state.context = context;
        state.requestContext = requestContext;
        state.ds = ds;
        state.metadataItem = metadataItem;
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.mainTask = new TaskHandle();
        
        // If token retrieval fails, errorHandler is called and none of the column stages run.
        WebBasedProvidersUtility.getTokenState(state.context, state.requestContext, state.ds, "Google Analytics", new DataLayerObjectSuccessBlock() {

            @Override
            public void invoke(Object tokenStateObject) {

                state.tokenState = (TokenState) tokenStateObject;
 
                // This request takes only the token and quota user; the account and property ids
                // come in later through getGoalsDictionary and loadColumns.
                OAuthRequestBase gaRequest = new GoogleAnalyticsColumnsRequest(state.requestContext.getApplicationContextId(), "garequest", state.tokenState, quotaUser(state.context, state.requestContext), new RequestSuccessBlock() {

                    @Override
                    public void invoke(RequestBase request, Object response) {
   
                        // The response is cast straight to a list of item maps, unlike the
                        // accounts response, which is an object with an "items" key. The goals
                        // request starts next, and its handle is added to mainTask.
                        state.itemsList = (ArrayList) response;
                        
                        //Fetching the Goals names for replacing XX in the columns information
                        state.mainTask.addInternalTask(getGoalsDictionary(state.context, state.requestContext, state.ds, state.metadataItem, state.tokenState, new DataLayerObjectSuccessBlock() {

                            @Override
                            public void invoke(Object goalsObject) {
                                
                                // The goals map goes to loadColumns so it can prefix goal names
                                // onto the expanded goal columns; the loadColumns handle is also
                                // added to mainTask.
                                state.mainTask.addInternalTask(loadColumns(state.context, state.requestContext, state.ds, state.metadataItem, state.tokenState, state.itemsList, (HashMap) goalsObject, state.handler, state.errorHandler));
                            }
                            
                        }, state.errorHandler));
                    }
                }, new RequestErrorBlock() {

                    @Override
                    public void invoke(RequestBase request, CloudError requestError) {
                        
                        CloudError error = requestError;
                        state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.ds.getId()));
                    }
                    
                });

                state.key = executeReq(gaRequest);
                // addInternalTask is used here and for the later stages, so this handle collects
                // cancel tasks for the metadata request, the goals request and loadColumns.
                state.mainTask.addInternalTask(new TaskHandle(new DataLayerAsyncBlock() {
                    
                    public void invoke() {
                        cancelReq(state.key);
                    }
                    
                }));
            }
            
        }, state.errorHandler);
        
        return state.mainTask;
                
    }
    
    /**
     * columns collects the result across all three parts of loadColumns. itemsList, itemObject and
     * columnObject are reused as scratch for the metadata items, then the dimensions response,
     * then the metrics response. key and reqKey are the dimension and metric request keys used for
     * cancelling.
     */
    class LoadColumnsState {
        public TaskHandle mainTask;
        public ArrayList columns;
        public ArrayList itemsList;
        public HashMap itemObject;
        public GoogleAnalyticsMetadataColumnObject columnObject;
        
        public String accountId;
        public String webPropertyId;
        public String reqKey;
        public String key;
        
        public IDataLayerContext context;
        public IDataLayerRequestContext requestContext;
        public BaseDataSource ds;
        public TokenState tokenState;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    
    /**
     * Turns the metadata items into column objects right away, then fetches custom dimensions and,
     * from that success, custom metrics, appending both. handler gets the full list only after the
     * metrics response; an error at either request goes to errorHandler instead.
     */
    private TaskHandle loadColumns(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, MetadataItem metadataItem, TokenState tokenState, ArrayList itemsListParam, HashMap goalsMap, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        
        final LoadColumnsState state = new LoadColumnsState();
        state.context = context;
        state.requestContext = requestContext;
        state.ds = ds;
        state.tokenState = tokenState;
        state.handler = handler;
        state.errorHandler = errorHandler;    
        state.mainTask = new TaskHandle();
        
        state.columns = new ArrayList();
       
        state.itemsList = itemsListParam;
        state.itemObject = null;
        state.columnObject = null;

        for (int i = 0; i < state.itemsList.size(); i++) {
            
            String itemId;
            state.itemObject = (HashMap) state.itemsList.get(i);
            
            itemId = (String) state.itemObject.get("id");
            // Ids without the "ga:" prefix get it: "users" becomes "ga:users", while "ga:users" is
            // left as is.
            if(!NativeStringUtility.startsWith(itemId, "ga:"))
            {
                itemId = "ga:" + itemId;
            }
            
            // Ids containing goalXX or GoalXX are templates that expand to 20 numbered columns.
            // Any other id containing XX is dropped before its attributes are read.
            boolean isMultipleColumn = NativeStringUtility.contains(itemId, "goalXX") || NativeStringUtility.contains(itemId, "GoalXX");
            int multipleCount = (isMultipleColumn) ? 20 : 0;
            if(!isMultipleColumn && NativeStringUtility.contains(itemId, "XX"))
                continue;
            
            state.columnObject = new GoogleAnalyticsMetadataColumnObject(itemId);
            HashMap columnAttributes = (HashMap) state.itemObject.get("attributes");
            String status = (String) columnAttributes.get("status");
            // Deprecated columns are skipped, while a column with no status attribute is kept; the
            // test comes before any attribute is copied.
            if (status == null || !status.equals("DEPRECATED")) {
                state.columnObject.setStatus(status);
                state.columnObject.setUiName((String) columnAttributes.get("uiName"));
                state.columnObject.setColumnDataType((String) columnAttributes.get("dataType"));
                if (columnAttributes.containsKey("allowedInSegments")) {
                    // allowedInSegments arrives as a string: only exactly "true" gives true, and
                    // an absent key gives false.
                    state.columnObject.setAllowedInSegements(((String) columnAttributes.get("allowedInSegments")).equals("true") ? true : false);
                } else {
                    state.columnObject.setAllowedInSegements(false);
                }
                state.columnObject.setAddedInApiVersion((String) columnAttributes.get("addedInApiVersion"));
                state.columnObject.setColumnType((String) columnAttributes.get("type"));
                // The group must be set before the custom-group test below, which reads it back
                // through getGroup. Columns in that group are dropped here because the custom
                // requests add them.
                state.columnObject.setGroup((String) columnAttributes.get("group"));
                
                //skip the custom variables/columns group; custom columns are added from the requests below
                if(NativeStringUtility.startsWith(state.columnObject.getGroup(), "Custom Variables or Columns"))
                    continue;
                
                state.columnObject.setDescription((String) columnAttributes.get("description"));
                if (columnAttributes.containsKey("replacedBy")) {
                    state.columnObject.setReplacedBy((String) columnAttributes.get("replacedBy"));
                }                                           
                // A template yields instances 1 to 20 through createMultipleColumnInstance. The
                // description is set beforehand so each copy can have XX replaced in it.
                if(isMultipleColumn)
                {
                    for (int instanceIndex = 1; instanceIndex <= multipleCount; instanceIndex++)
                    {
                        state.columns.add(createMultipleColumnInstance(state.columnObject, instanceIndex, goalsMap));
                    }
                }else{
                    state.columns.add(state.columnObject);
                }
            }
        }
        
        //get the Custom Dimensions too.
        state.accountId = getAccountId(metadataItem);                         

        //Get the profile Id  
        state.webPropertyId = getProfileId(metadataItem);     

        // Custom dimensions are requested for the account and for the id from getProfileId, stored
        // as webPropertyId. They take the place of the "Custom Variables or Columns" entries
        // skipped above.
        OAuthRequestBase gaCustomDimensionsRequest = new GoogleAnalyticsCustomDimensionsRequest(state.requestContext.getApplicationContextId(), "garequest", state.tokenState, state.accountId, state.webPropertyId, quotaUser(state.context, state.requestContext), new RequestSuccessBlock() {

            @Override
            public void invoke(RequestBase request, Object response) {
               
                 // itemsList is overwritten with the dimensions response; the metadata items are
                 // no longer needed, since columns already holds their results.
                 state.itemsList = (ArrayList) response;

                 for (int i = 0; i < state.itemsList.size(); i++) {

                    state.itemObject = (HashMap) state.itemsList.get(i);
                    String itemId = (String) state.itemObject.get("id");
                    if(!NativeStringUtility.startsWith(itemId, "ga:"))
                    {
                        itemId = "ga:" + itemId;
                    }

                    state.columnObject = new GoogleAnalyticsMetadataColumnObject(itemId);
                    // Custom dimensions get fixed attributes: PUBLIC status, STRING data type,
                    // DIMENSION type, the custom group, no description and not allowed in
                    // segments. Only the id and name come from the response.
                    state.columnObject.setStatus("PUBLIC");
                    state.columnObject.setUiName((String) state.itemObject.get("name"));
                    state.columnObject.setColumnDataType("STRING");
                    state.columnObject.setAllowedInSegements(false);
                    state.columnObject.setColumnType("DIMENSION");
                    state.columnObject.setGroup("Custom Variables or Columns");
                    state.columnObject.setDescription(null);

                    state.columns.add(state.columnObject);

                }
                
                //get the Custom Metrics
                OAuthRequestBase gaCustomMetricsRequest = new GoogleAnalyticsCustomMetricsRequest(state.requestContext.getApplicationContextId(), "garequest", state.tokenState, state.accountId, state.webPropertyId, quotaUser(state.context, state.requestContext), new RequestSuccessBlock() {

                @Override
                    public void invoke(RequestBase request, Object response) {

                        // Metrics are appended after the dimensions, so the final order is
                        // metadata columns, then custom dimensions, then custom metrics.
                        state.itemsList = (ArrayList) response;

                        for (int i = 0; i < state.itemsList.size(); i++) {

                            state.itemObject = (HashMap) state.itemsList.get(i);
                            String itemId = (String) state.itemObject.get("id");
                            if(!NativeStringUtility.startsWith(itemId, "ga:"))
                            {
                                itemId = "ga:" + itemId;
                            }

                            state.columnObject = new GoogleAnalyticsMetadataColumnObject(itemId);
                            state.columnObject.setStatus("PUBLIC");
                            state.columnObject.setUiName((String) state.itemObject.get("name"));
                            // Unlike dimensions, a custom metric keeps the data type given in the
                            // response's "type" field.
                            state.columnObject.setColumnDataType((String) state.itemObject.get("type"));
                            state.columnObject.setAllowedInSegements(false);
                            state.columnObject.setColumnType("METRIC");
                            state.columnObject.setGroup("Custom Variables or Columns");
                            state.columnObject.setDescription(null);

                            state.columns.add(state.columnObject);

                        }

                        // The caller's success block is called only here, once both custom
                        // requests have succeeded.
                        state.handler.invoke(state.columns);
                    }
                }, new RequestErrorBlock() {

                    @Override
                    public void invoke(RequestBase request, CloudError requestError) {
                       
                        CloudError error = requestError;
                        state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.ds.getId()));
                    }
                    
                });

                // reqKey is a separate field from key, so the metrics request's cancel block does
                // not depend on the dimensions key.
                state.reqKey = executeReq(gaCustomMetricsRequest);
                
                // The internal task is set again here, now cancelling the metrics request by
                // reqKey, once the dimensions request has finished.
                state.mainTask.setInternalTask(new TaskHandle(new DataLayerAsyncBlock() {
                    
                    public void invoke() {
                        cancelReq(state.reqKey);
                    }
                    
                }));

            }
        }, new RequestErrorBlock() {

            @Override
            public void invoke(RequestBase request, CloudError requestError) {
                       
                CloudError error = requestError;
                state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.ds.getId()));
            }
            
        });

        // The dimensions request starts before this method returns; the metrics request starts
        // only from its success callback.
        state.key = executeReq(gaCustomDimensionsRequest);

        // This internal task cancels the dimensions request by key; it is set again when the
        // metrics request starts.
        state.mainTask.setInternalTask(new TaskHandle(new DataLayerAsyncBlock() {
            
            public void invoke() {
                cancelReq(state.key);
            }
            
        }));        
        
        return state.mainTask;
        
    }
    
    /**
     * Holds what the goals callbacks need: the request key for cancelling, the data source for
     * tagging errors, and the caller's blocks.
     */
    class GoalsDictionaryState{
        
        public String key;
        public BaseDataSource ds;
        
        public DataLayerObjectSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    
    /**
     * Builds a map from goal id to goal name for the given account and property, reusing the token
     * that getColumns already obtained instead of fetching one. The literal "~all" is passed to
     * the goals request as it stands.
     */
    private TaskHandle getGoalsDictionary(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, MetadataItem metadataItem, TokenState tokenState, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final GoalsDictionaryState state = new GoalsDictionaryState();
        state.ds = ds;
        state.handler = handler;
        state.errorHandler = errorHandler;
        
        //Get account Id
        String accountId = getAccountId(metadataItem);                         

        //Get the profile Id           
        String webPropertyId = getProfileId(metadataItem);                         
        final TaskHandle mainTask = new TaskHandle();
        
       OAuthRequestBase gaRequest = new GoogleAnalyticsGoalsRequest(requestContext.getApplicationContextId(), "garequest", tokenState, accountId, webPropertyId, "~all", quotaUser(context, requestContext), new RequestSuccessBlock() {

            @Override
            public void invoke(RequestBase request, Object response) {

                HashMap goalsMap = new HashMap();
                ArrayList itemsList = (ArrayList) response;

                for (int i = 0; i < itemsList.size(); i++) {

                    HashMap itemObject = (HashMap) itemsList.get(i);
                    boolean isActive = JsonUtility.loadBool(itemObject, "active");

                    // Only active goals with both an id and a name enter the map, and a repeated
                    // id keeps the last name seen. For example, items {id "1", name "Signup",
                    // active true} and {id "2", active false} give {"1": "Signup"}.
                    if (isActive) {
                        String goalId = JsonUtility.loadString(itemObject, "id");
                        String goalName = JsonUtility.loadString(itemObject, "name");
                        if (goalId != null && goalName != null) {
                            goalsMap.put(goalId, goalName);
                        }
                    }
                }

                // An empty goal list yields an empty map, and the goal columns then keep their
                // plain XX-replaced names.
                state.handler.invoke(goalsMap);
            }
        }, new RequestErrorBlock() {

            @Override
            public void invoke(RequestBase request, CloudError requestError) {
                       
               CloudError error = requestError;
               state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.ds.getId()));
            }
            
        });
        
        state.key = executeReq(gaRequest);

        // mainTask here is a local rather than a state field; getColumns adds the returned handle
        // to its own mainTask.
        mainTask.addInternalTask(new TaskHandle(new DataLayerAsyncBlock() {
            
            public void invoke() {
                cancelReq(state.key);
            }
            
        }));
        
        return mainTask;
        
    }
    
    /**
     * Makes one numbered copy of a goal template column: every XX in the id, description and UI
     * name becomes the index, and the goal name is prefixed when goalsMap has that index string.
     * For example, ga:goalXXCompletions named "Goal XX Completions", at index 3 with {"3":
     * "Signup"}, gives ga:goal3Completions named "Signup - Goal 3 Completions".
     */
    private GoogleAnalyticsMetadataColumnObject createMultipleColumnInstance(GoogleAnalyticsMetadataColumnObject column, int index, HashMap goalsMap)
    {
        String indexStr = NativeDataLayerUtility.intToString(index);
        GoogleAnalyticsMetadataColumnObject newColumn = new GoogleAnalyticsMetadataColumnObject(NativeStringUtility.replace(column.getIdName(), "XX", indexStr));
        // copyFrom brings across the template's other attributes; description and UI name are
        // reset right after with XX replaced.
        newColumn.copyFrom(column);
        newColumn.setDescription(NativeStringUtility.replace(column.getDescription(), "XX", indexStr));
        newColumn.setUiName(NativeStringUtility.replace(column.getUiName(), "XX", indexStr));
        
        String goalName = (goalsMap.containsKey(indexStr)) ? (String) goalsMap.get(indexStr) : null;
        if(goalName != null)
        {
            newColumn.setUiName(goalName + " - " + newColumn.getUiName());
            // When there is a goal name, a column with no description gets the prefixed UI name as
            // its description. Otherwise the prefixed UI name is joined in front of the replaced
            // description, as in "Signup - Goal 3 Completions - <description>".
            if(newColumn.getDescription() == null)
            {
                newColumn.setDescription(newColumn.getUiName());
            }else{
                newColumn.setDescription(newColumn.getUiName() + " - " + newColumn.getDescription());
            }
        }        
        return newColumn;
                
    }

    /**
     * Same shape as AccountsState, plus the data source used to tag errors.
     */
    class SegmentsState {
        public TaskHandle mainTask;
        public String key;
        public IDataLayerContext context;
        public IDataLayerRequestContext requestContext;
        public BaseDataSource ds;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /*Returns a list of segments available to the user.*/
    @Override
    protected TaskHandle getSegments(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, MetadataItem metadataItem, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
            
        // Lists the segments visible to the token; no account or property id is needed, and
        // metadataItem is not read.
        final SegmentsState state = new SegmentsState();
        
        state.context = context;
        state.requestContext = requestContext;
        state.ds = ds;
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.mainTask = new TaskHandle();
        
        WebBasedProvidersUtility.getTokenState(state.context, state.requestContext, state.ds, "Google Analytics", new DataLayerObjectSuccessBlock() {

            @Override
            public void invoke(Object tokenStateObject) {

                TokenState tokenState = (TokenState) tokenStateObject;
                OAuthRequestBase gaRequest = new GoogleAnalyticsSegmentsRequest(state.requestContext.getApplicationContextId(), "garequest", tokenState, quotaUser(state.context, state.requestContext), new RequestSuccessBlock() {

                    @Override
                    public void invoke(RequestBase request, Object response) {
                      
                        ArrayList segments = new ArrayList();
                        // As with the columns request, the response is the item list itself, not
                        // an object wrapping it.
                        ArrayList itemsList = (ArrayList) response;

                        for (int i = 0; i < itemsList.size(); i++) {
                            HashMap itemObject = (HashMap) itemsList.get(i);
                            String itemId = (String) itemObject.get("id");                   
                            
                            // The segment object is keyed by the item's id, while its separate
                            // segmentId, name, selfLink, definition and type are copied as given;
                            // absent fields become null.
                            GoogleAnalyticsMetadataSegmentObject segmentObject = new GoogleAnalyticsMetadataSegmentObject(itemId);
                            segmentObject.setUiName((String) itemObject.get("name"));
                            segmentObject.setSelfLink((String) itemObject.get("selfLink"));
                            segmentObject.setSegmentId((String) itemObject.get("segmentId"));
                            segmentObject.setDefinition((String) itemObject.get("definition"));
                            segmentObject.setSegmentType((String) itemObject.get("type"));                            
                          
                            segments.add(segmentObject);
                        }

                        state.handler.invoke(segments);
                    }
                }, new RequestErrorBlock() {

                    @Override
                    public void invoke(RequestBase request, CloudError requestError) {
                        
                        CloudError error = requestError;
                        state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.ds.getId()));
                    }
                    
                });

                state.key = executeReq(gaRequest);
                
                state.mainTask.setInternalTask(new TaskHandle(new DataLayerAsyncBlock() {
                    
                    public void invoke() {
                        cancelReq(state.key);
                    }
                    
                }));
            }
            
        }, state.errorHandler);
        
        return state.mainTask;
                
    }
    
    /**
     * Always returns null, so every request in this class is built with a null quota user; the
     * context arguments are not read.
     */
    public static String quotaUser(IDataLayerContext context, IDataLayerRequestContext requestContext)
    {
        String quotaUser = null;
        
        return quotaUser;
    }
    
}

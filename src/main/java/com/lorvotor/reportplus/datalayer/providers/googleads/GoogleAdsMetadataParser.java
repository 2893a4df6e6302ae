/*
 * Builds a table schema for one Google Ads resource by querying Google Ads field metadata through
 * GoogleAdsMetadataSearchRequest and keeping the results in a shared in-memory cache. getMetadata
 * first gets the catalog of selectable metrics and segments, which is cached under one fixed key.
 * It then asks the API for the resource's metrics, segments and attribute resources, fetches the
 * attribute fields of the resource and of each attribute resource one after another, and turns
 * attributes, metrics and segments into TableSchemaColumn entries. Every asynchronous step keeps
 * its inputs in a small state object that its anonymous callbacks can read, and ends by calling a
 * success block or an error block. Column labels are built from field names by splitting on dots
 * and underscores and capitalizing the words.
 */
package com.lorvotor.reportplus.datalayer.providers.googleads;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.IRequest;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestCacheSettings;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationBlock;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationCompletionBlock;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.CacheUtility;
import com.lorvotor.reportplus.datalayer.engine.IObjectCacheStorage;
import com.lorvotor.reportplus.datalayer.engine.InMemoryCacheStorage;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Instances declare no fields of their own; the state they share is the static cache and the
 * static display-name map, and each call keeps its working values in a fresh state object.
 */
public class GoogleAdsMetadataParser
{
    /**
     * Static, so every parser instance reads and writes the same entries: per-resource schemas
     * under keys such as googleads_metadata_campaign, and the metrics and segments catalog under
     * googleads_metrics_segments.
     */
    private static IObjectCacheStorage _cache = new InMemoryCacheStorage("GoogleAds Metadata");

    /**
     * Holds getMetadata's arguments and intermediate values in one object behind a final local,
     * because the anonymous callbacks can only read final captured locals; block is filled in when
     * the cache runs the fetch operation, and cachedMetadata when the cache hands back a value.
     */
    class GetMetadataState
    {
        /**
         * Handle returned to the caller; the handles of the nested fetches are attached to it with
         * addInternalTask.
         */
        public TaskHandle mainTask;
        public IDataLayerContext context;
        public RequestCacheSettings cacheSettings;
        public String resourceName;
        public String dsId;
        public TokenState token;
        public ObjectBlock successHandler;
        public DataLayerErrorBlock errorHandler;
        /**
         * Completion block supplied by the cache; the fetch chain reports to it with true and the
         * schema, or false and the error.
         */
        public TEUniqueOperationCompletionBlock block;
        /**
         * Set when the cache delivers a value, then read by the executor block that calls
         * successHandler.
         */
        public Object cachedMetadata;
    }
    /**
     * Delivers a schema list (an ArrayList of TableSchemaColumn) for resourceName to
     * successHandler, or a ReportPlusError to errorHandler. The value is looked up through
     * CacheUtility under a key built from resourceName; the operation block that produces it runs
     * getMetricsAndSegments and then getResourceMetadataFromServer, and the schema from the latter
     * is what reaches the cache. The handle is returned straight away, before any request
     * completes.
     */
    public TaskHandle getMetadata(IDataLayerContext context, RequestCacheSettings cacheSettings,
            String resourceName,
            String dsId,
            TokenState token,
            ObjectBlock successHandler,
            DataLayerErrorBlock errorHandler) 
    {
        // A new state per call, so separate getMetadata calls never share callbacks or results.
        final GetMetadataState state = new GetMetadataState();
        state.context = context;
        state.cacheSettings = cacheSettings;
        state.resourceName = resourceName;
        state.dsId = dsId;
        state.token = token;
        state.successHandler = successHandler;
        state.errorHandler = errorHandler;
        // Created without a cancel block; it serves as the parent for the handles of the nested
        // fetches.
        state.mainTask = new TaskHandle();

        // Example: resourceName campaign gives the key googleads_metadata_campaign; dsId and the
        // token are not part of the key, so the entry depends on the resource name alone.
        String key = "googleads_metadata_" + state.resourceName;

        // Gives the cache an operation block that builds the value and a handler for the value the
        // cache yields; errorHandler is passed as the cache's own error path.
        CacheUtility.getInstance().getCachedObject(_cache,
                                                    state.context.getTaskExecutor(),
                                                    state.cacheSettings,
                                                    key,
                                                    new TEUniqueOperationBlock ()
                                                    {
                                                        @Override
                                                        public void invoke(TEUniqueOperationCompletionBlock block)
                                                        {
                                                            // Saved before any request starts, so the success
                                                            // and error callbacks below can complete the cache
                                                            // operation.
                                                            state.block = block;
                                                            // Step one gets the metrics and segments catalog,
                                                            // which is cached as well; the resource step needs
                                                            // it to turn metric and segment names into fields.
                                                            state.mainTask.addInternalTask(getMetricsAndSegments(state.context,
                                                                                                                 state.cacheSettings,
                                                                                                                 state.dsId,
                                                                                                                 state.token,
                                                                                                                 new DataLayerObjectSuccessBlock ()
                                                                                                                 {
                                                                                                                     public void invoke(Object metadata)
                                                                                                                     {
                                                                                                                         // Step two runs only after the catalog arrives; the
                                                                                                                         // object passed in is the GoogleAdsMetadata produced
                                                                                                                         // by getMetricsAndSegments, which explains the cast.
                                                                                                                         state.mainTask.addInternalTask(getResourceMetadataFromServer(state.context,
                                                                                                                                                                                      state.resourceName,
                                                                                                                                                                                      (GoogleAdsMetadata)metadata,
                                                                                                                                                                                      state.dsId,
                                                                                                                                                                                      state.token,
                                                                                                                                                                                      new DataLayerObjectSuccessBlock()
                                                                                                                                                                                      {
                                                                                                                                                                                          @Override
                                                                                                                                                                                          public void invoke(Object resourceMetadata)
                                                                                                                                                                                          {
                                                                                                                                                                                              // true marks success, and the schema list becomes
                                                                                                                                                                                              // the cache value for this key.
                                                                                                                                                                                              state.block.invoke(true, resourceMetadata);
                                                                                                                                                                                          }
                                                                                                                                                                                      },
                                                                                                                                                                                      new DataLayerErrorBlock()
                                                                                                                                                                                      {
                                                                                                                                                                                          @Override
                                                                                                                                                                                          public void invoke(ReportPlusError e)
                                                                                                                                                                                          {
                                                                                                                                                                                              // false with the error reports the failure to the
                                                                                                                                                                                              // cache in place of a value.
                                                                                                                                                                                              state.block.invoke(false, e);
                                                                                                                                                                                          }
                                                                                                                                                                                      }));
                                                                                                                     }
                                                                                                                 },
                                                                                                                 new DataLayerErrorBlock()
                                                                                                                 {
                                                                                                                     @Override
                                                                                                                     public void invoke(ReportPlusError e)
                                                                                                                     {
                                                                                                                         // A catalog failure ends the operation the same way,
                                                                                                                         // so the resource request is never sent.
                                                                                                                         state.block.invoke(false, e);
                                                                                                                     }
                                                                                                                 }));
                                                        }
                                                    },
                                                    new ObjectBlock()
                                                    {
                                                        @Override
                                                        public void invoke(Object cachedMetadata)
                                                        {
                                                            // Stored on the state so the async block below can
                                                            // read it after this handler has returned.
                                                            state.cachedMetadata = cachedMetadata;
                                                            // The caller's successHandler runs through the task
                                                            // executor rather than inside the cache callback,
                                                            // with errorHandler given as the executor's error
                                                            // path.
                                                            state.context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
                                                            {
                                                                public void invoke()
                                                                {
                                                                    state.successHandler.invoke(state.cachedMetadata);
                                                                }
                                                            }, state.errorHandler);
                                                        }
                                                    },
                                                    state.errorHandler);


        // Returned at once; the fetches and callbacks finish later.
        return state.mainTask;
    }



    /**
     * Same pattern as GetMetadataState for the catalog lookup; cacheSettings is passed straight
     * through and not stored.
     */
    class GetMetricsAndSegmentsState
    {
        public TaskHandle mainTask;
        public IDataLayerContext context;
        public String dsId;
        public TokenState token;
        public DataLayerObjectSuccessBlock successHandler;
        public DataLayerErrorBlock errorHandler;
        public TEUniqueOperationCompletionBlock block;
        public Object cachedMetadata;
    }
    /**
     * Delivers to successHandler a GoogleAdsMetadata with the selectable metric and segment
     * fields. It goes through CacheUtility under a fixed key, and its operation block fetches the
     * catalog with getMetricsAndSegmentsFromServer. Within this class it is called only from
     * getMetadata's operation block.
     */
    private TaskHandle getMetricsAndSegments(IDataLayerContext context,
                                             RequestCacheSettings cacheSettings,
                                             String dsId,
                                             TokenState token,
                                             DataLayerObjectSuccessBlock successHandler,
                                             DataLayerErrorBlock errorHandler)
    {
        final GetMetricsAndSegmentsState state = new GetMetricsAndSegmentsState();
        state.context = context;
        state.dsId = dsId;
        state.token = token;
        state.successHandler = successHandler;
        state.errorHandler = errorHandler;
        state.mainTask = new TaskHandle();

        // Fixed key, so the catalog is a single entry in the static cache whatever the resource,
        // dsId or token.
        String key = "googleads_metrics_segments";

        CacheUtility.getInstance().getCachedObject(_cache,
                                                   state.context.getTaskExecutor(),
                                                   cacheSettings,
                                                   key,
                                                   new TEUniqueOperationBlock()
                                                   {
                                                       @Override
                                                       public void invoke(TEUniqueOperationCompletionBlock block)
                                                       {
                                                           // Kept for the server callbacks, which complete the
                                                           // cache operation.
                                                           state.block = block;
                                                           state.mainTask.addInternalTask(getMetricsAndSegmentsFromServer(state.context,
                                                                                                                          state.dsId,
                                                                                                                          state.token,
                                                                                                                          new DataLayerObjectSuccessBlock()
                                                                                                                          {
                                                                                                                              @Override
                                                                                                                              public void invoke(Object metadata)
                                                                                                                              {
                                                                                                                                  // The GoogleAdsMetadata built from the server
                                                                                                                                  // response becomes the cached value.
                                                                                                                                  state.block.invoke(true, metadata);
                                                                                                                              }
                                                                                                                          },
                                                                                                                          new DataLayerErrorBlock()
                                                                                                                          {
                                                                                                                              @Override
                                                                                                                              public void invoke(ReportPlusError e)
                                                                                                                              {
                                                                                                                                  // A server failure is reported to the cache as false
                                                                                                                                  // plus the ReportPlusError.
                                                                                                                                  state.block.invoke(false, e);
                                                                                                                              }
                                                                                                                          }));
                                                       }
                                                   },
                                                   new ObjectBlock()
                                                   {
                                                       @Override
                                                       public void invoke(Object cachedMetadata)
                                                       {
                                                           // The cached object is forwarded to successHandler
                                                           // through the task executor, the same way
                                                           // getMetadata forwards its result.
                                                           state.cachedMetadata = cachedMetadata;
                                                           state.context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
                                                           {
                                                               public void invoke()
                                                               {
                                                                   state.successHandler.invoke(state.cachedMetadata);
                                                               }
                                                           }, state.errorHandler);
                                                       }
                                                   },
                                                   state.errorHandler);


        return state.mainTask;
    }

  

    /**
     * Keeps the search request so the cancel block of the returned handle can reach it, and the
     * raw response so the parsing block can read it later.
     */
    class GetMetricsAndSegmentsFromServerState
    {
        public GoogleAdsMetadataSearchRequest request;
        public IDataLayerContext context;
        public String dsId;
        public DataLayerObjectSuccessBlock successHandler;
        public DataLayerErrorBlock errorHandler;
        public Object response;
    }
    /**
     * Sends one metadata search for every selectable field in the METRIC and SEGMENT categories
     * and sorts the rows into a new GoogleAdsMetadata: rows whose category is METRIC go through
     * addMetric and all others through addSegment. Parsing and the call to successHandler run on
     * the task executor; a request failure becomes a ReportPlusError tagged with dsId. The
     * returned handle cancels the request.
     */
    private TaskHandle getMetricsAndSegmentsFromServer(IDataLayerContext context,
                                             String dsId,
                                             TokenState token,
                                             DataLayerObjectSuccessBlock successHandler,
                                             DataLayerErrorBlock errorHandler)
    {
        // No TaskHandle is kept in this state; the handle returned at the end is built around the
        // request instead.
        final GetMetricsAndSegmentsFromServerState state = new GetMetricsAndSegmentsFromServerState();
        state.context = context;
        state.dsId = dsId;
        state.successHandler = successHandler;
        state.errorHandler = errorHandler;

        // Selects the columns that parseField and the category test read; the selectable filter
        // limits the catalog to fields marked selectable.
        String searchQuery = "SELECT category, name, data_type, filterable, sortable, is_repeated "
                + "WHERE category IN ('METRIC', 'SEGMENT') "
                + "AND selectable = true";
        // The request is built with both callbacks before execute is called, so state.request is
        // set by the time the cancel handle below is created.
        state.request = new GoogleAdsMetadataSearchRequest(token,
                                                           searchQuery,
                                                           new RequestSuccessBlock ()
                                                           {
                                                               public void invoke(RequestBase r, Object response)
                                                               {
                                                                   // The response is stored so the executor block,
                                                                   // which runs later, can parse it.
                                                                   state.response = response;
                                                                   state.context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
                                                                   {
                                                                       public void invoke()
                                                                       {
                                                                           GoogleAdsMetadata metadata = new GoogleAdsMetadata();

                                                                           // The response is read as a JSON object whose
                                                                           // results key holds a list of maps, one map per
                                                                           // field.
                                                                           CPJSONObject json = (CPJSONObject)state.response;
                                                                           ArrayList result = json.resolveListForKey("results");
                                                                           // An empty results list yields a GoogleAdsMetadata
                                                                           // with no metrics or segments, and that empty
                                                                           // catalog is still passed to successHandler.
                                                                           for(int i = 0; i < result.size(); i++)
                                                                           {
                                                                               HashMap jsonField = (HashMap)result.get(i);
                                                                               GoogleAdsField field = parseField(jsonField);
                                                                               // Only the exact string METRIC goes to metrics;
                                                                               // because the query asks for METRIC and SEGMENT
                                                                               // only, every other row is taken as a segment.
                                                                               if(((String)jsonField.get("category")).equals("METRIC"))
                                                                               {
                                                                                   metadata.addMetric(field);
                                                                               }
                                                                               else
                                                                               {
                                                                                   metadata.addSegment(field);
                                                                               }
                                                                           }

                                                                           // return the metadata instance:
                                                                           state.successHandler.invoke(metadata);
                                                                       }
                                                                   }, state.errorHandler);
                                                               }
                                                           },
                                                           new RequestErrorBlock()
                                                           {
                                                               public void invoke(RequestBase r, CloudError error)
                                                               {
                                                                   // createReportPlusError turns the CloudError into
                                                                   // the data layer's error type, tagged with the data
                                                                   // source id.
                                                                   state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.dsId));
                                                               }
                                                           });
        // execute sends the request; the success or error block runs when it completes.
        state.request.execute();

        // The handle's block cancels this request when it is invoked.
        return new TaskHandle(new DataLayerAsyncBlock ()
                              {
                                  public void invoke()
                                  {
                                      state.request.cancel();
                                  }
                              });
    }



    /**
     * Besides the inputs, holds the metric and segment fields matched for the resource, and the
     * list that collects attribute fields from every resource; mainTask is created first so that
     * its cancel block can find the request.
     */
    class GetResourceMetadataFromServerState
    {
        public IRequest request;
        public TaskHandle mainTask;
        public ArrayList metricsFields;
        public ArrayList segmentsFields;
        public ArrayList fields;
        
        public IDataLayerContext context;
        public String resourceName;
        public GoogleAdsMetadata metadata;
        public String dsId;
        public TokenState token;
        public DataLayerObjectSuccessBlock successHandler;
        public DataLayerErrorBlock errorHandler;
        public Object response;
    }
    /**
     * Builds the schema for one resource in three stages. A metadata search reads the resource's
     * metrics, segments and attribute resources. Those names are then matched against the catalog
     * in metadata. Finally the attribute fields of the resource and of each attribute resource are
     * fetched one after another. The columns come out in that order: attributes first, then
     * metrics, then segments.
     */
    private TaskHandle getResourceMetadataFromServer(IDataLayerContext context,
                                                     String resourceName,
                                                     GoogleAdsMetadata metadata,
                                                     String dsId,
                                                     TokenState token,
                                                     DataLayerObjectSuccessBlock successHandler,
                                                     DataLayerErrorBlock errorHandler)
    {
        // Fresh state per call; the callbacks below read and fill only this object.
        final GetResourceMetadataFromServerState state = new GetResourceMetadataFromServerState();
        state.context = context;
        state.resourceName = resourceName;
        state.metadata = metadata;
        state.dsId = dsId;
        state.token = token;
        state.successHandler = successHandler;
        state.errorHandler = errorHandler;
        // Starts as null; the cancel block checks for null, so cancelling before the request is
        // assigned does nothing.
        state.request = null;
        // Unlike the other fetchers, this one returns mainTask rather than a handle around its own
        // request, because the attribute fetches it starts later are attached to this same handle.
        state.mainTask = new TaskHandle(new DataLayerAsyncBlock ()
                                        {
                                            public void invoke()
                                            {
                                                if(state.request != null)
                                                {
                                                    state.request.cancel();
                                                }
                                            }
                                        });

        

        // Example: resourceName campaign gives SELECT attribute_resources, metrics, segments WHERE
        // name = 'campaign'.
        String searchQuery = "SELECT attribute_resources, metrics, segments WHERE name = '" + state.resourceName + "'";
        state.request = new GoogleAdsMetadataSearchRequest(state.token,
                                                           searchQuery,
                                                           new RequestSuccessBlock ()
                                                           {
                                                               public void invoke(RequestBase r, Object response)
                                                               {
                                                                   state.response = response;
                                                                   state.context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
                                                                   {
                                                                       public void invoke()
                                                                       {
                                                                           CPJSONObject json = (CPJSONObject)state.response;
                                                                           ArrayList results = json.resolveListForKey("results");
                                                                           // Only the first result row is read, since the query
                                                                           // asks for one resource name.
                                                                           HashMap jsonResource = (HashMap)results.get(0);
                                                                           // A fresh list for each response; a name that has no
                                                                           // match in the catalog is skipped and does not cause
                                                                           // a failure.
                                                                           state.metricsFields = new ArrayList();
                                                                           // parse metrics:
                                                                           if(jsonResource.containsKey("metrics"))
                                                                           {
                                                                               ArrayList metrics = (ArrayList)jsonResource.get("metrics");
                                                                               for(int i=0; i<metrics.size(); i++)
                                                                               {
                                                                                   String name = (String)metrics.get(i);
                                                                                   // getMetric searches the catalog delivered by
                                                                                   // getMetricsAndSegments; a null result leaves the
                                                                                   // name out of the schema.
                                                                                   GoogleAdsField metric = state.metadata.getMetric(name);
                                                                                   if(metric != null)
                                                                                   {
                                                                                       state.metricsFields.add(metric);
                                                                                   }
                                                                               }
                                                                           }

                                                                           // Segments are matched the same way, against the
                                                                           // catalog's segment side.
                                                                           state.segmentsFields = new ArrayList();
                                                                           // parse segments:
                                                                           if(jsonResource.containsKey("segments"))
                                                                           {
                                                                               ArrayList segments = (ArrayList) jsonResource.get("segments");
                                                                               for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++)
                                                                               {
                                                                                   String segmentName = (String) segments.get(segmentIndex);
                                                                                   GoogleAdsField segment = state.metadata.getSegment(segmentName);
                                                                                   if (segment != null)
                                                                                   {
                                                                                       state.segmentsFields.add(segment);
                                                                                   }
                                                                               }
                                                                           }

                                                                           // The resource itself comes first, so its own
                                                                           // attributes lead the column list; for example,
                                                                           // campaign with attribute resources customer and
                                                                           // bidding_strategy gives the list campaign,
                                                                           // customer, bidding_strategy.
                                                                           ArrayList resourcesNames = new ArrayList();
                                                                           resourcesNames.add(state.resourceName);
                                                                           // The response key is the camel-case
                                                                           // attributeResources; when it is absent, only the
                                                                           // resource's own attributes are fetched.
                                                                           if(jsonResource.containsKey("attributeResources"))
                                                                           {
                                                                               resourcesNames.addAll((ArrayList)jsonResource.get("attributeResources"));
                                                                           }

                                                                           // parse attributes:
                                                                           state.fields = new ArrayList();
                                                                           // Starts the sequential attribute walk at position
                                                                           // 0; every attribute field found is appended to
                                                                           // state.fields.
                                                                           state.mainTask.addInternalTask(getResourcesAttributesMetadataFromServer(state.context,
                                                                                                                                                  resourcesNames,
                                                                                                                                                  0,
                                                                                                                                                  state.fields,
                                                                                                                                                  state.dsId,
                                                                                                                                                  state.token,
                                                                                                                                                  new DataLayerSuccessBlock ()
                                                                                                                                                  {
                                                                                                                                                      public void invoke()
                                                                                                                                                      {
                                                                                                                                                          // Runs only after every resource in the list has
                                                                                                                                                          // been queried, so metrics and then segments follow
                                                                                                                                                          // all attribute fields, and createSchema converts
                                                                                                                                                          // the combined list in that order.
                                                                                                                                                          state.fields.addAll(state.metricsFields);
                                                                                                                                                          state.fields.addAll(state.segmentsFields);
                                                                                                                                                          ArrayList<TableSchemaColumn> schema = createSchema(state.fields);
                                                                                                                                                          // The finished schema goes to the caller; in
                                                                                                                                                          // getMetadata this is the value completed into the
                                                                                                                                                          // cache.
                                                                                                                                                          state.successHandler.invoke(schema);
                                                                                                                                                      }
                                                                                                                                                  },
                                                                                                                                                  state.errorHandler));
                                                                       }
                                                                   }, state.errorHandler);
                                                               }
                                                           },
                                                           new RequestErrorBlock()
                                                           {
                                                               public void invoke(RequestBase r, CloudError error)
                                                               {
                                                                   // Same conversion as the other fetchers: the
                                                                   // CloudError becomes a ReportPlusError tagged with
                                                                   // dsId.
                                                                   state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.dsId));
                                                               }
                                                           });
        // Sent after mainTask exists, so a cancel issued after this point reaches the request.
        state.request.execute();

        return state.mainTask;
    }
    

    /**
     * pos is the index into resourcesNames of the resource this call handles; fields is one list
     * shared by the whole walk.
     */
    class GetResourcesAttributesMetadataFromServerState
    {
        public TaskHandle mainTask;
        public IDataLayerContext context;
        public ArrayList resourcesNames;
        public int pos;
        public ArrayList fields;
        public String dsId;
        public TokenState token;
        public DataLayerSuccessBlock successHandler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Queries the attributes of the resource at pos, then calls itself with pos plus one from that
     * request's success block, so resources are fetched strictly one after another. When pos
     * reaches the list size, successHandler runs and the recursion stops. Example: three names
     * give calls with pos 0, 1 and 2, each sending one request, then a call with pos 3 that only
     * invokes successHandler. An error at any position goes to errorHandler, and the remaining
     * names are not fetched.
     */
    private TaskHandle getResourcesAttributesMetadataFromServer(IDataLayerContext context,
                                                     ArrayList resourcesNames,
                                                     int pos,
                                                     ArrayList fields,
                                                     String dsId,
                                                     TokenState token,
                                                     DataLayerSuccessBlock successHandler,
                                                     DataLayerErrorBlock errorHandler)
    {
        final GetResourcesAttributesMetadataFromServerState state = new GetResourcesAttributesMetadataFromServerState();
        state.context = context;
        state.resourcesNames = resourcesNames;
        state.pos = pos;
        state.fields = fields;
        state.dsId = dsId;
        state.token = token;
        state.successHandler = successHandler;
        state.errorHandler = errorHandler;
        state.mainTask = new TaskHandle();

        // A pos equal to or past the size ends the walk, and an empty list ends it at once without
        // any request.
        if(state.pos < state.resourcesNames.size())
        {
            String resourceName = (String)state.resourcesNames.get(state.pos);
            state.mainTask.addInternalTask(getResourceAttributesMetadataFromServer(state.context,
                                                                                   resourceName,
                                                                                   state.fields,
                                                                                   state.dsId,
                                                                                   state.token,
                                                                                   new DataLayerSuccessBlock()
                                                                                   {
                                                                                       @Override
                                                                                       public void invoke()
                                                                                       {
                                                                                           // Each recursive call's handle is attached to this
                                                                                           // call's mainTask, so the handles nest one level per
                                                                                           // resource.
                                                                                           state.mainTask.addInternalTask(getResourcesAttributesMetadataFromServer(state.context,
                                                                                                                                                                   state.resourcesNames,
                                                                                                                                                                   state.pos + 1,
                                                                                                                                                                   state.fields,
                                                                                                                                                                   state.dsId,
                                                                                                                                                                   state.token,
                                                                                                                                                                   state.successHandler,
                                                                                                                                                                   state.errorHandler));
                                                                                       }
                                                                                   },
                                                                                   state.errorHandler));
        }
        else
        {
            // Called synchronously, before this method returns, when the walk ends.
            state.successHandler.invoke();
        }

        return state.mainTask;
    }

    /**
     * Shares the fields list with the walk; the parsed attribute fields are appended to it in
     * response order.
     */
    class GetResourceAttributesMetadataFromServerState
    {
        public GoogleAdsMetadataSearchRequest request;
        public IDataLayerContext context;
        public ArrayList fields;
        public String dsId;
        public DataLayerSuccessBlock successHandler;
        public DataLayerErrorBlock errorHandler;
        public Object response;
    }
    /**
     * Sends one search for selectable ATTRIBUTE fields whose names begin with the resource name
     * followed by a dot. Each row is parsed with parseField and appended to fields, and then
     * successHandler is called from the executor. The returned handle cancels the request.
     */
    private TaskHandle getResourceAttributesMetadataFromServer(IDataLayerContext context,
                                                     String resourceName,
                                                     ArrayList fields,
                                                     String dsId,
                                                     TokenState token,
                                                     DataLayerSuccessBlock successHandler,
                                                     DataLayerErrorBlock errorHandler)
    {
        final GetResourceAttributesMetadataFromServerState state = new GetResourceAttributesMetadataFromServerState();
        state.context = context;
        state.fields = fields;
        state.dsId = dsId;
        state.successHandler = successHandler;
        state.errorHandler = errorHandler;

        StringBuilder searchQuery = new StringBuilder();
        // example  name: campaign.targeting_setting.target_restrictions
        // example  data_type: MESSAGE
        searchQuery.append("SELECT name, data_type, filterable, sortable, is_repeated");
        searchQuery.append(" WHERE category = 'ATTRIBUTE'");
        searchQuery.append(" AND selectable = true");
        // Example: resourceName customer gives AND name LIKE 'customer.%', which matches names of
        // the form customer.something.
        searchQuery.append(" AND name LIKE '").append(resourceName).append(".%'");
        state.request = new GoogleAdsMetadataSearchRequest(token,
                                                           NativeStringUtility.getStringFromBuilder(searchQuery),
                                                           new RequestSuccessBlock ()
                                                           {
                                                               public void invoke(RequestBase r, Object response)
                                                               {
                                                                   state.response = response;
                                                                   state.context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
                                                                   {
                                                                       public void invoke()
                                                                       {
                                                                           CPJSONObject json = (CPJSONObject)state.response;
                                                                           ArrayList result = json.resolveListForKey("results");
                                                                           // Rows are appended without a duplicate check; an
                                                                           // empty list adds nothing but still reports success.
                                                                           for(int i = 0; i < result.size(); i++)
                                                                           {
                                                                               GoogleAdsField field = parseField((HashMap)result.get(i));
                                                                               state.fields.add(field);
                                                                           }

                                                                           // Reached after all rows are appended; this call is
                                                                           // what moves the walk on to the next resource.
                                                                           state.successHandler.invoke();
                                                                       }
                                                                   }, state.errorHandler);
                                                               }
                                                           },
                                                           new RequestErrorBlock()
                                                           {
                                                               public void invoke(RequestBase r, CloudError error)
                                                               {
                                                                   state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.dsId));
                                                               }
                                                           });
        state.request.execute();

        return new TaskHandle(new DataLayerAsyncBlock ()
                              {
                                  public void invoke()
                                  {
                                      state.request.cancel();
                                  }
                              });
    }

    /**
     * Builds a GoogleAdsField from one result map, reading the camel-case keys resourceName, name,
     * dataType, filterable, sortable and isRepeated; the display name and the parent resource
     * display name are both derived from name. HashMap.get returns null for an absent key, and the
     * casts pass that null through.
     */
    private GoogleAdsField parseField(HashMap json)
    {
        return new GoogleAdsField((String)json.get("resourceName"),
                                  (String)json.get("name"),
                                  (String)json.get("dataType"),
                                  (Boolean)json.get("filterable"),
                                  (Boolean)json.get("sortable"),
                                  (Boolean)json.get("isRepeated"),
                                  buildFieldDisplayName((String)json.get("name")),
                                  buildParentResourceDisplayName((String)json.get("name")));
    }
    /**
     * Turns each GoogleAdsField into a TableSchemaColumn, keeping the list order. The name is the
     * API field name, the label is the built display name and the type comes from the data type
     * mapping; a new property dictionary records the raw data type, the parent resource display
     * name and whether the field repeats. Because of the cast, the list must hold only
     * GoogleAdsField objects.
     */
    private ArrayList<TableSchemaColumn> createSchema(ArrayList fields)
    {
        ArrayList<TableSchemaColumn> schema = new ArrayList<>();
        for(int i=0; i<fields.size(); i++)
        {
            GoogleAdsField field = (GoogleAdsField)fields.get(i);
            TableSchemaColumn schemaColumn = new TableSchemaColumn();
            schemaColumn.setName(field.getName());
            schemaColumn.setLabel(field.getDisplayName());
            schemaColumn.setType(mapGoogleAdsDataTypeToDashboardDataType(field.getDataType()));
            schemaColumn.setProperties(new NativeTypedDictionary());
            // The raw type string is kept alongside the coarser dashboard type, since several API
            // types collapse into one dashboard type.
            schemaColumn.getProperties().setObjectValue(GoogleAdsField.dataTypeProperty, field.getDataType());
            schemaColumn.getProperties().setObjectValue(GoogleAdsField.parentResourceDisplayNameProperty,
                                                        field.getParentResourceDisplayName());
            // isRepeated is stored under the IsArray property, so a repeated field is marked as
            // array-valued in the column properties.
            schemaColumn.getProperties().setBoolValue(GoogleAdsField.dataType_IsArray, field.getIsRepeated());
            schema.add(schemaColumn);
        }
        return schema;
    }
    /**
     * Collapses the API data type names into three dashboard types. Text-like types and any
     * unrecognised type become STRING1; BOOLEAN and the integer and floating-point types become
     * NUMBER; only DATE becomes DATE. Example: INT64 gives NUMBER and MESSAGE gives STRING1.
     */
    private DashboardDataType mapGoogleAdsDataTypeToDashboardDataType(String type)
    {
        if(type.equals(GoogleAdsField.dataType_ENUM)  ||
           type.equals(GoogleAdsField.dataType_STRING) ||
           type.equals(GoogleAdsField.dataType_RESOURCE_NAME) ||
           type.equals(GoogleAdsField.dataType_MESSAGE))
        {
            return DashboardDataType.STRING1;
        }
        else if(type.equals(GoogleAdsField.dataType_BOOLEAN) ||
                type.equals(GoogleAdsField.dataType_INT32) ||
                type.equals(GoogleAdsField.dataType_INT64) ||
                type.equals(GoogleAdsField.dataType_UINT64) ||
                type.equals(GoogleAdsField.dataType_FLOAT) ||
                type.equals(GoogleAdsField.dataType_DOUBLE))
        {
            // BOOLEAN is grouped with the numeric types, so boolean fields are typed as numbers in
            // the schema.
            return DashboardDataType.NUMBER;
        }
        else if(type.equals(GoogleAdsField.dataType_DATE))
        {
            return DashboardDataType.DATE;
        }

        // Fallback for every type string not listed above.
        return DashboardDataType.STRING1;
    }

    /**
     * Built once when the class initialises; both instance and static helpers read it.
     */
    private static HashMap _displayNameMap = createDisplayNameMap();
    /**
     * Holds two kinds of keys: full field names, matched by buildFieldDisplayName before any
     * splitting, and single lowercase words, matched by capitalizeWord against each
     * underscore-separated part.
     */
    private static HashMap createDisplayNameMap()
    {
        HashMap map = new HashMap();
        // A full-name entry replaces the whole label, so these fields get the given text instead
        // of the split-and-capitalize result.
        map.put("metrics.active_view_measurable_cost_micros", "Active View Measurable Cost");
        map.put("metrics.cost_micros", "Cost");
        // Word entries keep these abbreviations in upper case wherever they appear as a separate
        // word in a name.
        map.put("cpc", "CPC");
        map.put("cpe", "CPE");
        map.put("cpm", "CPM");
        map.put("cpv", "CPV");
        map.put("ctr", "CTR");
        return map;
    }
    /**
     * Derives a column label from a dotted field name. A full-name match in _displayNameMap wins.
     * Otherwise the first dotted part, the parent resource, is dropped, and each remaining part is
     * prettified and joined with ' - '. A name with no dot is prettified whole. Example:
     * metrics.cost_micros returns Cost from the map, while metrics.average_cpc drops metrics and
     * yields the capitalized word average followed by CPC from the map.
     */
    private String buildFieldDisplayName(String name)
    {
        if (_displayNameMap.containsKey(name))
        {
            return (String)_displayNameMap.get(name);
        }

        String[]nameParts = NativeStringUtility.split(name, ".");
        // Only when there are at least two parts is the leading part treated as the parent
        // resource and left out.
        if(nameParts.length > 1)
        {
            String result = "";
            for(int i=1; i<nameParts.length; i++)
            {
                // The separator goes before every kept part except the first, so
                // campaign.network_settings.target_search yields the prettified network settings,
                // then ' - ', then the prettified target search.
                if(i>1)
                {
                    result += " - ";
                }
                String namePart = nameParts[i];
                result += buildPrettyName(namePart);
            }
            return result;
        }
        return buildPrettyName(name);
    }

    /**
     * The part before the first dot names the parent resource; for segments.date that part is
     * segments, which is then prettified. A name with no dot uses the whole name.
     */
    private String buildParentResourceDisplayName(String name)
    {
        String[]nameParts = NativeStringUtility.split(name, ".");
        return buildPrettyName(nameParts[0]);
    }
    /**
     * Splits on underscores, passes each word through capitalizeWord and joins the words with
     * single spaces. It is public and static, so it needs no instance. Example: average_cpc gives
     * the capitalized word average, a space, then CPC from the map.
     */
    public static String buildPrettyName(String name)
    {
        String[]nameParts = NativeStringUtility.split(name, "_");
        String prettyName = capitalizeWord(nameParts[0]);
        for(int i=1; i< nameParts.length; i++)
        {
            prettyName = prettyName + " " + capitalizeWord(nameParts[i]);
        }
        return prettyName;
    }
    /**
     * A word listed in _displayNameMap is replaced by its mapped text, which is how cpc becomes
     * CPC; any other word goes to capitalizeFirstLetter.
     */
    private static String capitalizeWord(String word)
    {
        if (_displayNameMap.containsKey(word))
        {
            return (String)_displayNameMap.get(word);
        }

        return capitalizeFirstLetter(word);
    }

    /**
     * Joins the upper-cased first character with the NativeStringUtility.substring result for
     * start 1 and value.length() minus one.
     */
    private static String capitalizeFirstLetter(String value)
    {
        return NativeStringUtility.substring(value, 0, 1).toUpperCase()
                + NativeStringUtility.substring(value, 1, value.length() - 1);
    }


}

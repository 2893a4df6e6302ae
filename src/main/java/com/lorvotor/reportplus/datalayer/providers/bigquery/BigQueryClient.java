/*
 * Talks to the BigQuery REST API to run SQL queries and to list projects, datasets, tables, ML
 * models and model columns as MetadataItem lists. Most public entry points first obtain a
 * TokenState through tokenState, then call a token-taking overload that builds an authenticated
 * request with requestBuilder and reports back through success and error callbacks. A query is
 * posted once and its JSON response is stream-parsed into an IDataLoader. Further result pages are
 * fetched by job id and page token until none remains, and then the loader is finished. Listings
 * follow nextPageToken the same way, and model listing walks projects, then datasets, then models,
 * one request at a time.
 */
package com.lorvotor.reportplus.datalayer.providers.bigquery;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.DoubleObjectBlock;
import com.lorvotor.controls.GoogleOAuthProvider;
import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.IRequest;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.SessionResponseType;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class BigQueryClient
{
	/**
	 * Server-side wait in milliseconds (120000 ms is two minutes), sent as timeoutMs both on the
	 * initial query and on every page fetch.
	 */
	private	static int	TIMEOUT_MS = 120000;

	private static ILogger logger = LoggerFactory.getInstance().getLogger( "BigQueryClient" );
	/**
	 * Sample projects outside the user's account, held as MetadataItem entries in a raw list and
	 * cast on read. Queries against them run under one of the account's own projects, and they are
	 * appended to project listings only when includePublicProjects is true.
	 */
	private static ArrayList publicProjects;

	// Init block
	static
	{
		// Filled in a local list and assigned to the static field only once both entries are in.
		ArrayList publicProjectsMut = new ArrayList();
		publicProjectsMut.add( 
			BigQueryProviderModel.projectMetadataItem( 
				"bigquery-public-data", "BigQuery Public Data" ) );
		publicProjectsMut.add( 
			BigQueryProviderModel.projectMetadataItem( 
				"properati-data-public", "Properati Public Data" ) );
		publicProjects = publicProjectsMut;
	}

	/**
	 * Mutable holder so the anonymous success block can reach the caller's callback, since
	 * anonymous classes can only capture final locals.
	 */
	static class TokenStateScope
	{
		public DataLayerObjectSuccessBlock callback;
	}

	/**
	 * Resolves the token state through the shared web-provider helper under the provider name
	 * "BigQuery" and forwards the resulting object unchanged to callback. Errors go straight to
	 * errorHandler, and the helper's TaskHandle is returned as is.
	 */
	private	static	TaskHandle	tokenState(final IDataLayerContext context, 
				final IDataLayerRequestContext requestContext,
				final BaseDataSource dataSource,
				DataLayerObjectSuccessBlock callback, 
				final DataLayerErrorBlock errorHandler )
	{
		final TokenStateScope											scope = new TokenStateScope();
		scope.callback = callback;

		return WebBasedProvidersUtility.getTokenState( context, requestContext,
				dataSource, "BigQuery", 
				new DataLayerObjectSuccessBlock()
				{
					// Forwards the token state object to the callback stored in scope.
					@Override
					public void invoke(Object tokenStateObject) 
					{
						scope.callback.invoke( tokenStateObject );
					}
				}, 
				errorHandler );
	}

	
	/**
	 * Linear scan of publicProjects comparing ids with equals; with two entries this takes at most
	 * two comparisons.
	 */
	private	static	boolean		isPublicProject(final String projectId)
	{	
		for (int i = 0; i < publicProjects.size(); i++)
		{
			MetadataItem mi = (MetadataItem)(publicProjects.get( i ));
			
			if (mi.getId().equals( projectId ))
			{
				return true;
			}		
		}
		return false;
	}

	/**
	 * Captures runQuery's arguments plus the outer task, so the token callback, which runs later,
	 * can start the query and attach its task.
	 */
	static class RunQueryScope
	{
		public TaskHandle				task;
		public IDataLayerContext		context;
		public IDataLayerRequestContext	requestContext;
		public String             		query;
		public BaseDataSource     		ds;
		public BaseDataSourceItem 		dsItem;
		public IDataLoader        		loader;
		public DataLayerSuccessBlock    handler;
		public DataLayerErrorBlock 		errorHandler;
	}

	/**
	 * Returns a TaskHandle at once. When the token state arrives, it calls the token-taking
	 * overload and adds that task to the same handle, so cancelling the returned handle reaches
	 * both the token lookup and whatever query request has been attached by then.
	 */
	public	static	TaskHandle	runQuery(final IDataLayerContext context, 
										 final IDataLayerRequestContext requestContext, 
										 final String             		query,
										 final BaseDataSource     		ds,
										 final BaseDataSourceItem 		dsItem,
										 final IDataLoader        		loader,
										 final DataLayerSuccessBlock    handler, 
										 final DataLayerErrorBlock 		errorHandler)
	{		
		final RunQueryScope						scope = new RunQueryScope();
		scope.context = context;
		scope.requestContext = requestContext;
		scope.query = query;
		scope.ds = ds;
		scope.dsItem = dsItem;
		scope.loader = loader;
		scope.handler = handler;
		scope.errorHandler = errorHandler;
		
		scope.task = new TaskHandle();

		TaskHandle		rbTask = tokenState( scope.context, scope.requestContext, scope.ds, new DataLayerObjectSuccessBlock()
		{
			@Override
			public void invoke(Object ts) 
			{
				// The callback's object is cast to TokenState, and the nested runQuery chooses
				// between the public-project path and the own-project path.
				scope.task.addInternalTask( runQuery( 
										scope.context, scope.requestContext, scope.query, 
										(TokenState)ts, scope.ds, scope.dsItem, scope.loader, scope.handler, scope.errorHandler ));
			}						
		}, 
		scope.errorHandler);

		// Added right after the token lookup starts; the query task joins later from the callback,
		// so the handle grows over time.
		scope.task.addInternalTask( rbTask );

		return scope.task;

	}

	/**
	 * Same captured arguments as RunQueryScope plus the token state, which the project-listing
	 * callback on the public-data path needs.
	 */
	static class RunQueryWithTokenScope
	{
		public TaskHandle				task;
		public IDataLayerContext		context;
		public IDataLayerRequestContext	requestContext;
		public String             		query;
		public TokenState         		tokenState;
		public BaseDataSource     		ds;
		public BaseDataSourceItem 		dsItem;
		public IDataLoader        		loader;
		public DataLayerSuccessBlock    handler;
		public DataLayerErrorBlock 		errorHandler;
	}

	/**
	 * Decides which project the job is created under. For an own project, the job runs in the
	 * project that holds the data. For a listed public project, the account's projects are fetched
	 * without the public ones and the first is used, while the public project stays the default
	 * dataset. Example: a table in bigquery-public-data with account projects [p1, p2] sends the
	 * job to /projects/p1/queries.
	 */
	private	static	TaskHandle	runQuery(final IDataLayerContext context, 
										 final IDataLayerRequestContext requestContext, 
										 final String             		query,
										 final TokenState         		tokenState,
										 final BaseDataSource     		ds,
										 final BaseDataSourceItem 		dsItem,
										 final IDataLoader        		loader,
										 final DataLayerSuccessBlock    handler, 
										 final DataLayerErrorBlock 		errorHandler)
	{		
		final RunQueryWithTokenScope						scope = new RunQueryWithTokenScope();
		scope.context = context;
		scope.requestContext = requestContext;
		scope.query = query;
		scope.tokenState = tokenState;
		scope.ds = ds;
		scope.dsItem = dsItem;
		scope.loader = loader;
		scope.handler = handler;
		scope.errorHandler = errorHandler;
		
		// The innermost runQuery recomputes this same value for defaultDataset, so unqualified
		// table names resolve against the data's project on both paths.
		final String projectId = BigQueryProviderModel.projectId(scope.dsItem, scope.ds);

		if (isPublicProject(projectId))
		{
			scope.task = new TaskHandle();
			TaskHandle tsTask = projects(
				scope.context, scope.requestContext, scope.ds, scope.tokenState, false,
				new DataLayerMetadataItemListSuccessBlock()
				{
					// Receives the account's projects, without the public sample projects.
					@Override
					public void invoke( final ArrayList<MetadataItem> list )
					{
						// An empty list means the account has no project to run the job in, so the
						// query fails instead of being sent.
						if (list.size() == 0)
						{
							scope.errorHandler.invoke( new ReportPlusError( "At least one project needs to be available to query public samples" ) );
						}
						else
						{
							// Only the account's own projects are listed, so index 0 is an
							// account project.
							TaskHandle queryTh = runQuery(
								scope.context, scope.requestContext, scope.query, BigQueryProviderModel.projectMetadataItemProjectId(list.get( 0 )), scope.tokenState, scope.ds, scope.dsItem, 
								scope.loader, scope.handler, scope.errorHandler);
							// Attached to the outer task, so a cancel that arrives after the
							// listing has finished still reaches the query.
							scope.task.addInternalTask( queryTh );
						}
					}
				}, scope.errorHandler);
			
			// Holds the project listing; the query task joins the same handle from the callback.
			scope.task.addInternalTask( tsTask );

			return scope.task;
		}
		else
		{
			// The job is created in the project that holds the data, and this task is returned
			// directly without a wrapper.
			return runQuery(
				scope.context, scope.requestContext, scope.query, projectId, scope.tokenState, scope.ds, scope.dsItem, 
				scope.loader, scope.handler, scope.errorHandler);
		}		
	}

	/**
	 * Builds the jobs.query body and posts it to /projects/{apiProjectId}/queries, then hands the
	 * request to getQueryResults starting at page 0. projectId and datasetId set where unqualified
	 * table names resolve, while apiProjectId only chooses the project in the URL.
	 */
	private	static	TaskHandle	runQuery(final IDataLayerContext context, 
									 final IDataLayerRequestContext requestContext, 
									 final String             		query,
									 final String 					apiProjectId,
									 final TokenState         		tokenState,
									 final BaseDataSource     		ds,
									 final BaseDataSourceItem 		dsItem,
									 final IDataLoader        		loader,
									 final DataLayerSuccessBlock    handler, 
									 final DataLayerErrorBlock 		errorHandler)
	{
		logger.debug( "[BigQuery] running query: {}", query );

		final String				projectId = BigQueryProviderModel.projectId(dsItem, ds);
		final String				datasetId = BigQueryProviderModel.datasetId(dsItem); 

		/// QUERY REQUEST OBJECT

		HashMap queryRequestObj = new HashMap();
		// useInt64Timestamp asks the API to return TIMESTAMP values as int64 microsecond counts.
		HashMap formatOptions = new HashMap();
		formatOptions.put( "useInt64Timestamp", true );
		queryRequestObj.put( "formatOptions", formatOptions );
		queryRequestObj.put( "query", query );
		HashMap datasetReference = new HashMap();
		datasetReference.put( "projectId", projectId );
		datasetReference.put( "datasetId", datasetId );
		queryRequestObj.put( "defaultDataset", datasetReference );
		// false selects standard SQL, so the query text must use standard-SQL syntax.
		queryRequestObj.put( "useLegacySql", false );
		// Bounds how long the call waits for the job to complete before the response comes back.
		queryRequestObj.put( "timeoutMs", TIMEOUT_MS );
		
		final String				queryRequest = NativeJSONUtility.serialize(queryRequestObj);

		// With the base URL from requestBuilder this becomes
		// .../bigquery/v2/projects/{apiProjectId}/queries.
		HttpRequestBuilder			builder = requestBuilder(requestContext, tokenState)
												.appendStringToURL( "/" )
												.appendStringToURL( apiProjectId )
												.appendStringToURL( "/queries" )
												.setHttpMethod( SessionHTTPMethod.POST )
												.setContentType( "application/json" )
												.setBody( queryRequest );

		// pageCount 0 marks the first response, and each nextPage call passes one more.
		return getQueryResults(context, requestContext, builder, apiProjectId, tokenState, ds, dsItem, loader, 0, handler, errorHandler);
	}

	/**
	 * State shared by the streaming JSON handler, the HTTP error and success handlers and the
	 * cancel block of one page request. Whichever of them runs first sets donotCallback, so the
	 * caller's callbacks fire at most once per page. request is filled in only after
	 * buildAndExecute returns.
	 */
	static class GetQueryResultsScope
	{
		public IRequest							request;
		public boolean							donotCallback;
		public BigQueryResponseJsonEventHandler jsonPushEventHandler;
		public TaskHandle						th;
		public TaskHandle 						nextPageTask;
		public IDataLayerContext				context;
		public IDataLayerRequestContext			requestContext;
		public String							apiProjectId; 
		public TokenState           			tokenState;
		public BaseDataSource       			ds;
		public BaseDataSourceItem   			dsItem;
		public IDataLoader          			loader;
		public int                  			pageCount;  
		public DataLayerSuccessBlock 			handler;
		public DataLayerErrorBlock   			errorHandler;
	}

	/**
	 * Runs one page request and stream-parses the JSON body into the loader through
	 * BigQueryResponseJsonEventHandler. On success it finishes the loader when no page token
	 * remains, or starts nextPage with the job id and token the handler captured and chains that
	 * task onto th. The same method serves the first POST and every later GET; the builder decides
	 * which request is sent.
	 */
	private	static	TaskHandle	getQueryResults(
								 final IDataLayerContext context, 
								 final IDataLayerRequestContext requestContext, 
								 final HttpRequestBuilder		builder, 
								 final String 					apiProjectId,
								 final TokenState            	tokenState, 
								 final BaseDataSource        	ds, 
								 final BaseDataSourceItem    	dsItem, 
								 final IDataLoader           	loader, 
								 final int                   	pageCount, 
								 final DataLayerSuccessBlock 	handler, 
								 final DataLayerErrorBlock   	errorHandler)
	{
		final GetQueryResultsScope				scope = new GetQueryResultsScope();
		scope.context = context;
		scope.requestContext = requestContext;
		scope.apiProjectId = apiProjectId;
		scope.tokenState = tokenState;
		scope.ds = ds;
		scope.dsItem = dsItem;
		scope.loader = loader;
		scope.pageCount = pageCount;
		scope.handler = handler;
		scope.errorHandler = errorHandler;
		
		scope.request = null;
		scope.donotCallback = false;
		// When the stream handler reports an error, the request is cancelled and the later HTTP
		// callbacks are suppressed before the error is passed on.
		scope.jsonPushEventHandler = new BigQueryResponseJsonEventHandler(scope.loader, scope.context, new DataLayerErrorBlock()
			{
				public void invoke( ReportPlusError re )
				{
					scope.donotCallback = true;
					// request can still be null if the handler reports an error before
					// buildAndExecute has returned and assigned it.
					if (scope.request != null)
					{
						scope.request.cancel();
					}
					scope.errorHandler.invoke( re );
				}
			});
		scope.th = new TaskHandle();
		scope.nextPageTask = null;
		scope.request = builder.expectJSONAndStreamParse( scope.jsonPushEventHandler )
								.setResponseType( SessionResponseType.JSON_STREAMING )
			 					.setErrorHandler(new CloudErrorBlock()
			 					{
			 						public	void	invoke(com.lorvotor.controls.CloudError e)
			 						{
										// Skipped when the stream handler already reported an
										// error or the task was cancelled.
										if (scope.donotCallback)
										{
											return;
										}
										scope.donotCallback = true;
			 							// The HTTP error is rewritten so that a JSON error body
			 							// shows only its inner message.
			 							scope.errorHandler.invoke( reportPlusError(e, scope.ds) );
			 						}
			 					})
			 					.setSuccessHandler(new ObjectBlock()
			 					{
			 						public	void	invoke(Object o)
			 						{
										if (scope.donotCallback)
										{
											return;
										}
										scope.donotCallback = true;
										
			 							// If the stream handler never marked the loader prepared,
			 							// the no-rows error below is reported instead of
			 							// finishing.
			 							if (scope.jsonPushEventHandler.getLoaderPrepared())
			 							{
				 							// With no page token this was the last page, so the
				 							// loader is finished and the handler called.
				 							if (CPStringUtility.isNullOrEmpty( scope.jsonPushEventHandler.getPageToken() ))
				 							{
				 								finish( scope.loader, scope.handler, scope.errorHandler );
				 							}
				 							else
				 							{				 								
				 								// The next page reuses the same loader, stream
				 								// handler state and callbacks; only the page number
				 								// grows by one.
				 								scope.nextPageTask = nextPage(scope.context, scope.requestContext, scope.apiProjectId, scope.tokenState, scope.ds, scope.dsItem, scope.loader, scope.jsonPushEventHandler, scope.pageCount + 1, scope.handler, scope.errorHandler);
				 								scope.th.addInternalTask( scope.nextPageTask );
				 							}
			 							}
			 							else
			 							{
			 								scope.errorHandler.invoke(new ReportPlusError("No rows were returned. Probably the query timed out."));
			 							}
			 						}
			 					})
			 					.buildAndExecute();
		
		// Cancel block. It sets donotCallback first so no callback runs after cancel, then stops
		// the stream handler and cancels the HTTP request. Next-page tasks are added to this same
		// th, so one cancel reaches them as well.
		scope.th.addInternalTask( 
			new TaskHandle(new DataLayerAsyncBlock()
			{
				public	void				invoke()
				{
					scope.donotCallback = true;
					scope.jsonPushEventHandler.stopProcessing();
					scope.request.cancel();
				}
			}));
		
		return scope.th;
	}

	/**
	 * Pulls error.message out of a JSON error body and writes it back into e, then converts e
	 * using the data source id. Example: {"error":{"code":400,"message":"Not found"}} becomes "Not
	 * found". A non-JSON message, or JSON without error.message, is passed on unchanged. e itself
	 * is modified.
	 */
	private	static	ReportPlusError		reportPlusError(CloudError e, BaseDataSource ds)
	{
		String 		msg = e.getErrorMessage();
		if (msg != null)
		{
			HashMap msgParsed = NativeJSONUtility.deserialize( msg );
			if (msgParsed != null)
			{
				if (msgParsed.containsKey( "error" ))
				{
					Object errorObj = msgParsed.get( "error" );
					// Only an object-valued error is searched; any other value leaves the message
					// unchanged.
					if (errorObj instanceof HashMap)
					{
						HashMap errorDict = (HashMap)errorObj;
						if (errorDict.containsKey( "message" ))
						{
							Object messageObj = errorDict.get( "message" );
							// The full original text is logged before it is replaced.
							logger.info( "Replacing error message with part of the error json info: {}", e.getErrorMessage() );
							e.setErrorMessage( messageObj.toString() );
						}
					}
				}
			}
		}
		return WebBasedProvidersUtility.createReportPlusError(e, ds.getId());
	}

	/**
	 * Builds the follow-up GET to /projects/{apiProjectId}/queries/{jobId} with the page token and
	 * timeout as query parameters, then runs it through getQueryResults like the first page. jobId
	 * and pageToken come from the handler that parsed the previous page, so this runs only after
	 * that page has succeeded.
	 */
	private	static	TaskHandle	nextPage(
									 final IDataLayerContext context, 
									 final IDataLayerRequestContext requestContext, 
									 final String             apiProjectId, 
									 final TokenState         tokenState, 
									 final BaseDataSource     ds, 
									 final BaseDataSourceItem dsItem, 
									 final IDataLoader        loader, 
									 final BigQueryResponseJsonEventHandler jsonPushEventHandler, 
									 final int                pageCount, 
									 final DataLayerSuccessBlock          handler, 
									 final DataLayerErrorBlock   errorHandler)
	{
		HttpRequestBuilder			builder = requestBuilder(requestContext, tokenState)
											.appendStringToURL( "/" )
											.appendStringToURL( apiProjectId )
											.appendStringToURL( "/queries/" )
											.appendStringToURL( jsonPushEventHandler.getJobId() )
											.setQueryParametersToURL( createNextPageQueryParams( jsonPushEventHandler ) );

		return getQueryResults(context, requestContext, builder, apiProjectId, tokenState, ds, dsItem, loader, pageCount, handler, errorHandler);
	}

	/**
	 * Example: token "abc" produces pageToken=abc and timeoutMs=120000.
	 */
	private	static	HashMap		createNextPageQueryParams(BigQueryResponseJsonEventHandler jsonPushEventHandler)
	{
		HashMap p = new HashMap();
		p.put( "pageToken", jsonPushEventHandler.getPageToken() );
		p.put( "timeoutMs", TIMEOUT_MS );
		return p;
	}

	/**
	 * The loader is given errorHandler, and the success handler runs only when loader.finished
	 * returns true; on false this method returns without calling it.
	 */
	private	static	void	finish(IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		boolean result = loader.finished(false, errorHandler);
		if (!result)
		{
			return;
		}
		handler.invoke();
	}

	/**
	 * Each request starts from the v2 projects URL with OAuth built from the application context
	 * id and the keys the token state's request factory resolves for BIG_QUERY. Callers append
	 * everything after "projects".
	 */
	private static HttpRequestBuilder	requestBuilder( IDataLayerRequestContext requestContext, TokenState ts )
	{
		return HttpRequestBuilder.create( 
			new GoogleOAuthProvider( requestContext.getApplicationContextId(), ts.getRequestFactory().resolveKeys( CloudProviderType.BIG_QUERY ), 
					CloudProviderType.BIG_QUERY ), ts )
			.setURL( "https://bigquery.googleapis.com/bigquery/v2/projects" );
	}

	/**
	 * Captures projects' arguments for the token callback.
	 */
	static class ProjectsScope
	{
		public IDataLayerContext 						context;
		public IDataLayerRequestContext					requestContext;
		public BaseDataSource							dataSource;
		public DataLayerMetadataItemListSuccessBlock  	handler;
		public DataLayerErrorBlock   					errorHandler;
	}

	/**
	 * Obtains the token state, then lists the account's projects with the public sample projects
	 * appended.
	 */
	public	static	TaskHandle	projects(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource dataSource, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final ProjectsScope							scope = new ProjectsScope();
		scope.context = context;
		scope.requestContext = requestContext;
		scope.dataSource = dataSource;
		scope.handler = handler;
		scope.errorHandler = errorHandler;

		TaskHandle		th = new TaskHandle();
		th.addInternalTask( 
			tokenState( scope.context, scope.requestContext, scope.dataSource, new DataLayerObjectSuccessBlock()
				{
					public	void	invoke(Object o)
					{
						// includePublicProjects is true here, so callers of this overload get the
						// public projects at the end of the list.
						projects(scope.context, scope.requestContext, scope.dataSource, (TokenState)o, true, scope.handler, scope.errorHandler);
					}
				}, scope.errorHandler ));
		
		return th;
	}


	/**
	 * Only what the success callback needs later; the other arguments are passed straight through.
	 */
	static class ProjectsWithTokenScope
	{
		public BaseDataSource 							dataSource;
		public boolean								includePublicProjects;
		public DataLayerMetadataItemListSuccessBlock 	handler;
	}
	
	/**
	 * Lists projects from the root projects URL with an empty suffix and list key "projects",
	 * storing each entry's id field as its project data. When includePublicProjects is true, the
	 * public entries are appended after all pages of the account's projects, so index 0 is an
	 * account project whenever the account has one.
	 */
	public	static	TaskHandle	projects(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource dataSource, final TokenState ts, final boolean includePublicProjects, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final ProjectsWithTokenScope				scope = new ProjectsWithTokenScope();
		scope.dataSource = dataSource;
		scope.includePublicProjects = includePublicProjects;
		scope.handler = handler;

		return requestMetadataItems( requestContext, "", scope.dataSource, "projects", ts,  new DoubleObjectBlock()
			{
				public void invoke( Object jsonO, Object miO )
				{
					final MetadataItem mi = (MetadataItem)miO;
					final CPJSONObject json = (CPJSONObject)jsonO;
					// By this point metadataItems has already set the data source and the
					// friendlyName display name.
					BigQueryProviderModel.setMetadataItemProjectData(mi, json.resolveStringForKey("id"));	
				} 
				
			}, new DataLayerMetadataItemListSuccessBlock()
			{
				public	void	invoke( final ArrayList<MetadataItem> l )
				{
					if (scope.includePublicProjects)
					{
						for (int i = 0; i < BigQueryClient.publicProjects.size(); i++)
						{
							// A new MetadataItem is built from each shared static entry and given
							// this data source, and that new item, not the static one, goes into
							// the list.
							MetadataItem pmi = new MetadataItem((MetadataItem)(BigQueryClient.publicProjects.get( i )));
							pmi.setDataSource( scope.dataSource );
							l.add( pmi );
						}
					}
					scope.handler.invoke( l );
				}
			}, errorHandler );
	}

	/**
	 * Captures arguments for the token callback.
	 */
	static class RequestMetadataItemsScope
	{
		public IDataLayerRequestContext 				requestContext;
		public String 									strToAppendToUrl;
		public BaseDataSource 							dataSource;
		public String						 			listKey;
		public DoubleObjectBlock 						metadataItemConverter;
		public DataLayerMetadataItemListSuccessBlock 	handler;
		public DataLayerErrorBlock 						errorHandler;
	}

	/**
	 * Waits for the token state, then runs the paged listing for strToAppendToUrl with the given
	 * converter and callbacks.
	 */
	public	static	TaskHandle	requestMetadataItems(final IDataLayerContext context, 
		final IDataLayerRequestContext requestContext, 
		final String strToAppendToUrl, 
		final BaseDataSource dataSource, 
		final String listKey, 
		final DoubleObjectBlock metadataItemConverter, 
		final DataLayerMetadataItemListSuccessBlock handler, 
		final DataLayerErrorBlock errorHandler)
	{
		final RequestMetadataItemsScope scope = new RequestMetadataItemsScope();
		scope.requestContext = requestContext;
		scope.strToAppendToUrl = strToAppendToUrl;
		scope.dataSource = dataSource;
		scope.listKey = listKey;
		scope.metadataItemConverter = metadataItemConverter;
		scope.handler = handler;
		scope.errorHandler = errorHandler;
		
		TaskHandle th = new TaskHandle();

		th.addInternalTask( 
			tokenState(context, scope.requestContext, scope.dataSource,
				new DataLayerObjectSuccessBlock()
				{
					public	void	invoke(Object o)
					{
						requestMetadataItems(scope.requestContext, scope.strToAppendToUrl,
							scope.dataSource, scope.listKey, (TokenState)o, scope.metadataItemConverter,
							scope.handler, scope.errorHandler);
					}
				}, scope.errorHandler));

		return th;
	}

	/**
	 * Starts a paged listing at the first page, with a null token and an empty result list that
	 * every page appends to.
	 */
	public	static	TaskHandle	requestMetadataItems(final IDataLayerRequestContext requestContext, final String strToAppendToUrl, final BaseDataSource dataSource, final String listKey, final TokenState ts, final DoubleObjectBlock metadataItemConverter, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		return requestMetadataItemsPage(requestContext, strToAppendToUrl, dataSource, listKey, ts, metadataItemConverter, handler, errorHandler, new ArrayList<MetadataItem>(), null);
	}

	/**
	 * Per-page state. previousResults is the one list shared by all pages of a listing, and
	 * request is set after the callbacks are built.
	 */
	static class RequestMetadataItemsPageScope
	{
		public String								nextPageToken;
		public TaskHandle 							th;
		public Request 								request;
		public IDataLayerRequestContext 			requestContext;
		public String 								strToAppendToUrl;
		public BaseDataSource						dataSource;
		public String								listKey;
		public TokenState							ts;
		public DoubleObjectBlock 					metadataItemConverter;
		public DataLayerMetadataItemListSuccessBlock 	handler;
		public DataLayerErrorBlock					errorHandler;
		public ArrayList<MetadataItem>				previousResults;
	}

	/**
	 * Fetches one page of a list endpoint and appends the entries under listKey, converted to
	 * MetadataItems, to previousResults. If the response has a nextPageToken, the next page is
	 * requested with it and its task joins th. The handler is called once, with the full list, on
	 * the page without a token. Example: pages of 50, 50 and 12 items give one handler call with
	 * 112 items.
	 */
	public	static	TaskHandle	requestMetadataItemsPage(final IDataLayerRequestContext requestContext, final String strToAppendToUrl,
		final BaseDataSource dataSource, final String listKey, final TokenState ts,
		final DoubleObjectBlock metadataItemConverter, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler,
		final ArrayList<MetadataItem> previousResults, final String pageToken)
	{
		final RequestMetadataItemsPageScope scope = new RequestMetadataItemsPageScope();
		scope.requestContext = requestContext;
		scope.strToAppendToUrl = strToAppendToUrl;
		scope.dataSource = dataSource;
		scope.listKey = listKey;
		scope.ts = ts;
		scope.metadataItemConverter = metadataItemConverter;
		scope.handler = handler;
		scope.errorHandler = errorHandler;
		scope.previousResults = previousResults;
		
		HashMap queryParams = new HashMap();
		// The first page is sent without a pageToken parameter.
		if (pageToken != null)
		{
			queryParams.put("pageToken", pageToken);
		}
		
		scope.nextPageToken = null;
	
		scope.th = new TaskHandle();

		scope.request = requestBuilder( scope.requestContext, scope.ts )
		 .appendStringToURL( scope.strToAppendToUrl )
		 .setQueryParametersToURL( queryParams )
		 .setHttpMethod( SessionHTTPMethod.GET )
		 .setAccept( "application/json" )
		 .setErrorHandler(new CloudErrorBlock()
		 	{
		 		public	void	invoke(com.lorvotor.controls.CloudError e)
		 		{
		 			// Same error-body rewrite as for queries; the error ends the listing, and
		 			// pages already collected are not delivered.
		 			scope.errorHandler.invoke( reportPlusError(e, scope.dataSource) );
		 		}
		 	})
		 .setSuccessHandler(new ObjectBlock()
		 	{
		 		public	void	invoke(Object o)
		 		{
		 			BigQueryClient.addAll(scope.previousResults, metadataItems(scope.listKey, o, scope.dataSource, scope.metadataItemConverter));
		 			// A null or empty token ends the loop.
		 			scope.nextPageToken = ((CPJSONObject)o).resolveStringForKey("nextPageToken");
		 			if (CPStringUtility.isNullOrEmpty(scope.nextPageToken))
		 			{
		 				scope.handler.invoke( scope.previousResults );
		 			}
		 			else
		 			{
		 				scope.th.addInternalTask( requestMetadataItemsPage(scope.requestContext, scope.strToAppendToUrl, scope.dataSource, scope.listKey, scope.ts, scope.metadataItemConverter, scope.handler, scope.errorHandler, scope.previousResults, scope.nextPageToken));
		 			}
		 		}
		 	}).buildAndExecute();

		scope.th.addInternalTask( 
			new TaskHandle(new DataLayerAsyncBlock()
			{
				public	void	invoke()
				{
					// Covers a cancel that runs before request has been assigned.
					if (scope.request == null)
					{
						return;
					}
					scope.request.cancel();
				}
			}));
		
		return scope.th;


	}

	/**
	 * Captures arguments for the token callback.
	 */
	static class RequestModelsScope
	{
		public IDataLayerContext 						context;
		public IDataLayerRequestContext 				requestContext;
		public BaseDataSource 							dataSource;
		public DataLayerMetadataItemListSuccessBlock 	handler;
		public DataLayerErrorBlock 						errorHandler;
	}

	/**
	 * Obtains the token state, then lists every model in every dataset of the account's own
	 * projects.
	 */
	public	static	TaskHandle	requestModels(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource dataSource, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final RequestModelsScope scope = new RequestModelsScope();
		scope.context = context;
		scope.requestContext = requestContext;
		scope.dataSource = dataSource;
		scope.handler = handler;
		scope.errorHandler = errorHandler;
		
		TaskHandle th = new TaskHandle();

		th.addInternalTask( 
			tokenState(scope.context, scope.requestContext, scope.dataSource,
				new DataLayerObjectSuccessBlock()
				{
					public	void	invoke(Object o)
					{
						requestModels(scope.context, scope.requestContext, scope.dataSource, (TokenState)o, scope.handler, scope.errorHandler);
					}
				}, scope.errorHandler));

		return th;
	}

	/**
	 * Captures the model coordinates for the token callback.
	 */
	static class RequestModelColumnsScope
	{
		public IDataLayerRequestContext 				requestContext;
		public String 									projectId;
		public String 									datasetId;
		public String 									modelId;
		public BaseDataSource 							dataSource;
		public DataLayerMetadataItemListSuccessBlock 	handler;
		public DataLayerErrorBlock 						errorHandler;
	}

	/**
	 * Obtains the token state, then fetches one model to list its columns.
	 */
	public	static	TaskHandle	requestModelColumns(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final String projectId, final String datasetId, final String modelId, final BaseDataSource dataSource, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final RequestModelColumnsScope scope = new RequestModelColumnsScope();
		scope.requestContext = requestContext;
		scope.projectId = projectId;
		scope.datasetId = datasetId;
		scope.modelId = modelId;
		scope.dataSource = dataSource;
		scope.handler = handler;
		scope.errorHandler = errorHandler;
		
		TaskHandle th = new TaskHandle();

		th.addInternalTask( 
			tokenState(context, scope.requestContext, scope.dataSource,
				new DataLayerObjectSuccessBlock()
				{
					public	void	invoke(Object o)
					{
						requestModelColumns(scope.requestContext, scope.projectId, scope.datasetId, scope.modelId, scope.dataSource, (TokenState)o, scope.handler, scope.errorHandler);
					}
				}, scope.errorHandler));

		return th;
	}

	/**
	 * task is shared, so the dataset listing and the per-dataset model walk both attach to the
	 * handle returned to the caller.
	 */
	static class RequestModelsWithTokenScope
	{
		public TaskHandle			 					task;
		public IDataLayerRequestContext 				requestContext;
		public BaseDataSource 							dataSource;
		public TokenState 								ts;
		public DataLayerMetadataItemListSuccessBlock 	handler;
		public DataLayerErrorBlock 						errorHandler;
	}

	/**
	 * Lists all datasets first, then walks them in order, collecting models into one new list that
	 * reaches handler at the end.
	 */
	public	static	TaskHandle	requestModels(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource dataSource, final TokenState ts,
		final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final RequestModelsWithTokenScope scope = new RequestModelsWithTokenScope();
		scope.requestContext = requestContext;
		scope.dataSource = dataSource;
		scope.ts = ts;
		scope.handler = handler;
		scope.errorHandler = errorHandler;
		
		scope.task = new TaskHandle();
		scope.task.addInternalTask( 
			allDatasets(context, scope.requestContext, scope.dataSource, scope.ts,
				new DataLayerMetadataItemListSuccessBlock()
					{
						public	void	invoke(final ArrayList<MetadataItem> datasets)
						{
							scope.task.addInternalTask(requestModelsForDatasets(scope.requestContext, scope.dataSource, scope.ts, datasets, 0, new ArrayList<MetadataItem>(), scope.handler, scope.errorHandler));
						}					
					}, scope.errorHandler));		

		return scope.task;
	}

	/**
	 * Captures arguments for the project-listing callback.
	 */
	static class AllDatasetsScope
	{
		public TaskHandle 								task;
		public IDataLayerContext 						context;
		public IDataLayerRequestContext 				requestContext;
		public BaseDataSource 							dataSource;
		public DataLayerMetadataItemListSuccessBlock 	handler;
		public DataLayerErrorBlock 						errorHandler;
	}

	/**
	 * Lists the account's projects without the public ones, then collects each project's datasets
	 * in order into one list for handler.
	 */
	public	static	TaskHandle	allDatasets(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource dataSource, final TokenState ts,
		final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final AllDatasetsScope scope = new AllDatasetsScope();
		scope.context = context;
		scope.requestContext = requestContext;
		scope.dataSource = dataSource;
		scope.handler = handler;
		scope.errorHandler = errorHandler;
		
		scope.task = new TaskHandle();
		scope.task.addInternalTask( 
			projects(scope.context, scope.requestContext, scope.dataSource, ts, false,
				new DataLayerMetadataItemListSuccessBlock()
					{
						public	void	invoke(final ArrayList<MetadataItem> projects)
						{
							scope.task.addInternalTask(requestDatasetsForProjects(scope.context, scope.requestContext, scope.dataSource, projects, 0, new ArrayList<MetadataItem>(), scope.handler, scope.errorHandler));
						}					
					}, scope.errorHandler));

		return scope.task;
	}

	/**
	 * position is the index of the next project to query, and datasets is the result list shared
	 * across steps.
	 */
	static class RequestDatasetsForProjectsScope
	{
		public TaskHandle 								task;
		public IDataLayerContext 						context;
		public IDataLayerRequestContext 				requestContext;
		public BaseDataSource 							dataSource;
		public ArrayList<MetadataItem> projects;
		public int                          position;
		public ArrayList<MetadataItem> datasets;
		public DataLayerMetadataItemListSuccessBlock 	handler;
		public DataLayerErrorBlock 						errorHandler;
		
	}

	/**
	 * Walks the projects one at a time: each step lists one project's datasets, appends them and
	 * calls itself with position + 1. When position equals the project count, handler gets the
	 * accumulated list synchronously, so an empty project list answers at once. Example: projects
	 * [a, b] request a, then b, then pass a's datasets followed by b's. Each step's task is added
	 * to the previous step's task, so cancelling the first handle reaches the current one.
	 */
	public	static	TaskHandle	requestDatasetsForProjects(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource dataSource, 
			final ArrayList<MetadataItem> projects, final int position, final ArrayList<MetadataItem> datasets,
			final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final RequestDatasetsForProjectsScope scope = new RequestDatasetsForProjectsScope();
		scope.context = context;
		scope.requestContext = requestContext;
		scope.dataSource = dataSource;
		scope.projects = projects;
		scope.position = position;
		scope.datasets = datasets;
		scope.handler = handler;
		scope.errorHandler = errorHandler;
		
		scope.task = new TaskHandle();

		if (scope.position == scope.projects.size())
		{
			scope.handler.invoke(scope.datasets);
		}
		else
		{
			MetadataItem item = scope.projects.get(scope.position);
			// The item id serves as the project id in the datasets URL.
			String valueForProjectId = item.getId();
			
			scope.task.addInternalTask(datasets(scope.context, scope.requestContext, scope.dataSource, valueForProjectId,
				new DataLayerMetadataItemListSuccessBlock()
					{
						public	void	invoke(ArrayList<MetadataItem> newDatasets)
						{
							addAll(scope.datasets, newDatasets);
							scope.task.addInternalTask(requestDatasetsForProjects(scope.context, scope.requestContext, scope.dataSource, scope.projects, scope.position + 1, scope.datasets, scope.handler, scope.errorHandler));
						}
					}, scope.errorHandler));			
		}

		return scope.task;
	}


	/**
	 * Same shape as RequestDatasetsForProjectsScope, with models as the shared result list.
	 */
	static class RequestModelsForDatasetsScope
	{
		public TaskHandle 								task;
		public IDataLayerRequestContext 				requestContext;
		public BaseDataSource 							dataSource;
		public TokenState 								ts;
		public ArrayList<MetadataItem>  datasets;
		public int										position;
		public ArrayList<MetadataItem>  models;
		public DataLayerMetadataItemListSuccessBlock 	handler;
		public DataLayerErrorBlock 						errorHandler;
		
	}

	/**
	 * Same sequential walk as requestDatasetsForProjects, but over datasets, fetching all model
	 * pages of one dataset before moving to the next.
	 */
	public	static	TaskHandle	requestModelsForDatasets(final IDataLayerRequestContext requestContext, 
		final BaseDataSource dataSource, final TokenState ts, final ArrayList<MetadataItem> datasets, final int position, final ArrayList<MetadataItem> models,
		final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final RequestModelsForDatasetsScope scope = new RequestModelsForDatasetsScope();
		scope.requestContext = requestContext;
		scope.dataSource = dataSource;
		scope.ts = ts;
		scope.datasets = datasets;
		scope.position = position;
		scope.models = models;
		scope.handler = handler;
		scope.errorHandler = errorHandler;
		
		scope.task = new TaskHandle();

		if (scope.position == scope.datasets.size())
		{
			scope.handler.invoke(scope.models);
		}
		else
		{
			MetadataItem item = scope.datasets.get(scope.position);
			// Project and dataset ids are read from the dataset item's properties, not from its
			// id.
			String projectId = (String)(item.getProperties().getObjectValue(BigQueryProviderModel.PROPERTY_KEY_PROJECT_ID));
			String datasetId = (String)(item.getProperties().getObjectValue(BigQueryProviderModel.PROPERTY_KEY_DATASET_ID));
			
			// The page request appends its results directly into scope.models
			scope.task.addInternalTask(requestModelsPage(
				scope.requestContext, projectId, datasetId, scope.dataSource, scope.ts, new DataLayerMetadataItemListSuccessBlock()
					{
						// newModels is the same list as scope.models, so nothing needs appending
						// here.
						public	void	invoke(ArrayList<MetadataItem> newModels)
						{
							scope.task.addInternalTask(requestModelsForDatasets(scope.requestContext, scope.dataSource, scope.ts, scope.datasets, scope.position + 1, scope.models, scope.handler, scope.errorHandler));
						}
					}, scope.errorHandler, scope.models, null));			
		}

		return scope.task;
	}


	/**
	 * Per-page state for model listing; previousResults is shared by all pages of one dataset and,
	 * through the caller, by all datasets.
	 */
	static class RequestModelsPageScope
	{
		public String								nextPageToken;
		public TaskHandle 							th;
		public Request 								request;
		public IDataLayerRequestContext 			requestContext;
		public String 								projectId;
		public String 								datasetId;
		public BaseDataSource						dataSource;
		public TokenState							ts;
		public DataLayerMetadataItemListSuccessBlock 	handler;
		public DataLayerErrorBlock					errorHandler;
		public ArrayList<MetadataItem>				previousResults;
	}

	/**
	 * Fetches one page of /projects/{projectId}/datasets/{datasetId}/models and appends the
	 * converted models to previousResults, following nextPageToken like requestMetadataItemsPage.
	 * The handler gets previousResults after the last page.
	 */
	public	static	TaskHandle	requestModelsPage(final IDataLayerRequestContext requestContext, final String projectId, final String datasetId,
		final BaseDataSource dataSource, final TokenState ts,
		final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler,
		final ArrayList<MetadataItem> previousResults, final String pageToken)
	{
		final RequestModelsPageScope scope = new RequestModelsPageScope();
		scope.requestContext = requestContext;
		scope.projectId = projectId;
		scope.datasetId = datasetId;
		scope.dataSource = dataSource;
		scope.ts = ts;
		scope.handler = handler;
		scope.errorHandler = errorHandler;
		scope.previousResults = previousResults;
		
		HashMap queryParams = new HashMap();
		if (pageToken != null)
		{
			queryParams.put("pageToken", pageToken);
		}
		
		scope.nextPageToken = null;
	
		scope.th = new TaskHandle();

		String path = "/" + scope.projectId + "/datasets/" + scope.datasetId + "/models";
		scope.request = requestBuilder( scope.requestContext, scope.ts )
		 .appendStringToURL( path )
		 .setQueryParametersToURL( queryParams )
		 .setHttpMethod( SessionHTTPMethod.GET )
		 .setAccept( "application/json" )
		 .setErrorHandler(new CloudErrorBlock()
		 	{
		 		public	void	invoke(com.lorvotor.controls.CloudError e)
		 		{
		 			scope.errorHandler.invoke( reportPlusError(e, scope.dataSource) );
		 		}
		 	})
		 .setSuccessHandler(new ObjectBlock()
		 	{
		 		public	void	invoke(Object o)
		 		{
		 			BigQueryClient.addAll(scope.previousResults, models(o, scope.dataSource));
		 			scope.nextPageToken = ((CPJSONObject)o).resolveStringForKey("nextPageToken");
		 			if (CPStringUtility.isNullOrEmpty(scope.nextPageToken))
		 			{
		 				scope.handler.invoke( scope.previousResults );
		 			}
		 			else
		 			{
		 				scope.th.addInternalTask( requestModelsPage(scope.requestContext, scope.projectId, scope.datasetId, scope.dataSource, scope.ts, scope.handler, scope.errorHandler, scope.previousResults, scope.nextPageToken));
		 			}
		 		}
		 	}).buildAndExecute();

		scope.th.addInternalTask( 
			new TaskHandle(new DataLayerAsyncBlock()
				{
					public	void	invoke()
					{
						if (scope.request == null)
						{
							return;
						}
						scope.request.cancel();
					}
				}));
		
		return scope.th;
	}

	/**
	 * Holds the request for the cancel block and the callbacks for the response.
	 */
	static class RequestModelColumnsWithTokenScope
	{
		public Request 								request;
		public BaseDataSource 						dataSource;
		public DataLayerMetadataItemListSuccessBlock 	handler;
		public DataLayerErrorBlock  				errorHandler;
	}

	/**
	 * Sends a single GET of /projects/{projectId}/datasets/{datasetId}/models/{modelId}, and the
	 * body's feature and label columns become the list passed to handler. There is no paging, so
	 * th holds only the cancel block.
	 */
	public	static	TaskHandle	requestModelColumns(final IDataLayerRequestContext requestContext, final String projectId, final String datasetId, final String modelId, 
		final BaseDataSource dataSource, final TokenState ts, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final RequestModelColumnsWithTokenScope scope = new RequestModelColumnsWithTokenScope();
		scope.dataSource = dataSource;
		scope.handler = handler;
		scope.errorHandler = errorHandler;

		// Left empty, so no query parameters are sent.
		HashMap queryParams = new HashMap();
		
		TaskHandle th = new TaskHandle();

		String path = "/" + projectId + "/datasets/" + datasetId + "/models/" + modelId;
		scope.request = requestBuilder( requestContext, ts )
		 .appendStringToURL( path )
		 .setQueryParametersToURL( queryParams )
		 .setHttpMethod( SessionHTTPMethod.GET )
		 .setAccept( "application/json" )
		 .setErrorHandler(new CloudErrorBlock()
		 	{
		 		public	void	invoke(com.lorvotor.controls.CloudError e)
		 		{
		 			scope.errorHandler.invoke( reportPlusError(e, scope.dataSource) );
		 		}
		 	})
		 .setSuccessHandler(new ObjectBlock()
		 	{
		 		public	void	invoke(Object o)
		 		{
		 			scope.handler.invoke( modelColumns(o, scope.dataSource) );
		 		}
		 	}).buildAndExecute();

		 th.addInternalTask( 
		 	new TaskHandle(new DataLayerAsyncBlock()
		 		{
		 			public	void	invoke()
		 			{
		 				if (scope.request == null)
		 				{
		 					return;
		 				}
		 				scope.request.cancel();
		 			}
		 		}));
		
		return th;
	}


	/**
	 * Appends fromList to toList in order and leaves fromList as it is.
	 */
	private	static	void	addAll(ArrayList<MetadataItem> toList, ArrayList<MetadataItem> fromList)
	{
		for( int i = 0; i < fromList.size(); i++ )
		{
			toList.add( fromList.get( i ));
		}
	}

	/**
	 * Turns each element of the list under listKey into a MetadataItem carrying the data source
	 * and the friendlyName as display name, then lets the converter fill in the rest. A missing
	 * list yields an empty result rather than an error.
	 */
	private	static	ArrayList<MetadataItem> metadataItems(String listKey, Object o, BaseDataSource ds, DoubleObjectBlock metadataItemConverter)
	{
		ArrayList<MetadataItem>		result = new ArrayList<MetadataItem>();
		CPJSONObject				json = (CPJSONObject)o;
		ArrayList					list = json.resolveListForKey(listKey);

		if (list == null)
		{
			return result;
		}

		for (int i = 0; i < list.size(); i++)
		{
			CPJSONObject projectJson = CPJSONObject.createFromJSONObject( list.get( i ));
			MetadataItem mi = new MetadataItem();
			mi.setDataSource( ds );
			mi.setDisplayName( projectJson.resolveStringForKey("friendlyName") );
			metadataItemConverter.invoke( projectJson, mi );
			result.add( mi );
		}

		return result;
	}

	/**
	 * Builds model items only from entries whose modelReference has projectId, datasetId and
	 * modelId; all other entries are skipped. Example: project sales, dataset q1 and model churn
	 * give the id sales.q1.churn and the display name "churn (sales.q1)".
	 */
	private	static	ArrayList<MetadataItem> models(Object o, BaseDataSource ds)
	{
		ArrayList<MetadataItem>		result = new ArrayList<MetadataItem>();
		CPJSONObject				json = (CPJSONObject)o;
		ArrayList					list = json.resolveListForKey("models");

		if (list == null)
		{
			return result;
		}

		for (int i = 0; i < list.size(); i++)
		{
			CPJSONObject modelJson = CPJSONObject.createFromJSONObject( list.get( i ));
			MetadataItem mi = new MetadataItem();
			mi.setDataSource( ds );
			CPJSONObject modelRef = modelJson.resolveJSONForKey( "modelReference" );
			if (modelRef != null)
			{
				String projectId = modelRef.resolveStringForKey( "projectId" );
				String datasetId = modelRef.resolveStringForKey( "datasetId" );
				String modelId = modelRef.resolveStringForKey( "modelId" );
				if (modelId != null && projectId != null && datasetId != null)
				{
					mi.setId(projectId +  "." + datasetId + "." + modelId);
					mi.setDisplayName(modelId + " (" + projectId + "." + datasetId + ")");
					mi.getProperties().setObjectValue(BigQueryProviderModel.PROPERTY_KEY_PROJECT_ID, projectId);
					mi.getProperties().setObjectValue(BigQueryProviderModel.PROPERTY_KEY_DATASET_ID, datasetId);
					mi.getProperties().setObjectValue(BigQueryProviderModel.PROPERTY_KEY_MODEL_ID, modelId);
					mi.setItemType(BigQueryProviderModel.METADATA_ITEM_TYPE_MODEL);
                    if (modelJson.containsKey( "lastModifiedTime" ))
                    {
                        // lastModifiedTime is given in milliseconds
                        final long lastModifiedUnixTime = modelJson.resolveLongForKey( "lastModifiedTime" );
                        // Integer division truncates, so 1500 ms becomes 1 second.
                        final Calendar lastModifiedDate = NativeDateUtility.convertTimeInSecondsToDate( lastModifiedUnixTime/1000L );
                        mi.getProperties().setObjectValue("lastModifiedTime", lastModifiedDate);
                    }
                    if (modelJson.containsKey( "modelType" ))
                    {
                        mi.getProperties().setObjectValue("modelType", modelJson.resolveStringForKey( "modelType" ) );
                    }
					result.add( mi );
				}			
			}
		}

		return result;
	}

	/**
	 * Feature columns come first, grouped as input, and label columns follow, grouped as output.
	 */
	private	static	ArrayList<MetadataItem> modelColumns(Object o, BaseDataSource ds)
	{
		ArrayList<MetadataItem>		result = new ArrayList<MetadataItem>();
		CPJSONObject				json = (CPJSONObject)o;

		addModelColumns( result, ds, json, "featureColumns", "input" );
		addModelColumns( result, ds, json, "labelColumns", "output" );

		return result;
	}

	/**
	 * Adds the columns listed under key and tags each with columnType as its group id. A missing
	 * key adds nothing, and columns without a name are dropped.
	 */
	private	static	void	addModelColumns(ArrayList<MetadataItem> result, BaseDataSource ds, CPJSONObject json, String key, String columnType)
	{
		ArrayList	list;

		list = json.resolveListForKey( key );

		if (list == null)
		{
			return;
		}

		for (int i = 0; i < list.size(); i++)
		{
			CPJSONObject columnJson = CPJSONObject.createFromJSONObject( list.get( i ));
			MetadataItem mi = loadModelColumn(ds, columnJson, columnType);

			if (mi != null)
			{
				result.add(mi);
			}
			
		}

	}

	/**
	 * Returns null when the column has no name. The type property is set only when both type and
	 * its typeKind are present.
	 */
	private	static	MetadataItem loadModelColumn(BaseDataSource ds, CPJSONObject columnJson, String columnType)
	{
			MetadataItem mi = new MetadataItem();
			mi.setDataSource( ds );

			String name = columnJson.resolveStringForKey( "name" );

			if (name == null)
			{
				return null;
			}
			
			mi.setDisplayName( name );
			mi.getProperties().setObjectValue( "name", name );

			if (columnJson.containsKey( "type" ))
			{
				CPJSONObject typeJson = columnJson.resolveJSONForKey( "type" );
				if (typeJson.containsKey( "typeKind" ))
				{
					mi.getProperties().setObjectValue( "type", typeJson.resolveStringForKey( "typeKind" ) );
				}
			}

			mi.setItemType( BigQueryProviderModel.METADATA_ITEM_TYPE_MODEL_COLUMN );
			mi.setGroupId( columnType );

	    	return mi;
	}

	/**
	 * Holds the project id for the converter, which runs once per dataset entry.
	 */
	static class DatasetsScope
	{
		public String 							projectId;
	}

	/**
	 * Lists /projects/{projectId}/datasets and stores the project id and each entry's
	 * datasetReference.datasetId on its item.
	 */
	public	static	TaskHandle	datasets(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, final String projectId, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DatasetsScope							scope = new DatasetsScope();
		scope.projectId = projectId;

		return requestMetadataItems( context, requestContext, "/" + scope.projectId + "/datasets", dataSource, "datasets", new DoubleObjectBlock()
			{
				public void invoke( Object jsonO, Object miO )
				{
					final CPJSONObject		json = (CPJSONObject)jsonO;
					final MetadataItem 		mi = (MetadataItem)miO;
					String datasetId = json.resolveJSONForKey("datasetReference").resolveStringForKey("datasetId");
					BigQueryProviderModel.setMetadataItemDatasetData(mi, scope.projectId, datasetId);
				}
			}, handler, errorHandler );

	}

	/**
	 * Holds the ids the converter attaches to every table item.
	 */
	static class TablesScope
	{
		public BaseDataSource						dataSource;
		public String 								projectId;
		public String 								datasetId;
	}

	/**
	 * Lists the tables of one dataset. An entry counts as a view only when its type is exactly
	 * "VIEW", and each item also gets the data source id and the entry's id field.
	 */
	public	static	TaskHandle	tables(IDataLayerContext context,
									   IDataLayerRequestContext requestContext,
									   BaseDataSource dataSource, 
									   final String projectId, 
									   final String datasetId, 
									   DataLayerMetadataItemListSuccessBlock handler, 
									   DataLayerErrorBlock errorHandler)
	{
		final TablesScope											scope = new TablesScope();
		scope.dataSource = dataSource;
		scope.projectId = projectId;
		scope.datasetId = datasetId;
		return requestMetadataItems( context, requestContext, "/" + scope.projectId + "/datasets/" + scope.datasetId + "/tables", scope.dataSource, "tables", new DoubleObjectBlock()
			{
				public void invoke( Object jsonO, Object miO )
				{
					final MetadataItem mi = (MetadataItem)miO;
					final CPJSONObject json = (CPJSONObject)jsonO;
					CPJSONObject tableReference = json.resolveJSONForKey("tableReference");
					String tableId = tableReference.resolveStringForKey("tableId");
					String type = json.resolveStringForKey("type");
                    final boolean isView = "VIEW".equals(type);
					BigQueryProviderModel.setMetadataItemTableData(mi, scope.projectId, scope.datasetId, tableId, isView, scope.dataSource.getId(), json.resolveStringForKey("id"));
				} 
				
			}, handler, errorHandler );
	}

	/**
	 * Delegates to requestModels, which walks every dataset of every account project.
	 */
	public	static	TaskHandle	models(
									  IDataLayerContext context,
									  IDataLayerRequestContext requestContext,
									  BaseDataSource dataSource, 
									  DataLayerMetadataItemListSuccessBlock handler, 
									  DataLayerErrorBlock errorHandler)
	{
		return requestModels(context, requestContext, dataSource, handler, errorHandler);
	}

	/**
	 * Delegates to requestModelColumns for the single model named by the three ids.
	 */
	public	static	TaskHandle	modelColumns(IDataLayerContext context,
									   IDataLayerRequestContext requestContext,
									   BaseDataSource dataSource, 
									   final String projectId, 
									   final String datasetId,
									   final String modelId, 
									   DataLayerMetadataItemListSuccessBlock handler, 
									   DataLayerErrorBlock errorHandler)
	{
		return requestModelColumns(context, requestContext, projectId, datasetId, modelId, dataSource, handler, errorHandler);
	}

}

/*
 * Browses a TFS server as a metadata tree that runs from the data source root to collections, then
 * projects, then query folders and queries. getChildren obtains authentication, insists on
 * AuthenticationCredentials and dispatches on the parent item's type to getCollections,
 * getProjects or getItemsInFolder. Each of those three builds a REST request with
 * TFSRequestBuilder, parses the JSON reply in its success handler and turns entries into
 * MetadataItems whose Collection, Project and FolderId properties are read back when the next
 * level is expanded. Each returns a TaskHandle whose internal task cancels the request, and its
 * success handler ignores results once that handle is cancelled. Parameter, parameter-value and
 * additional-metadata queries answer with empty lists on the task executor, while resource, group
 * and icon lookups return null.
 */
package com.lorvotor.reportplus.datalayer.providers.tfs;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerValueDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.JsonUtility;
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
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class TFSMetadataProvider implements IMetadataProvider
{
	/**
	 * Item type tags stamped on created items; getChildren compares the parent's type against
	 * these to choose which level to fetch next, and queries (QueryItemType) are leaves that are
	 * never expanded.
	 */
	public static final String CollectionItemType = "TYPE-TFS-COLLECTION";
	public static final String ProjectItemType = "TYPE-TFS-PROJECT";
	public static final String FolderItemType = "TYPE-TFS-FOLDER";
	public static final String QueryItemType = "TYPE-TFS-QUERY";

	/**
	 * Captures the getChildren arguments so the anonymous authentication callback can reach them
	 * after authentication completes.
	 */
	class GetChildrenState
	{
		public IDataLayerContext context;
		public DataLayerMetadataItemListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public BaseDataSource dataSource;
		public MetadataItem parentItem;
	} 

	/**
	 * Resolves authentication for the data source through ProvidersHelper, then lets the callback
	 * pick the fetch method; the TaskHandle returned by the chosen fetch method, or an empty
	 * handle on a type error, is what the callback hands back.
	 */
	public TaskHandle getChildren(final IDataLayerContext context, MetadataProviderChildrenRequest request, DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final GetChildrenState state = new GetChildrenState();
		state.context = context;
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.dataSource = request.getDataSource();
		state.parentItem = request.getParentItem();
		return ProvidersHelper.runWithAuthenticationInfo(state.context, request.getContext(), state.dataSource, true, new DataLayerAuthenticatedSuccessBlock()
		{
			@Override
			public TaskHandle invoke(AuthenticationInfo authInfo)
			{
				// Only username/password style credentials can be passed to TFSRequestBuilder, so
				// any other AuthenticationInfo subtype ends with an error and a handle that tracks
				// no work.
				if (!(authInfo instanceof AuthenticationCredentials))
				{
					state.errorHandler.invoke(new ReportPlusError("Invalid credentials type for TFS provider"));
					return new TaskHandle();
				}
				AuthenticationCredentials credentials = (AuthenticationCredentials)authInfo;
	
				// The root created by getRoot carries this type, so expanding the data source
				// lists collections.
				if (state.parentItem.getItemType().equals("METADATA-ITEM-TYPE-DATASOURCE"))
				{
					return TFSMetadataProvider.this.getCollections(state.context, state.dataSource, credentials, state.parentItem, state.handler, state.errorHandler);
				}
				else
				if (state.parentItem.getItemType().equals(TFSMetadataProvider.CollectionItemType))
				{
					return TFSMetadataProvider.this.getProjects(state.context, state.dataSource, credentials, state.parentItem, state.handler, state.errorHandler);
				}
				else
				if (state.parentItem.getItemType().equals(TFSMetadataProvider.ProjectItemType) || state.parentItem.getItemType().equals(TFSMetadataProvider.FolderItemType))
				{
					return TFSMetadataProvider.this.getItemsInFolder(state.context, state.dataSource, credentials, state.parentItem, state.handler, state.errorHandler);
				}
				else
				{
					// Query items and unknown types cannot be expanded, so the error handler
					// receives the offending type in the message.
					state.errorHandler.invoke(new ReportPlusError("Invalid item type: " + state.parentItem.getItemType()));
					return new TaskHandle();
				}
			}
		}, state.errorHandler);
	}

	class GetAdditionalMetadataItemsState
	{
		public DataLayerMetadataItemListSuccessBlock handler;
	} 

	/**
	 * Reports no additional items; the empty list is delivered asynchronously on the task
	 * executor, and the returned handle is not linked to that work.
	 */
	public TaskHandle getAdditionalMetadataItems(IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request, DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final GetAdditionalMetadataItemsState state = new GetAdditionalMetadataItemsState();
		state.handler = handler;
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{
			@Override
			public void invoke()
			{
				state.handler.invoke(new ArrayList<MetadataItem>());
			}
		}, errorHandler);
		return new TaskHandle();
	}

	/**
	 * Shared between getItemsInFolder and its request callbacks; the json and list fields are
	 * filled only when a response arrives.
	 */
	class GetItemsInFolderState
	{
		public BaseDataSource dataSource;
		public MetadataItem metadataItem;
		public DataLayerMetadataItemListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public TaskHandle task;
		public String folderId;
		public Request request;
		public String strValue;
		public HashMap json;
		public Object[] list;
	} 

	/**
	 * Lists the queries and subfolders under a project or folder item, using Collection and
	 * Project from the item's properties to build the REST path.
	 */
	private TaskHandle getItemsInFolder(final IDataLayerContext context, final BaseDataSource dataSource, final AuthenticationCredentials credentials, final MetadataItem metadataItem, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final GetItemsInFolderState state = new GetItemsInFolderState();
		state.dataSource = dataSource;
		state.metadataItem = metadataItem;
		state.handler = handler;
		state.errorHandler = errorHandler;

		state.task = new TaskHandle();

		// A project has no folder id: its top-level queries are listed instead
		state.folderId = null;
		if (state.metadataItem.getItemType().equals(TFSMetadataProvider.ProjectItemType))
		{
			state.folderId = null;
		}
		else
		{
			// Folder items get FolderId from createFolderItems; without it the folder's children
			// cannot be addressed.
			if (!state.metadataItem.getProperties().containsKey("FolderId"))
			{
				state.errorHandler.invoke(new ReportPlusError("Expected FolderId parameter"));
				return new TaskHandle();
			}
	
			state.folderId = (String)state.metadataItem.getProperties().getObjectValue("FolderId");
		}

		// Each lookup has already reported its own error through errorHandler when it returns
		// null, so returning an empty handle here avoids a second report.
		String baseUrl = this.getDataSourceUrl(state.dataSource, state.errorHandler);
		if (baseUrl == null) return new TaskHandle();

		String collection = this.getMetadataItemProperty(state.metadataItem, "Collection", state.errorHandler);
		if (collection == null) return new TaskHandle();

		String project = this.getMetadataItemProperty(state.metadataItem, "Project", state.errorHandler);
		if (project == null) return new TaskHandle();
		
		// With collection C, project P and folder F, this yields "C/P/_apis/wit/queries/F"; for a
		// project it stops at "queries". A "/" is prefixed only when the base URL lacks a trailing
		// one, so exactly one slash joins them.
		String restPart = collection + "/" + project + "/_apis/wit/queries" + (state.folderId == null ? "" : "/" + state.folderId);
		if (!baseUrl.endsWith("/"))
		{
			restPart = "/" + restPart;
		}
		HashMap parameters = new HashMap();
		// The depth parameter is only sent for folder requests so that the folder's immediate
		// children come back in the "children" array read by the success handler.
		if (state.folderId != null)
		{
			parameters.put("$depth", "1");
		}
	
		state.strValue = null;
		state.json = null;
		state.list = null;

		state.request = TFSRequestBuilder.createTFSRequestBuilder(baseUrl, restPart, parameters, credentials)
			.setSuccessHandler(new ObjectBlock()
			{
				@Override
				public void invoke(Object result)
				{
					// A cancelled task drops the response silently; neither handler is called.
					if (state.task.getIsCancelled()) return;
		
					state.strValue = (String)result;
					// A null result ends the callback without calling the success handler; the
					// error handler was passed to the parser instead.
					state.json = NativeDataLayerUtility.<HashMap>deserializeFromJson(state.strValue, state.errorHandler);
					if (state.json == null) return;
					
					// A project listing returns its top-level entries under "value", while a
					// single folder returns its entries under "children".
					if (state.folderId == null)
					{				
						state.list = NativeDataLayerUtility.<Object[]>getJsonObjectArray(state.json, "value");
					}
					else
					{
						state.list = NativeDataLayerUtility.<Object[]>getJsonObjectArray(state.json, "children");
					}
	            
					// createFolderItems treats a null list as empty, so a response lacking the
					// expected array yields an empty item list rather than an error.
					state.handler.invoke(TFSMetadataProvider.this.createFolderItems(state.dataSource, state.metadataItem, state.list));
				}
			})
			.setErrorHandler(new CloudErrorBlock()
			{
				@Override
				public void invoke(CloudError error)
				{
					// Network or HTTP failures are converted into a ReportPlusError tied to the
					// data source id.
					state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.dataSource.getId()));
				}
			})
			.buildAndExecute();
	
		// Registered after buildAndExecute so state.request is already assigned when cancelling
		// the returned handle invokes this block.
		state.task.addInternalTask(new TaskHandle(new DataLayerAsyncBlock()
		{
			@Override
			public void invoke()
			{
				state.request.cancel();
			}
		}));
		return state.task;
	}


	/**
	 * Returns the data source's Url property, or reports "Url required for TFS" and returns null;
	 * every caller must check for null before building a path.
	 */
	private String getDataSourceUrl(BaseDataSource ds, DataLayerErrorBlock errorHandler)
	{
		if (ds.getProperties().containsKey("Url"))
		{
			return (String)ds.getProperties().getObjectValue("Url");
		}
		else
		{
			errorHandler.invoke(new ReportPlusError("Url required for TFS"));
			return null;
		}
	}

	/**
	 * Same contract as getDataSourceUrl for item properties; a missing Project, for example, is
	 * reported as "Project property required".
	 */
	private String getMetadataItemProperty(MetadataItem metadataItem, String propertyName, DataLayerErrorBlock errorHandler)
	{
		if (metadataItem.getProperties().containsKey(propertyName))
		{
			return (String)metadataItem.getProperties().getObjectValue(propertyName);
		}
		else
		{
			errorHandler.invoke(new ReportPlusError(propertyName + " property required"));
			return null;
		}
	}

	/**
	 * Holds the request, the parsed reply and the loop variables used while collecting collection
	 * paths in the success handler.
	 */
	class GetCollectionsState
	{
		public BaseDataSource dataSource;
		public DataLayerMetadataItemListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public TaskHandle task;
		public String baseUrl;
		public Request request;
		public String strValue;
		public HashMap json;
		public Object[] list;
		public int count;
		public ArrayList<String> names;
		public HashMap collection;
		public String collectionPath;
		public int i;
	} 

	/**
	 * Fetches the collection list from the server's jump-list endpoint and reports one container
	 * item per collection path found.
	 */
	public TaskHandle getCollections(final IDataLayerContext context, final BaseDataSource dataSource, final AuthenticationCredentials credentials, final MetadataItem metadataItem, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final GetCollectionsState state = new GetCollectionsState();
		state.dataSource = dataSource;
		state.handler = handler;
		state.errorHandler = errorHandler;

		state.task = new TaskHandle();

		state.baseUrl = this.getDataSourceUrl(state.dataSource, state.errorHandler);
		if (state.baseUrl == null) return new TaskHandle();

		// Relative to the server base URL rather than to a collection, since collections are what
		// this call discovers.
		String restPart = "_api/_common/GetJumpList";
		if (!state.baseUrl.endsWith("/"))
		{
			restPart = "/" + restPart;
		}

		// Fixed query-string values sent with every jump-list request.
		HashMap parameters = new HashMap();
		parameters.put("showTeamsOnly", "false");
		parameters.put("__v", "500");
		parameters.put("navigationContextPackage", "{}");
		parameters.put("showStoppedCollections", "false");
		parameters.put("ignoreDefaultLoad", "true");

		state.strValue = null;
		state.json = null;
		state.list = null;
		state.count = 0;
		state.names = null;
		state.collection = null;
		state.collectionPath = null;
		state.i = 0;

		state.request = TFSRequestBuilder.createTFSRequestBuilder(state.baseUrl, restPart, parameters, credentials)
			.setSuccessHandler(new ObjectBlock()
			{
				@Override
				public void invoke(Object result)
				{
					if (state.task.getIsCancelled()) return;
	
					state.strValue = (String)result;
					state.json = NativeDataLayerUtility.<HashMap>deserializeFromJson(state.strValue, state.errorHandler);
					if (state.json == null) return;
	
					// The collection entries sit in "__wrappedArray"; if it is missing, count
					// stays 0 and the handler receives an empty list.
					state.list = NativeDataLayerUtility.<Object[]>getJsonObjectArray(state.json, "__wrappedArray");
					state.count = state.list == null ? 0 : state.list.length;
					state.names = new ArrayList<String>();
					state.i = 0;
					while (state.i < state.count)
					{
						state.collection = NativeDataLayerUtility.<HashMap>getJsonObject(state.list[state.i]);
						state.collectionPath = JsonUtility.loadString(state.collection, "path");
						// Entries without a "path" string are skipped, so the result can be
						// shorter than the array.
						if (state.collectionPath != null)
						{
							state.names.add(state.collectionPath);
						}
	
						state.i = state.i + 1;
					}
	            
					state.handler.invoke(TFSMetadataProvider.this.createCollections(state.dataSource, state.baseUrl, state.names));
				}
			})
			.setErrorHandler(new CloudErrorBlock()
			{
				@Override
				public void invoke(CloudError error)
				{
					state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.dataSource.getId()));
				}
			})
			.buildAndExecute();
	
		state.task.addInternalTask(new TaskHandle(new DataLayerAsyncBlock()
		{
			@Override
			public void invoke()
			{
				state.request.cancel();
			}
		}));
		return state.task;
	}

	/**
	 * Normalises the base URL to end in "/", so base "B" and path "DefaultCollection" give the id
	 * "B/DefaultCollection".
	 */
	private ArrayList<MetadataItem> createCollections(BaseDataSource ds, String baseUrl, ArrayList<String> names)
	{
		if (!baseUrl.endsWith("/"))
		{
			baseUrl += "/";
		}
		ArrayList<MetadataItem> ret = new ArrayList<MetadataItem>();
		for (String name : names)
		{
			MetadataItem metadataItem = new MetadataItem();
			metadataItem.setId(baseUrl + name);
			metadataItem.setDataSource(ds);
			metadataItem.setDisplayName(name);
			// getProjects reads this property back to build "<collection>/_apis/projects", and
			// createProjects copies it onto each project.
			metadataItem.getProperties().setObjectValue("Collection", name);
			metadataItem.setItemType(TFSMetadataProvider.CollectionItemType);
			metadataItem.setIsContainer(true);
			ret.add(metadataItem);
		}
		return ret;
	}

	class GetProjectsState
	{
		public BaseDataSource dataSource;
		public DataLayerMetadataItemListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public TaskHandle task;
		public String baseUrl;
		public String collection;
		public Request request;
		public String strValue;
		public HashMap json;
		public Object[] list;
	} 

	/**
	 * Lists the projects of the collection named by the item's Collection property.
	 */
	private TaskHandle getProjects(final IDataLayerContext context, final BaseDataSource dataSource, final AuthenticationCredentials credentials, final MetadataItem metadataItem, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final GetProjectsState state = new GetProjectsState();
		state.dataSource = dataSource;
		state.handler = handler;
		state.errorHandler = errorHandler;

		state.task = new TaskHandle();

		state.baseUrl = this.getDataSourceUrl(state.dataSource, state.errorHandler);
		if (state.baseUrl == null) return new TaskHandle();

		state.collection = this.getMetadataItemProperty(metadataItem, "Collection", state.errorHandler);
		if (state.collection == null) return new TaskHandle();

		// With collection C this becomes "C/_apis/projects", prefixed with "/" when the base URL
		// has no trailing slash.
		String restPart = state.collection + "/_apis/projects";
		if (!state.baseUrl.endsWith("/"))
		{
			restPart = "/" + restPart;
		}

		state.strValue = null;
		state.json = null;
		state.list = null;

		// The projects request is sent with null in place of a query-parameter map.
		state.request = TFSRequestBuilder.createTFSRequestBuilder(state.baseUrl, restPart, null, credentials)
			.setSuccessHandler(new ObjectBlock()
			{
				@Override
				public void invoke(Object result)
				{
					if (state.task.getIsCancelled()) return;
	
					state.strValue = (String)result;
					state.json = NativeDataLayerUtility.<HashMap>deserializeFromJson(state.strValue, state.errorHandler);
					if (state.json == null) return;
	
					// Projects arrive in the reply's "value" array.
					state.list = NativeDataLayerUtility.<Object[]>getJsonObjectArray(state.json, "value");
					state.handler.invoke(TFSMetadataProvider.this.createProjects(state.dataSource, state.baseUrl, state.collection, state.list));
				}
			})
			.setErrorHandler(new CloudErrorBlock()
			{
				@Override
				public void invoke(CloudError error)
				{
					state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.dataSource.getId()));
				}
			})
			.buildAndExecute();
	
		state.task.addInternalTask(new TaskHandle(new DataLayerAsyncBlock()
		{
			@Override
			public void invoke()
			{
				state.request.cancel();
			}
		}));
		return state.task;
	}

	/**
	 * Builds project container items whose ids have the form base/collection/projectId, e.g. "B/",
	 * "C" and "p1" give "B/C/p1".
	 */
	private ArrayList<MetadataItem> createProjects(BaseDataSource ds, String baseUrl, String collection, Object[] values)
	{
		if (!baseUrl.endsWith("/"))
		{
			baseUrl += "/";
		}
		ArrayList<MetadataItem> ret = new ArrayList<MetadataItem>();
		int count = values.length;
		for (int i = 0; i < count; i++)
		{
			HashMap projectJson = NativeDataLayerUtility.<HashMap>getJsonObject(values[i]);
			String id = JsonUtility.loadString(projectJson, "id");
			String name = JsonUtility.loadString(projectJson, "name");
			// Entries missing either an id or a name are skipped instead of producing items with
			// blank labels or paths.
			if (StringHelper.isNullOrEmpty(id) || StringHelper.isNullOrEmpty(name))
			{
				continue;
			}
	
			MetadataItem metadataItem = new MetadataItem();
			metadataItem.setId(baseUrl + collection + "/" + id);
			metadataItem.setDataSource(ds);
			metadataItem.setDisplayName(name);
			metadataItem.getProperties().setObjectValue("Collection", collection);
			// The project id, not its display name, is stored as Project, and getItemsInFolder
			// puts it into the queries REST path.
			metadataItem.getProperties().setObjectValue("Project", id);
			metadataItem.setItemType(TFSMetadataProvider.ProjectItemType);
			metadataItem.setIsContainer(true);
			ret.add(metadataItem);
		}
		return ret;
	}

	/**
	 * Converts query-tree entries into folder or query items, with null input treated as an empty
	 * array.
	 */
	private ArrayList<MetadataItem> createFolderItems(BaseDataSource ds, MetadataItem parentItem, Object[] values)
	{
		ArrayList<MetadataItem> ret = new ArrayList<MetadataItem>();
		int count = values == null ? 0 : values.length;
		for (int i = 0; i < count; i++)
		{
			HashMap projectJson = NativeDataLayerUtility.<HashMap>getJsonObject(values[i]);
			String id = JsonUtility.loadString(projectJson, "id");
			String name = JsonUtility.loadString(projectJson, "name");
			boolean isFolder = JsonUtility.loadBool(projectJson, "isFolder");
			if (StringHelper.isNullOrEmpty(id) || StringHelper.isNullOrEmpty(name))
			{
				continue;
			}
	
			MetadataItem metadataItem = new MetadataItem();
			// Child ids extend the parent's id, e.g. parent "B/C/p1" and entry "q7" give
			// "B/C/p1/q7".
			metadataItem.setId(parentItem.getId() + "/" + id);
			metadataItem.setDataSource(ds);
			metadataItem.setDisplayName(name);
			// Collection and Project are copied down unchanged so a nested folder can build the
			// same REST path as its project.
			metadataItem.getProperties().setObjectValue("Collection", parentItem.getProperties().getObjectValue("Collection"));
			metadataItem.getProperties().setObjectValue("Project", parentItem.getProperties().getObjectValue("Project"));
			if (isFolder)
			{
				// FolderId is what getItemsInFolder needs to expand this folder later.
				metadataItem.getProperties().setObjectValue("FolderId", id);
				metadataItem.setIsContainer(true);
				metadataItem.setItemType(TFSMetadataProvider.FolderItemType);
			}
			else
			{
				// Queries are leaves that hold data rather than children.
				metadataItem.setIsContainer(false);
				metadataItem.setHasData(true);
				metadataItem.setItemType(TFSMetadataProvider.QueryItemType);

				// The attached DataSourceItem reuses the item's id and carries Collection, Project
				// and the query id, with tabular data flagged.
				DataSourceItem dataSourceItem = new DataSourceItem();
				dataSourceItem.setId(metadataItem.getId());
				dataSourceItem.setDataSourceId(ds.getId());
				dataSourceItem.getProperties().setObjectValue("Collection", parentItem.getProperties().getObjectValue("Collection"));
				dataSourceItem.getProperties().setObjectValue("Project", parentItem.getProperties().getObjectValue("Project"));
				dataSourceItem.getProperties().setObjectValue("QueryId", id);
				dataSourceItem.setHasTabularData(true);

				metadataItem.setDataSourceItem(dataSourceItem);
			}
			ret.add(metadataItem);
		}
		return ret;
	}

	/**
	 * No resource lookup is provided; the method returns null for any request.
	 */
	public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler)
	{
		return null;
	}

	/**
	 * No group metadata is provided for any group id.
	 */
	public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId)
	{
		return null;
	}

	/**
	 * No icons are supplied; null is returned for any icon id.
	 */
	public MetadataIcon getIcon(IDataLayerContext context, String iconId)
	{
		return null;
	}

	class GetParametersState
	{
		public DataLayerPropertyDescriptorListSuccessBlock handler;
	} 

	/**
	 * Reports no parameters, delivering an empty list asynchronously on the task executor.
	 */
	@Override
	public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, DataLayerPropertyDescriptorListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final GetParametersState state = new GetParametersState();
		state.handler = handler;
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{
			@Override
			public void invoke()
			{
				state.handler.invoke(new ArrayList<PropertyDescriptor>());
			}
		}, errorHandler);
		return new TaskHandle();
	}

	class GetParameterValuesState
	{
		public DataLayerValueDescriptorListSuccessBlock handler;
	} 

	/**
	 * Reports no parameter values, delivering an empty list asynchronously in the same way as
	 * getParameters.
	 */
	public TaskHandle getParameterValues(IDataLayerContext context, MetadataProviderParameterValuesRequest request, DataLayerValueDescriptorListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final GetParameterValuesState state = new GetParameterValuesState();
		state.handler = handler;
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{
			@Override
			public void invoke()
			{
				state.handler.invoke(new ArrayList<>());
			}
		}, errorHandler);
		return new TaskHandle();
	}

	/**
	 * Describes this provider with id "TFS", which also serves as the localization key for its
	 * display name.
	 */
	public ProviderMetadata getProviderMetadata(IDataLayerContext context)
	{
		ProviderMetadata provider = new ProviderMetadata();
		provider.setId("TFS");
		provider.setDisplayName(NativeDataLayerLocalizeUtil.localizeWithContext(this, provider.getId()));
		provider.setIsContainer(true);
		provider.setIsResourceBased(false);
		provider.setItemType("METADATA-ITEM-TYPE-PROVIDER");
		provider.setIconId("METADATA-ITEM-TYPE-PROVIDER");

		ArrayList<PropertyDescriptor> dataSourceProperties = new ArrayList<PropertyDescriptor>();
		// Url is the only data-source property declared here, and getDataSourceUrl reads it before
		// every request.
		dataSourceProperties.add(ProvidersHelper.createPropertyDescriptor("Url", PropertyDescriptorType.STRING1, true));
		provider.setDataSourceProperties(dataSourceProperties);
		return provider;
	}

	/**
	 * Builds the tree root from the data source's id and description; its item type is the one
	 * getChildren maps to getCollections.
	 */
	public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request)
	{
		BaseDataSource dataSource = request.getDataSource();

		MetadataItem rootItem = new MetadataItem();
		rootItem.setDataSource(dataSource);
		rootItem.setDataSourceItem(null);
		rootItem.setDisplayName(dataSource.getDescription());
		rootItem.setGroupId("GROUP-DATASTORES");
		rootItem.setHasData(false);
		rootItem.setHasResource(false);
		rootItem.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
		rootItem.setId(dataSource.getId());
		rootItem.setIsContainer(true);
		rootItem.setItemType("METADATA-ITEM-TYPE-DATASOURCE");
		return rootItem;
	}
}

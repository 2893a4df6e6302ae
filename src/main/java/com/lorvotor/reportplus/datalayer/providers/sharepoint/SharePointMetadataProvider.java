/*
 * Turns a SharePoint connection into browsable metadata and lists the choices for a list's View
 * parameter. getChildren and getParameterValues work the same way. Each first gets a
 * SharePointFileManager from the file manager provider. It then starts one request, keeps the
 * manager retained until the success or error callback has run, and returns a TaskHandle at once;
 * cancelling that handle cancels the request through its key. Each fetched entry is mapped by
 * processSharePointItem or processSharePointUser. generateListUrl builds the absolute URLs needed
 * for libraries and folders.
 */
package com.lorvotor.reportplus.datalayer.providers.sharepoint;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.CloudFile;
import com.lorvotor.controls.CloudFilesBlock;
import com.lorvotor.controls.GenericCloudFile;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.ItemsBlock;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.SharePointFile;
import com.lorvotor.controls.SharePointFileBase;
import com.lorvotor.controls.SharePointFileManager;
import com.lorvotor.controls.SharePointFolder;
import com.lorvotor.controls.SharePointLibrary;
import com.lorvotor.controls.SharePointList;
import com.lorvotor.controls.SharePointListBase;
import com.lorvotor.controls.SharePointListItem;
import com.lorvotor.controls.SharePointSite;
import com.lorvotor.controls.SharePointUser;
import com.lorvotor.controls.SharePointView;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerValueDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestCacheSettings;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParameterValuesRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRequestContext;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.ResourceItemMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.ValueDescriptor;
import com.lorvotor.reportplus.datalayer.engine.util.AsyncObjectRetainer;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseCloudMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;

import java.util.ArrayList;

/**
 * Metadata provider for SharePoint. Its item and group ids are what getChildren accepts as parent
 * types and what it stamps on the children it returns.
 */
public class SharePointMetadataProvider extends BaseCloudMetadataProvider {
	/**
	 * Shared by all instances and set once in the static block; only the folder-listing error path
	 * logs through it.
	 */
	private static ILogger logger;

	static {
		SharePointMetadataProvider.logger = LoggerFactory.getInstance().getLogger("SharePointMetadataProvider");
	}

	/**
	 * Provider id returned by getProviderId.
	 */
	public static final String ProviderId = "SHAREPOINT";
	/**
	 * Item types given to children; getChildren also accepts TypeSite, TypeList, TypeLibrary and
	 * TypePeople as parent types, so these items can be expanded.
	 */
	public static final String TypeSite = "TYPE-SITE";
	public static final String TypeList = "TYPE-LIST";
	public static final String TypeLibrary = "TYPE-LIBRARY";
	public static final String TypePeople = "TYPE-PEOPLE";
	/**
	 * Group ids that sort children into sections; the folder and file branches of
	 * processSharePointItem set the same strings as literals.
	 */
	public static final String GroupPeople = "GROUP-PEOPLE";
	public static final String GroupSites = "GROUP-SITES";
	public static final String GroupLists = "GROUP-LISTS";
	public static final String GroupLibraries = "GROUP-LIBRARIES";
	public static final String GroupItems = "GROUP-ITEMS";
	public static final String GroupFolders = "GROUP-FOLDERS";
	public static final String GroupFiles = "GROUP-FILES";

	public SharePointMetadataProvider(final SharePointProvider provider) {
		super(provider);
	}

	/**
	 * Gets the SharePoint specific metadata.
	 */
	@Override
	public ProviderMetadata getProviderMetadata(final IDataLayerContext context) {
		// Describes the provider as a container whose connection is OAuth based rather than a
		// single resource.
		final ProviderMetadata metadata = new ProviderMetadata();
		metadata.setDisplayName(this.getProviderLocalizedName());
		metadata.setGroupId("GROUP-CONTENT-MANAGERS");
		metadata.setId(this.getProviderId());
		metadata.setIsContainer(true);
		metadata.setIsResourceBased(false);
		metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
		metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");
		metadata.setIsOAuthBased(true);
		final ArrayList<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
		// The site URL is the first data source property; it is also the Url that getChildren,
		// generateListUrl and the People item read later.
		properties.add(
				ProvidersHelper.createPropertyDescriptor(EngineConstants.urlPropertyName, PropertyDescriptorType.STRING1, true));
		// The authentication method defaults to Windows and is limited to two choices, Windows and
		// Office 365, each using the same string as value and label.
		final PropertyDescriptor authProperty = ProvidersHelper
				.createPropertyDescriptor(EngineConstants.authenticationMethodPropertyName, PropertyDescriptorType.STRING1, true);
		authProperty.setDefaultValue(EngineConstants.authenticationMode_WINDOWS);
		authProperty.setValidValues(new ArrayList<ValueDescriptor>());
		authProperty.getValidValues().add(
				new ValueDescriptor(EngineConstants.authenticationMode_WINDOWS, EngineConstants.authenticationMode_WINDOWS));
		authProperty.getValidValues().add(
				new ValueDescriptor(EngineConstants.authenticationMode_OFFICE365, EngineConstants.authenticationMode_OFFICE365));
		properties.add(authProperty);
		metadata.setDataSourceProperties(properties);
		return metadata;
	}

	/**
	 * Returns null, so no SharePoint-specific main icon is supplied.
	 */
	protected String getMainProviderIcon() {
		return null;
	}

	@Override
	protected String getProviderId() {
		return SharePointMetadataProvider.ProviderId;
	}

	/**
	 * Holds the inputs and later results of one getChildren call. The lambdas cannot assign
	 * captured locals, so the manager, retainer and request key are written into these fields as
	 * the asynchronous steps progress.
	 */
	class GetChildrenState {
		public BaseDataSource dataSource;
		public MetadataItem parentItem;
		public String parentType;
		public TaskHandle task;
		public ArrayList<MetadataItem> itemsList;
		public SharePointFileManager manager;
		public AsyncObjectRetainer retainer;
		public String key;
		public IDataLayerContext context;
		public MetadataProviderChildrenRequest request;
		public DataLayerMetadataItemListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}

	@Override
	public TaskHandle getChildren(final IDataLayerContext context, final MetadataProviderChildrenRequest request,
			final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		// A new state object is made per call, so concurrent calls do not share a manager,
		// retainer or key.
		final SharePointMetadataProvider.GetChildrenState state = new SharePointMetadataProvider.GetChildrenState();
		state.context = context;
		state.request = request;
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.dataSource = state.request.getDataSource();
		state.parentItem = state.request.getParentItem();
		state.parentType = state.parentItem.getItemType();
		// With no item type, the error handler runs synchronously and the returned handle has no
		// internal task, so cancelling it does nothing.
		if (state.parentType == null) {
			state.errorHandler.invoke(new ReportPlusError("Invalid item type: null"));
			return new TaskHandle();
		}
		// The handle is returned before the manager is ready; its internal task is attached only
		// once the request has started.
		state.task = new TaskHandle();
		// These are the only parent types that can be expanded. The data source root, folders,
		// sites, lists, libraries and the People entry all go through the same folder query.
		final ArrayList allowedTypes = new ArrayList();
		allowedTypes.add("METADATA-ITEM-TYPE-DATASOURCE");
		allowedTypes.add("METADATA-ITEM-TYPE-FOLDER");
		allowedTypes.add(SharePointMetadataProvider.TypeSite);
		allowedTypes.add(SharePointMetadataProvider.TypeList);
		allowedTypes.add(SharePointMetadataProvider.TypeLibrary);
		allowedTypes.add(SharePointMetadataProvider.TypePeople);
		if (allowedTypes.contains(state.parentType)) {
			state.itemsList = new ArrayList<MetadataItem>();
			this.getFileManagerProvider(state.request.getContext()).getCloudFileManager(state.context,
					state.request.getContext(), state.dataSource, managerObject -> {
						// The data source item id is the path to query; items built by
						// processSharePointItem use their path identifier as id. With no item, as
						// at the data source root, the connection's Url is used instead.
						final String path = state.parentItem.getDataSourceItem() != null ? state.parentItem.getDataSourceItem().getId()
								: (String) state.parentItem.getDataSource().getProperties().getObjectValue("Url");
								state.manager = (SharePointFileManager) managerObject;
								// The manager is retained so it stays referenced while the request
								// is in flight; both callbacks release it after notifying the
								// caller.
								state.retainer = AsyncObjectRetainer.createRetainer();
								state.retainer.retainObject(state.manager);
								final Request filesRequest = state.manager.getFilesInFolder(path,
										items -> {
											// Copies the results into a list of Object so each
											// entry can be type-tested below.
											final ArrayList<Object> items2 = new ArrayList<Object>();
											for (int i = 0; i < items.size(); ++i) {
												items2.add(items.get(i));
											}
											// At the data source root the People entry is added
											// first, ahead of every fetched item.
											if (state.parentType.equals("METADATA-ITEM-TYPE-DATASOURCE")) {
												final MetadataItem peopleItem = getPeopleMetadataItem(
														state.dataSource);
												state.itemsList.add(peopleItem);
											}
											for (int j = 0; j < items2.size(); ++j) {
												// Cloud files and SharePoint users are mapped.
												// Entries of any other type are skipped and do not
												// appear in the result.
												if (items2.get(j) instanceof CloudFile) {
													final CloudFile cloudItem = (CloudFile) items2.get(j);
													state.itemsList.add(processSharePointItem(
															state.context, state.request.getContext(), state.dataSource, cloudItem,
															state.request.getCacheSettings()));
												} else if (items2.get(j) instanceof SharePointUser) {
													final SharePointUser spUser = (SharePointUser) items2.get(j);
													state.itemsList.add(
															processSharePointUser(state.context, state.dataSource, spUser));
												}
											}
											// The handler gets the list before the manager is
											// released. A parent with no contents yields an empty
											// list, or just the People entry at the root.
											state.handler.invoke(state.itemsList);
											state.retainer.stopRetainingObject(state.manager);
				  },
				  error -> {
					  // The raw error is logged, then turned into a ReportPlusError tied to the
					  // data source id for the caller.
					  logger.info("Get files in folder failed: {}", error);
					  state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.dataSource.getId()));
					  state.retainer.stopRetainingObject(state.manager);
				  });
						// executeReq returns a key that identifies the running request; cancelReq
						// needs it later.
						state.key = this.executeReq(filesRequest);
						// Cancelling the handle returned to the caller cancels the request through
						// this key.
						state.task.setInternalTask(new TaskHandle((DataLayerAsyncBlock) (() -> this.cancelReq(state.key))));
					}, state.errorHandler);
		} else {
			// Unsupported parent types are reported synchronously, and the handle is returned with
			// no internal task.
			state.errorHandler.invoke(new ReportPlusError("Not supported type: " + state.parentType));
		}
		return state.task;
	}

	/**
	 * Adds nothing; SharePoint items get their properties in processSharePointItem instead.
	 */
	@Override
	protected void addDataSourceItemProperties(final DataSourceItem dsItem, final CloudFile cloudItem) {
	}

	/**
	 * Maps a single cloud item the same way getChildren maps folder contents.
	 */
	@Override
	public MetadataItem processCloudItem(final IDataLayerContext context,
			final MetadataProviderRequestContext requestContext, final BaseDataSource dataSource, final CloudFile cloudItem,
			final RequestCacheSettings cacheConfig) {
		return this.processSharePointItem(context, requestContext, dataSource, cloudItem, cacheConfig);
	}

	/**
	 * Per-call holder for getParameterValues, filled across its asynchronous steps for the same
	 * reason as GetChildrenState.
	 */
	class GetParameterValuesState {
		public BaseDataSource dataSource;
		public BaseDataSourceItem dsItem;
		public TaskHandle task;
		public SharePointFileManager manager;
		public AsyncObjectRetainer retainer;
		public String key;
		public DataLayerValueDescriptorListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}

	/**
	 * Only the View parameter has values here: the non-hidden views of the list that the data
	 * source item points to.
	 */
	public TaskHandle getParameterValues(final IDataLayerContext context, final MetadataProviderParameterValuesRequest request,
			final DataLayerValueDescriptorListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		final SharePointMetadataProvider.GetParameterValuesState state = new SharePointMetadataProvider.GetParameterValuesState();
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.dataSource = request.getDataSource();
		state.dsItem = request.getDataSourceItem();
		final String parameterName = request.getParameterName();
		// Any other parameter gets an empty list. It is still delivered through the task executor,
		// so the handler is never called on the caller's stack.
		if (!parameterName.equals("View")) {
			context.getTaskExecutor().executeAsync((DataLayerAsyncBlock) (() -> state.handler.invoke(new ArrayList<ValueDescriptor>())),
					state.errorHandler);
			return new TaskHandle();
		}
		state.task = new TaskHandle();
		this.getFileManagerProvider(request.getContext()).getCloudFileManager(context, request.getContext(), state.dataSource,
				managerObject -> {
					// The list's absolute URL is the item's web URL joined directly to the list
					// path taken from the item. No separator is added between them.
					final String webUrl = (String) state.dsItem
							.getProperties().getObjectValue(EngineConstants.webUrlPropertyName);
					final String listPath = SharePointUtility.getSharePointListPath(state.dsItem);
					final String listUrl = webUrl + listPath;
					state.manager = (SharePointFileManager) managerObject;
					state.retainer = AsyncObjectRetainer.createRetainer();
					state.retainer.retainObject(state.manager);
					final Request loadListViewsRequest = state.manager.loadListViews(listUrl,
							cloudItemsViews -> {
								final ArrayList<ValueDescriptor> parameterValues = new ArrayList<ValueDescriptor>();
								for (int i = 0; i < cloudItemsViews.size(); ++i) {
									final SharePointView view = (SharePointView) cloudItemsViews.get(i);
									// Hidden views are left out. Each visible view becomes a
									// descriptor whose value is the view id and whose label is its
									// title.
									if (!view.getHidden()) {
										final ValueDescriptor valueDescriptor = new ValueDescriptor(view.getId(), view.getTitle());
										parameterValues.add(valueDescriptor);
									}
								}
								state.handler.invoke(parameterValues);
								// Released only after the handler has run, matching the error path
								// below.
								state.retainer.stopRetainingObject(state.manager);
			  },
			  error -> {
				  state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.dataSource.getId()));
				  state.retainer.stopRetainingObject(state.manager);
			  });
					state.key = this.executeReq(loadListViewsRequest);
					state.task.setInternalTask(new TaskHandle((DataLayerAsyncBlock) (() -> this.cancelReq(state.key))));
				}, state.errorHandler);
		return state.task;
	}

	/**
	 * Builds the People entry shown at the data source root. Its item id is "People:" followed by
	 * the connection Url, so it identifies the site's people search rather than one user. It is
	 * both a container, since TYPE-PEOPLE is an accepted parent type, and has tabular data of its
	 * own.
	 */
	private MetadataItem getPeopleMetadataItem(final BaseDataSource dataSource) {
		final DataSourceItem dsItem = new DataSourceItem();
		dsItem.setDataSourceId(dataSource.getId());
		dsItem.setHasTabularData(true);
		dsItem.setTitle("People");
		dsItem.setId("People:" + dataSource.getProperties().getObjectValue(EngineConstants.urlPropertyName));
		dsItem.setDescription("People search");
		dsItem.getProperties().setObjectValue(EngineConstants.itemTypePropertyName, "People");
		final MetadataItem peopleItem = new MetadataItem();
		peopleItem.setDataSource(dataSource);
		peopleItem.setDataSourceItem(dsItem);
		peopleItem.setId("TYPE-PEOPLE");
		peopleItem.setIconId("TYPE-PEOPLE");
		peopleItem.setDisplayName("People");
		peopleItem.setItemType("TYPE-PEOPLE");
		peopleItem.setGroupId("GROUP-PEOPLE");
		peopleItem.setIsContainer(true);
		peopleItem.setHasData(true);
		return peopleItem;
	}

	/**
	 * Maps one cloud item to metadata. The data source item id is the item's path identifier,
	 * which getChildren later queries when the item is expanded. The metadata id is the item's
	 * open URL. The instanceof chain runs in order, so an object that matches several types takes
	 * the first branch.
	 */
	private MetadataItem processSharePointItem(final IDataLayerContext context,
			final MetadataProviderRequestContext requestContext, final BaseDataSource dataSource, final CloudFile cloudItem,
			final RequestCacheSettings cacheConfig) {
		final DataSourceItem dsItem = new DataSourceItem();
		dsItem.setId(cloudItem.getPathIdentifier());
		dsItem.setTitle(cloudItem.getName());
		dsItem.setDescription(cloudItem.getName());
		dsItem.setHasTabularData(true);
		dsItem.setDataSourceId(dataSource.getId());
		final MetadataItem dsItemMetadata = new MetadataItem();
		dsItemMetadata.setDataSource(dataSource);
		dsItemMetadata.setId(cloudItem.getOpenUrl());
		dsItemMetadata.setDisplayName(cloudItem.getName());
		dsItemMetadata.setIsContainer(true);
		dsItemMetadata.setHasData(true);
		// A site's web URL is its own path identifier.
		if (cloudItem instanceof SharePointSite) {
			dsItem.getProperties().setObjectValue(EngineConstants.itemTypePropertyName, EngineConstants.sharepointSiteItemType);
			dsItem.getProperties().setObjectValue(EngineConstants.webUrlPropertyName, cloudItem.getPathIdentifier());
			dsItemMetadata.setItemType(SharePointMetadataProvider.TypeSite);
			dsItemMetadata.setGroupId(SharePointMetadataProvider.GroupSites);
		} else if (cloudItem instanceof SharePointLibrary) {
			final String listUrl = this.generateListUrl(dataSource, cloudItem);
			dsItem.getProperties().setObjectValue(EngineConstants.itemTypePropertyName, EngineConstants.sharepointListItemType);
			dsItem.getProperties().setObjectValue(EngineConstants.webUrlPropertyName,
					((SharePointListBase) cloudItem).getParentWebUrl());
			dsItem.getProperties().setObjectValue(EngineConstants.listUrlPropertyName, listUrl);
			dsItem.getProperties().setObjectValue(EngineConstants.listIdPropertyName,
					((SharePointListBase) cloudItem).getListId());
			dsItem.getProperties().setObjectValue(EngineConstants.isLibraryPropertyName, true);
			dsItemMetadata.setItemType(SharePointMetadataProvider.TypeLibrary);
			dsItemMetadata.setGroupId(SharePointMetadataProvider.GroupLibraries);
		} else if (cloudItem instanceof SharePointList) {
			dsItem.getProperties().setObjectValue(EngineConstants.itemTypePropertyName, EngineConstants.sharepointListItemType);
			dsItem.getProperties().setObjectValue(EngineConstants.webUrlPropertyName,
					((SharePointListBase) cloudItem).getParentWebUrl());
			dsItem.getProperties().setObjectValue(EngineConstants.listUrlPropertyName, cloudItem.getOpenUrl());
			dsItem.getProperties().setObjectValue(EngineConstants.listIdPropertyName,
					((SharePointListBase) cloudItem).getListId());
			dsItem.getProperties().setObjectValue(EngineConstants.isLibraryPropertyName, false);
			dsItemMetadata.setItemType(SharePointMetadataProvider.TypeList);
			dsItemMetadata.setGroupId(SharePointMetadataProvider.GroupLists);
		} else if (cloudItem instanceof SharePointFolder) {
			// Folders store the same absolute URL as both the list item URL and the folder
			// relative path.
			final String folderUrl = this.generateListUrl(dataSource, cloudItem);
			dsItem.getProperties().setObjectValue(EngineConstants.itemTypePropertyName, "ListItem");
			dsItem.getProperties().setObjectValue(EngineConstants.webUrlPropertyName,
					((SharePointFileBase) cloudItem).getParentWebUrl());
			// For folders and files, the list id and list item id are parsed out of the path
			// identifier rather than read from typed properties.
			dsItem.getProperties().setObjectValue(EngineConstants.listIdPropertyName,
					SharePointFile.extractListId(cloudItem.getPathIdentifier()));
			dsItem.getProperties().setObjectValue(EngineConstants.listItemIdPropertyName,
					SharePointFile.extractListItemId(cloudItem.getPathIdentifier()));
			dsItem.getProperties().setObjectValue(EngineConstants.listItemUrlPropertyName, folderUrl);
			dsItem.getProperties().setObjectValue(EngineConstants.isFolderPropertyName, true);
			dsItem.getProperties().setObjectValue(EngineConstants.folderRelativePathPropertyName, folderUrl);
			dsItemMetadata.setItemType("METADATA-ITEM-TYPE-FOLDER");
			dsItemMetadata.setIconId("METADATA-ITEM-TYPE-FOLDER");
			dsItemMetadata.setGroupId("GROUP-FOLDERS");
		} else if (cloudItem instanceof SharePointFile || cloudItem instanceof GenericCloudFile) {
			dsItem.setHasTabularData(false);
			dsItem.setHasAsset(true);
			dsItem.getProperties().setObjectValue(EngineConstants.itemTypePropertyName, "ListItem");
			if (cloudItem instanceof GenericCloudFile) {
				// A generic file's web URL comes from its path identifier when one can be derived;
				// otherwise it falls back to the connection Url.
				final String parentWebUrl = SharePointFileBase.getParentWebUrlFromPathIdentifier(cloudItem.getPathIdentifier());
				if (parentWebUrl != null) {
					dsItem.getProperties().setObjectValue(EngineConstants.webUrlPropertyName, parentWebUrl);
				} else {
					dsItem.getProperties().setObjectValue(EngineConstants.webUrlPropertyName,
							dataSource.getProperties().getObjectValue(EngineConstants.urlPropertyName));
				}
			} else {
				dsItem.getProperties().setObjectValue(EngineConstants.webUrlPropertyName,
						((SharePointFileBase) cloudItem).getParentWebUrl());
			}
			dsItem.getProperties().setObjectValue(EngineConstants.listIdPropertyName,
					SharePointFile.extractListId(cloudItem.getPathIdentifier()));
			dsItem.getProperties().setObjectValue(EngineConstants.listItemIdPropertyName,
					SharePointFile.extractListItemId(cloudItem.getPathIdentifier()));
			dsItem.getProperties().setObjectValue(EngineConstants.listItemUrlPropertyName, cloudItem.getDownloadUrl());
			dsItem.getProperties().setObjectValue(EngineConstants.assetContentTypePropertyName, cloudItem.getMimeType());
			final ResourceItemMetadata resourceItemMetadata = new ResourceItemMetadata();
			resourceItemMetadata.setDataSource(dataSource);
			resourceItemMetadata.setDataSourceItem(dsItem);
			resourceItemMetadata.setId(cloudItem.getOpenUrl());
			resourceItemMetadata.setDisplayName(cloudItem.getName());
			resourceItemMetadata.setItemType("METADATA-ITEM-TYPE-FILE");
			resourceItemMetadata.setIconId("METADATA-ITEM-TYPE-FILE");
			resourceItemMetadata.setHasResource(true);
			// An empty or missing MIME type is replaced by one looked up from the file name's
			// extension.
			resourceItemMetadata.setContentType(StringHelper.isNullOrEmpty(cloudItem.getMimeType())
					? this.getContentType(NativeDataLayerUtility.getFileExtension(cloudItem.getName())) : cloudItem.getMimeType());
					resourceItemMetadata.setGroupId("GROUP-FILES");
					return this.processFileItem(context, requestContext, resourceItemMetadata, cacheConfig);
		} else if (cloudItem instanceof SharePointListItem) {
			dsItem.getProperties().setObjectValue(EngineConstants.itemTypePropertyName, "ListItem");
			dsItem.getProperties().setObjectValue(EngineConstants.webUrlPropertyName,
					((SharePointListItem) cloudItem).getParentWebUrl());
			dsItem.getProperties().setObjectValue(EngineConstants.listIdPropertyName,
					((SharePointListItem) cloudItem).getListId());
			dsItem.getProperties().setObjectValue(EngineConstants.listItemIdPropertyName,
					((SharePointListItem) cloudItem).getListItemID());
		}
		dsItemMetadata.setDataSourceItem(dsItem);
		return dsItemMetadata;
	}

	/**
	 * Maps a user returned by a folder query. The user's title serves as metadata id and display
	 * name, so two users with the same title get the same id.
	 */
	private MetadataItem processSharePointUser(final IDataLayerContext context, final BaseDataSource dataSource,
			final SharePointUser spUser) {
		final DataSourceItem dsItem = new DataSourceItem();
		dsItem.setHasTabularData(true);
		dsItem.setDataSourceId(dataSource.getId());
		// A user is read as the site's people, the data the People entry has.
		dsItem.setId("People:" + dataSource.getProperties().getObjectValue(EngineConstants.urlPropertyName));
		dsItem.setTitle(spUser.getTitle());
		dsItem.getProperties().setObjectValue(EngineConstants.itemTypePropertyName, "People");
		final MetadataItem dsItemMetadata = new MetadataItem();
		dsItemMetadata.setDataSource(dataSource);
		dsItemMetadata.setId(spUser.getTitle());
		dsItemMetadata.setDisplayName(spUser.getTitle());
		dsItemMetadata.setItemType(SharePointMetadataProvider.TypePeople);
		dsItemMetadata.setGroupId(SharePointMetadataProvider.GroupPeople);
		dsItemMetadata.setIsContainer(true);
		dsItemMetadata.setHasData(true);
		dsItemMetadata.setDataSourceItem(dsItem);
		return dsItemMetadata;
	}

	/**
	 * Builds an absolute URL by joining the host part of the connection Url to the item's
	 * server-relative URL.
	 */
	private String generateListUrl(final BaseDataSource dataSource, final CloudFile cloudItem) {
		String baseUrl = (String) dataSource.getProperties().getObjectValue("Url");
		final String siteToFind = ".sharepoint.com";
		final int sharepointComIndex = NativeStringUtility.indexOf(baseUrl, siteToFind);
		// The relative path is server-relative: it follows the scheme and host alone.
		if (sharepointComIndex >= 0) {
			// For a SharePoint Online host, everything after the ".sharepoint.com" suffix is
			// dropped, keeping the scheme and host.
			baseUrl = NativeStringUtility.substring(baseUrl, 0, sharepointComIndex + siteToFind.length());
		} else {
			baseUrl = baseUrl.replaceFirst("^([^:/]+://[^/]+).*$", "$1");
		}
		String relativePath = "";
		// ServerRawRelativeUrl is preferred over ServerRelativeUrl. If the item's JSON has
		// neither, the result is the bare host.
		if (cloudItem.getJSONObject().containsKey("ServerRawRelativeUrl")) {
			relativePath = (String) cloudItem.getJSONObject().get("ServerRawRelativeUrl");
		} else if (cloudItem.getJSONObject().containsKey("ServerRelativeUrl")) {
			relativePath = (String) cloudItem.getJSONObject().get("ServerRelativeUrl");
		}
		// For example, a host part plus a relative URL of "/sites/a/Docs" gives the host
		// immediately followed by "/sites/a/Docs", since the relative URL already begins with a
		// slash.
		return baseUrl + relativePath;
	}
}

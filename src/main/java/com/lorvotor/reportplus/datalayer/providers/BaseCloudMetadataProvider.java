/*
 * Lists the children of a cloud data source root or folder and turns each cloud entry into a
 * metadata item. getChildren obtains a CloudFileManager asynchronously, asks it for the files
 * under the parent's path, sorts them by name without regard to case, converts each through
 * processCloudItem and passes the whole list to the success handler. The returned TaskHandle is
 * created at once, and its cancel action is attached later, inside the manager callback, once the
 * listing request has been executed. Subclasses supply addDataSourceItemProperties to add their
 * own fields to file items.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.CloudFile;
import com.lorvotor.controls.CloudFileManager;
import com.lorvotor.controls.CloudFilesBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerCompareBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestCacheSettings;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRequestContext;
import com.lorvotor.reportplus.datalayer.api.ResourceItemMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;

public abstract class BaseCloudMetadataProvider extends BaseResourceMetadataProvider {

    /**
     * Shared by all instances; used here only to log failed listings.
     */
    private static ILogger logger = LoggerFactory.getInstance().getLogger("BaseCloudMetadataProvider");

    /**
     * Used as item type, group id and icon id of the items built here; getChildren also matches a
     * parent's type against the folder value.
     */
    public static final String CloudFolderItemType = "METADATA-ITEM-TYPE-FOLDER";
    public static final String CloudFileItemType = "METADATA-ITEM-TYPE-FILE";

    private String _providerId;
    private BaseCloudProvider _provider;

    /**
     * The provider key is read once here and kept for getProviderId.
     */
    public BaseCloudMetadataProvider(BaseCloudProvider provider) {
        _providerId = provider.getProviderKey();
        _provider = provider;
    }

    /**
     * The request context is ignored; the result is always the wrapped provider's file manager
     * provider.
     */
    protected BaseCloudFileManagerProvider getFileManagerProvider(IDataLayerRequestContext requestContext) {
        return this._provider.getFileManagerProvider();
    }

    /**
     * Holds the state the nested anonymous callbacks share; key is written after the request
     * starts and read later by the cancel block.
     */
    class GetChildrenClosure {
        public BaseDataSource dataSource;
        public MetadataItem parentItem;
        public TaskHandle task;
        public ArrayList<MetadataItem> itemsList;
        public String key;

        public IDataLayerContext context;
        public MetadataProviderChildrenRequest request;
        public DataLayerMetadataItemListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Results and errors arrive only through handler and errorHandler; the returned handle exists
     * only for cancellation.
     */
    public TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final BaseCloudMetadataProvider.GetChildrenClosure closure = new BaseCloudMetadataProvider.GetChildrenClosure();

        closure.context = context;
        closure.request = request;
        closure.handler = handler;
        closure.errorHandler = errorHandler;

        closure.dataSource = closure.request.getDataSource();
        closure.parentItem = closure.request.getParentItem();
        String parentType = closure.parentItem.getItemType();

        // A null type reports an error at once and returns a new handle with no work behind it.
        if (parentType == null) {
            closure.errorHandler.invoke(new ReportPlusError("Invalid item type: null"));
            return new TaskHandle();
        }

        // This handle is returned synchronously, before the file manager is available; its
        // internal task is set inside the manager callback.
        closure.task = new TaskHandle();

        // Only data source roots and folders have children; any other type reports "Not supported
        // type" and returns a handle with no internal task.
        if (parentType.equals("METADATA-ITEM-TYPE-DATASOURCE") || parentType.equals("METADATA-ITEM-TYPE-FOLDER")) {
            closure.itemsList = new ArrayList<MetadataItem>();
            this.getFileManagerProvider(closure.request.getContext()).getCloudFileManager(closure.context, closure.request.getContext(), closure.dataSource, new DataLayerObjectSuccessBlock() {
                public void invoke(Object managerObject) {
                    CloudFileManager manager = (CloudFileManager) managerObject;

                    // A data source root lists the empty path; a folder lists its id, which
                    // processCloudItem sets to the cloud path identifier.
                    String path = "";

                    if (closure.parentItem.getItemType().equals(BaseCloudMetadataProvider.CloudFolderItemType)) {
                        path = closure.parentItem.getId();
                    }

                    Request filesRequest = manager.getFilesInFolder(path, new CloudFilesBlock() {
                        public void invoke(ArrayList cloudItems) {
                            // Copies the untyped cloud result into a list owned here before
                            // sorting it.
                            ArrayList items = new ArrayList();
                            for (int i = 0; i < cloudItems.size(); ++i) {
                                items.add(cloudItems.get(i));
                            }

                            NativeDataLayerUtility.sortArray(items, new DataLayerCompareBlock() {
                                public int invoke(Object x, Object y) {
                                    CloudFile itemX = (CloudFile) x;
                                    CloudFile itemY = (CloudFile) y;
                                    // Both names are lowercased first, so "alpha.csv" sorts before
                                    // "Beta.xlsx"; a plain compareTo would put "Beta" first
                                    // because 'B' is below 'a'.
                                    return StringHelper.toLowerCaseInvariant(itemX.getName()).compareTo(StringHelper.toLowerCaseInvariant(itemY.getName()));
                                }

                            });
                            for (int i = 0; i < items.size(); ++i) {
                                CloudFile cloudItem = (CloudFile) items.get(i);

                                // Every entry is converted with the request's own data source and
                                // cache settings.
                                closure.itemsList.add(BaseCloudMetadataProvider.this.processCloudItem(closure.context, closure.request.getContext(), closure.request.getDataSource(), cloudItem, closure.request.getCacheSettings()));
                            }

                            // Called once, after all entries are converted; an empty folder yields
                            // an empty list.
                            closure.handler.invoke(closure.itemsList);
                        }

                    }, new CloudErrorBlock() {
                        public void invoke(CloudError error) {
                            BaseCloudMetadataProvider.logger.info("GetChildren failed: {}", error);
                            // The cloud error is mapped to a ReportPlusError tagged with the data
                            // source id.
                            ReportPlusError reportPlusError = WebBasedProvidersUtility.createReportPlusError(error, closure.dataSource.getId());
                            closure.errorHandler.invoke(reportPlusError);
                        }
                    });
                    // executeReq returns a key that identifies the running request; it is stored
                    // so the cancel block can find it.
                    closure.key = BaseCloudMetadataProvider.this.executeReq(filesRequest);

                    // Links cancellation of the already returned handle to cancelReq for this
                    // request's key.
                    closure.task.setInternalTask(new TaskHandle(new DataLayerAsyncBlock() {
                        public void invoke() {
                            BaseCloudMetadataProvider.this.cancelReq(closure.key);
                        }

                    }));
                }

            }, closure.errorHandler);
        } else {
            closure.errorHandler.invoke(new ReportPlusError("Not supported type: " + parentType));
        }

        return closure.task;
    }

    /**
     * Subclass hook that fills provider-specific fields of a file's DataSourceItem.
     */
    protected abstract void addDataSourceItemProperties(DataSourceItem dsItem, CloudFile cloudItem);

    protected String getProviderId() {
        return _providerId;
    }

    /**
     * Folders become container MetadataItems; files become ResourceItemMetadata wrapping a
     * DataSourceItem and are finished by processFileItem.
     */
    public MetadataItem processCloudItem(IDataLayerContext context, MetadataProviderRequestContext requestContext, BaseDataSource dataSource, CloudFile cloudItem, RequestCacheSettings cacheConfig) {
        if (cloudItem.getIsFolder()) {
            MetadataItem folderItem = new MetadataItem();
            // The id is the path identifier, which getChildren later uses as the folder path to
            // list.
            folderItem.setId(cloudItem.getPathIdentifier());
            folderItem.setDisplayName(cloudItem.getName());
            folderItem.setGroupId(BaseCloudMetadataProvider.CloudFolderItemType);
            folderItem.setIconId(BaseCloudMetadataProvider.CloudFolderItemType);
            folderItem.setItemType(BaseCloudMetadataProvider.CloudFolderItemType);
            folderItem.setDataSource(dataSource);
            folderItem.setIsContainer(true);

            return folderItem;
        } else {
            DataSourceItem dsItem = new DataSourceItem();
            dsItem.setDataSourceId(dataSource.getId());
            dsItem.setHasAsset(true);
            dsItem.setTitle(cloudItem.getName());

            dsItem.setId(cloudItem.getPathIdentifier());
            // The path identifier is stored both as the id and as the description.
            dsItem.setDescription(cloudItem.getPathIdentifier());

            // Runs after the common fields are set, so a subclass can read or overwrite them.
            this.addDataSourceItemProperties(dsItem, cloudItem);

            ResourceItemMetadata fileItem = new ResourceItemMetadata();
            fileItem.setDataSourceItem(dsItem);
            fileItem.setId(dsItem.getId());
            fileItem.setDisplayName(dsItem.getTitle());
            fileItem.setHasResource(true);
            fileItem.setGroupId(BaseCloudMetadataProvider.CloudFileItemType);
            fileItem.setIconId(BaseCloudMetadataProvider.CloudFileItemType);
            fileItem.setItemType(BaseCloudMetadataProvider.CloudFileItemType);
            fileItem.setDataSource(dataSource);
            // Uses the cloud MIME type when present; otherwise the type is derived from the name's
            // extension, so "sales.xlsx" with no MIME type goes through getContentType with its
            // extension.
            fileItem.setContentType(StringHelper.isNullOrEmpty(cloudItem.getMimeType()) ? this.getContentType(NativeDataLayerUtility.getFileExtension(cloudItem.getName())) : cloudItem.getMimeType());

            // The caller gets whatever processFileItem returns for this item.
            return processFileItem(context, requestContext, fileItem, cacheConfig);
        }

    }

}

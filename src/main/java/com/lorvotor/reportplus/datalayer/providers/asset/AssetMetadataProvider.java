/*
 * Builds metadata for asset items, which are resources shown as files rather than as tabular data.
 * getFromResource wraps the request's resource item in a new DataSourceItem that is tied to the
 * fixed asset data source from getAssetDataSource. It flags that item as an asset, records whether
 * the content is an image and its file type, and returns a MetadataItem that has a resource but no
 * data. getProviderMetadata and getRoot take the base class results and adjust them.
 */
package com.lorvotor.reportplus.datalayer.providers.asset;

import com.lorvotor.controls.CloudFile;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.api.DataSourceItemMetadataRoot;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRootRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.ResourceItemMetadata;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseFileMetadataProvider;

// Provider which does not return any data, but is used to specify resources which need to be shown as-is
public class AssetMetadataProvider extends BaseFileMetadataProvider {
	@Override
	protected String getProviderId() {
		return ProviderKeys.assetProviderKey;
	}

	/**
	 * Each call builds a new DataSource carrying the asset ids, so callers that change it do not
	 * affect each other.
	 */
	public static DataSource getAssetDataSource() {
		DataSource ds = new DataSource();
		ds.setId(ProviderKeys.assetDataSourceKey);
		ds.setProvider(ProviderKeys.assetProviderKey);
		return ds;
	}

	@Override
	public ProviderMetadata getProviderMetadata(IDataLayerContext context) {
		ProviderMetadata metadata = super.getProviderMetadata(context);
		// Anonymous, generic and OAuth account types are all switched on for the base class
		// metadata.
		metadata.setIsAnonymousAuthenticationSupported(true);
		metadata.setAllowsGenericAccountType(true);
		metadata.setAllowsOAuthAccountType(true);

		return metadata;
	}

	@Override
	public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request) {
		MetadataItem root = super.getRoot(context, request);
		// The base root is wrapped so that the single-item flag can be set on it.
		DataSourceItemMetadataRoot rootItem = new DataSourceItemMetadataRoot(root);
		rootItem.setIsSingleItemProvider(true);

		return rootItem;
	}

	@Override
	public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler) {
		// Without a data source item the resource metadata is returned unchanged
		ResourceItemMetadata resourceItemMetadata = request.getResourceItemMetadata();
		if (resourceItemMetadata.getDataSourceItem() == null) {
			return resourceItemMetadata;
		}

		BaseDataSourceItem resourceItem = resourceItemMetadata.getDataSourceItem();

		DataSourceItem dsItem = new DataSourceItem();
		dsItem.setId(resourceItem.getId());
		dsItem.setTitle(resourceItem.getTitle());
		// The original item is kept as the resource item, so AssetProvider.loadResource can later
		// resolve its real data source and load it.
		dsItem.setResourceItem(resourceItem);
		dsItem.setDataSourceId(ProviderKeys.assetDataSourceKey);
		dsItem.setHasAsset(true);
		dsItem.setHasTabularData(false);
		dsItem.getProperties().setBoolValue(EngineConstants.isAssetPropertyName, true);

		ResourceItemMetadata fileItem = request.getResourceItemMetadata();

		// This is a substring check on the content type: "image/png" gives true and
		// "application/pdf" gives false.
		dsItem.getProperties().setBoolValue(EngineConstants.isImagePropertyName, fileItem.getContentType().contains("image/"));

		// The file type is derived from both the display name and the content type.
		dsItem.getProperties().setObjectValue(EngineConstants.fileTypePropertyName, CloudFile.getFileType(fileItem.getDisplayName(), fileItem.getContentType()));

		MetadataItem metadataItem = new MetadataItem();
		metadataItem.setDataSource(getAssetDataSource());
		metadataItem.setDataSourceItem(dsItem);
		metadataItem.setDisplayName(resourceItemMetadata.getDisplayName());
		// No data and a resource match the item flags above: an asset with no tabular data.
		metadataItem.setHasData(false);
		metadataItem.setHasResource(true);
		metadataItem.setItemType(resourceItemMetadata.getItemType());
		metadataItem.setIconId(resourceItemMetadata.getIconId());

		return metadataItem;
	}

	@Override
	protected String getMainProviderIcon() {
		// No main icon is supplied for this provider.
		return null;
	}
}

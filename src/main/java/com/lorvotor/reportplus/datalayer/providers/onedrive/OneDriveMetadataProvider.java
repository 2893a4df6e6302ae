/*
 * Describes OneDrive to the shared cloud metadata provider. It takes the metadata the base builds
 * and marks it as OAuth based, and it records each cloud item's path identifier on the data source
 * item made for it.
 */
package com.lorvotor.reportplus.datalayer.providers.onedrive;

import com.lorvotor.controls.CloudFile;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseCloudMetadataProvider;

public class OneDriveMetadataProvider extends BaseCloudMetadataProvider
{
	public OneDriveMetadataProvider(OneDriveProvider provider)
	{
		super(provider);
	}

	@Override
	public ProviderMetadata getProviderMetadata(IDataLayerContext context)
	{
		ProviderMetadata metadata = super.getProviderMetadata(context);
		// The flag is set on the object the base returned, so every other metadata value stays as
		// the base built it.
		metadata.setIsOAuthBased(true);
		return metadata;
	}

	protected String getMainProviderIcon()
	{
		return null;
	}

	/**
	 * Stored under identifierPropertyName, the key OneDriveProvider.getDataSourceItemPropertyUrl returns.
	 */
	@Override
	protected void addDataSourceItemProperties(DataSourceItem dsItem, CloudFile cloudItem)
	{
		dsItem.getProperties().setObjectValue(EngineConstants.identifierPropertyName, cloudItem.getPathIdentifier());
	}
}

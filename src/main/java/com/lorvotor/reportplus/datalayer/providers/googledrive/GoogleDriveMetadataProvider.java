/*
 * Describes Google Drive data sources to the metadata layer. It takes the base metadata and marks
 * it as OAuth-based, reports no icon of its own, and stores each cloud file's path identifier on
 * its data source item.
 */
package com.lorvotor.reportplus.datalayer.providers.googledrive;

import com.lorvotor.controls.CloudFile;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseCloudMetadataProvider;

public class GoogleDriveMetadataProvider extends BaseCloudMetadataProvider
{
	public static final String ProviderId = "GOOGLEDRIVEPROVIDER";
			
	public GoogleDriveMetadataProvider(GoogleDriveProvider provider)
	{
		super(provider);
	}
	
	@Override 
	public ProviderMetadata getProviderMetadata(IDataLayerContext context)
	{
	    ProviderMetadata metadata = super.getProviderMetadata(context);
	    metadata.setIsOAuthBased(true);
	    
	    return metadata;
	}
	
	protected String getMainProviderIcon()
	{
		return null;
	}

	@Override
	protected void addDataSourceItemProperties(DataSourceItem dsItem, CloudFile cloudItem)
	{
		// The key is the one GoogleDriveProvider returns from getDataSourceItemPropertyUrl, so the
		// provider reads the path identifier back from the same property.
		dsItem.getProperties().setObjectValue(EngineConstants.identifierPropertyName, cloudItem.getPathIdentifier());
	}
}

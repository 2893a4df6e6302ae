/*
 * Describes Box as a data source. It reuses the base cloud metadata, marks the provider as OAuth
 * based, and tags each listed data source item with the cloud file's path identifier so that
 * BoxProvider can later locate the file from it.
 */
package com.lorvotor.reportplus.datalayer.providers.box;

import com.lorvotor.controls.CloudFile;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseCloudMetadataProvider;

public class BoxMetadataProvider extends BaseCloudMetadataProvider {
	public final static String ProviderId = "BOXPROVIDER";

	public BoxMetadataProvider(BoxProvider cloudProvider) {
		super(cloudProvider);
	}

	@Override
	public ProviderMetadata getProviderMetadata(final IDataLayerContext context) {
		ProviderMetadata providerMetadata = super.getProviderMetadata(context);
		providerMetadata.setIsOAuthBased(true);
		return providerMetadata;
	}

	protected String getMainProviderIcon() {
		return null;
	}

	@Override
	protected void addDataSourceItemProperties(DataSourceItem dsItem, CloudFile cloudItem) {
		// This is the same property that BoxProvider.getFilePath checks first, so items created
		// here take the base lookup path.
		dsItem.getProperties().setObjectValue(EngineConstants.identifierPropertyName, cloudItem.getPathIdentifier());
	}
}

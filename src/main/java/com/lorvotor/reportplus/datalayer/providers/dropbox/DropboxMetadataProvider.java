/*
 * Adapts the base cloud metadata provider to Dropbox: it reuses the metadata the base class builds
 * but flags it as OAuth based, and stores each cloud file's path identifier on the data source
 * item that describes it.
 */
package com.lorvotor.reportplus.datalayer.providers.dropbox;

import com.lorvotor.controls.CloudFile;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseCloudMetadataProvider;

public class DropboxMetadataProvider extends BaseCloudMetadataProvider
{
    /**
     * DropboxProvider.getProviderId returns this same constant, so the metadata side and the file
     * manager side share one id.
     */
    public static final String ProviderId = "DROPBOXPROVIDER";

    public DropboxMetadataProvider(DropboxProvider provider)
    {
        super(provider);
    }

    public ProviderMetadata getProviderMetadata(IDataLayerContext context)
    {
        ProviderMetadata providerMetadata = super.getProviderMetadata(context);
        providerMetadata.setIsOAuthBased(true);
        return providerMetadata;
    }

    protected void addDataSourceItemProperties(DataSourceItem dsItem, CloudFile cloudItem)
    {
        // Written under the same property name that DropboxProvider reports from
        // getDataSourceItemPropertyUrl.
        dsItem.getProperties().setObjectValue(EngineConstants.pathPropertyName, cloudItem.getPathIdentifier());
    }

    protected String getMainProviderIcon()
    {
        return null;
    }
}

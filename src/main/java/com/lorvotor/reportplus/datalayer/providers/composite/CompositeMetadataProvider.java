/*
 * Describes the composite provider to the file-based metadata base class. It supplies the provider
 * id, a display name localized from that id, and a resource lookup that always reports "not
 * implemented" and returns null.
 */
package com.lorvotor.reportplus.datalayer.providers.composite;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.providers.BaseFileMetadataProvider;

public class CompositeMetadataProvider extends BaseFileMetadataProvider
{

    public static String compositeDataSourceId = "__COMPOSITE";
    public static String compositeProviderId = "COMPOSITE";
    
    @Override
    protected String getProviderId()
    {
        return compositeProviderId;
    }

    @Override
    public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request,
            DataLayerErrorBlock errorHandler)
    {
        errorHandler.invoke(new ReportPlusError("not implemented"));
        return null;
    }

    @Override
    protected String getProviderLocalizedName()
    {
        // The id string is the localization key, so changing compositeProviderId also changes the
        // displayed name.
        return NativeDataLayerLocalizeUtil.localize(getProviderId());
    }
}

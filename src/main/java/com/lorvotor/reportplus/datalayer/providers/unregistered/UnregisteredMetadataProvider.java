/*
 * Metadata side of an unregistered provider, built per source type by UnregisteredProvider; it
 * offers no browsable structure, since getRoot returns null.
 */
package com.lorvotor.reportplus.datalayer.providers.unregistered;

import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRootRequest;
import com.lorvotor.reportplus.datalayer.providers.BaseMetadataProvider;

public class UnregisteredMetadataProvider extends BaseMetadataProvider
{
  public UnregisteredMetadataProvider(String sourceType)
  {
    super(sourceType);
  }

  @Override
  public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request)
  {
    // A null root means there is nothing to list for this source type; any request details are
    // ignored.
    return null;
  }
}

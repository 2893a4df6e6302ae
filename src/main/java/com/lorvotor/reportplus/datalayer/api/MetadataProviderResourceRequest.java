/*
 * Wraps one resource item's metadata as a metadata-provider request and reports that item's data
 * source as the request's resource or main data source. The metadata is fixed by the constructor,
 * because its setter is private.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;

import java.util.HashMap;

public class MetadataProviderResourceRequest extends MetadataProviderBaseRequest
{
	public ResourceItemMetadata getResourceItemMetadata()
	{
		return _resourceItemMetadata;
	}

	public MetadataProviderResourceRequest(ResourceItemMetadata resourceItem)
	{
		setResourceItemMetadata(resourceItem);
	}

	@Override
	public BaseDataSource getResourceOrMainDataSource()
	{
		// A null resource item gives a null data source rather than an exception.
		if (getResourceItemMetadata() == null)
			return null;

		return getResourceItemMetadata().getDataSource();
	}

	@Override
	public HashMap toJson() {
		return null;
	}

	//region ResourceItemMetadata

	private ResourceItemMetadata _resourceItemMetadata;

	private ResourceItemMetadata setResourceItemMetadata(ResourceItemMetadata value)
	{
		_resourceItemMetadata = value;
		return value;
	}
	//endregion
}

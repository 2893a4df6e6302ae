/*
 * Creates a root metadata-provider request either from a data source or from a JSON map, handing
 * each straight to the matching base data-source request constructor.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;

import java.util.HashMap;

public class MetadataProviderRootRequest extends MetadataProviderBaseDSRequest implements IJSONDeserializable
{
	public MetadataProviderRootRequest(BaseDataSource ds)
	{
		super(ds);
	}

	public MetadataProviderRootRequest(HashMap json)
	{
		super(json);
	}
}

/*
 * Describes the in-memory provider to the metadata layer: its fixed provider id, a localized
 * display name, and a factory for the data source descriptor that in-memory items point at.
 * Resource-based metadata lookup is not offered; it reports an error instead.
 */
package com.lorvotor.reportplus.datalayer.providers.inmemory;

import com.lorvotor.reportplus.dashboardmodel.DataSource;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.providers.BaseFileMetadataProvider;

public class InMemoryMetadataProvider extends BaseFileMetadataProvider
{
    
    public static final String InMemoryDataSourceId = "__INMEMORY";

    public static final String InMemoryProviderId = "InMemory";

    protected String getProviderId()
    {
        return InMemoryProviderId;
    }

	/**
	 * Each call builds a new DataSource whose id and provider are both the in-memory data source
	 * id, not the provider id.
	 */
	public static DataSource getInMemoryDataSource()
	{
        DataSource ds = new DataSource();
        ds.setId(InMemoryDataSourceId);
        ds.setProvider(InMemoryDataSourceId);
        return ds;
	}

    public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler)
    {
        // The error goes through errorHandler and null is returned, so callers must check the
        // result for null.
        errorHandler.invoke(new ReportPlusError("not implemented"));
        return null;
    }

    protected String getProviderLocalizedName()
    {
        return NativeDataLayerLocalizeUtil.localize(this.getProviderId());
    }

}

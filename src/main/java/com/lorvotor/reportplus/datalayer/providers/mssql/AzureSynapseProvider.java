/*
 * Adapts the SQL Server provider to Azure Synapse. It reports its own key as both key and id,
 * builds a metadata provider with both flags false, refuses empty credentials, and accepts
 * aggregation for any request.
 */
package com.lorvotor.reportplus.datalayer.providers.mssql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;

public class AzureSynapseProvider extends MsSqlServerProvider {
    @Override
    public String getProviderKey() {
        return ProviderKeys.azureSynapseProviderKey;
    }

    @Override
    public String getProviderId() {
        return getProviderKey();
    }

    @Override
    public IMetadataProvider getMetadataProvider() {
        // Both flags are false here, whereas the Azure SQL variant passes true for both.
        return new MsSqlServerMetadataProvider(getProviderKey(), false, false);
    }

    protected boolean supportsEmptyCredentials(IDataLayerContext context, BaseDataSource ds) {
        return false;
    }

    @Override
    public boolean isAggregationSupported(BaseDataSource ds, BaseDataSourceItem dsItem, SummarizationSpec summarization) {
        // Returns true for every data source, item and summarization without inspecting any of
        // them.
        return true;
    }
}

/*
 * Adapts the SQL Server provider to Azure SQL. It reports its own provider key as both key and id,
 * builds a SQL Server metadata provider with both flags set to true, and refuses empty credentials
 * for every context and data source.
 */
package com.lorvotor.reportplus.datalayer.providers.mssql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;

public class AzureSqlProvider extends MsSqlServerProvider {
    @Override
    public String getProviderKey() {
        return ProviderKeys.azureSQLProviderKey;
    }

    @Override
    public String getProviderId() {
        return getProviderKey();
    }

    @Override
    public IMetadataProvider getMetadataProvider() {
        return new MsSqlServerMetadataProvider(getProviderKey(), true, true);
    }

    protected boolean supportsEmptyCredentials(IDataLayerContext context, BaseDataSource ds) {
        return false;
    }
}

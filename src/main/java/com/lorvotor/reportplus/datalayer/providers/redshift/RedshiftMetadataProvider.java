/*
 * Metadata provider for Redshift that reuses the Postgres metadata logic, reporting the Redshift
 * provider key, turning procedure inclusion on, and creating Redshift clients.
 */
package com.lorvotor.reportplus.datalayer.providers.redshift;

import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.providers.postgres.PostgresMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.postgres.PostgresSqlClient;

public class RedshiftMetadataProvider extends PostgresMetadataProvider {

    @Override
    protected String getProviderId() {
        return ProviderKeys.redshiftProviderKey;
    }

    @Override
    protected boolean getIncludeProcedures() {
        return true;
    }

    @Override
    public ProviderMetadata getProviderMetadata(IDataLayerContext context) {
        // Starts from the Postgres metadata and changes two flags: server-side aggregation becomes
        // mandatory rather than optional, and cross-datasource server-side composites are marked
        // supported.
        ProviderMetadata meta = super.getProviderMetadata(context);
        meta.setServerSideAggregationOptional(false);
        meta.setCrossDatasourceServerSideCompositeSupported(true);
        return meta;
    }

    @Override
    protected PostgresSqlClient createPostgresClient() {
        return new RedshiftClient();
    }
}

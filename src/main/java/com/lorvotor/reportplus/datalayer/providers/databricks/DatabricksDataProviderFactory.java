/*
 * Assembles the Databricks data provider from one DatabricksConnector, whose metadata provider,
 * SQL dialect, database store, query loader and connection verifier feed the SQL metadata and data
 * adapters. The metadata adapter shares the connector id with the data adapter and receives a
 * callback that adjusts the advertised provider metadata.
 */
package com.lorvotor.reportplus.datalayer.providers.databricks;

import com.lorvotor.controls.Action__1;
import com.lorvotor.reportplus.datalayer.IDataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reveal.e2adapter.sql.DefaultSqlDataSourceDatabaseChecker;
import com.lorvotor.reveal.e2adapter.sql.SqlDataProviderAdapter;
import com.lorvotor.reveal.e2adapter.sql.SqlMetadataProviderAdapter;

public class DatabricksDataProviderFactory {
	public static IDataProvider createDataProvider() {
		final DatabricksConnector connector = new DatabricksConnector();

		String connectorId = ProviderKeys.databricksProviderKey;
		SqlMetadataProviderAdapter metadataProvider = new SqlMetadataProviderAdapter(connector.getDbMetadataProvider(), connector.getSqlDialect(), connectorId, new DefaultSqlDataSourceDatabaseChecker(), connector.getSqlDatabaseStore(), new Action__1<ProviderMetadata>() {
			@Override
			public void invoke(ProviderMetadata pm) {
				// Only two-legged OAuth accounts are offered: generic and anonymous accounts are
				// turned off, and the provider is not flagged as OAuth based.
				pm.setAllowsTwoLeggedOAuthAccountType(true);
				pm.setAllowsGenericAccountType(false);
				pm.setIsAnonymousAuthenticationSupported(false);
				pm.setIsOAuthBased(false);
			}
		});

		return new SqlDataProviderAdapter(connector.getDbMetadataProvider(), connectorId, metadataProvider, connector.getSqlDialect(), connector.getSqlQueryLoader(), connector.getConnectionVerifier(), true);
	}

}

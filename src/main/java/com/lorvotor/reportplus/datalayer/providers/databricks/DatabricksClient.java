/*
 * Specialises the generic JDBC client for Databricks. It supplies the driver class, builds the
 * connection URL from server, port and HTTP path, and fills driver properties through
 * DatabricksAuthenticationProcessor using the JDBC key names. After connecting, it switches the
 * session to the item's catalog and schema. It also maps Databricks type names to dashboard types
 * and recognises the driver's authentication-failure code.
 */
package com.lorvotor.reportplus.datalayer.providers.databricks;

import com.lorvotor.controls.DoubleStringBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.providers.sql.GenericJdbcClient;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class DatabricksClient extends GenericJdbcClient {

	private static final ILogger logger = LoggerFactory.getInstance().getLogger("DatabricksClient");
	
	private final static int DEFAULT_PORT = 443;
	
	private final static int AUTHENTICATION_FAILED_ERROR_CODE = 500593;

	@Override
	protected ILogger getLogger() {
		return DatabricksClient.logger;
	}

	@Override
	protected String getDriverClassName() {
		return "com.databricks.client.jdbc.Driver";
	}

	@Override
	protected String getUrl(BaseDataSource ds, String server, int port) {
		return "jdbc:databricks://" + server + ":" + (port > 0 ? port : DEFAULT_PORT) +  ";" +
				"HTTPPath=" + DatabricksDataSourceHelper.getHttpPath(ds);
	}

	@Override
	protected Properties getProperties(BaseDataSource ds, AuthenticationInfo authinfo, final DataLayerErrorBlock errorBlock) {
		Properties ret = new Properties();
		// SSL is always enabled, whatever the authentication type
		ret.put("SSL", "1");
		DatabricksAuthenticationProcessor authProcessor = new DatabricksAuthenticationProcessor(DatabricksAuthenticationKeys.forJDBC(), new DoubleStringBlock() {
			@Override
			public void invoke(String key, String value) {
				ret.put(key, value);
			}
		});
		
		// For unsupported credentials the processor has already reported the error, and null is
		// returned in place of the properties.
		if (!authProcessor.process(authinfo, errorBlock))
			return null;
		return ret;
	}

	@Override
	protected void prepareSession(BaseDataSource ds, BaseDataSourceItem dsItem, Connection connection) throws SQLException {

		// A schema is only applied inside a selected catalog; with no database, neither statement
		// runs and the connection keeps its defaults.
		String database = DatabricksDataSourceHelper.getDatabase(ds, dsItem);
		if (database != null) {
			useCatalog(connection, database);

			String schema = DatabricksDataSourceHelper.getSchema(ds, dsItem);
			if (schema != null)
				useSchema(connection, schema);
		}
	}

	@Override
	protected boolean isAuthenticationFailed(int errorCode) {
		return errorCode == AUTHENTICATION_FAILED_ERROR_CODE;
	}

	private void useCatalog(Connection connection, String catalog) throws SQLException {
		// The statement is closed in finally, so it is released even when USE fails, while the
		// SQLException still propagates.
		Statement statement = connection.createStatement();
		try {
			statement.execute("USE CATALOG " + quoteIdentifier(catalog));
		} finally {
			statement.close();
		}
	}

	private void useSchema(Connection connection, String schema) throws SQLException {
		Statement statement = connection.createStatement();
		try {
			statement.execute("USE SCHEMA " + quoteIdentifier(schema));
		} finally {
			statement.close();
		}
	}

	/**
	 * Wraps the name in backticks and doubles any embedded ones, so a`b becomes `a``b`.
	 */
	private static String quoteIdentifier(String identifier) {
		return "`" + identifier.replace("`", "``") + "`";
	}

	@Override
	protected DashboardDataType getProviderColumnType(int type, String nativeType) {
		DashboardDataType columnType = DashboardDataType.STRING1;

		// Matching uses the whole upper-cased native name, so int maps to NUMBER and BOOLEAN also
		// counts as NUMBER, while any unlisted name stays STRING1. The JDBC type code is not
		// consulted.
		String nativeTypeUpper = nativeType.toUpperCase();
		switch (nativeTypeUpper) {
			case "DATE":
				columnType = DashboardDataType.DATE;
				break;
			case "INT":
			case "BIGINT":
			case "BOOLEAN":
			case "SMALLINT":
			case "TINYINT":
			case "DOUBLE":
			case "FLOAT":
			case "DECIMAL":
				columnType = DashboardDataType.NUMBER;
				break;
			case "TIMESTAMP":
			case "TIMESTAMP_NTZ":
				columnType = DashboardDataType.DATE_TIME;
				break;
			default:
				break;
		}

		return columnType;
	}
}

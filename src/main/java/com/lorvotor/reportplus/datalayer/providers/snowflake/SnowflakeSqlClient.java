/*
 * Adapts the generic JDBC client to Snowflake by supplying the driver class, the connection URL,
 * the connection properties and the setup SQL run on a connection. getProperties passes the
 * authentication info to a SnowflakeAuthenticationProcessor and copies the returned map into
 * driver properties, turning a private key string into a PrivateKey object on the way.
 * prepareSession runs session settings and then optional USE statements built from the data source
 * model. transformParameter converts calendar parameters into JDBC date and time types before they
 * are bound.
 */
package com.lorvotor.reportplus.datalayer.providers.snowflake;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.sql.GenericJdbcClient;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseProviderModel;

import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

public class SnowflakeSqlClient extends GenericJdbcClient {
	private final static ILogger logger = LoggerFactory.getInstance().getLogger("SnowflakeClient");
	private static final int DEFAULT_PORT = 443;
	 /**
	  * Driver error code that isAuthenticationFailed reports as a failed login; every other code
	  * counts as some other failure.
	  */
	 private static final int AUTHENTICATION_FAILED_ERROR_CODE = 390100;
	private static final String DRIVER_CLASS = "net.snowflake.client.jdbc.SnowflakeDriver";
	
	private SnowflakeAuthenticationProcessor authenticationProcessor = new SnowflakeAuthenticationProcessor();
	
	@Override
	protected ILogger getLogger() {
		return logger;
	}
	
	
	@Override
	protected String getDriverClassName() {
		return DRIVER_CLASS;
	}

	@Override
	protected String getUrl(BaseDataSource dataSource, String host, int port) {
		// A port of zero or below falls back to 443, so a data source saved without a port still
		// yields a complete URL.
		return "jdbc:snowflake://" + host + ":" + (port > 0 ? port : DEFAULT_PORT);

	}
	
	@Override
	protected Properties getProperties(BaseDataSource dataSource, AuthenticationInfo authenticationInfo,
			DataLayerErrorBlock errorHandler) {
		
		Properties properties = new Properties();
		
		// A null map means authentication could not be turned into properties, and the whole
		// method then returns null.
		HashMap authProperties = authenticationProcessor.process(authenticationInfo, errorHandler);
		
		if (authProperties == null) {
			return null;
		} else {
			
             Set<Object> keys = authProperties.keySet();
			
			for (Object key : keys) {
				
				// The private key entry is not copied as text: it is parsed into a PrivateKey and
				// stored under "privateKey" instead, and the continue keeps the raw string out of
				// the properties.
				if (key.equals("PRIVATE_KEY")) {
					try {
						PrivateKey pk = PrivateKeyUtility.getPrivateKeyFromString((String) authProperties.get(key), null);
						properties.put("privateKey", pk);
					} catch (Exception e) {
						ReportPlusError error = ReportPlusError.createError(e, "Could not create PrivateKey from given string");
						getLogger().error("PrivateKey error: {}", error);
						errorHandler.invoke(error);
						// Returning null on a bad key discards any properties gathered so far, so
						// a partial set is never used to connect.
						return null;
					}
					
					continue;
				}
				
				// Every other entry is copied under its own key with its value unchanged.
				properties.put(key, authProperties.get(key));
			}
		}
		
		return properties;
	}

	@Override
	protected void prepareSession(BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, Connection connection) throws SQLException {
	// SET TIMEZONE to UTC by default
	try (Statement statement = connection.createStatement()) {
		// Session settings come first, then each USE step runs only when the model gives a
		// non-null value; an SQLException at any step stops the remaining steps and propagates,
		// and the statement is closed either way.
		statement.execute("alter session set timezone='UTC'");
		statement.execute("alter session set JDBC_QUERY_RESULT_FORMAT='JSON'");
	
		String database = SnowflakeProviderModel.database(dataSource, dataSourceItem);
		if (database != null) {
			useDatabase(statement, database);
		}
		
		String warehouse = SnowflakeProviderModel.warehouse(dataSource);
		if (warehouse != null) {
			useWarehouse(statement, warehouse);
		}

		String role = SnowflakeProviderModel.role(dataSource);
		if (role != null) {
			useRole(statement, role);
		}
		// The schema is set after the database, since an unqualified USE SCHEMA is resolved
		// against the current database.
		String schema = SnowflakeProviderModel.schema(dataSource, dataSourceItem);
		if (schema != null) {
			useSchema(statement, schema);
		}
	}
	}
	
	@Override
	protected boolean isAuthenticationFailed(int errorCode) {
		return errorCode == AUTHENTICATION_FAILED_ERROR_CODE;
	}
	
	private void useDatabase(Statement statement, String database) throws SQLException {
		// database name could contain special characters.
		String identifier = enquoteIdentifier(database);
		statement.execute("USE DATABASE " + identifier);
	}

	private void useWarehouse(Statement statement, String warehouse) throws SQLException {
		String identifier = enquoteIdentifier(warehouse);
		statement.execute("USE WAREHOUSE " + identifier);
	}
		
	private void useRole(Statement statement, String role) throws SQLException {
		String identifier = enquoteIdentifier(role);
		statement.execute("USE ROLE " + identifier);
	}
	
	private void useSchema(Statement statement, String schema) throws SQLException {
		String identifier = enquoteIdentifier(schema);
		statement.execute("USE SCHEMA " + identifier);
	}
	
	private static String enquoteIdentifier(String identifier) {
		// embedded double quotes are escaped by doubling them
		String escapedIdentifier = identifier.replace("\"", "\"\"");
		return "\"" + escapedIdentifier + "\"";
	}
	
	// converts GregorianCalendar parameters to java.sql.Date for "date" and java.sql.Timestamp otherwise
		@Override
		public Object transformParameter(Object parameter, String type) {
			
			// Only GregorianCalendar values are converted, using their epoch milliseconds; every
			// other parameter is returned as is. When the parameter is a calendar, type must not
			// be null.
			if (parameter instanceof GregorianCalendar) {
				long millis = ((GregorianCalendar) parameter).getTimeInMillis();
				if (type.equals("date")) {
					java.sql.Date sqlDate = new java.sql.Date(millis);
					return sqlDate;
				} else {
					
					java.sql.Timestamp timestamp = new java.sql.Timestamp(millis);
					return timestamp;
				}
	        }

	        return parameter;
		}
}

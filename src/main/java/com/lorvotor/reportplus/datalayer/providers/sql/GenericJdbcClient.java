/*
 * Provides the shared JDBC plumbing for SQL data sources: opening a connection, mapping failures
 * to ReportPlusError, and reading metadata (table and view lists, table columns, and the columns a
 * custom query returns). Subclasses supply the driver class, URL, connection properties, session
 * setup and the vendor codes that mean an authentication failure. Each metadata request takes this
 * path: withCredentials resolves the credentials, withConnection opens a connection with them, and
 * a lambda reads the metadata, closes the connection and then passes the result to the success
 * block. Every failure goes through HandleException, which logs it and calls the error block.
 */
package com.lorvotor.reportplus.datalayer.providers.sql;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticationInfoSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.db.JdbcUtils;
import com.lorvotor.reveal.core.ICredentialsResolver;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.db.IDatabaseMetadataProvider;
import com.lorvotor.reveal.core.db.Table;
import com.lorvotor.reveal.core.sql.ISqlQueryLoader;
import com.lorvotor.reveal.core.sql.SqlTableColumn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * A JDBC client implementation
 */
public abstract class GenericJdbcClient extends BaseJdbcClient implements IDatabaseMetadataProvider, ISqlQueryLoader {

      /**
       * Gets the logger.
       */
      protected abstract ILogger getLogger();

      /**
       * Gets the driver class name. It will be used to load the driver class.
       */
      protected abstract String getDriverClassName();

      /**
       * Gets the url. It will be used to obtain a database connection.
       */
      protected abstract String getUrl(BaseDataSource ds, String host, int port);

      /**
       * Gets the properties. It will be used to obtain a database
       * connection.
       * <p>
       * This method can do asynchronous calls so use the error handler accordingly.
       */
      protected abstract Properties getProperties(BaseDataSource ds, AuthenticationInfo authenticationInfo, DataLayerErrorBlock errorHandler);

      /**
       * Prepares the session after a database connection is established.
       */
      protected abstract void prepareSession(BaseDataSource ds, BaseDataSourceItem dsItem, Connection connection) throws SQLException;

      /**
       * Determines if a SQL error is related to authentication.
       */
      protected abstract boolean isAuthenticationFailed(int errorCode);

      /**
       * Returns false, so no AuthenticationCredentials are demanded up front; connections here are
       * built from the AuthenticationInfo that the credentials resolver supplies.
       */
      @Override
      protected boolean requiresAuthenticationCredentials() {
            return false;
      }

      /**
       * Always throws; the AuthenticationInfo-based overload below is the one this class uses to
       * open connections.
       */
      @Override
      protected Connection createConnection(BaseDataSource ds, String host, int port, String database, boolean isDatabasesQuery, HashMap<String, String> connectionParams, AuthenticationCredentials credentials) {
            throw new RuntimeException("Not implemented, not needed until now.");
      }

      /**
       * Looks up the data layer context and request context from the service locator and hands the
       * query to the base class implementation.
       */
      public TaskHandle runDataQuery(IServiceLocator serviceMan, BaseDataSource ds, BaseDataSourceItem dsItem, String sqlQuery, HashMap queryParameters, ArrayList<Field> fieldList, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
            IDataLayerContext context = (IDataLayerContext)serviceMan.getService(IDataLayerContext.class);
            IDataLayerRequestContext requestContext = (IDataLayerRequestContext)serviceMan.getService(IDataLayerRequestContext.class);
            return super.runDataQuery(context, requestContext, ds, dsItem, sqlQuery, fieldList, loader, handler, errorHandler);
      }

      /**
       * Returns an open connection that the caller owns and must close, or null. A null result
       * means the failure was already reported (or, when getProperties returned null, is expected
       * to be reported), so callers must not report it again.
       */
      @Override
      protected Connection createConnection(IDataLayerContext context, BaseDataSource ds, BaseDataSourceItem dsItem, String host, int port, String database, boolean isDatabasesQuery, AuthenticationInfo authenticationInfo, DataLayerErrorBlock errorHandler) {
            // Load the driver class, if not already registered
            try {
                  // Loading the driver class runs its static initializer, which registers it with
                  // DriverManager; a missing class is reported as an SQLException and the method
                  // stops there.
                  Class.forName(getDriverClassName());
            } catch (ClassNotFoundException e) {
                  SQLException driverNotFound = new SQLException("Driver class not found: " + getDriverClassName(), e);
                  HandleException(context, driverNotFound, ds.getId(), errorHandler);
                  return null;
            }
            
            // Prepare some arguments to establish a database connection.
            String url = getUrl(ds, host, port);
            // getProperties must either return properties or return null and take responsibility
            // for invoking errorHandler itself.
            Properties properties = getProperties(ds, authenticationInfo, errorHandler);
            if (properties == null) {
                  // Asynchronous call. It is expected to call the error handler.
                  return null;
            }
            
            // Create the connection and prepare our session
            Connection connection = null;
            // If prepareSession throws after the connection has opened, that connection is
            // released before the error is reported, so a caller never receives a connection whose
            // session setup failed.
            try {
                  // Create the JDBC connection
                  connection = DriverManager.getConnection(url, properties);
                  
                  // Prepare the session to do SQL requests
                  prepareSession(ds, dsItem, connection);
                  
                  return connection;
            } catch (Exception ex) {
                  // Release resources immediately. We don't need them anymore
                  JdbcUtils.releaseResources(connection, null, null);
                  
                  HandleException(context, ex, ds.getId(), errorHandler);
                  return null;
            }
      }

      /**
       * The context argument is not read here, which is why callers in this class pass null. Only
       * an SQLException whose vendor code satisfies isAuthenticationFailed becomes
       * AUTHENTICATION_FAILED with the data source id attached. For example, the driver-not-found
       * SQLException is built without a vendor code and so has code 0; a subclass that treated 0
       * as an authentication failure would report a missing driver as a login problem.
       */
      @Override
      protected void HandleException(IDataLayerContext context, Exception exception, String dsId, DataLayerErrorBlock errorHandler) {
            ReportPlusError error;
            if (exception instanceof SQLException) {
                  int errorCode = ((SQLException)exception).getErrorCode();
                  if (isAuthenticationFailed(errorCode)) {
                        error = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_FAILED, "Authentication failed. Please try to login again.", null);
                        getLogger().debug("Authentication failed for data source: {} with error: {}", dsId, error);
                        error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dsId);
                  } else {
                        error = ReportPlusError.createError(exception);
                        getLogger().error("Unexpected error: {}", error);
                  }
            } else {
                  error = ReportPlusError.createError(exception);
                  getLogger().error("Unexpected error: {}", error); 
            }
            errorHandler.invoke(error);
      }

      /**
       * Resolves the credentials of the data source and passes them to the success block.
       */
      protected static TaskHandle withCredentials(IServiceLocator serviceLocator, BaseDataSource ds, DataLayerAuthenticationInfoSuccessBlock successBlock, DataLayerErrorBlock errorHandler) {
            // Finds the ICredentialsResolver through the service locator; the TaskHandle it
            // returns is the one callers track.
            ICredentialsResolver credentialsResolver = (ICredentialsResolver)serviceLocator.getService(ICredentialsResolver.class);
            return credentialsResolver.resolveCredentials(ds, true, successBlock, errorHandler);
      }

      /**
       * Establishes a connection to the data source and invokes the handler with it.
       */
      protected TaskHandle withConnection(IServiceLocator serviceLocator, BaseDataSource ds, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
            // The handler runs only when createConnection succeeds; on null the error block has
            // already been called. The handler receives ownership of the connection and must close
            // it. No request context, item or database is passed, and isDatabasesQuery is false.
            return withCredentials(serviceLocator, ds, authenticationInfo -> {
                  // Get host and port
                  String host = SqlBasedDataSourceHelper.getHost(ds);
                  int port = SqlBasedDataSourceHelper.getPort(ds);

                  // Create the connection
                  Connection connection = createConnection((IDataLayerContext)null, ds, (BaseDataSourceItem)null, host, port, null, false, authenticationInfo, errorHandler);
                  if (connection != null) {
                        handler.invoke(connection);
                  }
            }, errorHandler);
      }

      /**
       * The outer TaskHandle is returned at once and wraps the credentials task, so the caller
       * holds one handle for the whole asynchronous chain.
       */
      public TaskHandle getDatabaseObjects(IServiceLocator serviceLocator, BaseDataSource ds, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
            TaskHandle mainTask = new TaskHandle();
            mainTask.setInternalTask(withConnection(serviceLocator, ds, conn -> {
                  ArrayList<Table> objects = new ArrayList<>();
                  // Try-with-resources closes the connection before either the error block or the
                  // success block runs.
                  try (Connection connection = (Connection)conn) {
                        String catalog = SqlBasedDataSourceHelper.getDatabase(ds);
                        String schema = SqlBasedDataSourceHelper.getSchema(ds);
                        // The "%" pattern matches every name in the data source's catalog and
                        // schema; only objects of type TABLE or VIEW are listed.
                        try (ResultSet rs = connection.getMetaData().getTables(catalog, schema, "%", new String[]{"TABLE", "VIEW"})) {
                              while (rs.next()) {
                                    String tableName = rs.getString("TABLE_NAME");
                                    String tableType = rs.getString("TABLE_TYPE");
                                    Table table = new Table();
                                    table.setDisplayName(tableName);
                                    table.setName(tableName);
                                    table.setId(tableName);
                                    // Any row whose type is not exactly "VIEW" keeps the default
                                    // table flag.
                                    if (tableType.equals("VIEW")) {
                                          table.setIsView(true);
                                    }
                                    objects.add(table);
                              }
                        }
                  } catch (SQLException e) {
                        // After an SQLException the partial list is discarded and the success
                        // block is not called.
                        HandleException((IDataLayerContext)null, e, ds.getId(), errorHandler);
                        return;
                  }
                  handler.invoke(objects);
            }, errorHandler));
            return mainTask;
      }

      /**
       * A custom query takes precedence over a table name, and whitespace-only values count as
       * missing. When both are missing, the error block is called before the method returns, and
       * the returned TaskHandle wraps no internal task.
       */
      public TaskHandle getDatabaseObject(IServiceLocator serviceLocator, BaseDataSource ds, BaseDataSourceItem dsi, ObjectBlock handler, DataLayerErrorBlock errorHandler) {
            String customQuery = SqlBasedDataSourceHelper.getCustomQuery(dsi);
            if (!NativeStringUtility.isNullOrWhiteSpace(customQuery)) {
                  return getTableFromQuery(serviceLocator, ds, dsi, customQuery, handler, errorHandler);
            } else {
                  String tableName = SqlBasedDataSourceHelper.getTable(dsi);
                  if (!NativeStringUtility.isNullOrWhiteSpace(tableName)) {
                        return getDatabaseObject(serviceLocator, ds, tableName, handler, errorHandler);
                  } else {
                        errorHandler.invoke(new ReportPlusError("Invalid data source item. Missing table or custom query."));
                        return new TaskHandle();
                  }
            }
      }

      /**
       * The table name is passed to getColumns as a JDBC name pattern, so "_" and "%" inside it
       * act as wildcards. A name that matches no columns still yields a Table with an empty column
       * list rather than an error. Relationships are left as an empty list.
       */
      public TaskHandle getDatabaseObject(IServiceLocator serviceLocator, BaseDataSource ds, String tableName, ObjectBlock handler, DataLayerErrorBlock errorHandler) {
            TaskHandle mainTask = new TaskHandle();
            mainTask.setInternalTask(withConnection(serviceLocator, ds, conn -> {
                  Table table = null;
                  try (Connection connection = (Connection)conn) {
                        String catalog = SqlBasedDataSourceHelper.getDatabase(ds);
                        String schema = SqlBasedDataSourceHelper.getSchema(ds);
                        try (ResultSet rs = connection.getMetaData().getColumns(catalog, schema, tableName, null)) {
                              table = new Table();
                              table.setColumns(new ArrayList<>());
                              table.setRelationships(new ArrayList<>());
                              table.setDisplayName(tableName);
                              table.setName(tableName);
                              table.setId(tableName);
                              while (rs.next()) {
                                    String columnName = rs.getString("COLUMN_NAME");
                                    int dataType = rs.getInt("DATA_TYPE");
                                    String typeName = rs.getString("TYPE_NAME");
                                    SqlTableColumn col = new SqlTableColumn();
                                    col.setName(columnName);
                                    // The provider column type is derived from both the
                                    // java.sql.Types code and the database's own type name.
                                    col.setDataType(getProviderColumnType(dataType, typeName));
                                    table.getColumns().add(col);
                              }
                        }
                  } catch (SQLException e) {
                        HandleException((IDataLayerContext)null, e, ds.getId(), errorHandler);
                        return;
                  }
                  handler.invoke(table);
            }, errorHandler));
            return mainTask;
      }

      /**
       * Runs the query only to read its result set metadata, then builds the Table from those
       * column descriptions.
       */
      private TaskHandle getTableFromQuery(IServiceLocator serviceLocator, BaseDataSource ds, BaseDataSourceItem dsi, String sqlQuery, ObjectBlock handler, DataLayerErrorBlock errorHandler) {
            TaskHandle mainTask = new TaskHandle();
            mainTask.setInternalTask(withConnection(serviceLocator, ds, conn -> {
                  Table table = null;
                  Connection connection = null;
                  Statement stmt = null;
                  ResultSet rs = null;
                  try {
                        // Use the connection established for this task.
                        connection = (Connection)conn;
                        
                        // Create the statement
                        stmt = connection.createStatement();
                        // One row is enough because only the column metadata is read; this bounds
                        // the work for large queries.
                        stmt.setMaxRows(1);
                        rs = stmt.executeQuery(sqlQuery);

                        // Get the metadata for the columns
                        ResultSetMetaData dbMetadata = rs.getMetaData();

                        // Build the table from the column metadata
                        table = buildTable(dbMetadata);
                  } catch (Exception e) {
                        HandleException((IDataLayerContext)null, e, ds.getId(), errorHandler);
                        return;
                  } finally {
                        // The connection, statement and result set are released on both success
                        // and failure, before the success block runs.
                        JdbcUtils.releaseResources(connection, stmt, rs);
                  }
                  handler.invoke(table);
            }, errorHandler));
            return mainTask;
      }

      /**
       * Only the columns are filled in; the table's name, id and relationships are left unset.
       * Loop index c is 0-based and maps to JDBC column c + 1, so c = 0 reads column 1. Each
       * display name is copied from the column name.
       */
      protected Table buildTable(ResultSetMetaData dbMetadata) throws SQLException {
            Table table = new Table();
            table.setColumns(new ArrayList<>());
            int columnCount = dbMetadata.getColumnCount();
            for (int c = 0; c < columnCount; c++) {
                  int jdbcColumn = c + 1; // jdbc column index is 1 based
                  SqlTableColumn column = new SqlTableColumn();
                  column.setName(dbMetadata.getColumnName(jdbcColumn));
                  column.setDisplayName(column.getName());
                  column.setDataType(getProviderColumnType(dbMetadata.getColumnType(jdbcColumn), getProviderNativeColumnType(jdbcColumn, dbMetadata)));
                  table.getColumns().add(column);
            }
            return table;
      }

}

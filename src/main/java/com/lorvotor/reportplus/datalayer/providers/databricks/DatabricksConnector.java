/*
 * Describes how queries run against Databricks. The constructor builds one SQL dialect that covers
 * identifier quoting, LIMIT and OFFSET paging, NULLS FIRST/LAST ordering, and how each supported
 * function is named or generated. It then creates one DatabricksClient and exposes it in three
 * roles. Callers read the dialect, query loader, metadata provider and connection verifier through
 * the public getters. The private setters are called only from the constructor, so each value is
 * fixed once construction finishes. The verifier is a lambda that resolves the data layer contexts
 * from the service locator on every call and forwards the work to the shared client.
 */
package com.lorvotor.reportplus.datalayer.providers.databricks;

import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.engine.util.SqlIdentifierDelimiterType;
import com.lorvotor.reveal.core.Functions;
import com.lorvotor.reveal.core.db.IDatabaseMetadataProvider;
import com.lorvotor.reveal.core.sql.ISqlQueryLoader;
import com.lorvotor.reveal.core.sql.SqlDialect;
import com.lorvotor.reveal.core.sql.SqlDialectBuilder;
import com.lorvotor.reveal.e2adapter.IConnectionVerifier;
import com.lorvotor.reveal.e2adapter.sql.ISqlDatabaseStore;

/**
 * Represents a databricks connector.
 */
public class DatabricksConnector {
    /**
     * Built once in the constructor, and getSqlDialect hands this same instance to every caller
     * instead of building a new one.
     */
    private SqlDialect _sqlDialect;

    /**
     * Returns the value it stored so it could be used inline, but the constructor ignores the
     * result and calls it only for its side effect.
     */
    private SqlDialect setSqlDialect(SqlDialect value) {
        _sqlDialect = value;
        return value;
    }

    /**
     * Gets the SQL dialect.
     */
    public SqlDialect getSqlDialect() {
        // The dialect is already complete when this is read, because build() runs inside the
        // constructor before any getter can be called.
        return _sqlDialect;
    }

    /**
     * Holds the DatabricksClient, which must implement ISqlQueryLoader for the constructor's
     * assignment to compile.
     */
    private ISqlQueryLoader _sqlQueryLoader;

    private ISqlQueryLoader setSqlQueryLoader(ISqlQueryLoader value) {
        _sqlQueryLoader = value;
        return value;
    }

    /**
     * Gets the SQL query loader.
     */
    public ISqlQueryLoader getSqlQueryLoader() {
        return _sqlQueryLoader;
    }

    private ISqlDatabaseStore _sqlDatabaseStore;

    private ISqlDatabaseStore setSqlDatabaseStore(ISqlDatabaseStore value) {
        _sqlDatabaseStore = value;
        return value;
    }

    /**
     * Gets the SQL database store.
     */
    public ISqlDatabaseStore getSqlDatabaseStore() {
        return _sqlDatabaseStore;
    }

    /**
     * Refers to the same DatabricksClient as the query loader, so schema lookups and data queries
     * share one client and its settings.
     */
    private IDatabaseMetadataProvider _dbMetadataProvider;

    private IDatabaseMetadataProvider setDbMetadataProvider(IDatabaseMetadataProvider value) {
        _dbMetadataProvider = value;
        return value;
    }

    /**
     * Gets the database metadata provider.
     */
    public IDatabaseMetadataProvider getDbMetadataProvider() {
        return _dbMetadataProvider;
    }

    /**
     * Stores a lambda rather than the client itself, because this callback receives a service
     * locator while the client's verifyConnection needs the two contexts resolved from it.
     */
    private IConnectionVerifier _connectionVerifier;

    private IConnectionVerifier setConnectionVerifier(IConnectionVerifier value) {
        _connectionVerifier = value;
        return value;
    }

    /**
     * Gets the connection verifier.
     */
    public IConnectionVerifier getConnectionVerifier() {
        // Returns the lambda built in the constructor, and each call on it reaches the shared
        // DatabricksClient.
        return _connectionVerifier;
    }

    /**
     * Initializes a new instance of the {@link DatabricksConnector} class
     */
    public DatabricksConnector() {
        // One generator instance renders every function that is registered with sqlExprGen.
        DatabricksSqlExpressionGenerator sqlExprGen = new DatabricksSqlExpressionGenerator();
        // Backtick delimiters match the quoting DatabricksClient uses for USE CATALOG and USE
        // SCHEMA. A function given a string is emitted under that Databricks name, for example LEN
        // as length. A function given sqlExprGen is rendered by the generator. A function with no
        // argument keeps its own name.
        this.setSqlDialect(new SqlDialectBuilder()
                .setIdentifierDelimiter(SqlIdentifierDelimiterType.BACK_TICK)
                .setCollate(false)
                .setAnsiSqlLimit(true)
                .setSupportsOffset(true)
                .setNullsFirstLast(true)
                .mapAggregationFunction(Functions.AGG_STD_DEV, "stddev")
                .supportsFunction(Functions.DATETRUNC, "date_trunc")
                .supportsFunction(Functions.DATEADD, sqlExprGen)
                .supportsFunction(Functions.DATE, sqlExprGen)
                .supportsFunction(Functions.ENDOFMONTH, sqlExprGen)
                .supportsFunction(Functions.DATEDIFF, sqlExprGen)
                .supportsFunction(Functions.YEAR)
                .supportsFunction(Functions.MONTH)
                .supportsFunction(Functions.DAY)
                .supportsFunction(Functions.HOUR)
                .supportsFunction(Functions.MINUTE)
                .supportsFunction(Functions.SECOND)
                .supportsFunction(Functions.NOW)
                .supportsFunction(Functions.TODAY, "current_date")
                .supportsFunction(Functions.WEEKDAY, sqlExprGen)
                .supportsFunction(Functions.QUARTER)
                .supportsFunction(Functions.MONTHNAME, sqlExprGen)
                .supportsFunction(Functions.MONTHSHORTNAME, sqlExprGen)
                .supportsFunction(Functions.APPLYTIMEZONE, sqlExprGen)
                .supportsFunction(Functions.EMPTY, sqlExprGen)
                .supportsFunction(Functions.ISEMPTY, "isnull")
                .supportsFunction(Functions.TRUE, sqlExprGen)
                .supportsFunction(Functions.FALSE, sqlExprGen)
                .supportsFunction(Functions.IF)
                .supportsFunction(Functions.NOT)
                .supportsFunction(Functions.ABS)
                .supportsFunction(Functions.EXP)
                .supportsFunction(Functions.LOG10)
                .supportsFunction(Functions.SIGN, "signum")
                .supportsFunction(Functions.SQRT)
                .supportsFunction(Functions.TRUNC, sqlExprGen)
                .supportsFunction(Functions.LOG, sqlExprGen)
                .supportsFunction(Functions.MOD)
                .supportsFunction(Functions.RAND)
                .supportsFunction(Functions.RANDBETWEEN, sqlExprGen)
                .supportsFunction(Functions.TRIM)
                .supportsFunction(Functions.UPPER)
                .supportsFunction(Functions.LOWER)
                .supportsFunction(Functions.LEN, "length")
                .supportsFunction(Functions.FIND, "locate")
                .supportsFunction(Functions.MID, "substring")
                .supportsFunction(Functions.REPLACE)
                .supportsFunction(Functions.CONCATENATE, "concat")
                .supportsFunction(Functions.ISEMPTY, sqlExprGen)
                .build());

        // The same client instance backs the query loader, the metadata provider and the connection verifier, so all
        // share its URL, properties and type mapping.
        DatabricksClient sqlClient = new DatabricksClient();
        // The order of these three assignments does not matter, since each only stores a reference
        // to the already constructed client.
        this.setSqlQueryLoader(sqlClient);
        this.setDbMetadataProvider(sqlClient);
        // On each verification the lambda looks up IDataLayerContext and IDataLayerRequestContext
        // from the service locator at call time and casts them. It then passes ds, authInfo and
        // both callbacks through unchanged. A service registered under another type would make the
        // cast fail here instead of at construction.
        this.setConnectionVerifier((serviceLocator, ds, authInfo, onSuccess, onError) -> sqlClient.verifyConnection((IDataLayerContext) serviceLocator.getService(IDataLayerContext.class),
                (IDataLayerRequestContext) serviceLocator.getService(IDataLayerRequestContext.class), ds, authInfo, onSuccess, onError));
    }
}

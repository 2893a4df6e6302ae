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
    private SqlDialect _sqlDialect;

    private SqlDialect setSqlDialect(SqlDialect value) {
        _sqlDialect = value;
        return value;
    }

    /**
     * Gets the SQL dialect.
     */
    public SqlDialect getSqlDialect() {
        return _sqlDialect;
    }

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

    private IConnectionVerifier _connectionVerifier;

    private IConnectionVerifier setConnectionVerifier(IConnectionVerifier value) {
        _connectionVerifier = value;
        return value;
    }

    /**
     * Gets the connection verifier.
     */
    public IConnectionVerifier getConnectionVerifier() {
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
                .mapAggregationFunction(Functions.aGG_STD_DEV, "stddev")
                .supportsFunction(Functions.dATETRUNC, "date_trunc")
                .supportsFunction(Functions.dATEADD, sqlExprGen)
                .supportsFunction(Functions.dATE, sqlExprGen)
                .supportsFunction(Functions.eNDOFMONTH, sqlExprGen)
                .supportsFunction(Functions.dATEDIFF, sqlExprGen)
                .supportsFunction(Functions.yEAR)
                .supportsFunction(Functions.mONTH)
                .supportsFunction(Functions.dAY)
                .supportsFunction(Functions.hOUR)
                .supportsFunction(Functions.mINUTE)
                .supportsFunction(Functions.sECOND)
                .supportsFunction(Functions.nOW)
                .supportsFunction(Functions.tODAY, "current_date")
                .supportsFunction(Functions.wEEKDAY, sqlExprGen)
                .supportsFunction(Functions.qUARTER)
                .supportsFunction(Functions.mONTHNAME, sqlExprGen)
                .supportsFunction(Functions.mONTHSHORTNAME, sqlExprGen)
                .supportsFunction(Functions.aPPLYTIMEZONE, sqlExprGen)
                .supportsFunction(Functions.eMPTY, sqlExprGen)
                .supportsFunction(Functions.iSEMPTY, "isnull")
                .supportsFunction(Functions.tRUE, sqlExprGen)
                .supportsFunction(Functions.fALSE, sqlExprGen)
                .supportsFunction(Functions.iF)
                .supportsFunction(Functions.nOT)
                .supportsFunction(Functions.aBS)
                .supportsFunction(Functions.eXP)
                .supportsFunction(Functions.lOG10)
                .supportsFunction(Functions.sIGN, "signum")
                .supportsFunction(Functions.sQRT)
                .supportsFunction(Functions.tRUNC, sqlExprGen)
                .supportsFunction(Functions.lOG, sqlExprGen)
                .supportsFunction(Functions.mOD)
                .supportsFunction(Functions.rAND)
                .supportsFunction(Functions.rANDBETWEEN, sqlExprGen)
                .supportsFunction(Functions.tRIM)
                .supportsFunction(Functions.uPPER)
                .supportsFunction(Functions.lOWER)
                .supportsFunction(Functions.lEN, "length")
                .supportsFunction(Functions.fIND, "locate")
                .supportsFunction(Functions.mID, "substring")
                .supportsFunction(Functions.rEPLACE)
                .supportsFunction(Functions.cONCATENATE, "concat")
                .supportsFunction(Functions.iSEMPTY, sqlExprGen)
                .build());

        // The same client instance backs the query loader, the metadata provider and the connection verifier, so all
        // share its URL, properties and type mapping.
        DatabricksClient sqlClient = new DatabricksClient();
        this.setSqlQueryLoader(sqlClient);
        this.setDbMetadataProvider(sqlClient);
        this.setConnectionVerifier((serviceLocator, ds, authInfo, onSuccess, onError) -> sqlClient.verifyConnection((IDataLayerContext) serviceLocator.getService(IDataLayerContext.class),
                (IDataLayerRequestContext) serviceLocator.getService(IDataLayerRequestContext.class), ds, authInfo, onSuccess, onError));
    }
}

/*
 * Serves datasets whose rows stay in the SQL database: instead of loading and holding rows, it
 * forwards SQL to a BaseJdbcClient together with the data source, item and context it was built
 * with. The storage members for loading, merging, iteration and statistics are empty, return fixed
 * values or report "not implemented" through the error handler. A per-user cell budget, read once
 * at construction, caps the rows of column queries.
 */
package com.lorvotor.reportplus.datalayer.providers.sql;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DatasetStats;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDatasetIterator;
import com.lorvotor.reportplus.datalayer.IDbDataset;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.UserSettings;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetStorage;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseSqlAggregationDatasetStorage  implements IDbDatasetStorage {
	private static ILogger logger = LoggerFactory.getInstance().getLogger("BaseSqlAggregationDatasetStorage");
	
	protected IDataLayerContext _context;
	protected IDataLayerUserContext _userContext;
	protected String _tableName;
	protected BaseJdbcClient _client;
	/**
	 * These fields are handed unchanged to every client call, so one instance always queries the
	 * same data source and item.
	 */
	protected DatasetMetadata _metadata;
	protected BaseDataSource _ds;
	protected BaseDataSourceItem _dsItem;
	private final UserSettings _userSettings;
	
	public BaseSqlAggregationDatasetStorage(IDataLayerContext context, IDataLayerUserContext userContext, String tableName, BaseJdbcClient client, DatasetMetadata metadata,
	BaseDataSource ds, BaseDataSourceItem dsItem) {
		this._context = context;
		this._userContext = userContext;
		this._tableName = tableName;
		this._client = client;
		this._metadata = metadata;
		this._ds = ds;
		this._dsItem = dsItem;
		// Settings are read once, here; without a settings service the value is null, and column
		// queries then run with no row limit.
		this._userSettings = _context.getUserSettingsService() != null ? _context.getUserSettingsService().getUserSettings(userContext) : null;
	}
	public String getPath() {
		return _tableName;
	}
	public IDataRow createRow() {
		// Returns null because rows are never built locally in this storage.
		return null;
	}
	
	public DatasetMetadata getMetadata() {
		return _metadata;
	}
	
	public boolean rowFinished(IDataRow row, DataLayerErrorBlock errorHandler) {
		return true;
	}
	
	public void beginLoading(DataLayerErrorBlock errorHandler) {
		// Loading is unsupported, so the caller always gets an error through the handler.
		errorHandler.invoke(new ReportPlusError("Not implemented"));
	}

	public boolean endLoading(DataLayerErrorBlock errorHandler) {
		errorHandler.invoke(new ReportPlusError("Not implemented"));
		// Returns false after reporting the error.
		return false;
	}
	
	public void merge(IDbDatasetStorage storage) {
	}
	
	public void attachDataset(IDbDataset dataset, String alias) {
	}
	
	public DatasetStats getStats(ArrayList<TableSchemaColumn> schema) {
		// no dataset def options on server aggregation storages
		return null;
	}
	
	public void runColumnsQuery(IDataLayerRequestContext requestContext, String sql, ArrayList<DatasetField> fields, int maxRowsToRead,
		DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// Delegates with null parameters, so the SQL runs without bound values.
		runColumnsQuery(requestContext, sql, null, fields, maxRowsToRead, handler, errorHandler);
	}

	/**
	 * parameters, when not empty, are bound in order to the "?" placeholders of sql.
	 */
	protected void runColumnsQuery(IDataLayerRequestContext requestContext, String sql, ArrayList parameters, ArrayList<DatasetField> fields, int maxRowsToRead,
		DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		logger.debug("Running query: " + sql);
		// The row limit is the cell budget divided by the column count, using long division:
		// 1,000,000 cells over 4 fields gives 250,000 rows. With the setting present, an empty
		// fields list throws ArithmeticException.
		Long  rowsLimit = null;
		if( _userSettings != null && _userSettings.getMaxInMemoryCells() != null) {
			rowsLimit = (_userSettings.getMaxInMemoryCells().longValue()/fields.size());
		}
		_client.runColumnsQuery(_context, requestContext, _ds, _dsItem, fields, sql, parameters, maxRowsToRead, rowsLimit, handler, errorHandler);
	}
	
	public void runCqlLoaderQuery(IDataLayerRequestContext requestContext, String query, ArrayList<DatasetField> fields, IDataLoader loader, IDataRow row, ArrayList datasetsAlias, HashMap datasetsByAlias, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// implement me
	}

	public void runLoaderQuery(IDataLayerRequestContext requestContext, String sql, ArrayList<DatasetField> fields, IDataLoader loader, IDataRow row, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		logger.debug("Running query: " + sql);
		// Unlike runColumnsQuery, this passes no bound parameters and no row limit to the client.
		_client.runLoaderQuery(_context, requestContext, _ds, _dsItem, sql, fields, loader, row, handler, errorHandler);
	}
	
	public boolean supportsSecondaryLoaders() {
		// Returns false: secondary loaders are not supported by this storage.
		return false;
	}
	
	public void closeConnection() {
	}
	
	public void keepData() {
	}
	
	public IDatasetIterator iterator(DataLayerErrorBlock errorHandler) {
		// implement me if needed
		errorHandler.invoke(new ReportPlusError("Iterator not implemented for aggregation dataset storage"));
		// Returns null after reporting the error, so callers must check the handler rather than
		// use the result.
		return null;
	}
	
	/**
	 * This overload takes named parameters but only reports an error; the loader is never called.
	 */
	public void runLoaderQuery(IDataLayerRequestContext requestContext, String sql, HashMap parameters, ArrayList<DatasetField> fields, IDataLoader loader, IDataRow row, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// not implemented for server side datasource
		errorHandler.invoke(new ReportPlusError("not implemented"));
	}
}

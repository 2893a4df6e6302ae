/*
 * Presents a Data.World table as a dataset storage that loads no rows itself. getQueryGenerator
 * builds a DataDotWorldQueryGenerator over the table name and metadata given at construction.
 * runColumnsQuery passes the SQL, data source and item to DataDotWorldClient.runQuery with a CSV
 * loader adapter, then hands the adapter's query result to the success block. The loading,
 * row-loader and iterator methods report a ReportPlusError through the error block, and the rest
 * are empty or return null, false or true.
 */
package com.lorvotor.reportplus.datalayer.providers.datadotworld;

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
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.providers.LoaderToQueryResultAdapterForCSV;

import java.util.ArrayList;
import java.util.HashMap;

public class DataDotWorldAggregationDatasetStorage implements IDbDatasetStorage { private static ILogger logger = LoggerFactory.getInstance().getLogger("DataDotWorldAggregationDatasetStorage");
	/**
	 * _tableName and _metadata feed each query generator, while _ds, _dsItem and _context go to
	 * DataDotWorldClient on each columns query.
	 */
	private String _tableName;
	private DatasetMetadata _metadata;
	private BaseDataSource _ds;
	private BaseDataSourceItem _dsItem;
	private IDataLayerContext _context;
	private IDataLayerUserContext _userContext;
	public DataDotWorldAggregationDatasetStorage(IDataLayerContext context, IDataLayerUserContext userContext, String tableName, DatasetMetadata metadata, BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		_context = context;
		_userContext = userContext;
		_tableName = tableName;
		_metadata = metadata;
		_ds = ds;
		_dsItem = dsItem;
	}
	@Override
	public String getPath()
	{
		return null;
	}
	
	@Override
	public void attachDataset(IDbDataset dataset, String alias)
	{
	}

	@Override
	public void beginLoading(DataLayerErrorBlock errorHandler)
	{

		// Loading is refused through the error block rather than by throwing, and endLoading does
		// the same and returns false.
		errorHandler.invoke(new ReportPlusError("Data loading not supported"));
	}
	@Override
	public void closeConnection() { }
	@Override
	public IDataRow createRow()
	{
		return null;
	}
	@Override
	public boolean endLoading(DataLayerErrorBlock errorHandler)
	{

		errorHandler.invoke(new ReportPlusError("Data loading not supported"));
		return false;
	}
	@Override
	public DatasetMetadata getMetadata()
	{
		return _metadata;
	}
	@Override
	public IQueryGenerator getQueryGenerator()
	{
		// A new generator is built on each call over the same table name and metadata, so no
		// generator state carries between calls.
		return new DataDotWorldQueryGenerator(_tableName, _metadata);
	}
	@Override
	public DatasetStats getStats(ArrayList<TableSchemaColumn> schema)
	{
		return null;
	}
	@Override
	public void merge(IDbDatasetStorage storage) { }
	/**
	 * Reports success for any row, since createRow never supplies one.
	 */
	@Override
	public boolean rowFinished(IDataRow row, DataLayerErrorBlock errorHandler) { return true; }
	@Override
	public boolean supportsSecondaryLoaders() { return false; }
	@Override
	public void runLoaderQuery(IDataLayerRequestContext requestContext, String sql, HashMap parameters, ArrayList<DatasetField> fields, IDataLoader loader, IDataRow row, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		errorHandler.invoke(new ReportPlusError("Not implemented"));
	}

	/**
	 * Groups the loader and handler so the anonymous success block below can reach both.
	 */
	class RunColumnsQueryState
	{
		public LoaderToQueryResultAdapterForCSV loader;
		public DataLayerObjectSuccessBlock handler;
	}

	@Override
	public void runColumnsQuery(IDataLayerRequestContext requestContext, String sql, ArrayList<DatasetField> fields, int maxRowsToRead, final DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final RunColumnsQueryState state = new RunColumnsQueryState();
		state.handler = handler;
		// The adapter is handed to runQuery as the loader, and its query result is read back in
		// the success block.
		state.loader = new LoaderToQueryResultAdapterForCSV(EngineUtility.datasetStorageParams(_context, requestContext));
		
		DataDotWorldClient.runQuery(_context, requestContext, sql, _ds, _dsItem, state.loader, new DataLayerSuccessBlock() {
			public void invoke()
			{
				// The handler receives the adapter's result only from this success block;
				// errorHandler is passed through to runQuery unchanged.
				state.handler.invoke(state.loader.getQueryResult());
			}
		}, errorHandler);
	}

	@Override
	public void runCqlLoaderQuery(IDataLayerRequestContext requestContext, String query, ArrayList<DatasetField> fields, IDataLoader loader, 
		IDataRow row, ArrayList _datasetsAlias, HashMap _datasetsByAlias, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// The CQL loader, like both runLoaderQuery overloads, is not supported and only reports an
		// error.
		errorHandler.invoke(new ReportPlusError("Not implemented"));
	}

	@Override
	public void runLoaderQuery(IDataLayerRequestContext requestContext, String sql, ArrayList<DatasetField> fields, IDataLoader loader, 
		IDataRow row, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		errorHandler.invoke(new ReportPlusError("Not implemented"));
	}

	@Override
	public void keepData() { }
	@Override
	public IDatasetIterator iterator(DataLayerErrorBlock errorHandler)
	{
		// The error is raised before returning null, so no iterator is ever created.
		errorHandler.invoke(new ReportPlusError("Iterator not implemented for Data.World storage"));
		return null;
	}
}

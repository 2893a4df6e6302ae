/*
 * Presents a database-backed dataset storage as a dataset, turning its column query results into
 * in-memory tables or datasets and feeding loaders. Tabular, distinct-value and transform requests
 * all go through internalRunColumnsQuery, which either uses the storage's own query path or sends
 * the SQL text of a SqlQuery, and results come back through callbacks. A storage result is either
 * a ready in-memory result, passed on almost directly, or a set of per-column lists backed by
 * double or object arrays, which are wrapped into DataColumns. Loader requests reuse a loader's
 * prepared row, or prepare one from the query's result fields, before the storage runs the query.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerInMemoryTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTransformDatasetSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDatasetIterator;
import com.lorvotor.reportplus.datalayer.IDbDataset;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.SqlQuery;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetQueryStorage;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.engine.InMemoryDataset;
import com.lorvotor.reportplus.datalayer.engine.InMemoryQueryResult;
import com.lorvotor.reportplus.datalayer.engine.ObjectArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.QueryResult;
import com.lorvotor.reportplus.datalayer.engine.TransformDataset;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An {@link IDbDataset} implementation that is used to retrieve data from an {@link IDbDatasetStorage}
 */
public class DbDataset implements IDbDataset {
    /**
     * All data access, metadata and the file path come from this storage.
     */
    private IDbDatasetStorage storage;
    private static ILogger logger = LoggerFactory.getInstance().getLogger("DbDataset");

    /**
     * Only read and written through the cache key accessors.
     */
    private String _cacheKey;

	/**
	 * Initializes an instance of the class with a specified dataset storage
	 * @param ds The storage to use for this dataset.
	 */
	public DbDataset(IDbDatasetStorage ds) {
		this.storage = ds;
	}

	/**
	 * @inheritDoc
	 */
    public String setCacheKey(String value) {
		// Returns the value it was given.
		_cacheKey = value;
		return value;
	}

	/**
	 * @inheritDoc
	 */
    public String getCacheKey() {
		return _cacheKey;
	}

	/**
	 * @inheritDoc
	 */
	public boolean isMemoryDataset() {
		return false;
	}

	/**
	 * @inheritDoc
	 */
	public DatasetMetadata getMetadata() {
        return storage.getMetadata();
    }

	/**
	 * @inheritDoc
	 */
	public IQueryGenerator getQueryGenerator() {
		return storage.getQueryGenerator();
	}

	/**
	 * @inheritDoc
	 */
	public String getFilePath() {
        return this.storage.getPath();
    }

	/**
	 * @inheritDoc
	 */
	public void getTabularData(IDataLayerContext context, IDataLayerRequestContext requestContext, int maxRows, DataLayerInMemoryTableSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		IQueryGenerator queryGenerator = this.getQueryGenerator();

		// A positive maxRows asks for one extra row, so maxRows 100 gives a limit of 101, while
		// zero or less passes 0; the original maxRows still goes on to the storage run.
		IQuery query = queryGenerator.generateRawDataQuery(maxRows > 0 ? maxRows + 1 : 0, false, context, requestContext);
		this.runTabularDataQuery(context, requestContext, query, maxRows, handler, errorHandler);
	}

	/**
	 * @inheritDoc
	 */
	public void getFieldDistinctValues(IDataLayerContext context, IDataLayerRequestContext requestContext, String fieldName, DashboardDataType fieldType, ArrayList<String> additionalSelectedFields, boolean keepOriginalOrdering, Number maxRows, DataLayerInMemoryTableSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		IQueryGenerator queryGenerator = this.getQueryGenerator();
		IQuery query = queryGenerator.generateDistinctValuesQuery(fieldName, fieldType, additionalSelectedFields, keepOriginalOrdering, maxRows, null, context, requestContext, errorHandler);
		// When no query can be generated, nothing runs and neither handler is called.
		if (query != null) {
			// maxRows 0 is used here because the row cap was already handed to the query
			// generator.
			this.runTabularDataQuery(context, requestContext, query, 0, handler, errorHandler);
		}
	}

	/**
	 * @inheritDoc
	 */
	public void runQuery(IDataLayerContext context, IDataLayerRequestContext requestContext, IQuery query, final DataLayerTransformDatasetSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// Final copies let the anonymous callback below use the query and handler.
		final IQuery closureQuery = query;
		final DataLayerTransformDatasetSuccessBlock closureHandler = handler;
		this.internalRunColumnsQuery(requestContext, closureQuery, 0,
				new DataLayerObjectSuccessBlock(){
					public void invoke(Object queryResultObject) {
						// A ready in-memory result becomes a dataset directly and keeps its
						// totals; the column-list path below passes no totals.
						if (queryResultObject instanceof InMemoryQueryResult) {
							InMemoryQueryResult iqr = (InMemoryQueryResult) queryResultObject;
							InMemoryDataTable imTable = iqr.getTable();
							InMemoryDataset imDataset = new InMemoryDataset(imTable.getDataColumns(), imTable.getRowCount());
							closureHandler.invoke(new TransformDataset(imDataset, null, iqr.getTotals()));
							return;
						}
						QueryResult queryResult = (QueryResult)queryResultObject;
						ArrayList columnLists = queryResult.getResult();
						int colCount = columnLists.size();

						// Result lists are matched to the query's result fields by position, so
						// the storage must return columns in that order.
						ArrayList<TableSchemaColumn> resultSchema = DatasetMetadata.getSchemaFromDatasetFields(closureQuery.getResultFields());

						// build the data columns from the result lists
						ArrayList dataColumns;

						dataColumns = new ArrayList();
						int rowCount;
						rowCount = 0;
						for (int c = 0; c < colCount; c++) {
							TableSchemaColumn schemaColumn = resultSchema.get(c);
							Object columnList = columnLists.get(c);
							// Numeric columns expect a double-backed list; if an object-backed
							// list arrives, the mismatch is logged when the list is non-empty and
							// a zero-filled array of the same length is used instead.
							if (schemaColumn.getType() == DashboardDataType.NUMBER) {
								double[] backingArray = null;
								if (columnList instanceof DoubleArrayBackedList) {
									DoubleArrayBackedList list = (DoubleArrayBackedList) columnList;
									backingArray = list.getBackingArray();
								} else {
									ObjectArrayBackedList list = (ObjectArrayBackedList) columnList;
									if (list.getSize() > 0) {
										logger.error("Column was expected to be of type numeric but instead an object was found. {}", c);
									}
									backingArray = new double[list.getSize()];
								}

								dataColumns.add(new DataColumn(schemaColumn, backingArray));

								// The row count comes from the first column with a non-zero
								// length, so column lengths 0, 5, 5 give 5.
								if (rowCount == 0) {
									rowCount = backingArray.length;
								}
							} else {
								Object[] backingArray;

								if (columnList instanceof ObjectArrayBackedList) {
									ObjectArrayBackedList list = (ObjectArrayBackedList) columnList;
									backingArray = list.getBackingArray();
								} else {
									// Non-numeric columns get the matching fallback: a
									// double-backed list yields an array of nulls of the same
									// length.
									int listSize = ((DoubleArrayBackedList)columnList).getSize();
									if (listSize > 0) {
										logger.error("Column was expected to be of type date(time)/string but instead a number was found. {}", c);
									}

									backingArray = new Object[listSize];
								}

								dataColumns.add(new DataColumn(schemaColumn, backingArray));

								if (rowCount == 0) {
									rowCount = backingArray.length;
								}
							}
						}
						InMemoryDataset dataset = new InMemoryDataset(dataColumns, rowCount);

						// The transform dataset is built without totals here.
						TransformDataset result = new TransformDataset(dataset, null);
						closureHandler.invoke(result);
					}
		}, errorHandler);
	}

	/**
	 * @inheritDoc
	 */
	public void runTabularDataQuery(IDataLayerContext context, IDataLayerRequestContext requestContext, IQuery query, int maxRows,  final DataLayerInMemoryTableSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		final IQuery closureQuery = query;
		final DataLayerInMemoryTableSuccessBlock closureHandler = handler;
		this.internalRunColumnsQuery(requestContext, closureQuery, maxRows,
				new DataLayerObjectSuccessBlock(){
					public void invoke(Object queryResultObject) {
						if (queryResultObject instanceof InMemoryQueryResult) {
							closureHandler.invoke(((InMemoryQueryResult)queryResultObject).getTable());
							return;
						}
						QueryResult queryResult = (QueryResult)queryResultObject;
						// A null result or null lists end the callback without calling the
						// handler, so the caller receives nothing.
						ArrayList resultLists = queryResult == null ? null : queryResult.getResult();

						if (resultLists == null) {
							return;
						}

						ArrayList<TableSchemaColumn> resultSchema = DatasetMetadata.getSchemaFromDatasetFields(closureQuery.getResultFields());
						int columnCount = resultSchema.size();

						ArrayList dataColumns = new ArrayList();
						// The row count is taken from column 0 only; with no columns it stays 0.
						int rowCount = 0;
						for (int col = 0; col < columnCount; col++) {
							TableSchemaColumn schemaColumn = resultSchema.get(col);
							// Unlike runQuery, the list is cast with no fallback, so a list of the
							// wrong type throws ClassCastException.
							if (schemaColumn.getType() == DashboardDataType.NUMBER) {
								DoubleArrayBackedList list = (DoubleArrayBackedList) resultLists.get(col);

								if (col == 0) {
									rowCount = list.getSize();
								}
								dataColumns.add(new DataColumn(schemaColumn, list.getBackingArray()));
							} else {
								ObjectArrayBackedList list = (ObjectArrayBackedList) resultLists.get(col);

								if (col == 0) {
									rowCount = list.getSize();
								}
								dataColumns.add(new DataColumn(schemaColumn, list.getBackingArray()));
							}
						}

						// The truncated flag is taken from the storage result.
						InMemoryDataTable result = new InMemoryDataTable(dataColumns, rowCount, false, queryResult.getTruncated());

						closureHandler.invoke(result);
					}
		}, errorHandler);
	}

	/**
	 * Storages that accept IQuery objects get the query as is; otherwise the query must be a
	 * SqlQuery, and its SQL text and result fields are sent separately.
	 */
	private void internalRunColumnsQuery(IDataLayerRequestContext requestContext, IQuery query, int maxRows, DataLayerObjectSuccessBlock block, DataLayerErrorBlock errorHandler) {
		if (this.storage instanceof IDbDatasetQueryStorage) {
			((IDbDatasetQueryStorage) storage).runColumnsQuery(requestContext, query, maxRows, block, errorHandler);
		} else {
			SqlQuery sqlQuery = (SqlQuery)query;
			this.storage.runColumnsQuery(requestContext, sqlQuery.getQuery(), query.getResultFields(), maxRows, block, errorHandler);
		}
	}

	/**
	 * @inheritDoc
	 */
	public void copyToLoader(IDataLayerContext context, IDataLayerRequestContext requestContext, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		IQueryGenerator queryGenerator = this.getQueryGenerator();
		// Limit 0 is the value getTabularData passes when maxRows is not positive, and no
		// parameters are passed on.
		IQuery query = queryGenerator.generateRawDataQuery(0, false, context, requestContext);
		this.runLoaderQuery(context, requestContext, query, null, loader, handler, errorHandler);
	}

	/**
	 * @inheritDoc
	 */
	public void runLoaderQuery(IDataLayerContext context, IDataLayerRequestContext requestContext, IQuery query, HashMap parameters, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// The cast happens first, so a non-SQL query fails before the loader is touched.
		SqlQuery sqlQuery = (SqlQuery)query;

		//prepare for loading
        IDataRow row = loader.getPreparedRow();

		if (row == null) {
			// Otherwise the loader is prepared from the query's result fields; a null row means
			// preparation failed, and the method returns without running the query or calling
			// handler.
			ArrayList<TableSchemaColumn> resultSchema = DatasetMetadata.getSchemaFromDatasetFields(query.getResultFields());
            row = loader.prepare(resultSchema, context, errorHandler);
			if (row == null) {
				return;
			}
		}

        // The storage receives the loader together with the row to fill, and handler and
        // errorHandler are passed through.
        this.storage.runLoaderQuery(requestContext, sqlQuery.getQuery(), parameters, query.getResultFields(), loader, row, handler, errorHandler);
	}

	/**
	 * @inheritDoc
	 */
	public void keepData() {
		storage.keepData();
	}

	/**
	 * @inheritDoc
	 */
	public IDatasetIterator iterator(DataLayerErrorBlock errorHandler) {
		return storage.iterator(errorHandler);
	}
}

/*
 * Contract for a dataset store that is filled row by row and then queried. Loading runs in a fixed
 * order: one beginLoading, one rowFinished per prepared row, then one endLoading. Queries report
 * asynchronously through a success block or an error block. A store can be merged with another,
 * attached to a dataset under a table name, read back through an iterator and asked for statistics
 * over a schema.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DatasetStats;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDatasetIterator;
import com.lorvotor.reportplus.datalayer.IDbDataset;
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;
import java.util.HashMap;

public interface IDbDatasetStorage {

	// Get path inside storage
	String getPath();

	IDataRow createRow();
	
	DatasetMetadata getMetadata();

	// Called after each row is prepared, for a possible flush of data to disk.
	boolean rowFinished(IDataRow preparedRow, DataLayerErrorBlock errorHandler);

	// Called 1 time, before starting inserting the rows.
	void beginLoading(DataLayerErrorBlock errorHandled);

	// Called 1 time, after inserting each row and rowFinished call.
	boolean endLoading(DataLayerErrorBlock errorHandled);

	void merge(IDbDatasetStorage otherStorage);

	void attachDataset(IDbDataset dataset, String tableName);
	
	DatasetStats getStats(ArrayList<TableSchemaColumn> tableSchema);
	
	/**
	 * Takes the query as CQL text together with the fields it selects, instead of the IQuery
	 * object used by IDbDatasetQueryStorage.
	 */
	void runColumnsQuery(IDataLayerRequestContext requestContext, String cql, ArrayList<DatasetField> fields, int maxRows, DataLayerObjectSuccessBlock successHandler, DataLayerErrorBlock errorHandler);
	
	void runCqlLoaderQuery(IDataLayerRequestContext requestContext, String cql, ArrayList<DatasetField> customSummarizationFields, IDataLoader loader, IDataRow preparedRow, ArrayList queryParameters, HashMap parameters, DataLayerSuccessBlock successHandler, DataLayerErrorBlock errorHandler);
	
	/**
	 * Streams query results into the loader through the given prepared row, then reports through
	 * one of the two blocks.
	 */
	void runLoaderQuery(IDataLayerRequestContext requestContext, String cql, ArrayList<DatasetField> queryParameters, IDataLoader loader, IDataRow preparedRow, DataLayerSuccessBlock successHandler, DataLayerErrorBlock errorHandler);
	
	/**
	 * Differs from the previous overload by taking parameters as a map, with the selected fields
	 * passed as a separate list.
	 */
	void runLoaderQuery(IDataLayerRequestContext requestContext, String query, HashMap queryParameters, ArrayList<DatasetField> selectedFields, IDataLoader loader, IDataRow preparedRow, DataLayerSuccessBlock successHandler, DataLayerErrorBlock errorHandler);
	
	IQueryGenerator getQueryGenerator();
	
	boolean supportsSecondaryLoaders();

	void closeConnection();
	
	void keepData();
	
	IDatasetIterator iterator(DataLayerErrorBlock errorHandler);
}

/*
 * Lets a loader that expects one column schema be fed through a different one. prepare asks the
 * wrapped loader to prepare with the schema given at construction, then wraps the returned row so
 * callers see the schema they passed. Row appending, completion, flushing and row counts go
 * straight to the wrapped loader; secondary loaders, datasets and statistics throw.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DatasetStats;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;

public class ColumnRenamingDataLoaderAdapter implements IDataLoader {

	private IDataLoader wrapped;
	private ArrayList<TableSchemaColumn> schemaForWrapped;
	private ColumnRenamingDataRowAdapter rowAdapter;

	public ColumnRenamingDataLoaderAdapter(IDataLoader wrapped, ArrayList<TableSchemaColumn> schemaForWrapped) {
		this.wrapped = wrapped;
		this.schemaForWrapped = schemaForWrapped;
	}

	
	/**
	 * Null until prepare has run.
	 */
	@Override
	public IDataRow getPreparedRow() {
		return rowAdapter;
	}

	@Override
	public boolean appendRow(DataLayerErrorBlock errorHandler) {
		return wrapped.appendRow(errorHandler);
	}

	@Override
	public IDataLoader createSecondaryLoader() {
		throw new RuntimeException("Unsupported");
	}

	@Override
	public boolean finished(boolean moreRows, DataLayerErrorBlock errorHandler) {
		return wrapped.finished(moreRows, errorHandler);
	}

	@Override
	public void flush() {
		wrapped.flush();
	}

	@Override
	public IDataset getDataset() {
		throw new RuntimeException("Unsupported");
	}

	@Override
	public DatasetStats getDatasetStats() {
		throw new RuntimeException("Unsupported");
	}

	@Override
	public int getRowCount() {
		return wrapped.getRowCount();
	}

	@Override
	public void mergeSecondaryLoaders(ArrayList secondaryLoaders) {
		throw new RuntimeException("Unsupported");
	}

	@Override
	public IDataRow prepare(ArrayList<TableSchemaColumn> schema, IDataLayerContext context, DataLayerErrorBlock errorHandler) {
		IDataRow originalDataRow = wrapped.prepare(this.schemaForWrapped, context, errorHandler);
		this.rowAdapter = new ColumnRenamingDataRowAdapter(originalDataRow, schema);
		return this.rowAdapter;
	}

	@Override
	public boolean supportsSecondaryLoaders() {
		return false;
	}

}

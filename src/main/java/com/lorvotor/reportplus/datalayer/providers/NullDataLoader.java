/*
 * Accepts a schema and row appends but keeps no data. prepare hands out one NullDataRow bound to
 * the given schema, which the caller fills and appends, and every append and finish simply reports
 * success. No dataset or stats come out and secondary loaders are not supported, so those queries
 * return null, zero or false.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DatasetStats;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;

public class NullDataLoader implements IDataLoader {

	/**
	 * Set by prepare and returned by getPreparedRow; it stays null until prepare has been called,
	 * and each prepare call replaces it.
	 */
	private NullDataRow row;
	
	/**
	 * Drops the row and lets the load go on; false would mean an error and stop the load.
	 */
	public boolean appendRow(DataLayerErrorBlock errorHandler) {
		return true;
	}

	public IDataLoader createSecondaryLoader() {
		return null;
	}

	public boolean finished(boolean hasRowsToAppend, DataLayerErrorBlock errorHandler) {
		return true;
	}

	public void flush() {
	}

	public IDataset getDataset() {
		return null;
	}

	public DatasetStats getDatasetStats() {
		return null;
	}

	public int getRowCount() {
		return 0;
	}

	public void mergeSecondaryLoaders(ArrayList secondaryLoaders) {
	}

	public IDataRow prepare(ArrayList<TableSchemaColumn> schema, IDataLayerContext context, DataLayerErrorBlock errorHandler) {
		this.row = new NullDataRow(schema);
		return this.row;
	}

	public boolean supportsSecondaryLoaders() {
		return false;
	}

	@Override
	public IDataRow getPreparedRow() {
		return row;
	}

}

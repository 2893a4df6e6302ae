/*
 * Collects rows for an in-memory dataset. prepare creates one reusable RPDataRow; the caller fills
 * it, then calls appendRow, which adds that row's data array to a list. A hard row limit reports
 * an error and stops loading, while a soft limit sets a flag and drops further rows without error.
 * getDataset turns the collected rows into a column-oriented InMemoryDataset, and secondary
 * loaders are not supported.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DatasetStats;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;

public class InMemoryDataLoader implements IDataLoader {
	public static final int DistinctValuesThreshold = 20;
		
	private ArrayList data;
	private ArrayList<TableSchemaColumn> schema;
	private RPDataRow row;
	private int maxRows;
	private int softMaxRows;

	private boolean _softMaxRowsExceeded;
	private boolean setSoftMaxRowsExceeded(boolean value)  {
		_softMaxRowsExceeded = value;
		return value;
	}

	public boolean getSoftMaxRowsExceeded()  {
		return _softMaxRowsExceeded;
	}

	public InMemoryDataLoader() {
		// Zero for both limits means neither one is enforced.
		this(0, 0);
	}
	
	public InMemoryDataLoader(int rowLimit, int softMaxRows) {
		this.maxRows = rowLimit;
		this.softMaxRows = softMaxRows;
	}

	@Override
	public IDataRow prepare(ArrayList<TableSchemaColumn> tableSchema, IDataLayerContext context, DataLayerErrorBlock errorHandler) {
		this.schema = tableSchema;
		// Calling prepare again discards any rows collected before.
		this.data = new ArrayList();
		this.row = new RPDataRow(tableSchema);
		return this.row;
	}

	@Override 
	public boolean appendRow(DataLayerErrorBlock errorHandler) {
		// Both limits compare the current size with ==. Once the soft limit stops growth, a hard
		// limit larger than it is never reached. Example: with hard 0 and soft 3, the fourth and
		// later appends return true without storing anything.
		if (maxRows > 0 && data.size() == maxRows) {
			errorHandler.invoke(new ReportPlusError("Maximum number of in-memory data has been reached."));
			return false;
		}
		else if (softMaxRows > 0 && data.size() == softMaxRows) {
			setSoftMaxRowsExceeded(true);
			return true;
		}

		Object[] dataArray = this.row.getDataArray();
		this.data.add(dataArray);
		return true;
	}

	@Override
	public int getRowCount() {
		return this.data.size();
	}

	@Override
	public boolean finished(boolean rowLimitReached, DataLayerErrorBlock errorHandler) {
		return true;
	}
	
	@Override
	public void flush() { }
	
	/**
	 * Returns the first cell of the first row, or null when no rows or no columns were collected.
	 */
	public Object getScalar() {
		if (data.size() == 0) {
			return null;
		}
		else {
			Object[] row = (Object[])data.get(0);
			return row.length == 0 ? null : row[0]; 
		}
	}

	@Override
	public IDataset getDataset() {
		return new InMemoryDataset(this.schema, this.data);
	}

	@Override
	public DatasetStats getDatasetStats() {
		return null;
	}

	@Override
	public IDataLoader createSecondaryLoader() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void mergeSecondaryLoaders(ArrayList secondaryLoaders) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean supportsSecondaryLoaders() {
		return false;
	}
	
	@Override public IDataRow getPreparedRow() {
		return this.row;
	}
	
	
	
	/**
	 * Builds a full dataset, then boxes each double of column colIndex into the returned list.
	 */
	public ArrayList getAllValues(int colIndex) {
		InMemoryDataset dataset = (InMemoryDataset)this.getDataset();
		double[] arr = dataset.getTabularData(Integer.MAX_VALUE).getDataColumn(colIndex).values; 
		ArrayList list = new ArrayList();
		for (int i = 0; i < arr.length; i++) {
			list.add(arr[i]);
		}
		return list;
	}
}

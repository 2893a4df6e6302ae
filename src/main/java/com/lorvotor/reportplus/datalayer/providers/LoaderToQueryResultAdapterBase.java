/*
 * Collects the rows a data source emits into one in-memory list per column and exposes them as a
 * QueryResult. prepare builds the column lists from the schema, derives a row limit from the
 * configured cell budget, and then asks the subclass for the row the source writes into. Each
 * appendRow reads that row's current values through the subclass's objectValue and doubleValue and
 * adds them to the end of every column. prepare must run before appendRow and getQueryResult,
 * because both use the column lists it creates.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DatasetStats;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.engine.DatasetStorageParams;
import com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.ObjectArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.QueryResult;

import java.util.ArrayList;

public abstract class LoaderToQueryResultAdapterBase implements IDataLoader {

	public LoaderToQueryResultAdapterBase(DatasetStorageParams dataStorageParams) {
		this.storageParams = dataStorageParams;
	}

	private DatasetStorageParams storageParams;

	private IDataRow row;
	private ArrayList columns;
	public abstract double doubleValue(int i);

	public abstract Object objectValue(int i);

	private int currentIndex = 0;
	/**
	 * Maximum number of rows accepted; a value of 0 means appendRow enforces no limit.
	 */
	private long rowsLimit;

	public abstract IDataRow doPrepare(ArrayList<TableSchemaColumn> schema);


	public Object getQueryResult() {
		return new QueryResult(this.columns, false);
	}

	@Override
	public boolean appendRow(DataLayerErrorBlock errorBlock) {
		this.currentIndex++;
		// The counter moves before the check, so with a limit of 250,000 the 250,001st call is the
		// first one refused, and that refused call still counts in getRowCount.
		if (this.rowsLimit > 0L && this.currentIndex > this.rowsLimit) {
			errorBlock.invoke(new ReportPlusError(ReportPlusErrorCode.DATA_SIZE_LIMIT_REACHED_PIVOT_CELL_COUNT, "Exceeded limit of in memory cells for a pivot table.", null));
			return false;
		}
		for (int i = 0; i < this.columns.size(); i++) {
			Object column = this.columns.get(i);

			// Columns of NUMBER type were given a double list in prepare and every other type an
			// object list, so the list's class decides which accessor supplies the value.
			if (column instanceof ObjectArrayBackedList) {
				ObjectArrayBackedList objectColumn = (ObjectArrayBackedList) column;
				objectColumn.add(this.objectValue(i));
			} else {
				DoubleArrayBackedList doubleColumn = (DoubleArrayBackedList) column;
				doubleColumn.add(this.doubleValue(i));
			}
		}

		return true;
	}

	@Override
	public IDataLoader createSecondaryLoader() {
		throw new RuntimeException("Not supported");
	}

	@Override
	public boolean finished(boolean success, DataLayerErrorBlock errorBlock) {
		return true;
	}

	@Override
	public void flush() {
	}

	@Override
	public IDataset getDataset() {
		return null;
	}

	@Override
	public DatasetStats getDatasetStats() {
		return null;
	}

	@Override
	public int getRowCount() {
		return this.currentIndex;
	}

	@Override
	public void mergeSecondaryLoaders(ArrayList secondaryLoaders) {
		throw new RuntimeException("Not supported");
	}

	@Override
	public IDataRow prepare(ArrayList<TableSchemaColumn> schema, IDataLayerContext context, DataLayerErrorBlock errorBlock) {
		this.columns = new ArrayList();

		for (int i = 0; i < schema.size(); i++) {
			TableSchemaColumn schemaColumn = schema.get(i);

			if (schemaColumn.getType() == DashboardDataType.NUMBER)
				this.columns.add(new DoubleArrayBackedList());
			else
				this.columns.add(new ObjectArrayBackedList());
		}

		this.setSchema(schema);

		int fieldCount = this.columns.size();
		Number maxCells = this.storageParams.getMaxInMemoryCells();
		if (fieldCount > 0) {
			// Integer division of the cell budget by the column count: 1,000,000 cells over 4
			// columns allow 250,000 rows, and 10 cells over 3 columns allow 3. With no columns the
			// limit keeps its previous value.
			this.rowsLimit = NativeNullableUtility.unwrapLong(maxCells, 0L) / fieldCount;
		}

		this.row = this.doPrepare(schema);
		return this.row;
	}

	@Override
	public IDataRow getPreparedRow() {
		return this.row;
	}

	@Override
	public boolean supportsSecondaryLoaders() {
		return false;
	}

	private ArrayList<TableSchemaColumn> _schema;

	private ArrayList<TableSchemaColumn> setSchema(ArrayList<TableSchemaColumn> value) {
		_schema = value;
		return value;
	}

	public ArrayList<TableSchemaColumn> getSchema() {
		return _schema;
	}

}

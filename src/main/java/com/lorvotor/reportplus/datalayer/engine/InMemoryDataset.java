/*
 * Column-oriented table held in memory: each DataColumn carries either a double array of values or
 * an array of labels, and rowCount fixes how many entries are read. It is built either from ready
 * columns or from a loader's row arrays plus a schema. It hands the columns out as an
 * InMemoryDataTable, truncated when a row cap is given. Its metadata is derived from the columns,
 * and copyToLoader replays every row into another IDataLoader. Saving to file, distinct values and
 * iteration report errors instead of working.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerInMemoryTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDatasetIterator;
import com.lorvotor.reportplus.datalayer.IInMemoryDataset;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;
import java.util.Calendar;

public class InMemoryDataset implements IInMemoryDataset {

	private ArrayList dataColumns;
	private int rowCount;
	private String cacheKey;
	/**
	 * Passed to the table only when it is returned whole; truncated copies always report no totals
	 * row.
	 */
	private boolean totalsRow;
	
	public InMemoryDataset(ArrayList dataColumns, int rowCount) {
		this(dataColumns, rowCount, false);
	}
	public InMemoryDataset(ArrayList dataColumns, int rowCount, boolean totalsRow) {
		this.dataColumns = dataColumns;
		this.rowCount = rowCount;
		this.totalsRow = totalsRow;
	}

	/**
	 * Transposes row arrays into per-column arrays, each list created with room for rowCount
	 * entries.
	 */
	public InMemoryDataset(ArrayList<TableSchemaColumn> schema, ArrayList data) {
		this.rowCount = data.size();
		int colCount = schema.size();

		ArrayList columnLists = new ArrayList();
		for (TableSchemaColumn col : schema) {
			// NUMBER columns are stored as doubles; every other type keeps the original objects.
			if (col.getType() == DashboardDataType.NUMBER)
				columnLists.add(new DoubleArrayBackedList(this.rowCount));
			else
				columnLists.add(new ObjectArrayBackedList(this.rowCount));
		}
		for (int r = 0; r < this.rowCount; r++) {
			Object[] row = (Object[])data.get(r);
			for (int c = 0; c < colCount; c++) {
				Object value = row[c];
				Object list = columnLists.get(c);

				// Any non-Number in a NUMBER column, null included, becomes NaN. For example, an
				// Integer 7 becomes 7.0 and a string becomes NaN.
				if (list instanceof DoubleArrayBackedList) {
					((DoubleArrayBackedList)list).add((value instanceof Number) ? ((Number)value).doubleValue()  : Double.NaN);
				}
				else {
					((ObjectArrayBackedList)list).add(value);
				}
			}
		}

		// Columns keep the schema's order, so index c in each row array matches schema entry c.
		dataColumns = new ArrayList<DataColumn>();

		for (int c = 0; c < colCount; c++) {
			TableSchemaColumn schemaColumn = schema.get(c);
			if (schemaColumn.getType() == DashboardDataType.NUMBER) {
				DoubleArrayBackedList list = (DoubleArrayBackedList)columnLists.get(c);
				dataColumns.add(new DataColumn(schemaColumn, list.getBackingArray()));
			}
			else {
				ObjectArrayBackedList list = (ObjectArrayBackedList)columnLists.get(c);
				dataColumns.add(new DataColumn(schemaColumn, list.getBackingArray()));
			}
		}
	}
	
	@Override
	public String getCacheKey() {
		return cacheKey;
	}

	@Override
	public String setCacheKey(String key) {
		// Returns the key just stored.
		return cacheKey = key;
	}

	@Override
	public boolean isMemoryDataset() {
		return true;
	}

	@Override
	public DatasetMetadata getMetadata() {
		// Builds a new metadata object on each call, with one field per column carrying its name,
		// type and label.
		DatasetMetadata metadata = new DatasetMetadata();

		for (DataColumn column : (ArrayList<DataColumn>)dataColumns) {
			DatasetField field = new DatasetField(column.name, column.type);
			field.setLabel(column.label);
			metadata.addField(field);
		}
		return metadata;
	}
	
	@Override
	public void saveInFile(IDataLayerContext context, String filePath, DataLayerSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		errorHandler.invoke(new ReportPlusError("saveInFile not implemented"));
	}
	
	@Override
	public void getTabularData(IDataLayerContext context, IDataLayerRequestContext requestContext,
			int maxRows, DataLayerInMemoryTableSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// A maxRows of zero or less means no cap.
		if (maxRows > 0) {
			handler.invoke(getTabularData(maxRows));
		}
		else {
			handler.invoke(getTabularData());
		}
	}

	private InMemoryDataTable getTabularData() {
		// The table is built on this dataset's own column list, not on copies.
		return new InMemoryDataTable(this.dataColumns, this.rowCount, this.totalsRow, false);
	}
	
	public InMemoryDataTable getTabularData(int maxRows) {
		// Example: 500 rows with maxRows 100 yields truncated copies of 100 rows per column, while
		// 80 rows with maxRows 100 returns the whole table.
		if (this.rowCount > maxRows) {
			int colCount = this.dataColumns.size();
			ArrayList newColumns = new ArrayList(colCount);
			for (int i = 0; i < this.dataColumns.size(); i++) {
				DataColumn dataColumn = (DataColumn)this.dataColumns.get(i);
				newColumns.add(dataColumn.truncatedCopy(maxRows)); 
			}
			return new InMemoryDataTable(newColumns, maxRows, false, true);
		}
		else {
			return this.getTabularData();
		}
	}

	@Override
	public void getFieldDistinctValues(IDataLayerContext context, IDataLayerRequestContext requestContext,
			String fieldName, DashboardDataType fieldType, ArrayList<String> additionalSelectedFields,
			boolean keepOriginalOrdering, Number maxRows, DataLayerInMemoryTableSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		errorHandler.invoke(new ReportPlusError("Not implemented - Distinct for InMemoryDataset"));
		
	}

	@Override
	public void copyToLoader(IDataLayerContext context, IDataLayerRequestContext requestContext, IDataLoader loader,
			DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		DatasetMetadata metadata = this.getMetadata();
		// The loader's schema is rebuilt from this dataset's metadata, so column c here fills
		// column c of the prepared row.
		ArrayList<TableSchemaColumn> schema = DatasetMetadata.getSchemaFromDatasetFields(metadata.getFields());
		IDataRow dataRow = loader.prepare(schema, context, errorHandler);
		// A null row means prepare failed, so loading stops without calling the success handler.
		if (dataRow == null) {
			return;
		}

		int colCount = this.dataColumns.size();
		for (int r = 0; r < this.rowCount; r++) {
			for (int c = 0; c < colCount; c++) {
				DataColumn column = (DataColumn)this.dataColumns.get(c);
				// NUMBER columns with a values array are copied as doubles directly. Other columns
				// are read from labels and dispatched by runtime type: null, Calendar, Number, or
				// otherwise toString.
				if (column.type == DashboardDataType.NUMBER && column.values != null) {
					dataRow.setNumericValue(c, column.values[r]);
				}
				else {
					Object value = column.labels[r];
					if (NativeDataLayerUtility.isNull(value)) {
						dataRow.setNullValue(c);
					}
					else if (value instanceof Calendar) {
						dataRow.setDateValue(c, (Calendar)value);
					}
					else if (value instanceof Number) {
						dataRow.setNumericValue(c, ((Number)value).doubleValue());
					} 
					else {
						dataRow.setStringValue(c, value.toString());
					}
				}
			}

			// A false return ends the copy without calling finished or the success handler.
			if (!loader.appendRow(errorHandler)) {
				return;
			}
		}

		// Always reports that no row limit was reached.
		loader.finished(false, errorHandler);
		handler.invoke();
	}

	@Override
	public IDatasetIterator iterator(DataLayerErrorBlock errorHandler) {
		errorHandler.invoke(new ReportPlusError("Iterator not implemented for InMemory dataset"));
		
		return null;
	}

}

/*
 * Copies rows produced by the CSV parser into column lists. doPrepare gets a data row for the
 * schema from CsvParser, and the parser fills it. On each append the base class reads every field
 * back from that row through getObjectValue or getNumericValue.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.engine.DatasetStorageParams;
import com.lorvotor.reportplus.datalayer.providers.csv.CsvParser;

import java.util.ArrayList;

public  class LoaderToQueryResultAdapterForCSV extends LoaderToQueryResultAdapterBase {
	private IDataRow dataRow;

	public LoaderToQueryResultAdapterForCSV(DatasetStorageParams dataStorageParams) {
		super(dataStorageParams);
	}

	@Override
	public Object objectValue(int i) {
		return this.dataRow.getObjectValue(i);
	}

	@Override
	public double doubleValue(int i) {
		return this.dataRow.getNumericValue(i);
	}

	@Override
	public IDataRow doPrepare(ArrayList<TableSchemaColumn> schema) {
		this.dataRow = CsvParser.dataRowForCsvLoaders(schema);
		return this.dataRow;
	}

}

/*
 * Wraps a list of row lists plus a list of column names as tabular raw data, optionally dropping
 * the first row, and answers cell lookups that tolerate missing or short rows.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.datalayer.IRawData;

import java.util.ArrayList;

public class RawData implements IRawData {
	private int colCount;
	private int rowCount;
	private ArrayList headers;
	private ArrayList data;
	
	public RawData(ArrayList rawData, ArrayList columnNames, boolean skipFirstRow)
	{
		this.headers = columnNames;
		this.colCount = headers.size();
		
		int skipRows = skipFirstRow ? 1 : 0;
		// With skipFirstRow set, 5 input rows give rowCount 4, and data holds input rows 1 to 4
		// renumbered from 0.
		this.rowCount = rawData.size() - skipRows;
		
		this.data = new ArrayList();
		int dataCount = rawData.size();
		for (int i = skipRows; i < dataCount; i++)
			this.data.add((ArrayList)rawData.get(i));
	}
	
	public int getColumnCount()
	{
		return this.colCount;
	}
	
	public int getRowCount()
	{
		return this.rowCount;
	}
	
	public String getColumnName(int col)
	{
		return (String)this.headers.get(col);
	}
	
	public boolean isEmptyCell(int row, int col) {
		ArrayList rowData = (ArrayList)data.get(row);
		// A cell counts as empty when its row is null, the row has no entry at col, or the value
		// is a null or empty string.
		return rowData == null || col >= rowData.size() || StringHelper.isNullOrEmpty((String)rowData.get(col));
	}

	public Object getDataAt(int row, int col) {
		ArrayList rowData = (ArrayList)data.get(row);
		return rowData == null || col >= rowData.size() ? null : rowData.get(col);
	}
}

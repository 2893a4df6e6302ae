/*
 * Presents an InMemoryDataTable as IRawData for range detection and type inference. When headers
 * are in the first row, that row is hidden from row indexes and counts and supplies the column
 * names instead; otherwise every column is named "COL n".
 */
package com.lorvotor.reportplus.datalayer.providers.excel;

import com.lorvotor.reportplus.datalayer.IRawData;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.List;

public class ExcelSourceInMemoryData implements IRawData {
	private InMemoryDataTable _table;
	private boolean _headersInFirstRow;
	private List<String> _columnNames;

	public ExcelSourceInMemoryData(InMemoryDataTable table, boolean headersInFirstRow) {
		_table = table;
		_headersInFirstRow = headersInFirstRow;
		calcColumnNames();
	}

	@Override
	public int getColumnCount() {
		return _table.getColumnCount();
	}

	@Override
	public int getRowCount() {
		int rowCount = _table.getRows().size();
		if(rowCount > 0 && _headersInFirstRow) {
			return rowCount - 1;
		}
		return rowCount;
	}

	@Override
	public boolean isEmptyCell(int row, int col) {
		Object o = getDataAt(row, col);
		return o == null || o.equals("");		
	}

	@Override
	public Object getDataAt(int row, int col) {
		// Row 0 maps to table row 1 when the header is hidden; indexes past the table or past a
		// short row return null, which isEmptyCell treats as empty.
		int r = _headersInFirstRow ? row + 1 : row;
		
		List<List<Object>> rows = _table.getRows();
		
		List<Object> rowData = r < rows.size() ? rows.get(r) : null;
		return rowData != null && col < rowData.size() ? rowData.get(col) : null;
	}

	@Override
	public String getColumnName(int col) {
		if(col < _columnNames.size()) { 
	    	return _columnNames.get(col);
		}
		
		return "COL " + col;
	}
	
	private void calcColumnNames() {
		_columnNames = new ArrayList();
		if(!_headersInFirstRow) return;
		
		List<List<Object>> rows = _table.getRows();
		List<Object> firstRow = rows.size() > 0 ?rows.get(0) : null;
		int colsCount = firstRow == null ? 0 : firstRow.size();

		for(int col = 0; col < colsCount; col++) {
			Object o = firstRow.get(col);
			String name = null;
			if(o != null && o instanceof Double) {
				name = NativeDataLayerUtility.formatDecimal( (Double)o, 0, 2);			
			}
			else {
				name = o == null ? null : o.toString();
			}
			// Blank headers become "COL n" and repeats get numbered suffixes: three columns titled
			// Name become Name, Name_2 and Name_3.
			if(name == null || name.trim().length() == 0) {
				name = "COL " + col;
			}
			int r = 2;
			String origColName = name;
			while(_columnNames.contains(name)) {
				name = origColName + "_" + r;
				r++;
			}			
			_columnNames.add(name);
			
		}
	}

}

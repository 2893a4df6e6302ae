/*
 * Sparse table that grows on write: setObject pads missing rows with empty lists and short rows
 * with nulls, and the column count tracks the widest row.
 */
package com.lorvotor.reportplus.datalayer.providers.excel;

import java.util.ArrayList;
import java.util.List;

public class InMemoryDataTable {
	
	private List<List<Object>> _rows = new ArrayList<List<Object>>();
	private int _columnCount;

	public List<List<Object>> getRows() {
		return _rows;
	}
	
	/**
	 * Writing (2, 3) into an empty table creates rows 0 to 2, gives row 2 four cells with nulls
	 * before the value and makes getColumnCount 4; rows 0 and 1 stay empty.
	 */
	public void setObject(int row, int column, Object value) {
		ensureRow(row);
		ArrayList rowFound = (ArrayList)_rows.get(row);
		rowFound = ensureColumn(column, rowFound);
		_rows.set(row, rowFound);
		
		rowFound.set(column, value);
		
	}
	
	
	private void ensureRow(int rowIndex) {
		if(_rows.size() > rowIndex) return;
		for(int i = _rows.size(); i <= rowIndex; i++) {
			_rows.add(new ArrayList());			
		}
	}
	
	private ArrayList ensureColumn(int columnIndex, ArrayList cells) {
		if(cells == null) {			
			cells = new ArrayList(Math.max(columnIndex, _columnCount));
		}
		
		if(cells.size() > columnIndex) return cells;
		for(int i = cells.size(); i <= columnIndex; i++) {
			cells.add(null);			
		}		
		_columnCount = Math.max(_columnCount, cells.size());
		return cells;
	}

	public int getColumnCount() {
		return _columnCount;
	}

	

}

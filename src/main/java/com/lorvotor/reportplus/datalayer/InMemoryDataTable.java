/*
 * Wraps a list of DataColumn objects with a row count and flags for a totals row and truncation,
 * and can shorten every column to fit a cell budget.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.ArrayList;

public class InMemoryDataTable 
{
	private ArrayList dataColumns;
	
	private int setRowCount(int value)
	{
		_rowCount = value;
		return value;
	}
	private int _rowCount;
	public int getRowCount()
	{
		return _rowCount;
	}
	
	private boolean setHasTotalsRow(boolean value)
	{
		_hasTotalsRow = value;
		return value;
	}
	private boolean _hasTotalsRow;
	public boolean getHasTotalsRow()
	{
		return _hasTotalsRow;
	}
	
	private boolean setTruncated(boolean value)
	{
		_truncated = value;
		return value;
	}
	private boolean _truncated;
	public boolean getTruncated()
	{
		return _truncated;
	}
	
	public int getColumnCount() {
		return dataColumns.size();
	}

	public InMemoryDataTable(ArrayList columns, int rows, boolean totalsRow, boolean truncated)
	{
		this.dataColumns = columns;
		this.setRowCount(rows);
		this.setHasTotalsRow(totalsRow);
		this.setTruncated(truncated);
	}

	public DataColumn getDataColumn(int index) {
		return (DataColumn)dataColumns.get(index);
	}

	public void truncateIfNeeded(int maxCells)
	{
		// Returns unchanged when maxCells is not positive or already covers columns times rows, as
		// with 3 columns, 10 rows and maxCells 30. With 0 columns the product is 0, so any
		// positive budget returns here.
		if (maxCells <= 0 || maxCells >= this.getColumnCount() * this.getRowCount())
		{
			return;
		}

		// Integer division keeps whole rows only: 3 columns and maxCells 20 keep 6 rows, which is
		// 18 cells. The column count cannot be 0 here because of the early return.
		int maxRows = maxCells / getColumnCount();
		for (int i = 0; i < this.getColumnCount(); i++)
		{
			DataColumn dataColumn = (DataColumn)this.getDataColumns().get(i);
			dataColumn.truncate(maxRows);
		}

		// After cutting, the totals row is dropped and the table is flagged as truncated.
		this.setRowCount(maxRows);
		this.setHasTotalsRow(false);
		this.setTruncated(true);
	}

	public ArrayList getDataColumns() {
		return dataColumns;
	}
}

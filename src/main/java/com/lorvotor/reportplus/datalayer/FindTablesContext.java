/*
 * A forward-only row cursor over an IRawData table, used by FindTablesTool to walk a sheet and
 * collect found ranges in a list owned by each context. Sub-contexts wrap part of the data in an
 * InMemorySubTable and start a fresh cursor of their own.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.ArrayList;

class FindTablesContext
{
	 private int _iterationIndex;
	    private IRawData _data;
	    private int _rowIndex;
	    private ArrayList _foundRanges; //System.Collections.Generic.List<FindTablesCellsRange>
	    private boolean _eof;

	    /**
	     * The row index starts at -1 so the first moveNext lands on row 0.
	     */
	    public FindTablesContext(IRawData data)
	    {
	    	_data = data; 
	        setEof(false);
	        _iterationIndex = 0;
	        setRowIndex(-1);
	        setFoundRanges(new ArrayList());
	    }

	    private int setRowIndex(int value)
	    {
	    	_rowIndex = value;
	    	return value;
	    }
	    public int getRowIndex()
	    {
	        return _rowIndex;
	    }

	    public ArrayList setFoundRanges(ArrayList value)
	    {
	    	_foundRanges = value;
	    	return value;
	    }
	    public ArrayList getFoundRanges()
	    {
	        return _foundRanges;
	    }

	    public int getColumnCount()
	    {
	        return _data.getColumnCount();
	    }
	    
	    private boolean setEof(boolean value)
	    {
	    	_eof = value;
	    	return value;
	    }
	    public boolean getEof()
	    {
	        return _eof;
	    }

	    public FindTablesContext subContextWithRange(FindTablesCellsRange range)
	    {
	        return new FindTablesContext(new InMemorySubTable(_data, range));
	    }

	    public FindTablesContext subContextFromRow(int startRow)
	    {
	        // Spans all columns, from startRow to the last row.
	        FindTablesCellsRange range = new FindTablesCellsRange(new FindTablesPair(0, startRow), new FindTablesPair(_data.getColumnCount() - 1, _data.getRowCount() - 1));
	        return subContextWithRange(range);
	    }

	    /**
	     * With 3 rows, calls one to three return true at rows 0, 1 and 2. The fourth call sets
	     * Eof, leaves the row index at 3 (one past the last row) and returns false. Later calls
	     * return false without moving.
	     */
	    public boolean moveNext()
	    {
	        if (_iterationIndex > _data.getRowCount())
	        {
	            return false;
	        }

	        _iterationIndex++;
	        setRowIndex(getRowIndex() + 1);
	        setEof(_iterationIndex == _data.getRowCount() + 1);
	        return !getEof();
	    }

	    /**
	     * Tests the current row, so it means something only after moveNext has placed the cursor
	     * on a row.
	     */
	    public boolean isEmptyRow()
	    {
	        for (int c = 0; c < _data.getColumnCount(); c++)
	        {
	            if (!_data.isEmptyCell(getRowIndex(), c))
	            {
	                return false;
	            }
	        }
	        return true;
	    }

	    public boolean isEmptyAt(int col)
	    {
	        return _data.isEmptyCell(getRowIndex(), col);
	    }
}

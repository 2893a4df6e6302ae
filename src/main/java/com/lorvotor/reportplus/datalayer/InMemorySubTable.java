/*
 * Presents a rectangular range of another IRawData as a table of its own. Its size comes from the
 * range, and each cell or column-name lookup is shifted by the range's top-left corner before it
 * reaches the wrapped data.
 */
package com.lorvotor.reportplus.datalayer;

class InMemorySubTable implements IRawData 
{
	private IRawData _data;
	private FindTablesCellsRange _range;
	
	public InMemorySubTable (IRawData data, FindTablesCellsRange range)
	{
		this._data = data;
		this._range = range;
	}

	@Override
	public int getColumnCount() 
	{
		return this._range.getWidth();
	}

	@Override
	public int getRowCount() 
	{
		return this._range.getHeight();
	}
	
	@Override
	public boolean isEmptyCell(int row, int col)
	{
		// Y offsets rows and X offsets columns: with top-left x 2 and y 1, local cell (0,0) maps
		// to row 1, column 2.
		int r = row + _range.getTopLeft().getY();
		int c = col + _range.getTopLeft().getX();
		return this._data.isEmptyCell(r, c);
	}

	@Override
	public Object getDataAt(int row, int col) 
	{
		int r = row + _range.getTopLeft().getY();
		int c = col + _range.getTopLeft().getX();
		return this._data.getDataAt(r, c);
	}

	@Override
	public String getColumnName(int col)
	{
		int c = col + _range.getTopLeft().getX();
		return this._data.getColumnName(c);
	}
}

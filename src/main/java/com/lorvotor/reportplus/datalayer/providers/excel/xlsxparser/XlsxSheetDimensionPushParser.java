package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.XmlPushEventHandler;

import java.util.HashMap;

/**
 * Finds a sheet's used range. A two-part dimension ref stops the parse early; otherwise the bounds
 * come from every cell seen.
 */
public class XlsxSheetDimensionPushParser extends XmlPushEventHandler
{
	private XlsxBiDimRange _dimension;
	
	private XlsxBiDimRange setDimension(XlsxBiDimRange value)
	{
		this._dimension = value;
		return value;
	}
	
	public XlsxBiDimRange getDimension()
	{
		return this._dimension;
	}
	
	private int _minRow;
	private int _maxRow;
	private int _minCol;
	private int _maxCol;
	
	private XlsxCellCoordinate _cellCoord;

	int _rowIndex;
	int _colIndex;

	// MARK: Constructor
	
	public XlsxSheetDimensionPushParser()
	{
        {

		this.setDimension(XlsxBiDimRange.emptyBiRange());
		
		this._minRow = Integer.MAX_VALUE;
		// Bounds start inverted (min above max) so parserFinished can tell that no cell was seen.
		this._maxRow = Integer.MIN_VALUE + 1;
		
		this._minCol = Integer.MAX_VALUE;
		this._maxCol = Integer.MIN_VALUE + 1;
		
		this._cellCoord = new XlsxCellCoordinate();
		
		this._rowIndex = -1;
		this._colIndex = -1;
	}
	}

	// MARK: - XmlPushEventHandler methods
	
	@Override
	public void startElement(String name, HashMap attributes)
	{
		// The ordering of these checks goes from the highest probability to least important
		
		if (name.equals("c"))
		{
			// find out the current row & column
			int row, col;
			
			String currentCellA1Ref = (String)attributes.get("r");
			
			// If the "r" attribute is present we can parse the coordinate
			if (currentCellA1Ref != null)
			{
				// get the row/col_number from the coordinates
				XlsxUtility.getRowColForA1Reference(currentCellA1Ref, this._cellCoord);
				
				row = this._cellCoord.getRow();
				col = this._cellCoord.getColumn();
				
				// Check if the cell is defined without a corresponding row and correct it
				if (this._rowIndex != row)
				{
					// Only the first cell of a row may move the row index to its own row; later
					// cells keep the current row.
					if (this._colIndex == -1)
					{
						this._rowIndex = row;
					}
					else
					{
						row = this._rowIndex;
					}
				}
			}
			else
			{
				// Row in which this cell is found
				row = this._rowIndex; // since it might or not have r attribute
				// Without r, a cell is taken as the column after the previous cell, so the first
				// cell of a row is column 0.
				col = this._colIndex + 1;
			}
			
			this._colIndex = col;
			
			// update the dimensions
			if (row < this._minRow) this._minRow = row;
			if (row > this._maxRow) this._maxRow = row;
			
			if (col < this._minCol) this._minCol = col;
			if (col > this._maxCol) this._maxCol = col;
		}
		else if (name.equals("row"))
		{
			// update current row number
			String rValue = (String)attributes.get("r");
			if (rValue != null)
			{				
				// r is 1-based; e.g. r="5" gives row index 4.
				this._rowIndex = NativeStringUtility.convertToInt(rValue, 0) - 1;
			}
			else
			{
				
				// A row without r follows the previous row.
				this._rowIndex = this._rowIndex +1;
			}
			
			this._colIndex = -1;
		}
		else if (name.equals("dimension"))
		{
			String dimensionStr = (String)attributes.get("ref");
			if (dimensionStr != null)
			{
				// split by ":"
				String[] comps = dimensionStr.split(":");
				// A single-cell ref such as "A1" has no colon and is ignored, which leaves the
				// range to the cell scan.
				if (comps.length>=2)
				{
					String start = comps[0];
					// fill in range coordinates 
					XlsxUtility.getRowColForA1Reference(start, this._cellCoord);
					
					int row0 = this._cellCoord.getRow();
					int col0 = this._cellCoord.getColumn();
					
					String end = comps[1];
					// fill in range coordinates 
					XlsxUtility.getRowColForA1Reference(end, this._cellCoord);
					
					int row1 = this._cellCoord.getRow();
					int col1 = this._cellCoord.getColumn();
					
					// Create the <dimension> bi-range
					this.setDimension(XlsxBiDimRange.createWithTwoCoordinates(row0, col0, row1, col1));
					
					// Stop the parsing if we got the dimensions
					this.stopped = true;
				}
			}
		}
	}

	@Override
	public void endElement(String name)
	{
		// nothing to do
	}
	
	@Override
	public void readTextValue(String text)
	{
		// text is not needed to find the dimension
	}

	/**
	 * Cell bounds win over the dimension ref when any cell was seen. With no cells, the dimension
	 * or the empty range stands.
	 */
	@Override
	public void parserFinished()
	{
		// use the dimensions found in the cell declarations
		if (this._minRow <= this._maxRow && this._minCol <= this._maxCol)
		{
			// we have correct dimensions found in the cell tags
			this.setDimension(XlsxBiDimRange.createWithTwoCoordinates(this._minRow, this._minCol, this._maxRow, this._maxCol));
			
		}
	}
}

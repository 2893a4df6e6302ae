package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.XmlPushEventHandler;

import java.util.HashMap;

/**
 * Streams a sheet's XML and reports rows and cells to the delegate. Shared string indexes and
 * error cells are resolved before a value is passed on.
 */
public class XlsxSheetPushParser extends XmlPushEventHandler
{
    private XlsxBook _book;
	private XlsxStreamReaderDelegate _streamReaderDelegate;

	private String _currentCellA1Ref;
	private String _currentCellType;
	private String _currentCellStyle;
	private boolean _onIsVElem;
	private boolean _onIsElem;
	private boolean _onIsTElem; // this is the <t> element inside <is></is>; inlineStr with <is><t>stringValue</t></is>
	private String _currentValue;
	
	/**
	 * Set for a row without r; the row start is then reported at its first cell, after a cell
	 * reference has had the chance to correct the row index.
	 */
	private boolean _pendingStartRow;
	
	// sheet row/col-wide variables
	private int _rowIndex;
	private int _colIndex;
	private XlsxCellCoordinate _cellCoord;
	
	public XlsxSheetPushParser(XlsxBook book, XlsxStreamReaderDelegate streamReaderDelegate)
	{
        this._book = book;

        this._streamReaderDelegate = streamReaderDelegate;
        this._cellCoord = new XlsxCellCoordinate();
        // -1 so that a first row without r gets index 0.
        this._rowIndex = -1;
	}

	@Override
	public void startElement(String name, HashMap atts)
	{
    	// The ordering of these checks goes from the highest probability to least important
   	
		if (name.equals("c"))
   		{			
   			// initialize cell/row variables with expected defaults
   			this._currentCellA1Ref = (String)atts.get("r");
   			this._currentCellType = (String)atts.get("t");
   			this._currentCellStyle = (String)atts.get("s");
   			// Per-cell state is reset so a value or flag from the previous cell cannot leak into
   			// this one.
   			this._currentValue = null;
   			this._onIsVElem = false;
   			this._onIsTElem = false;
   			this._onIsElem = false;
   		}   			
		else if (name.equals("v"))
		{
			// open value gatherer
			this._onIsVElem = true;
		}
		else if (name.equals("is"))
		{
			this._onIsElem = true;
		}
		else if (this._onIsElem && name.equals("t"))
        {
			// <t> element is inside <is>
        	// set the open string value gatherer
        	this._onIsTElem = true;
        }
		else if (name.equals("row"))
   		{
			String rowIndexStr = (String)atts.get("r");
			// Set row index.
			// Note: attribute "r" is optinal for <row> element according to official specification!!!
			// That means that we have to draw our own row index, if it is not provided.	
			if (rowIndexStr != null)
			{				
				// r is 1-based; e.g. r="3" becomes index 2.
				this._rowIndex = NativeStringUtility.convertToInt(rowIndexStr, 0) - 1;
			}	
			else
			{							
				this._rowIndex = this._rowIndex + 1;
			}
			
			// -1 so that a first cell without r lands in column 0.
			this._colIndex = -1;
   			
   			// tell the delegate to start a new row
   			if (this._streamReaderDelegate != null)
   			{
   				if (rowIndexStr != null)
      			{
      				this._streamReaderDelegate.didStartRow(this._rowIndex);
      			}
   				else
   				{
   					this._pendingStartRow = true;
   				}
   			}
   		}
	}

	@Override
	public void endElement(String name)
	{
		if (name.equals("c"))
		{			
			String value = this._currentValue;
			
			if (this._currentCellA1Ref != null)
			{
				// get the row/col_number from the coordinates
				XlsxUtility.getRowColForA1Reference(this._currentCellA1Ref, this._cellCoord);
				
				int row = this._cellCoord.getRow();
				int col = this._cellCoord.getColumn();
				
				// Only the first cell of a row may move the row index; later cells keep it.
				if (this._rowIndex != row && this._colIndex == -1)
				{
					 this._rowIndex = row;
				}
				
				this._colIndex = col;
			}
			else
			{
				this._colIndex = this._colIndex + 1;
			}
			
			// The flag is only set when a delegate exists, so no null check is needed here.
			if (this._pendingStartRow)
			{
				this._streamReaderDelegate.didStartRow(this._rowIndex);
				this._pendingStartRow = false;
			}
     
   			XlsxCellType type = XlsxCellType.__DEFAULT;   			
			// A missing t attribute or "n" means a number.
			if (this._currentCellType != null && !this._currentCellType.equals("n"))
   			{
   				// process 's' type to just extract the string...
   				if (this._currentCellType.equals("s"))
   				{
   					// Shared string
   					type = XlsxCellType.XLSX_CELL_TYPE_STRING;
   					
   					// Get the shared string immediately
   					int stringIndex = NativeStringUtility.convertToInt(value, -1);   			
   					// -1 marks a value that did not parse as an index, and the cell is then sent
   					// with a null value.
   					if (stringIndex != -1)
   					{
   						value = this._book.getSharedString(stringIndex);
   								
   						// A shared string that is not found is logged, and the cell is sent with a
   						// null value.
   						if (value == null)
   						{
   							XlsxBook.logger.error("StreamReader: shared string with index '" + stringIndex + "' not found");
   						}
   					}
   					else
   					{
   						XlsxBook.logger.error("StreamReader: could not convert the string '" + value + "' to int.");
   						value = null;
   					}   	
   				}
   				else if (this._currentCellType.equals("b"))
   				{
   					type = XlsxCellType.XLSX_CELL_TYPE_BOOLEAN;
   				}
   				else if (this._currentCellType.equals("str") || this._currentCellType.equals("inlineStr"))
   				{
   					// Value stored as inline string
   					type = XlsxCellType.XLSX_CELL_TYPE_STRING;
   				}
   				else if (this._currentCellType.equals("e"))
   				{
   					// error -- send an empty value
           			value = null;
           
           			// set any type, doesn't matter
           			type = XlsxCellType.XLSX_CELL_TYPE_STRING;
   				}
   				else
   				{
   					XlsxBook.logger.error("StreamReader: unknown cell 't' attr: {}", this._currentCellType);
   					
   					type = XlsxCellType.XLSX_CELL_TYPE_STRING; // default to String type for unknown cell types
   				}
   			}
   			else
   			{
   				// value stored as number
   				type = XlsxCellType.XLSX_CELL_TYPE_NUMBER;
   			}
			
			// -1 stands for no style when the s attribute is absent.
			int styleIndex = this._currentCellStyle != null ? NativeStringUtility.convertToInt(this._currentCellStyle, -1) : -1;

   			if (this._streamReaderDelegate != null)
   			{
   				// notify delegate about the cell
   				this._streamReaderDelegate.didFindCell(this._colIndex, value, type, styleIndex);
   			}
		}
   		else if (name.equals("v"))
   		{
   			this._onIsVElem = false;
   		}
		else if (name.equals("is"))
		{
			this._onIsElem = false;
		}
		else if (name.equals("t"))
        {
			// It doesn't matter if <t> elem is inside <is>: close it. 
			// Rich text may hold several <t> runs inside <is>; their text is joined.
        	this._onIsTElem = false;
        }
		else if (name.equals("row"))
   		{
   			// Reports the row index current at the end of the row, which a cell reference may have
   			// changed.
   			if (this._streamReaderDelegate != null)
   			{   				
   				if (this._pendingStartRow)
   				{
   					this._streamReaderDelegate.didStartRow(this._rowIndex);
   					this._pendingStartRow = false;
   				}
   				// A start that stopped the read (a row past the range) leaves no row to end.
   				if (!this.stopped)
   				{
   					this._streamReaderDelegate.didEndRow(this._rowIndex);
   				}
   			}
   		}
	}

	@Override
	public void readTextValue(String text)
	{
		if (this._onIsVElem || this._onIsTElem)
		{
			// Each call appends to the value, so all text chunks of the cell are kept.
			this._currentValue = this._currentValue == null ? text : this._currentValue + text;
		}
	}
	
	@Override
	public void parserFinished()
	{
		if (this._streamReaderDelegate != null)
		{
			// No sheet name is passed at the end of the sheet.
			this._streamReaderDelegate.didEndSheet(null);
		}
	}
	
}

package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

import com.lorvotor.controls.CPError;
import com.lorvotor.controls.DateUtility;
import com.lorvotor.controls.NativeStringUtility;

import java.util.Calendar;

/**
 * Turns cell events into whole rows limited to a requested range. Numbers and dates are converted,
 * and each row goes to the delegate.
 */
public class XlsxSheetStreamReader implements XlsxStreamReaderDelegate
{
	private XlsxBook _book;
	private int _sheetIndex;
	private XlsxBiDimRange _requestedBiRange;
	private boolean _firstRowContainsLabels;
	private boolean _formatDates;
	private XlsxSheetStreamReaderDelegate _delegate;
	private boolean _aborted;
	private boolean _finishedRequestedRows;
	
	private CPError _readerError;
	
	public XlsxSheetStreamReader(XlsxBook book, int sheetIndex, XlsxBiDimRange biRange, boolean firstRowContainsLabels, boolean formatDates, XlsxSheetStreamReaderDelegate theDelegate)
	{
		this._book = book;
		this._sheetIndex = sheetIndex;
		this._requestedBiRange = biRange;
		this._firstRowContainsLabels = firstRowContainsLabels;
		this._dateParser = new XlsxDateParser(book.getIsDate1904Based());
		this._aborted = false;
		this._formatDates = formatDates;
		this._delegate = theDelegate;
	}
	
	private XlsxStreamReader _streamReader;
	private XlsxBiDimRange _instBiRange;
	private Object[] _currentRow;
	private boolean _skipCurrentRow;
	private boolean _isCurrentHeaderRow;
	private XlsxDateParser _dateParser;

    private CPError setReaderError (CPError value)
    {
        this._readerError = value;
        return value;
    }

    public CPError getReaderError ()
    {
        return this._readerError;
    }

    public boolean start()
	{
		this._streamReader = this._book.getStreamReader(this._sheetIndex);
		if (this._streamReader != null)
		{
			// self-delegate it
			this._streamReader.delegate = this;

			// Any abort makes start() return false, except the one in didStartRow after the
			// last requested row; the error is then taken from the stream.
			boolean success = this._streamReader.read();
			if ((success && !this._aborted) || this._finishedRequestedRows)
			{
				return true; // all good
			}
			else {
                this.setReaderError(this._streamReader.getReadError());
			}
		}
		
		return false;
	}
	
	public void abort()
	{
		this._aborted = true;
		
		// notify streamReader about the abort
		if (this._streamReader != null)
		{
			this._streamReader.abortReading();
		}
	}
	
	public boolean getIsAborted()
	{
		return this._aborted;
	}

	@Override
	public void didStartSheet(String sheetName, XlsxBiDimRange dimension)
	{
		if (this._requestedBiRange != null)
		{
			// A null intersection means the request lies outside the sheet, so reading is aborted
			// and no rows are reported.
			this._instBiRange = this._requestedBiRange.intersectWithBiRange(dimension);
			if (this._instBiRange == null)
			{
				// abort reading if range does not intersect with sheet's range
				abort();
			}
		}
		else
		{
			// no range requested: use entire sheet's range
			if (dimension == null)
			{
				// The dimension pass failed: the stream is stopped without marking this reader
				// aborted, so start() reports the stream's read error.
				this._streamReader.abortReading();
			}
			else
			{
				this._instBiRange = new XlsxBiDimRange(0, 0, dimension.getX() + dimension.getLengthX(), dimension.getY() + dimension.getLengthY());
			}
		}
		
		if (this._instBiRange == null)
		{
			return; // aborted
		}
					
		// One slot per column; X runs over rows and Y over columns.
		this._currentRow = new Object[this._instBiRange.getLengthY()]; // holds the cell values of the current row
		
		if (this._delegate != null)
		{
			this._delegate.didStartSheet(this._instBiRange);
		}
	}

	/**
	 * The same array is cleared and reused for every row, so the delegate receives the same array
	 * object each time.
	 */
	private void initCurrentRow()
	{
		this._skipCurrentRow = false;
		
		for (int i = 0; i < this._currentRow.length; ++i)
		{
			this._currentRow[i] = null;
		}
	}

	@Override
	public void didStartRow(int sheetRow)
	{
		// updated sheetRow with instance range intersection data
		int row = sheetRow - this._instBiRange.getX();
						
		int desiredRows = this._instBiRange.getLengthX();
		
		if (row >= 0 && row < desiredRows)
		{
			// initialize current row
			this.initCurrentRow();
			// Only the first row of the range is a header, and only when labels were requested.
			this._isCurrentHeaderRow = this._firstRowContainsLabels && (row == 0);
		}
		else if (row >= desiredRows)
		{
			// abort when finishing requested rows
			this._finishedRequestedRows = true;
			this.abort();
		}
		else
		{
			// before the requested range, just skip
			this._skipCurrentRow = true;
		}
	}

	@Override
	public void didFindCell(int sheetCol, Object value, XlsxCellType cellType, int styleIndex)
	{
		if (this._skipCurrentRow == true)
		{
			return;
		}
		
		// updated sheetCol with instance range intersection row data
		int col = sheetCol - this._instBiRange.getY();
		
		if (col >= 0 && col < this._instBiRange.getLengthY())
		{
			if (value != null)
			{
				String strValue = (String)value;
				
				if (cellType == XlsxCellType.XLSX_CELL_TYPE_STRING)
				{
					// An empty string in a date-styled cell counts as a missing value.
					if (strValue.length() == 0 && this._book.isDateFormatCellStyle(styleIndex))
					{
						// empty strings in date formatted cells are treated as missing values
						value = null;
					}
				}
				else
				{					
					// Any date-styled cell that is not a string is converted from its serial
					// number.
					if (this._book.isDateFormatCellStyle(styleIndex))
					{
						// convert to date
						value = this._dateParser.getDateFromDouble(NativeStringUtility.convertToDouble(strValue, 0.0));
							
						if (this._formatDates)
						{
							// format date to string according to a predefined format; depends on style index
							String dateFormat = null;
							if (this._book.isStandardDateTimeFormatCellStyle(styleIndex))
							{
								int formatId = this._book.getFormatId(styleIndex);
								// Standard formats with a date part give full date-time text; the
								// rest are treated as time only.
								if (XlsxUtility.isTimeFormatWithDate(formatId))
								{
									dateFormat = "yyyy-MM-dd HH:mm:ss";
								}
								else
								{
									dateFormat = "HH:mm";
								}
							}
							else if (this._book.isCustomDateFormatCellStyle(styleIndex))
							{
								String sourceFormat = this._book.getCustomDateFormatWithCellStyle(styleIndex);
								
								// No d or y but an h or s means time only; e.g. "hh:mm" gives
								// HH:mm, while "m/d/yy" gives full date-time.
								boolean timeOnly = sourceFormat != null && !sourceFormat.contains("d") && !sourceFormat.contains("y") && (sourceFormat.contains("h") || sourceFormat.contains("s"));
								
								if (timeOnly == true)
								{
									dateFormat = "HH:mm";
								}
								else
								{
									dateFormat = "yyyy-MM-dd HH:mm:ss";
								}							
							}
							
							// When no format applies, the Calendar itself is stored.
							if (dateFormat != null)
							{
								value = DateUtility.getStringForUTCDate((Calendar)value, dateFormat);
								
								// Header date strings get " +0000" to mark them as UTC.
								if (this._isCurrentHeaderRow)
								{
									// current row is header: mark it with " +0000"
									value=value+" +0000";
								}
							}
						}
					}
					else if (cellType == XlsxCellType.XLSX_CELL_TYPE_NUMBER)
					{
						// Numbers are stored as Double; booleans keep their text.
						value = NativeStringUtility.convertToDouble(strValue, 0.0);
					}
				}
			}
			
			// A null value leaves the slot null, as cleared by initCurrentRow.
			if (value != null)
			{
				this._currentRow[col] = value;
			}
		}
	}

	@Override
	public void didEndRow(int sheetRow)
	{
		int row = sheetRow - this._instBiRange.getX(); // row relative to the instance range
		
		if (!this._skipCurrentRow && this._delegate != null)
		{
			// The row number is relative to the range, so the first requested row is 0.
			this._delegate.didFindRow(row, this._currentRow);
		}
	}

	@Override
	public void didEndSheet(String sheetName)
	{
		// nothing at this time: no-op
	}
	
}

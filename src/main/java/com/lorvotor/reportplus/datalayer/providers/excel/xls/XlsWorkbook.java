/*
 * Reads a legacy binary workbook through the jxl library and exposes its sheets, named ranges and
 * sheet contents. open must run first, because getSheetName, the named-range lookups and getTable
 * use the parsed workbook without a null check; only getSheetCount and indexOfSheet fall back to 0
 * and -1. getTable walks a sheet's cells, optionally limited to an SLBiDimRange and to row and
 * cell caps, and copies them into an InMemoryDataTable with dates rendered as text.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xls;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.reportplus.datalayer.providers.excel.InMemoryDataTable;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

public class XlsWorkbook {
	Workbook _workbook;
	ArrayList _columnHeaderTypes = new ArrayList();
	java.util.Date _timestamp;

	public void setTimestamp(java.util.Date ts) {
		_timestamp = ts;
	}

	public java.util.Date getTimestamp() {
		return _timestamp;
	}

	/**
	 * A jxl parse failure has its stack trace printed and is rethrown as an IOException wrapping
	 * it, so callers only need to handle IOException.
	 */
	public void open(InputStream in) throws IOException {
		try {
			_workbook = Workbook.getWorkbook(in);
		} catch (BiffException biffException) {
			biffException.printStackTrace();
			throw new IOException(biffException);
		}
	}

	public int getSheetCount() {
		if (_workbook != null)
			return _workbook.getNumberOfSheets();
		return 0;
	}

	public String getSheetName(int i) {
		return _workbook.getSheet(i).getName();
	}

	/**
	 * Only the first Range that findByName returns is kept for each name.
	 */
	public HashMap<String, Range> getNamedRanges() {

		String[] namedRanges = _workbook.getRangeNames();
		HashMap<String, Range> result = new HashMap<String, Range>();
		for (String name : namedRanges) {
			Range range = _workbook.findByName(name)[0];
			result.put(name, range);
		}

		return result;
	}

	public Range getNameRangeWithName(String namedRange) {
		return _workbook.findByName(namedRange)[0];
	}

	public int indexOfSheet(String sheetName) {
		if (_workbook == null)
			return -1;
		int sheetCount = _workbook.getNumberOfSheets();
		for (int s = 0; s < sheetCount; s++) {
			Sheet sheet = _workbook.getSheet(s);
			if (sheetName.equals(sheet.getName())) {
				return s;
			}
		}
		return -1;
	}

	/**
	 * Cells are scanned row by row. When biRange is given, its X bounds are compared with row
	 * numbers and its Y bounds with column numbers. Empty cells are skipped before any limit is
	 * checked, so they never count toward maxCells.
	 */
	public InMemoryDataTable getTable(int sheetIndex, SLBiDimRange biRange,
			int maxRows, int maxCells) {
		InMemoryDataTable dataTable = new InMemoryDataTable();

		int lastRow = -1;

		int lastColumn = -1;
		int cellCount = 0;
		long lStartTime = new Date().getTime(); // start time
		Sheet sheet = _workbook.getSheet(sheetIndex);
		long lEndTime = new Date().getTime(); // end time
		long executionDifference = lEndTime - lStartTime;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		TimeZone zeroTZ = NativeDateUtility.getZeroOffsetTimeZone();
		dateFormat.setTimeZone(zeroTZ);
		dateTimeFormat.setTimeZone(zeroTZ);
		timeFormat.setTimeZone(zeroTZ);
		int rows = sheet.getRows();
		if (maxCells > 0 && cellCount >= maxCells)
			return dataTable;
		for (int rc = 0; rc < sheet.getRows(); rc++)
			for (int cc = 0; cc < sheet.getColumns(); cc++) {
				int row = rc;
				int column = cc;
				Cell cell = sheet.getCell(column, row);
				String cellContents = cell.getContents();
				CellType tCellType = cell.getType();
				// empty cell
				if (tCellType == CellType.EMPTY)
					continue;
				// if has a range and not in a range
				if (biRange != null
						&& (row < biRange.locationX
								|| column < biRange.locationY || column > biRange
								.lastY())) {
					continue;
				}
				// This break leaves only the current row's column loop, so later rows are still
				// visited and each one stops at its first non-empty cell.
				if (biRange != null && (row > biRange.lastX()))
					break;
				if (maxCells > 0 && cellCount >= maxCells)
					return dataTable;
				// cellCount counts every non-empty cell inside the range. Once it reaches a
				// positive maxCells, the table is returned as it is.
				cellCount++;
				if (cellContents == null)
					continue;

				// Positions are stored relative to the range start: with locationX 2 and locationY
				// 1, sheet cell row 5, column 3 lands at row 3, column 2.
				if (biRange != null) {
					row -= biRange.locationX;
					column -= biRange.locationY;
				}
				if (row > lastRow)
					lastRow = row;
				if (column > lastColumn)
					lastColumn = column;

				// Date text uses the zero-offset zone set above, so it does not follow the JVM's
				// default zone. Time-only cells become HH:mm:ss. Other dates use the full
				// date-time pattern only when the cell's own format output has a ':' after its
				// first character.
				if (cell instanceof DateCell) {
					DateCell dateCell = (DateCell) cell;
					java.util.Date date = ((DateCell) cell).getDate();
					if (date != null) {
						if (dateCell.isTime())
							cellContents = timeFormat.format(date);
						else {
							boolean isDateTime = 0 < dateCell.getDateFormat()
									.format(date).indexOf(':');
							if (isDateTime)
								cellContents = dateTimeFormat.format(date);
							else
								cellContents = dateFormat.format(date);
						}
					}
				}
				// maxRows is checked after rebasing, so it limits rows counted from the range
				// start rather than from the sheet top.
				if (maxRows > 0 && row >= maxRows)
					break;

				// Numeric cells keep their double value; every other cell is stored as text,
				// including the reformatted dates.
				if (cell instanceof NumberCell) {
					dataTable.setObject(row, column,
							((NumberCell) cell).getValue());
				} else {
					dataTable.setObject(row, column, cellContents);
				}

			}

		if (biRange != null) {
			lastRow = biRange.lastX() - biRange.locationX;
			lastColumn = biRange.lastY() - biRange.locationY;
		}
		return dataTable;
	}
}

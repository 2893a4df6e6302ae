/*
 * Infers a dashboard data type for each column of a raw table by sampling up to rowsToExplore rows
 * spread evenly over the data. inferTypes classifies each sampled non-empty value as number, date
 * time, date or string, and settles a column as string as soon as a string or a conflicting type
 * appears; settled columns are skipped, and sampling stops early once every column is settled.
 * Text values are checked against the user's format or the shared candidate list by
 * getDateFormatMatching, and each match is counted per column. After sampling,
 * getMostUsedDateFormat picks each date-time column's dominant format, which also decides whether
 * the column becomes DATE or TIME or stays DATE_TIME.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.Caster;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class InferTypesTool
{

	/**
	 * Built once when the class loads and shared by every call; getDateFormatMatching reads it
	 * when no user format is given.
	 */
	private static ArrayList _inferDateFormats = initializeDateFormats();

	// Candidate formats, tried in order; the first match wins
	private static ArrayList initializeDateFormats()
	{
		ArrayList inferDateFormats = new ArrayList();

		inferDateFormats.add("dd-MMM-yyyy hh:mm:ss a");
		inferDateFormats.add("d-MMM-yyyy h:m:s a");
		inferDateFormats.add("dd-MMM-yyyy hh:mm:ss t");
		inferDateFormats.add("d-MMM-yyyy h:m:s t");
		inferDateFormats.add("dd-MMM-yyyy hh:mm:ss tt");
		inferDateFormats.add("dd-MMM-yyyy HH:mm:ss");
		inferDateFormats.add("d-MMM-yyyy h:m:s tt");


		// Because these month-first patterns come before the day-first block further down, a value
		// that both would accept is reported with the month-first pattern.
		inferDateFormats.add("MM/dd/yyyy");
		inferDateFormats.add("M/d/yyyy");
		inferDateFormats.add("MM/dd/yy");
		inferDateFormats.add("M/d/yy");
		inferDateFormats.add("d-MMM-yy");
		inferDateFormats.add("dd-MMM-yy");
		inferDateFormats.add("d-MMM-yyyy");
		inferDateFormats.add("dd-MMM-yyyy");

		inferDateFormats.add("MM/dd/yy HH:mm");
		inferDateFormats.add("M/d/yy H:m");
		inferDateFormats.add("MM/dd/yy HH:mm:ss");
		inferDateFormats.add("M/d/yy H:m:s");
		inferDateFormats.add("MM/dd/yyyy HH:mm");
		inferDateFormats.add("M/d/yyyy H:m");
		inferDateFormats.add("MM/dd/yyyy HH:mm:ss");
		inferDateFormats.add("M/d/yyyy H:m:s");

		inferDateFormats.add("dd/MM/yyyy");
		inferDateFormats.add("d/M/yyyy");
		inferDateFormats.add("d/MM/yy");

		inferDateFormats.add("dd/MM/yyyy HH:mm");
		inferDateFormats.add("d/M/yyyy H:m");
		inferDateFormats.add("dd/MM/yyyy HH:mm:ss");
		inferDateFormats.add("d/M/yyyy H:m:s");

		// time zone variants: Z, 'Z' and z*
		inferDateFormats.add("yyyy-MM-dd HH:mm:ss Z");

		inferDateFormats.add("yyyy-MM-dd'T'HH:mm:ss 'Z'");
		inferDateFormats.add("yyyy-MM-dd'T'HH:mm:ss");
		inferDateFormats.add("yyyy-MM-dd'T'HH:mm:ss'Z'");
		inferDateFormats.add("yyyy-MM-dd'T'HH:mm:ss.FFF'Z'");

		inferDateFormats.add("yyyy-M-d H:m:s Z");

		inferDateFormats.add("yyyy-MM-dd HH:mm:ss z");
		inferDateFormats.add("yyyy-M-d H:m:s z");

		inferDateFormats.add("yyyy-MM-dd HH:mm:ss zz");
		inferDateFormats.add("yyyy-M-d H:m:s zz");

		inferDateFormats.add("yyyy-MM-dd HH:mm:ss zzz");
		inferDateFormats.add("yyyy-M-d H:m:s zzz");

		inferDateFormats.add("yyyy-MM-dd HH:mm:ss zzzz");
		inferDateFormats.add("yyyy-M-d H:m:s zzzz");

		inferDateFormats.add("yyyy-MM-dd HH:mm:ss zzzzz");
		inferDateFormats.add("yyyy-M-d H:m:s zzzzz");

		inferDateFormats.add("yyyy-MM-dd HH:mm:ss");
		inferDateFormats.add("yyyy-M-d H:m:s");
		inferDateFormats.add("yyyy-MM-dd HH:mm");
		inferDateFormats.add("yyyy-M-d H:m");

		inferDateFormats.add("yyyyMMdd");

		inferDateFormats.add("MM/dd/yyyy hh:mm:ss a");
		inferDateFormats.add("M/d/yyyy h:m:s a");
		inferDateFormats.add("MM/dd/yyyy hh:mm:ss t");
		inferDateFormats.add("M/d/yyyy h:m:s t");
		inferDateFormats.add("MM/dd/yyyy hh:mm:ss tt");
		inferDateFormats.add("M/d/yyyy h:m:s tt");



		inferDateFormats.add("yyyy-MM-dd");
		inferDateFormats.add("yyyy-M-d");

		inferDateFormats.add("yyyy-MM-dd HH:mm:ss.S");
		inferDateFormats.add("yyyy-M-d H:m:s.S");
		inferDateFormats.add("yyyy-MM-dd HH:mm:ss.S ZZZZZ");
		inferDateFormats.add("yyyy-M-d H:m:s.S ZZZZZ");
		inferDateFormats.add("yyyy-MM-dd HH:mm:ss.S zzzzz");
		inferDateFormats.add("yyyy-M-d H:m:s.S zzzzz");

		// 24 hour HH* formats come before the AM PM formats
		inferDateFormats.add("HH:mm");
		inferDateFormats.add("H:m");
		inferDateFormats.add("HH:mm:ss");
		inferDateFormats.add("H:m:s");
		inferDateFormats.add("HH:mm:ss.S");
		inferDateFormats.add("H:m:s.S");

		inferDateFormats.add("hh:mm a");
		inferDateFormats.add("h:m a");
		inferDateFormats.add("hh:mm:ss a");
		inferDateFormats.add("h:m:s a");
		inferDateFormats.add("hh:mm:ss.S a");
		inferDateFormats.add("h:m:s.S a");

		inferDateFormats.add("hh:mm t");
		inferDateFormats.add("h:m t");
		inferDateFormats.add("hh:mm:ss t");
		inferDateFormats.add("h:m:s t");
		inferDateFormats.add("hh:mm:ss.S t");
		inferDateFormats.add("h:m:s.S t");
		inferDateFormats.add("hh:mm tt");
		inferDateFormats.add("h:m tt");
		inferDateFormats.add("hh:mm:ss tt");
		inferDateFormats.add("h:m:s tt");
		inferDateFormats.add("hh:mm:ss.S tt");
		inferDateFormats.add("h:m:s.S tt");



		inferDateFormats.add("yyyy-MM-dd'T'HH:mm:ssK");


		inferDateFormats.add("HH:mm:ss.FFF"); // 12:34:56.788

		return inferDateFormats;
	}

	/**
	 * Returns one result column per data column, in column order. A non-empty userDateFormat
	 * replaces the whole candidate list for every column.
	 */
	public static InferTypesResult inferTypes(IRawData data, int rowsToExplore, String userDateFormat)
	{
		int colCount = data.getColumnCount();

		int dataRowCount = data.getRowCount();

		rowsToExplore = Math.min(dataRowCount, rowsToExplore);

		// Zero covers both empty data and a caller passing 0, and it also keeps the division below
		// from dividing by zero.
		if (rowsToExplore == 0)
		{
			// no rows - set all columns to string
			ArrayList emptyResultColumns = new ArrayList();
			for (int col = 0; col < colCount; col++)
			{
				InferTypesResultColumn resultColumn = new InferTypesResultColumn();
				resultColumn.setType(DashboardDataType.STRING1);
				emptyResultColumns.add(resultColumn);
			}

			InferTypesResult emptyResult = new InferTypesResult();
			emptyResult.setColumns(emptyResultColumns);
			return emptyResult;

		}
		// Spreads the samples over the whole table: 10 rows with 3 to explore gives an interval of
		// 3.33, so positions 0, 3.33 and 6.67 are truncated to rows 0, 3 and 6.
		double intervalRows = (dataRowCount / (rowsToExplore * 1.0)); // get interval rows, rows to explore with interval between them
		if (intervalRows < 1)
		{
			intervalRows = 1;
		}
		// Per-column state: columnResolved marks columns settled as string, columnNullCount counts
		// empty or '#' values, and columnInferredType holds the type seen so far, with -1 meaning
		// no usable value yet.
		boolean[] columnResolved = new boolean[colCount];
		int[] columnNullCount = new int[colCount];
		int[] columnInferredType = new int[colCount];
		int columnResolvedCount = 0;

		HashMap colDateFormatUses = new HashMap();
		// per column (keyed by the column index as string): date format -> number of matching values

		for (int col = 0; col < colCount; col++)
		{
			columnInferredType[col] = -1;
		}

		// Stops early once all columns are settled as string, since later rows cannot change them.
		for (int rowIndex = 0; rowIndex < rowsToExplore && columnResolvedCount != colCount; rowIndex++)
		{
			double rowPosition = (rowIndex * intervalRows);
			if (rowPosition >= dataRowCount)
			{
				break; // do not have more rows to explore
			}


			for (int col = 0; col < colCount; col++)
			{
				if (!columnResolved[col])
				{
					int type = -1;

					Object value = data.getDataAt((int) rowPosition, col);

					// Empty values and any text starting with '#' only add to the null count and
					// never change the column's type.
					if (NativeDataLayerUtility.isEmptyValue(value) || isExpressionError(value))
					{
						columnNullCount[col]++;
					}
					else
					{
						if (value instanceof String)
						{

							String text = Caster.dynamicCast(value, String.class);
							boolean isNumber = false;
							String dateFormat = null;

							String colName = data.getColumnName(col);

							// In columns whose lower-cased name contains "date", date matching
							// runs before the numeric check, so text accepted by both counts as a
							// date; in other columns numeric text wins and date matching is tried
							// only for non-numeric text.
							if (StringHelper.toLowerCaseInvariant(colName).contains("date"))
							{
								dateFormat = getDateFormatMatching(text, userDateFormat);
								if (StringHelper.isNullOrEmpty(dateFormat) && NativeStringUtility.isNumeric(text))
								{
									isNumber = true;
									type = DashboardDataType.NUMBER.getValue();
								}
							}
							else
							{
								if (NativeStringUtility.isNumeric(text))
								{
									isNumber = true;
									type = DashboardDataType.NUMBER.getValue();
								}
								else
								{
									dateFormat = getDateFormatMatching(text, userDateFormat);
								}
							}
							// A date match takes precedence over the number flag; text that is
							// neither a number nor a date becomes a string and settles the column.
							if (dateFormat != null)
							{
								incrementDateFormatUsage(col, dateFormat, colDateFormatUses);
								type = DashboardDataType.DATE_TIME.getValue();
							}
							else if (!isNumber)
							{
								type = DashboardDataType.STRING1.getValue();
							}
						}

						else if (value instanceof Calendar)
						{
							// Calendar values give DATE directly and record no format, so such a
							// column gets a null date format.
							type = DashboardDataType.DATE.getValue();
						}

						else if (value instanceof Short || value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double || value instanceof Boolean)
						{
							// Boolean values are counted as numbers along with the numeric wrapper
							// types.
							type = DashboardDataType.NUMBER.getValue();
						}

						else
						{
							type = DashboardDataType.STRING1.getValue();
						}
						// a string value or a type conflicting with earlier rows resolves the column as string

						if (type == DashboardDataType.STRING1.getValue() || (columnInferredType[col] != -1 && columnInferredType[col] != type)) {
							columnInferredType[col] = DashboardDataType.STRING1.getValue();
							columnResolved[col] = true;
							columnResolvedCount++;
						}
						else {
							columnInferredType[col] = type;
						}
					}
				}
			}
		}

		ArrayList resultColumns = new ArrayList();
		String dateFormat = null;
		for (int col = 0; col < colCount; col++)
		{
			DashboardDataType columnType = DashboardDataType.__DEFAULT;
			int colType = columnInferredType[col];
			int nullsCount = columnNullCount[col];
			dateFormat = null;
			if (colType < 0)
			{
				// No usable value was seen: the column is a string when every explored row was
				// null or '#', otherwise a number.
				columnType = nullsCount == rowsToExplore ? DashboardDataType.STRING1 : DashboardDataType.NUMBER;
			}
			else
			{
				columnType = DashboardDataType.valueOf(colType);
			}

			// The chosen format decides the final type: "HH:mm:ss" contains "H:m" but no y, M or
			// d, so it gives TIME; "yyyy-MM-dd" has no "H:m" or "h:m", so it gives DATE;
			// "dd-MMM-yyyy hh:mm:ss a" has both, so it stays DATE_TIME. The check uses uppercase
			// M, so lowercase minute letters do not count as a date part.
			if (columnType == DashboardDataType.DATE_TIME)
			{
				// Looked up with the same column-index string key that incrementDateFormatUsage
				// writes.
				HashMap formatUses = (HashMap) colDateFormatUses.get(NativeDataLayerUtility.intToString(col));
				String mostUsedFormat = getMostUsedDateFormat(formatUses);
				// When no format is chosen, the type stays DATE_TIME and the date format stays
				// null.
				if (mostUsedFormat != null)
				{
					dateFormat = mostUsedFormat;
					if (mostUsedFormat.contains("H:m") || mostUsedFormat.contains("h:m"))
					{
						if (mostUsedFormat.contains("y") || mostUsedFormat.contains("M") || mostUsedFormat.contains("d"))
						{
							// keep date time
						}
						else
						{
							columnType = DashboardDataType.TIME;
						}
					}
					else
					{
						columnType = DashboardDataType.DATE;
					}
				}
			}

			InferTypesResultColumn resultColumn = new InferTypesResultColumn();
			resultColumn.setType(columnType);
			resultColumn.setDateFormat(dateFormat);

			resultColumns.add(resultColumn);
		}

		InferTypesResult result = new InferTypesResult();
		result.setColumns(resultColumns);

		return result;
	}

	/**
	 * Creates the column's format-to-count map on first use, then adds one to that format's boxed
	 * Integer count.
	 */
	private static void incrementDateFormatUsage(int col, String dateFormat, HashMap colDateFormatUses)
	{
		HashMap colInfo = colDateFormatUses.containsKey(NativeDataLayerUtility.intToString(col)) ? (HashMap) colDateFormatUses.get(NativeDataLayerUtility.intToString(col)) : null;
		if (colInfo == null)
		{
			colInfo = new HashMap();
			colDateFormatUses.put(NativeDataLayerUtility.intToString(col), colInfo);
		}

		int uses = colInfo.containsKey(dateFormat) ? (Integer) colInfo.get(dateFormat) : 0;
		colInfo.put(dateFormat, uses + 1);
	}

	/**
	 * Tries the formats in list order and returns the first one matchesDateFormat accepts, or null
	 * when none match.
	 */
	private static String getDateFormatMatching(String text, String userDateFormat)
	{
		ArrayList dateFormats;

		if (StringHelper.isNullOrEmpty(userDateFormat))
		{
			dateFormats = _inferDateFormats;
		}
		else
		{
			// only the user's format is tried
			dateFormats = new ArrayList();
			dateFormats.add(userDateFormat);
		}

		int formatCount = dateFormats.size();
		for (int i = 0; i < formatCount; i++)
		{
			String dateFormat = (String) dateFormats.get(i);
			if (NativeDataLayerUtility.matchesDateFormat(text, dateFormat))
			{
				return dateFormat;
			}
		}
		return null;
	}


	/**
	 * Only a count strictly greater than the best so far replaces it, so on a tie the key
	 * getKeysList returns first wins; an empty map gives null.
	 */
	private static String getMostUsedDateFormat(HashMap dateFormatUses)
	{
		int mostUsedCount = 0;
		String mostUsedFormat = null;

		ArrayList keys = NativeDataLayerUtility.getKeysList(dateFormatUses);

		int keysCount = keys.size();

		for (int k = 0; k < keysCount; k++)
		{
			String dateFormat = (String) keys.get(k);
			int uses = dateFormatUses.containsKey(dateFormat) ? (Integer) dateFormatUses.get(dateFormat) : 0;
			if (uses > mostUsedCount)
			{
				mostUsedFormat = dateFormat;
				mostUsedCount = uses;
			}
		}

		return mostUsedFormat;
	}

	private static boolean isExpressionError(Object value)
	{
		// Any string starting with '#' is treated as an expression error and counted like an empty
		// value.
		return (value instanceof String) && (((String) value).startsWith("#"));
	}
}

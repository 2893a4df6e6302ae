/*
 * Static helpers for the data engine: null-aware equality, Excel-style column letters, day spans,
 * joining and merging lists, finding where a run of equal grouping values ends, and converting
 * between schema columns, dashboard fields and dataset metadata. Others choose date formatting
 * with context defaults, quote SQL identifiers, read storage limits from user settings, hex-encode
 * text and check GUIDs. The class holds no state, so each method depends only on its arguments and
 * the context objects passed in.
 */
package com.lorvotor.reportplus.datalayer.engine.util;

import com.lorvotor.controls.CPDateTimeFormatter;
import com.lorvotor.controls.NativeRequestUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.UserSettings;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.DatasetStorageParams;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayList;
import java.util.Calendar;

public class EngineUtility {

	public static boolean objectsAreEqual(Object a, Object b) {
		// Two nulls are equal and one null never equals a value; otherwise a.equals(b) decides.
		return a == null ? b == null : (b != null && a.equals(b));
	}
	
	/**
	 * Turns a zero-based index into letters in bijective base 26: 0 gives A, 25 gives Z, and 26
	 * recurses on 0 and appends A, giving AA. For 702, 702/26-1 = 26 gives AA and 702%26 = 0
	 * appends A, giving AAA. Expects column ≥ 0.
	 */
	public static String getExcelColumnName(int column) {
		if (column < 26) {
			return NativeDataLayerUtility.charToString((char)('A' + column));
		} else {
			String s = getExcelColumnName(column / 26 - 1);
			return s + NativeDataLayerUtility.charToString((char)('A' + column % 26));
		}
	}
	
	/**
	 * Both calendars are turned into seconds and the difference is divided by 86400, so the result
	 * can be fractional: 36 hours apart gives 1.5. When d2 is not later than d1 the result is 0,
	 * never negative.
	 */
	public static double getDaysBetweenDates(Calendar d1, Calendar d2) {
		double s1 = NativeExprUtility.getSecondsSinceReferenceTime(d1);
		double s2 = NativeExprUtility.getSecondsSinceReferenceTime(d2);
		if (s2 <= s1) {
			return 0;
		}
		
		int secondsInADay = 86400;
		return (s2 - s1) / secondsInADay;
	}
	
	public static String stringListToString(ArrayList<String> list) {
		return EngineUtility.stringListToString(list, ", ", null, null);
	}

	/**
	 * A null separator becomes ", ". The prefix and suffix appear even for a null or empty list.
	 * For example, [a, b] with separator |, prefix ( and suffix ) gives (a|b). StringBuilder
	 * appends a null element as the text null.
	 */
	public static String stringListToString(ArrayList<String> list, String separator, String prefix, String suffix) {
		StringBuilder sb = new StringBuilder();

		String str;
		if (prefix != null) {
			sb.append(prefix);
		}
		
		if (separator == null) {
			separator = ", ";
		}
		
		if (list != null && list.size() > 0) {
			boolean first = true;
			for (String s : list) {
				if (first) {
					first = false;
				} else {
					sb.append(separator);
				}
				sb.append(s);
			}
		}
		
		if (suffix != null) {
			sb.append(suffix);
		}
		
		str = NativeDataLayerUtility.getStringFromBuilder(sb);
		
		return str;
	}

	/**
	 * Joins the same way, but calls toString on each element of a raw list, so a null element
	 * throws NullPointerException.
	 */
	public static String cpListToString(ArrayList list, String separator, String prefix, String suffix) {
		StringBuilder sb = new StringBuilder();

		String str;
		if (prefix != null) {
			sb.append(prefix);
		}
		
		if (separator == null) {
			separator = ", ";
		}
		
		if (list != null && list.size() > 0) {
			int count = list.size();
			
			for (int i = 0; i < count; i++) {
				if (i > 0) { sb.append(separator); }
				sb.append(list.get(i).toString());
			}
		}
		
		if (suffix != null) {
			sb.append(suffix);
		}
		
		str = NativeDataLayerUtility.getStringFromBuilder(sb);
		
		return str;
	}
	
	/**
	 * A null value matches only a null element; otherwise equals decides. A null or empty list
	 * never matches.
	 */
	public static boolean stringListContains(ArrayList<String> list, String value) {
		if (list == null || list.size() == 0) {
			return false;
		}
		
		for (String s : list) {
			if ((s == null && value == null) || (value != null && value.equals(s))) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Keeps every item of aList, duplicates included, then adds each item of bList not already in
	 * the result: [x, x] and [x, y] give [x, x, y]. Each check scans the whole result, and a null
	 * list throws from its for-each loop.
	 */
	public static ArrayList<String> mergeStringLists(ArrayList<String> aList, ArrayList<String> bList) {
		ArrayList<String> result = new ArrayList<String>();
		for (String a : aList) {
			result.add(a);
		}
		
		for (String b : bList) {
			if (!EngineUtility.stringListContains(result, b)) {
				result.add(b);
			}
		}

		return result;
	}
	
	/**
	 * Returns the last row of the run starting at row in which the first rowFieldCount-1 columns
	 * keep their values from row; the last row field is not compared. scopeValues needs at least
	 * rowFieldCount-1 slots, because set is used, and it is left holding the starting row's
	 * values. Example: with rowFieldCount 3 and rows 0–2 equal in columns 0 and 1, a call with row
	 * 0 returns 2 when row 3 differs. With rowFieldCount 1 or less, lastRow is returned.
	 */
	public static int getLastScopeRow(ArrayList dataColumns, int row, int rowFieldCount, int lastRow, ArrayList scopeValues) {
		for (int i = 0; i < rowFieldCount - 1; i++) {
			DataColumn column = (DataColumn)dataColumns.get(i);
			scopeValues.set(i, column.getObjectValue(row));
		}

		for (int r = row + 1; r <= lastRow; r++) {
			for (int i = 0; i < rowFieldCount - 1; i++) {
				DataColumn column = (DataColumn)dataColumns.get(i);
				if (!objectsAreEqual(column.getObjectValue(r), NativeDataLayerUtility.unwrapNull(scopeValues.get(i)))) {
					return r - 1;
				}
			}
		}
		
		return lastRow;
	}
	
	/**
	 * Builds one DatasetField per schema column, in schema order, copying name, type, date format
	 * and label.
	 */
	public static DatasetMetadata getMetadataFromSchema(ArrayList<TableSchemaColumn> schema) {
		DatasetMetadata metadata = new DatasetMetadata();
		
		int columnCount = schema.size();
		DashboardDataType[] types = new DashboardDataType[columnCount];
		
		for (int c = 0; c < columnCount; c++) {
			TableSchemaColumn column = schema.get(c);
			DatasetField field = new DatasetField(column.getName(), column.getType());
			field.setDateFormat(column.getDateFormat());
			field.setLabel(column.getLabel());
			metadata.addField(field);
			types[c] = column.getType();
		}
		
		return metadata;
	}
	
	public static ArrayList<TableSchemaColumn> tableSchemaColumnList(ArrayList<Field> fields) {
		return DatasetMetadata.getSchemaFromDatasetFields(EngineUtility.getMetadataFromFields(null, fields).getFields());
	}
	
	/**
	 * Each DatasetField takes the field's name and type, and its label is the display name
	 * DashboardModelUtils computes.
	 */
	public static DatasetMetadata getMetadataFromFields(String tableName, ArrayList<Field> fields) {
		DatasetMetadata metadata = new DatasetMetadata(tableName);

		for (Field f : fields) {
			DatasetField dsField = new DatasetField(f.getFieldName(), f.getFieldType());
			dsField.setLabel(DashboardModelUtils.getFieldDisplayName(f));
			metadata.addField(dsField);
		}
		return metadata;
	}	

	/**
	 * Each DatasetField becomes a Field with the same name, label and type, in list order.
	 */
	public static ArrayList<Field> toFieldList(ArrayList<DatasetField> fields) {
		ArrayList<Field> result = new ArrayList<Field>();
		for (int i = 0; i < fields.size(); i++) {
			DatasetField df = fields.get(i);
			Field resultField = new Field(df.getName(), df.getLabel(), df.getType());
			result.add(resultField);
		}
		return result;
	}

	/**
	 * A new list is built per call, so a caller may add to it without affecting later calls.
	 */
	public static ArrayList getGenericContentTypes() {
		ArrayList result = new ArrayList();
		
		result.add("application/octet-stream");
		result.add("application/binary");
		result.add("application/javascript");

		return result;
	}
	
	/**
	 * Returns formatting itself when it is a DateFormattingSpec. Otherwise, null included, it
	 * takes the context's default for the type, and the cast throws ClassCastException if that
	 * default is another kind of spec.
	 */
	public static DateFormattingSpec getDateFormattingSpec(IDataLayerContext context, FormattingSpec formatting, DashboardDataType type) {
		if (formatting instanceof DateFormattingSpec) {
			return (DateFormattingSpec)formatting;
		} else {
			return (DateFormattingSpec)context.getFormatting().getDefaultFormattingSpec(type);
		}
	}

	/**
	 * Makes the same choice, but falls back to the context's default for the type and date
	 * aggregation, returned without a cast.
	 */
	public static DateFormattingSpec getDateAggregationFormattingSpec(IDataLayerContext context, FormattingSpec formatting, DashboardDataType type, DashboardDateAggregationType aggregation) {
		if (formatting instanceof DateFormattingSpec) {
			return (DateFormattingSpec)formatting;
		} else {
			return context.getFormatting().getDefaultDateAggregationFormattingSpec(type, aggregation);
		}
	}
	
	/**
	 * Doubles any closing delimiter inside the identifier so it cannot end the quoting early: a]b
	 * with BRACKETS gives [a]]b]. NONE and any other value return the identifier unchanged, and a
	 * null delimiter throws NullPointerException at the switch.
	 */
	public static String delimitSqlIdentifier(String identifier, SqlIdentifierDelimiterType delimiter) {
		switch (delimiter) {
        case BRACKETS:
			return "[" + NativeStringUtility.replace(identifier, "]", "]]") + "]";
		case DOUBLE_QUOTE:
			return "\"" + NativeStringUtility.replace(identifier, "\"", "\"\"") + "\"";
		case BACK_TICK:
			return "`" + NativeStringUtility.replace(identifier, "`", "``") + "`";
		case NONE:
			return identifier;
		default:
			return identifier;
		}
	}
	
	/**
	 * Each limit stays null when there is no settings service or it returns no settings; a null
	 * requestContext asks for settings with a null user context.
	 */
	public static DatasetStorageParams datasetStorageParams(IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext) {
        Number maxInMemoryCells = null;
        Number maxStorageCells = null;
        Number maxTotalStringsSize = null;
        Number maxStringCellSize = null;

        if (dataLayerContext.getUserSettingsService() != null) {
            UserSettings userSettings = dataLayerContext.getUserSettingsService().getUserSettings(requestContext != null ? requestContext.getUserContext() : null);
			if (userSettings != null) {
                maxInMemoryCells = userSettings.getMaxInMemoryCells();
                maxStorageCells = userSettings.getMaxStorageCells();
                maxTotalStringsSize = userSettings.getMaxTotalStringsSize();
                maxStringCellSize = userSettings.getMaxStringCellSize();
			}
		}

        return new DatasetStorageParams(maxInMemoryCells, maxStorageCells, maxTotalStringsSize, maxStringCellSize);
	}
	
	/**
	 * Hex is taken over the string's UTF-8 bytes rather than its chars, and the case is forced
	 * afterwards, so the result does not depend on which case toHexString returns.
	 */
	public static String hexEncodeString(String input, boolean allUppercase) {
		byte[] bytes = NativeStringUtility.uTF8EncodeString(input);
		
		NativeRequestUtility utility = NativeRequestUtility.utility();
		String hexEncodedString = utility.toHexString(bytes);
		
		if (allUppercase) {
			hexEncodedString = hexEncodedString.toUpperCase();
		} else {
			hexEncodedString = hexEncodedString.toLowerCase();
		}
		
		return hexEncodedString;
	}

	public static ArrayList getDataColumns(IDataTable table) {
		ArrayList list = new ArrayList();
		int count = table.getColumnCount();
		for (int c = 0; c < count; c++) {
			list.add(table.getDataColumn(c));
		}
		return list;
	}
	
	/**
	 * Doubles go through formatDecimal with 0 and 2, and null gives an empty string. Calendar
	 * values use the pattern yyyy-MM-dd'T'HH:mm:ss, which has no fraction or zone. Anything else
	 * uses toString.
	 */
	public static String objectToString(Object o) {
		if (o instanceof Double) {
			return NativeDataLayerUtility.formatDecimal((Double)o, 0, 2);
		} else if (o == null) {
			return "";
		} else if (o instanceof Calendar) {
			return new CPDateTimeFormatter("yyyy-MM-dd'T'HH:mm:ss").format((Calendar)o);
		} else {
			return o.toString();
		}
	}
	
	/**
	 * Each element is unboxed, so a null element throws NullPointerException and a non-Integer
	 * throws ClassCastException.
	 */
	public static int[] toIntArray(ArrayList intList) {
	    int[] result = new int[intList.size()];
	    for (int i = 0; i < intList.size(); i++) {
	    	result[i] = (Integer)intList.get(i);
	    }
	    return result;
	}

	/**
	 * Accepts only the bare 8-4-4-4-12 grouping of hex digits in either case; braces, missing
	 * hyphens or extra characters fail the anchored pattern.
	 */
	public static boolean isValidGuid(String str) {		
		String guidRegex = "^[0-9A-Fa-f]{8}-([0-9A-Fa-f]{4}-){3}[0-9A-Fa-f]{12}$";
		return NativeStringUtility.regexMatch(guidRegex, str);
	}
	
}

package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.DateHelpers;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;
import com.lorvotor.reportplus.datalayer.api.TimeValue;
import com.lorvotor.reportplus.datalayer.engine.ResettableFileInputStream;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Static helpers of the data layer.
 *
 * Nullable numbers and booleans are boxed values with null for "no value". A null inside a
 * container that does not take null (ArrayDeque stacks, column label arrays) is stored as the
 * wrapped null that wrapNull gives (NativeNullableUtility.wrappedNull); unwrapNull turns it back
 * into null and isNull knows both, here and in NativeNullableUtility.
 *
 * Dates are Calendars whose own fields are the date parts (the data layer keeps them in UTC).
 * A time of day is a Calendar on the reference date 1970-01-01.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class NativeDataLayerUtility {

	private static final ILogger logger = LoggerFactory.getInstance().getLogger("NativeDataLayerUtility");

	private static final TimeZone utcTimeZone = NativeDateUtility.getZeroOffsetTimeZone();

	// region nullables

	public static <T> Object wrapNull(T value) {
		return value == null ? NativeNullableUtility.wrappedNull : value;
	}

	public static <T> T unwrapNull(Object value) {
		return (T)NativeNullableUtility.unwrapNull(value);
	}

	public static boolean isNull(Object value) {
		return NativeNullableUtility.isNull(value);
	}

	/**
	 * A JSON null, wrapped or plain, becomes null.
	 */
	public static Object unwrapJsonNull(Object value) {
		return isNull(value) ? null : value;
	}

	public static Integer wrapInt(int value) {
		return NativeNullableUtility.wrapInt(value);
	}

	public static Double wrapDouble(double value) {
		return Double.valueOf(value);
	}

	public static Boolean wrapBool(boolean value) {
		return NativeNullableUtility.wrapBool(value);
	}

	public static boolean isNullInt(Number value) {
		return NativeNullableUtility.isNullInt(value);
	}

	public static boolean isNullDouble(Number value) {
		return value == null;
	}

	public static boolean isNullBool(Boolean value) {
		return NativeNullableUtility.isNullBool(value);
	}

	public static int unwrapInt(Number value) {
		return NativeNullableUtility.unwrapInt(value);
	}

	public static int unwrapInt(Number value, int defaultValue) {
		return NativeNullableUtility.unwrapInt(value, defaultValue);
	}

	/**
	 * A null double unwraps to NaN, the data layer's missing number.
	 */
	public static double unwrapDouble(Number value) {
		return NativeNullableUtility.unwrapDouble(value, Double.NaN);
	}

	public static boolean unwrapBool(Boolean value) {
		return NativeNullableUtility.unwrapBool(value);
	}

	/**
	 * Null, a wrapped null and the empty string are empty.
	 */
	public static boolean isEmptyValue(Object value) {
		return isNull(value) || (value instanceof String && ((String)value).length() == 0);
	}

	// endregion

	// region conversions

	public static boolean isNumber(Object value) {
		return value instanceof Number;
	}

	public static boolean isBool(Object value) {
		return value instanceof Boolean;
	}

	public static Object toObject(double value) {
		return Double.valueOf(value);
	}

	/**
	 * Numbers and numeric text convert; true is 1 and false 0. Anything else, null included, is
	 * NaN.
	 */
	public static double toDouble(Object value) {
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof String)
			return NativeStringUtility.convertToDouble((String)value, Double.NaN);
		return Double.NaN;
	}

	/**
	 * Fractions are truncated. Values that do not convert give defaultValue.
	 */
	public static int toInt(Object value, int defaultValue) {
		double d = toDouble(value);
		return Double.isNaN(d) ? defaultValue : (int)d;
	}

	public static long toLong(Object value, long defaultValue) {
		if (value instanceof Long || value instanceof Integer)
			return ((Number)value).longValue();
		double d = toDouble(value);
		return Double.isNaN(d) ? defaultValue : (long)d;
	}

	/**
	 * Booleans as they are, numbers when not 0, and the text "true" (any case) or a non-zero
	 * number. Anything else is false.
	 */
	public static boolean toBoolean(Object value) {
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		if (value instanceof String) {
			String s = ((String)value).trim();
			if (s.equalsIgnoreCase("true"))
				return true;
			double d = toDouble(s);
			return !Double.isNaN(d) && d != 0;
		}
		return false;
	}

	public static int ordinal(Enum value) {
		return value.ordinal();
	}

	public static String intToString(int value) {
		return Integer.toString(value);
	}

	public static String charToString(char c) {
		return NativeStringUtility.charToString(c);
	}

	/**
	 * Invariant format with '.' as decimal separator and no grouping, rounding half away from
	 * zero: formatDecimal(2.345, 0, 2) is "2.35", formatDecimal(3, 0, 2) is "3".
	 */
	public static String formatDecimal(double value, int minDecimals, int maxDecimals) {
		DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
		format.setGroupingUsed(false);
		format.setMinimumFractionDigits(minDecimals);
		format.setMaximumFractionDigits(maxDecimals);
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(value);
	}

	/**
	 * Text of a cell value: null for null, doubles as NativeStringUtility writes them (4.0 gives
	 * "4"), dates as formatDateTime.
	 */
	public static String cellValueToString(Object value) {
		if (isNull(value))
			return null;
		if (value instanceof Calendar)
			return formatDateTime((Calendar)value);
		return NativeStringUtility.toString(value);
	}

	/**
	 * Text of a filter value for cache keys: "" for null, dates in the xml form.
	 */
	public static String filterValueToString(Object value) {
		if (isNull(value))
			return "";
		if (value instanceof Calendar)
			return serializeXmlDateTime((Calendar)value);
		return cellValueToString(value);
	}

	// endregion

	// region strings

	public static String getStringFromBuilder(StringBuilder builder) {
		return NativeStringUtility.getStringFromBuilder(builder);
	}

	public static boolean isStringBuilderEmpty(StringBuilder builder) {
		return builder.length() == 0;
	}

	public static void clearStringBuilder(StringBuilder builder) {
		builder.setLength(0);
	}

	public static String createStringFromCharacters(char[] buffer, int start, int length) {
		return new String(buffer, start, length);
	}

	public static void charArrayCopy(char[] source, int sourceIndex, char[] target, int targetIndex, int length) {
		System.arraycopy(source, sourceIndex, target, targetIndex, length);
	}

	public static String trim(String s) {
		return NativeStringUtility.trim(s);
	}

	public static int stringIndexOf(String s, String find) {
		return NativeStringUtility.indexOf(s, find);
	}

	public static String stringSubstring(String s, int start) {
		return s.substring(start);
	}

	/**
	 * Takes a length, as StringHelper.substring.
	 */
	public static String stringSubstring(String s, int start, int length) {
		return StringHelper.substring(s, start, length);
	}

	/**
	 * Ordinal comparisons. A null string sorts before any other.
	 */
	public static int compareLiteralCaseInsensitive(String a, String b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		return String.CASE_INSENSITIVE_ORDER.compare(a, b);
	}

	public static int compareLiteralCaseSensitive(String a, String b) {
		return NativeStringUtility.compare(a, b);
	}

	public static String platformNewLine() {
		return System.lineSeparator();
	}

	public static String platformIndependentNewLine() {
		return "\n";
	}

	/**
	 * Quotes a column or table name for SQLite, doubling embedded quotes.
	 */
	public static String getSafeSqliteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	public static String newUuid() {
		return NativeStringUtility.generateUID();
	}

	/**
	 * The extension without its dot ("report.csv" gives "csv"), or null when the name has none.
	 */
	public static String getFileExtension(String fileName) {
		if (fileName == null)
			return null;
		int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		int dot = fileName.lastIndexOf('.');
		if (dot <= slash || dot == fileName.length() - 1)
			return null;
		return fileName.substring(dot + 1);
	}

	/**
	 * Plain text of an HTML fragment: tags dropped, breaks and block ends as new lines, the
	 * common entities decoded.
	 */
	public static String flattenHtml(String html) {
		if (html == null)
			return null;
		String s = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "");
		s = s.replaceAll("(?i)<br\\s*/?>|</(p|div|li|tr|h[1-6])>", "\n");
		s = s.replaceAll("<[^>]*>", "");
		s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
		return s.trim();
	}

	// endregion

	// region dates

	public static int getYear(Calendar c) {
		return c.get(Calendar.YEAR);
	}

	/**
	 * 1 for January.
	 */
	public static int getMonth(Calendar c) {
		return c.get(Calendar.MONTH) + 1;
	}

	public static int getDay(Calendar c) {
		return c.get(Calendar.DAY_OF_MONTH);
	}

	public static int getHour(Calendar c) {
		return c.get(Calendar.HOUR_OF_DAY);
	}

	public static int getMinute(Calendar c) {
		return c.get(Calendar.MINUTE);
	}

	/**
	 * Negative, zero or positive as a is before, at or after b, with DateHelpers' order for nulls.
	 */
	public static int compareDates(Calendar a, Calendar b) {
		if (DateHelpers.lessThan(a, b))
			return -1;
		return DateHelpers.greaterThan(a, b) ? 1 : 0;
	}

	/**
	 * Keeps the time of day only: the date becomes the reference date 1970-01-01, in place.
	 */
	public static void truncateDate(Calendar c) {
		c.set(1970, Calendar.JANUARY, 1);
	}

	public static Calendar truncateMilliseconds(Calendar c) {
		Calendar result = (Calendar)c.clone();
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}

	public static Calendar dateTimeFromTime(TimeValue time) {
		return NativeDateUtility.createUTCDateForYear(1970, 1, 1, time.hour, time.minute, time.second, time.millisecond, 0);
	}

	public static TimeValue timeFromDateTime(Calendar c) {
		return new TimeValue(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
	}

	public static Calendar getDateTimeWithMinutesFromNow(int minutes) {
		return NativeDateUtility.addToUTCDate(NativeDateUtility.utcNow(), 0, 0, 0, 0, minutes, 0);
	}

	/**
	 * Seconds since 1970-01-01 UTC.
	 */
	public static Calendar getDateTimeFromUnixTimestamp(long seconds) {
		return NativeDateUtility.convertTimeInSecondsToDate(seconds);
	}

	/**
	 * The wall-clock time in timeZone (an IANA id) of the instant in date, as a UTC calendar, so
	 * its fields read as the local time.
	 */
	public static Calendar applyTimeZone(Calendar date, String timeZone) {
		long millis = date.getTimeInMillis();
		Calendar c = new GregorianCalendar(utcTimeZone);
		c.setTimeInMillis(millis + TimeZone.getTimeZone(timeZone).getOffset(millis));
		return c;
	}

	public static String getCurrentTimeZone() {
		return TimeZone.getDefault().getID();
	}

	public static String getUserLanguage() {
		return Locale.getDefault().toLanguageTag();
	}

	private static final String[][] windowsTimeZones = {
		{"UTC", "UTC"}, {"Etc/UTC", "UTC"}, {"Etc/GMT", "UTC"}, {"GMT", "UTC"},
		{"Europe/London", "GMT Standard Time"}, {"Europe/Dublin", "GMT Standard Time"}, {"Europe/Lisbon", "GMT Standard Time"},
		{"Europe/Berlin", "W. Europe Standard Time"}, {"Europe/Amsterdam", "W. Europe Standard Time"}, {"Europe/Rome", "W. Europe Standard Time"},
		{"Europe/Vienna", "W. Europe Standard Time"}, {"Europe/Zurich", "W. Europe Standard Time"}, {"Europe/Stockholm", "W. Europe Standard Time"},
		{"Europe/Paris", "Romance Standard Time"}, {"Europe/Madrid", "Romance Standard Time"}, {"Europe/Brussels", "Romance Standard Time"},
		{"Europe/Copenhagen", "Romance Standard Time"}, {"Europe/Warsaw", "Central European Standard Time"},
		{"Europe/Prague", "Central Europe Standard Time"}, {"Europe/Budapest", "Central Europe Standard Time"},
		{"Europe/Athens", "GTB Standard Time"}, {"Europe/Bucharest", "GTB Standard Time"}, {"Europe/Helsinki", "FLE Standard Time"},
		{"Europe/Kiev", "FLE Standard Time"}, {"Europe/Kyiv", "FLE Standard Time"}, {"Europe/Istanbul", "Turkey Standard Time"},
		{"Europe/Moscow", "Russian Standard Time"}, {"Africa/Cairo", "Egypt Standard Time"}, {"Africa/Johannesburg", "South Africa Standard Time"},
		{"Africa/Lagos", "W. Central Africa Standard Time"}, {"Africa/Nairobi", "E. Africa Standard Time"}, {"Asia/Jerusalem", "Israel Standard Time"},
		{"Asia/Dubai", "Arabian Standard Time"}, {"Asia/Riyadh", "Arab Standard Time"}, {"Asia/Tehran", "Iran Standard Time"},
		{"Asia/Karachi", "Pakistan Standard Time"}, {"Asia/Kolkata", "India Standard Time"}, {"Asia/Calcutta", "India Standard Time"},
		{"Asia/Dhaka", "Bangladesh Standard Time"}, {"Asia/Bangkok", "SE Asia Standard Time"}, {"Asia/Jakarta", "SE Asia Standard Time"},
		{"Asia/Shanghai", "China Standard Time"}, {"Asia/Hong_Kong", "China Standard Time"}, {"Asia/Singapore", "Singapore Standard Time"},
		{"Asia/Taipei", "Taipei Standard Time"}, {"Asia/Tokyo", "Tokyo Standard Time"}, {"Asia/Seoul", "Korea Standard Time"},
		{"Australia/Perth", "W. Australia Standard Time"}, {"Australia/Adelaide", "Cen. Australia Standard Time"},
		{"Australia/Brisbane", "E. Australia Standard Time"}, {"Australia/Sydney", "AUS Eastern Standard Time"},
		{"Australia/Melbourne", "AUS Eastern Standard Time"}, {"Pacific/Auckland", "New Zealand Standard Time"},
		{"Pacific/Honolulu", "Hawaiian Standard Time"}, {"America/Anchorage", "Alaskan Standard Time"},
		{"America/Los_Angeles", "Pacific Standard Time"}, {"America/Vancouver", "Pacific Standard Time"}, {"America/Tijuana", "Pacific Standard Time (Mexico)"},
		{"America/Phoenix", "US Mountain Standard Time"}, {"America/Denver", "Mountain Standard Time"}, {"America/Edmonton", "Mountain Standard Time"},
		{"America/Chicago", "Central Standard Time"}, {"America/Winnipeg", "Central Standard Time"}, {"America/Mexico_City", "Central Standard Time (Mexico)"},
		{"America/New_York", "Eastern Standard Time"}, {"America/Toronto", "Eastern Standard Time"}, {"America/Detroit", "Eastern Standard Time"},
		{"America/Bogota", "SA Pacific Standard Time"}, {"America/Lima", "SA Pacific Standard Time"}, {"America/Caracas", "Venezuela Standard Time"},
		{"America/Halifax", "Atlantic Standard Time"}, {"America/Santiago", "Pacific SA Standard Time"}, {"America/St_Johns", "Newfoundland Standard Time"},
		{"America/Sao_Paulo", "E. South America Standard Time"}, {"America/Argentina/Buenos_Aires", "Argentina Standard Time"},
		{"America/Buenos_Aires", "Argentina Standard Time"}, {"America/Montevideo", "Montevideo Standard Time"},
		{"Atlantic/Reykjavik", "Greenwich Standard Time"}, {"Atlantic/Azores", "Azores Standard Time"},
	};

	/**
	 * The Windows name of an IANA time zone id, for SQL Server's AT TIME ZONE. A name that is
	 * already a Windows name comes back as it is; an unknown id gives null.
	 */
	public static String getWindowsTimeZone(String timeZoneId) {
		if (timeZoneId == null)
			return null;
		for (String[] entry : windowsTimeZones) {
			if (entry[0].equalsIgnoreCase(timeZoneId) || entry[1].equalsIgnoreCase(timeZoneId))
				return entry[1];
		}
		return null;
	}

	/**
	 * yyyy-MM-dd, from the calendar's own fields.
	 */
	public static String formatDate(Calendar c) {
		return NativeDateUtility.getStringForDate(c, "yyyy-MM-dd", true);
	}

	/**
	 * yyyy-MM-dd HH:mm:ss, from the calendar's own fields.
	 */
	public static String formatDateTime(Calendar c) {
		return NativeDateUtility.getStringForDate(c, "yyyy-MM-dd HH:mm:ss", true);
	}

	/**
	 * xml dateTime with milliseconds and offset, e.g. 2024-03-05T10:20:30.000Z for a UTC calendar.
	 */
	public static String serializeXmlDateTime(Calendar c) {
		if (c == null)
			return null;
		return NativeDateUtility.getStringForDate(c, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", true);
	}

	/**
	 * Reads an xml dateTime or date; text without an offset is taken as UTC. Null when the text
	 * does not parse.
	 */
	public static Calendar deserializeXmlDateTime(String text) {
		if (text == null)
			return null;
		String s = text.trim();
		long millis;
		try {
			millis = OffsetDateTime.parse(s).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			try {
				String local = s.length() == 10 ? s + "T00:00:00" : s;
				millis = LocalDateTime.parse(local).toInstant(ZoneOffset.UTC).toEpochMilli();
			} catch (DateTimeParseException e2) {
				return null;
			}
		}
		Calendar c = new GregorianCalendar(utcTimeZone);
		c.setTimeInMillis(millis);
		return c;
	}

	/**
	 * Whether the whole text parses, not leniently, in the date format (a .NET-style format as
	 * NativeDateUtility reads it).
	 */
	public static boolean matchesDateFormat(String text, String dateFormat) {
		return NativeDateUtility.parseString(text, dateFormat) != null;
	}

	public static long getCurrentTime() {
		return NativeDateUtility.getCurrentTime();
	}

	public static long getElapsedMilliseconds(long startTime) {
		return NativeDateUtility.getElapsedMilliseconds(startTime);
	}

	// endregion

	// region lists, arrays and sorting

	public static ArrayList copyList(ArrayList list) {
		return new ArrayList(list);
	}

	public static Object[] copyObjectArray(Object[] array) {
		return array.clone();
	}

	public static double[] copyDoubleArray(double[] array) {
		return array.clone();
	}

	public static Object[] truncateObjectArray(Object[] array, int maxLength) {
		return array.length <= maxLength ? array : Arrays.copyOf(array, maxLength);
	}

	public static double[] truncateDoubleArray(double[] array, int maxLength) {
		return array.length <= maxLength ? array : Arrays.copyOf(array, maxLength);
	}

	/**
	 * A new array with other's items placed before index of array.
	 */
	public static Object[] insertObjectArrayIntoAnother(Object[] array, Object[] other, int index) {
		int otherLength = other == null ? 0 : other.length;
		Object[] result = new Object[array.length + otherLength];
		System.arraycopy(array, 0, result, 0, index);
		if (otherLength > 0)
			System.arraycopy(other, 0, result, index, otherLength);
		System.arraycopy(array, index, result, index + otherLength, array.length - index);
		return result;
	}

	public static double[] insertDoubleArrayIntoAnother(double[] array, double[] other, int index) {
		int otherLength = other == null ? 0 : other.length;
		double[] result = new double[array.length + otherLength];
		System.arraycopy(array, 0, result, 0, index);
		if (otherLength > 0)
			System.arraycopy(other, 0, result, index, otherLength);
		System.arraycopy(array, index, result, index + otherLength, array.length - index);
		return result;
	}

	public static ArrayDeque cloneStack(ArrayDeque stack) {
		return stack.clone();
	}

	public static boolean isEmptyStack(ArrayDeque stack) {
		return stack.isEmpty();
	}

	public static boolean isStringList(Object value) {
		if (!(value instanceof ArrayList))
			return false;
		for (Object item : (ArrayList)value) {
			if (!(item instanceof String))
				return false;
		}
		return true;
	}

	public static ArrayList getKeysList(HashMap map) {
		return new ArrayList(map.keySet());
	}

	public static ArrayList<String> getJsonKeysList(HashMap json) {
		return new ArrayList<String>(json.keySet());
	}

	public static ArrayList<String> getCPDictionaryKeys(HashMap map) {
		return new ArrayList<String>(map.keySet());
	}

	/**
	 * Stable sort in place.
	 */
	public static void sortList(ArrayList list, final DataLayerCompareBlock compare) {
		Collections.sort(list, new Comparator() {
			public int compare(Object a, Object b) {
				return compare.invoke(a, b);
			}
		});
	}

	public static void sortArray(ArrayList list, DataLayerCompareBlock compare) {
		sortList(list, compare);
	}

	public static void sortStringList(ArrayList<String> list) {
		Collections.sort(list);
	}

	/**
	 * The first count values, sorted into a new array. NaN values go last in either direction.
	 */
	public static double[] sortDoubleArray(double[] values, boolean ascending, int count) {
		double[] sorted = Arrays.copyOf(values, count);
		Arrays.sort(sorted);
		if (!ascending) {
			int numbers = 0;
			while (numbers < count && !Double.isNaN(sorted[numbers]))
				numbers++;
			for (int i = 0, j = numbers - 1; i < j; i++, j--) {
				double t = sorted[i];
				sorted[i] = sorted[j];
				sorted[j] = t;
			}
		}
		return sorted;
	}

	/*
	 * A sort mapping of the first count rows lists, for each position of the sorted order, the
	 * row that goes there: sorting {30, 10, 20} ascending gives {1, 2, 0}. The sort is stable so
	 * that a table can be sorted key by key. Nulls and NaN are the lowest values: first when
	 * ascending, last when descending, as in SqlBaseQueryBuilder's ORDER BY.
	 */

	private static int[] getSortMapping(int count, final boolean ascending, final Comparator<Integer> compare) {
		Integer[] rows = new Integer[count];
		for (int i = 0; i < count; i++)
			rows[i] = i;
		Arrays.sort(rows, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				int result = compare.compare(a, b);
				return ascending ? result : -result;
			}
		});
		int[] mapping = new int[count];
		for (int i = 0; i < count; i++)
			mapping[i] = rows[i];
		return mapping;
	}

	private static int compareNumbers(double a, double b) {
		if (Double.isNaN(a) || Double.isNaN(b))
			return Double.isNaN(a) ? (Double.isNaN(b) ? 0 : -1) : 1;
		return Double.compare(a, b);
	}

	public static int[] getDoubleArraySortMapping(final double[] values, boolean ascending, int count) {
		return getSortMapping(count, ascending, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return compareNumbers(values[a], values[b]);
			}
		});
	}

	public static int[] getDoubleArraySortMappingFromObjectArray(final Object[] values, boolean ascending, int count) {
		return getSortMapping(count, ascending, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return compareNumbers(toDouble(values[a]), toDouble(values[b]));
			}
		});
	}

	public static int[] getDateArraySortMapping(final Object[] values, boolean ascending, int count) {
		return getSortMapping(count, ascending, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				Object x = unwrapNull(values[a]);
				Object y = unwrapNull(values[b]);
				if (!(x instanceof Calendar) || !(y instanceof Calendar))
					return x instanceof Calendar ? 1 : (y instanceof Calendar ? -1 : 0);
				return Long.compare(((Calendar)x).getTimeInMillis(), ((Calendar)y).getTimeInMillis());
			}
		});
	}

	/**
	 * Case-insensitive, and by case among values that differ only in case.
	 */
	public static int[] getStringArraySortMapping(final Object[] values, boolean ascending, int count) {
		return getSortMapping(count, ascending, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				Object x = unwrapNull(values[a]);
				Object y = unwrapNull(values[b]);
				String s1 = x == null ? null : x.toString();
				String s2 = y == null ? null : y.toString();
				int result = compareLiteralCaseInsensitive(s1, s2);
				return result != 0 ? result : compareLiteralCaseSensitive(s1, s2);
			}
		});
	}

	/**
	 * Reorders the first count items in place: position i gets the item at mapping[i].
	 */
	public static void sortObjectArrayWithMapping(Object[] values, int[] mapping, int count) {
		Object[] original = Arrays.copyOf(values, count);
		for (int i = 0; i < count; i++)
			values[i] = original[mapping[i]];
	}

	public static void sortDoubleArrayWithMapping(double[] values, int[] mapping, int count) {
		double[] original = Arrays.copyOf(values, count);
		for (int i = 0; i < count; i++)
			values[i] = original[mapping[i]];
	}

	// endregion

	// region JSON

	public static boolean isJsonObject(Object value) {
		return value instanceof HashMap;
	}

	public static boolean isJsonList(Object value) {
		return value instanceof ArrayList;
	}

	/**
	 * The value as a JSON object, or null when it is not one.
	 */
	public static HashMap getJsonObject(Object value) {
		return value instanceof HashMap ? (HashMap)value : null;
	}

	/**
	 * The list under name, or null when there is none.
	 */
	public static ArrayList getJsonList(HashMap json, String name) {
		Object value = json.get(name);
		return value instanceof ArrayList ? (ArrayList)value : null;
	}

	public static Object[] getJsonObjectArray(HashMap json, String name) {
		ArrayList list = getJsonList(json, name);
		return list == null ? null : list.toArray();
	}

	/**
	 * With convertingDates, dates saved by objectArrayToJson come back as Calendars.
	 */
	public static Object[] getJsonObjectArray(HashMap json, String name, boolean convertingDates) {
		Object[] values = getJsonObjectArray(json, name);
		if (values != null && convertingDates) {
			for (int i = 0; i < values.length; i++) {
				if (values[i] instanceof HashMap)
					values[i] = JsonUtility.loadJsonObjectUnwrappingDates(values[i]);
			}
		}
		return values;
	}

	public static int[] getJsonIntArray(HashMap json, String name) {
		ArrayList list = getJsonList(json, name);
		if (list == null)
			return null;
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = toInt(list.get(i), 0);
		return result;
	}

	/**
	 * Null items read as NaN.
	 */
	public static double[] getJsonDoubleArray(HashMap json, String name) {
		ArrayList list = getJsonList(json, name);
		if (list == null)
			return null;
		double[] result = new double[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = toDouble(list.get(i));
		return result;
	}

	private static Object valueToJson(Object value, boolean convertingDates) {
		if (isNull(value))
			return null;
		if (value instanceof IDashboardModelObject)
			return ((IDashboardModelObject)value).toJson();
		if (value instanceof NativeTypedDictionary)
			return typedDictionaryToJson((NativeTypedDictionary)value);
		if (value instanceof Calendar)
			return convertingDates ? JsonUtility.saveDateToJson((Calendar)value) : value;
		if (value instanceof ArrayList)
			return listToJson(value);
		return value;
	}

	/**
	 * Model objects as their JSON, dates as the tagged date object, nested lists and dictionaries
	 * converted the same way.
	 */
	public static HashMap typedDictionaryToJson(NativeTypedDictionary dictionary) {
		HashMap json = new HashMap();
		for (String key : dictionary.getAllKeys())
			json.put(key, valueToJson(dictionary.getObjectValue(key), true));
		return json;
	}

	public static ArrayList listToJson(Object list) {
		ArrayList json = new ArrayList();
		for (Object item : (ArrayList)list)
			json.add(valueToJson(item, true));
		return json;
	}

	public static ArrayList objectArrayToJson(Object[] values, boolean convertingDates) {
		ArrayList json = new ArrayList(values.length);
		for (Object value : values)
			json.add(valueToJson(value, convertingDates));
		return json;
	}

	public static ArrayList intArrayToJson(int[] values) {
		ArrayList json = new ArrayList(values.length);
		for (int value : values)
			json.add(value);
		return json;
	}

	/**
	 * NaN, which JSON cannot hold, becomes null.
	 */
	public static ArrayList doubleArrayToJson(double[] values) {
		ArrayList json = new ArrayList(values.length);
		for (double value : values)
			json.add(Double.isNaN(value) ? null : (Object)value);
		return json;
	}

	/**
	 * Parses a JSON object with NativeJSONUtility. Text that is not a JSON object goes to
	 * errorHandler (when given) and gives null.
	 */
	public static HashMap deserializeFromJson(String json, DataLayerErrorBlock errorHandler) {
		HashMap result = NativeJSONUtility.deserialize(json);
		if (result == null && errorHandler != null)
			errorHandler.invoke(new ReportPlusError("The text is not a valid JSON object"));
		return result;
	}

	/**
	 * As deserializeFromJson, reading UTF-8 from the stream; closeStream closes it afterwards.
	 */
	public static HashMap deserializeFromJsonStream(InputStream stream, boolean closeStream, DataLayerErrorBlock errorHandler) {
		String json;
		try {
			json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			if (errorHandler != null)
				errorHandler.invoke(ReportPlusError.createError(e));
			return null;
		} finally {
			if (closeStream)
				closeStream(stream);
		}
		return deserializeFromJson(json, errorHandler);
	}

	public static String serializeToJson(Object json, DataLayerErrorBlock errorHandler) {
		try {
			return NativeJSONUtility.serialize(json);
		} catch (RuntimeException e) {
			if (errorHandler != null)
				errorHandler.invoke(ReportPlusError.createError(e));
			return null;
		}
	}

	/**
	 * The same JSON with the keys of every object in order and no spaces, so that two texts of
	 * equal content are equal. Text that does not parse comes back as it is.
	 */
	public static String toCanonicalJson(String jsonStr) {
		Object json = NativeJSONUtility.parse(jsonStr);
		return json == null ? jsonStr : NativeJSONUtility.serialize(sortKeys(json));
	}

	private static Object sortKeys(Object json) {
		if (json instanceof Map) {
			LinkedHashMap sorted = new LinkedHashMap();
			for (Object entry : new TreeMap((Map)json).entrySet())
				sorted.put(((Map.Entry)entry).getKey(), sortKeys(((Map.Entry)entry).getValue()));
			return sorted;
		}
		if (json instanceof ArrayList) {
			ArrayList list = new ArrayList();
			for (Object item : (ArrayList)json)
				list.add(sortKeys(item));
			return list;
		}
		return json;
	}

	/**
	 * The simple class name, which the JSON and xml forms of the model use as type name.
	 */
	public static String getSerializationClassName(Object o) {
		return o.getClass().getSimpleName();
	}

	// endregion

	// region files and streams

	/**
	 * Reads until length bytes are read or the stream ends; returns the count read (0 at the end).
	 */
	public static int readBuffer(InputStream stream, byte[] buffer, int length) {
		return readBuffer(stream, buffer, 0, length);
	}

	/** The same, into the buffer from offset on. */
	public static int readBuffer(InputStream stream, byte[] buffer, int offset, int length) {
		try {
			int total = 0;
			while (total < length) {
				int read = stream.read(buffer, offset + total, length - total);
				if (read < 0)
					break;
				total += read;
			}
			return total;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void closeStream(Closeable stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
			logger.warn("Failed to close stream: {}", e.getMessage());
		}
	}

	/**
	 * Writes the stream to path and closes it. False after reporting the error.
	 */
	public static boolean saveFile(InputStream stream, String path, DataLayerErrorBlock errorHandler) {
		try (InputStream in = stream; OutputStream out = new FileOutputStream(path)) {
			in.transferTo(out);
			return true;
		} catch (IOException e) {
			errorHandler.invoke(ReportPlusError.createError(e, "Failed to save file " + path + ": " + e.getMessage()));
			return false;
		}
	}

	/**
	 * Writes content to a file of that name in the temporary directory: decoded from base64 when
	 * isBase64 (a rendered report), else as UTF-8. Returns the path, or null after reporting the error.
	 */
	public static String saveTempFile(String fileName, String content, boolean isBase64, DataLayerErrorBlock errorHandler) {
		File file = new File(System.getProperty("java.io.tmpdir"), fileName);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(isBase64 ? java.util.Base64.getMimeDecoder().decode(content) : content.getBytes(StandardCharsets.UTF_8));
			return file.getAbsolutePath();
		} catch (IOException e) {
			errorHandler.invoke(ReportPlusError.createError(e, "Failed to save file " + file + ": " + e.getMessage()));
			return null;
		}
	}

	/**
	 * The stream supports mark and reset, which the CSV parser needs to detect the encoding.
	 */
	public static InputStream openFile(String path, DataLayerErrorBlock errorHandler) {
		try {
			return new ResettableFileInputStream(path);
		} catch (IOException e) {
			errorHandler.invoke(ReportPlusError.createError(e, "Failed to open file " + path + ": " + e.getMessage()));
			return null;
		}
	}

	// endregion

	// region errors, locks, logging

	/**
	 * Throws a DataLayerException with the message when the condition is false.
	 */
	public static void assertTrue(boolean condition, String message) {
		if (!condition)
			throw new DataLayerException(new ReportPlusError(message));
	}

	/**
	 * Runs block; an exception goes to errorHandler and gives false.
	 */
	public static boolean tryCatch(ExecutionBlock block, DataLayerErrorBlock errorHandler) {
		try {
			block.invoke();
			return true;
		} catch (DataLayerException e) {
			errorHandler.invoke(e.getError());
			return false;
		} catch (Exception e) {
			errorHandler.invoke(ReportPlusError.createError(e));
			return false;
		}
	}

	public static void lock(Object lock, DataLayerLockBlock block) {
		synchronized (lock) {
			block.invoke();
		}
	}

	public static void logMessage(String message) {
		logger.info("{}", message);
	}

	public static String getStackTrace(Exception e) {
		if (e == null)
			return null;
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * The message of the exception behind the error, or the error's own text.
	 */
	public static String errorMessageFromNativeError(ReportPlusError error) {
		return messageOf(error.getNativeError(), error.toString());
	}

	public static String errorMessageFromNativeError(CloudError error) {
		return messageOf(error.getNativeError(), error.toString());
	}

	private static String messageOf(Exception e, String fallback) {
		if (e != null && e.getMessage() != null)
			return e.getMessage();
		return e != null ? e.toString() : fallback;
	}

	// endregion

	public static TabularDataService createTabularDataService() {
		return new TabularDataService();
	}

	public static XmlaDataService createXmlaDataService() {
		return new XmlaDataService();
	}
}

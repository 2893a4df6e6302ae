/*
 * Static helpers used by expression function nodes. They build and read UTC calendars, convert
 * calendars to and from a seconds offset from a reference time, and do fiscal period arithmetic
 * with localized labels. They also parse and format dates, create function nodes by reflection
 * from a category and a name, and provide small numeric and random helpers. Each numeric
 * date-field reader first switches the passed calendar to the shared zero-offset zone, so fields
 * are read in UTC and the caller's calendar is left in that zone. The class cache and the Random
 * instance are static and shared by every caller.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.TimeValue;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class NativeExprUtility {
	/**
	 * Caches loaded function classes by fully qualified name. createFunction reads and fills it
	 * only while holding its monitor, because HashMap is not synchronized.
	 */
	private static Map<String,Class<?>> functionClassCache = new HashMap();

	private static TimeZone utcTimeZone = NativeDateUtility.getZeroOffsetTimeZone();
    /**
     * Fallback used when no locale code is given. A code such as "de" becomes a language-only
     * Locale.
     */
    private static Locale defaultLocale = new Locale("en");
	private static Random random = new Random();

	/**
	 * Builds a non-lenient UTC calendar from one-based date parts. A null year returns the current
	 * instant in UTC, and the other null parts default to January, day 1 and midnight. For
	 * example, (2024, 3, 5, null, null, null) gives 5 March 2024 00:00:00.000. Because leniency is
	 * off, a part such as day 31 in April is not rolled over and raises an exception when the
	 * fields are next computed.
	 */
	public static Calendar createDateTime(Number year, Number month, Number day, Number hour, Number minute, Number second)
	{
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeZone(utcTimeZone);
	    calendar.setLenient(false);
	    
	    if (year == null)
	    	return calendar;
	    
	    calendar.set(Calendar.YEAR, year.intValue());
	    // The input month is one-based while Calendar.MONTH is zero-based, so 3 becomes 2 (March),
	    // and 0 or negative values clamp to January.
	    calendar.set(Calendar.MONTH, month == null ? 0 : Math.max(0, month.intValue() - 1));
	    calendar.set(Calendar.DATE, day == null ? 1 : day.intValue());
	    calendar.set(Calendar.HOUR_OF_DAY, hour == null ? 0 : hour.intValue());
	    calendar.set(Calendar.MINUTE, minute == null ? 0 : minute.intValue());
	    calendar.set(Calendar.SECOND, second == null ? 0 : second.intValue());
	    // Clears the milliseconds left over from the current instant that Calendar.getInstance
	    // started with.
	    calendar.set(Calendar.MILLISECOND, 0);
	    return calendar;
	}
	
	/**
	 * Returns the offset in seconds, with a millisecond fraction, between the calendar and the
	 * calendar that NativeDataLayerUtility builds for a zero TimeValue. Earlier instants give
	 * negative values, and getDateFromSecondsSinceReferenceTime performs the reverse step.
	 */
	public static double getSecondsSinceReferenceTime(Calendar calendar)
	{
		Calendar referenceDate = NativeDataLayerUtility.dateTimeFromTime(new TimeValue(0, 0, 0, 0));
		return (calendar.getTimeInMillis() - referenceDate.getTimeInMillis()) / 1000.0;
	}

    public static Calendar getDateFromSecondsSinceReferenceTime(double d) {
        final Calendar referenceDate = NativeDataLayerUtility.dateTimeFromTime(new TimeValue(0, 0, 0, 0));
        // Whole seconds are added first, with the int cast truncating toward zero. With d = 2.5
        // this adds 2 seconds, and the next line adds (int)(0.5 * 1001) = 500 ms. A negative d
        // makes both parts negative.
        referenceDate.add(Calendar.SECOND, (int)d);
        // the fractional part is scaled by 1001 rather than 1000
        referenceDate.add(Calendar.MILLISECOND, (int)((d - (int)d) * 1001.0));
        return referenceDate;
    }
    
    /**
     * The readers below each reset the passed calendar's zone to UTC before reading, so the
     * caller's calendar stays in UTC afterwards.
     */
    public static int getMillisecond(Calendar calendar) {
        calendar.setTimeZone(utcTimeZone);
        return calendar.get(Calendar.MILLISECOND);
    }
    
	public static int getSecond(Calendar calendar){
		calendar.setTimeZone(utcTimeZone);
		return calendar.get(Calendar.SECOND);
	}
	
	public static int getMinute(Calendar calendar){
		calendar.setTimeZone(utcTimeZone);
		return calendar.get(Calendar.MINUTE);
	}
	
	public static int getHour(Calendar calendar) {
		calendar.setTimeZone(utcTimeZone);
		return calendar.get(Calendar.HOUR_OF_DAY);
	}
	
	public static int getDay(Calendar calendar) {
		calendar.setTimeZone(utcTimeZone);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	public static int getMonth(Calendar calendar){
		calendar.setTimeZone(utcTimeZone);
		// Converts Calendar's zero-based month to the range 1..12.
		return calendar.get(Calendar.MONTH) + 1;
	}
	
	public static int getYear(Calendar calendar){
		calendar.setTimeZone(utcTimeZone);
		return calendar.get(Calendar.YEAR);
	}
	
	/**
	 * Calendar quarter from the UTC month: May (5) falls in 4..6 and returns 2.
	 */
	public static int getQuarter(Calendar c) {
        c.setTimeZone(utcTimeZone);
        int month = c.get(Calendar.MONTH) + 1;

        if (month >= 1 && month <= 3)
            return 1;
        else if (month >= 4 && month <= 6)
            return 2;
        else if (month >= 7 && month <= 9)
            return 3;
        else
            return 4;
    }
	
	/**
	 * Returns Calendar's DAY_OF_WEEK constant unchanged: 1 for Sunday through 7 for Saturday.
	 */
	public static int getWeekday(Calendar calendar){
		calendar.setTimeZone(utcTimeZone);
		int weekday = calendar.get(Calendar.DAY_OF_WEEK);
		return weekday;
	}
	
	/**
	 * The week number follows the passed calendar's first-day-of-week and
	 * minimal-days-in-first-week settings.
	 */
	public static int getWeeknum(Calendar calendar) {
		calendar.setTimeZone(utcTimeZone);
		int weeknum = calendar.get(Calendar.WEEK_OF_YEAR);
		return weeknum;
	}
	
	/**
	 * A fiscal year that starts in month fmonth takes the next calendar year's number. With fmonth
	 * 7, July 2023 gives 2024 and June 2023 gives 2023; with fmonth 1 it is the calendar year.
	 */
	public static int getFiscalYear(Calendar calendar, int fmonth)
	{
		calendar.setTimeZone(utcTimeZone);
		int currentDateMonth = calendar.get(Calendar.MONTH) + 1;
		
		return fmonth > 1 && currentDateMonth >= fmonth ? calendar.get(Calendar.YEAR) + 1 : calendar.get(Calendar.YEAR);
	}
	
	/**
	 * Counts three-month blocks from the fiscal start month and wraps earlier months around the
	 * year end. With fmonth 7, October gives (10 - 7) / 3 + 1 = 2 and March gives (12 + 3 - 7) / 3
	 * + 1 = 3.
	 */
	public static int getFiscalQuarter(Calendar calendar, int fmonth)
	{
		calendar.setTimeZone(utcTimeZone);
		int currentDateMonth = calendar.get(Calendar.MONTH) + 1;
		return currentDateMonth >= fmonth ? ((currentDateMonth - fmonth) / 3 + 1) : ((12 + currentDateMonth - fmonth) / 3 + 1);
	}
	
	/**
	 * Uses the same scheme with six-month blocks. With fmonth 7, September gives (9 - 7) / 6 + 1 =
	 * 1 and March gives (12 + 3 - 7) / 6 + 1 = 2.
	 */
	public static int getFiscalSemester(Calendar calendar, int fmonth)
	{
		calendar.setTimeZone(utcTimeZone);
		int currentDateMonth = calendar.get(Calendar.MONTH) + 1;
		return currentDateMonth >= fmonth ? ((currentDateMonth - fmonth) / 6 + 1) : ((12 + currentDateMonth - fmonth) / 6 + 1);
	}

	public static String formatFiscalYearResult(int fyear)
	{
		MessageFormat mf = new MessageFormat(NativeDataLayerLocalizeUtil.localize("FYExpression"));
	    // The arguments are passed as strings so MessageFormat applies no number grouping, which
	    // would turn 2024 into "2,024" in English.
	    Object[] arguments = { Integer.toString(fyear) };
	    return mf.format(arguments);
	}

	/**
	 * Placeholder 0 of the localized pattern receives the fiscal year and placeholder 1 the
	 * semester. formatFiscalQuarterResult fills its pattern the same way with the quarter.
	 */
	public static String formatFiscalSemesterResult(int fyear, int semester)
	{
	    MessageFormat mf = new MessageFormat(NativeDataLayerLocalizeUtil.localize("FYSemesterExpression"));
	    Object[] arguments = { Integer.toString(fyear), Integer.toString(semester) };
	    return mf.format(arguments);
	}

	public static String formatFiscalQuarterResult(int fyear, int quarter)
	{
		MessageFormat mf = new MessageFormat(NativeDataLayerLocalizeUtil.localize("FYQuarterExpression"));
		Object[] arguments = { Integer.toString(fyear), Integer.toString(quarter) };
		return mf.format(arguments);
	}
	
	/**
	 * Formats the instant in UTC with a SimpleDateFormat pattern. The locale code selects
	 * language-dependent text such as month and day names.
	 */
	public static String formatDate(Calendar calendar, String format, String locale)
    {
        Locale l = locale != null ? new Locale(locale) : defaultLocale;
        SimpleDateFormat sdf = new SimpleDateFormat(format, l);
        sdf.setTimeZone(utcTimeZone);
        return sdf.format(calendar.getTime());
    }

    /**
     * Returns the full month name in the given language, or in English when locale is null.
     */
    public static String getMonthname(Calendar calendar, String locale)
    {
        Locale l = locale != null ? new Locale(locale) : defaultLocale;
        return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, l);
    }

    public static String getMonthshortname(Calendar calendar, String locale)
    {
        Locale l = locale != null ? new Locale(locale) : defaultLocale;
        return calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, l);
    }

    /**
     * Parses text into a non-lenient UTC calendar and returns null when the text does not match.
     * Without a format, SimpleDateFormat's default pattern for the default locale is used, so the
     * accepted input then depends on the platform locale.
     */
    public static Calendar parseStringDate(String text, String format, String locale)
    {
        Locale l = locale != null ? new Locale(locale) : defaultLocale;
        SimpleDateFormat formatter = format != null ? new SimpleDateFormat(format, l) :
        	new SimpleDateFormat();
        
        // Non-lenient parsing rejects values such as month 13 instead of rolling them into the
        // next year.
        formatter.setLenient(false);
        formatter.setTimeZone(utcTimeZone);

        Date parsedDate;
    	try
    	{
    		parsedDate = formatter.parse(text);
    	}
    	catch (ParseException e)
    	{
    		parsedDate = null;
    	}
    	
        if (parsedDate != null)
        {
        	Calendar calendar = Calendar.getInstance();
        	calendar.setLenient(false);
        	calendar.setTimeZone(utcTimeZone);
        	calendar.setTime(parsedDate);
        	
        	return calendar;
        }

        return null;
    }
    
    /**
     * Uppercases the first character and lowercases the rest, so "countIF" becomes "Countif".
     * Strings shorter than two characters are just uppercased, so an empty string returns empty.
     */
    public static String toUpperFirst(String s) {
		if (s.length() < 2)
			return s.toUpperCase();
		else
			return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
	}
	
	/**
	 * Instantiates a function node by naming convention: category "aggregation" with name "sum"
	 * loads ExprFunctionNodeSum from the aggregation subpackage of this package. The class is
	 * looked up once and cached, but each call creates a new instance through its no-argument
	 * constructor. Any failure, including a missing class or a class that is not an
	 * ExprFunctionNode, is rethrown wrapped in a RuntimeException.
	 */
	public static ExprFunctionNode createFunction(String categoryName, String name) {
		String className = NativeExprUtility.class.getPackage().getName() + "." + categoryName + ".ExprFunctionNode" + toUpperFirst(name);
		try	{
			Class clazz;
			synchronized (functionClassCache) {
				clazz = functionClassCache.get(className);
				if (clazz == null) {
					clazz = Class.forName(className);
					functionClassCache.put(className, clazz);
				}
			}
			return (ExprFunctionNode)clazz.newInstance();
		} catch (Exception exc) {
			throw new RuntimeException(exc);
		}
	}

	/**
	 * True for number values and numeric strings whose double value is zero or more. "-3",
	 * non-numeric strings and other types return false.
	 */
	public static boolean isNonNegativeNumber(Object value) {
		return (NativeDataLayerUtility.isNumber(value) || value instanceof String && NativeStringUtility.isNumeric((String)value))
			?
			NativeDataLayerUtility.toDouble(value) >= 0
			:
			false;
	}

	/**
	 * Change of base: getLog(8, 2) = log 8 / log 2 = 3.
	 */
	public static double getLog(double number, double logBase) {
		return Math.log(number) / Math.log(logBase);
	}
	
	/**
	 * The int cast truncates toward zero, so -2.7 gives -2.0. Magnitudes beyond the int range
	 * clamp to Integer.MIN_VALUE or Integer.MAX_VALUE.
	 */
	public static double getTrunc(double number) {
		return (int)number;
	}
	
	/**
	 * Returns a uniform value in [0, 1) from the shared Random.
	 */
	public static double getRandom() {
		return random.nextDouble();
	}
	
	/**
	 * Swaps reversed bounds, so (10, 2) behaves like (2, 10) and returns 2 + r * 8 with r in [0,
	 * 1).
	 */
	public static double getRandomBetween(double bottom, double top)
    {
		if (bottom > top)
        {
        	double s = bottom;
        	bottom = top;
        	top = s;
        }
		
        return random.nextDouble() * (top - bottom) + bottom;
    }

}

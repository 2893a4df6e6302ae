/*
 * Static helpers for the data layer. They cover provider capabilities and account ids, date-period
 * boundaries, the current date and time in the user's time zone, copies between raw and typed
 * lists, floor division, and typed value comparison. getToday and getNow both ask
 * getNowByUserTimeZone first. A null from it means "no user zone applies", and they then fall back
 * to the context's UTC clock. compareObjects picks one of three private comparers by data type,
 * and each comparer sorts values of an unexpected type or null ahead of well-typed values.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.QuickBooksOAuthProvider;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.RequestContext;

import java.util.ArrayList;
import java.util.Calendar;

public class DataLayerUtility
{
	
	/**
	 * An SDK-embedded host never gets public links, whatever the provider. Otherwise only the
	 * OneDrive, Dropbox and Google Drive keys qualify, and a null key yields false.
	 */
	public static boolean hasPublicLinkSupport(String providerKey, boolean isSdkEmbedded)
	{
		if(isSdkEmbedded)
		{
			return false;
		}
		
		if(providerKey == null)
		{
			return false;
		}
	
		return ProviderKeys.oneDriveProviderKey.equals(providerKey) || 
				ProviderKeys.dropboxProviderKey.equals(providerKey) ||
				ProviderKeys.googleDriveProviderKey.equals(providerKey);
	
	}

	/**
	 * Each provider family keeps its account id in a different place: the user-info email, a named
	 * key in the token or user info, the additional identifier, or a QuickBooks-parsed value from
	 * the token JSON. Providers not listed, and a null token state, yield null.
	 */
	public static String getAccountIdForProviderTokenState(CloudProviderType cpt, TokenState tokenState)
	{
		if(tokenState == null)
			return null;

		if (cpt == CloudProviderType.GOOGLE || 
			cpt == CloudProviderType.GOOGLE_PROVIDER || 
			cpt == CloudProviderType.BIG_QUERY ||
			cpt == CloudProviderType.SALES_FORCE || 
			cpt == CloudProviderType.GOOGLE_ADS)
		{
			// Only this branch guards against missing user info; it returns null instead of
			// reading the email.
			return tokenState.getUserInfo() == null ? null : tokenState.getUserInfo().getEmail();
		}
		
		if (cpt == CloudProviderType.DROPBOX)
		{
			return tokenState.getToken().resolveStringForKey("account_id");
		}
		
		if (cpt == CloudProviderType.BOX)
		{
			return tokenState.getUserInfo().resolveStringForKey("login");
		}
		
		if (cpt == CloudProviderType.MICROSOFT || 
			cpt == CloudProviderType.MICROSOFT_PROVIDER ||
			cpt == CloudProviderType.AZURE_ANALYSIS_SERVICES)
		{
			return tokenState.getAdditionalIdentifier();
		}
		
		if (cpt == CloudProviderType.SHARE_POINT)
		{
			return tokenState.getToken().resolveStringForKey("resource");
		}
		
		if (cpt == CloudProviderType.DATA_DOT_WORLD)
		{
			return tokenState.getAdditionalIdentifier();
		}
		
		if (cpt == CloudProviderType.HUB_SPOT)
		{
			return tokenState.getAdditionalIdentifier();
		}
		
		if (cpt == CloudProviderType.QUICK_BOOKS)
		{
			return QuickBooksOAuthProvider.accountId(tokenState.getJSON().convertToString());
		}
			
		return null;
	}

	/**
	 * tmp is the first day of dt's month at dt's hour and minute, with seconds dropped. The
	 * arithmetic treats month as 1..12. Each period case adds enough months to reach the first day
	 * of the next period, then steps back one day.
	 */
	public static Calendar lastDateForPeriod(Calendar dt, DashboardDateAggregationType aggregationType)
	{
		int year = NativeDataLayerUtility.getYear(dt);
		int month = NativeDataLayerUtility.getMonth(dt);
		int hour = NativeDataLayerUtility.getHour(dt);
		int minute = NativeDataLayerUtility.getMinute(dt);
		Calendar tmp = NativeDateUtility.createUtcDateForMonth(month, 1 /*day*/, year, hour, minute);
		
		switch (aggregationType)
		{
			// Periods of a day or finer already end on dt's own date, so dt is returned unchanged.
			case MINUTE:
			case HOUR:
			case DAY:
				return dt;
			
			case MONTH:
				tmp = NativeDateUtility.addToUTCDate(tmp, 0, 1, 0, 0, 0, 0);
				return NativeDateUtility.addToUTCDate(tmp, 0, 0, -1, 0, 0, 0);
			
			case QUARTER:
			{
				// For month 5, quarter = 4/3+1 = 2 and remaining = 7-5 = 2. The first of July
				// minus one day gives June 30.
				int quarter = (month - 1) / 3 + 1;
				int quarterRemainingMonths = (quarter * 3 + 1) - month;

				tmp = NativeDateUtility.addToUTCDate(tmp, 0, quarterRemainingMonths, 0, 0, 0, 0);
				return NativeDateUtility.addToUTCDate(tmp, 0, 0, -1, 0, 0, 0);
			}
			
			case SEMESTER:
			{
				// For month 8, semester = 7/6+1 = 2 and remaining = 13-8 = 5. This lands on
				// January 1 of the next year, and one day back gives December 31.
				int semester = (month - 1) / 6 + 1;
				int semesterRemainingMonths = (semester * 6 + 1) - month;

				tmp = NativeDateUtility.addToUTCDate(tmp, 0, semesterRemainingMonths, 0, 0, 0, 0);
				return NativeDateUtility.addToUTCDate(tmp, 0, 0, -1, 0, 0, 0);
			}
			
			case YEAR:
			{
				// For month 3, adding 10 months reaches January 1 of the next year, so stepping
				// back one day gives December 31.
				int yearRemainingMonths = 13 - month;
				tmp = NativeDateUtility.addToUTCDate(tmp, 0, yearRemainingMonths, 0, 0, 0, 0);
				return NativeDateUtility.addToUTCDate(tmp, 0, 0, -1, 0, 0, 0);
			}
			
			default:
				return dt;
		}
	}

	/**
	 * When a user zone applies, the result is rebuilt at 00:00 from the zoned year, month and day.
	 * The date is the user's local date, but it is expressed through createUtcDateForMonth.
	 */
	public static Calendar getToday(IDataLayerContext dataLayerContext, RequestContext requestContext)
	{
		Calendar dateTimeTZAppliedN = getNowByUserTimeZone(dataLayerContext, requestContext);
		if (NativeNullableUtility.isNullDateTime(dateTimeTZAppliedN))
		{
			return dataLayerContext.getDateTime().getUtcToday();
		}
		
		Calendar dateTimeTZApplied = NativeNullableUtility.unwrapDateTime(dateTimeTZAppliedN);
		return NativeDateUtility.createUtcDateForMonth(
			NativeDataLayerUtility.getMonth(dateTimeTZApplied),
			NativeDataLayerUtility.getDay(dateTimeTZApplied),
			NativeDataLayerUtility.getYear(dateTimeTZApplied), 0, 0);
	}

	/**
	 * Same fallback as getToday, but the zoned time of day is kept.
	 */
	public static Calendar getNow(IDataLayerContext dataLayerContext, RequestContext requestContext)
	{
		Calendar dateTimeTZAppliedN = getNowByUserTimeZone(dataLayerContext, requestContext);
		if (NativeNullableUtility.isNullDateTime(dateTimeTZAppliedN))
		{
			return dataLayerContext.getDateTime().getUtcNow();
		}
		
		return NativeNullableUtility.unwrapDateTime(dateTimeTZAppliedN);
	}
	
	/**
	 * Returns null in three cases: the named-range time-zone setting is off, no request context is
	 * given (this one is logged), or the request carries no user time zone.
	 */
	private static Calendar getNowByUserTimeZone(IDataLayerContext dataLayerContext, RequestContext requestContext)
	{
		if (!dataLayerContext.getSettings().getGeneral().getUseTimeZoneFromUserForNamedRanges())
		{
			return null;
		}
		
		if (requestContext == null)
		{
			LoggerFactory.getInstance().getLogger().error("The requestContext is unknown. Falling back to UTC 'Today'/'Now'");
			return null;
		}
		
		String userTimeZone = requestContext.getUserTimeZone();
		if (userTimeZone == null)
		{
			return null;
		}
		
		Calendar ret = dataLayerContext.getDateTime().getUtcNow();
		return NativeDataLayerUtility.applyTimeZone(ret, userTimeZone);
	}

	@SuppressWarnings("rawtypes")
	public static ArrayList createNativeList(ArrayList other)
	{
		ArrayList ret = new ArrayList();
		for (int i = 0; i < other.size(); i++) {
			ret.add(other.get(i));
		}
		return ret;
	}
	
	/**
	 * Casts every element, so a non-String element raises ClassCastException.
	 */
	public static ArrayList<String> convertNativeStringListFromCPList(ArrayList list)
	{
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			result.add((String)list.get(i));
		}
		return result;
	}
	
	public static ArrayList convertCPListFromNativeStringList(ArrayList<String> list)
	{
		ArrayList result = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			result.add(list.get(i));
		}
		return result;
	}
	
	/**
	 * Java division truncates toward zero, so when the remainder is nonzero and its sign differs
	 * from the divisor's, the quotient is lowered by one. For -7/2, the quotient is -3 and the
	 * remainder -1 (negative against a positive divisor), giving -4. For 7/-2, it is -3 and 1,
	 * also giving -4. A zero divisor throws ArithmeticException.
	 */
	public static long integerDivisionRoundingTowardsNegInf(long dividend, long divisor)
	{
        long quotient = dividend / divisor; // Integer division in Java+CP: round down (toward 0)
        long remainder = dividend % divisor; // Same rounding as above
        if (remainder != 0 && ((remainder < 0) != (divisor < 0)))
        {
            --quotient;
        }
        return quotient;
	}

	/**
	 * Matching uses each element's equals, so it is case-sensitive.
	 */
	public static boolean contains(ArrayList<String> stringList, String value)
	{
	    for (int i = 0; i < stringList.size(); i++) {
	    	if (stringList.get(i).equals(value)) 
	    	{
	    		return true;
	    	}
	    }
	    
	    return false;
	}

	public static DashboardDateRuleType unwrapDateRule(Object rule)
	{
		DashboardDateRuleType retVal = DashboardDateRuleType.__DEFAULT;
		retVal = (DashboardDateRuleType)NativeNullableUtility.unwrapNull(rule);
		return retVal;
	}
	
	public static DashboardFilterEnumType unwrapFilterType(Object type)
	{
		DashboardFilterEnumType retVal = DashboardFilterEnumType.__DEFAULT;
		retVal = (DashboardFilterEnumType)NativeNullableUtility.unwrapNull(type);
		return retVal;
	}
	
	public static int compareCacheDates(Calendar d1, Calendar d2)
	{
		return NativeDataLayerUtility.compareDates(d1, d2);
	}
	
	/**
	 * A day-of-week value of 1 counts as Monday (0 days back), and 0 maps to 6 days back. For
	 * example, 3 steps back 2 days. Only days are subtracted, so the time of day is kept.
	 */
	public static Calendar truncateToWeek(Calendar dt)
	{
		int daysSinceMonday = NativeDateUtility.getDayOfWeek(dt) - 1;
		if (daysSinceMonday < 0) {
			daysSinceMonday = 6;
		}
		return NativeDateUtility.addToUTCDate(dt, 0, 0, -daysSinceMonday, 0, 0, 0);
	}

	/**
	 * DATE, DATE_TIME and TIME compare as Calendars, and NUMBER as Doubles. Every other type
	 * compares as strings, ignoring case.
	 */
	public static int compareObjects(Object a, Object b, DashboardDataType type)
	{
		switch (type)
		{
			case DATE:
			case DATE_TIME:
			case TIME:
				return compareDates(a, b);

			case NUMBER:
				return compareNumbers(a, b);

			default:
				return compareStrings(a, b);
		}
	}
	
	private static int compareDates(Object a, Object b)
	{
		if (a == null && b == null) {
			return 0;
		}
		
		// A null or non-Calendar a sorts first, even when b is also invalid. Only two nulls
		// compare equal.
		if (!(a instanceof Calendar)) {
			return -1;
		}
		
		if (!(b instanceof Calendar)) {
			return 1;
		}
		
		return NativeDataLayerUtility.compareDates((Calendar)a, (Calendar)b);
	}
	
	private static int compareNumbers(Object a, Object b)
	{
		if (a == null && b == null) {
			return 0;
		}
		
		// Only Double counts as a number here; Integer or Long values take the "invalid" path.
		if (!(a instanceof Double)) {
			return -1;
		}
		
		if (!(b instanceof Double)) {
			return 1;
		}
		
		return Double.compare(((Double)a).doubleValue(), ((Double)b).doubleValue());
	}
	
	private static int compareStrings(Object a, Object b)
	{
		if (a == null && b == null) {
			return 0;
		}
		
		if (!(a instanceof String)) {
			return -1;
		}
		
		if (!(b instanceof String)) {
			return 1;
		}
		
		// Both sides are lower-cased invariantly before compareTo, so "abc" and "ABC" compare
		// equal.
		return StringHelper.toLowerCaseInvariant((String)a).
			compareTo(StringHelper.toLowerCaseInvariant((String)b));
	}
}

package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.Calendar;
import java.util.HashMap;

/// This class represents a rule for a fixed or dynamic date range, relative to either the end of a specific period of time or a specific date.
public class DateRule implements IDashboardModelObject
{
	/**
	 * Evaluates the rule against nowDate and returns [start, end), where end is the day after the
	 * last included day; only ALL returns start == end == nowDate. fiscalYearStartMonth must be
	 * 0..12, anything else throws.
	 */
	DateRange evaluateDateRange(Calendar nowDate, int fiscalYearStartMonth)
	{
		if (fiscalYearStartMonth < 0 || fiscalYearStartMonth > 12)
			throw new RuntimeException("Invalid value for fiscalYearStartMonth (" +
				Integer.toString(fiscalYearStartMonth) + ").");
		
		// fiscalYearStartMonth is 1-based; a value of 0 is treated as January.
		if (fiscalYearStartMonth == 0)
			fiscalYearStartMonth = 1;
		
		// Determine what nowDate means when IncludeToday is false.
		if (!NativeNullableUtility.isNullBool(getIncludeToday()) && !NativeNullableUtility.unwrapBool(getIncludeToday()))
			nowDate = NativeDateUtility.addToDate(nowDate, 0, 0, -1, 0, 0);

		// The start of the date range.
		Calendar start = nowDate;
		// The end of the date range.
		Calendar end = nowDate;

		switch (getRelation())
		{
		case ALL:
			start = nowDate;
			break;
		case LAST:
			// LAST 1 WEEK on Wed the 10th: start 3rd, shifted to 4th, end 11th, so 4..10 is seven
			// days. MONTH, QUARTER, SEMESTER and YEAR keep the shifted date, so LAST 1 MONTH on 10
			// Mar starts 10 Feb.
			start = addTime(nowDate, getPeriod(), -getCount());

			// Day and week ranges start one day after the shifted date.
			if (getPeriod() == PeriodType.DAY || getPeriod() == PeriodType.WEEK)
				start = addDays(start, 1);
			break;
		case PREVIOUS:
			{
				// Goes back count periods and snaps to that period's first day. PREVIOUS 12 MONTH
				// on 15 May 2024 starts 1 May 2023 and, with the end below, covers through 30 Apr
				// 2024.
				Calendar auxDate = addTime(nowDate, getPeriod(), -getCount());
				start = firstDayOf(getPeriod(), auxDate, fiscalYearStartMonth);
			}
			break;
		case TO_DATE:
		case THIS:
			start = firstDayOf(getPeriod(), nowDate, fiscalYearStartMonth);
			break;
		case NEXT:
			// NEXT starts at the period after the current one, not at nowDate.
			start = firstDayOfNext(getPeriod(), nowDate, fiscalYearStartMonth);
			break;
		}
		
		switch (getRelation())
		{
		case ALL:
			end = nowDate;
			break;
		case LAST:
		case TO_DATE:
			end = nowDate;
			break;
		case PREVIOUS:
			{
				// PREVIOUS always ends with the period just before the current one, whatever count
				// is.
				Calendar auxDate1 = addTime(nowDate, getPeriod(), -1);
				end = lastDayOf(getPeriod(), auxDate1, fiscalYearStartMonth);
			}
			break;
		case THIS:
			end = lastDayOf(getPeriod(), nowDate, fiscalYearStartMonth);
			break;
		case NEXT:
			{
				// NEXT ends with the period count steps ahead, so NEXT 2 MONTH in May covers June
				// and July.
				Calendar auxDate2 = addTime(nowDate, getPeriod(), getCount());
				end = lastDayOf(getPeriod(), auxDate2, fiscalYearStartMonth);
			}
			break;
		}
		
		// Include the whole last day of the date range.
		// Except case ALL.
		if (getRelation() != PeriodRelation.ALL)
		{
			if (!NativeNullableUtility.isNullDateTime(end))
			{
				Calendar auxEnd = NativeNullableUtility.unwrapDateTime(end);
				end = addDays(auxEnd, 1);
			}
		}

		return new DateRange(start, end);
	}

	/**
	 * Shifts start by count periods; QUARTER and SEMESTER are 3 and 6 months. Any other PeriodType
	 * throws.
	 */
	static Calendar addTime(Calendar start, PeriodType period, int count)
	{
		Calendar retVal = start;

		switch (period)
		{
		case DAY:
			retVal = addDays(start, count);
			break;
		case WEEK:
			retVal = addDays(start, 7 * count);
			break;
		case QUARTER:
			retVal = addMonths(start, count * 3);
			break;
		case MONTH:
			retVal = addMonths(start, count);
			break;
		case SEMESTER:
			retVal = addMonths(start, count * 6);
			break;
		case YEAR:
			retVal = addYears(start, count);
			break;
		default:
			throw new RuntimeException("Unhandled PeriodType.");
		}

		return retVal;
	}
	
	static Calendar firstDayOfNext(PeriodType period, Calendar nowDate, int fiscalYearStartMonth)
	{
		Calendar auxDate = addTime(nowDate, period, 1);
		return firstDayOf(period, auxDate, fiscalYearStartMonth);
	}

	/**
	 * Returns the first day of the period containing start. QUARTER, SEMESTER and YEAR are aligned
	 * to the fiscal year, so fiscalYearStartMonth must already be 1..12.
	 */
	static Calendar firstDayOf(PeriodType period, Calendar start, int fiscalYearStartMonth)
	{
		Calendar retVal;

		switch (period)
		{
		case DAY:
			retVal = start;
			break;
		case WEEK:
				// dayOfWeek is 1 for Monday, so weeks start on Monday: a Wednesday (3) goes back 2
				// days.
				retVal = addDays(start, -(dayOfWeek(start) - 1));
			break;
		case QUARTER:
		case SEMESTER:
		{
			// Get the fiscal year of the given date.
			int periodMonths = period == PeriodType.QUARTER ? 3 : 6;
			int month = NativeDataLayerUtility.getMonth(start);
			int year = NativeDataLayerUtility.getYear(start);
			int fiscalYear = year;
			if (month < fiscalYearStartMonth)
				fiscalYear--;
			// Get the number of months between the start of the fiscal year and the
			// given month/year.
			int offsetMonths = month - fiscalYearStartMonth + (year - fiscalYear) * 12;
			// Get the corresponding quarter within the fiscal year.
			int quarterIndex = offsetMonths / periodMonths;
			// The quarter's start month (overflow is possible).
			int zeroBasedMonth = fiscalYearStartMonth + quarterIndex * periodMonths - 1;
			// zeroBasedMonth can reach 20 (start month 12, last quarter), so months past December
			// roll into the following year.
			int finalYear = fiscalYear + zeroBasedMonth / 12;
			int finalMonth = zeroBasedMonth % 12 + 1;
			retVal = NativeDateUtility.createUtcDateForMonth(finalMonth, 1, finalYear, 0, 0);
		}
			break;
		case MONTH:
		{
			int month = NativeDataLayerUtility.getMonth(start);
			int year = NativeDataLayerUtility.getYear(start);
			retVal = NativeDateUtility.createUtcDateForMonth(month, 1, year, 0, 0);
		}
			break;
		case YEAR:
		{
			int year = NativeDataLayerUtility.getYear(start);
			int month = NativeDataLayerUtility.getMonth(start);
			// A date before the fiscal start month belongs to the fiscal year that began last
			// calendar year: fiscal start 7, March 2024 gives 1 Jul 2023.
			if (month < fiscalYearStartMonth)
				year--;
			retVal = NativeDateUtility.createUtcDateForMonth(fiscalYearStartMonth, 1, year, 0, 0);
		}
			break;
		default:
			throw new RuntimeException("Unhandled PeriodType.");
		}

		return retVal;
	}

	/**
	 * Relies on firstDayOf for the next period, so the fiscal alignment rules are the same. The
	 * result is one day before that start.
	 */
	static Calendar lastDayOf(PeriodType period, Calendar start, int fiscalYearStartMonth)
	{
		// Get the first day of the next period of the same type.
		Calendar auxDate = addTime(start, period, 1);
		Calendar nextPeriodStart = firstDayOf(period, auxDate, fiscalYearStartMonth);
		// Now subtract one day to get the last day of the given period.
		return addDays(nextPeriodStart, -1);
	}

	/**
	 * month is 1..12. Takes the first of the following month and steps back one day: 2024, 2 gives
	 * 1 Mar minus one day, so 29.
	 */
	public static int daysInMonth(int year, int month)
	{
		int auxMonth;
		int auxYear;
		if (month < 12)
		{
			auxMonth = month + 1;
			auxYear = year;
		}
		else
		{
			auxMonth = 1;
			auxYear = year + 1;
		}
		Calendar auxDate = NativeDateUtility.createUtcDateForMonth(auxMonth, 1, auxYear, 0, 0);
		auxDate = NativeDateUtility.addToUTCDate(auxDate, 0, 0, -1, 0, 0, 0);
		return NativeDataLayerUtility.getDay(auxDate);
	}

	/**
	 * Zeller's congruence, where January and February count as months 13 and 14 of the previous
	 * year.
	 */
	public static int dayOfWeek(Calendar date)
	{
		int year = NativeDataLayerUtility.getYear(date);
		int month = NativeDataLayerUtility.getMonth(date);
		int day = NativeDataLayerUtility.getDay(date);
		int dayOfWeek;

		if (month < 3) 
		{
			month += 12;
			year--;
		}

		int k = year % 100;
		int j = year / 100;
		dayOfWeek = (day + 13*(month + 1)/5 + k + k/4 + j/4 - 2*j) % 7;
		// Java's % keeps the sign, and the -2*j term can make the sum negative.
		if (dayOfWeek < 0)
			dayOfWeek += 7;

		// Zeller yields 0 for Saturday. Here 0 becomes 6, 1 (Sunday) becomes 7 and 2 (Monday)
		// becomes 1.
		dayOfWeek = (dayOfWeek + 5) % 7 + 1; // 1-Monday, 2-Tuesday, ..., 7-Sunday.

		return dayOfWeek;
	}
	
	private PeriodRelation _relation = PeriodRelation.__DEFAULT;
	private PeriodRelation setRelation(PeriodRelation value) { this._relation = value; return value; }
	
	/**The relation to describe how to get this date range this rule evaluates from the current date.*/
	public PeriodRelation getRelation() { return this._relation; }
	
	private PeriodType _period = PeriodType.__DEFAULT;
	private PeriodType setPeriod(PeriodType value) { this._period = value; return value; }
	
	/**The period to describe how to get this date range this rule evaluates from the current date.*/
	public PeriodType getPeriod() { return this._period; }
	
	private int _count;
	private int setCount(int value) { this._count = value; return value; }
	
	/**The period number to describe how to get this date range this rule evaluates from the current date.*/
	public int getCount() { return this._count; }
	
	private Boolean _includeToday;
	private Boolean setIncludeToday(Boolean value) { this._includeToday = value; return value; }
	
	/**
	 * Gets whether the current day should be included.
	 * <p>When false, the range is evaluated as of the previous day.</p>
	 * <p>The constructors only accept a value when Relation is Last or ToDate.</p>
	 */
	public Boolean getIncludeToday() { return this._includeToday; }
	
	public DateRange getRange(Calendar nowDate)
	{
		// Uses January as the fiscal year start.
		return evaluateDateRange(nowDate, 1);
	}
		
	public DateRange getRange(Calendar nowDate, int fiscalYearStartMonth)
	{
		return evaluateDateRange(nowDate, fiscalYearStartMonth);
	}

	/** Creates an instance of the DateRule with default values. Default relation is All.*/
	public DateRule()
	{
		setRelation(PeriodRelation.ALL);
	}

	/** Creates a copy of the given DateRule.*/
	public DateRule(DateRule other)
	{
		setRelation(other.getRelation());
		setPeriod(other.getPeriod());
		setCount(other.getCount());
		setIncludeToday(other.getIncludeToday());
	}
	
	/**
	 * Reads fields directly without the checks in initialize, so any combination stored in JSON is
	 * accepted.
	 */
	public DateRule(HashMap json)
	{
		setRelation(DashboardEnumDeserialization.readPeriodRelation(
				JsonUtility.loadObject(json, "Relation").toString()
				));
		setPeriod(DashboardEnumDeserialization.readPeriodType(
				JsonUtility.loadObject(json, "Period").toString()
				));
		setCount(JsonUtility.loadInt(json, "Count"));
		setIncludeToday(JsonUtility.loadOptionalBool(json, "IncludeToday"));
	}

	/**
	 * Class constructor.
	 * <p>periodCount will default to 1.</p>
	 * <p>IncludeToday will default to null.</p>
	 */
	public DateRule(PeriodRelation relation, PeriodType period)
	{
		this(relation, 1, period);
	}

	/**
	 * Class constructor.
	 * <p>IncludeToday will default to null.</p>
	 */
	public DateRule(PeriodRelation relation, int periodCount, PeriodType period)
	{
		initialize(relation, periodCount, period, null);
	}

	/**
	 * Class constructor.
	 * <p>IncludeToday can only be specified when Relation is Last or ToDate.</p>
	 */
	private DateRule(PeriodRelation relation, int periodCount, PeriodType period, Boolean includeToday)
	{
		initialize(relation, periodCount, period, includeToday);
	}

	/**
	 * Negative counts are rejected. TO_DATE and THIS accept only 1, and a non-null includeToday is
	 * allowed only for LAST and TO_DATE.
	 */
	void initialize(PeriodRelation relation, int periodCount, PeriodType period, Boolean includeToday)
	{
		if (periodCount < 0)
			throw new RuntimeException("periodCount must be > 0.");

		if (periodCount != 1 && 
			(relation ==PeriodRelation.TO_DATE || relation == PeriodRelation.THIS))
		{
			throw new RuntimeException("periodCount cannot be specified when Relation = ToDate or This.");
		}

		if (!NativeNullableUtility.isNullBool(includeToday) && 
			relation!=PeriodRelation.LAST &&
			relation!=PeriodRelation.TO_DATE)
		{
			throw new RuntimeException("IncludeToday can only be specified when Relation = Last or ToDate.");
		}

		setRelation(relation);
		setPeriod(period);
		setCount(periodCount);
		setIncludeToday(includeToday);
	}
	
	@Override
	public Object clone()
	{
		return new DateRule(this);
	}
	
	/** Serializes the object to JSON */
	@Override
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveObject(json, "Relation", DashboardEnumSerialization.writePeriodRelation(getRelation()));
		JsonUtility.saveInt(json, "Count", getCount());
		JsonUtility.saveObject(json, "Period", DashboardEnumSerialization.writePeriodType(getPeriod()));
		JsonUtility.saveOptionalBool(json, "IncludeToday", getIncludeToday());

		return json;
	}

	public boolean isEqual(DateRule other)
	{
		if (NativeNullableUtility.isNull(other))
			return false;

		if (getRelation() != other.getRelation())
			return false;
		// For ALL, period, count and includeToday are ignored, since evaluation does not use them.
		if (getRelation() != PeriodRelation.ALL)
		{
			if (getPeriod() != other.getPeriod() ||
				getCount() != other.getCount() ||
				getIncludeToday() != other.getIncludeToday())
				return false;
		}

		return true;
	}

	/**
	 * Legacy rules convert with IncludeToday set to true.
	 */
	public static DateRule fromLegacyRule(DashboardDateRuleType oldRule)
	{
		return fromLegacyRule(oldRule, true);
	}

	/**
	 * Gets a date rule object from the provided legacy date rule.
	 * @param oldRule The legacy date rule to get a date rule from.
	 * @param includeToday The value IncludeToday is set to on the returned rule.
	 * @return The matching date rule, or null if there is none.
	 */
	public static DateRule fromLegacyRule(DashboardDateRuleType oldRule, boolean includeToday)
	{
		DateRule retVal = null;

		switch (oldRule)
		{
		case ALL_TIME:
		case NONE:
			retVal = new DateRule();
			break;
		case TODAY:
			retVal = new DateRule(PeriodRelation.THIS, PeriodType.DAY);
			break;
		case YESTERDAY:
			retVal = new DateRule(PeriodRelation.PREVIOUS, PeriodType.DAY);
			break;
		case LAST_WEEK:
			retVal = new DateRule(PeriodRelation.LAST, PeriodType.WEEK);
			break;
		case LAST_MONTH:
			retVal = new DateRule(PeriodRelation.LAST, PeriodType.MONTH);
			break;
		case LAST_YEAR:
			retVal = new DateRule(PeriodRelation.LAST, PeriodType.YEAR);
			break;
		case THIS_MONTH:
			retVal = new DateRule(PeriodRelation.THIS, PeriodType.MONTH);
			break;
		case NEXT_MONTH:
			retVal = new DateRule(PeriodRelation.NEXT, PeriodType.MONTH);
			break;
		case PREVIOUS_MONTH:
			retVal = new DateRule(PeriodRelation.PREVIOUS, PeriodType.MONTH);
			break;
		case MONTH_TO_DATE:
			retVal = new DateRule(PeriodRelation.TO_DATE, PeriodType.MONTH);
			break;
		case THIS_QUARTER:
			retVal = new DateRule(PeriodRelation.THIS, PeriodType.QUARTER);
			break;
		case NEXT_QUARTER:
			retVal = new DateRule(PeriodRelation.NEXT, PeriodType.QUARTER);
			break;
		case PREVIOUS_QUARTER:
			retVal = new DateRule(PeriodRelation.PREVIOUS, PeriodType.QUARTER);
			break;
		case QUARTER_TO_DATE:
			retVal = new DateRule(PeriodRelation.TO_DATE, PeriodType.QUARTER);
			break;
		case THIS_YEAR:
			retVal = new DateRule(PeriodRelation.THIS, PeriodType.YEAR);
			break;
		case NEXT_YEAR:
			retVal = new DateRule(PeriodRelation.NEXT, PeriodType.YEAR);
			break;
		case PREVIOUS_YEAR:
			retVal = new DateRule(PeriodRelation.PREVIOUS, PeriodType.YEAR);
			break;
		case YEAR_TO_DATE:
			retVal = new DateRule(PeriodRelation.TO_DATE, PeriodType.YEAR);
			break;
		case TRAILING_TWELVE_MONTHS:
			retVal = new DateRule(PeriodRelation.PREVIOUS, 12, PeriodType.MONTH);
			break;
		case CUSTOM_RULE:
			// CUSTOM_RULE has no equivalent and throws. Values not listed leave the result null.
			throw new RuntimeException("Unhandled date rule type.");
		default:
			break;
		}
		// Sets IncludeToday through the setter, bypassing initialize, so it is set even for
		// relations initialize would refuse it on.
		if (retVal != null)
			retVal.setIncludeToday(includeToday);

		return retVal;
	}

	/**
	 * Converts this DateRule to a legacy date rule type.
	 * <p>Not all rules can be converted to a legacy rule; in that case null is returned.</p>
	 */
	public DashboardDateRuleType toLegacyRule()
	{
		DashboardDateRuleType retVal = null;
		
		// ALL maps to ALL_TIME whatever count is. IncludeToday is never considered in the
		// conversion.
		if (getRelation() == PeriodRelation.ALL)
		{
			retVal = DashboardDateRuleType.ALL_TIME;
		}
		else if (getCount() == 1)
		{
			// Combinations without a legacy equivalent, such as LAST DAY or any SEMESTER, leave
			// retVal null.
			switch (getRelation())
			{
			case LAST:
				if (getPeriod() == PeriodType.WEEK)
				{
					retVal = DashboardDateRuleType.LAST_WEEK;
				}
				if (getPeriod() == PeriodType.MONTH)
				{
					retVal = DashboardDateRuleType.LAST_MONTH;
				}
				if (getPeriod() == PeriodType.YEAR)
				{
					retVal = DashboardDateRuleType.LAST_YEAR;
				}
				break;
			case PREVIOUS:
				if (getPeriod() == PeriodType.DAY)
				{
					retVal = DashboardDateRuleType.YESTERDAY;
				}
				if (getPeriod() == PeriodType.MONTH)
				{
					retVal = DashboardDateRuleType.PREVIOUS_MONTH;
				}
				if (getPeriod() == PeriodType.QUARTER)
				{
					retVal = DashboardDateRuleType.PREVIOUS_QUARTER;
				}
				if (getPeriod() == PeriodType.YEAR)
				{
					retVal = DashboardDateRuleType.PREVIOUS_YEAR;
				}
				break;
			case TO_DATE:
				if (getPeriod() == PeriodType.MONTH)
				{
					retVal = DashboardDateRuleType.MONTH_TO_DATE;
				}
				if (getPeriod() == PeriodType.QUARTER)
				{
					retVal = DashboardDateRuleType.QUARTER_TO_DATE;
				}
				if (getPeriod() == PeriodType.YEAR)
				{
					retVal = DashboardDateRuleType.YEAR_TO_DATE;
				}
				break;
			case THIS:
				if (getPeriod() == PeriodType.DAY)
				{
					retVal = DashboardDateRuleType.TODAY;
				}
				if (getPeriod() == PeriodType.MONTH)
				{
					retVal = DashboardDateRuleType.THIS_MONTH;
				}
				if (getPeriod() == PeriodType.QUARTER)
				{
					retVal = DashboardDateRuleType.THIS_QUARTER;
				}
				if (getPeriod() == PeriodType.YEAR)
				{
					retVal = DashboardDateRuleType.THIS_YEAR;
				}
				break;
			case NEXT:
				if (getPeriod() == PeriodType.MONTH)
				{
					retVal = DashboardDateRuleType.NEXT_MONTH;
				}
				if (getPeriod() == PeriodType.QUARTER)
				{
					retVal = DashboardDateRuleType.NEXT_QUARTER;
				}
				if (getPeriod() == PeriodType.YEAR)
				{
					retVal = DashboardDateRuleType.NEXT_YEAR;
				}
				break;
			default:
				// Reached only by relations other than the six named, because ALL is handled
				// above.
				throw new RuntimeException("Unhandled date rule.");
			}
		}
		else if (getCount() == 12 && getRelation() == PeriodRelation.PREVIOUS &&
			getPeriod() == PeriodType.MONTH)
		{
			retVal = DashboardDateRuleType.TRAILING_TWELVE_MONTHS;
		}

		return retVal;
	}

	/**
	 * Unwraps the nullable date and adds the amount in UTC; addMonths and addYears follow the same
	 * pattern.
	 */
	static Calendar addDays(Calendar d, int n)
	{
		Calendar auxDT = NativeNullableUtility.unwrapDateTime(d);
		return NativeDateUtility.addToUTCDate(auxDT, 0, 0, n, 0, 0, 0);
	}

	static Calendar addMonths(Calendar d, int n)
	{
		Calendar auxDT = NativeNullableUtility.unwrapDateTime(d);
		return NativeDateUtility.addToUTCDate(auxDT, 0, n, 0, 0, 0, 0);
	}

	static Calendar addYears(Calendar d, int n)
	{
		Calendar auxDT = NativeNullableUtility.unwrapDateTime(d);
		return NativeDateUtility.addToUTCDate(auxDT, n, 0, 0, 0, 0, 0);
	}
}

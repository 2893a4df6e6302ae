/*
 * Static helpers that decide whether dashboard fields carry an effective filter or sort, and that
 * turn date filters into concrete UTC date ranges. The filter checks run from fieldIsFiltered
 * through isFilterFiltering into isFilteredByRule, which looks at each filter subtype's rule type
 * and operand. The date helpers first work out "today", either through a caller-supplied time-zone
 * function or through DataLayerUtility with a data-layer context. They then evaluate a DateRule,
 * custom or converted from a legacy rule type, against that day, passing a fiscal year start month
 * where one is given. The class has no fields, so every call works only on its arguments.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.Caster;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.ObjectForObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateRule;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.IDateRangeSpec;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.PeriodRelation;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.TimeFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaDateFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaFilterRule;
import com.lorvotor.reportplus.dashboardmodel.XmlaNumberFilterRule;
import com.lorvotor.reportplus.dashboardmodel.XmlaRegularFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaStringFilterRule;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.api.DataLayerUtility;

import java.util.ArrayList;
import java.util.Calendar;

public class FilterUtility
{
    /**
     * A field counts as filtered only when it has a filter whose type is not ALL_VALUES and that
     * filter actually restricts data, so an empty selection or an incomplete rule reports false;
     * the field itself must be non-null.
     */
    public static boolean fieldIsFiltered(Field field)
    {
        Filter filter = field.getFilter();
        if (filter != null)
        {
            if (filter.getFilterType() != DashboardFilterEnumType.ALL_VALUES)
            {
                return isFilterFiltering(filter);
            }
        }
        return false;
    }

    /**
     * Builds a new list in the input order and only reads the input list; an empty input gives an
     * empty result.
     */
    public static ArrayList<Field> getFilteredFields(ArrayList<Field> fields)
    {
        ArrayList<Field> result = new ArrayList<Field>();

        int count = fields.size();
        for (int f = 0; f < count; f++)
        {
            Field field = fields.get(f);
            if (fieldIsFiltered(field))
            {
                result.add(field);
            }
        }
        return result;
    }

    public static boolean fieldIsSorted(Field field)
    {
        return (field.getSorting() != DashboardSortingType.NONE);
    }

    /**
     * False both when the settings are not date-time settings and when the stored start month lies
     * outside 2..12.
     */
    public static boolean fieldHasValidFiscalYearStartMonth(Field field)
    {
        if (field.getSettings() instanceof DateTimeFieldSettings)
        {
            return isValidFiscalYearStartMonth(((DateTimeFieldSettings) field.getSettings()).getDateFiscalYearStartMonth());
        }
        return false;
    }

    /**
     * Only months 2 through 12 count as a fiscal start; rejecting 1 loses nothing, since the year
     * and quarter helpers below already start at month 1 when the month is invalid, and 0 or 13
     * and above are out of range.
     */
    public static boolean isValidFiscalYearStartMonth(int startMonth)
    {
        return (startMonth > 1) && (startMonth < 13);
    }

    /**
     * Returns 0 instead of the stored value when that value is not a usable fiscal start, so 0
     * marks calendar-year behaviour for callers.
     */
    public static int getFiscalYearStartMonth(Field field)
    {
        if (field.getSettings() instanceof DateTimeFieldSettings)
        {
            int startMonth = ((DateTimeFieldSettings) field.getSettings()).getDateFiscalYearStartMonth();
         
            return isValidFiscalYearStartMonth(startMonth) ? startMonth : 0;
        }
        return 0;
    }

    public static boolean isFilterFiltering(Filter filter)
    {
        // Any filter type not listed here, such as ALL_VALUES, is treated as not filtering.
        switch (filter.getFilterType())
        {
            case SELECTED_VALUES:
                return (filter.getSelectedValues() != null) && (filter.getSelectedValues().size() > 0);
            case FILTER_EMPTY_VALUES:
                return true;
            case FILTER_BY_RULE:
                return isFilteredByRule(filter);
            default:
                return false;
        }
    }

    /**
     * Tests the filter against each known subtype in turn and asks whether its rule would exclude
     * anything: a NONE rule type or a missing operand means no filtering, and a filter of any
     * other subtype ends at the final false.
     */
    public static boolean isFilteredByRule(Filter filter)
    {
        if (filter instanceof StringFilter)
        {
            StringFilter strFilter = (StringFilter) filter;
            // An empty value disables a string rule even when a rule type is set.
            return ((strFilter.getRuleType() != DashboardStringRuleType.NONE) && (strFilter.getValue() != null) && (strFilter.getValue().length() > 0));
        }

        if (filter instanceof NumberFilter)
        {
            NumberFilter numFilter = (NumberFilter) filter;
            switch (numFilter.getRuleType())
            {
                // Average rules compare against a figure taken from the data itself, so they need
                // no operand.
                case ABOVE_AVERAGE:
                case BELOW_AVERAGE:
                    return true;
                case BOTTOM_ITEMS:
                case TOP_ITEMS:
                    // Intentional fall-through
                case BOTTOM_PERCENT:
                case TOP_PERCENT:
                    // Intentional fall-through
                case ABOVE_VALUE:
                case BELOW_VALUE:
                case ABOVE_EQUALS_VALUE:
                case BELOW_EQUALS_VALUE:
                    // Item, percent and value rules all read their operand from getValue, so a
                    // null-marked value leaves the rule inactive; rule types not listed leave the
                    // switch without returning.
                    return !NativeDataLayerUtility.isNullDouble(numFilter.getValue());
                case NONE:
                    return false;
            }
        }

        if (filter instanceof DateTimeFilter)
        {
            DateTimeFilter dtFilter = (DateTimeFilter) filter;
            // Predefined periods in the default branch always restrict the range; only ALL_TIME,
            // NONE and a custom range with no bounds do not.
            switch (dtFilter.getRuleType())
            {
                case ALL_TIME:
                case NONE:
                    return false;
                case CUSTOM_RANGE:
                    if (dtFilter.getCustomDateRange() == null)
                    {
                        return false;
                    }

                    boolean hasFrom = !NativeNullableUtility.isNullDateTime(dtFilter.getCustomDateRange().getFrom());
                    boolean hasTo = !NativeNullableUtility.isNullDateTime(dtFilter.getCustomDateRange().getTo());
                    // One bound is enough, e.g. a From with a null To still counts as filtering.
                    return hasFrom || hasTo;
                default:
                    return true;
            }
        }

        if (filter instanceof TimeFilter)
        {
            TimeFilter tFilter = (TimeFilter) filter;
            // Unlike date filters, a time filter only restricts through a custom range; every
            // other rule type reports false.
            switch (tFilter.getRuleType())
            {
                case CUSTOM_RANGE:
                    if (tFilter.getCustomTimeRange() == null)
                    {
                        return false;
                    }

                    boolean hasFrom = !NativeNullableUtility.isNullDateTime(tFilter.getCustomTimeRange().getFrom());
                    boolean hasTo = !NativeNullableUtility.isNullDateTime(tFilter.getCustomTimeRange().getTo());
                    return hasFrom || hasTo;
                default:
                    return false;
            }
        }

        if (filter instanceof XmlaDateFilter)
        {
            XmlaDateFilter xFilter = (XmlaDateFilter) filter;

            // Same decision as for DateTimeFilter above, applied to the XMLA date filter's range.
            switch (xFilter.getRuleType())
            {
                case ALL_TIME:
                case NONE:
                    return false;
                case CUSTOM_RANGE:
                    if (xFilter.getCustomDateRange() == null)
                    {
                        return false;
                    }

                    boolean hasRangeFrom = !NativeNullableUtility.isNullDateTime(xFilter.getCustomDateRange().getFrom());
                    boolean hasRangeTo = !NativeNullableUtility.isNullDateTime(xFilter.getCustomDateRange().getTo());
                    return hasRangeFrom || hasRangeTo;
                default:
                    return true;
            }
        }

        if (filter instanceof XmlaRegularFilter)
        {
            XmlaRegularFilter xRegularFilter = (XmlaRegularFilter) filter;
            // The regular XMLA filter keeps its rule as a separate object; a rule that is neither
            // a string nor a number rule, or is null, reaches the final false.
            XmlaFilterRule rule = xRegularFilter.getFilterRule();
            if (rule instanceof XmlaStringFilterRule)
            {
                XmlaStringFilterRule xStringRule = (XmlaStringFilterRule) rule;
                return ((xStringRule.getRuleType() != DashboardStringRuleType.NONE) && (xStringRule.getValue() != null) && (xStringRule.getValue().length() > 0));
            }
            else if (rule instanceof XmlaNumberFilterRule)
            {
                XmlaNumberFilterRule xNumberRule = (XmlaNumberFilterRule) rule;
                switch (xNumberRule.getRuleType())
                {
                    case ABOVE_AVERAGE:
                    case BELOW_AVERAGE:
                        return true;
                    case BOTTOM_ITEMS:
                    case TOP_ITEMS:
                        // Intentional fall-through
                    case BOTTOM_PERCENT:
                    case TOP_PERCENT:
                        // Intentional fall-through
                    case ABOVE_VALUE:
                    case BELOW_VALUE:
                    case ABOVE_EQUALS_VALUE:
                    case BELOW_EQUALS_VALUE:
                        return !NativeDataLayerUtility.isNullDouble(xNumberRule.getValue());
                    case NONE:
                        return false;
                }
            }
        }
        return false;
    }

    // Returns the date range (in UTC) for the specified filter
    public static DateRange getDateRangeForFilter(IDateRangeSpec filter, boolean convertToTimeZone, ObjectForObjectBlock convertToTimeZoneFunction)
    {
        DateRange retVal = null;
        
        // CUSTOM_RANGE and CUSTOM_RULE must be caught here, because getDateRangeForLegacyRule
        // throws on both; the custom range is returned as stored, while both computed branches
        // pull the end bound back one day.
        switch (filter.getRuleType())
        {
            // For a custom range, we can have it as it is, as it´s already a range with no ambiguities

            case CUSTOM_RANGE:
                retVal = filter.getCustomDateRange();
                break;
            // For a custom rule, compute the date range and subtract one day from the To value
            case CUSTOM_RULE:
                retVal = getDateRangeForRule(filter.getCustomRule(), convertToTimeZone, convertToTimeZoneFunction);
                // The subtraction changes the range object the rule returned, e.g. a To falling on
                // day 10 becomes day 9.
                retVal.setTo(NativeDateUtility.addToUTCDate(retVal.getTo(), 0, 0, -1, 0, 0, 0));
                break;
                
            // For a legacy rule, compute the date range using getDateRangeForLegacyRule
            default:
                retVal = getDateRangeForLegacyRule(filter.getRuleType(), convertToTimeZone, convertToTimeZoneFunction);
                break;
        }
        return retVal;
    }

    /**
     * Today comes from the time-zone function when convertToTimeZone is set, otherwise from the
     * UTC clock, and the rule is evaluated without a fiscal start month.
     */
    public static DateRange getDateRangeForRule(DateRule rule, boolean convertToTimeZone, ObjectForObjectBlock convertToTimeZoneFunction)
    {
        Calendar utcToday = getToday(convertToTimeZone, convertToTimeZoneFunction);
        return rule.getRange(utcToday);
    }

    /**
     * When convertToTimeZone is true the function must be non-null, since adjustDateToTimeZone
     * invokes it unconditionally; when false the function is not used.
     */
    private static Calendar getToday(boolean convertToTimeZone, ObjectForObjectBlock convertToTimeZoneFunction)
    {
        return convertToTimeZone ? adjustDateToTimeZone(NativeDateUtility.utcNow(), convertToTimeZoneFunction) : NativeDateUtility.utcToday();
    }

    private static Calendar getToday(IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
    {
        // The request context is cast to RequestContext before DataLayerUtility determines today
        // from it.
        return DataLayerUtility.getToday(dataLayerContext, Caster.dynamicCast(requestContext, RequestContext.class));
    }

    public static DateRange getDateRangeForRule(DateRule rule, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
    {
        Calendar utcToday = getToday(dataLayerContext, requestContext);
        return rule.getRange(utcToday);
    }

    /**
     * Same evaluation as the Calendar overload below, with today supplied by the data-layer
     * context instead of the caller.
     */
    public static DateRange getDateRangeForLegacyRule(DashboardDateRuleType rule, int fiscalYearStartMonth, boolean includeToday, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
    {
        Calendar utcToday = getToday(dataLayerContext, requestContext);
        return getDateRangeForLegacyRule(rule, fiscalYearStartMonth, includeToday, utcToday);
    }

    public static DateRange getDateRangeForLegacyRule(DashboardDateRuleType rule, int fiscalYearStartMonth, boolean includeToday, Calendar utcToday)
    {
        // Converts the legacy rule type into a DateRule that carries includeToday, then evaluates
        // it against utcToday with the given fiscal start month.
        return DateRule.fromLegacyRule(rule, includeToday).getRange(utcToday, fiscalYearStartMonth);
    }

    public static DateRange getDateRangeForLegacyRule(DashboardDateRuleType rule, boolean convertToTimeZone, ObjectForObjectBlock convertToTimeZoneFunction)
    {
        // The two custom types keep their data on the filter object, which this overload never
        // receives, so both are rejected with a RuntimeException.
        if (rule == DashboardDateRuleType.CUSTOM_RULE)
        {
            throw new RuntimeException("This method cannot evaluate CustomRule.");
        }

        if (rule == DashboardDateRuleType.CUSTOM_RANGE)
        {
            throw new RuntimeException("This method cannot evaluate CustomRange.");
        }

        if ((rule == DashboardDateRuleType.ALL_TIME) || (rule == DashboardDateRuleType.NONE))
        {
            // No restriction is returned as a new empty DateRange here, whereas
            // computeDateTimeRange returns null for the same two rule types.
            return new DateRange();
        }
        Calendar utcToday = getToday(convertToTimeZone, convertToTimeZoneFunction);
        // Evaluated with fiscal month 0 and today included, then the end bound is moved back one
        // day, matching the CUSTOM_RULE branch of getDateRangeForFilter.
        DateRange range = getDateRangeForLegacyRule(rule, 0, true, utcToday);
        range.setTo(NativeDateUtility.addToUTCDate(range.getTo(), 0, 0, -1, 0, 0, 0));
        return range;
    }

    private static Calendar adjustDateToTimeZone(Calendar dt, ObjectForObjectBlock convertToTimeZoneFunction)
    {
        // The function receives the current UTC instant and its result is read back as a Calendar
        // in the target zone.
        Calendar toCurrentN = (Calendar) convertToTimeZoneFunction.invoke(dt);
        // On a null result the error is logged and the original UTC instant is used as is, without
        // being rebuilt from its month, day and year.
        if (toCurrentN == null)
        {
            LoggerFactory.getInstance().getLogger().error("Failed to adjust date to current time zone. Returning the original date.");
            return dt;
        }
        Calendar toCurrent = NativeNullableUtility.unwrapDateTime(toCurrentN);
        // Only the month, day and year of the converted value are kept and rebuilt as a UTC date,
        // so the local calendar day becomes today expressed in UTC.
        return NativeDateUtility.createUtcDateForMonth(NativeDataLayerUtility.getMonth(toCurrent), NativeDataLayerUtility.getDay(toCurrent), NativeDataLayerUtility.getYear(toCurrent), 0, 0);
    }

    public static Calendar getFirstDateOfTheMonthForDate(Calendar today)
    {
        // Keeps the month and year of today and sets the day to 1.
        return NativeDateUtility.createUtcDateForMonth(NativeDataLayerUtility.getMonth(today), 1, NativeDataLayerUtility.getYear(today), 0, 0);
    }

    /**
     * With a valid fiscal start month, a date before that month belongs to the fiscal year that
     * began in the previous calendar year, e.g. month 3 of year Y with start month 7 gives day 1
     * of month 7 of Y-1, while month 9 gives month 7 of Y; an invalid start month gives month 1 of
     * the same year.
     */
    public static Calendar getFirstDateOfTheYearForDate(Calendar today, int fiscalYearStartMonth)
    {
        int month, day, year;
        year = NativeDataLayerUtility.getYear(today);
        if (isValidFiscalYearStartMonth(fiscalYearStartMonth))
        {
            if (NativeDataLayerUtility.getMonth(today) < fiscalYearStartMonth)
            {
                year--;
            }
            month = fiscalYearStartMonth;
        }
        else
        {
            month = 1;
        }
        day = 1;
        return NativeDateUtility.createUtcDateForMonth(month, day, year, 0, 0);
    }

    /**
     * diffMonths is how many months today lies after the fiscal year start, 0..11, and rounding it
     * down to a multiple of 3 gives the current fiscal quarter's offset, e.g. month 2 with start
     * month 4 drops to year Y-1, diffMonths = 12 + 2 - 4 = 10, monthsToAdd = 9, and month 4 of Y-1
     * plus 9 months is month 1 of Y.
     */
    public static Calendar getFirstDateOfTheQuarterForDate(Calendar today, int fiscalYearStartMonth)
    {
        int month, year, thisMonth;
        year = NativeDataLayerUtility.getYear(today);
        thisMonth = NativeDataLayerUtility.getMonth(today);
        if (isValidFiscalYearStartMonth(fiscalYearStartMonth))
        {
            int diffMonths;
            if (thisMonth < fiscalYearStartMonth)
            {
                year--;
                diffMonths = 12 + thisMonth - fiscalYearStartMonth;
            }
            else
            {
                diffMonths = thisMonth - fiscalYearStartMonth;
            }

            month = fiscalYearStartMonth;
            Calendar fiscalYearStart = NativeDateUtility.createUtcDateForMonth(month, 1, year, 0, 0);

            int monthsToAdd = (diffMonths / 3) * 3;
            if (monthsToAdd > 0)
            {
                return NativeDateUtility.addToUTCDate(fiscalYearStart, 0, monthsToAdd, 0, 0, 0, 0);
            }
            return fiscalYearStart;
        }
        // Calendar quarters start at months 1, 4, 7 and 10, e.g. month 8 gives ((8 - 1) / 3) * 3 +
        // 1 = 7.
        month = (((thisMonth - 1) / 3) * 3) + 1;
        return NativeDateUtility.createUtcDateForMonth(month, 1, year, 0, 0);
    }

    /// Returns the UTC range of the given filter, evaluated using the provided field's fiscal year
    /// start month. Returns null if the filter does not restrict the range (e.g. NONE / ALL_TIME).
    public static DateRange computeDateTimeRange(Field field, IDateRangeSpec filter, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
    {
        // The stored start month is passed on without validation, 0 is used when there is no
        // date-time field, and the flag is false so a range marked as date-time is returned
        // unchanged.
        int dateFiscalYearStartMonth = 0;
        if ((field != null) && (field.getSettings() instanceof DateTimeFieldSettings))
        {
            DateTimeFieldSettings dateSettings = (DateTimeFieldSettings) field.getSettings();
            dateFiscalYearStartMonth = dateSettings.getDateFiscalYearStartMonth();
        }
        return computeDateTimeRange(filter, dateFiscalYearStartMonth, false, dataLayerContext, requestContext);
    }

    /// Returns the UTC range of the provided filter when calculated for the field with the
    /// date start month. Returns null if the filter does not restrict the range
    /// (NONE / ALL_TIME / CUSTOM_RANGE without a date range / CUSTOM_RULE with ALL relation).
    public static DateRange computeDateTimeRange(IDateRangeSpec filter, int dateFiscalYearStartMonth, boolean ignoreCustomRangeIsDateTimeFilterFlag, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
    {
        DashboardDateRuleType ruleType = filter.getRuleType();
        // getCustomRule() is read only when the type is CUSTOM_RULE, so for that type the rule
        // must be present.
        if ((ruleType == DashboardDateRuleType.NONE) || (ruleType == DashboardDateRuleType.ALL_TIME) || ((ruleType == DashboardDateRuleType.CUSTOM_RANGE) && (filter.getCustomDateRange() == null)) || ((ruleType == DashboardDateRuleType.CUSTOM_RULE) && (filter.getCustomRule().getRelation() == PeriodRelation.ALL)))
        {
            return null;
        }
        if (filter.getRuleType() == DashboardDateRuleType.CUSTOM_RANGE)
        {
            // A range marked as date-time keeps its exact bounds; otherwise, or when the caller
            // asks to ignore the mark, each bound goes through NativeDateFilterUtility into a new
            // DateRange, leaving the filter's own range untouched.
            if (!ignoreCustomRangeIsDateTimeFilterFlag && filter.getCustomDateRange().getIsDateTimeFilter())
            {
                return filter.getCustomDateRange();
            }
            DateRange dr = new DateRange();
            dr.setFrom(NativeDateFilterUtility.adjustCustomRangeFrom(filter.getCustomDateRange().getFrom()));
            dr.setTo(NativeDateFilterUtility.adjustCustomRangeTo(filter.getCustomDateRange().getTo()));
            return dr;
        }
        else if (filter.getRuleType() == DashboardDateRuleType.CUSTOM_RULE)
        {
            // Unlike getDateRangeForFilter, neither this branch nor the legacy one below moves the
            // end bound back a day, and both use dateFiscalYearStartMonth; the legacy branch also
            // takes includeToday from the filter instead of always true.
            return filter.getCustomRule().getRange(getToday(dataLayerContext, requestContext), dateFiscalYearStartMonth);
        }
        else
        {
            return getDateRangeForLegacyRule(filter.getRuleType(), dateFiscalYearStartMonth, filter.getIncludeToday(), dataLayerContext, requestContext);
        }
    }

    public static boolean computeDisplayInLocalTimeZone(Field field)
    {
        // Defaults to false when there is no field or its settings are not date-time settings.
        if ((field != null) && (field.getSettings() instanceof DateTimeFieldSettings))
        {
            DateTimeFieldSettings dateSettings = (DateTimeFieldSettings) field.getSettings();
            return dateSettings.getDisplayInLocalTimeZone();
        }
        return false;
    }
}

package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;

import java.util.HashMap;

/**
 Date Time Filter

 Defines a filter based on a past time In fine grained time intervals

 See Also
 Filter
 DateRange
 */
public class DateTimeFilter extends Filter  implements IDashboardModelObject, IDateRangeSpec
{
    private DashboardDateRuleType _ruleType;

    /**
     the type of the rule
     @param value the type of the rule
     @return the type of the rule
     */
    public DashboardDateRuleType setRuleType(DashboardDateRuleType value)
    {        _ruleType = value;
    return value;
    }
    /**
     the type of the rule
     @return the type of the rule
     */
    public DashboardDateRuleType getRuleType()
    {        return _ruleType;
    }
    private com.lorvotor.reportplus.dashboardmodel.DateRule _customRule;

    /**
     the date rule if exists
     @param value the date rule if exists
     @return the date rule if exists
     */
    public com.lorvotor.reportplus.dashboardmodel.DateRule setCustomRule(com.lorvotor.reportplus.dashboardmodel.DateRule value)
    {        _customRule = value;
    return value;
    }
    /**
     the date rule if exists
     @return the date rule if exists
     */
    public com.lorvotor.reportplus.dashboardmodel.DateRule getCustomRule()
    {        return _customRule;
    }
    private com.lorvotor.reportplus.dashboardmodel.DateRange _customDateRange;

    /**
     custom date range
     @param value custom date range
     @return custom date range
     */
    public com.lorvotor.reportplus.dashboardmodel.DateRange setCustomDateRange(com.lorvotor.reportplus.dashboardmodel.DateRange value)
    {        _customDateRange = value;
    return value;
    }
    /**
     custom date range
     @return custom date range
     */
    public com.lorvotor.reportplus.dashboardmodel.DateRange getCustomDateRange()
    {        return _customDateRange;
    }
    private boolean _includeToday;

    /**
     whether or not to include today in the period
     @param value whether or not to include today in the period
     @return whether or not to include today in the period
     */
    public boolean setIncludeToday(boolean value)
    {        _includeToday = value;
    return value;
    }
    /**
     whether or not to include today in the period
     @return whether or not to include today in the period
     */
    public boolean getIncludeToday()
    {        return _includeToday;
    }
    /**
     * This holds 0 until something sets it. No range check is applied here.
     */
    private int _dateFiscalYearStartMonth;

    /**
     Sets the month the fiscal year starts in
     @param value the month the fiscal year starts in
     @return the month the fiscal year starts in
     */
    public  int setDateFiscalYearStartMonth(int value)
    {        _dateFiscalYearStartMonth = value;
    return value;
    }
    /**
     the month the fiscal year starts in
     @return the month the fiscal year starts in
     */
    public  int getDateFiscalYearStartMonth()
    {        return _dateFiscalYearStartMonth;
    }
    private boolean _displayInLocalTimeZone;

    /**
     Specifies whether dates must be displayed in local time zone or as-is Setting this flag to true always display the date in the local time zone
     @param value Specifies whether dates must be displayed in local time zone or as-is Setting this flag to true always display the date in the local time zone
     @return Specifies whether dates must be displayed in local time zone or as-is Setting this flag to true always display the date in the local time zone
     */
    public boolean setDisplayInLocalTimeZone(boolean value)
    {        _displayInLocalTimeZone = value;
    return value;
    }
    /**
     Specifies whether dates must be displayed in local time zone or as-is Setting this flag to true always display the date in the local time zone
     @return Specifies whether dates must be displayed in local time zone or as-is Setting this flag to true always display the date in the local time zone
     */
    public boolean getDisplayInLocalTimeZone()
    {        return _displayInLocalTimeZone;
    }
    /**
     Initializes a new instance of the DateTimeFilter JS object.
     */


    public  DateTimeFilter()
    {        _ruleType = DashboardDateRuleType.__DEFAULT;
        // A new filter covers all time and includes today. The fiscal start month is 0 and the
        // local time zone flag is false, as Java field defaults.
        setRuleType(DashboardDateRuleType.ALL_TIME);
        setIncludeToday(true);
    }


    public  DateTimeFilter(com.lorvotor.reportplus.dashboardmodel.DateTimeFilter other)
    {        super(other);
        _ruleType = DashboardDateRuleType.__DEFAULT;
        setRuleType(other.getRuleType());
        // The rule and range go through CloneUtils.cloneObject rather than taking the other
        // filter's references. The remaining properties are enums and primitives, copied by value.
        setCustomRule((DateRule)CloneUtils.cloneObject(other.getCustomRule()));
        setCustomDateRange((DateRange)CloneUtils.cloneObject(other.getCustomDateRange()));
        setIncludeToday(other.getIncludeToday());
        setDateFiscalYearStartMonth(other.getDateFiscalYearStartMonth());
        setDisplayInLocalTimeZone(other.getDisplayInLocalTimeZone());
    }


    public  DateTimeFilter(HashMap json)
    {
        super(json);
        _ruleType = DashboardDateRuleType.__DEFAULT;
        // RuleType is always read, even when the key is absent, and goes through the enum
        // deserializer.
        setRuleType(DashboardEnumDeserialization.readDateRuleType(JsonUtility.loadString(json, "RuleType")));
        // CustomRule and CustomDateRange are only set when their keys exist. When a key is
        // missing, that property stays null.
        if (JsonUtility.containsKey(json, "CustomRule"))
            setCustomRule(new DateRule(NativeDataLayerUtility.getJsonObject(json.get("CustomRule"))));
        if (JsonUtility.containsKey(json, "CustomDateRange"))
            setCustomDateRange(new DateRange(NativeDataLayerUtility.getJsonObject(json.get("CustomDateRange"))));
        // A missing IncludeToday key reads as true, the same default the no-argument constructor
        // sets. The other flags use loadBool's own default.
        setIncludeToday(JsonUtility.loadBool(json, "IncludeToday", true));
        setDateFiscalYearStartMonth(JsonUtility.loadInt(json, "DateFiscalYearStartMonth"));
        setDisplayInLocalTimeZone(JsonUtility.loadBool(json, "DisplayInLocalTimeZone"));
    }

    /**
     Make a copy of the date filter
     @return copy of the date filter
     */
    @Override
    public Object clone()
    {        return new DateTimeFilter(this);
    }

    @Override
    public HashMap  toJson()
    {        HashMap json = new HashMap();
        // These keys match the ones read by the HashMap constructor. FilterType and SelectedValues
        // come from the base Filter.
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(json, "FilterType",
                                        DashboardEnumSerialization.writeFilterEnumType(
                                                getFilterType()));
        JsonUtility.saveContainer(json, "SelectedValues", getSelectedValues());
        JsonUtility.saveObject(json, "RuleType",
                                        DashboardEnumSerialization.writeDateRuleType(
                                                getRuleType()));
        JsonUtility.saveObject(json, "CustomRule", getCustomRule());
        JsonUtility.saveObject(json, "CustomDateRange", getCustomDateRange());
        JsonUtility.saveBool(json, "IncludeToday", getIncludeToday());
        JsonUtility.saveInt(json, "DateFiscalYearStartMonth", getDateFiscalYearStartMonth());
        JsonUtility.saveBool(json, "DisplayInLocalTimeZone", getDisplayInLocalTimeZone());
        return json;
    }

    /**
     Determines date filter date range
     @param dataLayerContext data layer context
     @param requestContext request context
     @return date range
     */
    public DateRange filterByRuleDateRange(IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
    {        DateRange range = FilterUtility.computeDateTimeRange(this, 0, true, dataLayerContext, requestContext);
        // A null range, or one with no end, is returned unchanged because there is no upper bound
        // to shift.
        if (range == null || NativeNullableUtility.isNullDateTime(range.getTo()))
            return range;
        // The end is shifted in UTC by -1 in the third offset argument. All other offsets are 0,
        // so nothing else about the end changes.
        range.setTo(
                NativeDateUtility.addToUTCDate(NativeNullableUtility.unwrapDateTime(range.getTo()),
                        0, 0, - 1,
                        0,
                        0, 0));
        return range;
    }

}

/*
 * A conditional formatting rule that matches dates: on top of the style fields of
 * ConditionalFormattingRuleDefinition it keeps a rule type, an optional custom date range, an
 * optional custom DateRule and an include-today flag. The JSON constructor reads and toJson writes
 * the same four keys, with toJson extending the map its parent builds.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public class ConditionalFormattingDateRuleDefinition extends ConditionalFormattingRuleDefinition
{
    private DashboardDateRuleType _ruleType;
    public DashboardDateRuleType setRuleType(DashboardDateRuleType value) { return this._ruleType = value; }
    public DashboardDateRuleType getRuleType() { return this._ruleType; }
    
    private DateRange _customDateRange;
    public DateRange setCustomDateRange(DateRange value) { return this._customDateRange = value; }
    public DateRange getCustomDateRange() { return this._customDateRange; }
    
    private DateRule _customRule;
    public DateRule setCustomRule(DateRule value) { return this._customRule = value; }
    public DateRule getCustomRule() { return this._customRule; }
    
    private boolean _includeToday;
    public boolean setIncludeToday(boolean value) { return this._includeToday = value; }
    public boolean getIncludeToday() { return this._includeToday; }
    
    public ConditionalFormattingDateRuleDefinition()
    {
        super();
        // The field is given the enum default first and then replaced, so a new rule reads as
        // ALL_TIME with today included.
        _ruleType = DashboardDateRuleType.__DEFAULT;
        setRuleType(DashboardDateRuleType.ALL_TIME);
        setIncludeToday(true);

    }
    
    public ConditionalFormattingDateRuleDefinition(ConditionalFormattingDateRuleDefinition other)
    {
        super(other);
        setRuleType(other.getRuleType());
        // The custom rule and range go through CloneUtils.cloneObject, while the rule type and
        // flag are assigned directly.
        setCustomRule((DateRule)CloneUtils.cloneObject(other.getCustomRule()));
        setCustomDateRange((DateRange)CloneUtils.cloneObject(other.getCustomDateRange()));
        setIncludeToday(other.getIncludeToday());

    }
    
    public ConditionalFormattingDateRuleDefinition(HashMap json)
    {
        super(json);
        _ruleType = DashboardDateRuleType.__DEFAULT;
        setRuleType(DashboardEnumDeserialization.readDateRuleType(JsonUtility.loadString(json, "RuleType")));
        // CustomRule and CustomDateRange are built only when their keys are present; otherwise
        // they stay null.
        if (JsonUtility.containsKey(json, "CustomRule"))
        {
            setCustomRule(new DateRule(NativeDataLayerUtility.getJsonObject(json.get("CustomRule"))));
        }
        if (JsonUtility.containsKey(json, "CustomDateRange"))
        {
            setCustomDateRange(new DateRange(NativeDataLayerUtility.getJsonObject(json.get("CustomDateRange"))));
        }
        // A CUSTOM_RANGE rule leaves this constructor with a range object: if the JSON lacked
        // CustomDateRange, an empty DateRange is created.
        if ((getRuleType() == DashboardDateRuleType.CUSTOM_RANGE) && (getCustomDateRange() == null))
        {
            setCustomDateRange(new DateRange());
        }

        setIncludeToday(JsonUtility.loadBool(json, "IncludeToday"));

    }
    
    public Object clone()
    {
        return new ConditionalFormattingDateRuleDefinition(this);
    }
    
    public HashMap toJson()
    {
        // Starts from the parent's map, so "_type" and the style fields are already in place
        // before the date fields are added.
        HashMap json = super.toJson();
        JsonUtility.saveObject(json, "RuleType", DashboardEnumSerialization.writeDateRuleType(getRuleType()));
        JsonUtility.saveJsonObject(json, "CustomRule", getCustomRule());
        JsonUtility.saveJsonObject(json, "CustomDateRange", getCustomDateRange());
        JsonUtility.saveBool(json, "IncludeToday", getIncludeToday());

        return json;
    }
    
    public static ConditionalFormattingDateRuleDefinition fromJson(HashMap json)
    {
        return new ConditionalFormattingDateRuleDefinition(json);
    }
}

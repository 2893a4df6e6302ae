/*
 * A filter that matches by a string rule plus a value, on top of the inherited filter type and
 * selected values. It can be built empty with the rule set to NONE, copied field by field, or read
 * from a JSON map. toJson writes the inherited fields and then the rule and value.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class StringFilter extends Filter implements IDashboardModelObject
{
    private DashboardStringRuleType _ruleType = DashboardStringRuleType.__DEFAULT;
    /// <summary>
    /// The rule type.
    /// </summary>
    public DashboardStringRuleType setRuleType(DashboardStringRuleType value) { return _ruleType = value; }
    public DashboardStringRuleType getRuleType() { return _ruleType; }

    private String _value;
    /// <summary>
    /// The filter value.
    /// </summary>
    public String setValue(String value) { return _value = value; }
    public String getValue() { return _value; }



    public StringFilter()
    {
        // The rule type is set to NONE, and the value stays null until it is set.
        setRuleType(DashboardStringRuleType.NONE);
    }

    public StringFilter(StringFilter other)
    {
        super(other);
        this.setRuleType(other.getRuleType());
        // Sharing the String reference is fine because Java strings are immutable.
        this.setValue(other.getValue());
    }

    public StringFilter(HashMap source)
    {
        super(source);
        this.setRuleType(DashboardEnumDeserialization.readStringRuleType(JsonUtility.loadString(source, "RuleType")));
        // The value is read with no fallback, so whatever loadString gives for a missing "Value"
        // key is stored as is.
        this.setValue(JsonUtility.loadString(source, "Value"));
    }

    public Object clone()
    {
        return new StringFilter(this);
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();

        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(json, "FilterType", DashboardEnumSerialization.writeFilterEnumType(this.getFilterType()));
        JsonUtility.saveContainer(json, "SelectedValues", this.getSelectedValues());
        JsonUtility.saveObject(json, "RuleType", DashboardEnumSerialization.writeStringRuleType(this.getRuleType()));
        // The rule is written through enum serialization, and the value is stored as the raw
        // string.
        JsonUtility.saveObject(json, "Value", this.getValue());

        return json;
    }

}

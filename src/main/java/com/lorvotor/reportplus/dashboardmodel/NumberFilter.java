/*
 * Filters numbers with a rule type and a numeric value, and supports copying and a JSON round
 * trip. The JSON map carries the base filter's FilterType and SelectedValues together with
 * RuleType and Value.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class NumberFilter extends Filter implements IDashboardModelObject {
    /** 
     Gets or sets the type of rule that is applied to filter the data.
    */
    private DashboardNumberRuleType _ruleType = DashboardNumberRuleType.__DEFAULT;
    public DashboardNumberRuleType setRuleType(DashboardNumberRuleType value) {
        this._ruleType = value;
        return value;
    }

    public DashboardNumberRuleType getRuleType() {
        return this._ruleType;
    }

    /** 
     Gets or sets the value to which the type of rule is applied.
    */
    private Number _value;
    public Number setValue(Number value) {
        this._value = value;
        return value;
    }

    public Number getValue() {
        return this._value;
    }

    public NumberFilter() {
        // Replaces the field's __DEFAULT initializer with NONE, so a new filter starts with the
        // NONE rule.
        this.setRuleType(DashboardNumberRuleType.NONE);
    }

    public NumberFilter(NumberFilter other) {
        super(other);
        this.setRuleType(other.getRuleType());
        this.setValue(other.getValue());
    }

    public NumberFilter(HashMap json) {
        super(json);
        this.setRuleType(DashboardEnumDeserialization.readNumberRuleType(JsonUtility.loadString(json, "RuleType")));
        // Value is read through loadOptionalDouble, so whatever Number subclass was set before
        // saving, the loaded value comes back through that double reader.
        this.setValue(JsonUtility.loadOptionalDouble(json, "Value"));
    }

    public Object clone() {
        return new NumberFilter(this);
    }

    public HashMap toJson() {
        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        // toJson builds a fresh map instead of calling the base class, so the base filter's
        // FilterType and SelectedValues have to be written here.
        JsonUtility.saveObject(json, "FilterType", DashboardEnumSerialization.writeFilterEnumType(this.getFilterType()));
        JsonUtility.saveContainer(json, "SelectedValues", this.getSelectedValues());
        JsonUtility.saveObject(json, "RuleType", DashboardEnumSerialization.writeNumberRuleType(this.getRuleType()));
        JsonUtility.saveOptionalDouble(json, "Value", this.getValue());
        return json;
    }


}

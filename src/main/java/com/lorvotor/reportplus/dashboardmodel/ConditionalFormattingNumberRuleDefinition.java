/*
 * A conditional formatting rule that compares numbers: it adds a comparison operator, a value, a
 * second value ValueTo and a legacy band color type to the style fields inherited from
 * ConditionalFormattingRuleDefinition. It is built empty, copied, or read from JSON, and toJson
 * writes the same four keys after the parent's fields.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class ConditionalFormattingNumberRuleDefinition extends ConditionalFormattingRuleDefinition
{
    private DashboardBandColorType _legacyBandColorType;
    public DashboardBandColorType setLegacyBandColorType(DashboardBandColorType value) { return this._legacyBandColorType = value; }
    public DashboardBandColorType getLegacyBandColorType() { return this._legacyBandColorType; }
    
    private DashboardNumericRuleOperator _comparisonOperator;
    public DashboardNumericRuleOperator setComparisonOperator(DashboardNumericRuleOperator value) { return this._comparisonOperator = value; }
    public DashboardNumericRuleOperator getComparisonOperator() { return this._comparisonOperator; }
    
    private Number _value;
    public Number setValue(Number value) { return this._value = value; }
    public Number getValue() { return this._value; }
    
    private Number _valueTo;
    public Number setValueTo(Number value) { return this._valueTo = value; }
    public Number getValueTo() { return this._valueTo; }
    
    public ConditionalFormattingNumberRuleDefinition()
    {
        super();
        // Both enum fields get their defaults directly; the legacy color is then set to NONE,
        // while the operator keeps its default and both values stay null.
        _legacyBandColorType = DashboardBandColorType.__DEFAULT;
        _comparisonOperator = DashboardNumericRuleOperator.__DEFAULT;
        setLegacyBandColorType(DashboardBandColorType.NONE);

    }
    
    public ConditionalFormattingNumberRuleDefinition(ConditionalFormattingNumberRuleDefinition other)
    {
        super(other);
        setComparisonOperator(other.getComparisonOperator());
        // Value and ValueTo are assigned, not cloned, so both instances refer to the same Number
        // objects.
        setValue(other.getValue());
        setValueTo(other.getValueTo());
        setLegacyBandColorType(other.getLegacyBandColorType());

    }
    
    public ConditionalFormattingNumberRuleDefinition(HashMap json)
    {
        super(json);
        _legacyBandColorType = DashboardBandColorType.__DEFAULT;
        _comparisonOperator = DashboardNumericRuleOperator.__DEFAULT;
        // Operator and legacy color are read as strings and converted by
        // DashboardEnumDeserialization, matching the writers used in toJson.
        setComparisonOperator(DashboardEnumDeserialization.readDashboardNumericRuleOperator(JsonUtility.loadString(json, "ComparisonOperator")));
        // Value and ValueTo are read as optional doubles, the same form toJson uses to save them.
        setValue(JsonUtility.loadOptionalDouble(json, "Value"));
        setValueTo(JsonUtility.loadOptionalDouble(json, "ValueTo"));
        setLegacyBandColorType(DashboardEnumDeserialization.readBandColorType(JsonUtility.loadString(json, "LegacyBandColorType")));

    }
    
    public Object clone()
    {
        return new ConditionalFormattingNumberRuleDefinition(this);
    }
    
    public HashMap toJson()
    {
        // Built on the parent's map, so "_type" and the style fields come first.
        HashMap json = super.toJson();
        JsonUtility.saveObject(json, "ComparisonOperator", DashboardEnumSerialization.writeDashboardNumericRuleOperator(getComparisonOperator()));
        JsonUtility.saveOptionalDouble(json, "Value", getValue());
        JsonUtility.saveOptionalDouble(json, "ValueTo", getValueTo());
        JsonUtility.saveObject(json, "LegacyBandColorType", DashboardEnumSerialization.writeBandColorType(getLegacyBandColorType()));

        return json;
    }
    
    public static ConditionalFormattingNumberRuleDefinition fromJson(HashMap json)
    {
        return new ConditionalFormattingNumberRuleDefinition(json);
    }
}

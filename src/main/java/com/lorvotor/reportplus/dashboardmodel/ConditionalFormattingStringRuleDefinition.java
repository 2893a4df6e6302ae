/*
 * Holds a string comparison rule, an operator and a text value, on top of the fields of the base
 * rule definition. Each constructor and toJson call the base class version first and then handle
 * these two fields, so the JSON map carries the base keys plus ComparisonOperator and Value.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

@JavaCSEManaged
public class ConditionalFormattingStringRuleDefinition extends ConditionalFormattingRuleDefinition {
	/**
	 * Starts as __DEFAULT, and the default constructor leaves it there.
	 */
	private DashboardStringRuleOperator _comparisonOperator = DashboardStringRuleOperator.__DEFAULT;
	/**
	 * @return the comparisonOperator
	 */
	@CSEManagedGetter("ComparisonOperator")
	public DashboardStringRuleOperator setComparisonOperator(DashboardStringRuleOperator value)
	{
		return _comparisonOperator = value;
	}
	public DashboardStringRuleOperator getComparisonOperator()
	{
			return _comparisonOperator;
	}
	private String _value;
	/**
	 * @return the value
	 */
	@CSEManagedGetter("Value")
	public String setValue(String value)
	{
		return _value = value;
	}
	public String getValue()
	{
			return _value;
	}
	
	@JavaCSEManaged
	public ConditionalFormattingStringRuleDefinition() {
		super();
	}
	
	@JavaCSEManaged
	public ConditionalFormattingStringRuleDefinition (ConditionalFormattingStringRuleDefinition other)
	{
		super(other);
		setComparisonOperator(other.getComparisonOperator());
		setValue(other.getValue());
	}
	
	@JavaCSEManaged
	public ConditionalFormattingStringRuleDefinition (HashMap json)
	{
		super(json);
		setComparisonOperator(DashboardEnumDeserialization.readDashboardStringRuleOperator(JsonUtility.loadString(json, "ComparisonOperator")));
		setValue(JsonUtility.loadString(json, "Value"));
	}
	
	@JavaCSEManaged
	public Object clone()
	{
		return new ConditionalFormattingStringRuleDefinition(this);
	}
	
	@JavaCSEManaged
	public HashMap toJson()
	{
		// Adds to the map the base class returns rather than starting a new one, so the base
		// fields end up in the same map.
		HashMap json = super.toJson();
		JsonUtility.saveObject(json, "ComparisonOperator", DashboardEnumSerialization.writeDashboardStringRuleOperator(getComparisonOperator()));
		JsonUtility.saveObject(json, "Value", getValue());
		
		return json;
	}
	
	/**
	 * Same as calling the map constructor.
	 */
	public static ConditionalFormattingStringRuleDefinition fromJson(HashMap json) {
		return new ConditionalFormattingStringRuleDefinition(json);
	}
}

/*
 * Holds a date filter for XMLA data: a rule type, an optional custom rule and custom date range,
 * and an include-today flag, added on top of the base Filter's type and selected values. It is
 * built with defaults, copied, or read from a JSON map, and toJson writes the same keys the JSON
 * constructor reads, plus the base filter fields.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public class XmlaDateFilter extends Filter implements IDashboardModelObject, IDateRangeSpec
{
	/**
	 * The JSON constructor does not run the no-arg constructor, so this initializer holds until
	 * readDateRuleType's result replaces it. The no-arg constructor overrides it with ALL_TIME.
	 */
	private DashboardDateRuleType _ruleType = DashboardDateRuleType.__DEFAULT;

	public DashboardDateRuleType setRuleType(DashboardDateRuleType value)
	{
		this._ruleType = value;
		return value;
	}

	public DashboardDateRuleType getRuleType()
	{
		return this._ruleType;
	}

	private DateRule _customRule;

	public DateRule setCustomRule(DateRule value)
	{
		this._customRule = value;
		return value;
	}

	public DateRule getCustomRule()
	{
		return this._customRule;
	}

	private DateRange _customDateRange;

	public DateRange setCustomDateRange(DateRange value)
	{
		this._customDateRange = value;
		return value;
	}

	public DateRange getCustomDateRange()
	{
		return this._customDateRange;
	}

	private boolean _includeToday;

	public boolean setIncludeToday(boolean value)
	{
		this._includeToday = value;
		return value;
	}

	public boolean getIncludeToday()
	{
		return this._includeToday;
	}

	public XmlaDateFilter()
	{
		this.setRuleType(DashboardDateRuleType.ALL_TIME);
		this.setIncludeToday(true);
	}

	public XmlaDateFilter(XmlaDateFilter other)
	{
		super(other);

		this.setRuleType(other.getRuleType());
		// The custom rule and range go through CloneUtils.cloneObject rather than being assigned
		// as shared references.
		this.setCustomRule((DateRule) CloneUtils.cloneObject(other.getCustomRule()));
		this.setCustomDateRange((DateRange) CloneUtils.cloneObject(other.getCustomDateRange()));
		this.setIncludeToday(other.getIncludeToday());
	}

	public XmlaDateFilter(HashMap json)
	{
		super(json);

		this.setRuleType(DashboardEnumDeserialization.readDateRuleType(JsonUtility.loadString(json, "RuleType")));

		// If a key is absent, the custom rule or range stays null.
		if (JsonUtility.containsKey(json, "CustomRule"))
			this.setCustomRule(new DateRule(NativeDataLayerUtility.getJsonObject(json.get("CustomRule"))));

		if (JsonUtility.containsKey(json, "CustomDateRange"))
			this.setCustomDateRange(new DateRange(NativeDataLayerUtility.getJsonObject(json.get("CustomDateRange"))));

		// A missing IncludeToday key defaults to true, which matches the no-arg constructor.
		this.setIncludeToday(JsonUtility.loadBool(json, "IncludeToday", true));
	}

	public Object clone()
	{
		return new XmlaDateFilter(this);
	}

	public HashMap toJson()
	{
		HashMap json = new HashMap();

		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));

		JsonUtility.saveObject(json, "FilterType", DashboardEnumSerialization.writeFilterEnumType(this.getFilterType()));
		JsonUtility.saveContainer(json, "SelectedValues", this.getSelectedValues());

		JsonUtility.saveObject(json, "RuleType", DashboardEnumSerialization.writeDateRuleType(this.getRuleType()));

		JsonUtility.saveJsonObject(json, "CustomRule", this.getCustomRule());
		JsonUtility.saveJsonObject(json, "CustomDateRange", this.getCustomDateRange());
		JsonUtility.saveBool(json, "IncludeToday", this.getIncludeToday());

		return json;
	}
}

/*
 * Contract for a date range given by a rule type, a custom rule or custom range, and an
 * include-today flag.
 */
package com.lorvotor.reportplus.dashboardmodel;

public interface IDateRangeSpec
{
	DashboardDateRuleType setRuleType(DashboardDateRuleType value);
	DashboardDateRuleType getRuleType();

	DateRule setCustomRule(DateRule value);
	DateRule getCustomRule();

	DateRange setCustomDateRange(DateRange value);
	DateRange getCustomDateRange();

	boolean getIncludeToday();

}

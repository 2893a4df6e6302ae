package com.lorvotor.reportplus.dashboardmodel;

/**
 * Operators of a numeric conditional formatting rule.
 */
public enum DashboardNumericRuleOperator
{
    EQUAL,
    NOT_EQUAL,
    GREATER_THAN,
    LESS_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN_OR_EQUAL,
    BETWEEN,
    NOT_BETWEEN;

    public static final DashboardNumericRuleOperator __DEFAULT = EQUAL;
}

/*
 * Eleven rule constants, with NONE serving as the default.
 */
package com.lorvotor.reportplus.dashboardmodel;

/**
 * Rules of a number filter.
 */
public enum DashboardNumberRuleType
{
    NONE,
    TOP_ITEMS,
    TOP_PERCENT,
    BOTTOM_ITEMS,
    BOTTOM_PERCENT,
    ABOVE_AVERAGE,
    ABOVE_VALUE,
    BELOW_AVERAGE,
    BELOW_VALUE,
    ABOVE_EQUALS_VALUE,
    BELOW_EQUALS_VALUE;

    /**
     * A static field rather than an enum constant, so values() still returns only the eleven
     * rules.
     */
    public static final DashboardNumberRuleType __DEFAULT = NONE;
}

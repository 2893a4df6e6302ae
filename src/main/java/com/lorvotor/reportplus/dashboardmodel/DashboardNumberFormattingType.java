package com.lorvotor.reportplus.dashboardmodel;

/**
 * Number formatting kinds, as DashboardEnumSerialization names them.
 */
public enum DashboardNumberFormattingType
{
    NONE,
    NUMBER,
    PERCENT,
    CURRENCY;

    public static final DashboardNumberFormattingType __DEFAULT = NONE;
}

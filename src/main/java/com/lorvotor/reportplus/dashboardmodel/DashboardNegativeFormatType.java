package com.lorvotor.reportplus.dashboardmodel;

/**
 * How negative numbers are shown.
 */
public enum DashboardNegativeFormatType
{
    EMPTY,
    MINUS_SIGN,
    PARENTHESIS;

    public static final DashboardNegativeFormatType __DEFAULT = EMPTY;
}

package com.lorvotor.reportplus.dashboardmodel;

/**
 * Font sizes of grids and text boxes.
 */
public enum DashboardFontSizeType
{
    SMALL,
    MEDIUM,
    LARGE;

    public static final DashboardFontSizeType __DEFAULT = SMALL;
}

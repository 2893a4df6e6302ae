/*
 * Pairs each filter mode with a fixed int code from 0 to 3 and maps codes back through
 * valueOf(int). Any other int, such as 7 or -1, returns __DEFAULT, which is ALL_VALUES.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum DashboardFilterEnumType {
    ALL_VALUES(0),
    FILTER_EMPTY_VALUES(1),
    SELECTED_VALUES(2),
    FILTER_BY_RULE(3);

    private int _value;

    public static final DashboardFilterEnumType __DEFAULT;

    static {
        // The static block runs after the constants are built, so ALL_VALUES is already set when
        // it is assigned here.
        __DEFAULT = ALL_VALUES;
    }

    DashboardFilterEnumType(int value) {
        this._value = value;
    }

    public int getValue() {
        return _value;
    }

    public static DashboardFilterEnumType valueOf(int value) {
        switch (value) {
        case 0:
            return DashboardFilterEnumType.ALL_VALUES;
        case 1:
            return DashboardFilterEnumType.FILTER_EMPTY_VALUES;
        case 2:
            return DashboardFilterEnumType.SELECTED_VALUES;
        case 3:
            return DashboardFilterEnumType.FILTER_BY_RULE;
        default:
            return DashboardFilterEnumType.__DEFAULT;
        }
    }
}

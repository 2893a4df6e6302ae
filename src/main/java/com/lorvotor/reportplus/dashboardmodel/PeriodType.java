/*
 * Gives each period length a fixed integer code. valueOf(int) maps a code back to its constant,
 * and unknown codes fall back to __DEFAULT.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum PeriodType {
    DAY(0),
    WEEK(1),
    MONTH(2),
    QUARTER(3),
    SEMESTER(4),
    YEAR(5);

    private int _value;
    public int getValue() {
         return _value;
    }

    PeriodType(int value) {
        _value = value;
    }

    /**
     * Overloads the built-in valueOf(String). For example, valueOf(2) returns MONTH, while
     * valueOf(6) returns DAY.
     */
    public static PeriodType valueOf(int value) {
        switch (value) {
        case 0: return DAY;
        case 1: return WEEK;
        case 2: return MONTH;
        case 3: return QUARTER;
        case 4: return SEMESTER;
        case 5: return YEAR;
        default: return __DEFAULT;
        }
    }

    public static final PeriodType __DEFAULT = DAY;
}

/*
 * Gives each period relation a fixed integer code. valueOf(int) maps a code back to its constant,
 * and any code outside 0 to 5 falls back to __DEFAULT.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum PeriodRelation {
    ALL(0),
    LAST(1),
    PREVIOUS(2),
    TO_DATE(3),
    THIS(4),
    NEXT(5);

    private int _value;
    public int getValue() {
         return _value;
    }

    PeriodRelation(int value) {
        _value = value;
    }

    /**
     * Overloads the built-in valueOf(String). For example, valueOf(3) returns TO_DATE, while
     * valueOf(9) or valueOf(-1) returns ALL.
     */
    public static PeriodRelation valueOf(int value) {
        switch (value) {
        case 0: return ALL;
        case 1: return LAST;
        case 2: return PREVIOUS;
        case 3: return TO_DATE;
        case 4: return THIS;
        case 5: return NEXT;
        default: return __DEFAULT;
        }
    }

    /**
     * Read only when valueOf runs, by which point the enum constants and this field are already
     * initialized.
     */
    public static final PeriodRelation __DEFAULT = ALL;
}

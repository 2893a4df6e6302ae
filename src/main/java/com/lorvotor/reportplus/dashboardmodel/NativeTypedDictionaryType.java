/*
 * Maps four dictionary value kinds to fixed integer codes 0 to 3, and valueOf(int) turns a code
 * back into its constant.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum NativeTypedDictionaryType {
    BOOLEAN1 (0), 
    INT (1), 
    DOUBLE1 (2), 
    OBJECT1 (3);

    private int _value;
    public static final NativeTypedDictionaryType __DEFAULT = BOOLEAN1;

    NativeTypedDictionaryType(int value) {
        this._value = value;
    }

    public int getValue() {
        return this._value;
    }

    /**
     * Overloads the enum's name-based valueOf; any code outside 0 to 3, for example 7, yields the
     * default BOOLEAN1.
     */
    public static NativeTypedDictionaryType valueOf(int value) {
        switch(value) {
            case 0:
                return BOOLEAN1;
            case 1:
                return INT;
            case 2:
                return DOUBLE1;
            case 3:
                return OBJECT1;
            default:
                return __DEFAULT;
        }
    }
}

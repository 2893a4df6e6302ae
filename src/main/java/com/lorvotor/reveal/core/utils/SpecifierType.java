/*
 * Tags each converted specifier as DATE (0) or TIME (1); valueOf(int) maps those codes back and
 * returns __DEFAULT, which is DATE, for any other number.
 */
package com.lorvotor.reveal.core.utils;

public enum SpecifierType {
    DATE(0),
    TIME(1);

    private int _value;

    SpecifierType(int value) {
        this._value = value;
    }

    public int getValue() {
        return _value;
    }

    public static SpecifierType valueOf(int val) {
        switch (val) {
            case 0:
                return DATE;
            case 1:
                return TIME;
            default:
                return __DEFAULT;
        }
    }

    public static final SpecifierType __DEFAULT = DATE;
}

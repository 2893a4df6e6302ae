/*
 * Enumerates JSON value kinds with fixed integer codes 0 to 10 and converts between constant and
 * code in both directions. getValue returns the code given in the constant's declaration, and
 * valueOf(int) maps a code back. Any code outside 0 to 10, such as 11 or -1, returns UNKNOWN
 * through __DEFAULT.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

public enum JsonType {

    UNKNOWN (0),
    VARIANT (1),
    DICTIONARY (2),
    ARRAY (3),
    FLOAT (4),
    INTEGER (5),
    STRING1 (6),
    BOOLEAN1 (7),
    GUESSED_DATE_TIME (8),
    GUESSED_DATE (9),
    GUESSED_TIME (10);

    public static final JsonType __DEFAULT = UNKNOWN;

    private int _value;

    private JsonType (int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * This int overload sits beside the valueOf(String) that every enum has. Its cases must stay
     * in step with the constructor arguments above, or a round trip through getValue changes the
     * constant.
     */
    public static JsonType valueOf (int value) {
        switch (value) {
            case 0:
                return UNKNOWN;
            case 1:
                return VARIANT;
            case 2:
                return DICTIONARY;
            case 3:
                return ARRAY;
            case 4:
                return FLOAT;
            case 5:
                return INTEGER;
            case 6:
                return STRING1;
            case 7:
                return BOOLEAN1;
            case 8:
                return GUESSED_DATE_TIME;
            case 9:
                return GUESSED_DATE;
            case 10:
                return GUESSED_TIME;
            default:
                return __DEFAULT;
        }
    }
}

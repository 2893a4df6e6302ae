/*
 * Lists JSON value kinds, each with a fixed integer code; valueOf(int) maps a code back to its
 * constant and falls back to STRING1 for any code outside 0 to 5.
 */
package com.lorvotor.reportplus.datalayer.providers.json.cfgeditor;

public enum JSONDataType
{
    STRING1(0),
    NUMBER(1),
    BOOLEAN1(2),
    NULL(3),
    ARRAY(4),
    DICTIONARY(5);
    public static final JSONDataType __DEFAULT = JSONDataType.STRING1;


    private int _value;
    JSONDataType(int value)
    {
        _value = value;
    }

    public int getValue()
    {
        return _value;
    }

    public static JSONDataType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return STRING1;
            case 1:
                return NUMBER;
            case 2:
                return BOOLEAN1;
            case 3:
                return NULL;
            case 4:
                return ARRAY;
            case 5:
                return DICTIONARY;
            // Unknown codes, negatives included, give the default instead of throwing.
            default:
                return __DEFAULT;
        }
    }
}

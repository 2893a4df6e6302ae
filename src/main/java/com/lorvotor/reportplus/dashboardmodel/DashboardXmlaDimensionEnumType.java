/*
 * Encodes the XMLA dimension kinds, regular and date, as 0 and 1, and decodes stored codes back.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum DashboardXmlaDimensionEnumType
{
    REGULAR(0),
    DATE(1);

    private int _value;
    DashboardXmlaDimensionEnumType(int value)
    {
        this._value = value;
    }
    
    public int getValue() { return this._value; }

    public static DashboardXmlaDimensionEnumType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return REGULAR;
            case 1:
                return DATE;
            default:
                // Any code other than 1 is read as REGULAR.
                return __DEFAULT;
        }
    }
    
    public static final DashboardXmlaDimensionEnumType __DEFAULT = REGULAR;
}

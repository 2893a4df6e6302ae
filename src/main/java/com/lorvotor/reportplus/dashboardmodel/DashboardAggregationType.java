/*
 * Lists the aggregation kinds, from automatic choice through row and value counts, min, max, sum,
 * average, standard deviation and variance, each with a code from 0 to 9. getValue gives the code
 * and valueOf(int) maps it back, so valueOf(x.getValue()) returns x for every constant.
 */
package com.lorvotor.reportplus.dashboardmodel;

@JavaCSEManaged
public enum DashboardAggregationType 
{
    @CSEManagedEnum("Auto")
    AUTO(0),
    @CSEManagedEnum("CountRows")
    COUNT_ROWS(1),
    @CSEManagedEnum("CountNonEmpty")
    COUNT_NON_EMPTY(2),
    @CSEManagedEnum("CountDistinct")
    COUNT_DISTINCT(3),
    @CSEManagedEnum("Min")
    MIN(4),
    @CSEManagedEnum("Max")
    MAX(5),
    @CSEManagedEnum("Sum")
    SUM(6),
    @CSEManagedEnum("Avg")
    AVG(7),
    @CSEManagedEnum("StDev")
    ST_DEV(8),
    @CSEManagedEnum("Variance")
    VARIANCE(9);

    private int _value;

    DashboardAggregationType(int Value) { this._value = Value; }

    public int getValue() { return _value; }

    public static DashboardAggregationType valueOf(int value)
    {
        switch (value)
        {
               case 0: return AUTO;
               case 1: return COUNT_ROWS;
               case 2: return COUNT_NON_EMPTY;
               case 3: return COUNT_DISTINCT;
               case 4: return MIN;
               case 5: return MAX;
               case 6: return SUM;
               case 7: return AVG;
               case 8: return ST_DEV;
               case 9: return VARIANCE;

            // Codes outside 0 to 9, such as 10, fall back to AUTO.
            default: return __DEFAULT;
        }
    }

    public static final DashboardAggregationType __DEFAULT = AUTO;
}

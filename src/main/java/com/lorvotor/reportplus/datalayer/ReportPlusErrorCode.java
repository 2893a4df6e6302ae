/*
 * Lists the data layer error kinds, each tied to a fixed integer that getValue returns and
 * valueOf(int) maps back. ReportPlusError serializes codes through these integers, so renumbering
 * a constant changes how stored errors read back.
 */
package com.lorvotor.reportplus.datalayer;

public enum ReportPlusErrorCode
{
    /**
     * Values run from 0 to 15 without gaps. A new constant needs a matching case in valueOf, or
     * its number reads back as __DEFAULT.
     */
    UNABLE_TO_CONNECT            (0),
    AUTHENTICATION_NOT_CONFIGURED(1),
    AUTHENTICATION_FAILED        (2),
    NO_NETWORK_CONNECTION        (3),
    FILE_NOT_FOUND               (4),
    OTHER                        (5),
    DSNOT_REACHABLE_FROM_CLOUD   (6),
    FILTER_ERROR                 (7),
    CANT_TRANSPOSE_DATA          (8),
    SHARED_FILE_ACCESS_FAILED    (9),
    DATA_SIZE_LIMIT_REACHED_FILE_SIZE(10),
    DATA_SIZE_LIMIT_REACHED_CELL_COUNT(11),
    DATA_SIZE_LIMIT_REACHED_TOTAL_STRINGS(12),
    DATA_SIZE_LIMIT_REACHED_PIVOT_CELL_COUNT(13),
    AGGREGATION_OF_NON_AGGREGATABLE_MEASURE(14),
    ON_PREM_DATA_LOADING         (15);

    private ReportPlusErrorCode(int value)
    {
        _value = value;
    }

    private int _value;

    public int getValue()
    {
        return _value;
    }

    /**
     * This is the initial code of a new ReportPlusError and what valueOf returns for numbers it
     * does not know. It is declared after the constants because Java requires enum constants to
     * come first.
     */
    public static final ReportPlusErrorCode __DEFAULT      = UNABLE_TO_CONNECT;

    /**
     * Inverse of getValue. Any number outside 0 to 15 maps to UNABLE_TO_CONNECT instead of
     * throwing.
     */
    public static ReportPlusErrorCode valueOf(int value)
    {

        // This int overload sits beside the compiler-generated valueOf(String), which looks
        // constants up by name instead.
        switch (value)
        {
            case 0:
                return UNABLE_TO_CONNECT;
            case 1:
                return AUTHENTICATION_NOT_CONFIGURED;
            case 2:
                return AUTHENTICATION_FAILED;
            case 3:
                return NO_NETWORK_CONNECTION;
            case 4:
                return FILE_NOT_FOUND;
            case 5:
                return OTHER;
            case 6:
                return DSNOT_REACHABLE_FROM_CLOUD;
            case 7:
                return FILTER_ERROR;
            case 8:
                return CANT_TRANSPOSE_DATA;
            case 9:
                return SHARED_FILE_ACCESS_FAILED;
            case 10:
                return DATA_SIZE_LIMIT_REACHED_FILE_SIZE;
            case 11:
                return DATA_SIZE_LIMIT_REACHED_CELL_COUNT;
            case 12:
                return DATA_SIZE_LIMIT_REACHED_TOTAL_STRINGS;
            case 13:
                return DATA_SIZE_LIMIT_REACHED_PIVOT_CELL_COUNT;
            case 14:
                return AGGREGATION_OF_NON_AGGREGATABLE_MEASURE;
            case 15:
                return ON_PREM_DATA_LOADING;
            default:
                return __DEFAULT;
        }
    }
}

/*
 * Maps the attribute metadata kinds to fixed integer codes from 0 to 15, in both directions.
 * getValue gives the code stored with each constant, and valueOf(int) turns a code back into its
 * constant. Any unknown code resolves to the unknown kind.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

public enum SalesForceAttributeMetadataType
{
    SFUNKNOWNATTRIBUTE_METADATA(0),
    SFBIG_INT_ATTRIBUTE_METADATA(1),
    SFBOOLEAN_ATTRIBUTE_METADATA(2),
    SFBOOLEAN_OPTION_SET_METADATA(3),
    SFDATE_TIME_ATTRIBUTE_METADATA(4),
    SFDECIMAL_ATTRIBUTE_METADATA(5),
    SFDOUBLE_ATTRIBUTE_METADATA(6),
    SFINTEGER_ATTRIBUTE_METADATA(7),
    SFLOOKUP_ATTRIBUTE_METADATA(8),
    SFMEMO_ATTRIBUTE_METADATA(9),
    SFMONEY_ATTRIBUTE_METADATA(10),
    SFPICKLIST_ATTRIBUTE_METADATA(11),
    SFSTATE_ATTRIBUTE_METADATA(12),
    SFSTATUS_ATTRIBUTE_METADATA(13),
    SFSTRING_ATTRIBUTE_METADATA(14),
    SFFLOAT_ATTRIBUTE_METADATA(15);

    /**
     * Code fixed per constant by its constructor argument; it matches the constant's declaration
     * order, so ordinal() gives the same number today, but getValue is the stated mapping.
     */
    private int _value;

    SalesForceAttributeMetadataType(int value)
    {
        _value = value;
    }

    public int getValue()
    {
        return _value;
    }

    /**
     * Fallback for codes valueOf(int) does not recognise.
     */
    public static final SalesForceAttributeMetadataType __DEFAULT = SalesForceAttributeMetadataType.SFUNKNOWNATTRIBUTE_METADATA;

    /**
     * Overloads the generated valueOf(String); e.g. valueOf(10) returns
     * SFMONEY_ATTRIBUTE_METADATA, getValue() on it gives 10 again.
     */
    public static SalesForceAttributeMetadataType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return SFUNKNOWNATTRIBUTE_METADATA;
            case 1:
                return SFBIG_INT_ATTRIBUTE_METADATA;
            case 2:
                return SFBOOLEAN_ATTRIBUTE_METADATA;
            case 3:
                return SFBOOLEAN_OPTION_SET_METADATA;
            case 4:
                return SFDATE_TIME_ATTRIBUTE_METADATA;
            case 5:
                return SFDECIMAL_ATTRIBUTE_METADATA;
            case 6:
                return SFDOUBLE_ATTRIBUTE_METADATA;
            case 7:
                return SFINTEGER_ATTRIBUTE_METADATA;
            case 8:
                return SFLOOKUP_ATTRIBUTE_METADATA;
            case 9:
                return SFMEMO_ATTRIBUTE_METADATA;
            case 10:
                return SFMONEY_ATTRIBUTE_METADATA;
            case 11:
                return SFPICKLIST_ATTRIBUTE_METADATA;
            case 12:
                return SFSTATE_ATTRIBUTE_METADATA;
            case 13:
                return SFSTATUS_ATTRIBUTE_METADATA;
            case 14:
                return SFSTRING_ATTRIBUTE_METADATA;
            case 15:
                return SFFLOAT_ATTRIBUTE_METADATA;
            // Negative or above-15 codes, such as -1 or 99, land here and return the same constant
            // as code 0, so the result alone cannot tell an unknown kind from a bad code.
            default:
                return SalesForceAttributeMetadataType.__DEFAULT;
        }
    }
}

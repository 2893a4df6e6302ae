/*
 * Lists the Dynamics attribute metadata kinds, each paired with a fixed integer code from 0 to 15
 * that getValue returns and valueOf(int) maps back. Code 0 is the unknown kind, which also serves
 * as __DEFAULT for codes outside the range; DynamicsAttributeMetadata converts type names to and
 * from these constants.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

public enum DynamicsAttributeMetadataType {
    DCRMUNKNOWNATTRIBUTE_METADATA /* 0 */(0),
    DCRMBIG_INT_ATTRIBUTE_METADATA /* 1 */(1),
    DCRMBOOLEAN_ATTRIBUTE_METADATA /* 2 */(2),
    DCRMBOOLEAN_OPTION_SET_METADATA /* 3 */(3),
    DCRMDATE_TIME_ATTRIBUTE_METADATA /* 4 */(4),
    DCRMDECIMAL_ATTRIBUTE_METADATA /* 5 */(5),
    DCRMDOUBLE_ATTRIBUTE_METADATA /* 6 */(6),
    DCRMINTEGER_ATTRIBUTE_METADATA /* 7 */(7),
    DCRMLOOKUP_ATTRIBUTE_METADATA /* 8 */(8),
    DCRMMEMO_ATTRIBUTE_METADATA /* 9 */(9),
    DCRMMONEY_ATTRIBUTE_METADATA /* 10 */(10),
    DCRMPICKLIST_ATTRIBUTE_METADATA /* 11 */(11),
    DCRMSTATE_ATTRIBUTE_METADATA /* 12 */(12),
    DCRMSTATUS_ATTRIBUTE_METADATA /* 13 */(13),
    DCRMSTRING_ATTRIBUTE_METADATA /* 14 */(14),
    DCRMFLOAT_ATTRIBUTE_METADATA /* 15 */(15),;

    /**
     * Stored explicitly, not taken from ordinal, so reordering the constants would not change
     * their codes.
     */
    private int _value;

    DynamicsAttributeMetadataType(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Sits beside the enum's built-in valueOf(String) and takes the integer code instead; for
     * example 10 gives DCRMMONEY_ATTRIBUTE_METADATA, while -1 or 16 gives __DEFAULT, the unknown
     * kind.
     */
    public static DynamicsAttributeMetadataType valueOf(int value) {
        switch (value) {
            case 0:
                return DCRMUNKNOWNATTRIBUTE_METADATA;
            case 1:
                return DCRMBIG_INT_ATTRIBUTE_METADATA;
            case 2:
                return DCRMBOOLEAN_ATTRIBUTE_METADATA;
            case 3:
                return DCRMBOOLEAN_OPTION_SET_METADATA;
            case 4:
                return DCRMDATE_TIME_ATTRIBUTE_METADATA;
            case 5:
                return DCRMDECIMAL_ATTRIBUTE_METADATA;
            case 6:
                return DCRMDOUBLE_ATTRIBUTE_METADATA;
            case 7:
                return DCRMINTEGER_ATTRIBUTE_METADATA;
            case 8:
                return DCRMLOOKUP_ATTRIBUTE_METADATA;
            case 9:
                return DCRMMEMO_ATTRIBUTE_METADATA;
            case 10:
                return DCRMMONEY_ATTRIBUTE_METADATA;
            case 11:
                return DCRMPICKLIST_ATTRIBUTE_METADATA;
            case 12:
                return DCRMSTATE_ATTRIBUTE_METADATA;
            case 13:
                return DCRMSTATUS_ATTRIBUTE_METADATA;
            case 14:
                return DCRMSTRING_ATTRIBUTE_METADATA;
            case 15:
                return DCRMFLOAT_ATTRIBUTE_METADATA;
            default:
                return __DEFAULT;
        }
    }

    /**
     * Declared after the constants so it can refer to one; it is the same object as
     * DCRMUNKNOWNATTRIBUTE_METADATA, so == comparisons against either name agree.
     */
    public static final DynamicsAttributeMetadataType __DEFAULT = DCRMUNKNOWNATTRIBUTE_METADATA;
}

/*
 * Holds the description of one Dynamics entity attribute: its names, its type both as a raw type
 * name and as a DynamicsAttributeMetadataType code, its option list and whether it can be read.
 * Both constructors derive the code from the name through getTypeCodeForType; setMetadataType
 * alone does not, so later changes must set both. The two static methods map names to codes and
 * back, and isRetrievable and isNameValue answer questions built from these fields.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

import java.util.ArrayList;

public class DynamicsAttributeMetadata {
    /**
     * isRetrievable returns false whenever this is non-empty, and it needs the value to be
     * non-null.
     */
    private String _attributeOf;

    /**
     * Like every setter in this class, it stores the value and returns it, so a call can be used
     * as an expression.
     */
    public String setAttributeOf(String value) {
        _attributeOf = value;
        return value;
    }

    public String getAttributeOf() {
        return _attributeOf;
    }

    private String _attributeType;

    public String setAttributeType(String value) {
        _attributeType = value;
        return value;
    }

    public String getAttributeType() {
        return _attributeType;
    }

    /**
     * Only the three-argument constructor sets this; with the other one it stays null until set.
     */
    private String _displayName;

    public String setDisplayName(String value) {
        _displayName = value;
        return value;
    }

    public String getDisplayName() {
        return _displayName;
    }

    private String _logicalName;

    public String setLogicalName(String value) {
        _logicalName = value;
        return value;
    }

    public String getLogicalName() {
        return _logicalName;
    }

    /**
     * The raw type name, such as "MoneyAttributeMetadata", from which the constructors derive
     * _metadataTypeCode.
     */
    private String _metadataType;

    /**
     * Changing the name here does not recompute the code; also call setMetadataTypeCode, for
     * example with getTypeCodeForType of the new name.
     */
    public String setMetadataType(String value) {
        _metadataType = value;
        return value;
    }

    public String getMetadataType() {
        return _metadataType;
    }

    /**
     * Starts as __DEFAULT, the unknown code, but both constructors overwrite it right away.
     */
    private DynamicsAttributeMetadataType _metadataTypeCode = DynamicsAttributeMetadataType.__DEFAULT;

    public DynamicsAttributeMetadataType setMetadataTypeCode(DynamicsAttributeMetadataType value) {
        _metadataTypeCode = value;
        return value;
    }

    public DynamicsAttributeMetadataType getMetadataTypeCode() {
        return _metadataTypeCode;
    }

    /**
     * The setter keeps the given list object itself, so later changes to that list are seen
     * through getOptions.
     */
    private ArrayList _options;

    public ArrayList setOptions(ArrayList value) {
        _options = value;
        return value;
    }

    public ArrayList getOptions() {
        return _options;
    }

    /**
     * Defaults to false, so isRetrievable answers false until this is set.
     */
    private boolean _validForRead;

    public boolean setValidForRead(boolean value) {
        _validForRead = value;
        return value;
    }

    public boolean getValidForRead() {
        return _validForRead;
    }

    /**
     * Leaves the display name null; a null or unrecognised type name gives the unknown code.
     */
    public DynamicsAttributeMetadata(String logicalName, String metadataType) {
        setLogicalName(logicalName);
        setMetadataType(metadataType);
        // Reads the name back through getMetadataType, so the code always follows what was just
        // stored.
        setMetadataTypeCode(getTypeCodeForType(getMetadataType()));
    }

    /**
     * Same as the two-argument form plus the display name; the type name must be set before the
     * code is derived from it.
     */
    public DynamicsAttributeMetadata(String displayName, String logicalName, String metadataType) {
        setDisplayName(displayName);
        setLogicalName(logicalName);
        setMetadataType(metadataType);
        setMetadataTypeCode(getTypeCodeForType(getMetadataType()));
    }

    /**
     * True only when the attribute is valid for read and attributeOf is the empty string; for
     * example validForRead true with attributeOf "" gives true, and with "abc" gives false.
     */
    public boolean isRetrievable() {
        return getValidForRead() && (getAttributeOf().length() == 0);
    }

    /**
     * True for the lookup, picklist, status and state codes; every other code, unknown included,
     * gives false.
     */
    public boolean isNameValue() {
        return (getMetadataTypeCode() == DynamicsAttributeMetadataType.DCRMLOOKUP_ATTRIBUTE_METADATA
                || getMetadataTypeCode() == DynamicsAttributeMetadataType.DCRMPICKLIST_ATTRIBUTE_METADATA
                || getMetadataTypeCode() == DynamicsAttributeMetadataType.DCRMSTATUS_ATTRIBUTE_METADATA
                || getMetadataTypeCode() == DynamicsAttributeMetadataType.DCRMSTATE_ATTRIBUTE_METADATA);
    }

    /**
     * Matches the name exactly and case-sensitively against fifteen known names; null, another
     * casing such as "stringattributemetadata", or any other text gives
     * DCRMUNKNOWNATTRIBUTE_METADATA. For example "PicklistAttributeMetadata" gives
     * DCRMPICKLIST_ATTRIBUTE_METADATA, code 11.
     */
    public static DynamicsAttributeMetadataType getTypeCodeForType(String metadataType) {
        // The null test comes first so equals is never called on a null name.
        if (metadataType == null) {
            return DynamicsAttributeMetadataType.DCRMUNKNOWNATTRIBUTE_METADATA;
        } else {
            // Each branch is an exact equals test; the nesting only orders them, and at most one
            // can match because the fifteen names differ.
            if (metadataType.equals("BigIntAttributeMetadata")) {
                return DynamicsAttributeMetadataType.DCRMBIG_INT_ATTRIBUTE_METADATA;
            } else {
                if (metadataType.equals("BooleanAttributeMetadata")) {
                    return DynamicsAttributeMetadataType.DCRMBOOLEAN_ATTRIBUTE_METADATA;
                } else {
                    if (metadataType.equals("BooleanOptionSetMetadata")) {
                        return DynamicsAttributeMetadataType.DCRMBOOLEAN_OPTION_SET_METADATA;
                    } else {
                        if (metadataType.equals("DateTimeAttributeMetadata")) {
                            return DynamicsAttributeMetadataType.DCRMDATE_TIME_ATTRIBUTE_METADATA;
                        } else {
                            if (metadataType.equals("DecimalAttributeMetadata")) {
                                return DynamicsAttributeMetadataType.DCRMDECIMAL_ATTRIBUTE_METADATA;
                            } else {
                                if (metadataType.equals("DoubleAttributeMetadata")) {
                                    return DynamicsAttributeMetadataType.DCRMDOUBLE_ATTRIBUTE_METADATA;
                                } else {
                                    if (metadataType.equals("IntegerAttributeMetadata")) {
                                        return DynamicsAttributeMetadataType.DCRMINTEGER_ATTRIBUTE_METADATA;
                                    } else {
                                        if (metadataType.equals("LookupAttributeMetadata")) {
                                            return DynamicsAttributeMetadataType.DCRMLOOKUP_ATTRIBUTE_METADATA;
                                        } else {
                                            if (metadataType.equals("MemoAttributeMetadata")) {
                                                return DynamicsAttributeMetadataType.DCRMMEMO_ATTRIBUTE_METADATA;
                                            } else {
                                                if (metadataType.equals("MoneyAttributeMetadata")) {
                                                    return DynamicsAttributeMetadataType.DCRMMONEY_ATTRIBUTE_METADATA;
                                                } else {
                                                    if (metadataType.equals("PicklistAttributeMetadata")) {
                                                        return DynamicsAttributeMetadataType.DCRMPICKLIST_ATTRIBUTE_METADATA;
                                                    } else {
                                                        if (metadataType.equals("StateAttributeMetadata")) {
                                                            return DynamicsAttributeMetadataType.DCRMSTATE_ATTRIBUTE_METADATA;
                                                        } else {
                                                            if (metadataType.equals("StatusAttributeMetadata")) {
                                                                return DynamicsAttributeMetadataType.DCRMSTATUS_ATTRIBUTE_METADATA;
                                                            } else {
                                                                if (metadataType.equals("StringAttributeMetadata")) {
                                                                    return DynamicsAttributeMetadataType.DCRMSTRING_ATTRIBUTE_METADATA;
                                                                } else {
                                                                    if (metadataType.equals("FloatAttributeMetadata")) {
                                                                        return DynamicsAttributeMetadataType.DCRMFLOAT_ATTRIBUTE_METADATA;
                                                                    }

                                                                }

                                                            }

                                                        }

                                                    }

                                                }

                                            }

                                        }

                                    }

                                }

                            }

                        }

                    }

                }

            }

        }

        // Reached by any non-null name that none of the tests above matched.
        return DynamicsAttributeMetadataType.DCRMUNKNOWNATTRIBUTE_METADATA;
    }

    /**
     * Inverse of getTypeCodeForType for the fifteen known codes, so a name-to-code-to-name round
     * trip returns the same text; the unknown code or null gives "UnknownAttributeMetadata", which
     * getTypeCodeForType maps back to the unknown code.
     */
    public static String getTypeStringForType(DynamicsAttributeMetadataType typeCode) {
        // Codes are compared with ==, which is sound because each enum constant exists once.
        if (typeCode == DynamicsAttributeMetadataType.DCRMBIG_INT_ATTRIBUTE_METADATA) {
            return "BigIntAttributeMetadata";
        } else {
            if (typeCode == DynamicsAttributeMetadataType.DCRMBOOLEAN_ATTRIBUTE_METADATA) {
                return "BooleanAttributeMetadata";
            } else {
                if (typeCode == DynamicsAttributeMetadataType.DCRMBOOLEAN_OPTION_SET_METADATA) {
                    return "BooleanOptionSetMetadata";
                } else {
                    if (typeCode == DynamicsAttributeMetadataType.DCRMDATE_TIME_ATTRIBUTE_METADATA) {
                        return "DateTimeAttributeMetadata";
                    } else {
                        if (typeCode == DynamicsAttributeMetadataType.DCRMDECIMAL_ATTRIBUTE_METADATA) {
                            return "DecimalAttributeMetadata";
                        } else {
                            if (typeCode == DynamicsAttributeMetadataType.DCRMDOUBLE_ATTRIBUTE_METADATA) {
                                return "DoubleAttributeMetadata";
                            } else {
                                if (typeCode == DynamicsAttributeMetadataType.DCRMINTEGER_ATTRIBUTE_METADATA) {
                                    return "IntegerAttributeMetadata";
                                } else {
                                    if (typeCode == DynamicsAttributeMetadataType.DCRMLOOKUP_ATTRIBUTE_METADATA) {
                                        return "LookupAttributeMetadata";
                                    } else {
                                        if (typeCode == DynamicsAttributeMetadataType.DCRMMEMO_ATTRIBUTE_METADATA) {
                                            return "MemoAttributeMetadata";
                                        } else {
                                            if (typeCode == DynamicsAttributeMetadataType.DCRMMONEY_ATTRIBUTE_METADATA) {
                                                return "MoneyAttributeMetadata";
                                            } else {
                                                if (typeCode == DynamicsAttributeMetadataType.DCRMPICKLIST_ATTRIBUTE_METADATA) {
                                                    return "PicklistAttributeMetadata";
                                                } else {
                                                    if (typeCode == DynamicsAttributeMetadataType.DCRMSTATE_ATTRIBUTE_METADATA) {
                                                        return "StateAttributeMetadata";
                                                    } else {
                                                        if (typeCode == DynamicsAttributeMetadataType.DCRMSTATUS_ATTRIBUTE_METADATA) {
                                                            return "StatusAttributeMetadata";
                                                        } else {
                                                            if (typeCode == DynamicsAttributeMetadataType.DCRMSTRING_ATTRIBUTE_METADATA) {
                                                                return "StringAttributeMetadata";
                                                            } else {
                                                                if (typeCode == DynamicsAttributeMetadataType.DCRMFLOAT_ATTRIBUTE_METADATA) {
                                                                    return "FloatAttributeMetadata";
                                                                }

                                                            }

                                                        }

                                                    }

                                                }

                                            }

                                        }

                                    }

                                }

                            }

                        }

                    }

                }

            }

        }

        // Covers DCRMUNKNOWNATTRIBUTE_METADATA and a null argument, since no test above matches
        // either.
        return "UnknownAttributeMetadata";
    }
}

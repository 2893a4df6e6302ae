/*
 * Lists how a column takes its value from JSON: by key path, by the dictionary key, by the
 * dictionary value, or by expression, each with a fixed integer code.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

public enum JSONMappingType {
    JSONMAPPING_TYPE_PATH (0),
    JSONMAPPING_TYPE_DICTIONARY_KEY (1),
    JSONMAPPING_TYPE_DICTIONARY_VALUE (2),
    JSONMAPPING_TYPE_EXPRESSION (3);

    private int _value;

    public static final JSONMappingType __DEFAULT = JSONMAPPING_TYPE_PATH;

    JSONMappingType(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Maps a stored code back to its constant; any unknown code falls back to PATH.
     */
    public static JSONMappingType valueOf(int value){
        switch (value) {
            case 0:
                return JSONMAPPING_TYPE_PATH;
            case 1:
                return JSONMAPPING_TYPE_DICTIONARY_KEY;
            case 2:
                return JSONMAPPING_TYPE_DICTIONARY_VALUE;
            case 3:
                return JSONMAPPING_TYPE_EXPRESSION;
        }
        return __DEFAULT;
    }
}

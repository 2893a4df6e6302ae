package com.lorvotor.reportplus.datalayer.providers.sql;

/**
*  Types of database objects.
 */
public enum SqlElementType
{
    /**
     * The table.
     */
    TABLE(0),
    /**
     * The view.
     */
    VIEW(1),
    /**
     * The procedure.
     */
    PROCEDURE(2),
    /**
     * The synonym.
     */
    SYNONYM(3),
    /**
     * The function.
     */
    FUNCTION(4);
    /**
     * Each constant carries a fixed integer code that valueOf(int) maps back to the constant.
     */
    private SqlElementType(int value)
    {
        _value = value;
    }

    private int _value;


    /**
     * Gets the int value that corresponds to the SqlElementType value type.
     * @return int value that corresponds to the SqlElementType value type.
     */
    public int getValue()
    {
        return _value;
    }


    /**
     * Returns SqlElementType based on the specified integer value.
     * @param value Integer value.
     * @return SqlElementType based on the specified integer value.
     */
    public static SqlElementType valueOf(int value)
    {
        // This overloads the built-in valueOf(String). Codes outside 0 to 4 return __DEFAULT,
        // which is TABLE, instead of failing. Such a code therefore cannot be told apart from 0
        // after conversion.
        switch (value)
        {
            case 0:
                return SqlElementType.TABLE;
            case 1:
                return SqlElementType.VIEW;
            case 2:
                return SqlElementType.PROCEDURE;
            case 3:
                return SqlElementType.SYNONYM;
            case 4:
                return SqlElementType.FUNCTION;
            default:
                return SqlElementType.__DEFAULT;
        }
    }

    /**
     *  SqlElementType default value.
     */
    public static final SqlElementType __DEFAULT = TABLE;
}

/*
 * Holds a database object's name, schema and kind (table, view, procedure, synonym or function).
 * Each setter returns the value it stored. The element type starts as SqlElementType.__DEFAULT,
 * which is TABLE, when the no-argument constructor is used.
 */
package com.lorvotor.reportplus.datalayer.providers.sql;

public class SqlElementInfo
{
    public SqlElementInfo()
    {
    }


    /**
     * Assigns through the setters, so any logic added to them also applies here.
     */
    public SqlElementInfo(String name, String schema, SqlElementType elementType)
    {
        setName(name);
        setSchema(schema);
        setElementType(elementType);
    }


    private String _name;


    public String setName(String value)
    {
        _name = value;
        return value;
    }


    public String getName()
    {
        return _name;
    }

    private String _schema;


    public String setSchema(String value)
    {
        _schema = value;
        return value;
    }


    public String getSchema()
    {
        return _schema;
    }

    private SqlElementType _elementType = SqlElementType.__DEFAULT;


    public SqlElementType setElementType(SqlElementType value)
    {
        _elementType = value;
        return value;
    }


    public SqlElementType getElementType()
    {
        return _elementType;
    }
}

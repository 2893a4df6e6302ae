/*
 * Holds a SQL string with its element type, set once through the constructor since the setters are
 * private.
 */
package com.lorvotor.reportplus.datalayer.providers.sql;

public class QueryInfo
{
	public QueryInfo(String query, SqlElementType elementType)
	{
		setQuery(query);
		setElementType(elementType);
	}
	
	private SqlElementType _elementType = SqlElementType.__DEFAULT;
	private SqlElementType setElementType(SqlElementType value)
	{
		_elementType = value;
		return value;
	}
	public SqlElementType getElementType()
	{
		return _elementType;
	}
	private String _query;
	private String setQuery(String value)
	{
		_query = value;
		return value;
	}
	public String getQuery()
	{
		return _query;
	}

}

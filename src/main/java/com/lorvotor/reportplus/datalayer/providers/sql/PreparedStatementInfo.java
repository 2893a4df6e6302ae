/*
 * Holds a SQL string with its bound parameter list and its element type. Setters are private, so
 * values are fixed by the constructor.
 */
package com.lorvotor.reportplus.datalayer.providers.sql;

import java.util.ArrayList;

public class PreparedStatementInfo
{
	public PreparedStatementInfo(String query, ArrayList parameters, SqlElementType elementType)
	{
		setQuery(query);
		setParameters(parameters);
		setElementType(elementType);
	}
	
	private ArrayList _parameters;
	private ArrayList setParameters(ArrayList value)
	{
		_parameters = value;
		return value;
	}
	public ArrayList getParameters()
	{
		return _parameters;
	}
	/**
	 * The default is always overwritten by the constructor, even with null.
	 */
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

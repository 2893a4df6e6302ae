package com.lorvotor.reportplus.datalayer.providers.sql;

/**
 * One database listed by a SQL metadata query.
 */
public class SqlDatabaseInfo
{
	private String _name;
	public String setName(String value) { _name = value; return value; }
	public String getName() { return _name; }

	public SqlDatabaseInfo()
	{
	}

	public SqlDatabaseInfo(String name)
	{
		setName(name);
	}
}

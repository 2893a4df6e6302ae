package com.lorvotor.reportplus.datalayer.engine.db;

import java.util.ArrayList;

public abstract class EMSQLiteDatabaseConnectionBase
{
	public abstract EMSQLiteStatement createStatementFromQuerySQL(String query);
    
    protected abstract Object executeScalar(String query);
    
    public abstract int executeNonQuery(String sql);
    
    protected abstract int castToInt(final Object val);
    
    protected abstract int insertOrUpdate(ArrayList columns, ArrayList values, String query);
    
    public abstract int executeNonQuery(String sql, ArrayList parameters);
	
	public int getUserVersion()
	{
		Object res = this.executeScalar("PRAGMA user_version;");
		return this.castToInt(res);
	}
	
	public void setUserVersion(int uv)
	{
		this.executeNonQuery("PRAGMA user_version=" + uv + ";");
	}
	
	public int insertOrUpdate(String table, ArrayList columnNames, ArrayList columnValues)
	{
		// Values are not put into the SQL text; the subclass receives them alongside the generated
		// statement.
		String sql = EMSQLiteDatabaseConnectionBase.getInsertOrUpdateSQL(table, columnNames);
		return this.insertOrUpdate(columnNames, columnValues, sql);
	}
	
	public static String getInsertOrUpdateSQL(String table, ArrayList columnNames)
	{
		String query = "REPLACE INTO `" + table + "` (";
		for (int i = 0; i < columnNames.size(); i++)
		{
			if (i > 0)
			{
				query += ", ";
			}
			query += "`" + (String) columnNames.get(i) + "`";
		}
		query += ") VALUES (";
		for (int i = 0; i < columnNames.size(); i++)
		{
			if (i > 0)
			{
				query += ", ";
			}
			query += "@" + (String) columnNames.get(i);
		}
		query += ")";
		
		return query;
	}
}

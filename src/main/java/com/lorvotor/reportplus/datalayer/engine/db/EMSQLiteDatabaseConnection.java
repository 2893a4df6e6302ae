/*
 * Connection used by the helpers to read rows, run schema statements in a transaction, read and
 * set the user version, and write rows.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.controls.ExecutionBlock;

import java.util.ArrayList;

public class EMSQLiteDatabaseConnection
{
    public EMSQLiteStatement createStatementFromQuerySQL(String s)
    {
        return null;
    }

    public void close()
    {
    }

    public void executeInTransaction(ExecutionBlock executionBlock)
    {
    }

	public void executeNonQuery(String sql)
	{
	}
	
	public int getUserVersion()
	{
		return 0;
	}
	
	public void setUserVersion(int v)
	{
	}
	
	/**
	 * EMFileStorage treats a return above zero as a successful write.
	 */
	public int insertOrUpdate(String table, ArrayList columns, ArrayList values)
	{
		return 0;
	}
}

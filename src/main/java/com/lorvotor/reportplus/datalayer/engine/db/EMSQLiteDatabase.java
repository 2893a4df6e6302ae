/*
 * Database handle for a file path; the helper base opens connections from it, and EMFileStorage
 * runs its writes through executeWithConnection.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

public class EMSQLiteDatabase
{
	public EMSQLiteDatabase(String dbPath)
	{
	}
	
	public EMSQLiteDatabaseConnection openConnection()
	{
		return null;
	}
	
	public boolean executeWithConnection(ExecuteWithConnectionDelegate executeWithConnectionDelegate)
	{
		return false;
	}
}

package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.NativeFileUtility;
import com.lorvotor.controls.NativeStringUtility;

public abstract class EMSQLiteDatabaseHelperBase
{
	private static int DB_FIRST_VERSION = 1;
	private EMSQLiteDatabase _dbLazy;
	
	/**
	 * With initLazy false, getDB runs inside this constructor, before subclass fields are set; a
	 * subclass whose getDBPath reads its own fields must pass true, as EMFileStorage does.
	 */
	protected EMSQLiteDatabaseHelperBase(boolean initLazy)
	{
		if (!initLazy)
		{
			this.getDB();
		}
	}
	
	/**
	 * Caches the handle after the first successful setup.
	 */
	protected EMSQLiteDatabase getDB()
	{
		if (this._dbLazy == null)
		{
			this._dbLazy = this.setupDb();
		}

		return this._dbLazy;
	}
	
	private EMSQLiteDatabase setupDb()
	{
		String dir = NativeStringUtility.removeLastPathComponent(this.getDBPath());
		NativeFileUtility.createDirectory(dir);
		final EMSQLiteDatabase db = new EMSQLiteDatabase(this.getDBPath());
		final EMSQLiteDatabaseConnection conn = db.openConnection();
		try
		{
			final int userVersion = conn.getUserVersion();
			if (userVersion < DB_FIRST_VERSION)
			{
				conn.executeInTransaction(new ExecutionBlock(){ public void invoke()
				{
					EMSQLiteDatabaseHelperBase.this.createDatabaseSchemaInTx(conn);
					conn.setUserVersion(EMSQLiteDatabaseHelperBase.DB_FIRST_VERSION);
				}}
				);
			}
			return db;
		}
		finally
		{
			conn.close();
		}
	}

	protected abstract String getDBPath();
	protected abstract void createDatabaseSchemaInTx(EMSQLiteDatabaseConnection conn);
}

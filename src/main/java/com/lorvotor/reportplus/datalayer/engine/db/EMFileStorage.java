/*
 * Keeps files under a cache root and records, in a SQLite table in fs.db, the relative path and
 * version for each file identifier. The table is read once into a map on first use; storeFile
 * changes disk, table and map together, and getFile answers from the map alone. storeFile, getFile
 * and clearCache all synchronize on one private lock. A new identifier gets its own directory
 * named by a generated UID, and later stores of that identifier reuse it.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.controls.NativeFileUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeRequestUtility;
import com.lorvotor.controls.NativeStringUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class EMFileStorage extends EMSQLiteDatabaseHelperBase
{

	private static ILogger _logger = LoggerFactory.getInstance().getLogger("EMFileStorage");
	/**
	 * Storage root of the form base/cacheName; the database file and every per-identifier
	 * directory sit under it.
	 */
	private String _storageBasePath;
	/**
	 * Maps identifier to EMFileStorageItemInfo; null until getFileMapping loads it, then kept in
	 * step with the table by storeFile.
	 */
	private HashMap _fileMappingLazy;
	private Object _lock = new Object();

	public EMFileStorage(String cacheName)
	{
		// Passing true defers opening the database to the first getDB call, after _storageBasePath
		// below is set, because getDBPath depends on it.
		super(true);
		this._storageBasePath = NativeRequestUtility.utility().getCachePath() + "/" + cacheName;
	}

	public EMFileStorage(final String cacheName, final String storgaeBasePath)
	{
		super(true);
		this._storageBasePath = storgaeBasePath + "/" + cacheName;
	}

	@Override
	protected String getDBPath()
	{
		// The database lives inside the storage root, so deleting the root in clearCache removes
		// it as well.
		return this._storageBasePath + "/fs.db";
	}

	@Override
	protected void createDatabaseSchemaInTx(final EMSQLiteDatabaseConnection conn)
	{
		// FileIdentifier is UNIQUE, so the REPLACE statement that insertOrUpdate builds overwrites
		// an identifier's row instead of adding a second one.
		conn.executeNonQuery("CREATE TABLE files (FileIdentifier TEXT UNIQUE NOT NULL, Path TEXT NOT NULL, Version TEXT)");
	}

	/**
	 * Loads every row once and caches the result. If the db or the statement is unavailable it
	 * returns null without caching, so a later call tries again. It is only called while holding
	 * _lock.
	 */
	private HashMap getFileMapping()
	{
		if (this._fileMappingLazy == null)
		{
			final EMSQLiteDatabase db = this.getDB();
			if (db == null)
			{
				return null;
			}
			EMSQLiteStatement stmt = null;
			final EMSQLiteDatabaseConnection conn = db.openConnection();
			try
			{
				stmt = conn.createStatementFromQuerySQL("SELECT FileIdentifier, Path, Version FROM files");
				if (stmt == null)
				{
					_logger.error("File Storage not working, can't read db");
					return null;
				}
				final HashMap fileMapping = new HashMap();
				while (stmt.moveNext())
				{
					final String fileIdentifier = stmt.getString(0);
					final String path = stmt.getString(1);
					final String version = stmt.getString(2);
					// Path is stored relative to the root and joined here, e.g. row path "d/r.pdf"
					// under root "/c/rp" gives "/c/rp/d/r.pdf".
					final EMFileStorageItemInfo info = new EMFileStorageItemInfo(path, version, this._storageBasePath + "/" + path);
					fileMapping.put(fileIdentifier, info);
				}
				this._fileMappingLazy = fileMapping;
			}
			finally
			{
				// The finally block closes the statement and connection on the early return as
				// well.
				if (stmt != null)
				{
					stmt.close();
				}
				conn.close();
			}
		}

		return this._fileMappingLazy;
	}

	private static String generateUniqueDir()
	{
		return NativeStringUtility.generateUID();
	}

	/**
	 * Returns false if the db or map is missing, or if the directory creation, file move or row
	 * write fails.
	 */
	public boolean storeFile(final String fileIdentifier, final String fileName, final String tmpFilePath, final String version)
	{
		synchronized(this._lock)
		{
			final EMSQLiteDatabase db = this.getDB();
			if (db == null)
			{
				return false;
			}
			final HashMap fileMapping = this.getFileMapping();
			if (fileMapping == null)
			{
				return false;
			}

			// Starts true for a known identifier, whose directory already exists.
			boolean result = true;
			String uniqueDirRelative;
			String oldFullPath = null;
			String backupPath = null;
			// An existing identifier reuses its directory: the old file is set aside, the new one
			// goes into the same folder, even under a different fileName, and the old file is
			// deleted once the new one is stored.
			if (fileMapping.containsKey(fileIdentifier))
			{
				final EMFileStorageItemInfo fileItem = (EMFileStorageItemInfo)fileMapping.get(fileIdentifier);
				final String fileToDelete = fileItem.getPath();
				uniqueDirRelative = NativeStringUtility.removeLastPathComponent(fileToDelete);
				oldFullPath = this._storageBasePath + "/" + fileToDelete;
				// The old file is set aside in its own directory under a fresh UID name.
				backupPath = this._storageBasePath + "/" + uniqueDirRelative + "/" + EMFileStorage.generateUniqueDir();
				NativeFileUtility.moveFile(oldFullPath, backupPath);
			}
			else
			{
				final String uniqueDir = EMFileStorage.generateUniqueDir();
				uniqueDirRelative = uniqueDir;
				// The directory creation result decides, through the && below, whether the move is
				// tried.
				result = NativeFileUtility.createDirectory(this._storageBasePath + "/" + uniqueDirRelative);
			}
			final String relativePath = uniqueDirRelative + "/" + fileName;
			result = result && NativeFileUtility.moveFile(tmpFilePath, this._storageBasePath + "/" + relativePath);
			if (result)
			{
				result = db.executeWithConnection(new ExecuteWithConnectionDelegate(){ public boolean invoke(final EMSQLiteDatabaseConnection conn)
				{
					// REPLACE on the UNIQUE FileIdentifier makes this an insert for new
					// identifiers and an overwrite for known ones.
					final int mod = conn.insertOrUpdate("files", new Object(){ public ArrayList invoke()
					{
							final ArrayList columnNames = new ArrayList();
							columnNames.add("FileIdentifier");
							columnNames.add("Path");
							columnNames.add("Version");

							return columnNames;
					}}
					.invoke(), new Object(){ public ArrayList invoke()
					{
							final ArrayList columnValues = new ArrayList();
							columnValues.add(fileIdentifier);
							columnValues.add(relativePath);
							columnValues.add(NativeNullableUtility.wrapNull(version));

							return columnValues;
					}}
					.invoke());

					// The map changes only when the row write reports a change, so the map never
					// holds a path the table lacks.
					final boolean succeed = mod > 0;
					if (succeed)
					{
						fileMapping.put(fileIdentifier, new EMFileStorageItemInfo(relativePath, version, EMFileStorage.this._storageBasePath + "/" + relativePath));
					}

					return succeed;
				}}
				);

			}

			// Set only when replacing: on success the old file is deleted, and on failure it moves
			// back to its old path, which the map still points to.
			if (backupPath != null)
			{
				if (result)
				{
					NativeFileUtility.deleteFile(backupPath);
				}
				else
				{
					NativeFileUtility.moveFile(backupPath, oldFullPath);
				}
			}
			return result;
		}
	}

	/**
	 * Returns null for an unknown identifier or an unreadable db; the file itself is not checked
	 * on disk.
	 */
	public EMFileStorageItemInfo getFile(final String fileIdentifier)
	{
		synchronized(this._lock)
		{
			final HashMap fileMapping = this.getFileMapping();
			if (fileMapping == null)
			{
				return null;
			}
			if (NativeDictionaryUtility.containsKey(fileMapping, fileIdentifier))
			{
				final EMFileStorageItemInfo item = (EMFileStorageItemInfo)fileMapping.get(fileIdentifier);
				return item;
			}

			return null;
		}
	}

	public void clearCache()
	{
		synchronized(this._lock)
		{
			NativeFileUtility.deleteDirectory(this._storageBasePath);
		}
	}
}

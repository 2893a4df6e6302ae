package com.lorvotor.reportplus.datalayer;

/**
 *  Defines storage options for caching.
 **/
public class CacheStorageOptions
{
	private boolean _registerCache;
	public boolean setRegisterCache(boolean value)
	{
		_registerCache = value;
		return value;
	}
	/**
	 *  True if the cache should be registered as the source of the request.
	 *  A cache to register should contain the latest request, should NOT be caching engine lookup cache and should NOT be in-memory copy.
	 */
	public boolean getRegisterCache()
	{
		return _registerCache;
	}
	private boolean _inMemoryCopy;
	public boolean setInMemoryCopy(boolean value)
	{
		_inMemoryCopy = value;
		return value;
	}
	/**
	 *  True if a memory copy of the cache should be kept.
	 *  Use this flag for temporary caches. Caches that are needed because of their tree structure.
	 */
	public boolean getInMemoryCopy()
	{
		return _inMemoryCopy;
	}
	private String _fileDir;
	public String setFileDir(String value)
	{
		_fileDir = value;
		return value;
	}
	/**
	 * @hide
	 */
	public String getFileDir()
	{
		return _fileDir;
	}

	/**
	 *	Creates an instance of Cache Storage Options, with default values.
	 */
	public CacheStorageOptions()
	{
		// Registering is on by default, while in-memory copy stays false and the file directory
		// stays null. Turn registering off for lookup or in-memory caches, since a registered
		// cache must be neither.
		this.setRegisterCache(true);
	}
}

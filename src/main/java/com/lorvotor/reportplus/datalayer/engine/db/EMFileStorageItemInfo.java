/*
 * Holds one stored file's details as EMFileStorage creates them: the path relative to the storage
 * root, an optional version, and the absolute path. The setters are private, so the values are
 * fixed once the object is built.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

public class EMFileStorageItemInfo
{

	private String _path;
	private String _version;
	private String _fullPath;

	public EMFileStorageItemInfo(final String path, final String version, final String fullPath)
	{
		this.setPath(path);
		this.setVersion(version);
		this.setFullPath(fullPath);
	}

	private String setPath(String value)
	{
		this._path = value;
		return value;
	}
	public String getPath()
	{
		return this._path;
	}

	private String setVersion(String value)
	{
		this._version = value;
		return value;
	}
	public String getVersion()
	{
		return this._version;
	}

	private String setFullPath(String value)
	{
		this._fullPath = value;
		return value;
	}
	public String getFullPath()
	{
		return this._fullPath;
	}

}

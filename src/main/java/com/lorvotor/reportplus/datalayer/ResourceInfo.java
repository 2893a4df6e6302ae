/*
 * Describes a fetched resource by its file name, content type, last-modified time and the cache
 * key it is stored under. The HashMap constructor and toJson convert through JsonUtility using the
 * same four keys, FileName, ContentType, LastModifiedOn and CacheKey, so an object saved with
 * toJson loads back with the same fields. The no-argument constructor leaves every field null for
 * callers to fill with the setters.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.Calendar;
import java.util.HashMap;

public class ResourceInfo {
	private String _fileName;

	public String setFileName(String value) {
		this._fileName = value;
		return value;
	}

	public String getFileName() {
		return this._fileName;
	}

	private String _contentType;

	public String setContentType(String value) {
		this._contentType = value;
		return value;
	}

	public String getContentType() {
		return this._contentType;
	}

	private Calendar _lastModifiedOn;

	public Calendar setLastModifiedOn(Calendar value) {
		this._lastModifiedOn = value;
		return value;
	}

	public Calendar getLastModifiedOn() {
		return this._lastModifiedOn;
	}

	/**
	 * ResourceManager sets this to the download cache key just before passing the resource to the
	 * success handler, whether the result came from a fresh download or from the cache.
	 */
	private String _cacheKey;

	public String setCacheKey(String value) {
		this._cacheKey = value;
		return value;
	}

	public String getCacheKey() {
		return this._cacheKey;
	}

	public ResourceInfo() {
	}

	public ResourceInfo(HashMap json) {
		setFileName(JsonUtility.loadString(json, "FileName"));
		setContentType(JsonUtility.loadString(json, "ContentType"));
		setLastModifiedOn(JsonUtility.loadDateTime(json, "LastModifiedOn"));
		setCacheKey(JsonUtility.loadString(json, "CacheKey"));
	}

	public HashMap toJson() {
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "FileName", getFileName());
		JsonUtility.saveObject(json, "ContentType", getContentType());
		JsonUtility.saveObject(json, "LastModifiedOn", getLastModifiedOn());
		JsonUtility.saveObject(json, "CacheKey", getCacheKey());
		return json;
	}
}

package com.lorvotor.controls;

import java.util.Calendar;
import java.util.HashMap;

/**
 * A file or folder of a cloud storage, as its service describes it: the service's JSON for the
 * item, plus the values the data layer reads. pathIdentifier is what the file manager of the
 * same service takes back to list, read or download the item.
 */
public class CloudFile {
	private HashMap _json;
	private String _name;
	private String _pathIdentifier;
	private String _mimeType;
	private String _openUrl;
	private String _downloadUrl;
	private String _userId;
	private boolean _isFolder;
	private ModifiedDate _modifiedDate;

	public CloudFile(HashMap json) {
		_json = json != null ? json : new HashMap();
	}

	public HashMap getJSONObject() {
		return _json;
	}

	public String setName(String value) {
		_name = value;
		return value;
	}

	public String getName() {
		return _name;
	}

	public String setPathIdentifier(String value) {
		_pathIdentifier = value;
		return value;
	}

	public String getPathIdentifier() {
		return _pathIdentifier;
	}

	public String setMimeType(String value) {
		_mimeType = value;
		return value;
	}

	public String getMimeType() {
		return _mimeType;
	}

	public String setOpenUrl(String value) {
		_openUrl = value;
		return value;
	}

	public String getOpenUrl() {
		return _openUrl;
	}

	public String setDownloadUrl(String value) {
		_downloadUrl = value;
		return value;
	}

	public String getDownloadUrl() {
		return _downloadUrl;
	}

	/**
	 * The id of the account that owns the file, where the service gives one.
	 */
	public String setUserId(String value) {
		_userId = value;
		return value;
	}

	public String getUserId() {
		return _userId;
	}

	public boolean setIsFolder(boolean value) {
		_isFolder = value;
		return value;
	}

	public boolean getIsFolder() {
		return _isFolder;
	}

	/**
	 * Null when the service gives no modification date.
	 */
	public ModifiedDate getModifiedDate() {
		return _modifiedDate;
	}

	/**
	 * Takes an ISO 8601 text; one that does not parse leaves the date unset.
	 */
	public void setModifiedDate(String iso8601) {
		Object date = ISO8601DateParser.tryParse(iso8601, ISO8601ParseReturnType.DATE);
		_modifiedDate = date instanceof Calendar ? new ModifiedDate((Calendar)date) : null;
	}

	/**
	 * The upper-case extension of the name ("report.pdf" gives "PDF"); without one, the upper-case
	 * subtype of the content type ("image/png" gives "PNG"); else null.
	 */
	public static String getFileType(String name, String contentType) {
		int dot = name != null ? name.lastIndexOf('.') : -1;
		if (dot >= 0 && dot < name.length() - 1)
			return name.substring(dot + 1).toUpperCase(java.util.Locale.ROOT);
		int slash = contentType != null ? contentType.indexOf('/') : -1;
		if (slash >= 0 && slash < contentType.length() - 1)
			return contentType.substring(slash + 1).split(";")[0].trim().toUpperCase(java.util.Locale.ROOT);
		return null;
	}

	protected String jsonString(String key) {
		Object value = _json.get(key);
		return value != null ? value.toString() : null;
	}

	public static class ModifiedDate {
		private Calendar _rawDate;

		public ModifiedDate(Calendar rawDate) {
			_rawDate = rawDate;
		}

		public Calendar getRawDate() {
			return _rawDate;
		}
	}
}

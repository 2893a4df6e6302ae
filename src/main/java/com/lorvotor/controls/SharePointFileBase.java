package com.lorvotor.controls;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An item of a SharePoint list or library. Its path identifier is the REST address of the item,
 * "<web url>/_api/web/lists(guid'<list id>')/items(<item id>)" followed by "/File" or "/Folder"
 * for files and folders, so the web, list and item can be read back from it.
 */
public class SharePointFileBase extends CloudFile {
	private static final Pattern LIST_ID = Pattern.compile("lists\\(guid'([^']*)'\\)");
	private static final Pattern LIST_ITEM_ID = Pattern.compile("items\\((\\d+)\\)");

	private String _parentWebUrl;

	public SharePointFileBase(HashMap json, String parentWebUrl) {
		super(json);
		_parentWebUrl = parentWebUrl;
	}

	public String getParentWebUrl() {
		return _parentWebUrl;
	}

	/**
	 * A file of a list item, by its list and item ids. Servers older than SharePoint Online
	 * (use2013FriendlyId), and items without ids, get the file by its path instead: a full URL or
	 * a path under the site.
	 */
	public static String createPathIdentifier(String siteUrl, String listId, String itemId, String filePath, boolean use2013FriendlyId) {
		String webUrl = trimSlash(siteUrl);
		if (!use2013FriendlyId && listId != null && itemId != null)
			return webUrl + "/_api/web/lists(guid'" + normalizeId(listId) + "')/items(" + itemId + ")/File";
		String serverRelativePath;
		if (filePath.startsWith("http://") || filePath.startsWith("https://"))
			serverRelativePath = pathOfUrl(filePath);
		else if (use2013FriendlyId)
			serverRelativePath = pathOfUrl(webUrl) + filePath;
		else
			serverRelativePath = filePath;
		return webUrl + "/_api/web/GetFileByServerRelativeUrl('" + encodeLiteral(serverRelativePath) + "')";
	}

	/**
	 * The web URL in front of "/_api/"; null when there is none.
	 */
	public static String getParentWebUrlFromPathIdentifier(String pathIdentifier) {
		int api = pathIdentifier != null ? pathIdentifier.indexOf("/_api/") : -1;
		return api >= 0 ? pathIdentifier.substring(0, api) : null;
	}

	public static String extractListId(String pathIdentifier) {
		Matcher m = LIST_ID.matcher(pathIdentifier);
		return m.find() ? m.group(1) : null;
	}

	public static String extractListItemId(String pathIdentifier) {
		Matcher m = LIST_ITEM_ID.matcher(pathIdentifier);
		return m.find() ? m.group(1) : null;
	}

	static String normalizeId(String id) {
		return StringHelper.toLowerCaseInvariant(id.replace("{", "").replace("}", ""));
	}

	static String trimSlash(String url) {
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * scheme://host of a URL.
	 */
	static String hostOfUrl(String url) {
		int start = url.indexOf("://");
		int slash = url.indexOf('/', start >= 0 ? start + 3 : 0);
		return slash >= 0 ? url.substring(0, slash) : url;
	}

	static String pathOfUrl(String url) {
		return url.substring(hostOfUrl(url).length());
	}

	/**
	 * An OData string literal (quotes doubled), percent-encoded so that it stays one URL path
	 * part.
	 */
	private static String encodeLiteral(String value) {
		return SharePointFileManager.encodeSharePointListUrl(value.replace("'", "''")).replace("#", "%23").replace("?", "%3F");
	}
}

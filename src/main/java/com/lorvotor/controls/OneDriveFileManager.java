/*
 * Maps the cloud file manager's calls onto Microsoft Graph v1.0 addresses: paged listing of a
 * folder's children, one item's metadata and content, and the signed-in user. Every call builds
 * its request with createRequestBuilder. Graph item JSON becomes a CloudFile through createFile,
 * whose driveId/itemId path identifier is what itemUrl later splits back into an address.
 */
package com.lorvotor.controls;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * OneDrive through Microsoft Graph. A file's path identifier is "driveId/itemId"; the root is the
 * signed-in user's drive.
 */
public class OneDriveFileManager extends CloudFileManager {
	private static final String API_URL = "https://graph.microsoft.com/v1.0";

	public OneDriveFileManager(String contextId, TokenState tokenState) {
		super(contextId, tokenState);
	}

	public CloudProviderType getProviderType() {
		return CloudProviderType.MICROSOFT;
	}

	public ArrayList getReadFilesScope() {
		ArrayList scope = new ArrayList();
		scope.add("Files.Read.All");
		return scope;
	}

	/**
	 * The folder's children, following @odata.nextLink.
	 */
	public Request getFilesInFolder(String path, CloudFilesBlock success, CloudErrorBlock error) {
		// A null or empty path lists the root of the user's own drive; any other path must be a
		// driveId/itemId pair, so "d1/i9" gives .../drives/d1/items/i9/children.
		final String url = (StringHelper.isNullOrEmpty(path) ? API_URL + "/me/drive/root" : itemUrl(path)) + "/children";
		// Null asks for the first page at url; after that, the value read under @odata.nextLink is
		// used as the full address of the next page.
		return pagedFilesRequest("value", "@odata.nextLink", next -> createRequestBuilder().setURL(next != null ? (String)next : url),
			entry -> createFile((HashMap)entry), success, error);
	}

	public Request getMetadata(final String path, CloudFileBlock success, CloudErrorBlock error) {
		return new StepRequest(fileBlock(success), errorBlock(error)) {
			protected void start() {
				send(createRequestBuilder().setURL(itemUrl(path)), response -> succeed(createFile(((CPJSONObject)response).getJSONObject())));
			}
		};
	}

	public Request downloadFile(final String path, String contentType, ObjectBlock progressBlock, FileDownloadedBlock success, CloudErrorBlock error) {
		return new DownloadRequest(success, error) {
			protected void start() {
				// Downloads the bytes from the item's /content address.
				download(createRequestBuilder().setURL(itemUrl(path) + "/content"));
			}
		};
	}

	/**
	 * The user info is Graph's user object (id, mail, userPrincipalName).
	 */
	public Request getAccountInfo(CloudAccountUserInfoBlock success, CloudErrorBlock error) {
		return new StepRequest(userInfoBlock(success), errorBlock(error)) {
			protected void start() {
				send(createRequestBuilder().setURL(API_URL + "/me"), response -> succeed(new CloudAccountUserInfo((CPJSONObject)response)));
			}
		};
	}

	private static String itemUrl(String path) {
		// The path is split at its first slash into the drive id and the item id, so it must
		// contain a '/'.
		int slash = path.indexOf('/');
		return API_URL + "/drives/" + path.substring(0, slash) + "/items/" + path.substring(slash + 1);
	}

	private static CloudFile createFile(HashMap json) {
		CloudFile file = new CloudFile(json);
		file.setName((String)json.get("name"));
		Object parent = json.get("parentReference");
		// The drive id comes from parentReference and joins the item id to form the driveId/itemId
		// identifier that itemUrl splits later.
		String driveId = parent instanceof HashMap ? (String)((HashMap)parent).get("driveId") : null;
		file.setPathIdentifier(driveId + "/" + json.get("id"));
		// Graph marks a folder by its folder facet and a file by its file facet; only the file
		// facet carries a mimeType.
		file.setIsFolder(json.containsKey("folder"));
		Object fileFacet = json.get("file");
		if (fileFacet instanceof HashMap)
			file.setMimeType((String)((HashMap)fileFacet).get("mimeType"));
		file.setModifiedDate((String)json.get("lastModifiedDateTime"));
		file.setOpenUrl((String)json.get("webUrl"));
		file.setDownloadUrl((String)json.get("@microsoft.graph.downloadUrl"));
		return file;
	}
}

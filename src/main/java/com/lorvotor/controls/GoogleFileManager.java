/*
 * Lists folders, reads metadata, downloads files and reads the account of Google Drive through v3
 * calls built with the manager's request builder. Path identifiers are split by GoogleFile into a
 * file id and, for shared drives, a drive id. Responses asked with FILE_FIELDS become GoogleFile
 * objects. Calls of more than one step run inside StepRequest or DownloadRequest, whose start
 * sends the first request and whose callback either succeeds or sends the next.
 */
package com.lorvotor.controls;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Google Drive through its API v3, including shared drives.
 */
public class GoogleFileManager extends CloudFileManager {
	private static final String API_URL = "https://www.googleapis.com/drive/v3";
	/**
	 * The fields each file request asks for, matching what the GoogleFile constructor reads; a
	 * field dropped here leaves that property unset.
	 */
	private static final String FILE_FIELDS = "id,name,mimeType,modifiedTime,webViewLink,driveId,owners(permissionId)";

	public GoogleFileManager(String contextId, TokenState tokenState) {
		super(contextId, tokenState);
	}

	public CloudProviderType getProviderType() {
		return CloudProviderType.GOOGLE;
	}

	public ArrayList getReadFilesScope() {
		ArrayList scope = new ArrayList();
		scope.add("https://www.googleapis.com/auth/drive.readonly");
		return scope;
	}

	/**
	 * The folder's children that are not in the trash, page by page (nextPageToken).
	 */
	public Request getFilesInFolder(String path, CloudFilesBlock success, CloudErrorBlock error) {
		// A null or empty path lists the Drive root; otherwise e.g. "d1/f9" lists folder f9 in
		// drive d1, and "f9" lists f9 with no drive.
		final String folderId = StringHelper.isNullOrEmpty(path) ? "root" : GoogleFile.extractFileId(path);
		final String driveId = StringHelper.isNullOrEmpty(path) ? null : GoogleFile.extractDriveId(path);
		return pagedFilesRequest("files", "nextPageToken", pageToken -> {
			HashMap params = new HashMap();
			params.put("q", "'" + folderId + "' in parents and trashed = false");
			params.put("fields", "nextPageToken,files(" + FILE_FIELDS + ")");
			params.put("pageSize", 1000);
			params.put("supportsAllDrives", "true");
			params.put("includeItemsFromAllDrives", "true");
			// A path with a drive id limits the listing to that drive.
			if (driveId != null) {
				params.put("corpora", "drive");
				params.put("driveId", driveId);
			}
			// The page token is added only when one is given.
			if (pageToken != null)
				params.put("pageToken", pageToken);
			return createRequestBuilder().setURL(API_URL + "/files").setQueryParametersToURL(params);
		}, entry -> new GoogleFile((HashMap)entry), success, error);
	}

	public Request getMetadata(final String path, CloudFileBlock success, CloudErrorBlock error) {
		return new StepRequest(fileBlock(success), errorBlock(error)) {
			protected void start() {
				send(fileRequest(path), response -> succeed(new GoogleFile(((CPJSONObject)response).getJSONObject())));
			}
		};
	}

	/**
	 * Reads the file's type first: a Google document is exported, any other file downloaded as
	 * it is.
	 */
	public Request downloadFile(final String path, String contentType, ObjectBlock progressBlock, FileDownloadedBlock success, CloudErrorBlock error) {
		final String url = API_URL + "/files/" + GoogleFile.extractFileId(path);
		return new DownloadRequest(success, error) {
			protected void start() {
				send(fileRequest(path), response -> {
					// First step: a Google document type maps to an Office export type, any other
					// type to null.
					String exportType = GoogleFile.exportType(((CPJSONObject)response).resolveStringForKey("mimeType"));
					HashMap params = new HashMap();
					if (exportType != null) {
						params.put("mimeType", exportType);
						download(createRequestBuilder().setURL(url + "/export").setQueryParametersToURL(params));
					} else {
						// alt=media returns the file's bytes rather than its metadata.
						params.put("alt", "media");
						params.put("supportsAllDrives", "true");
						download(createRequestBuilder().setURL(url).setQueryParametersToURL(params));
					}
				});
			}
		};
	}

	/**
	 * email and userId (the account's permission id) of Drive's about.user.
	 */
	public Request getAccountInfo(CloudAccountUserInfoBlock success, CloudErrorBlock error) {
		return new StepRequest(userInfoBlock(success), errorBlock(error)) {
			protected void start() {
				HashMap params = new HashMap();
				params.put("fields", "user");
				// fields=user limits the about response to the user object.
				send(createRequestBuilder().setURL(API_URL + "/about").setQueryParametersToURL(params), response -> {
					CPJSONObject user = ((CPJSONObject)response).resolveJSONForKey("user");
					CPJSONObject info = new CPJSONObject();
					// A missing user object gives a null email and userId rather than an error.
					info.setValueForKey("email", user != null ? user.resolveStringForKey("emailAddress") : null);
					info.setValueForKey("userId", user != null ? user.resolveStringForKey("permissionId") : null);
					succeed(new CloudAccountUserInfo(info));
				});
			}
		};
	}

	private HttpRequestBuilder fileRequest(String path) {
		HashMap params = new HashMap();
		params.put("fields", FILE_FIELDS);
		params.put("supportsAllDrives", "true");
		// Only the file id is taken from the path, e.g. "d1/f9" reads f9.
		return createRequestBuilder().setURL(API_URL + "/files/" + GoogleFile.extractFileId(path)).setQueryParametersToURL(params);
	}
}

/*
 * Lists, reads and downloads Box items, each method returning an unsent StepRequest whose steps
 * call the Box content API with the account's bearer token. Paths are BoxFile identifiers like
 * "folder/456", which BoxFile.extractType and extractId split into type and id.
 */
package com.lorvotor.controls;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Box through its content API (api.box.com/2.0).
 */
public class BoxFileManager extends CloudFileManager {
	private static final String API_URL = "https://api.box.com/2.0";
	private static final String FIELDS = "id,type,name,modified_at,owned_by";
	private static final int PAGE_SIZE = 1000;

	public BoxFileManager(String contextId, TokenState tokenState) {
		super(contextId, tokenState);
	}

	public CloudProviderType getProviderType() {
		return CloudProviderType.BOX;
	}

	/**
	 * Pages through the folder's items by offset until all of total_count are read.
	 */
	public Request getFilesInFolder(String path, CloudFilesBlock success, CloudErrorBlock error) {
		// A null or empty path becomes folder id "0"; otherwise only the id after the slash is
		// used.
		final String folderId = StringHelper.isNullOrEmpty(path) ? "0" : BoxFile.extractId(path);
		final ArrayList files = new ArrayList();
		return new StepRequest(filesBlock(success), errorBlock(error)) {
			protected void start() {
				// Cleared so that executing the request again does not keep an earlier run's
				// files.
				files.clear();
				page(0);
			}

			private void page(final int offset) {
				HashMap params = new HashMap();
				params.put("fields", FIELDS);
				params.put("limit", PAGE_SIZE);
				params.put("offset", offset);
				send(createRequestBuilder().setURL(API_URL + "/folders/" + folderId + "/items").setQueryParametersToURL(params), response -> {
					ArrayList entries = listForKey(response, "entries");
					for (Object entry : entries)
						files.add(new BoxFile((HashMap)entry));
					long total = ((CPJSONObject)response).resolveLongForKey("total_count");
					// With total_count 2500 it reads offsets 0, 1000 and 2000, then 2000+500
					// reaches the total and it succeeds. An empty page also ends paging, as does a
					// missing total, which is read as 0.
					if (entries.size() > 0 && offset + entries.size() < total)
						page(offset + entries.size());
					else
						succeed(files);
				});
			}
		};
	}

	public Request getMetadata(String path, CloudFileBlock success, CloudErrorBlock error) {
		// The type plus "s" gives the plural endpoint: "file/123" maps to /files/123 and
		// "folder/456" to /folders/456.
		final String url = API_URL + "/" + BoxFile.extractType(path) + "s/" + BoxFile.extractId(path);
		return new StepRequest(fileBlock(success), errorBlock(error)) {
			protected void start() {
				HashMap params = new HashMap();
				params.put("fields", FIELDS);
				send(createRequestBuilder().setURL(url).setQueryParametersToURL(params), response -> succeed(new BoxFile(((CPJSONObject)response).getJSONObject())));
			}
		};
	}

	public Request downloadFile(String path, String contentType, ObjectBlock progressBlock, FileDownloadedBlock success, CloudErrorBlock error) {
		// Only the id is used; the type part of the path does not change the URL.
		final String url = API_URL + "/files/" + BoxFile.extractId(path) + "/content";
		return new DownloadRequest(success, error) {
			protected void start() {
				download(createRequestBuilder().setURL(url));
			}
		};
	}

	/**
	 * The user info is Box's user object (id, login, name).
	 */
	public Request getAccountInfo(CloudAccountUserInfoBlock success, CloudErrorBlock error) {
		return new StepRequest(userInfoBlock(success), errorBlock(error)) {
			protected void start() {
				// Box's /users/me object is wrapped as the user info without renaming its keys.
				send(createRequestBuilder().setURL(API_URL + "/users/me"), response -> succeed(new CloudAccountUserInfo((CPJSONObject)response)));
			}
		};
	}
}

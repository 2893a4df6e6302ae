/*
 * Implements the cloud file manager for Dropbox. Each operation returns a StepRequest or
 * DownloadRequest whose start() builds an authorized POST through createRequestBuilder, then hands
 * the parsed answer to the success block wrapped by filesBlock, fileBlock or userInfoBlock. A
 * folder listing follows the cursor across pages into one shared list, and metadata entries become
 * CloudFile objects through createFile. The download passes its argument as ASCII-only JSON in a
 * header.
 */
package com.lorvotor.controls;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Dropbox through its API v2. A file's path identifier is its path (path_display); the root is
 * the empty path.
 */
public class DropboxFileManager extends CloudFileManager {
	/**
	 * RPC calls with JSON bodies go to the API host, while file bytes come from the separate
	 * content host.
	 */
	private static final String API_URL = "https://api.dropboxapi.com/2";
	private static final String CONTENT_URL = "https://content.dropboxapi.com/2";

	public DropboxFileManager(String contextId, TokenState tokenState) {
		super(contextId, tokenState);
	}

	public CloudProviderType getProviderType() {
		return CloudProviderType.DROPBOX;
	}

	public ArrayList getReadFilesScope() {
		ArrayList scope = new ArrayList();
		scope.add("files.metadata.read");
		scope.add("files.content.read");
		return scope;
	}

	/**
	 * list_folder, then list_folder/continue with the cursor while has_more.
	 */
	public Request getFilesInFolder(final String path, CloudFilesBlock success, CloudErrorBlock error) {
		final ArrayList files = new ArrayList();
		return new StepRequest(filesBlock(success), errorBlock(error)) {
			protected void start() {
				// The list is shared by every page of this request, so clearing it here means a
				// new start does not keep entries gathered earlier.
				files.clear();
				CPJSONObject body = new CPJSONObject();
				// A null path becomes the empty path, which is the root.
				body.setValueForKey("path", path != null ? path : "");
				page("/files/list_folder", body);
			}

			private void page(String action, CPJSONObject body) {
				// Each answer appends its entries before the next page is requested, so the final
				// list keeps the order the server returned them in.
				send(rpc(action, body), response -> {
					for (Object entry : listForKey(response, "entries"))
						files.add(createFile((HashMap)entry));
					CPJSONObject json = (CPJSONObject)response;
					// While has_more is true, the cursor from this answer drives a
					// list_folder/continue call through the same method. Only the last page calls
					// succeed, with the whole list.
					if (json.resolveBoolForKey("has_more", false)) {
						CPJSONObject next = new CPJSONObject();
						next.setValueForKey("cursor", json.resolveStringForKey("cursor"));
						page("/files/list_folder/continue", next);
					} else {
						succeed(files);
					}
				});
			}
		};
	}

	public Request getMetadata(final String path, CloudFileBlock success, CloudErrorBlock error) {
		return new StepRequest(fileBlock(success), errorBlock(error)) {
			protected void start() {
				CPJSONObject body = new CPJSONObject();
				body.setValueForKey("path", path);
				// The metadata answer is a single entry, so its underlying map goes straight to
				// createFile.
				send(rpc("/files/get_metadata", body), response -> succeed(createFile(((CPJSONObject)response).getJSONObject())));
			}
		};
	}

	/**
	 * The path goes in the Dropbox-API-Arg header, as JSON with non-ASCII characters escaped.
	 */
	public Request downloadFile(final String path, String contentType, ObjectBlock progressBlock, FileDownloadedBlock success, CloudErrorBlock error) {
		return new DownloadRequest(success, error) {
			protected void start() {
				CPJSONObject arg = new CPJSONObject();
				arg.setValueForKey("path", path);
				// The download carries no body; its only argument travels in the header, so the
				// content type marks an empty binary request.
				download(createRequestBuilder().setURL(CONTENT_URL + "/files/download").setHttpMethod(SessionHTTPMethod.POST)
					.addHeader("Dropbox-API-Arg", asciiJSON(arg.convertToString())).setContentType("application/octet-stream"));
			}
		};
	}

	/**
	 * The user info is Dropbox's account object (account_id, email, name).
	 */
	public Request getAccountInfo(CloudAccountUserInfoBlock success, CloudErrorBlock error) {
		return new StepRequest(userInfoBlock(success), errorBlock(error)) {
			protected void start() {
				// The call takes no arguments, so the JSON body is the literal text null.
				send(createRequestBuilder().setURL(API_URL + "/users/get_current_account").setHttpMethod(SessionHTTPMethod.POST)
					.setContentType("application/json").setBody("null"), response -> succeed(new CloudAccountUserInfo((CPJSONObject)response)));
			}
		};
	}

	/**
	 * Shared by the JSON calls: a POST to the API host with the serialized body.
	 */
	private HttpRequestBuilder rpc(String action, CPJSONObject body) {
		return createRequestBuilder().setURL(API_URL + action).setHttpMethod(SessionHTTPMethod.POST)
			.setContentType("application/json").setBody(body.convertToString());
	}

	private static CloudFile createFile(HashMap json) {
		CloudFile file = new CloudFile(json);
		file.setName((String)json.get("name"));
		file.setPathIdentifier((String)json.get("path_display"));
		// Only a .tag of "folder" marks a folder; every other tag counts as a file.
		file.setIsFolder("folder".equals(json.get(".tag")));
		// This is null when the entry has no server_modified value.
		file.setModifiedDate((String)json.get("server_modified"));
		return file;
	}

	private static String asciiJSON(String json) {
		StringBuilder sb = new StringBuilder();
		for (char c : json.toCharArray()) {
			if (c < 0x80)
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int)c));
		}
		return sb.toString();
	}
}

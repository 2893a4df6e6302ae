package com.lorvotor.controls;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * SharePoint through its REST API (_api). Online sites are read with the account's token and
 * JSON without metadata; on-premises sites with the user's credentials (NTLM or Basic), verbose
 * JSON, and a request digest kept per site and user as the session.
 * A path is a site URL (its subsites, lists and libraries), the path identifier of a list (its
 * items), of a library or folder (its folders and files), of a file, or "People:" and a site
 * URL (the site's users).
 */
public class SharePointFileManager extends CloudFileManager {
	private static final String ALLOWED_URL_CHARS = "%ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=";
	private static final String PEOPLE_PREFIX = "People:";

	private String _siteUrl;
	private ProvideCredentialsBlock _credentials;

	public SharePointFileManager(String contextId, TokenState tokenState) {
		super(contextId, tokenState);
	}

	public SharePointFileManager(String contextId, String siteUrl, ProvideCredentialsBlock credentials) {
		super(contextId, null);
		_siteUrl = siteUrl;
		_credentials = credentials;
	}

	public CloudProviderType getProviderType() {
		return CloudProviderType.SHARE_POINT;
	}

	public boolean getIsOnPrem() {
		return _credentials != null;
	}

	/**
	 * The site and the user the request digest is kept for.
	 */
	public String getSessionKey() {
		RQCredentials credentials = _credentials != null ? _credentials.invoke() : null;
		return "sharepoint:" + _siteUrl + ":" + (credentials == null ? "" : (credentials.getDomain() != null ? credentials.getDomain() + "\\" : "") + credentials.getUser());
	}

	public boolean isValidSession(Object data) {
		return data instanceof SharePointOnPremSessionInfo && ((SharePointOnPremSessionInfo)data).getExpirationTS() > System.currentTimeMillis();
	}

	/**
	 * Sends a request for a new request digest at once; sessionReadyBlock gets the
	 * SharePointOnPremSessionInfo.
	 */
	public IRequest refreshSession(final ObjectBlock sessionReadyBlock, CloudErrorBlock error) {
		return createRequestBuilderWithAcceptJson().setURL(SharePointFileBase.trimSlash(_siteUrl) + "/_api/contextinfo").setHttpMethod(SessionHTTPMethod.POST)
			.setSuccessHandler(response -> {
				CPJSONObject info = single(response);
				CPJSONObject contextInfo = info.containsKey("GetContextWebInformation") ? info.resolveJSONForKey("GetContextWebInformation") : info;
				long timeout = contextInfo.resolveLongForKey("FormDigestTimeoutSeconds");
				sessionReadyBlock.invoke(new SharePointOnPremSessionInfo(contextInfo.resolveStringForKey("FormDigestValue"), System.currentTimeMillis() + timeout * 1000));
			})
			.setErrorHandler(error).disableCallbacksOnMainThread().buildAndExecute();
	}

	/**
	 * A request that sends the account's token or the user's credentials and asks for JSON.
	 */
	public HttpRequestBuilder createRequestBuilderWithAcceptJson() {
		return createAuthorizedRequestBuilder().setAccept(getIsOnPrem() ? "application/json;odata=verbose" : "application/json;odata=nometadata");
	}

	/**
	 * Percent-encodes what may not stand in a URL (spaces, non-ASCII letters); what is already
	 * encoded stays as it is.
	 */
	public static String encodeSharePointListUrl(String url) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (ALLOWED_URL_CHARS.indexOf(c) >= 0) {
				sb.append(c);
				continue;
			}
			int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
			for (byte b : url.substring(i, end).getBytes(StandardCharsets.UTF_8))
				sb.append(String.format("%%%02X", b & 0xff));
			i = end - 1;
		}
		return sb.toString();
	}

	/**
	 * The fields of the list at listUrl, as SharePointField.
	 */
	public Request loadListFields(final String listUrl, ItemsBlock success, CloudErrorBlock error) {
		return new ListingRequest(itemsBlock(success), errorBlock(error)) {
			protected void start() {
				readAll(listUrl + "/fields", all -> {
					ArrayList fields = new ArrayList();
					for (Object o : (ArrayList)all)
						fields.add(new SharePointField(new CPJSONObject((HashMap)o)));
					succeed(fields);
				});
			}
		};
	}

	/**
	 * The views of the list at listUrl, as SharePointView.
	 */
	public Request loadListViews(final String listUrl, ItemsBlock success, CloudErrorBlock error) {
		return new ListingRequest(itemsBlock(success), errorBlock(error)) {
			protected void start() {
				readAll(listUrl + "/views?$expand=ViewFields", all -> {
					ArrayList views = new ArrayList();
					for (Object o : (ArrayList)all)
						views.add(new SharePointView(new CPJSONObject((HashMap)o)));
					succeed(views);
				});
			}
		};
	}

	public Request getFilesInFolder(String path, CloudFilesBlock success, CloudErrorBlock error) {
		final String target = StringHelper.isNullOrEmpty(path) ? _siteUrl : path;
		final String webUrl = target == null ? null : SharePointFileBase.getParentWebUrlFromPathIdentifier(target);
		final String listId = target == null ? null : SharePointFileBase.extractListId(target);
		return new ListingRequest(filesBlock(success), errorBlock(error)) {
			protected void start() {
				final ArrayList files = new ArrayList();
				if (target == null) {
					fail(new CloudError("No site URL to list", null));
					return;
				}
				if (target.startsWith(PEOPLE_PREFIX)) {
					readAll(SharePointFileBase.trimSlash(target.substring(PEOPLE_PREFIX.length())) + "/_api/web/siteusers", all -> {
						for (Object o : (ArrayList)all)
							files.add(new SharePointUser((HashMap)o));
						succeed(files);
					});
				} else if (webUrl == null) {
					final String site = SharePointFileBase.trimSlash(target);
					readAll(site + "/_api/web/webs", webs -> {
						for (Object o : (ArrayList)webs)
							files.add(new SharePointSite((HashMap)o));
						readAll(site + "/_api/web/lists?$expand=RootFolder&$filter=" + encodeSharePointListUrl("Hidden eq false"), lists -> {
							for (Object o : (ArrayList)lists) {
								HashMap json = (HashMap)o;
								boolean isLibrary = "1".equals(String.valueOf(json.get("BaseType")));
								files.add(isLibrary ? new SharePointLibrary(json, site) : new SharePointList(json, site));
							}
							succeed(files);
						});
					});
				} else if (target.endsWith("/RootFolder") || target.endsWith("/Folder")) {
					readAll(target + "/Folders?$expand=ListItemAllFields", folders -> {
						for (Object o : (ArrayList)folders) {
							String itemId = listItemId((HashMap)o);
							// folders outside the list's items, as a library's Forms, are left out
							if (itemId != null)
								files.add(new SharePointFolder((HashMap)o, webUrl, itemPath(webUrl, listId, itemId) + "/Folder"));
						}
						readAll(target + "/Files?$expand=ListItemAllFields", items -> {
							for (Object o : (ArrayList)items) {
								String itemId = listItemId((HashMap)o);
								String pathIdentifier = itemId != null ? itemPath(webUrl, listId, itemId) + "/File"
									: SharePointFileBase.createPathIdentifier(webUrl, null, null, (String)((HashMap)o).get("ServerRelativeUrl"), false);
								files.add(new SharePointFile((HashMap)o, webUrl, pathIdentifier));
							}
							succeed(files);
						});
					});
				} else {
					readAll(target + "/items", items -> {
						for (Object o : (ArrayList)items)
							files.add(new SharePointListItem((HashMap)o, webUrl, listId));
						succeed(files);
					});
				}
			}
		};
	}

	/**
	 * path is the path identifier of a file.
	 */
	public Request getMetadata(final String path, CloudFileBlock success, CloudErrorBlock error) {
		return new ListingRequest(fileBlock(success), errorBlock(error)) {
			protected void start() {
				send(createRequestBuilderWithAcceptJson().setURL(encodeSharePointListUrl(path)),
					response -> succeed(new SharePointFile(single(response).getJSONObject(), SharePointFileBase.getParentWebUrlFromPathIdentifier(path), path)));
			}
		};
	}

	public Request downloadFile(final String path, String contentType, ObjectBlock progressBlock, FileDownloadedBlock success, CloudErrorBlock error) {
		return new DownloadRequest(success, error) {
			protected void start() {
				download(createAuthorizedRequestBuilder().setURL(encodeSharePointListUrl(path) + "/$value"));
			}
		};
	}

	/**
	 * email and userId (login name) of the current user of the site.
	 */
	public Request getAccountInfo(CloudAccountUserInfoBlock success, CloudErrorBlock error) {
		return new ListingRequest(userInfoBlock(success), errorBlock(error)) {
			protected void start() {
				if (_siteUrl == null) {
					fail(new CloudError("No site URL to read the current user from", null));
					return;
				}
				send(createRequestBuilderWithAcceptJson().setURL(SharePointFileBase.trimSlash(_siteUrl) + "/_api/web/currentuser"), response -> {
					CPJSONObject user = single(response);
					CPJSONObject info = new CPJSONObject();
					info.setValueForKey("email", user.resolveStringForKey("Email"));
					info.setValueForKey("userId", user.resolveStringForKey("LoginName"));
					succeed(new CloudAccountUserInfo(info));
				});
			}
		};
	}

	/**
	 * The entries of a REST collection: the "results" of a verbose one, or the list itself.
	 */
	static ArrayList results(Object value) {
		if (value instanceof CPJSONObject)
			value = ((CPJSONObject)value).getJSONObject();
		if (value instanceof HashMap)
			value = ((HashMap)value).get("results");
		return value instanceof ArrayList ? (ArrayList)value : new ArrayList();
	}

	/**
	 * The object of a response, without the "d" of verbose JSON.
	 */
	private static CPJSONObject single(Object response) {
		CPJSONObject json = (CPJSONObject)response;
		return json.containsKey("d") ? json.resolveJSONForKey("d") : json;
	}

	private static String listItemId(HashMap json) {
		Object item = json.get("ListItemAllFields");
		Object id = item instanceof HashMap ? ((HashMap)item).get("Id") : null;
		return id != null ? NativeStringUtility.toString(id) : null;
	}

	private static String itemPath(String webUrl, String listId, String itemId) {
		return webUrl + "/_api/web/lists(guid'" + listId + "')/items(" + itemId + ")";
	}

	private HttpRequestBuilder createAuthorizedRequestBuilder() {
		if (!getIsOnPrem())
			return createRequestBuilder();
		return HttpRequestBuilder.create().setCredentials(_credentials.invoke());
	}

	private static RequestSuccessBlock itemsBlock(final ItemsBlock success) {
		return success == null ? null : (request, response) -> success.invoke((ArrayList)response);
	}

	/**
	 * Reads whole collections, page after page.
	 */
	private abstract class ListingRequest extends StepRequest {
		ListingRequest(RequestSuccessBlock success, RequestErrorBlock error) {
			super(success, error);
		}

		/**
		 * All entries of the collection at url, following the next-page link (__next of verbose
		 * JSON, odata.nextLink otherwise).
		 */
		protected void readAll(String url, ObjectBlock done) {
			readPage(encodeSharePointListUrl(url), new ArrayList(), done);
		}

		private void readPage(String url, final ArrayList all, final ObjectBlock done) {
			send(createRequestBuilderWithAcceptJson().setURL(url), response -> {
				CPJSONObject json = (CPJSONObject)response;
				String next;
				if (json.containsKey("d")) {
					CPJSONObject d = json.resolveJSONForKey("d");
					all.addAll(results(d));
					next = d.resolveStringForKey("__next");
				} else {
					all.addAll(results(json.resolveObjectForKey("value")));
					next = json.resolveStringForKey("odata.nextLink");
				}
				if (next != null)
					readPage(next, all, done);
				else
					done.invoke(all);
			});
		}
	}
}

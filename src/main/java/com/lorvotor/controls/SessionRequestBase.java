package com.lorvotor.controls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

/**
 * A request sent over HTTP (okhttp). Subclasses describe it through the resolve* methods; the
 * response goes to the success block parsed as resolveResponseType says, to the download block as
 * a file when one is set, and an HTTP status of 400 or more goes to the error block with the
 * status as code and the body as message. With a token state whose token has expired, the token
 * is refreshed before the request is sent, where an OAuth provider is there to refresh it with.
 */
public abstract class SessionRequestBase extends Request {
	private static final OkHttpClient _sharedClient = new OkHttpClient();

	private volatile Call _call;

	public SessionRequestBase() {
	}

	public SessionRequestBase(RequestSuccessBlock success, RequestErrorBlock error) {
		super(success, error);
	}

	public String resolveBaseURL() {
		return "";
	}

	public String resolveAction() {
		return "";
	}

	/**
	 * Query parameters; they are encoded when the URL is built.
	 */
	public HashMap resolveParams() {
		return new HashMap();
	}

	public String resolveURL() {
		String base = resolveBaseURL();
		String action = resolveAction();
		String url = (base != null ? base : "") + (action != null ? action : "");
		return RQHTTPUtils.appendQueryString(url, resolveParams(), true);
	}

	/**
	 * The address a request is sent to: with the system property services.endpointUrl set,
	 * https://HOST/REST goes to <services.endpointUrl>/HOST/REST. Addresses named with http://
	 * and Amazon's (pointed by aws.endpointUrl) stay as they are.
	 */
	public static String redirectURL(String url) {
		String endpoint = System.getProperty("services.endpointUrl");
		if (endpoint == null || endpoint.isEmpty() || url == null || !url.startsWith("https://"))
			return url;
		String rest = url.substring("https://".length());
		String host = rest.split("[/?]", 2)[0];
		if (host.endsWith(".amazonaws.com"))
			return url;
		return (endpoint.endsWith("/") ? endpoint : endpoint + "/") + rest;
	}

	public SessionHTTPMethod resolveHTTPMethod() {
		return SessionHTTPMethod.GET;
	}

	public SessionContentType resolveContentType() {
		return SessionContentType.FORM;
	}

	public String resolvePostContent() {
		return null;
	}

	public HashMap resolveAdditionalHeaderFields() {
		return null;
	}

	public SessionResponseType resolveResponseType() {
		return SessionResponseType.STRING;
	}

	public RQCredentials resolveCredentials() {
		return null;
	}

	protected TokenState resolveTokenState() {
		return null;
	}

	protected OAuthProvider resolveOAuthProvider() {
		return null;
	}

	/**
	 * What the success block gets for a JSON object response.
	 */
	public Object processJSONResponse(CPJSONObject response) {
		return response;
	}

	protected String resolveContentTypeHeader() {
		return resolveContentType() == SessionContentType.JSON ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8";
	}

	/**
	 * Sees the status and headers before the body is read; true stops the request there.
	 */
	protected boolean processHeaders(int statusCode, HashMap headers) {
		return false;
	}

	protected void configureClient(OkHttpClient.Builder builder) {
		final RQCredentials credentials = resolveCredentials();
		if (credentials != null)
			builder.authenticator(new CredentialsAuthenticator(credentials));
	}

	protected void configureRequest(okhttp3.Request.Builder builder) {
	}

	protected void handleError(CloudError error) {
		notifyError(error);
	}

	public void execute() {
		_cancelled = false;
		final TokenState tokenState = resolveTokenState();
		final OAuthProvider provider = resolveOAuthProvider();
		TokenObject token = tokenState != null ? tokenState.getToken() : null;
		boolean canRefresh = token != null && (token.getRefreshToken() != null || (provider != null && provider.isTwoLegged()));
		if (token != null && token.isExpired() && canRefresh && provider != null) {
			OAuthTokenStateCallback callback = new OAuthTokenStateCallback() {
				public void tokenStateRefreshed(TokenState state) {
					send();
				}

				public void tokenStateRefreshFailed(CloudError error) {
					handleError(error);
				}
			};
			IRequest refresh = tokenState.getRequestFactory() != null
				? tokenState.getRequestFactory().createRefreshRequest(tokenState, provider, callback, false)
				: new OAuthRefreshTokenRequest("refresh", tokenState, provider, null, callback);
			refresh.execute();
			return;
		}
		send();
	}

	public void cancel() {
		super.cancel();
		Call call = _call;
		if (call != null)
			call.cancel();
	}

	private void send() {
		if (_cancelled)
			return;
		okhttp3.Request httpRequest;
		OkHttpClient client;
		try {
			okhttp3.Request.Builder rb = new okhttp3.Request.Builder().url(redirectURL(resolveURL()));
			HashMap headers = resolveAdditionalHeaderFields();
			if (headers != null) {
				for (Object o : headers.entrySet()) {
					Map.Entry e = (Map.Entry)o;
					rb.header(e.getKey().toString(), String.valueOf(e.getValue()));
				}
			}
			TokenState tokenState = resolveTokenState();
			if (tokenState != null && tokenState.getToken() != null && tokenState.getToken().getAccessToken() != null)
				rb.header("Authorization", "Bearer " + tokenState.getToken().getAccessToken());
			SessionHTTPMethod method = resolveHTTPMethod();
			if (method == SessionHTTPMethod.POST || method == SessionHTTPMethod.PUT) {
				String content = resolvePostContent();
				byte[] bytes = content != null ? content.getBytes(StandardCharsets.UTF_8) : new byte[0];
				rb.method(method.name(), RequestBody.create(bytes, MediaType.get(resolveContentTypeHeader())));
			} else if (method == SessionHTTPMethod.HEAD) {
				rb.head();
			} else {
				rb.get();
			}
			configureRequest(rb);
			httpRequest = rb.build();
			OkHttpClient.Builder cb = _sharedClient.newBuilder();
			configureClient(cb);
			client = cb.build();
		} catch (Exception ex) {
			handleError(new CloudError(ex.getMessage(), ex));
			return;
		}
		Call call = client.newCall(httpRequest);
		_call = call;
		call.enqueue(new Callback() {
			public void onFailure(Call c, IOException e) {
				if (!_cancelled)
					handleError(new CloudError(e.getMessage(), e));
			}

			public void onResponse(Call c, Response response) {
				try {
					handleResponse(response);
				} catch (Exception ex) {
					if (!_cancelled)
						handleError(new CloudError(ex.getMessage(), ex));
				} finally {
					response.close();
				}
			}
		});
	}

	private void handleResponse(Response response) throws Exception {
		if (_cancelled)
			return;
		int status = response.code();
		HashMap headers = new HashMap();
		for (String name : response.headers().names())
			headers.put(name, String.join(", ", response.headers(name)));
		if (processHeaders(status, headers))
			return;
		ResponseBody body = response.body();
		if (status >= 400) {
			CloudError error = new CloudError(status, body != null ? body.string() : null, null);
			if (status == 401)
				error.setErrorType(CloudErrorType.NEEDS_OAUTHORIZE);
			handleError(error);
			return;
		}
		Number max = getMaxDownloadSize();
		if (max != null && body != null && body.contentLength() > max.longValue()) {
			handleError(new CloudError(CloudError.errorMaxDownloadSize, "The download is larger than the maximum size", null));
			return;
		}
		InputStream in = body != null ? body.byteStream() : InputStream.nullInputStream();
		if (getDownloadsToFile()) {
			File file = File.createTempFile("download", null);
			if (!copy(in, file, max)) {
				file.delete();
				handleError(new CloudError(CloudError.errorMaxDownloadSize, "The download is larger than the maximum size", null));
				return;
			}
			notifyDownloaded(file.getAbsolutePath());
			return;
		}
		processResponse(in);
	}

	/**
	 * Hands the body to the success block as the response type says.
	 */
	protected void processResponse(InputStream in) throws Exception {
		SessionResponseType type = resolveResponseType();
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		if (type == SessionResponseType.XML) {
			notifySuccess(new NativeXmlProxy(text));
		} else if (type == SessionResponseType.JSON || type == SessionResponseType.JSON_STREAMING) {
			Object json = text.trim().length() == 0 ? null : NativeJSONUtility.parse(text);
			notifySuccess(json instanceof HashMap ? processJSONResponse(new CPJSONObject((HashMap)json)) : json);
		} else {
			notifySuccess(text);
		}
	}

	private static boolean copy(InputStream in, File file, Number max) throws IOException {
		long total = 0;
		byte[] buffer = new byte[65536];
		try (OutputStream out = new FileOutputStream(file)) {
			int n;
			while ((n = in.read(buffer)) > 0) {
				total += n;
				if (max != null && total > max.longValue())
					return false;
				out.write(buffer, 0, n);
			}
		}
		return true;
	}

	/**
	 * Answers a challenge with NTLM when the server offers it, else with Basic; gives up after a
	 * second refusal.
	 */
	private static class CredentialsAuthenticator implements Authenticator {
		private final RQCredentials _credentials;
		private final NTLMAuthenticator _ntlm;

		CredentialsAuthenticator(RQCredentials credentials) {
			_credentials = credentials;
			_ntlm = new NTLMAuthenticator(credentials.getUser(), credentials.getPassword(), credentials.getDomain());
		}

		public okhttp3.Request authenticate(Route route, Response response) throws IOException {
			for (String challenge : response.headers("WWW-Authenticate")) {
				if (challenge.startsWith("NTLM"))
					return _ntlm.authenticate(route, response);
			}
			if (response.request().header("Authorization") != null)
				return null;
			// a domain account signs in with its domain in front of its name, as with NTLM
			String user = (_credentials.getDomain() != null && _credentials.getDomain().length() > 0 ? _credentials.getDomain() + "\\" : "")
				+ (_credentials.getUser() != null ? _credentials.getUser() : "");
			String password = _credentials.getPassword() != null ? _credentials.getPassword() : "";
			return response.request().newBuilder().header("Authorization", Credentials.basic(user, password, StandardCharsets.UTF_8)).build();
		}
	}
}

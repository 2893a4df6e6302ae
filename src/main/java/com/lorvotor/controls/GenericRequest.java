/*
 * A request whose URL, method, body, headers, credentials and response handling come from package
 * fields that HttpRequestBuilder fills before build; SessionRequestBase reads them through the
 * resolve* overrides and the configure hooks. execute may first go through a pre-execute block,
 * whose returned work is kept so cancel stops both. processResponse takes one path: a stream block
 * the caller completes, a push JSON parser, or the base parsing by response type. An error
 * interceptor may stop an error before the base handler reports it.
 */
package com.lorvotor.controls;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * A request described by its settings rather than by a subclass; HttpRequestBuilder makes it.
 */
public class GenericRequest extends SessionRequestBase {
	String _url;
	SessionHTTPMethod _httpMethod = SessionHTTPMethod.GET;
	HashMap _headers = new LinkedHashMap();
	String _body;
	String _contentType;
	SessionResponseType _responseType = SessionResponseType.JSON;
	RQCredentials _credentials;
	boolean _preemptiveAuthentication;
	int _timeout;
	CookieStorageMode _cookieStorageMode;
	ProcessHeadersBlock _headersHandler;
	RequestPreExecuteBlock _preExecuteBlock;
	RequestErrorInterceptorBlock _errorInterceptorBlock;
	JsonPushEventHandler _jsonPushEventHandler;
	ProcessResponseStreamBlock _responseStreamBlock;
	OAuthProvider _oauthProvider;
	TokenState _tokenState;
	/**
	 * volatile so that cancel, called on another thread, sees the value execute stored.
	 */
	private volatile IRequest _preExecuteRequest;

	public GenericRequest() {
	}

	public void addHeader(String name, String value) {
		_headers.put(name, value);
	}

	@Override
	public String resolveBaseURL() {
		return _url;
	}

	@Override
	public String resolveURL() {
		return _url;
	}

	@Override
	public SessionHTTPMethod resolveHTTPMethod() {
		// __DEFAULT is sent as GET.
		return _httpMethod == SessionHTTPMethod.__DEFAULT ? SessionHTTPMethod.GET : _httpMethod;
	}

	@Override
	public String resolvePostContent() {
		return _body;
	}

	@Override
	protected String resolveContentTypeHeader() {
		// Without a set content type, a body is labeled as UTF-8 JSON.
		return _contentType != null ? _contentType : "application/json; charset=utf-8";
	}

	@Override
	public HashMap resolveAdditionalHeaderFields() {
		return _headers;
	}

	@Override
	public SessionResponseType resolveResponseType() {
		return _responseType;
	}

	@Override
	public RQCredentials resolveCredentials() {
		// In preemptive mode the credentials already go out as a Basic header in configureRequest,
		// so none are handed to the base here.
		return _preemptiveAuthentication ? null : _credentials;
	}

	@Override
	protected TokenState resolveTokenState() {
		return _tokenState;
	}

	@Override
	protected OAuthProvider resolveOAuthProvider() {
		return _oauthProvider;
	}

	@Override
	protected void configureRequest(okhttp3.Request.Builder builder) {
		// A null user or password becomes an empty string, e.g. user "a" with no password is
		// encoded as "a:" in UTF-8.
		if (_preemptiveAuthentication && _credentials != null) {
			String user = _credentials.getUser() != null ? _credentials.getUser() : "";
			String password = _credentials.getPassword() != null ? _credentials.getPassword() : "";
			builder.header("Authorization", Credentials.basic(user, password, StandardCharsets.UTF_8));
		}
	}

	@Override
	protected void configureClient(OkHttpClient.Builder builder) {
		super.configureClient(builder);
		// A timeout of 0 or less keeps the client's defaults; otherwise e.g. 30000 limits both the
		// whole call and each read to 30 seconds.
		if (_timeout > 0) {
			builder.callTimeout(_timeout, TimeUnit.MILLISECONDS);
			builder.readTimeout(_timeout, TimeUnit.MILLISECONDS);
		}
		// Only REQUEST mode keeps cookies, in a jar made new for this client; every other mode,
		// null included, stores none.
		if (_cookieStorageMode == CookieStorageMode.REQUEST)
			builder.cookieJar(new RequestCookieJar());
		else
			builder.cookieJar(CookieJar.NO_COOKIES);
	}

	@Override
	public void cancel() {
		super.cancel();
		// Read once into a local so the null check and the cancel act on the same value.
		IRequest preExecuteRequest = _preExecuteRequest;
		if (preExecuteRequest != null)
			preExecuteRequest.cancel();
	}

	@Override
	protected boolean processHeaders(int statusCode, HashMap headers) {
		// With no handler the result is false.
		return _headersHandler != null && _headersHandler.invoke(statusCode, headers);
	}

	@Override
	protected void handleError(CloudError error) {
		// The interceptor sees errors of requests not cancelled only; returning false ends the
		// error there, true passes it to the base handler.
		if (_errorInterceptorBlock != null && !isCancelled() && !_errorInterceptorBlock.invoke(this, error))
			return;
		super.handleError(error);
	}

	@Override
	protected void processResponse(InputStream in) throws Exception {
		if (_responseStreamBlock != null) {
			// One-element array so the callback can set the flag; success fires at most once
			// however often the block calls back.
			final boolean[] done = new boolean[1];
			_responseStreamBlock.invoke(this, in, new ExecutionBlock() {
				public void invoke() {
					if (!done[0]) {
						done[0] = true;
						notifySuccess(null);
					}
				}
			});
			return;
		}
		if (_jsonPushEventHandler != null) {
			// Holds the error the parser reports, since the anonymous block cannot assign a local.
			final CloudError[] parseError = new CloudError[1];
			boolean parsed = JsonPushParser.parse(in, _jsonPushEventHandler, new ErrorBlock() {
				public void invoke(CPError error) {
					parseError[0] = new CloudError(error.getErrorMessage(), error.getNativeError());
				}
			});
			// A failed parse with no reported error gets a generic message.
			if (parsed)
				notifySuccess(null);
			else
				handleError(parseError[0] != null ? parseError[0] : new CloudError("The response could not be parsed", null));
			return;
		}
		// Neither block set: the base parses the stream by response type.
		super.processResponse(in);
	}

	/**
	 * A pre-execute block decides when, and whether, the request is sent; the work it returns is
	 * cancelled with the request.
	 */
	@Override
	public void execute() {
		// Without a block the request is sent at once.
		if (_preExecuteBlock == null) {
			super.execute();
			return;
		}
		// The continuation calls the base execute directly, so sending does not re-enter this
		// override and run the block again.
		_preExecuteRequest = _preExecuteBlock.invoke(this, new ExecutionBlock() {
			public void invoke() {
				GenericRequest.super.execute();
			}
		});
	}

	/**
	 * Cookies kept only for the redirects and authentication round trips of one send.
	 */
	private static class RequestCookieJar implements CookieJar {
		/**
		 * A cookie with the same name, domain and path as a stored one replaces it.
		 */
		private final List<Cookie> _cookies = new ArrayList<Cookie>();

		public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
			for (Cookie c : cookies) {
				_cookies.removeIf(old -> old.name().equals(c.name()) && old.domain().equals(c.domain()) && old.path().equals(c.path()));
				_cookies.add(c);
			}
		}

		/**
		 * Returns a new list holding only the cookies whose matches accepts url.
		 */
		public synchronized List<Cookie> loadForRequest(HttpUrl url) {
			List<Cookie> result = new ArrayList<Cookie>();
			for (Cookie c : _cookies) {
				if (c.matches(url))
					result.add(c);
			}
			return result;
		}
	}
}

package com.lorvotor.controls;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a GenericRequest step by step. Unless told otherwise the response is parsed as JSON.
 * The success setters (setRequestSuccessBlock, setSuccessHandler, setJSONSuccessHandler) replace
 * one another, and so do the error setters.
 */
public class HttpRequestBuilder {
	private GenericRequest _request = new GenericRequest();
	private RequestSuccessBlock _successBlock;
	private RequestErrorBlock _errorBlock;
	private SessionRequestFileDownloadedBlock _downloadBlock;

	public HttpRequestBuilder() {
	}

	public HttpRequestBuilder(OAuthProvider provider, TokenState tokenState) {
		_request._oauthProvider = provider;
		_request._tokenState = tokenState;
	}

	public static HttpRequestBuilder create() {
		return new HttpRequestBuilder();
	}

	public static HttpRequestBuilder create(OAuthProvider provider, TokenState tokenState) {
		return new HttpRequestBuilder(provider, tokenState);
	}

	public HttpRequestBuilder setURL(String url) {
		_request._url = url;
		return this;
	}

	/**
	 * Appended as it is, with no separator added.
	 */
	public HttpRequestBuilder appendStringToURL(String value) {
		_request._url = (_request._url != null ? _request._url : "") + (value != null ? value : "");
		return this;
	}

	/**
	 * Adds the parameters, encoded, to the query string of the URL set so far.
	 */
	public HttpRequestBuilder setQueryParametersToURL(HashMap parameters) {
		_request._url = RQHTTPUtils.appendQueryString(_request._url != null ? _request._url : "", parameters, true);
		return this;
	}

	public HttpRequestBuilder setHttpMethod(SessionHTTPMethod method) {
		_request._httpMethod = method;
		return this;
	}

	public HttpRequestBuilder setAccept(String accept) {
		return addHeader("Accept", accept);
	}

	public HttpRequestBuilder setContentType(String contentType) {
		_request._contentType = contentType;
		return this;
	}

	public HttpRequestBuilder setBody(String body) {
		_request._body = body;
		return this;
	}

	public HttpRequestBuilder addHeader(String name, String value) {
		_request.addHeader(name, value);
		return this;
	}

	public HttpRequestBuilder addHeaders(HashMap headers) {
		if (headers != null) {
			for (Object o : headers.entrySet()) {
				Map.Entry e = (Map.Entry)o;
				addHeader(String.valueOf(e.getKey()), e.getValue() != null ? e.getValue().toString() : null);
			}
		}
		return this;
	}

	public HttpRequestBuilder setResponseType(SessionResponseType responseType) {
		_request._responseType = responseType;
		return this;
	}

	/**
	 * The response is fed to handler as it is read; the success block then gets null. A null
	 * handler leaves the response type as set.
	 */
	public HttpRequestBuilder expectJSONAndStreamParse(JsonPushEventHandler handler) {
		_request._jsonPushEventHandler = handler;
		if (handler != null)
			_request._responseType = SessionResponseType.JSON_STREAMING;
		return this;
	}

	/**
	 * The success handler is called once the block invokes its callback.
	 */
	public HttpRequestBuilder processResponseStream(ProcessResponseStreamBlock block) {
		_request._responseStreamBlock = block;
		return this;
	}

	public HttpRequestBuilder setCredentials(RQCredentials credentials) {
		return setBasicAuthCredentials(credentials, false);
	}

	/**
	 * Preemptive: the Basic header goes with the first request. Otherwise the credentials answer
	 * the server's challenge (NTLM when offered, else Basic).
	 */
	public HttpRequestBuilder setBasicAuthCredentials(RQCredentials credentials, boolean preemptive) {
		_request._credentials = credentials;
		_request._preemptiveAuthentication = preemptive;
		return this;
	}

	/**
	 * In milliseconds.
	 */
	public HttpRequestBuilder setTimeout(int timeout) {
		_request._timeout = timeout;
		return this;
	}

	public HttpRequestBuilder setCookieStorageMode(CookieStorageMode mode) {
		_request._cookieStorageMode = mode;
		return this;
	}

	public HttpRequestBuilder setMaxDownloadSize(Number maxDownloadSize) {
		_request.setMaxDownloadSize(maxDownloadSize);
		return this;
	}

	public HttpRequestBuilder setHeadersHandler(ProcessHeadersBlock handler) {
		_request._headersHandler = handler;
		return this;
	}

	public HttpRequestBuilder setPreExecuteBlock(RequestPreExecuteBlock block) {
		_request._preExecuteBlock = block;
		return this;
	}

	public HttpRequestBuilder setRequestErrorInterceptorBlock(RequestErrorInterceptorBlock block) {
		_request._errorInterceptorBlock = block;
		return this;
	}

	public HttpRequestBuilder disableCallbacksOnMainThread() {
		_request.setExecuteCallbacksOnMainThread(false);
		return this;
	}

	/**
	 * Kept for the callers: the built request is held by whoever runs it.
	 */
	public HttpRequestBuilder setRetainRequest(boolean retain) {
		return this;
	}

	public HttpRequestBuilder setRequestSuccessBlock(RequestSuccessBlock block) {
		_successBlock = block;
		return this;
	}

	public HttpRequestBuilder setRequestErrorBlock(RequestErrorBlock block) {
		_errorBlock = block;
		return this;
	}

	public HttpRequestBuilder setSuccessHandler(final ObjectBlock handler) {
		_successBlock = handler == null ? null : new RequestSuccessBlock() {
			public void invoke(RequestBase request, Object response) {
				handler.invoke(response);
			}
		};
		return this;
	}

	public HttpRequestBuilder setJSONSuccessHandler(final CPJSONObjectBlock handler) {
		_successBlock = handler == null ? null : new RequestSuccessBlock() {
			public void invoke(RequestBase request, Object response) {
				handler.invoke((CPJSONObject)response);
			}
		};
		return this;
	}

	public HttpRequestBuilder setErrorHandler(final CloudErrorBlock handler) {
		_errorBlock = handler == null ? null : new RequestErrorBlock() {
			public void invoke(RequestBase request, CloudError error) {
				handler.invoke(error);
			}
		};
		return this;
	}

	/**
	 * The body is saved to a temporary file, whose path goes to handler instead of the success
	 * block.
	 */
	public HttpRequestBuilder setFileDownloadedHandler(final FileDownloadedBlock handler) {
		_downloadBlock = handler == null ? null : new SessionRequestFileDownloadedBlock() {
			public void invoke(RequestBase request, String filePath) {
				handler.invoke(filePath);
			}
		};
		return this;
	}

	public GenericRequest build() {
		_request.setBlocks(_successBlock, _errorBlock, _downloadBlock);
		return _request;
	}

	public GenericRequest buildAndExecute() {
		GenericRequest request = build();
		request.execute();
		return request;
	}
}

/*
 * Drives requests built by HttpRequestBuilder and by the Google Ads and Marketo request classes
 * against an HttpServer started fresh on localhost for each test. The handler records each
 * request's method, URI, three headers and body in _received. It then answers with JSON that
 * echoes the path, except on three paths that act as a token endpoint, a first-call failure and a
 * missing resource. Each test routes both the success and the error block into one
 * CompletableFuture and waits up to ten seconds, so the type of the result shows which block ran.
 */
package com.lorvotor.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lorvotor.reportplus.datalayer.providers.googleads.GoogleAdsRequestBase;
import com.lorvotor.reportplus.datalayer.providers.googleads.GoogleAdsSearchRequest;
import com.lorvotor.reportplus.datalayer.providers.marketo.MarketoOAuthProvider;
import com.lorvotor.reportplus.datalayer.providers.marketo.MarketoRequest;
import com.lorvotor.reportplus.datalayer.providers.marketo.MarquetoRequestFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Requests against a small server on localhost that records what it receives.
 */
public class HttpRequestTest {
	private HttpServer _server;
	private String _base;
	/**
	 * Written on the server's handler thread and read on the test thread, so additions lock the
	 * list.
	 */
	private final List<String> _received = new ArrayList<String>();
	/**
	 * Counts requests to /flaky; only the first one gets a 500.
	 */
	private int _flakyCalls;

	@BeforeEach
	void start() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below to build _base, so
		// tests never clash over a fixed port.
		_server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		_server.createContext("/", this::handle);
		_server.start();
		_base = "http://localhost:" + _server.getAddress().getPort() + "/";
	}

	@AfterEach
	void stop() {
		// JUnit makes a new instance for each test method by default, so _received and _flakyCalls
		// also start empty each time.
		_server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		// The body is read in full before replying, so bodies such as the token refresh's form
		// fields are recorded exactly.
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = ex.getRequestURI().getPath();
		synchronized (_received) {
			_received.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " auth=" + ex.getRequestHeaders().getFirst("Authorization")
				+ " dev=" + ex.getRequestHeaders().getFirst("developer-token") + " x=" + ex.getRequestHeaders().getFirst("X-Test") + " body=" + body);
		}
		int status = 200;
		String reply = "{\"ok\":true,\"path\":\"" + path + "\"}";
		if (path.equals("/identity/oauth/token"))
			reply = "{\"access_token\":\"new-token\",\"expires_in\":3600}";
		else if (path.equals("/flaky") && _flakyCalls++ == 0) {
			status = 500;
			reply = "try again";
		} else if (path.equals("/missing")) {
			status = 404;
			reply = "no such thing";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/**
	 * Both helpers complete the same future, so whichever block fires first fixes the result, and
	 * the cast in each test fails if the wrong block ran.
	 */
	private static RequestSuccessBlock success(CompletableFuture<Object> result) {
		return new RequestSuccessBlock() {
			public void invoke(RequestBase request, Object response) {
				result.complete(response);
			}
		};
	}

	private static RequestErrorBlock error(CompletableFuture<Object> result) {
		return new RequestErrorBlock() {
			public void invoke(RequestBase request, CloudError error) {
				result.complete(error);
			}
		};
	}

	@Test
	void getWithHeadersAndQueryGivesParsedJSON() throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<Object>();
		HashMap params = new HashMap();
		params.put("q", "a b");
		HttpRequestBuilder.create().setURL(_base).appendStringToURL("items").setQueryParametersToURL(params)
			.setHttpMethod(SessionHTTPMethod.GET).setAccept("application/json").addHeader("X-Test", "1")
			.setRequestSuccessBlock(success(result)).setRequestErrorBlock(error(result)).buildAndExecute();

		CPJSONObject json = (CPJSONObject)result.get(10, TimeUnit.SECONDS);
		assertEquals("/items", json.resolveStringForKey("path"));
		// The space in the query value goes out as %20, not '+', and headers that were not set are
		// recorded as null.
		assertEquals("GET /items?q=a%20b auth=null dev=null x=1 body=", _received.get(0));
	}

	@Test
	void postSendsBodyAndHeadersWithBearerToken() throws Exception {
		String oldBase = GoogleAdsRequestBase.BASE_URL;
		// BASE_URL is a static shared by all Google Ads requests, so it is pointed at the local
		// server and restored in finally even when an assertion fails.
		GoogleAdsRequestBase.BASE_URL = _base;
		try {
			CPJSONObject token = new CPJSONObject();
			token.setValueForKey("access_token", "abc");
			TokenState state = new TokenState();
			state.setToken(new TokenObject(token));
			CompletableFuture<Object> result = new CompletableFuture<Object>();
			new GoogleAdsSearchRequest(state, "42", "SELECT x", success(result), error(result)).execute();

			CPJSONObject json = (CPJSONObject)result.get(10, TimeUnit.SECONDS);
			assertEquals("/customers/42/googleAds:search", json.resolveStringForKey("path"));
			assertEquals("POST /customers/42/googleAds:search auth=Bearer abc dev=" + GoogleAdsRequestBase.DEVELOPER_TOKEN
				+ " x=null body={\"query\":\"SELECT x\"}", _received.get(0));
		} finally {
			GoogleAdsRequestBase.BASE_URL = oldBase;
		}
	}

	@Test
	void httpErrorReachesErrorBlock() throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<Object>();
		// With no interceptor the 404 goes straight to the error block, and its status and reply
		// text become the CloudError's code and message.
		HttpRequestBuilder.create().setURL(_base + "missing").setRequestSuccessBlock(success(result)).setRequestErrorBlock(error(result)).buildAndExecute();

		CloudError error = (CloudError)result.get(10, TimeUnit.SECONDS);
		assertEquals(404, error.getErrorCode());
		assertEquals("no such thing", error.getErrorMessage());
	}

	@Test
	void errorKeptByTheInterceptorIsRetried() throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<Object>();
		HttpRequestBuilder.create().setURL(_base + "flaky").setRequestSuccessBlock(success(result)).setRequestErrorBlock(error(result))
			.setRequestErrorInterceptorBlock(new RequestErrorInterceptorBlock() {
				// On the first 500 getRetries() is 0, so the block asks for a retry and returns
				// false. The success result and the two calls to /flaky show that false keeps the
				// error from the error block while the retry runs. The true branch only matters if
				// the retry fails as well.
				public boolean invoke(GenericRequest request, CloudError error) {
					if (request.getRetries() > 0)
						return true;
					request.retry();
					return false;
				}
			}).buildAndExecute();

		assertTrue(result.get(10, TimeUnit.SECONDS) instanceof CPJSONObject);
		assertEquals(2, _flakyCalls);
	}

	@Test
	void expiredTokenIsRefreshedAtTheTokenAddressFirst() throws Exception {
		CPJSONObject token = new CPJSONObject();
		// An expirationTime of 1 makes the token expired, so the request must refresh it before
		// sending.
		token.setValueForKey("expirationTime", 1);
		// The factory carries the client id and secret that the refresh posts as form fields.
		TokenState state = new TokenState(new MarquetoRequestFactory("id", "secret"));
		state.setToken(new TokenObject(token));
		MarketoOAuthProvider provider = new MarketoOAuthProvider("ctx", _base, new OAuthKeys("id", "secret", null, null, null));
		CompletableFuture<Object> result = new CompletableFuture<Object>();
		MarketoRequest request = new MarketoRequest("leads", provider, state, success(result), error(result));
		request.setPath("rest/v1/leads.json");
		request.execute();

		assertTrue(result.get(10, TimeUnit.SECONDS) instanceof CPJSONObject);
		assertEquals("new-token", state.getToken().getAccessToken());
		assertFalse(state.getToken().isExpired());
		// The refresh is the first record, so it happened before the leads request; the second
		// record shows the leads request sent with the refreshed token.
		String refresh = _received.get(0);
		assertTrue(refresh.startsWith("POST /identity/oauth/token auth=null"), refresh);
		assertTrue(refresh.contains("grant_type=client_credentials") && refresh.contains("client_id=id") && refresh.contains("client_secret=secret"), refresh);
		assertEquals("GET /rest/v1/leads.json auth=Bearer new-token dev=null x=null body=", _received.get(1));
	}
}

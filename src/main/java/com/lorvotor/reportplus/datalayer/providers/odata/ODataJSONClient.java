package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.IRequest;
import com.lorvotor.controls.JsonPushEventHandler;
import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.controls.OAuthProvider;
import com.lorvotor.controls.ProcessHeadersBlock;
import com.lorvotor.controls.RQCredentials;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.SessionResponseType;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.json.JSONClient;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPushEventHandlerWithInfo;

import java.util.ArrayList;
import java.util.HashMap;

/// Represents the client with specified configuration which is used by the requestor.
class ODataJSONClient extends JSONClient
{
	private ODataParameterNameResolver _parameterNameResolver;
	private ODataParameterNameResolver setParameterNameResolver(ODataParameterNameResolver value) {
		_parameterNameResolver = value;
		return value;
	}

	private ODataParameterNameResolver getParameterNameResolver() {
		return _parameterNameResolver;
	}

	private String _selectValue;
	/// Represents the select value (i.e. $select).
	private String setSelectValue(String value) {
		_selectValue = value;
		return value;
	}

	private String getSelectValue() {
		return _selectValue;
	}

	private String _expandValue;
	/// Represents the expand value (i.e. $expand).
	private String setExpandValue(String value) {
		_expandValue = value;
		return value;
	}

	private String getExpandValue() {
		return _expandValue;
	}

	private String _filterValue;
	/// Represents the filter value (i.e. $filter).
	private String setFilterValue(String value) {
		_filterValue = value;
		return value;
	}

	private String getFilterValue() {
		return _filterValue;
	}

	private HashMap _queryParameters;
	/// Represents additional query parameters.
	private HashMap setQueryParameters(HashMap value) {
		_queryParameters = value;
		return value;
	}

	private HashMap getQueryParameters() {
		return _queryParameters;
	}

	private ODataPagingStrategy _pagingStrategy;
	/// Represents the paging strategy of the requests.
	private ODataPagingStrategy setPagingStrategy(ODataPagingStrategy value) {
		_pagingStrategy = value;
		return value;
	}

	private ODataPagingStrategy getPagingStrategy() {
		return _pagingStrategy;
	}

	private ODataJSONOpenTypeAnalyzer _openTypeAnalyzer;
	/// Represents open type scheme inferrer.
	private ODataJSONOpenTypeAnalyzer setOpenTypeAnalyzer(ODataJSONOpenTypeAnalyzer value) {
		_openTypeAnalyzer = value;
		return value;
	}

	private ODataJSONOpenTypeAnalyzer getOpenTypeAnalyzer() {
		return _openTypeAnalyzer;
	}

	private String _baseURL;
	/// Represents the OData service base URL.
	public String setBaseURL(String value) {
		_baseURL = value;
		return value;
	}

	public String getBaseURL() {
		return _baseURL;
	}

	private boolean _preemptiveAuthentication;
	/// Represents the flag that indicates if the requests to the endpoint should be pre-emptively authenticated.
	public boolean setPreemptiveAuthentication(boolean value) {
		_preemptiveAuthentication = value;
		return value;
	}

	public boolean getPreemptiveAuthentication() {
		return _preemptiveAuthentication;
	}

	private AuthenticationInfo _credentials;
	/// Represents the authentication info (credentials or token) for the OData service.
	public AuthenticationInfo setCredentials(AuthenticationInfo value) {
		_credentials = value;
		return value;
	}

	public AuthenticationInfo getCredentials() {
		return _credentials;
	}

	/// Initializes new instance of <see cref="ODataJSONClient"/> class.
	/// <param name="baseUrl">The base URL of the OData service.</param>
	/// <param name="entityUrl">The URL of the requested collection (i.e. "Products").</param>
	/// <param name="parameterNameResolver">Represents the helper that contains the name of the service-specific or version-specific request/response headers and parameters.</param>
	/// <param name="selectValue">The [$select] value.</param>
	/// <param name="expandValue">The [$expand] value.</param>
	/// <param name="filterValue">The [$filter] value.</param>
	/// <param name="queryParameters">Additional query parameters.</param>
	/// <param name="openTypeAnalyzer">The open type scheme inferrer.</param>
	/// <param name="pagingStrategy">The paging strategy.</param>
	/// <param name="pageSize">The maximum page size.</param>
	/// <param name="preemptiveAuthentication">Indicates if the requests to the endpoint should be pre-emptively authenticated.</param>
	public ODataJSONClient(String baseUrl, String entityUrl, ODataParameterNameResolver parameterNameResolver, String selectValue, String expandValue, String filterValue, HashMap queryParameters, ODataJSONOpenTypeAnalyzer openTypeAnalyzer, ODataPagingStrategy pagingStrategy, int pageSize, boolean preemptiveAuthentication) {
		// queryParameters must be non-null, because it is merged with putAll on every request that
		// does not follow a next-page link. baseUrl must be non-null whenever a relative path is
		// requested.
		this.setBaseURL(baseUrl);
		this.setPath(entityUrl);
		this.setParameterNameResolver(parameterNameResolver);
		this.setSelectValue(selectValue);
		this.setExpandValue(expandValue);
		this.setFilterValue(filterValue);
		this.setQueryParameters(queryParameters);
		this.setOpenTypeAnalyzer(openTypeAnalyzer);
		this.setPagingStrategy(pagingStrategy);
		// The strategy keeps a back reference to read the page size, so one strategy instance
		// serves one client. A second client would take it over.
		this.getPagingStrategy().setClient(this);
		this.setPageSize(pageSize);
		this.setPreemptiveAuthentication(preemptiveAuthentication);
		this.setOffsetParameterName("nextPageLink");
		this.setLimitParameterName("itemsPerPage");
		this.setSupportsPropertySelection(true);
		// The next-link strategy looks up the resolver's next-link key in the paging info, so that
		// key is collected here. Null key names are skipped.
		this.setJSONKeysForPagingInfo(new ArrayList());
		if (parameterNameResolver.getNextLink() != null) {
			this.getJSONKeysForPagingInfo().add(parameterNameResolver.getNextLink());
		}
		if (parameterNameResolver.getItemsCount() != null) {
			this.getJSONKeysForPagingInfo().add(parameterNameResolver.getItemsCount());
		}
	}

	/// Creates configured "Builder" instance for building the requests to the OData service.
	/// <param name="requestContext">The shared (between datalayer operation) context.</param>
	/// <param name="baseUrl">The URL of the resource to use.</param>
	/// <param name="path">The path to append to the end of the base URL.</param>
	/// <param name="responseType">The expected type of the response.</param>
	/// <param name="authenticationInfo">The credentials or token when provided.</param>
	/// <param name="queryParameters">The query parameters to append to the URL.</param>
	/// <param name="jsonPushEventHandler">The handler of JSON-related events.</param>
	/// <param name="headersHandler">The handler of HTTP request/response headers events.</param>
	/// <param name="preemptive">Indicates if the requests to the endpoint should be pre-emptively authenticated.</param>
	/// <param name="successBlock">The block to perform when the request completes successfully.</param>
	/// <param name="errorBlock">The block to perform if the request fails to complete for any reason.</param>
	public static HttpRequestBuilder createHttpRequestBuilder(IDataLayerRequestContext requestContext,
	                                                          String baseUrl,
															  String path,
															  SessionResponseType responseType, AuthenticationInfo authenticationInfo, HashMap queryParameters, JsonPushEventHandler jsonPushEventHandler, ProcessHeadersBlock headersHandler, boolean preemptive, RequestSuccessBlock successBlock, RequestErrorBlock errorBlock) {
		RQCredentials credentials = null;
		OAuthProvider oauthProvider = null;
		TokenState tokenState = null;
		// Credentials give basic auth and a token gives OAuth. Any other type, or null, sends the
		// request with neither.
		if (authenticationInfo instanceof AuthenticationCredentials) {
			AuthenticationCredentials authCreds = (AuthenticationCredentials)authenticationInfo;
			credentials = new RQCredentials(authCreds.getUser(), authCreds.getPassword(), authCreds.getDomain());
		}
		else if (authenticationInfo instanceof AuthenticationToken) {
			AuthenticationToken authToken = (AuthenticationToken)authenticationInfo;
			oauthProvider = ProvidersHelper.createGenericOAuthProvider(requestContext.getApplicationContextId(), authToken);
			tokenState = ((AuthenticationToken)authenticationInfo).getTokenState();
		}

		HttpRequestBuilder builder = HttpRequestBuilder.create(oauthProvider, tokenState)
				.setURL(baseUrl)
				.appendStringToURL(path)
				.setHttpMethod(SessionHTTPMethod.GET)
				.setResponseType(responseType)
				.expectJSONAndStreamParse(jsonPushEventHandler)
				.setBasicAuthCredentials(credentials, preemptive)
				.setQueryParametersToURL(queryParameters)
				.setHeadersHandler(headersHandler)
				.setRequestSuccessBlock(successBlock)
				.setRequestErrorBlock(errorBlock);
		// Accept is set only for JSON response types.
		if (responseType == SessionResponseType.JSON || responseType == SessionResponseType.JSON_STREAMING) {
			builder.setAccept("application/json");
		}
		return builder;
	}

	/// Creates HTTP request for the specified parameters.
	/// <param name="requestContext">The context used for the underlying request.</param>
	/// <param name="offset">The paging parameter.</param>
	/// <param name="path">The path of the requested resource.</param>
	/// <param name="jsonPushEventHandler">The handler of the JSON parsing events.</param>
	/// <param name="successHandler">The success handler invoked when the request is completed successfully.</param>
	/// <param name="errorHandler">The error handler invoked when an error is present.</param>
	@Override
	protected IRequest createRequest(IDataLayerRequestContext requestContext, String offset, String path,
			HashMap parameters, JSONPushEventHandlerWithInfo jsonPushEventHandler, RequestSuccessBlock successHandler,
			RequestErrorBlock errorHandler) {
		// Process paging strategy
		HashMap queryHeaders = new HashMap();
		HashMap queryParameters = new HashMap();
		// The strategy may add headers (such as Prefer) and query parameters. It returns a path
		// only when offset holds a next-page link.
		String nextPagePath = this.getPagingStrategy().process(offset, queryHeaders, queryParameters);
		if (nextPagePath != null) {
			path = nextPagePath;
		}

		// Determine which portion of the path string should be used as URL
		String url = null;
		String urlAppend = null;
		if (this.isRelativePath(path)) {
			url = canonicalizeBaseUrl(this.getBaseURL());
			urlAppend = path;
		}
		else {
			url = path;
			urlAppend = "";
		}

		// Add query parameters, if not using paging
		if (nextPagePath == null) {
			this.addQueryParameters(queryParameters);
		}

		// When an open type analyzer is set, it receives the JSON events in place of the handler
		// passed in, which then gets none.
		JsonPushEventHandler jsonPushHandler = this.getOpenTypeAnalyzer();
		if (jsonPushHandler == null) {
			jsonPushHandler = jsonPushEventHandler;
		}

		HttpRequestBuilder builder = ODataJSONClient.createHttpRequestBuilder(requestContext, url, urlAppend,
				SessionResponseType.JSON_STREAMING, this.getCredentials(), queryParameters, jsonPushHandler,
				null, this.getPreemptiveAuthentication(), successHandler, errorHandler);

		// Paging headers are added one by one after the builder is created.
		ArrayList headers = NativeDictionaryUtility.getKeys(queryHeaders);
		for(int i = 0; i < headers.size(); i++) {
			String key = (String)headers.get(i);
			builder.addHeader(key, (String)queryHeaders.get(key));
		}

		return builder.build();
	}

	/// Gets the next page parameter from the specified paging info.
	/// <param name="pagingInfo">The paging info.</param>
	/// <param name="lastPageRowCount">The row count of the last page.</param>
	/// <param name="rowCountSoFar">The row count returned so far.</param>
	@Override
	protected String getNextPageParameter(HashMap pagingInfo, int lastPageRowCount, int rowCountSoFar) {
		// rowCountSoFar is not passed on. The strategy decides from the paging info and the last
		// page's row count only.
		return this.getPagingStrategy().getNextPageParameter(pagingInfo, lastPageRowCount);
	}

	/**
	 * Appends "/" only when it is missing, so "a" and "a/" both become "a/". url must be non-null.
	 */
	private String canonicalizeBaseUrl(String url) {
		if (!url.endsWith("/")) {
			url += "/";
		}
		return url;
	}

	/**
	 * Any path beginning with "http", which includes "https", counts as absolute.
	 */
	private boolean isRelativePath(String path) {
		return !path.startsWith("http");
	}

	private void addQueryParameters(HashMap parameters) {
		if (this.getSelectValue() != null) {
			parameters.put("$select", this.getSelectValue());
		}
		if (this.getExpandValue() != null) {
			parameters.put("$expand", this.getExpandValue());
		}
		if (this.getFilterValue() != null) {
			parameters.put("$filter", this.getFilterValue());
		}
		// Added last, so these entries override $select, $expand and $filter entries of the same
		// name.
		parameters.putAll(this.getQueryParameters());
	}
}

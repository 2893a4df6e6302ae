package com.lorvotor.reportplus.datalayer.providers.odata;

import java.util.HashMap;

/// A strategy for paging in OData services.
abstract class ODataPagingStrategy
{
	/**
	 * Back reference set by the ODataJSONClient constructor. process must return either the path
	 * to request, or null to keep the client's own path and query parameters.
	 */
	private ODataJSONClient _client;
	/// Represents the owner of strategy.
	public ODataJSONClient setClient(ODataJSONClient value) {
		_client = value;
		return value;
	}

	public ODataJSONClient getClient() {
		return _client;
	}

	/// Returns the next page parameter from the specified paging info.
	/// <param name="pagingInfo">The paging info.</param>
	/// <param name="lastPageRowCount">The row count of the last page.</param>
	public abstract String getNextPageParameter(HashMap pagingInfo, int lastPageRowCount);

	/// Process paging strategy and returns the next request path.
	/// <param name="offset">The "offset" value provided for the request.</param>
	/// <param name="queryHeaders">Allows the paging strategy to provide paging-related headers.</param>
	/// <param name="queryParameters">Allows the paging strategy to provide paging-related query parameters.</param>
	public abstract String process(String offset, HashMap queryHeaders, HashMap queryParameters);
}

package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.controls.NativeStringUtility;

import java.util.HashMap;

/// A strategy for paging in OData service based on the "next-link" value provided by the response.
class ODataPagingNextLinkStrategy extends ODataPagingStrategy
{
	/**
	 * Prefixed to next-link offsets so that process can tell them apart from other offsets and
	 * strip the prefix again.
	 */
	private static final String TOKEN = "##__ODataPagingNextLinkStrategy__##";

	private ODataParameterNameResolver _parameterNameResolver;
	/// Represents the helper that contains the name of the service-specific or version-specific parameters and headers.
	protected ODataParameterNameResolver setParameterNameResolver(ODataParameterNameResolver value) {
		_parameterNameResolver = value;
		return value;
	}

	protected ODataParameterNameResolver getParameterNameResolver() {
		return _parameterNameResolver;
	}

	/// Creates an instance of <see cref="ODataPagingNextLinkStrategy"/> class.
	/// <param name="parameterNameResolver">The name resolver of parameters.</param>
	public ODataPagingNextLinkStrategy(ODataParameterNameResolver parameterNameResolver) {
		this.setParameterNameResolver(parameterNameResolver);
	}

	/// Returns the next page parameter from the specified paging info.
	/// <param name="pagingInfo">The paging info.</param>
	/// <param name="lastPageRowCount">The row count of the last page.</param>
	@Override
	public String getNextPageParameter(HashMap pagingInfo, int lastPageRowCount) {
		if (pagingInfo.containsKey(this.getParameterNameResolver().getNextLink())) {
			// For example, a next link "Products?$skiptoken=5" becomes the offset TOKEN +
			// "Products?$skiptoken=5". A missing link gives null.
			return ODataPagingNextLinkStrategy.TOKEN + (String)pagingInfo.get(this.getParameterNameResolver().getNextLink());
		}
		return null;
	}

	/// Process paging strategy and returns the next request path.
	/// <param name="offset">The "offset" value provided for the request.</param>
	/// <param name="queryHeaders">Allows the paging strategy to provide paging-related headers.</param>
	/// <param name="queryParameters">Allows the paging strategy to provide paging-related query parameters.</param>
	@Override
	public String process(String offset, HashMap queryHeaders, HashMap queryParameters) {
		// A page size of 0 or less sends no Prefer header. Otherwise the value is the resolver's
		// name, "=" and the size, so 100 gives "<name>=100".
		if (this.getClient().getPageSize() > 0) {
			queryHeaders.put("Prefer", this.getParameterNameResolver().getMaxPageSize() + "=" + this.getClient().getPageSize());
		}

		if (offset != null && NativeStringUtility.startsWith(offset, ODataPagingNextLinkStrategy.TOKEN)) {
			// Returns the link without the prefix. Other offsets, including null, give null, so
			// the client keeps its own path.
			return NativeStringUtility.substring(offset, ODataPagingNextLinkStrategy.TOKEN.length(), offset.length() - ODataPagingNextLinkStrategy.TOKEN.length());
		}

		return null;
	}
}

/*
 * Adds a fallback to next-link paging: when the server sends no next link but did report a total
 * row count, paging goes on with $top and $skip. getNextPageParameter keeps a running count of
 * rows read and, on the first call, stores the total count from the response. process asks for
 * that count on the first request, using $inlinecount for version 3 and $count otherwise. When it
 * later sees the marker offset, it adds $top as the page size and $skip as the rows read so far.
 * The calls must alternate: process for a request, then getNextPageParameter for that page's
 * response.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.controls.NativeStringUtility;

import java.util.HashMap;

class ODataPagingTopStrategy extends ODataPagingNextLinkStrategy {
	
	/**
	 * Returned as the next page offset when paging goes on by count; process detects it by prefix.
	 */
	private static final String TOKEN = "##__ODataPagingTopStrategy__##";

	// #region Fields

	private boolean _isODataVersion3;

	private boolean setIsODataVersion3(boolean value) {
		return _isODataVersion3 = value;
	}

	private boolean getIsODataVersion3() {
		return _isODataVersion3;
	}

	// ---------------------------------------------------------------

	private int _currentCount;

	private int setCurrentCount(int value) {
		return _currentCount = value;
	}

	private int getCurrentCount() {
		return _currentCount;
	}

	// ---------------------------------------------------------------

	private int _totalCount;

	private int setTotalCount(int value) {
		return _totalCount = value;
	}

	private int getTotalCount() {
		return _totalCount;
	}

	// #endregion

	// #region Constructors

	public ODataPagingTopStrategy(ODataParameterNameResolver parameterNameResolver, boolean isODataVersion3) {
		super(parameterNameResolver);

		this.setIsODataVersion3(isODataVersion3);

		this.setCurrentCount(0);
		// -1 means no usable total count, which turns the $top/$skip fallback off.
		this.setTotalCount(-1);
	}

	// #endregion

	// #region Properties

	private boolean getIsTotalCountSupported() {
		return this.getTotalCount() != -1;
	}

	// #endregion

	@Override
	public String getNextPageParameter(HashMap pagingInfo, int lastPageRowCount) {
		// The total is read only while no rows have been counted. If the first page is empty, the
		// count is read again on the next call.
		if (this.getCurrentCount() == 0) {
			if (pagingInfo.containsKey(this.getParameterNameResolver().getItemsCount())) {
				// Version 3 sends the count as a string, version 4 as a number.
				String itemsCount = String.valueOf(pagingInfo.get(this.getParameterNameResolver().getItemsCount()));
				// A value that cannot be parsed becomes -1, so the fallback stays off.
				this.setTotalCount(NativeStringUtility.convertToInt(itemsCount, -1));
			}
		}

		this.setCurrentCount(this.getCurrentCount() + lastPageRowCount);

		String nextPageLink = super.getNextPageParameter(pagingInfo, lastPageRowCount);
		// The fallback is used only when the base strategy gives no link. Example: total 250 with
		// pages of 100 gives the marker after 100 and after 200, then null after 250.
		if (nextPageLink == null && this.getIsTotalCountSupported()) {
			// An empty page ends paging even if the reported total was not reached, so paging
			// cannot loop forever.
			if (lastPageRowCount > 0) {
				if (this.getCurrentCount() < this.getTotalCount()) {
					nextPageLink = ODataPagingTopStrategy.TOKEN;
				}
			}
		}

		return nextPageLink;
	}

	@Override
	public String process(String offset, HashMap queryHeaders, HashMap queryParameters) {
		String result = super.process(offset, queryHeaders, queryParameters);

		if (result == null) {
			if(this.getClient().getPageSize() > 0) {
				// This is the first request, so only the count is requested here, not $top or
				// $skip.
				if (offset == null && this.getCurrentCount() == 0) {
					if (this.getIsODataVersion3()) {
						queryParameters.put("$inlinecount", "allpages");
					} else {
						queryParameters.put("$count", "true");
					}
				} else if (offset != null && NativeStringUtility.startsWith(offset, ODataPagingTopStrategy.TOKEN)) {
					queryParameters.put("$top", this.getClient().getPageSize());
					// Skips the rows already read; on the third page of 100-row pages this is 200.
					queryParameters.put("$skip", this.getCurrentCount());
				}
			}
		}

		return result;
	}
}

package com.lorvotor.controls;

/**
 * Requests of the data.world API.
 */
public class DataDotWorldRequests {
	/**
	 * A builder addressed to the API root with the account's token; paths are appended to it,
	 * e.g. "/sql/owner/dataset".
	 */
	public static HttpRequestBuilder requestBuilder(String contextId, TokenState tokenState) {
		return HttpRequestBuilder.create(null, tokenState).setURL("https://api.data.world/v0");
	}
}

package com.lorvotor.controls;

/**
 * The request digest of an on-premises SharePoint site (from _api/contextinfo), sent as
 * X-RequestDigest, and when it expires, in milliseconds since 1970.
 */
public class SharePointOnPremSessionInfo {
	private String _requestDigest;
	private long _expirationTS;

	public SharePointOnPremSessionInfo(String requestDigest, long expirationTS) {
		_requestDigest = requestDigest;
		_expirationTS = expirationTS;
	}

	public String getRequestDigestHeaderValue() {
		return _requestDigest;
	}

	public long getExpirationTS() {
		return _expirationTS;
	}
}

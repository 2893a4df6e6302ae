package com.lorvotor.controls;

/**
 * REQUEST keeps cookies only for the redirects and retries of one request.
 */
public enum CookieStorageMode {
	REQUEST
}

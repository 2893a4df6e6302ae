package com.lorvotor.controls;

import java.util.HashMap;

/**
 * Receives the status code and headers of a response before its body is read; returning true
 * stops the request there, without a success callback.
 */
public interface ProcessHeadersBlock {
	public abstract boolean invoke(int statusCode, HashMap headers);
}

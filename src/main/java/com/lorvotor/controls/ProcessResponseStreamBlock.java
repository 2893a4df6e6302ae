package com.lorvotor.controls;

import java.io.InputStream;

/**
 * Reads the response body; callback must be invoked when the stream has been consumed.
 */
public interface ProcessResponseStreamBlock {
	public abstract void invoke(RequestBase request, InputStream stream, ExecutionBlock callback);
}

package com.lorvotor.controls;

/**
 * Runs before a request is sent; the request goes out only when completion is invoked.
 */
public interface RequestPreExecuteBlock {
	public abstract IRequest invoke(GenericRequest request, ExecutionBlock completion);
}

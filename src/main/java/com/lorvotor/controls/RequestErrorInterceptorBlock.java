package com.lorvotor.controls;

/**
 * Sees an error before the error block: true passes it on to the error block, false keeps it
 * (for example because a retry was started).
 */
public interface RequestErrorInterceptorBlock {
	public abstract boolean invoke(GenericRequest request, CloudError error);
}

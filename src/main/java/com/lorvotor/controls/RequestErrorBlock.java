/*
 * Receives the failed request and its CloudError; Request.notifyError skips it once cancelled.
 */
package com.lorvotor.controls;

public interface RequestErrorBlock {
	public abstract void invoke(RequestBase request, CloudError error);
}

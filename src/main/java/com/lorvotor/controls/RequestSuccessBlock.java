/*
 * Receives the request and its parsed response; Request.notifySuccess skips it once cancelled.
 */
package com.lorvotor.controls;

public interface RequestSuccessBlock {
	public abstract void invoke(RequestBase request, Object response);
}

/*
 * Wraps a TaskHandle as a RequestBase, so cancelling the request cancels the handle. execute does
 * nothing, and adapt returns null for a null handle instead of wrapping it.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.RequestBase;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public class RequestTaskHandleAdapter extends RequestBase {
	private TaskHandle _handle;

	public static RequestTaskHandleAdapter adapt(TaskHandle handle) {
		return handle != null ? new RequestTaskHandleAdapter(handle) : null;
	}

	public RequestTaskHandleAdapter(TaskHandle handle) {
		this._handle = handle;
	}

	public void cancel() {
		this._handle.cancel();
	}

	public void execute() {
	}
}

/*
 * Presents a TaskHandle as a RequestBase: cancelling the request cancels the task, and execute
 * does nothing.
 */
package com.lorvotor.reportplus.datalayer.providers.sharepoint;

import com.lorvotor.controls.RequestBase;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

class RequestTaskHandleAdapter extends RequestBase {
    public static RequestTaskHandleAdapter adapt(TaskHandle handle) {
        // A null handle yields null rather than an adapter whose cancel would throw.
        return (handle != null) ? new RequestTaskHandleAdapter(handle) : null;
    }

    private TaskHandle _handle;


    public RequestTaskHandleAdapter(TaskHandle handle) {
        _handle = handle;
    }

    public void execute() {
    }

    public void cancel() {
        _handle.cancel();
    }

}

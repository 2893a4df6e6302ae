/*
 * Serializes a dashboard to compressed JSON bytes on a background task from TaskExecutionService
 * and reports the outcome through callbacks. On success the handler receives the byte array; an
 * exception is wrapped as a ReportPlusError and passed to the error handler.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.TaskExecutionService;

public class NativeDashboardSerializer {
    public static void serializeCompressedJsonDashboardBytes(final DashboardModel dashboard, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        // The error handler is also handed to executeAsync alongside the task.
        TaskExecutionService.getInstance().executeAsync(new DataLayerAsyncBlock() {
            public void invoke() {
                try {
                    byte[] result = DashboardSerializationHelper.serializeCompressedJsonDashboardBytes(dashboard);
                    // This call sits inside the try, so an exception thrown by the handler itself
                    // also reaches the error handler, after the success callback has already run.
                    handler.invoke(result);
                } catch (Exception exc) {
                    errorHandler.invoke(ReportPlusError.createError(exc));
                }
            }
        }, errorHandler);
    }


}

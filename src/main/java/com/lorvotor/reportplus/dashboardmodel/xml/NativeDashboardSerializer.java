/*
 * Writes a DashboardModel as a zip archive holding a single JSON entry, either to a file or to a
 * byte array. The async entry points run on TaskExecutionService and report through callbacks. All
 * paths go through writeBytes, which opens the entry, streams the model's JSON into it and wraps
 * errorHandler to detect failures. Callers therefore learn of success through a boolean or a null
 * result rather than an exception.
 */
package com.lorvotor.reportplus.dashboardmodel.xml;

import com.lorvotor.reportplus.dashboardmodel.DashboardModel;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.TaskExecutionService;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NativeDashboardSerializer
{
    /**
     * Entry name shared with NativeDashboardDeserializer, which looks for this name when reading
     * an archive.
     */
    public static final String DashboardJsonFileName = "Dashboard.json";

    /**
     * Creates or overwrites the file at location, and calls handler only when writing reported no
     * error.
     */
    public static void serializeCompressedJsonDashboard(
            final DashboardModel dashboard,
            final String location,
            final DataLayerSuccessBlock handler,
            final DataLayerErrorBlock errorHandler)
    {
        TaskExecutionService.getInstance().executeAsync(
                new DataLayerAsyncBlock() {
                    public void invoke()
                    {
                        boolean success = false;
                        try (FileOutputStream output = new FileOutputStream(location))
                        {
                            success = writeBytes(dashboard, output, errorHandler);
                        }
                        catch (Exception exc)
                        {
                            errorHandler.invoke(ReportPlusError.createError(exc));
                            return;
                        }
                        if (success)
                            handler.invoke();
                    }
                }, errorHandler);
    }

    /**
     * Async wrapper whose success callback receives the finished archive bytes. A null result
     * means the error has already been reported, so the task returns without calling handler.
     */
    public static void serializeCompressedJsonDashboardBytes(
            final DashboardModel dashboard,
            final DataLayerObjectSuccessBlock handler,
            final DataLayerErrorBlock errorHandler)
    {
        TaskExecutionService.getInstance().executeAsync(
                new DataLayerAsyncBlock() {
                    public void invoke()
                    {
                        byte[] result = null;
                        try
                        {
                            if ((result = serializeCompressedJsonDashboardBytes(dashboard, errorHandler)) == null)
                                return;
                        }
                        catch (Exception exc)
                        {
                            errorHandler.invoke(ReportPlusError.createError(exc));
                            return;
                        }
                        handler.invoke(result);
                    }
                }, errorHandler);
    }

    /**
     * Synchronous variant that returns null when serialisation reported an error. toByteArray runs
     * only after writeBytes returns, when the zip stream has been closed and the archive's central
     * directory written.
     */
    public static byte[] serializeCompressedJsonDashboardBytes(
            DashboardModel dashboard, DataLayerErrorBlock errorHandler)
            throws IOException
    {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream())
        {
            boolean success = writeBytes(dashboard, output, errorHandler);
            return success ? output.toByteArray() : null;
        }
    }

    /**
     * Closing the ZipOutputStream at the end of the try block finishes the archive and also closes
     * the given output stream.
     */
    private static boolean writeBytes(
            DashboardModel dashboard,
            OutputStream output,
            DataLayerErrorBlock errorHandler)
            throws IOException
    {
        try (ZipOutputStream zipOutput = new ZipOutputStream(output))
        {
            ZipEntry dashboardEntry = new ZipEntry(DashboardJsonFileName);
            zipOutput.putNextEntry(dashboardEntry);
            // The one-element array lets the anonymous wrapper record a failure while still
            // forwarding the error to the caller's handler.
            final boolean[] failed = new boolean[1];
            serializeDashboardJson(dashboard, zipOutput, new DataLayerErrorBlock() {
                public void invoke(ReportPlusError error) {
                    failed[0] = true;
                    errorHandler.invoke(error);
                }});
            zipOutput.closeEntry();
            return !failed[0];
        }
    }

    /**
     * Errors are reported here rather than thrown, which is why writeBytes needs the wrapped
     * handler to notice them.
     */
    private static void serializeDashboardJson(
            DashboardModel dashboard,
            OutputStream stream,
            DataLayerErrorBlock errorHandler)
    {
        try
        {
            HashMap json = dashboard.toJson();
            String jsonStr = NativeDataLayerUtility.serializeToJson(json, errorHandler);
            // The writer is flushed but not closed, because closing it would close the zip stream
            // before closeEntry runs.
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            writer.write(jsonStr);
            writer.flush();
        }
        catch (Exception exc)
        {
            errorHandler.invoke(ReportPlusError.createError(exc));
        }
    }
}

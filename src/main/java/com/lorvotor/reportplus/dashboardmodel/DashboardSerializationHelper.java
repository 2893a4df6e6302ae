/*
 * Packs a dashboard into a zip archive that holds a single JSON entry, and reads it back. Writing
 * turns the model's toJson map into a JSON string and stores it under the entry name
 * EngineConstants.dashboardFileName. Reading scans the archive for that same name and builds a
 * DashboardModel from the parsed map.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.HashMapJsonDeserializer;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerException;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class DashboardSerializationHelper
{
    public static byte[] serializeCompressedJsonDashboardBytes(DashboardModel dashboard) throws IOException
    {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream())
        {
            writeBytes(dashboard, output);
            // Taken only after writeBytes has closed the zip stream, so the bytes include the
            // finished archive.
            return output.toByteArray();
        }
    }

    private static void writeBytes(DashboardModel dashboard, OutputStream output) throws IOException
    {
        try (ZipOutputStream zipOutput = new ZipOutputStream(output))
        {
            // serialize dashboard
            ZipEntry dashboardEntry = new ZipEntry(EngineConstants.dashboardFileName);
            zipOutput.putNextEntry(dashboardEntry);
            {
                serializeDashboardJson(dashboard, zipOutput);
            }
        }
    }

    private static void serializeDashboardJson(DashboardModel dashboard, OutputStream stream) throws IOException
    {
        HashMap json = dashboard.toJson();
        String jsonStr = NativeDataLayerUtility.serializeToJson(json, new DataLayerErrorBlock() {
            public void invoke(ReportPlusError error)
            {
                // Stops serialization by turning any error the serializer reports into a
                // DataLayerException, which is thrown without a throws clause.
                throw new DataLayerException(error);
            }
        });
        
        // Closing the writer flushes its buffer and also closes the zip stream beneath it, which
        // finishes the archive; nothing can be added to that archive afterwards.
        try (OutputStreamWriter writer = new OutputStreamWriter(stream))
        {
            writer.write(jsonStr);
        }
    }

    public static DashboardModel deserializeDashboard(InputStream inputStream) throws IOException
    {
        try (ZipInputStream zipInput = new ZipInputStream(inputStream))
        {
            ZipEntry zipEntry;
            while ((zipEntry = zipInput.getNextEntry()) != null)
            {
                if (zipEntry.getName().equals(EngineConstants.dashboardFileName))
                {
                    // The zip stream is now positioned at this entry's data, so only its bytes are
                    // parsed. The first entry with this name wins, and the zip stream, along with
                    // the caller's stream, is closed on return.
                    return deserializeDashboardFromJsonStream(zipInput);
                }
            }
        }
        // Reached for an empty archive or one without the entry, for example a zip whose only
        // entry has another name.
        throw new DataLayerException(new ReportPlusError("Dashboard file not found"));
    }
    
    public static DashboardModel deserializeDashboardFromJsonStream(InputStream inputStream) throws IOException
    {
        HashMap json = HashMapJsonDeserializer.deserializeJsonFromStream(inputStream);
        return new DashboardModel(json);
    }
}

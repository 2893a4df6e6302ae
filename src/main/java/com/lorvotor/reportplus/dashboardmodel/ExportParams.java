/*
 * Carries the result of exporting a data source: a data map, an error message or a resource
 * description. It is built through fromData, fromResource or fromError, or read back from a map.
 * Static helpers look the parameters up on a DataSpec's data source item, either to test whether
 * any part is present or to wrap the data as a DataTableResult.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.datalayer.DataTableResult;
import com.lorvotor.reportplus.datalayer.IDataTableResult;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

/**
 * Object which holds the export parameters of an underlying datasource.
 */
public class ExportParams
{
    private HashMap _data;

    /**
     * Holds the exported data.
     */
    public HashMap setData(HashMap value)
    {
        _data = value;
        return value;
    }

    public HashMap getData()
    {
        return _data;
    }

    /**
     * Holds an error message if something went wrong while generating the data.
     * If the data is valid this will be null.
     */
    private String _error;

    public String setError(String value)
    {
        _error = value;
        return value;
    }

    public String getError()
    {
        return _error;
    }

    /**
     * Holds the description of the exported resource, such as its content type.
     */
    private HashMap _resource;

    public HashMap setResource(HashMap value)
    {
        _resource = value;
        return value;
    }

    public HashMap getResource()
    {
        return _resource;
    }

    public  ExportParams(HashMap data, String error, HashMap resource)
    {
        setData(data);
        setError(error);
        setResource(resource);
    }

    public ExportParams(HashMap jobject)
    {
        // Each part prefers the capitalized key and falls back to the underscore-prefixed one only
        // when the capitalized key is absent; for example, a map holding only "_data" still fills
        // the data.
        HashMap data1 = jobject.containsKey("Data") ? NativeDataLayerUtility.getJsonObject(jobject.get("Data")) : NativeDataLayerUtility.getJsonObject(jobject.get("_data"));

        String error1 = jobject.containsKey("Error") ? JsonUtility.loadString(jobject, "Error") : JsonUtility.loadString(jobject,"_error");

        HashMap resource1 = jobject.containsKey("Resource") ? NativeDataLayerUtility.getJsonObject(jobject.get("Resource")) : NativeDataLayerUtility.getJsonObject(jobject.get("_resource"));

        if (data1 != null)
        {
            setData(new HashMap());
            setData(data1);
        }

        if (resource1 != null)
        {
            setResource(new HashMap());
            setResource(resource1);
        }

        // An error that is null, empty or only whitespace is not stored, so the error field stays
        // null in those cases.
        if (!NativeStringUtility.isNullOrWhiteSpace(error1))
        {
            setError(error1);
        }

    }

    public static ExportParams fromData(IDataTableResult data)
    {
        return new ExportParams(data.toJson(), null, null);
    }

    public static ExportParams fromResource(String base64, HashMap resource)
    {
        HashMap data = new HashMap();
        // The content type is read from "_contentType" first, and from "ContentType" only when the
        // first is null or empty.
        String extension = JsonUtility.loadString(resource, "_contentType");
        if (extension == null || extension.equals(""))
        {
            extension = JsonUtility.loadString(resource, "ContentType");
        }

        // Builds a data URL under "content"; for content type "image/png" and base64 text "XYZ"
        // the value is "data:image/png;base64, XYZ", with the space after the comma kept as
        // written.
        JsonUtility.saveJsonObject(data, "content", "data:" + extension + ";base64, " + base64);
        return new ExportParams(data, null, resource);
    }

    public static ExportParams fromError(String error)
    {
        return new ExportParams(null, error, null);
    }

    public DataTableResult getTableResult()
    {
        return new DataTableResult(getData());
    }

    public static boolean hasExportParams(DataSpec dataSpec)
    {
        ExportParams exportParams = dataSpec.getDataSourceItem().getExportParameters();
        // Parameters count as present when the item has export parameters holding a data map, a
        // non-empty error or a resource.
        return exportParams != null && !exportParams.isEmpty();
    }

    private boolean isEmpty()
    {
        return getData() == null && StringHelper.isNullOrEmpty(getError()) && getResource() == null;
    }

    public static DataTableResult getData(DataSpec dataSpec)
    {
        ExportParams exportParams = dataSpec.getDataSourceItem().getExportParameters();
        // Returns null only when the item has no export parameters; otherwise it wraps whatever
        // data map is held, even a null one.
        return exportParams != null ? exportParams.getTableResult() : null;
    }

}

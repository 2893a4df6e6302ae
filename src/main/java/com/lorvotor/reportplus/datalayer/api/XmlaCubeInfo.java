package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.Calendar;
import java.util.HashMap;

/// <summary>
/// Represents XMLA Cube schema information
/// </summary>
public class XmlaCubeInfo {
    /// <summary>
    /// A dummy XmlaCubeInfo with no schema update time
    /// </summary>
    public static XmlaCubeInfo dummyCubeInfo = new XmlaCubeInfo((Calendar)null);

    private Calendar setLastSchemaUpdate(Calendar value) { return _lastSchemaUpdate = value; }
    private Calendar _lastSchemaUpdate;
    /// <summary>
    /// Indicates the last time the cube schema information was updated.
    /// </summary>
    public Calendar getLastSchemaUpdate() {
        return _lastSchemaUpdate;
    }

    /// <summary>
    /// Constructs XMLA cube version
    /// </summary>
    /// <param name="lastSchemaUpdate">Point in time when server information was last generated.</param>
    public XmlaCubeInfo(Calendar lastSchemaUpdate) {
        // The dummy instance passes a null Calendar. The cast there is needed because a bare null
        // would match both this constructor and the HashMap one.
        setLastSchemaUpdate(lastSchemaUpdate);
    }


    /// <summary>
    /// Creates new instance of XmlaCubeInfo from JSON.
    /// </summary>
    /// <param name="json">The json to create from.</param>
    @SuppressWarnings({ "rawtypes" })
    public XmlaCubeInfo(HashMap json) {
        // Uses the same key as toJson, so both places must change together for a saved instance to
        // load back.
        setLastSchemaUpdate(JsonUtility.loadDateTime(json, "lastSchemaUpdate"));
    }

    @SuppressWarnings({ "rawtypes" })
    public HashMap toJson() {
        HashMap json = new HashMap();

        JsonUtility.saveObject(json, "lastSchemaUpdate", getLastSchemaUpdate());

        return json;
    }
}

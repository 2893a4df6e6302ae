/*
 * A post transformation that carries a DataProcessingTask and a flag for appending the results to
 * the original dataset. The copy constructor clones the task through CloneUtils, and the JSON
 * constructor reads the task only when its key is present. toJson writes the type name, the task
 * and the flag.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public class MLPostTransformation extends PostTransformation implements IDashboardModelObject
{

    
    /** The ML info for this task. */
    private DataProcessingTask _dataProcessingTask;
    public DataProcessingTask setDataProcessingTask(DataProcessingTask value) { return _dataProcessingTask = value; }
    public DataProcessingTask getDataProcessingTask(){ return _dataProcessingTask; }

    
    /** Flag indicating whether to append results to original dataset */
    private boolean _appendResults;
    public boolean setAppendResults(boolean value) { return _appendResults = value; }
    public boolean getAppendResults(){ return _appendResults; }

    
    /**
     * The task stays null until it is set; the flag is set to false explicitly.
     */
    public MLPostTransformation()
    {
        setAppendResults(false);
    }
    
    public MLPostTransformation(MLPostTransformation other)
    {
        super(other);
        // The task goes through CloneUtils.cloneObject rather than being assigned by reference;
        // the cast assumes the result is a DataProcessingTask.
        setDataProcessingTask((DataProcessingTask)CloneUtils.cloneObject(other.getDataProcessingTask()));
        setAppendResults(other.getAppendResults());
    }
    
    public MLPostTransformation(HashMap json)
    {
        super(json);
        // Without a "DataProcessingTask" key the task stays null instead of being built from an
        // empty object.
        if (JsonUtility.containsKey(json, "DataProcessingTask"))
        {
            setDataProcessingTask(DataProcessingTask.fromJson(NativeDataLayerUtility.getJsonObject(json.get("DataProcessingTask"))));
        }
        // The explicit default of false makes a missing key match the no-argument constructor.
        setAppendResults(JsonUtility.loadBool(json, "AppendResults", false));
    }

    public Object clone()
    {
        return new MLPostTransformation(this);
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveJsonObject(json, "DataProcessingTask", getDataProcessingTask());
        JsonUtility.saveBool(json, "AppendResults", getAppendResults());
        return json;
    }
}

/*
 * Base for pagination strategies that read a paging value out of each JSON response. prepare, run
 * before a request, builds a JSONPathValueListener from the configured "path" list, adds it to the
 * execution's flattener, and stores it in the execution variables under stateUID. After parsing, a
 * subclass's process calls nextPageValue to read the listener's last value and update the
 * execution's next-page URL. prepare must therefore run on the same execution before process.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPathValueListener;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class RestApiFlattenerListenerPagination implements IRestApiRequestPreparer, IRestApiResponseProcessor
{
    protected RestApiFlattenerListenerPagination() { }

    private HashMap config = null;
    /**
     * Built from the serialized config and the runtime class name, joined by "_". Strategies with
     * equal configs but different classes therefore get distinct keys in the shared variables map.
     */
    private String stateUID;
    
    public RestApiFlattenerListenerPagination(HashMap cfg) 
    {
        this.config = cfg;
        this.stateUID = (cfg != null ? NativeDataLayerUtility.serializeToJson(cfg, null) : "") + "_" + NativeDataLayerUtility.getSerializationClassName(this);
    }

    public void prepare(RestApiExecution execution) 
    {
        // The "path" entry is expected to be a list of path components. It is copied into an array
        // because setPathComponents takes Object[].
        ArrayList jsonList = (ArrayList)JsonUtility.loadObject(this.config, "path");
        JSONPathValueListener listener = new JSONPathValueListener();
        Object[] pc = new Object[jsonList.size()];
        for (int i = 0;i < jsonList.size();i++)
        {
            pc[i] = jsonList.get(i);
        }
        listener.setPathComponents(pc);
        // Each call adds a new listener to the flattener. The map keeps only the latest one under
        // stateUID, and that is the one nextPageValue reads.
        execution.getJsonFlattener().getPathListeners().add(listener);
        execution.getExecutionVariables().put(this.stateUID, listener);
    }

    public abstract void process(RestApiExecution execution);

    protected String nextPageValue(RestApiExecution execution) 
    {
        // The cast assumes the value matched at the path is a String or null.
        return (String)((JSONPathValueListener)execution.getExecutionVariables().get(this.stateUID)).getLastValue();
    }
}

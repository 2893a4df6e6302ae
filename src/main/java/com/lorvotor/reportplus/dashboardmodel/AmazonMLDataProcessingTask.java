/*
 * Adds a URL string and a key string to the DataProcessingTask base. The copy constructor and the
 * JSON constructor both let the base run first, and then set Url and Key. toJson does not call the
 * base. It writes the _type tag, the inherited InputFields, OutputFields and Parameters, and then
 * Url and Key.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

///<internalonly/>
public class AmazonMLDataProcessingTask extends com.lorvotor.reportplus.dashboardmodel.DataProcessingTask implements IDashboardModelObject
{
    ///<internalonly/>
    private String _url;
    ///<internalonly/>
    public String setUrl(String value) { return _url = value; } 
    public String getUrl() { return _url; }
    
    ///<internalonly/>
    private String _key;
    ///<internalonly/>
    public String setKey(String value) { return _key = value; } 
    public String getKey() { return _key; }
    

    ///<internalonly/>
    public AmazonMLDataProcessingTask()
    {
    }
    
    ///<internalonly/>
    public AmazonMLDataProcessingTask(AmazonMLDataProcessingTask other)
    {
        super(other);
        
            setUrl(other.getUrl());
            setKey(other.getKey());
    }
    
    public AmazonMLDataProcessingTask(HashMap json)
    {
        super(json);
        
            setUrl(JsonUtility.loadString(json, "Url"));
            setKey(JsonUtility.loadString(json, "Key"));
    }
    ///<internalonly/>
    public Object clone()
    {
        return new AmazonMLDataProcessingTask(this);
    }
    ///<internalonly/>
    public HashMap toJson()
    {
        HashMap json = new HashMap();
        
        // These keys have to match the ones that the JSON constructor and the base constructor
        // read. The inherited lists are listed here by hand, so any new base property needs a line
        // here too.
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveContainer(json, "InputFields", getInputFields());
        JsonUtility.saveContainer(json, "OutputFields", getOutputFields());
        JsonUtility.saveContainer(json, "Parameters", getParameters());
        JsonUtility.saveObject(json, "Url", getUrl());
        JsonUtility.saveObject(json, "Key", getKey());
        
        return json;
    }

}

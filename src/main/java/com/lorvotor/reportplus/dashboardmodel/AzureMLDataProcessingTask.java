/*
 * Describes a data-processing task configured by a URL, a metadata URL, a key, and input and
 * output attribute names. The DataProcessingTask base holds its input fields, output fields and
 * parameters. The no-argument constructor names the attributes "input1" and "output1". The copy
 * and map constructors let the base build first and then set all five local strings. toJson writes
 * the base containers and the five strings under the same keys that the map constructor reads.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class AzureMLDataProcessingTask extends DataProcessingTask implements IDashboardModelObject {

	private String _url;
	public String setUrl(String value) {
	    return _url = value;
	}
	public String getUrl() {
	    return _url;
	}

	private String _metadataUrl;
	public String setMetadataUrl(String value) {
	    return _metadataUrl = value;
	}
	public String getMetadataUrl() {
	    return _metadataUrl;
	}

	private String _key;
	public String setKey(String value) {
	    return _key = value;
	}
	public String getKey() {
	    return _key;
	}

	private String _inputAttributeName;
	public String setInputAttributeName(String value) {
	    return _inputAttributeName = value;
	}
	public String getInputAttributeName() {
	    return _inputAttributeName;
	}

	private String _outputAttributeName;
	public String setOutputAttributeName(String value) {
	    return _outputAttributeName = value;
	}
	public String getOutputAttributeName() {
	    return _outputAttributeName;
	}

    /**
     * These attribute names apply only to tasks created in code. The map constructor does not
     * start from them; it sets both names from the map.
     */
    public AzureMLDataProcessingTask() {
        super();
        this.setInputAttributeName("input1");
        this.setOutputAttributeName("output1");
    }

    public AzureMLDataProcessingTask(AzureMLDataProcessingTask other) {
    	super(other);

    	this.setUrl(other.getUrl());
    	this.setMetadataUrl(other.getMetadataUrl());
    	this.setKey(other.getKey());
    	this.setInputAttributeName(other.getInputAttributeName());
    	this.setOutputAttributeName(other.getOutputAttributeName());
    }

	@SuppressWarnings("rawtypes")
    public AzureMLDataProcessingTask(HashMap json) {
        super(json);

        this.setUrl(JsonUtility.<String>loadString(json, "Url"));
        this.setMetadataUrl(JsonUtility.<String>loadString(json, "MetadataUrl"));
        this.setKey(JsonUtility.<String>loadString(json, "Key"));
        this.setInputAttributeName(JsonUtility.<String>loadString(json, "InputAttributeName"));
        this.setOutputAttributeName(JsonUtility.<String>loadString(json, "OutputAttributeName"));
    }

    @Override
    public Object clone() {
    	// Cloning goes through the copy constructor, which copies the base first and then the five
    	// string fields.
    	return new AzureMLDataProcessingTask(this);
    }

	@SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public HashMap toJson() {
	    HashMap json = new HashMap();
	    // The "_type" tag written here is the key that the static fromJson dispatchers in this
	    // package switch on to pick a concrete class.
	    JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));

        // The base-class containers are written here rather than by a call to a superclass toJson.
        // A field added to DataProcessingTask must therefore also be added here, or it will never
        // reach the JSON.
        JsonUtility.saveContainer(json, "InputFields", this.getInputFields());
        JsonUtility.saveContainer(json, "OutputFields", this.getOutputFields());
        JsonUtility.saveContainer(json, "Parameters", this.getParameters());
        JsonUtility.saveObject(json, "Url", this.getUrl());
        JsonUtility.saveObject(json, "MetadataUrl", this.getMetadataUrl());
        JsonUtility.saveObject(json, "Key", this.getKey());
        JsonUtility.saveObject(json, "InputAttributeName", this.getInputAttributeName());
        JsonUtility.saveObject(json, "OutputAttributeName", this.getOutputAttributeName());

        return json;
    }
}

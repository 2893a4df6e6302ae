/*
 * A data processing task that adds a model id to the inherited input fields, output fields and
 * parameters. It can be copied, loaded from a JSON map or saved back to one.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class BigQueryMLDataProcessingTask extends DataProcessingTask implements IDashboardModelObject {

	private String _modelId;

	public String setModelId(String value) {
		_modelId = value;
		return value;
	}

	public String getModelId() {
		return _modelId;
	}

	public BigQueryMLDataProcessingTask() {
	}

	public BigQueryMLDataProcessingTask(BigQueryMLDataProcessingTask other) {
		super(other);
		setModelId(other.getModelId());
	}

	/**
	 * The superclass reads the shared task fields first, and then only "ModelId" is read here.
	 */
	public BigQueryMLDataProcessingTask(HashMap json) {
		super(json);
		setModelId(JsonUtility.loadString(json, "ModelId"));
	}

	@Override
	public Object clone() {
		return new BigQueryMLDataProcessingTask(this);
	}

	@Override
	public HashMap toJson() {
		HashMap json = new HashMap();
		// The "_type" entry lets readers of the map tell this task type apart from others, and the
		// inherited containers are written alongside the model id.
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveContainer(json, "InputFields", getInputFields());
		JsonUtility.saveContainer(json, "OutputFields", getOutputFields());
		JsonUtility.saveContainer(json, "Parameters", getParameters());
		JsonUtility.saveObject(json, "ModelId", getModelId());
		return json;
	}
}

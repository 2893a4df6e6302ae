package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

/**
Additional table with an alias and a data processing task.
*/
public class ServiceAdditionalTable implements IDashboardModelObject
{
	/**
	 * This class has no base class, so none of its constructors call super and toJson writes only
	 * its own two keys.
	 */
	private String _alias;
	/**
	Gets or sets the alias.
	*/
	public String setAlias(String value) { return _alias = value; }
	public String getAlias() { return _alias; }

	private DataProcessingTask _dataProcessingTask;
	/**
	Gets or sets the data processing task.
	*/
	public DataProcessingTask setDataProcessingTask(DataProcessingTask value) { return _dataProcessingTask = value; }
	public DataProcessingTask getDataProcessingTask() { return _dataProcessingTask; }

	/**
	Initializes a new instance.
	*/
	public ServiceAdditionalTable()
	{
	}

	/**
	Initializes a new instance from another instance (used to clone).
	*/
	public ServiceAdditionalTable(ServiceAdditionalTable other)
	{
		setAlias(other.getAlias());
		// The task goes through CloneUtils.cloneObject so the copy does not share it with the
		// original.
		setDataProcessingTask((DataProcessingTask)CloneUtils.cloneObject(other.getDataProcessingTask()));
	}

	/**
	Initializes a new instance from a JSON dictionary.
	*/
	public ServiceAdditionalTable(HashMap json)
	{
		setAlias(JsonUtility.loadString(json, "Alias"));
		if (JsonUtility.containsKey(json, "DataProcessingTask"))
			setDataProcessingTask(DataProcessingTask.fromJson(NativeDataLayerUtility.getJsonObject(json.get("DataProcessingTask"))));
	}

	/**
	Clones the current object fully (deep clone).
	*/
	public Object clone()
	{
		return new ServiceAdditionalTable(this);
	}

	/**
	Converts the current object to a JSON dictionary.
	*/
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		// Unlike the visualization classes, no "_type" key is written, so this dictionary carries
		// only Alias and DataProcessingTask.
		JsonUtility.saveObject(json, "Alias", this.getAlias());
		JsonUtility.saveJsonObject(json, "DataProcessingTask", this.getDataProcessingTask());
		return json;
	}

	/** Creates a new instance from the provided JSON dictionary. */
	public static ServiceAdditionalTable fromJson(HashMap json) { return new ServiceAdditionalTable(json); }
}

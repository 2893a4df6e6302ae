package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

/**
Contains script visualization settings.
*/
public class ScriptVisualizationSettings extends VisualizationSettings implements IDashboardModelObject
{
	/**
	 * Language and script have no defaults; both are null until set or loaded.
	 */
	private String _language;
	/**
	Gets or sets the language.
	*/
	public String setLanguage(String value) { return _language = value; }
	public String getLanguage() { return _language; }

	private String _script;
	/**
	Gets or sets the script.
	*/
	public String setScript(String value) { return _script = value; }
	public String getScript() { return _script; }

	/**
	Initializes a new instance.
	*/
	public ScriptVisualizationSettings()
	{
	}

	/**
	Initializes a new instance from another instance (used to clone).
	*/
	public ScriptVisualizationSettings(ScriptVisualizationSettings other)
	{
		super(other);
		// Strings are immutable, so copying the references is a full copy.
		setLanguage(other.getLanguage());
		setScript(other.getScript());
	}

	/**
	Initializes a new instance from a JSON dictionary.
	*/
	public ScriptVisualizationSettings(HashMap json)
	{
		super(json);
		setLanguage(JsonUtility.loadString(json, "Language"));
		setScript(JsonUtility.loadString(json, "Script"));
	}

	/**
	Clones the current object fully (deep clone).
	*/
	public Object clone()
	{
		return new ScriptVisualizationSettings(this);
	}

	/**
	Converts the current object to a JSON dictionary.
	*/
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		// Only _type, VisualizationType, Language and Script are written. Any other base-class
		// setting is not saved by this method.
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveObject(json, "VisualizationType", this.getVisualizationType());
		JsonUtility.saveObject(json, "Language", this.getLanguage());
		JsonUtility.saveObject(json, "Script", this.getScript());
		return json;
	}
}

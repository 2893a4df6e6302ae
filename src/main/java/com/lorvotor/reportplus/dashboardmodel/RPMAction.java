package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A dashboard action: its type, button title, url, url target and parameter list. It converts to
 * and from a JSON map.
 */
public class RPMAction implements IDashboardModelObject
{

	private DashboardActionTargetType _type = com.lorvotor.reportplus.dashboardmodel.DashboardActionTargetType.__DEFAULT;
	/** Gets or sets the action type. **/
	public DashboardActionTargetType setType(DashboardActionTargetType value)
	{
		_type = value;
		return value;
	}

	public DashboardActionTargetType getType()
	{
		return _type;
	}

	private String _title;
	/** Gets or sets the button title. **/
	public String setTitle(String value)
	{
		_title = value;
		return value;
	}

	public String getTitle()
	{
		return _title;
	}

	private String _url;
	/** Gets or sets the url. **/
	public String setUrl(String value)
	{
		_url = value;
		return value;
	}

	public String getUrl()
	{
		return _url;
	}

	private DashboardUrlTargetType _target = com.lorvotor.reportplus.dashboardmodel.DashboardUrlTargetType.__DEFAULT;
	/** Gets or sets the target type. **/
	public DashboardUrlTargetType setTarget(DashboardUrlTargetType value)
	{
		_target = value;
		return value;
	}

	public DashboardUrlTargetType getTarget()
	{
		return _target;
	}

	private ArrayList< ActionParameter > _parameters;
	/** Gets or sets a list of action parameters. **/
	public ArrayList< ActionParameter > setParameters(ArrayList< ActionParameter > value)
	{
		_parameters = value;
		return value;
	}

	public ArrayList< ActionParameter > getParameters()
	{
		return _parameters;
	}

	/** Creates an instance. **/
	public RPMAction()
	{
		setParameters(new ArrayList< ActionParameter >());
		// The no-arg constructor sets the type to OPEN_DASHBOARD, overriding the __DEFAULT
		// initializer. The target keeps __DEFAULT, and title and url stay null.
		setType(DashboardActionTargetType.OPEN_DASHBOARD);
	}

	/** Copies an instance. **/
	public RPMAction(RPMAction other)
	{
		setType(other.getType());
		setTitle(other.getTitle());
		setUrl(other.getUrl());
		setTarget(other.getTarget());
		// The copy gets a new ArrayList, so adding or removing parameters on it leaves the
		// source's list unchanged.
		setParameters(CloneListUtils.cloneList(other.getParameters(), new ArrayList()));
		// processedTitle is copied here, but toJson never writes it and the JSON constructor never
		// sets it, so it does not survive a round trip.
		copyAdditionalProperties(other);
	}

	/** Creates an instance and initializes its state from
	 * the specified data structure, which was probably loaded from
	 * a JSON object. **/
	public RPMAction(HashMap json)
	{
		setType(DashboardEnumDeserialization.readActionTargetType(JsonUtility.loadString(json, "Type")));
		setTitle(JsonUtility.loadString(json, "Title"));
		setUrl(JsonUtility.loadString(json, "Url"));
		setTarget(DashboardEnumDeserialization.readUrlTargetType(JsonUtility.loadString(json, "Target")));
		// The list is created before the key check, so it is non-null even when "Parameters" is
		// absent.
		setParameters(new ArrayList< ActionParameter >());
		if (JsonUtility.containsKey(json, "Parameters"))
		{
			ArrayList jsonParameters = NativeDataLayerUtility.getJsonList(json, "Parameters");
			int jsonListSize = jsonParameters.size();
			for (int i = 0; i < jsonListSize; i++)
				getParameters().add(new ActionParameter(NativeDataLayerUtility.getJsonObject(jsonParameters.get(i))));
		}
	}

	/** Clones the instance. **/
	@Override
	public Object clone()
	{
		return new RPMAction(this);
	}

	/** Returns the instance state represented as a JSON object. **/
	@Override
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "Type", DashboardEnumSerialization.writeActionTargetType(getType()));
		JsonUtility.saveObject(json, "Title", getTitle());
		JsonUtility.saveObject(json, "Url", getUrl());
		JsonUtility.saveObject(json, "Target", DashboardEnumSerialization.writeUrlTargetType(getTarget()));
		JsonUtility.saveContainer(json, "Parameters", getParameters());
		return json;
	}

	/** Returns a new instance from the specified object state. **/
	public static RPMAction fromJson(HashMap json)
	{
		return new RPMAction(json);
	}

	/**
	 * This is runtime-only state: it is not part of the JSON written by toJson.
	 */
	private String _processedTitle;
	/** Gets or sets the processed title. **/
	public String setProcessedTitle(String value)
	{
		_processedTitle = value;
		return value;
	}

	public String getProcessedTitle()
	{
		return _processedTitle;
	}

	private void copyAdditionalProperties(RPMAction other)
	{
		this.setProcessedTitle(other.getProcessedTitle());
	}

}

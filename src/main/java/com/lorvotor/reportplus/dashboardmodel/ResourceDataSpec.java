package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

/** The data spec used by image visualizations. **/
public class ResourceDataSpec extends DataSpec implements IDashboardModelObject
{

	/** Creates an instance. **/
	public ResourceDataSpec()
	{
	}

	/** Creates a copy of the specified object. **/
	public ResourceDataSpec(ResourceDataSpec other)
	{
		super(other);
	}

	/** Creates an instance initialized from the
	 * specified JSON object. **/
	public ResourceDataSpec(HashMap json)
	{
		super(json);
	}

	/** Creates a copy of the current instance. **/
	@Override
	public Object clone()
	{
		return new ResourceDataSpec(this);
	}

	/** Returns this instance as a JSON object. **/
	@Override
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		// "_type" records the runtime class name, so this JSON is tagged as this DataSpec subclass
		// rather than the base.
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveJsonObject(json, "DataSourceItem", getDataSourceItem());
		JsonUtility.saveInt(json, "Expiration", getExpiration());
		JsonUtility.saveJsonObject(json, "Bindings", getBindings());
		return json;
	}

	/**
	 * Image specs report no date or numeric aggregation and are neither tabular nor XMLA, yet they
	 * still accept data filters.
	 */
	@Override
	public boolean getSupportsDateAggregation()
	{
		return false;
	}

	@Override
	public boolean getSupportsDataFilters()
	{
		return true;
	}

	@Override
	public boolean getIsTabular()
	{
		return false;
	}

	@Override
	public boolean getIsXmla()
	{
		return false;
	}

	@Override
	public boolean getSupportsNumericAggregation()
	{
		return false;
	}

}

/*
 * Adds an optional date dimension and a list of measure values to the hierarchy and labels data
 * spec state. The empty, copy and JSON constructors each build the value list, while the date is
 * set only when copied or present in JSON. The clone method goes through the copy constructor, and
 * toJson writes the inherited AdHocFields, FormatVersion, expanded elements and rows with Date and
 * Value under the same keys the JSON constructors read, tagged with a "_type" name taken from the
 * class.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class IndicatorBaseVisualizationDataSpec extends LabelsVisualizationDataSpec implements IDashboardModelObject
{
	/**
	 * Stays null after the default constructor and after loading JSON without a "Date" key.
	 */
	private DimensionColumnSpec _date;
	public DimensionColumnSpec setDate(DimensionColumnSpec value)
	{
		_date = value;

		return value;
	}
	public DimensionColumnSpec getDate()
	{
		return _date;
	}

	private ArrayList<MeasureColumnSpec> _value;
	public ArrayList<MeasureColumnSpec> setValue(ArrayList<MeasureColumnSpec> value)
	{
		_value = value;

		return value;
	}
	public ArrayList<MeasureColumnSpec> getValue()
	{
		return _value;
	}

	public IndicatorBaseVisualizationDataSpec()
	{
		this.setValue(new ArrayList<MeasureColumnSpec>());
	}

	public IndicatorBaseVisualizationDataSpec(IndicatorBaseVisualizationDataSpec other)
	{
		super(other);

		// The date goes through CloneUtils and the measures through CloneListUtils, so the copy
		// gets its own list.
		this.setDate((DimensionColumnSpec)CloneUtils.cloneObject(other.getDate()));
		this.setValue(CloneListUtils.<MeasureColumnSpec, MeasureColumnSpec>cloneList(other.getValue(), new ArrayList<MeasureColumnSpec>()));
	}

	public IndicatorBaseVisualizationDataSpec(HashMap json)
	{
		super(json);

		if (JsonUtility.containsKey(json, "Date"))
			this.setDate(new DimensionColumnSpec(NativeDataLayerUtility.<HashMap>getJsonObject(json.get("Date"))));
		this.setValue(new ArrayList<MeasureColumnSpec>());
		// A missing "Value" key leaves an empty list rather than null.
		if (JsonUtility.containsKey(json, "Value"))
		{
			ArrayList jsonValue = NativeDataLayerUtility.<HashMap>getJsonList(json, "Value");
			int jsonListSize = jsonValue.size();
			for (int i = 0; i < jsonListSize; i++)
			{
				this.getValue().add(new MeasureColumnSpec(NativeDataLayerUtility.<HashMap>getJsonObject(jsonValue.get(i))));
			}
		}
	}

	public Object clone()
	{
		return new IndicatorBaseVisualizationDataSpec(this);
	}

	public HashMap toJson()
	{
		java.util.HashMap json = new java.util.HashMap();
		// The "_type" entry records the runtime class name, so a subclass instance is tagged with
		// its own type.
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveOptionalInt(json, "AdHocFields", this.getAdHocFields());
		JsonUtility.saveInt(json, "FormatVersion", this.getFormatVersion());
		JsonUtility.saveContainer(json, "AdHocExpandedElements", this.getAdHocExpandedElements());
		JsonUtility.saveContainer(json, "Rows", this.getRows());
		JsonUtility.saveJsonObject(json, "Date", this.getDate());
		JsonUtility.saveContainer(json, "Value", this.getValue());
		return json;
	}
}

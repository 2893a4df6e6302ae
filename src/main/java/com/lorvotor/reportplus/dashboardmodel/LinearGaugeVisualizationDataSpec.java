/*
 * Holds the measure columns of a linear gauge in two lists, a value list and a target list, on top
 * of the label columns kept by the parent class. A spec is built empty, copied from another spec,
 * or read from a JSON map, and toJson writes the parent's fields and both lists back. The editor
 * methods route each column operation by section name: the label section goes to the parent, the
 * single-value and target sections go to the two lists, and any other name is ignored. getSections
 * offers the target section only in bullet graph view.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

/** Data spec for the linear gauge visualization. */
public class LinearGaugeVisualizationDataSpec extends LabelsVisualizationDataSpec implements IDashboardModelObject
{
	/** The measures in the single value section of the gauge visualization. */
	private ArrayList<MeasureColumnSpec> _value;
	public ArrayList<MeasureColumnSpec> setValue(ArrayList<MeasureColumnSpec> value) { return _value = value; }
	public ArrayList<MeasureColumnSpec> getValue(){ return _value; }

	/** The measures in the target section, shown for the bullet graph view. */
	private ArrayList<MeasureColumnSpec> _target;
	public ArrayList<MeasureColumnSpec> setTarget(ArrayList<MeasureColumnSpec> value) { return _target = value;}
	public ArrayList<MeasureColumnSpec> getTarget(){ return _target; }

	/**
	 * Both lists start empty so later add, insert and remove calls never meet a null list.
	 */
	public LinearGaugeVisualizationDataSpec()
	{
		setValue(new ArrayList<MeasureColumnSpec>());
		setTarget(new ArrayList<MeasureColumnSpec>());
	}
	public LinearGaugeVisualizationDataSpec(LinearGaugeVisualizationDataSpec other)
	{
		super(other);
		// Each list goes through CloneListUtils.cloneList with a new ArrayList passed as the
		// destination; the cast assumes the call returns an ArrayList.
		setValue((ArrayList<MeasureColumnSpec>)CloneListUtils.cloneList(other.getValue(), new ArrayList<MeasureColumnSpec>()));
		setTarget((ArrayList<MeasureColumnSpec>)CloneListUtils.cloneList(other.getTarget(), new ArrayList<MeasureColumnSpec>()));
	}
	public LinearGaugeVisualizationDataSpec(HashMap json)
	{
		super(json);
		// The list is reset before reading, so a missing "Value" key leaves an empty list rather
		// than null; entries become MeasureColumnSpec objects in their JSON order.
		setValue(new ArrayList<MeasureColumnSpec>());
        if (JsonUtility.containsKey(json, "Value"))
        {
			ArrayList jsonValue = NativeDataLayerUtility.getJsonList(json, "Value");
        	int jsonListSize = jsonValue.size();
            for (int i = 0; i < jsonListSize; ++i)
            {
            	getValue().add(new MeasureColumnSpec(NativeDataLayerUtility.getJsonObject(jsonValue.get(i))));
            }
        }
		// Handled the same way as "Value": without a "Target" key the target list stays empty.
		setTarget(new ArrayList<MeasureColumnSpec>());
        if (JsonUtility.containsKey(json, "Target"))
        {
			ArrayList jsonTarget = NativeDataLayerUtility.getJsonList(json, "Target");
        	int jsonTargetSize = jsonTarget.size();
            for (int i = 0; i < jsonTargetSize; ++i)
            {
            	getTarget().add(new MeasureColumnSpec(NativeDataLayerUtility.getJsonObject(jsonTarget.get(i))));
            }
        }
	}
	public Object clone()
	{
		return new LinearGaugeVisualizationDataSpec(this);
	}
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		// super.toJson is not called, so the parent's fields (AdHocFields, FormatVersion,
		// AdHocExpandedElements, Rows) are written here by hand; a field added to the parent needs
		// a line here too.
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveOptionalInt(json, "AdHocFields", getAdHocFields());
		JsonUtility.saveInt(json, "FormatVersion", getFormatVersion());
		JsonUtility.saveContainer(json, "AdHocExpandedElements", getAdHocExpandedElements());
		JsonUtility.saveContainer(json, "Rows", getRows());
		JsonUtility.saveContainer(json, "Value", getValue());
		JsonUtility.saveContainer(json, "Target", getTarget());
		return json;
	}
	public ArrayList getAllColumns()
	{
		ArrayList list = super.getAllColumns();
		// The value measures are tagged with singleValueSection and the target measures with
		// targetSection, and both are appended after the parent's columns.
		addMeasureColumns(list, getValue(), singleValueSection);
		addMeasureColumns(list, getTarget(), targetSection);
		return list;
	}
	public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings)
	{
		ArrayList list = super.getSections(dataSpec, settings);
		// The single-value section is always added after the parent's sections. The target section
		// follows only when the settings are GaugeVisualizationSettings in BULLET_GRAPH view; for
		// any other settings type or view it is left out.
		list.add(new VisualizationEditorSectionInfo(singleValueSection, 1, true, false, false, false, dataSpec.getIsXmla()));
		if (settings instanceof GaugeVisualizationSettings && ((GaugeVisualizationSettings)settings).getViewType() == DashboardGaugeViewType.BULLET_GRAPH)
		{
			list.add(new VisualizationEditorSectionInfo(targetSection, 1, true, false, false, true, dataSpec.getIsXmla()));
		}
		return list;
	}
	public boolean getIsEmpty()
	{
		// Exactly one visible value measure is required: with zero or two visible measures the
		// count is not 1, so the spec reports empty even when the parent has labels.
		return super.getIsEmpty() || getVisibleMeasureCount(getValue()) != 1;
	}
	public void addColumn(String section, BaseColumnSpec column)
	{
		// Section names are compared with equals on the argument, so a null section throws
		// NullPointerException and unknown names do nothing; a non-measure column passed for the
		// value or target section fails the MeasureColumnSpec cast.
		if (section.equals(labelSection))
		{
			super.addColumn(section, column);
		}
		else if (section.equals(singleValueSection))
		{
			getValue().add((MeasureColumnSpec)column);
		}
		else if (section.equals(targetSection))
		{
			getTarget().add((MeasureColumnSpec)column);
		}
	}
	public void insertColumn(String section, int position, BaseColumnSpec column)
	{
		if (section.equals(labelSection))
		{
			super.insertColumn(section, position, column);
		}
		else if (section.equals(singleValueSection))
		{
			// Out-of-range positions fall back to appending: with 3 measures, position 5 or -1
			// becomes 3, position 3 appends, and position 0 inserts at the front.
			getValue().add(position >= 0 && position <= getValue().size() ? position: getValue().size(), (MeasureColumnSpec)column);
		}
		else if (section.equals(targetSection))
		{
			getTarget().add(position >= 0 && position <= getTarget().size() ? position: getTarget().size(), (MeasureColumnSpec)column);
		}
	}
	/**
	 * Returns the parent's or removeFromMeasures' result, and -1 for any section name not matched.
	 */
	public int removeColumn(String section, String identifier)
	{
		if (section.equals(labelSection))
		{
			return super.removeColumn(section, identifier);
		}
		else if (section.equals(singleValueSection))
		{
			return removeFromMeasures(getValue(), identifier);
		}
		else if (section.equals(targetSection))
		{
			return removeFromMeasures(getTarget(), identifier);
		}
		return -1;
	}
	protected ArrayList loadFromColumns(ArrayList columns)
	{
		// The order matters: the parent handles the label columns first, then the value and target
		// sections are filled in turn, each step receiving the list returned by the step before
		// it, with 1 passed for each section.
		columns = super.loadFromColumns(columns);
		columns = addNumericColumns(singleValueSection, columns, 1);
		columns = addNumericColumns(targetSection, columns, 1);
		return columns;
	}
}

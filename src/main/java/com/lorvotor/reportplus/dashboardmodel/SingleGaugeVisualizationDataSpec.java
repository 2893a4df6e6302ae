package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

/**
Single gauge data specification.
*/
public class SingleGaugeVisualizationDataSpec extends SingleValueVisualizationDataSpec implements IDashboardModelObject
{
	/**
	 * The label is the single column of labelSection. Adding or inserting into that section
	 * replaces it.
	 */
	private DimensionColumnSpec _label;
	/**
	Gets or sets the label.
	*/
	public DimensionColumnSpec setLabel(DimensionColumnSpec value) { return _label = value; }
	public DimensionColumnSpec getLabel() { return _label; }

	/**
	Initializes a new instance.
	*/
	public SingleGaugeVisualizationDataSpec()
	{
	}

	/**
	Initializes a new instance from another instance (used to clone).
	*/
	public SingleGaugeVisualizationDataSpec(SingleGaugeVisualizationDataSpec other)
	{
		super(other);
		setLabel((DimensionColumnSpec)CloneUtils.cloneObject(other.getLabel()));
	}

	/**
	Initializes a new instance from a JSON dictionary.
	*/
	public SingleGaugeVisualizationDataSpec(HashMap json)
	{
		super(json);
		if (JsonUtility.containsKey(json, "Label"))
			setLabel(new DimensionColumnSpec(NativeDataLayerUtility.getJsonObject(json.get("Label"))));
	}

	/**
	Clones the current object fully (deep clone).
	*/
	public Object clone()
	{
		return new SingleGaugeVisualizationDataSpec(this);
	}

	/**
	Converts the current object to a JSON dictionary.
	*/
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveContainer(json, "Value", this.getValue());
		JsonUtility.saveJsonObject(json, "Label", this.getLabel());
		return json;
	}

	@Override
	/**
	Returns a value indicating whether the currently specified data is empty.
	*/
	public boolean getIsEmpty()
	{
		// Only the Value measures count: exactly one must be visible. The label and the base
		// class's own emptiness check are not consulted.
		return this.getVisibleMeasureCount(getValue()) != 1;
	}

	@Override
	public ArrayList getSections(DataSpec dataSpec, VisualizationSettings visualizationSettings)
	{
		// The list is built from scratch without the base sections, so the editor shows only label
		// then single value, each with one column.
		ArrayList sections = new ArrayList();
		sections.add(new VisualizationEditorSectionInfo(labelSection, 1, false, false, false, true, dataSpec.getIsXmla()));
		sections.add(new VisualizationEditorSectionInfo(singleValueSection, 1, true, false, false, false, dataSpec.getIsXmla()));
		return sections;
	}

	@Override
	/**
	Adds a column to a section.
	*/
	public void addColumn(String sectionGuid, BaseColumnSpec column)
	{
		// labelSection is handled here. Every other section goes to the base class.
		if (sectionGuid.equals(labelSection))
			setLabel((DimensionColumnSpec)column);
		else
			super.addColumn(sectionGuid, column);
	}

	@Override
	/**
	Inserts a column into a section at the specified position.
	*/
	public void insertColumn(String sectionGuid, int position, BaseColumnSpec column)
	{
		// The position is ignored for labelSection, because the label is a single field that gets
		// replaced.
		if (sectionGuid.equals(labelSection))
			setLabel((DimensionColumnSpec)column);
		else
			super.insertColumn(sectionGuid, position, column);
	}

	@Override
	/**
	Removes the specified column from the specified section.
	@param sectionGuid The section from which the column should be removed.
	@return The index of the removed column (in the provided section), or -1 if the column wasn't found in the specified section.
	*/
	public int removeColumn(String sectionGuid, String columnGuid)
	{
		if (sectionGuid.equals(labelSection))
		{
			// The result is taken before clearing: 0 if a label existed, otherwise -1.
			int result = null == this.getLabel() ? -1 : 0;
			setLabel(null);
			return result;
		}
		else
			return super.removeColumn(sectionGuid, columnGuid);
	}

	@Override
	/**
	Gets all columns.
	*/
	public ArrayList getAllColumns()
	{
		// The label is appended after the base columns under labelSection.
		ArrayList columns = super.getAllColumns();
		this.addDimensionColumn(columns, this.getLabel(), labelSection);
		return columns;
	}

	@Override
	protected ArrayList loadFromColumns(ArrayList columns)
	{
		// The base loadFromColumns is not called. The label is tried first from rowsSection
		// columns, then from labelSection columns.
		columns = this.addSectionColumns(labelSection, columns, rowsSection, 1);
		columns = this.addSectionColumns(labelSection, columns, labelSection, 1);
		// Date and grid columns are used for the label only while no label has been found yet. The
		// single value then takes one numeric column.
		if (null == this.getLabel())
			columns = this.addSectionColumns(labelSection, columns, dateSection, 1);
		if (null == this.getLabel())
			columns = this.addSectionColumns(labelSection, columns, gridColumnsSection, 1);
		columns = this.addNumericColumns(singleValueSection, columns, 1);
		return columns;
	}
}

package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

/**
Scatter visualization data.
*/
public class ScatterVisualizationDataSpec extends LabelsVisualizationDataSpec implements IDashboardModelObject
{
	/**
	 * Despite its name, this field holds the column of colorSection: getAllColumns, addColumn,
	 * insertColumn and removeColumn all bind it to that section.
	 */
	private DimensionColumnSpec _category;
	/**
	Gets or sets the color.
	*/
	public DimensionColumnSpec setCategory(DimensionColumnSpec value) { return _category = value; }
	public DimensionColumnSpec getCategory() { return _category; }

	private ArrayList<MeasureColumnSpec> _xAxis;
	/**
	Gets or sets the x axis measures.
	*/
	public ArrayList<MeasureColumnSpec> setXAxis(ArrayList<MeasureColumnSpec> value) { return _xAxis = value; }
	public ArrayList<MeasureColumnSpec> getXAxis() { return _xAxis; }

	private ArrayList<MeasureColumnSpec> _yAxis;
	/**
	Gets or sets the y axis measures.
	*/
	public ArrayList<MeasureColumnSpec> setYAxis(ArrayList<MeasureColumnSpec> value) { return _yAxis = value; }
	public ArrayList<MeasureColumnSpec> getYAxis() { return _yAxis; }

	/**
	Initializes a new instance.
	*/
	public ScatterVisualizationDataSpec()
	{
		// Both axis lists start empty rather than null, so addColumn and insertColumn can add to
		// them directly.
		setXAxis(new ArrayList<MeasureColumnSpec>());
		setYAxis(new ArrayList<MeasureColumnSpec>());
	}

	/**
	Initializes a new instance from another instance (used to clone).
	*/
	public ScatterVisualizationDataSpec(ScatterVisualizationDataSpec other)
	{
		super(other);
		setCategory((DimensionColumnSpec)CloneUtils.cloneObject(other.getCategory()));
		// Each axis gets a fresh ArrayList filled through CloneListUtils, so the clone and the
		// original never share a list.
		setXAxis((ArrayList<MeasureColumnSpec>)CloneListUtils.cloneList(other.getXAxis(), new ArrayList<MeasureColumnSpec>()));
		setYAxis((ArrayList<MeasureColumnSpec>)CloneListUtils.cloneList(other.getYAxis(), new ArrayList<MeasureColumnSpec>()));
	}

	/**
	Initializes a new instance from a JSON dictionary.
	*/
	public ScatterVisualizationDataSpec(HashMap json)
	{
		super(json);
		if (JsonUtility.containsKey(json, "Category"))
			setCategory(new DimensionColumnSpec(NativeDataLayerUtility.getJsonObject(json.get("Category"))));
		// The list is created before the key check, so a missing "XAxis" or "YAxis" key gives an
		// empty list, not null.
		setXAxis(new ArrayList<MeasureColumnSpec>());
		if (JsonUtility.containsKey(json, "XAxis"))
		{
			ArrayList jsonXAxis = NativeDataLayerUtility.getJsonList(json, "XAxis");
			int jsonXAxisSize = jsonXAxis.size();
			for (int i = 0; i < jsonXAxisSize; i++)
				getXAxis().add(new MeasureColumnSpec(NativeDataLayerUtility.getJsonObject(jsonXAxis.get(i))));
		}
		setYAxis(new ArrayList<MeasureColumnSpec>());
		if (JsonUtility.containsKey(json, "YAxis"))
		{
			ArrayList jsonYAxis = NativeDataLayerUtility.getJsonList(json, "YAxis");
			int jsonYAxisSize = jsonYAxis.size();
			for (int i = 0; i < jsonYAxisSize; i++)
				getYAxis().add(new MeasureColumnSpec(NativeDataLayerUtility.getJsonObject(jsonYAxis.get(i))));
		}
	}

	/**
	Clones the current object fully (deep clone).
	*/
	public Object clone()
	{
		return new ScatterVisualizationDataSpec(this);
	}

	/**
	Converts the current object to a JSON dictionary.
	*/
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		// Inherited fields are written here explicitly. Keep this list in step with the base class
		// and with the JSON constructor.
		JsonUtility.saveOptionalInt(json, "AdHocFields", this.getAdHocFields());
		JsonUtility.saveInt(json, "FormatVersion", this.getFormatVersion());
		JsonUtility.saveContainer(json, "AdHocExpandedElements", this.getAdHocExpandedElements());
		JsonUtility.saveContainer(json, "Rows", this.getRows());
		JsonUtility.saveJsonObject(json, "Category", this.getCategory());
		JsonUtility.saveContainer(json, "XAxis", this.getXAxis());
		JsonUtility.saveContainer(json, "YAxis", this.getYAxis());
		return json;
	}

	/**
	Gets all columns.
	*/
	public ArrayList getAllColumns()
	{
		ArrayList columns = super.getAllColumns();
		// Order of the result: base columns first, then X measures, then Y measures, then the
		// category under colorSection.
		addMeasureColumns(columns, this.getXAxis(), xAxisSection);
		addMeasureColumns(columns, this.getYAxis(), yAxisSection);
		addDimensionColumn(columns, this.getCategory(), colorSection);
		return columns;
	}

	@Override
	/**
	Gets available sections for the current visualization and specified fields.
	@return A list with the information of each section.
	*/
	public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings)
	{
		ArrayList sections = super.getSections(dataSpec, settings);
		// The X, Y and color sections are appended after the sections from the base class, in that
		// order.
		sections.add(new VisualizationEditorSectionInfo(xAxisSection, 1, true, false, false, false, dataSpec.getIsXmla()));
		sections.add(new VisualizationEditorSectionInfo(yAxisSection, 1, true, false, false, false, dataSpec.getIsXmla()));
		sections.add(new VisualizationEditorSectionInfo(colorSection, 1, false, false, false, true, dataSpec.getIsXmla()));
		return sections;
	}

	@Override
	/**
	Gets a value indicating whether the current visualization is empty.
	*/
	public boolean getIsEmpty()
	{
		// Exactly one visible measure is required on each axis. For example, two visible X
		// measures or none both count as empty.
		return super.getIsEmpty() || this.getVisibleMeasureCount(this.getXAxis()) != 1 || this.getVisibleMeasureCount(this.getYAxis()) != 1;
	}

	@Override
	/**
	Adds a column to the specified section.
	*/
	public void addColumn(String section, BaseColumnSpec column)
	{
		// Sections other than these four are silently ignored. Passing a non-measure column for an
		// axis section throws ClassCastException.
		if (section.equals(labelSection))
			super.addColumn(section, column);
		else if (section.equals(xAxisSection))
			getXAxis().add((MeasureColumnSpec)column);
		else if (section.equals(yAxisSection))
			getYAxis().add((MeasureColumnSpec)column);
		else if (section.equals(colorSection))
			this.setCategory((DimensionColumnSpec)column);
	}

	@Override
	/**
	Inserts a column in the specified section at the specified index.
	*/
	public void insertColumn(String section, int index, BaseColumnSpec column)
	{
		// An index that is negative or past the end appends the column instead of throwing. For
		// example, index 5 on a list of size 2 inserts at position 2.
		if (section.equals(labelSection))
			super.insertColumn(section, index, column);
		else if (section.equals(xAxisSection))
			getXAxis().add(index >= 0 && index <= getXAxis().size() ? index : getXAxis().size(), (MeasureColumnSpec)column);
		else if (section.equals(yAxisSection))
			getYAxis().add(index >= 0 && index <= getYAxis().size() ? index : getYAxis().size(), (MeasureColumnSpec)column);
		else if (section.equals(colorSection))
			this.setCategory((DimensionColumnSpec)column);
	}

	@Override
	/**
	Removes the specified column from the specified section.
	@return The index of the removed column (in the provided section), or -1 if the column wasn't found in the specified section.
	*/
	public int removeColumn(String section, String id)
	{
		// categorySection is handled by the base class. The category field of this class is
		// removed only through colorSection.
		if (section.equals(labelSection) || section.equals(categorySection))
			return super.removeColumn(section, id);
		if (section.equals(xAxisSection))
			return removeFromMeasures(this.getXAxis(), id);
		if (section.equals(yAxisSection))
			return removeFromMeasures(this.getYAxis(), id);
		if (section.equals(colorSection))
		{
			// The result is taken before clearing the field: 0 if a category was set (the section
			// holds one column), otherwise -1.
			int result = this.getCategory() == null ? -1 : 0;
			this.setCategory(null);
			return result;
		}
		return -1;
	}

	@Override
	protected ArrayList loadFromColumns(ArrayList columns)
	{
		// The base class takes its columns first. Then X and Y each take one numeric column, and
		// colorSection is filled from colorSection columns before categorySection columns.
		columns = super.loadFromColumns(columns);
		columns = this.addNumericColumns(xAxisSection, columns, 1);
		columns = this.addNumericColumns(yAxisSection, columns, 1);
		columns = this.addSectionColumns(colorSection, columns, colorSection, 1);
		columns = this.addSectionColumns(colorSection, columns, categorySection, 1);
		return columns;
	}
}

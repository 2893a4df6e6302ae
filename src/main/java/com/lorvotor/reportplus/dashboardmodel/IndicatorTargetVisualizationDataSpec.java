/*
 * Describes the data binding of an indicator that compares one value measure against one target
 * measure over a date dimension, with optional label columns handled by the base spec. A spec is
 * built in one of three ways: from defaults (no targets and a year-to-date filter), as a copy of
 * another spec through the clone helpers, or from a JSON map whose keys are the ones toJson
 * writes. The editor gets the sections from getSections and then calls addColumn, insertColumn and
 * removeColumn, which route by section name to the date, value, target or label handling.
 * getIsEmpty reports whether the binding is complete.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class IndicatorTargetVisualizationDataSpec extends IndicatorBaseVisualizationDataSpec implements IDashboardModelObject
{
	/**
	 * Holds the target measures. The default and JSON constructors start it as an empty list, so
	 * addColumn and the JSON loop can add to it directly.
	 */
	private ArrayList<MeasureColumnSpec> _target;
	public ArrayList<MeasureColumnSpec> setTarget(ArrayList<MeasureColumnSpec> value)
	{
		_target = value;
		return value;
	}
	
	public ArrayList<MeasureColumnSpec> getTarget()
	{
		return _target;
	}
	/**
	 * The __DEFAULT initializer is replaced in every constructor: by YEAR_TO_DATE in the default
	 * one, by the source's value in the copy, and by whatever readIndicatorTargetDateFilterType
	 * returns for the JSON string.
	 */
	private DashboardIndicatorTargetDateFilterType _dateFilterType = DashboardIndicatorTargetDateFilterType.__DEFAULT;
	public DashboardIndicatorTargetDateFilterType setDateFilterType(DashboardIndicatorTargetDateFilterType value)
	{
		_dateFilterType = value;
		return value;
	}
	
	public DashboardIndicatorTargetDateFilterType getDateFilterType()
	{
		return _dateFilterType;
	}
	/**
	 * Stays null unless it is set or "CustomDateRange" is present in the JSON. toJson passes it to
	 * saveJsonObject either way.
	 */
	private DateRange _customDateRange;
	public DateRange setCustomDateRange(DateRange value)
	{
		_customDateRange = value;
		return value;
	}
	
	public DateRange getCustomDateRange()
	{
		return _customDateRange;
	}
	
	public IndicatorTargetVisualizationDataSpec()
	{
		setTarget(new ArrayList<>());
		setDateFilterType(DashboardIndicatorTargetDateFilterType.YEAR_TO_DATE);
	}
	
	public IndicatorTargetVisualizationDataSpec(IndicatorTargetVisualizationDataSpec other)
	{
		super(other);
		setTarget(CloneListUtils.cloneList(other.getTarget(), new ArrayList()));
		setDateFilterType(other.getDateFilterType());
		setCustomDateRange((DateRange)CloneUtils.cloneObject(other.getCustomDateRange()));
	}
	
	public IndicatorTargetVisualizationDataSpec(HashMap json)
	{
		super(json);
		setTarget(new ArrayList<>());
		
		if (JsonUtility.containsKey(json, "Target"))
		{
			ArrayList jsonTarget = NativeDataLayerUtility.getJsonList(json, "Target");
			int jsonListSize = jsonTarget.size();
			for (int i = 0; i < jsonListSize; i++) 
			{
				getTarget().add(new MeasureColumnSpec(NativeDataLayerUtility.getJsonObject(jsonTarget.get(i))));
			}
		}
		setDateFilterType(DashboardEnumDeserialization.readIndicatorTargetDateFilterType(JsonUtility.loadString(json, "DateFilterType")));
		if (JsonUtility.containsKey(json, "CustomDateRange"))
			setCustomDateRange(new DateRange(NativeDataLayerUtility.getJsonObject(json.get("CustomDateRange"))));
		
	}
	
	@Override
	public Object clone()
	{
		return new IndicatorTargetVisualizationDataSpec(this);
	}
	
	@Override
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		// The base-class fields are written here one by one rather than through a superclass
		// toJson, so a new base field is saved only if it is also added to this list.
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		
		JsonUtility.saveOptionalInt(json, "AdHocFields", this.getAdHocFields());
		JsonUtility.saveInt(json, "FormatVersion", this.getFormatVersion());
		JsonUtility.saveContainer(json, "AdHocExpandedElements", this.getAdHocExpandedElements());
		JsonUtility.saveContainer(json, "Rows", this.getRows());
		JsonUtility.saveJsonObject(json, "Date", this.getDate());
		JsonUtility.saveContainer(json, "Value", this.getValue());
		JsonUtility.saveContainer(json, "Target", this.getTarget());
		JsonUtility.saveObject(json, "DateFilterType", DashboardEnumSerialization.writeIndicatorTargetDateFilterType(this.getDateFilterType()));
		JsonUtility.saveJsonObject(json, "CustomDateRange", this.getCustomDateRange());
		return json;
	}
	
	@Override
	public ArrayList getAllColumns()
	{
		ArrayList list = super.getAllColumns();
		addDimensionColumn(list, this.getDate(), dateSection);
		addMeasureColumns(list, this.getValue(), singleValueSection);
		addMeasureColumns(list, this.getTarget(), targetSection);
		return list;
	}
	
	@Override
	public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings)
	{
		ArrayList list = new ArrayList();
		// Sections are returned in editor order: date, value, target, label. The label section
		// takes the categorySection localization key instead of its own.
		list.add(new VisualizationEditorSectionInfo(dateSection, 1, false, false, true, false, dataSpec.getIsXmla()));
		list.add(new VisualizationEditorSectionInfo(singleValueSection, 1, true, false, false, false, dataSpec.getIsXmla()));
		list.add(new VisualizationEditorSectionInfo(targetSection, 1, true, false, false, false, dataSpec.getIsXmla()));
		VisualizationEditorSectionInfo lblSection = new VisualizationEditorSectionInfo(labelSection, 1, false, dataSpec.getIsTabular(), false, true, dataSpec.getIsXmla());
		lblSection.setSectionLocalizationKey(categorySection);
		list.add(lblSection);
		return list;
	}
	
	@Override
	public void addColumn(String section, BaseColumnSpec column)
	{
		// A section name that matches no branch is ignored. A column of the wrong class for its
		// section fails the cast with ClassCastException. The date section replaces any date
		// already bound.
		if (section.equals(dateSection))
			this.setDate((DimensionColumnSpec)column);
		else if (section.equals(singleValueSection))
			this.getValue().add((MeasureColumnSpec)column);
		else if (section.equals(targetSection))
			this.getTarget().add((MeasureColumnSpec)column);
		else if (section.equals(labelSection))
			super.addColumn(section, column);
	}
	
	@Override
	public int removeColumn(String section, String identifier)
	{
		if (section.equals(dateSection))
		{
			// For the date section the identifier is not checked. The method returns 0 if a date
			// was set and -1 if not, and clears the date in both cases.
			int index = this.getDate() == null ? -1 : 0;
			this.setDate(null);
			return index;
		}
		else if (section.equals(singleValueSection))
		{
			return removeFromMeasures(this.getValue(), identifier);
		}
		else if (section.equals(targetSection))
		{
			return removeFromMeasures(this.getTarget(), identifier);
		}
		else if (section.equals(labelSection))
		{
			return super.removeColumn(section, identifier);
		}
		else
			return -1;
	}
	
	@Override
	public void insertColumn(String section, int position, BaseColumnSpec column)
	{
		// A position outside 0..size appends at the end, so with two value measures both position
		// 5 and position -1 insert at index 2. The date section ignores the position, and unlike
		// addColumn, unknown sections go to super.insertColumn.
		if (section.equals(dateSection))
			this.addColumn(section, column);
		else if (section.equals(singleValueSection))
			this.getValue().add((position >= 0 && position <= this.getValue().size()) ? position : this.getValue().size(), (MeasureColumnSpec)column);
		else if (section.equals(targetSection))
			this.getTarget().add((position >= 0 && position <= this.getTarget().size()) ? position : this.getTarget().size(), (MeasureColumnSpec)column);
		else
			super.insertColumn(section, position, column);
	}
	
	@Override
	public boolean getIsEmpty()
	{
		// The spec counts as complete only with a date and exactly one visible measure in each of
		// value and target. For example, two visible value measures make it empty.
		return this.getDate() == null || this.getVisibleMeasureCount(this.getValue()) != 1 || this.getVisibleMeasureCount(this.getTarget()) != 1;
	}
	
	@Override
	protected ArrayList loadFromColumns(ArrayList columns)
	{
		// Each helper's result becomes the columns passed to the next call, so the order matters.
		// The value section is filled before the target, and grid columns are tried for a label
		// only when rows and label columns supplied none.
		columns = addDateColumn(dateSection, columns);
		columns = addNumericColumns(singleValueSection, columns, 1);
		columns = addNumericColumns(targetSection, columns, 1);
		columns = addSectionColumns(labelSection, columns, rowsSection);
		columns = addSectionColumns(labelSection, columns, labelSection);
		if (this.getLabels().size() == 0)
			columns = addSectionColumns(labelSection, columns, gridColumnsSection, 1);
		
		return columns;
	}
}

/*
 * Describes the data binding of a single-value indicator: one value measure over a date dimension,
 * optional label columns from the base spec, and an indicator type that defaults to
 * YEAR_TO_DATE_PREVIOUS_YEAR. It matches the target variant without the target section. It has
 * default, copy and JSON constructors, a toJson that writes the inherited fields plus
 * "IndicatorType", and add, insert and remove calls for the editor that route by section name.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class IndicatorVisualizationDataSpec extends IndicatorBaseVisualizationDataSpec implements IDashboardModelObject
{
	/**
	 * The __DEFAULT initializer never survives construction, because each constructor sets the
	 * type.
	 */
	private DashboardIndicatorVisualizationType _indicatorType = DashboardIndicatorVisualizationType.__DEFAULT;
	public DashboardIndicatorVisualizationType setIndicatorType(DashboardIndicatorVisualizationType value)
	{
		_indicatorType = value;
		return value;
	}
	
	public DashboardIndicatorVisualizationType getIndicatorType()
	{
		return _indicatorType;
	}
	public IndicatorVisualizationDataSpec()
	{
		setIndicatorType(DashboardIndicatorVisualizationType.YEAR_TO_DATE_PREVIOUS_YEAR);
	}
	
	public IndicatorVisualizationDataSpec(IndicatorVisualizationDataSpec other)
	{
		super(other);
		setIndicatorType(other.getIndicatorType());
	}
	
	public IndicatorVisualizationDataSpec(HashMap json)
	{
		super(json);
		// IndicatorType is parsed from its string form on every load, whether or not the key is
		// present.
		setIndicatorType(DashboardEnumDeserialization.readIndicatorVisualizationType(JsonUtility.loadString(json, "IndicatorType")));
	}
	
	@Override
	public Object clone()
	{
		return new IndicatorVisualizationDataSpec(this);
	}
	
	@Override
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		// The inherited fields are written explicitly next to IndicatorType, and "_type" comes
		// from getClassTypeName on this instance.
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		
		JsonUtility.saveOptionalInt(json, "AdHocFields", this.getAdHocFields());
		JsonUtility.saveInt(json, "FormatVersion", this.getFormatVersion());
		JsonUtility.saveContainer(json, "AdHocExpandedElements", this.getAdHocExpandedElements());
		JsonUtility.saveContainer(json, "Rows", this.getRows());
		JsonUtility.saveJsonObject(json, "Date", this.getDate());
		JsonUtility.saveContainer(json, "Value", this.getValue());
		JsonUtility.saveObject(json, "IndicatorType", DashboardEnumSerialization.writeIndicatorVisualizationType(this.getIndicatorType()));
		return json;
	}
	
	@Override
	public ArrayList getAllColumns()
	{
		ArrayList list = super.getAllColumns();
		// Date and then value are appended after the base columns, each tagged with its section
		// name.
		addDimensionColumn(list, this.getDate(), dateSection);
		addMeasureColumns(list, this.getValue(), singleValueSection);
		return list;
	}
	
	@Override
	public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings)
	{
		ArrayList list = new ArrayList();
		// Returns three sections in editor order: date, value, label. The label section is
		// localized with the categorySection key.
		list.add(new VisualizationEditorSectionInfo(dateSection, 1, false, false, true, false, dataSpec.getIsXmla()));
		list.add(new VisualizationEditorSectionInfo(singleValueSection, 1, true, false, false, false, dataSpec.getIsXmla()));
		VisualizationEditorSectionInfo lblSection = new VisualizationEditorSectionInfo(labelSection, 1, false, dataSpec.getIsTabular(), false, true, dataSpec.getIsXmla());
		lblSection.setSectionLocalizationKey(categorySection);
		list.add(lblSection);
		return list;
	}
	
	@Override
	public void addColumn(String section, BaseColumnSpec column)
	{
		// Unknown sections are ignored. A column of the wrong class for its section fails the cast
		// with ClassCastException.
		if (section.equals(dateSection))
			this.setDate((DimensionColumnSpec)column);
		else if (section.equals(singleValueSection))
			this.getValue().add((MeasureColumnSpec)column);
		else if (section.equals(labelSection))
			super.addColumn(section, column);
	}
	
	@Override
	public int removeColumn(String section, String identifier)
	{
		if (section.equals(dateSection))
		{
			// Returns 0 when a date was bound and -1 when none was, without looking at the
			// identifier.
			int index = this.getDate() == null ? -1 : 0;
			this.setDate(null);
			return index;
		}
		else if (section.equals(singleValueSection))
		{
			return removeFromMeasures(this.getValue(), identifier);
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
		// An out-of-range position appends, so with one value measure, position 3 inserts at index
		// 1. Other sections, including labels, go to super.insertColumn.
		if (section.equals(dateSection))
			this.addColumn(section, column);
		else if (section.equals(singleValueSection))
			this.getValue().add((position >= 0 && position <= this.getValue().size()) ? position : this.getValue().size(), (MeasureColumnSpec)column);
		else
			super.insertColumn(section, position, column);
	}
	
	@Override
	public boolean getIsEmpty()
	{
		// The spec stays empty until a date is bound and exactly one value measure is visible.
		return this.getDate() == null || this.getVisibleMeasureCount(this.getValue()) != 1;
	}
	
	@Override
	protected ArrayList loadFromColumns(ArrayList columns)
	{
		// Each reassigned columns list feeds the next helper. The date is bound first, then one
		// numeric value, then labels, and grid columns are tried only when no label was found.
		columns = addDateColumn(dateSection, columns);
		columns = addNumericColumns(singleValueSection, columns, 1);
		columns = addSectionColumns(labelSection, columns, rowsSection);
		columns = addSectionColumns(labelSection, columns, labelSection);
		if (this.getLabels().size() == 0)
			columns = addSectionColumns(labelSection, columns, gridColumnsSection, 1);
		
		return columns;
	}
}

/*
 * Abstract base for visualizations whose only editor section is the label section, with the labels
 * stored as the hierarchy rows. loadFromColumns fills the labels in order of preference: rows,
 * then label columns, then dates, then one grid column. It then trims the result through
 * fixHierarchy, which keeps no more labels than AdHocFields allows.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class LabelsVisualizationDataSpec extends HierarchyVisualizationDataSpec
{
	protected LabelsVisualizationDataSpec()
	{
		super();
	}
	
	protected LabelsVisualizationDataSpec(LabelsVisualizationDataSpec other)
	{
		super(other);
	}
	
	protected LabelsVisualizationDataSpec(HashMap json)
	{
		super(json);
	}
	
	@Override
	public abstract HashMap toJson();
	
	@Override
	public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings)
	{
		ArrayList list = new ArrayList();
		list.add(new VisualizationEditorSectionInfo(labelSection, 1, false, dataSpec.getIsTabular(), false, true, dataSpec.getIsXmla()));
		return list;
	}
	
	/**
	 * Used as the limit for each label fill in loadFromColumns except the grid-column one, which
	 * is fixed at 1.
	 */
	protected int getLabelSectionLimit()
	{
		return -1;
	}
	
	public ArrayList<DimensionColumnSpec> getLabels()
	{
		return this.getRows();
	}
	
	@Override
	public ArrayList getAllColumns()
	{
		ArrayList list = new ArrayList();
		addDimensionColumns(list, this.getLabels(), labelSection);
		return list;
	}
	
	@Override
	protected void updateAdHocFields(int removedPos)
	{
		// AdHocFields records the label count only when there is more than one label; with zero or
		// one label it is cleared to null.
		if (this.getLabels().size() > 1)
			this.setAdHocFields(NativeDataLayerUtility.wrapInt(this.getLabels().size()));
		else
			this.setAdHocFields(null);
	}
	
	@Override
	protected ArrayList loadFromColumns(ArrayList columns)
	{
		columns = addSectionColumns(labelSection, columns, rowsSection, getLabelSectionLimit());
		columns = addSectionColumns(labelSection, columns, labelSection, getLabelSectionLimit());
		if (this.getLabels().size() == 0)
			columns = addSectionColumns(labelSection, columns, dateSection, getLabelSectionLimit());
		if (this.getLabels().size() == 0)
			columns = addSectionColumns(labelSection, columns, gridColumnsSection, 1);
		
		this.setRows(fixHierarchy(this.getLabels()));
		return columns;
	}
	
	@Override
	protected ArrayList<DimensionColumnSpec> fixHierarchy(ArrayList<DimensionColumnSpec> columns)
	{
		ArrayList<DimensionColumnSpec> newColumns = super.fixHierarchy(columns);
		int newColumnsCount = newColumns == null ? 0 : newColumns.size();
		if (newColumnsCount == 0)
			return newColumns;
		
		// AdHocFields sets how many columns are kept, and Math.max raises it to at least 1. With
		// AdHocFields 2 and four columns, the first two are returned; with AdHocFields 0, only the
		// first is.
		int resultSize = Math.max(1, NativeDataLayerUtility.unwrapInt(this.getAdHocFields(), 1));
		if (newColumnsCount > resultSize)
		{
			ArrayList<DimensionColumnSpec> result = new ArrayList<DimensionColumnSpec>();
			for (int i = 0; i < resultSize; i++)
				result.add(newColumns.get(i));
			return result;
		}
		else
		{
			return newColumns;
		}
	}
}

/*
 * Data spec for time series charts, built on the category chart spec but with its single label
 * slot used for a date field. getSections describes the editor layout, and loadFromColumns picks
 * which date column fills the label when the spec is loaded from columns.
 * setDefaultDateAggregation sets the starting granularity for a field placed in the label section.
 * getLabelSectionLimit and isDateOnlySection keep that section to one date-only entry, matching
 * the limit of 1 given to it in getSections.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.ArrayList;
import java.util.HashMap;

public  class TimeSeriesVisualizationDataSpec extends  CategoryVisualizationDataSpec implements IDashboardModelObject {
    public TimeSeriesVisualizationDataSpec(){
    }
    public TimeSeriesVisualizationDataSpec(TimeSeriesVisualizationDataSpec other){
        super(other);
    }
    public TimeSeriesVisualizationDataSpec(HashMap json){
        super(json);
    }
    @Override
    public Object clone(){
        return new TimeSeriesVisualizationDataSpec(this);
    }
    @Override
    public HashMap toJson(){
        HashMap json = new HashMap();
        {
            JsonUtility.saveObject(json, "_type",  JsonUtility.getClassTypeName( this));
            JsonUtility.saveOptionalInt(json, "AdHocFields",  getAdHocFields());
            JsonUtility.saveInt(json, "FormatVersion",  getFormatVersion());
            JsonUtility.saveContainer(json, "AdHocExpandedElements",  getAdHocExpandedElements());
            JsonUtility.saveContainer(json, "Rows",  getRows());
            JsonUtility.saveJsonObject(json, "Category",  getCategory());
            JsonUtility.saveContainer(json, "Values",  getValues());
        }
        return json;
    }
    public  ArrayList getSections( DataSpec dataSpec, VisualizationSettings settings) {
        ArrayList list = new ArrayList();
        {
            // The label section keeps its own section id but uses dateSection for both its heading
            // and placeholder localization keys.
            VisualizationEditorSectionInfo lblSection = new VisualizationEditorSectionInfo(labelSection, 1, false, false, true, true, dataSpec.getIsXmla());
            lblSection.setSectionLocalizationKey(dateSection);
            lblSection.setPlaceholderLocalizationKey(dateSection);
            list.add(lblSection);
            list.add(new VisualizationEditorSectionInfo(valuesSection, -1, true, false, false, false, dataSpec.getIsXmla()));
            list.add(new VisualizationEditorSectionInfo(categorySection, 1, false, false, false, true, dataSpec.getIsXmla()));
        }
        return list;
    }
    /**
     * After the base class assigns the columns, only a single label is adjusted. Another column
     * with the same identifier and the deepest date aggregation replaces it. If no such column
     * exists and the source column is tabular, the label gets the last date aggregation for its
     * type. With zero or several labels nothing changes, and the base's remaining columns are
     * returned as is.
     */
    protected   ArrayList loadFromColumns( ArrayList columns) {
        ArrayList remainingColumns = super.loadFromColumns(columns);
        if(getLabels().size() == 1){
            DimensionColumnSpec dim = getLabels().get(0);
            DimensionColumnSpec lower = getDeepestDateAggregation(columns, dim.getIdentifier(), dim.getType());
            if(lower == null){
                BaseColumnSpec sourceColumn = getFirstColumnWithIdentifier(columns, dim.getIdentifier());
                if(sourceColumn != null && sourceColumn instanceof TabularColumnSpec){
                    dim.setDateAggregation(DashboardModelUtils.getLastDateAggregation(dim.getType()));
                }
            }
            if(lower != null){
                // Since the size was checked to be 1, removing index 0 and appending leaves
                // exactly the one replacement label.
                getLabels().remove(0);
                getLabels().add(lower);
            }
        }
        return remainingColumns;
    }
    /**
     * Linear scan that returns the first column whose identifier matches, or null when none does
     * or the list is empty.
     */
    protected static BaseColumnSpec getFirstColumnWithIdentifier( ArrayList columns, String identifier){
        int count = columns.size();
        for(int i = 0; i < count; i++){
            BaseColumnSpec col = (BaseColumnSpec)columns.get(i);
            if(col.getIdentifier().equals(identifier)){
                return col;
            }
        }
        return null;
    }
    /**
     * The best level starts at the first aggregation for the type. A matching dimension column is
     * kept when its level equals the best or is deeper per isDateLevelDepthGreater, and the best
     * then moves to its level. Equal depth also qualifies, so the last equally deep match wins.
     * For example, matches at the first level, then L2, then L2 again (L2 deeper) return the
     * second L2 column.
     */
    private static DimensionColumnSpec getDeepestDateAggregation( ArrayList columns, String identifier, DashboardDataType type){
        int count = columns.size();
        DimensionColumnSpec column = null;
        DashboardDateAggregationType agg = DashboardModelUtils.getFirstDateAggregation(type);
        for(int i = 0; i < count; i++){
            BaseColumnSpec col = (BaseColumnSpec)columns.get(i);
            if(col instanceof DimensionColumnSpec){
                if(col.getIdentifier().equals(identifier)){
                    DimensionColumnSpec dimCol = (DimensionColumnSpec)col;
                    if(dimCol.getDateAggregation() == agg || DashboardModelUtils.isDateLevelDepthGreater(dimCol.getDateAggregation(), agg)){
                        column = dimCol;
                        agg = dimCol.getDateAggregation();
                    }
                }
            }
        }
        return column;
    }
    protected int getLabelSectionLimit(){
        return 1;
    }
    protected boolean isDateOnlySection(String section){
        return section.equals(labelSection) || super.isDateOnlySection(section);
    }
    /**
     * Only acts on a dimension column in the label section whose summarization field is a
     * SummarizationDateField. TIME columns get MINUTE and any other type gets DAY. Other sections
     * and column kinds are left as they are.
     */
    public void setDefaultDateAggregation(BaseColumnSpec column, String section){
        if(section.equals(labelSection) && column instanceof DimensionColumnSpec){
            DimensionColumnSpec dim = (DimensionColumnSpec)column;
            if(dim.getSummarizationField() instanceof SummarizationDateField){
                SummarizationDateField dateField = (SummarizationDateField)dim.getSummarizationField();
                dateField.setDateAggregationType(dim.getType() == DashboardDataType.TIME ? DashboardDateAggregationType.MINUTE : DashboardDateAggregationType.DAY);
            }
        }
    }
}

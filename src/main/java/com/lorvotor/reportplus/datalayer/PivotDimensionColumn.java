/*
 * Describes a cross-table column through a summarization dimension field. The column reads that
 * field from JSON and writes it back under the "DimensionField" key, deep-copies it when cloned,
 * and uses it for the hierarchy name and date formatting. The JSON constructor picks the concrete
 * field class from the nested "_type" value. toJson writes the field under the same key the
 * constructor reads, so the two make a round trip.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationRegularField;

import java.util.HashMap;

/**
 * Models a column in a PIVOT table.
 * DEVELOPER NOTE:
 * This is the type of columns in DataTable.Columns, when the DataTable is a
 * Cross table.
 */
public class PivotDimensionColumn extends FieldTableColumn implements IHierarchyColumn {

    /**
     * Null until it is set directly or loaded from JSON; getHierarchyName and getFormatting both
     * check for null before using it.
     */
    private SummarizationDimensionField _dimensionField;

    public SummarizationDimensionField setDimensionField(SummarizationDimensionField value) {
        return _dimensionField = value;
    }

    public SummarizationDimensionField getDimensionField() {
        return this._dimensionField;
    }

    public PivotDimensionColumn() {
        super();
    }

    @Override
    public String getHierarchyName() {
        // Returns null when no dimension field is set, otherwise that field's name.
        return this.getDimensionField() == null ? null: this.getDimensionField().getFieldName();
    }

    public PivotDimensionColumn(HashMap json) {
        super(json);
        if (JsonUtility.containsKey(json,"DimensionField")) {
            HashMap dfJson = NativeDataLayerUtility.getJsonObject(json.get("DimensionField"));
            String instanceType = JsonUtility.loadString(dfJson,"_type");
            // Only the two type names tested here are recognized; any other "_type" value leaves
            // the dimension field null.
            if (instanceType.equals("SummarizationDateFieldType")) {
                this.setDimensionField(new SummarizationDateField(dfJson));
            }else if(instanceType.equals("SummarizationRegularFieldType")){
                this.setDimensionField(new SummarizationRegularField(dfJson));
            }
        }
    }

    /**
     * Clone ctor
     */
    public PivotDimensionColumn(PivotDimensionColumn other)
    {
        super(other);
        if (other.getDimensionField()!=null) {
            // The field is cloned so the copy and the original don't share one dimension field
            // object; a null field stays null.
            this.setDimensionField((SummarizationDimensionField)other.getDimensionField().clone());
        }
    }

    @Override
    public HashMap toJson(){
        HashMap d = super.toJson();
        JsonUtility.saveJsonObject(d,"DimensionField",this.getDimensionField());
        return d;
    }

    @Override
    public FormattingSpec getFormatting() {
        // A date field with its own date formatting wins; a regular field, or a date field whose
        // date formatting is null, falls back to the inherited formatting.
        if ((this.getDimensionField() instanceof SummarizationDateField) &&
                (((SummarizationDateField)this.getDimensionField()).getDateFormatting() != null)) {
            return ((SummarizationDateField)this.getDimensionField()).getDateFormatting();
        }
        return super.getFormatting();
    }

    @Override
    public TableColumn clone(){
        return new PivotDimensionColumn(this);
    }

}

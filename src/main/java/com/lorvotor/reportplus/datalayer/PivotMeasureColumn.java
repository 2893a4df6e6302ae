/*
 * Describes a measure column of a cross table through a summarization value field, plus a flag
 * that marks it as a total column. Formatting, conditional formatting and sorting all come from
 * the value field, not from the inherited column state, so the value field must be set before
 * those getters are called. The JSON constructor, the clone constructor and toJson all use the
 * same "ValueField" and "IsTotalColumn" keys.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.ConditionalFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;

import java.util.HashMap;

/**
 * Models a measure column in a PIVOT table datatable.
 */

public class PivotMeasureColumn extends FieldTableColumn {

    private SummarizationValueField _valueField;

    public SummarizationValueField setValueField(SummarizationValueField value) {
        return _valueField = value;
    }

    public SummarizationValueField getValueField() {
        return _valueField;
    }

    private boolean _isTotalColumn;

    public boolean setIsTotalColumn(boolean value) {
        return _isTotalColumn = value;
    }

    public boolean getIsTotalColumn() {
        return _isTotalColumn;
    }

    public PivotMeasureColumn() {
        super();
    }

    public PivotMeasureColumn(HashMap json) {
        super(json);
        if (JsonUtility.containsKey(json,"ValueField")) {
            this.setValueField(new SummarizationValueField(NativeDataLayerUtility.getJsonObject(json.get("ValueField"))));
            // The total-column flag is read only when "ValueField" is present; otherwise it keeps
            // its default of false.
            this.setIsTotalColumn(JsonUtility.loadBool(json,"IsTotalColumn"));
        }
    }

    /**
     * Clone ctor
     */
    public PivotMeasureColumn(PivotMeasureColumn other)
    {
        super(other);
        if (other.getValueField()!=null) {
            // The value field is cloned so copies don't share it; the total-column flag below is
            // copied even when the field is null.
            this.setValueField((SummarizationValueField)other.getValueField().clone());
        }
        this.setIsTotalColumn(other.getIsTotalColumn());
    }

    @Override
    public FormattingSpec getFormatting() {
        return this.getValueField().getFormatting();
    }

    @Override
    public ConditionalFormattingSpec getConditionalFormatting() {
        return this.getValueField().getConditionalFormatting();
    }

    @Override
    public DashboardSortingType getSorting() {
        return this.getValueField().getSorting();
    }

    @Override
    public HashMap toJson(){
        HashMap d = super.toJson();
        // These are written under the same keys the JSON constructor reads, so a column with a
        // value field survives a round trip through toJson.
        JsonUtility.saveJsonObject(d,"ValueField",this.getValueField());
        JsonUtility.saveBool(d,"IsTotalColumn",this.getIsTotalColumn());
        return d;
    }

    @Override
    public TableColumn clone()
    {
        return new PivotMeasureColumn(this);
    }

}

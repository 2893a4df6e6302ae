package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;

import java.util.HashMap;

/**
 * Models columns of PIVOT cross tables having a DATE dimension.
 * The class narrows the cast of the inner Dimension field of the column.
 */
public class PivotDateDimensionColumn extends PivotDimensionColumn {
    public PivotDateDimensionColumn() {
        super();
    }

    public PivotDateDimensionColumn(HashMap json) {
        super(json);
    }

    /**
     * The dimension field, cast to SummarizationDateField.
     */
    public SummarizationDateField getDateField() {
        // An unset field casts to null. Any dimension field that is not a SummarizationDateField
        // throws ClassCastException.
        return (SummarizationDateField)getDimensionField();
    }

    public DashboardDateAggregationType getDateAggregation(){
        // Requires a date dimension field to be set, or the chained call fails.
        return getDateField().getDateAggregationType();
    }



}

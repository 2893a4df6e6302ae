/*
 * Field-based table column that also records the data type its computed expression produces,
 * stored in the JSON form under ResultType.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;

import java.util.HashMap;

public class ComputedColumn extends FieldTableColumn {

    private DashboardDataType _resultType = DashboardDataType.__DEFAULT;
    public DashboardDataType setResultType(DashboardDataType value) { return _resultType = value; }
    public DashboardDataType getResultType() { return _resultType; }

    public ComputedColumn() {
    }

    public ComputedColumn(HashMap json) {
        super(json);

        setResultType(DashboardEnumDeserialization.readDataType(JsonUtility.loadString(json, "ResultType")));
    }

    /**
     * Reads the expression from the source field, so a source field must be set.
     */
    public String getExpression() {
        return this.getSourceField().getExpression();
    }

    @Override
    public HashMap toJson() {
        // Adds ResultType on top of the parent's JSON, the same key the JSON constructor reads
        // back.
        HashMap json = super.toJson();

        json.put("ResultType", DashboardEnumSerialization.writeDataType(getResultType()));

        return json;
    }

}

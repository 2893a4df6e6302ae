package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

/**
 * Models an "adhoc" column in a PIVOT table (related concept to Hierarchy).
 */
public class PivotAdhocColumn extends PivotDimensionColumn
{

    public PivotAdhocColumn()
    {
        super();
    }

    public PivotAdhocColumn(HashMap json)
    {
        super(json);
    }

    /**
     * Clone ctor
     */
    public PivotAdhocColumn(PivotAdhocColumn other)
    {
        super(other);
    }

    @Override
    public HashMap toJson()
    {
        // Adds no keys of its own, so the JSON is exactly the PivotDimensionColumn form.
        HashMap d = super.toJson();

        return d;
    }

    @Override
    public TableColumn clone(){
        // Overridden so a clone keeps the PivotAdhocColumn type.
        return new PivotAdhocColumn(this);
    }

}

package com.lorvotor.reveal.e2adapter.sql;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.engine.ISqlFieldReferenceProducer;

import java.util.HashMap;

/**
 * A simple ISqlFieldReferenceProducer implementation.
 */
class BuildDateAggregationSqlFieldReferenceProducer implements ISqlFieldReferenceProducer
{
    /** Contains the mapping as field name -> SQL. */
    private HashMap mapping;

    public BuildDateAggregationSqlFieldReferenceProducer(HashMap mapping)
    {
        // The map is stored by reference, so changes the caller makes later are visible here.
        this.mapping = mapping;
    }

    /** Simply look-up the field reference in the mapping; returns false if there is no SQL for it. */
    public Object fieldReferenceSql(String fieldName, DataLayerErrorBlock errorBlock)
    {
        Object expr = this.mapping.get(fieldName);
        // A missing key and a non-String value both give Boolean false, never null.
        return expr instanceof String ? expr : Boolean.valueOf(false);
    }
}

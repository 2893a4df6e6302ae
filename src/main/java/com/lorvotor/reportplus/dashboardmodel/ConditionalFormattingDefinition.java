/*
 * Abstract root of the conditional formatting definitions; its constructors ignore their
 * arguments, and toJson writes only the "_type" key, which the rule subclasses extend by calling
 * super.toJson.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public abstract class ConditionalFormattingDefinition implements IDashboardModelObject
{
    protected ConditionalFormattingDefinition()
    {
        super();
    }
    
    protected ConditionalFormattingDefinition(ConditionalFormattingDefinition other)
    {
        super();
    }
    
    protected ConditionalFormattingDefinition(HashMap json)
    {
        super();
    }
    
    abstract public Object clone();
    
    public HashMap toJson()
    {
        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));

        return json;
    }
}

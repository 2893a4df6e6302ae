/*
 * A band used in conditional formatting that takes its state and construction from BandBase,
 * adding only clone through the copy constructor and a toJson that writes the band's fields.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class ConditionalFormattingBand extends BandBase implements IDashboardModelObject
{
    public ConditionalFormattingBand()
    {
        super();
    }
    
    public ConditionalFormattingBand(ConditionalFormattingBand other)
    {
        super(other);
    }
    
    public ConditionalFormattingBand(HashMap json)
    {
        super(json);
    }
    
    public Object clone()
    {
        return new ConditionalFormattingBand(this);
    }
    
    public HashMap toJson()
    {
        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        // The three enum fields are converted by DashboardEnumSerialization writers before saving,
        // and Value is saved as an optional double.
        JsonUtility.saveObject(json, "Type", DashboardEnumSerialization.writeBandType(getType()));
        JsonUtility.saveObject(json, "Color", DashboardEnumSerialization.writeBandColorType(getColor()));
        JsonUtility.saveOptionalDouble(json, "Value", getValue());
        JsonUtility.saveObject(json, "Shape", DashboardEnumSerialization.writeShapeType(getShape()));

        return json;
    }
}

/*
 * One tree map color bound: a color paired with an optional numeric value. It is saved and loaded
 * under the keys Color and Value with no _type tag, and fromJson only wraps the JSON constructor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public  class TreeMapBound implements IDashboardModelObject {
    // Backing fields
    private  DashboardTreeMapBoundColorType _color = DashboardTreeMapBoundColorType.__DEFAULT;
    private  Number _value;
    public  DashboardTreeMapBoundColorType setColor(DashboardTreeMapBoundColorType value){_color = value; return value;}
    public  DashboardTreeMapBoundColorType getColor(){return _color;}
    public  Number setValue(Number value){_value = value; return value;}
    public  Number getValue(){return _value;}
    /**
     * Only the no-argument constructor sets GREEN; the value is left null.
     */
    public TreeMapBound(){
        setColor(DashboardTreeMapBoundColorType.GREEN);
    }
    public TreeMapBound(TreeMapBound other){
        // The copy shares the source's Number reference rather than creating a new one.
        setColor(other.getColor());
        setValue(other.getValue());
    }
    public TreeMapBound(HashMap json){
        setColor(DashboardEnumDeserialization.readTreeMapBoundColorType(JsonUtility.loadString(json, "Color")));
        setValue(JsonUtility.loadOptionalDouble(json, "Value"));
    }
    @Override
    public Object clone(){
        return new TreeMapBound(this);
    }
    @Override
    public HashMap toJson(){
        HashMap json = new HashMap();
        {
            JsonUtility.saveObject(json, "Color",  DashboardEnumSerialization.writeTreeMapBoundColorType(getColor()));
            JsonUtility.saveObject(json, "Value",  getValue());
        }
        return json;
    }
    public static TreeMapBound fromJson(HashMap json){
        return new TreeMapBound(json);
    }
}

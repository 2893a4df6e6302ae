/*
 * Time series post-transformation with no settings of its own. The constructors forward to
 * PostTransformation, and toJson writes only the _type tag, so no base fields are saved by it.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public  class TimeSeriesTransformation extends  PostTransformation implements IDashboardModelObject {
    public TimeSeriesTransformation(){
    }
    public TimeSeriesTransformation(TimeSeriesTransformation other){
        super(other);
    }
    public TimeSeriesTransformation(HashMap json){
        super(json);
    }
    @Override
    public Object clone(){
        return new TimeSeriesTransformation(this);
    }
    @Override
    public HashMap toJson(){
        HashMap json = new HashMap();
        {
            JsonUtility.saveObject(json, "_type",  JsonUtility.getClassTypeName( this));
        }
        return json;
    }
}

/*
 * Visualization settings for a text box that add no state of their own. The constructors only
 * forward to VisualizationSettings, and toJson saves just the type tag and the visualization type.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public  class TextBoxVisualizationSettings extends  VisualizationSettings implements IDashboardModelObject {
    public TextBoxVisualizationSettings(){
    }
    public TextBoxVisualizationSettings(TextBoxVisualizationSettings other){
        super(other);
    }
    public TextBoxVisualizationSettings(HashMap json){
        super(json);
    }
    @Override
    public Object clone(){
        return new TextBoxVisualizationSettings(this);
    }
    @Override
    public HashMap toJson(){
        HashMap json = new HashMap();
        {
            JsonUtility.saveObject(json, "_type",  JsonUtility.getClassTypeName( this));
            JsonUtility.saveObject(json, "VisualizationType",  getVisualizationType());
        }
        return json;
    }
}

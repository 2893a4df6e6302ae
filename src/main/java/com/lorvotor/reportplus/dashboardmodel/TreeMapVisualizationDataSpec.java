/*
 * Data spec for tree map charts that writes the ad hoc fields, format version, expanded elements,
 * rows and Value under their own keys. Its editor layout differs only for XMLA data, which gets a
 * label section limited to 2 and a single value section limited to 1. All other data falls back to
 * the parent's sections.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.ArrayList;
import java.util.HashMap;

public  class TreeMapVisualizationDataSpec extends  SingleValueLabelsVisualizationDataSpec implements IDashboardModelObject {
    public TreeMapVisualizationDataSpec(){
    }
    public TreeMapVisualizationDataSpec(TreeMapVisualizationDataSpec other){
        super(other);
    }
    public TreeMapVisualizationDataSpec(HashMap json){
        super(json);
    }
    @Override
    public Object clone(){
        return new TreeMapVisualizationDataSpec(this);
    }
    @Override
    public HashMap toJson(){
        HashMap json = new HashMap();
        {
            JsonUtility.saveObject(json, "_type",  JsonUtility.getClassTypeName( this));
            JsonUtility.saveOptionalInt(json, "AdHocFields",  getAdHocFields());
            JsonUtility.saveInt(json, "FormatVersion",  getFormatVersion());
            JsonUtility.saveContainer(json, "AdHocExpandedElements",  getAdHocExpandedElements());
            JsonUtility.saveContainer(json, "Rows",  getRows());
            // Value is saved with saveContainer, so it is written as a collection rather than as a
            // single object.
            JsonUtility.saveContainer(json, "Value",  getValue());
        }
        return json;
    }
    public  ArrayList getSections( DataSpec dataSpec, VisualizationSettings settings) {
        if(dataSpec.getIsXmla()){
            ArrayList list = new ArrayList();
            {
                list.add(new VisualizationEditorSectionInfo(labelSection, 2, false, dataSpec.getIsTabular(), false, true, dataSpec.getIsXmla()));
                list.add(new VisualizationEditorSectionInfo(singleValueSection, 1, true, false, false, false, dataSpec.getIsXmla()));
            }
            return list;
        }
        return super.getSections(dataSpec, settings);
    }
}

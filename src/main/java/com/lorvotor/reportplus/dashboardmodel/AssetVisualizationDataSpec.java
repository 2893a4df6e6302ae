/*
 * Defines a visualization data spec whose only column is one URL column. All the column-editing
 * overrides work on that single slot. Add and insert replace it and ignore the section and
 * position, remove clears it, and getAllColumns and getSections report it under the url section.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

///<internalonly/>
public class AssetVisualizationDataSpec extends com.lorvotor.reportplus.dashboardmodel.VisualizationDataSpec implements IDashboardModelObject
{
    ///<internalonly/>
    private TabularColumnSpec _urlColumn;
    ///<internalonly/>
    public TabularColumnSpec setUrlColumn(TabularColumnSpec value) { return _urlColumn = value; } 
    public TabularColumnSpec getUrlColumn() { return _urlColumn; }
    

    ///<internalonly/>
    public AssetVisualizationDataSpec()
    {
    }
    
    ///<internalonly/>
    public AssetVisualizationDataSpec(AssetVisualizationDataSpec other)
    {
        super(other);
        
            setUrlColumn((TabularColumnSpec)CloneUtils.cloneObject(other.getUrlColumn()));
    }
    
    public AssetVisualizationDataSpec(HashMap json)
    {
        super(json);
        
            if (JsonUtility.containsKey(json, "UrlColumn"))
                setUrlColumn(new TabularColumnSpec(NativeDataLayerUtility.getJsonObject(json.get("UrlColumn"))));
    }
    ///<internalonly/>
    public Object clone()
    {
        return new AssetVisualizationDataSpec(this);
    }
    ///<internalonly/>
    public HashMap toJson()
    {
        HashMap json = new HashMap();
        
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        // Only the type tag and UrlColumn are written. No keys from the superclass are included.
        JsonUtility.saveJsonObject(json, "UrlColumn", getUrlColumn());
        
        return json;
    }


    public boolean getIsEmpty(){
        // The spec counts as empty as long as no URL column has been set.
        return getUrlColumn() == null;
    }

    public ArrayList getAllColumns(){
        ArrayList list = new ArrayList();
        addTabularColumn(list, getUrlColumn(), AssetVisualizationDataSpec.urlSection);
        return list;
    }
    public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings){
        ArrayList list = new ArrayList();
        // Reports one section for the URL column. The last argument comes from
        // dataSpec.getIsXmla(), so dataSpec must not be null.
        list.add(new VisualizationEditorSectionInfo(AssetVisualizationDataSpec.urlSection, 1,false, false, false, false, dataSpec.getIsXmla()));

        return list;
    }
    public void addColumn(String section, BaseColumnSpec column){
        // The cast means a column that is not a TabularColumnSpec throws ClassCastException. The
        // section is never checked.
        setUrlColumn((TabularColumnSpec) column);
    }
    public void insertColumn(String section, int position, BaseColumnSpec column){
        // The position is ignored because there is only one slot to fill.
        setUrlColumn((TabularColumnSpec) column);
    }

    public int removeColumn(String section, String identifier){
        // Returns 0 when a column was cleared and -1 when the slot was already empty. Neither
        // section nor identifier is compared, so any call clears the slot.
        if(getUrlColumn() != null){
            setUrlColumn(null);
            return 0;
        }
        else
            return -1;
    }

    protected ArrayList loadFromColumns(ArrayList columns){
        return columns;
    }
}

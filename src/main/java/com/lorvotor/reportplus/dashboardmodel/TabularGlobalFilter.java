/*
 * Models a global filter whose selectable values come from a tabular data spec plus one chosen
 * field name. It is built empty, copied from another filter, or read from a JSON map, and toJson
 * writes back the keys that the JSON constructor and its base read. The data source item is not
 * kept here but in the data spec. getDataSourceItemX, setDataSourceItemX and toXmlaFilter
 * therefore need a data spec set first, or they throw NullPointerException.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

///<summary>
///Represents a filter based on data from <see cref="TabularDataSource"/>.
///</summary>
public  class TabularGlobalFilter extends  DataSourceBasedGlobalFilter implements IDashboardModelObject {
    // Backing fields
    private  TabularDataSpec _dataSpec;
    private  String _selectedFieldName;
    /**
    * Gets or sets the filter's data specification.
    * This is the specification used to load the list of values available for the filter.
    */
    public  TabularDataSpec setDataSpec(TabularDataSpec value){_dataSpec = value; return value;}
    public  TabularDataSpec getDataSpec(){return _dataSpec;}
    /**
    * Gets or sets the key of the field or measure from the selected data source item
    * which is used by the filter as a source of possible filter values.
    */
    public  String setSelectedFieldName(String value){_selectedFieldName = value; return value;}
    public  String getSelectedFieldName(){return _selectedFieldName;}
    public TabularGlobalFilter(){
    }
    public TabularGlobalFilter(TabularGlobalFilter other){
        super(other);
        setDataSpec((TabularDataSpec)CloneUtils.cloneObject( other.getDataSpec()));
        setSelectedFieldName(other.getSelectedFieldName());
    }
    public TabularGlobalFilter(HashMap json){
        super(json);
        // When the DataSpec key is absent, no empty spec is created and the field stays null, as
        // it does after the no-argument constructor.
        if(JsonUtility.containsKey(json, "DataSpec")){
            setDataSpec(new TabularDataSpec(NativeDataLayerUtility.getJsonObject(json.get("DataSpec"))));
        }
        setSelectedFieldName(JsonUtility.loadString(json, "SelectedFieldName"));
    }
    @Override
    public Object clone(){
        return new TabularGlobalFilter(this);
    }
    @Override
    public HashMap toJson(){
        // Inherited properties are written out one by one and no base toJson is called, so a new
        // base property is only saved if it is added to this list.
        HashMap json = new HashMap();
        {
            JsonUtility.saveObject(json, "_type",  JsonUtility.getClassTypeName( this));
            JsonUtility.saveObject(json, "Id",  getId());
            JsonUtility.saveObject(json, "Title",  getTitle());
            JsonUtility.saveBool(json, "IsHidden",  getIsHidden());
            JsonUtility.saveBool(json, "IsDynamic",  getIsDynamic());
            JsonUtility.saveBool(json, "AllowMultipleSelection",  getAllowMultipleSelection());
            JsonUtility.saveBool(json, "AllowEmptySelection",  getAllowEmptySelection());
            JsonUtility.saveBool(json, "SortByLabel",  getSortByLabel());
            JsonUtility.saveBool(json, "IsReadOnly",  getIsReadOnly());
            JsonUtility.saveContainer(json, "SelectedItems",  getSelectedItems());
            JsonUtility.saveObject(json, "MetadataId",  getMetadataId());
            JsonUtility.saveJsonObject(json, "DataSpec",  getDataSpec());
            JsonUtility.saveObject(json, "SelectedFieldName",  getSelectedFieldName());
            JsonUtility.saveObject(json, "CrossFilteringSourceWidgetId",  getCrossFilteringSourceWidgetId());
        }
        return json;
    }
    /**
     * The data spec's item becomes the XMLA filter's data source item and the selected field name
     * becomes its dimension unique name, and then copyCommonProperties is applied to the new
     * filter.
     */
    public XmlaGlobalFilter toXmlaFilter(){
        XmlaGlobalFilter xmlaGlobalFilter = new XmlaGlobalFilter();
        xmlaGlobalFilter.setDataSourceItem(getDataSpec().getDataSourceItem());
        xmlaGlobalFilter.setDimensionUniqueName(getSelectedFieldName());
        copyCommonProperties(xmlaGlobalFilter);
        return xmlaGlobalFilter;
    }
    @Override
    public BaseDataSourceItem setDataSourceItemX(BaseDataSourceItem value){
        getDataSpec().setDataSourceItem(value);
        return value;
    }
    @Override
    public BaseDataSourceItem getDataSourceItemX(){
        return getDataSpec().getDataSourceItem();
    }
    /**
     * Joins x_FILTERING_PREFIX, the item id and the field name, with an underscore between the
     * last two. For example, "a1" and "Region" give x_FILTERING_PREFIX followed by "a1_Region". A
     * null argument is added as the text "null".
     */
    public static String crossFilterId(String dsItemId, String fieldName){
        return x_FILTERING_PREFIX + dsItemId + "_" + fieldName;
    }
    /**
     * The display name is simply the selected field name, with no lookup of a label.
     */
    protected String getDisplayFieldName(){
        return getSelectedFieldName();
    }
}

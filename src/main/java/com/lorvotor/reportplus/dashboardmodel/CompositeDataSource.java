/*
 * A data source built from several data sets: besides the base data source fields it holds a join
 * expression string and an ordered list of DataSetItem entries. It is created empty, copied from
 * another instance, or read from a JSON map, and written back with toJson. dataSetItemForAlias
 * looks up an entry by alias over that list.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class CompositeDataSource extends BaseDataSource implements IDashboardModelObject
{
    private String _joinExpression;
    public String setJoinExpression(String value) { return this._joinExpression = value; }
    public String getJoinExpression() { return this._joinExpression; }
    
    private ArrayList<DataSetItem> _dataSetItems;
    public ArrayList<DataSetItem> setDataSetItems(ArrayList<DataSetItem> value) { return this._dataSetItems = value; }
    public ArrayList<DataSetItem> getDataSetItems() { return this._dataSetItems; }
    
    public CompositeDataSource()
    {
        super();
        // Only the item list is initialised; the join expression stays null until set.
        setDataSetItems(new ArrayList<DataSetItem>());

    }
    
    public CompositeDataSource(CompositeDataSource other)
    {
        super(other);
        setJoinExpression(other.getJoinExpression());
        setDataSetItems(CloneListUtils.<DataSetItem>cloneList(other.getDataSetItems(), new ArrayList<DataSetItem>()));

    }
    
    public CompositeDataSource(HashMap json)
    {
        super(json);
        setJoinExpression(JsonUtility.loadString(json, "JoinExpression"));
        // Set before the key test, so a missing DataSetItems entry leaves an empty list rather
        // than null.
        setDataSetItems(new ArrayList<DataSetItem>());
        if (JsonUtility.containsKey(json, "DataSetItems"))
        {
            ArrayList jsonDataSetItems = NativeDataLayerUtility.getJsonList(json, "DataSetItems");
            int jsonListSize = jsonDataSetItems.size();
            for (int i=0; i < jsonListSize; i++)
            {
                getDataSetItems().add(new DataSetItem(NativeDataLayerUtility.getJsonObject(jsonDataSetItems.get(i))));
            }
        }

    }
    
    public Object clone()
    {
        return new CompositeDataSource(this);
    }
    
    public HashMap toJson()
    {
        HashMap json = new HashMap();
        // Base fields are written explicitly rather than through a parent toJson, so a new base
        // field needs adding here.
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(json, "Id", getId());
        JsonUtility.saveObject(json, "Provider", getProvider());
        JsonUtility.saveObject(json, "Description", getDescription());
        JsonUtility.saveObject(json, "Subtitle", getSubtitle());
        JsonUtility.saveContainer(json, "Properties", getProperties());
        JsonUtility.saveContainer(json, "Settings", getSettings());
        JsonUtility.saveObject(json, "JoinExpression", getJoinExpression());
        JsonUtility.saveContainer(json, "DataSetItems", getDataSetItems());

        return json;
    }
    
    public DataSetItem dataSetItemForAlias(String alias)
    {
        for (DataSetItem dsi : getDataSetItems())
        {
            // Linear search in list order, so with duplicate aliases the first item wins and no
            // match returns null; an item whose own alias is null makes getAlias().equals throw
            // NullPointerException.
            if (dsi.getAlias().equals(alias))
            {
                return dsi;
            }
        }
        return null;
    }
}

/*
 * A data source item that adds no fields of its own: all three constructors hand their argument
 * straight to BaseDataSourceItem, and clone goes through the copy constructor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class CompositeDataSourceItem extends BaseDataSourceItem implements IDashboardModelObject
{
    public CompositeDataSourceItem()
    {
        super();
    }
    
    public CompositeDataSourceItem(CompositeDataSourceItem other)
    {
        super(other);
    }
    
    public CompositeDataSourceItem(HashMap json)
    {
        super(json);
    }
    
    public Object clone()
    {
        return new CompositeDataSourceItem(this);
    }
    
    public HashMap toJson()
    {
        HashMap json = new HashMap();
        // Every inherited field is listed explicitly after the "_type" key; ResourceItem is stored
        // as a nested JSON object through saveJsonObject, while the other fields use saveObject,
        // saveBool or saveContainer.
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(json, "Id", getId());
        JsonUtility.saveObject(json, "Title", getTitle());
        JsonUtility.saveObject(json, "Description", getDescription());
        JsonUtility.saveObject(json, "Subtitle", getSubtitle());
        JsonUtility.saveObject(json, "DataSourceId", getDataSourceId());
        JsonUtility.saveBool(json, "HasTabularData", getHasTabularData());
        JsonUtility.saveBool(json, "HasAsset", getHasAsset());
        JsonUtility.saveContainer(json, "Properties", getProperties());
        JsonUtility.saveContainer(json, "Settings", getSettings());
        JsonUtility.saveContainer(json, "Parameters", getParameters());
        JsonUtility.saveJsonObject(json, "ResourceItem", getResourceItem());

        return json;
    }
}

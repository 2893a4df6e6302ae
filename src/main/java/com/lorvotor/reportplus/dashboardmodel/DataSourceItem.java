/*
 * Concrete data source item with no state of its own beyond BaseDataSourceItem. It adds cloning,
 * the JSON writer, and a convenience constructor that sets identity, source link and properties in
 * one call.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;

import java.util.HashMap;

public class DataSourceItem extends BaseDataSourceItem implements IDashboardModelObject
{
    public DataSourceItem()
    {
    }

    public DataSourceItem(DataSourceItem other)
    {
        super(other);
    }

    public DataSourceItem(HashMap json)
    {
        super(json);
    }

    @Override
    public Object clone()
    {
        return new DataSourceItem(this);
    }

    @Override
    public HashMap toJson()
    {
        HashMap json = new HashMap();

        // HasTabularData and HasAsset are always written, unlike IsTemplate below, which is
        // written only when true.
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
        JsonUtility.saveJsonObject(json, "ExportParameters", getExportParameters());

        if (getIsTemplate())
            JsonUtility.saveBool(json, "IsTemplate", getIsTemplate());

        return json;
    }

    /**
     * Uses the implicit no-argument super constructor and then sets fields directly. The single
     * subTitle argument fills both Title and Subtitle, and Description is not set here.
     */
    public DataSourceItem(String subTitle, String identifier, String dsId, boolean hasTabularData, NativeTypedDictionary properties)
    {
        DataSourceItem dsi = this;
        dsi.setId(identifier);
        dsi.setDataSourceId(dsId);
        dsi.setHasTabularData(hasTabularData);
        dsi.setProperties(properties);

        dsi.setSubtitle(subTitle);
        dsi.setTitle(subTitle);
    }
}

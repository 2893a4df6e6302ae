/*
 * Concrete data source that adds no state of its own: all fields live in BaseDataSource, and this
 * class supplies cloning and the JSON writer.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class DataSource extends BaseDataSource implements IDashboardModelObject 
{
    public DataSource()
    {
    }

    public DataSource(DataSource other)
    {
        super(other);
    }

    public DataSource(HashMap json)
    {
        super(json);
    }

    @Override
    public Object clone()
    {
        return new DataSource(this);
    }

    @Override
    public HashMap toJson()
    {
        HashMap json = new HashMap();

        // The class type name is written under "_type", so a reader that dispatches on type can
        // rebuild the right class.
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(json, "Id", getId());
        JsonUtility.saveObject(json, "Provider", getProvider());
        JsonUtility.saveObject(json, "Description", getDescription());
        JsonUtility.saveObject(json, "Subtitle", getSubtitle());
        JsonUtility.saveContainer(json, "Properties", getProperties());
        JsonUtility.saveContainer(json, "Settings", getSettings());

        // IsTemplate is written only when true, so a non-template source has no such key in its
        // JSON.
        if (getIsTemplate())
            JsonUtility.saveBool(json, "IsTemplate", getIsTemplate());

        return json;
    }
}

/*
 * A BindingTarget that also names a global filter field alongside the inherited global filter id,
 * and that can be copied or converted to and from a JSON map. The JSON form carries a "_type"
 * entry from JsonUtility.getClassTypeName plus the keys GlobalFilterId and GlobalFilterFieldName,
 * which the map constructor reads back.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class DataBasedGlobalFilterBindingTarget extends BindingTarget implements IDashboardModelObject
{

	private String _globalFilterFieldName;
    /**
     * Setters return the value just stored, so a call can be used as an expression.
     */
    public String setGlobalFilterFieldName(String value) { return _globalFilterFieldName = value; }
    public String getGlobalFilterFieldName() { return _globalFilterFieldName; }

	public DataBasedGlobalFilterBindingTarget() {}

    public DataBasedGlobalFilterBindingTarget(DataBasedGlobalFilterBindingTarget other)
    {
		super(other);
        setGlobalFilterId(other.getGlobalFilterId());
        setGlobalFilterFieldName(other.getGlobalFilterFieldName());
    }

    @SuppressWarnings("unchecked")
    public DataBasedGlobalFilterBindingTarget(HashMap json)
    {
		super(json);
        setGlobalFilterId(JsonUtility.loadString(json, "GlobalFilterId"));
        setGlobalFilterFieldName(JsonUtility.loadString(json, "GlobalFilterFieldName"));
    }

    @Override
    public Object clone()
    {
        return new DataBasedGlobalFilterBindingTarget(this);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public HashMap toJson()
    {
        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(json, "GlobalFilterId", getGlobalFilterId());
        // These keys match those read by the map constructor, so passing the output of toJson back
        // to it restores both filter fields.
        JsonUtility.saveObject(json, "GlobalFilterFieldName", getGlobalFilterFieldName());
        return json;
    }

}

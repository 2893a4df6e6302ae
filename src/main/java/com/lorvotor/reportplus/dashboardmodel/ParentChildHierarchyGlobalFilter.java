/*
 * Describes a hierarchical global filter by a parent field name, a child field name and the parent
 * value at the root of the hierarchy. The copy and JSON constructors first run the superclass
 * constructor and then set these three values. toJson writes the inherited filter properties
 * together with these three values. The JSON constructor reads the same three keys back, so they
 * survive a round trip.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class ParentChildHierarchyGlobalFilter extends HierarchicalGlobalFilter implements IDashboardModelObject {
    private String _parentFieldName;
    private String _childFieldName;
    /**
     * Typed as Object so it can hold a root value of any JSON type.
     */
    private Object _rootParentValue;

    public String setParentFieldName(String value) { _parentFieldName = value; return value; }
    public String getParentFieldName() { return _parentFieldName; }
    public String setChildFieldName(String value) { _childFieldName = value; return value; }
    public String getChildFieldName() { return _childFieldName; }
    public Object setRootParentValue(Object value) { _rootParentValue = value; return value; }
    public Object getRootParentValue() { return _rootParentValue; }

    public ParentChildHierarchyGlobalFilter() {
        super();

    }

    public ParentChildHierarchyGlobalFilter(ParentChildHierarchyGlobalFilter other) {
        super(other);

        // The field names are Strings, so they are shared by reference. Only the root value goes
        // through CloneUtils below.
        setParentFieldName(other.getParentFieldName());
        setChildFieldName(other.getChildFieldName());
        setRootParentValue(CloneUtils.cloneObject(other.getRootParentValue()));
    }

    public ParentChildHierarchyGlobalFilter(HashMap json) {
        super(json);

        setParentFieldName(JsonUtility.loadString(json, "ParentFieldName"));
        setChildFieldName(JsonUtility.loadString(json, "ChildFieldName"));
        // Read as a raw object to match the Object field; the two field names are read as strings.
        setRootParentValue(JsonUtility.loadObject(json, "RootParentValue"));
    }

    public Object clone() {
        return new ParentChildHierarchyGlobalFilter(this);
    }

    public HashMap toJson() {
        HashMap json = new HashMap();

        // The type tag comes from the runtime class. A property added to this class must be
        // written here and read in the JSON constructor to round-trip.
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(json, "Id", getId());
        JsonUtility.saveObject(json, "Title", getTitle());
        JsonUtility.saveBool(json, "IsHidden", getIsHidden());
        JsonUtility.saveBool(json, "IsDynamic", getIsDynamic());
        JsonUtility.saveBool(json, "AllowMultipleSelection", getAllowMultipleSelection());
        JsonUtility.saveBool(json, "AllowEmptySelection", getAllowEmptySelection());
        JsonUtility.saveBool(json, "SortByLabel", getSortByLabel());
        JsonUtility.saveBool(json, "IsReadOnly", getIsReadOnly());
        JsonUtility.saveContainer(json, "SelectedItems", getSelectedItems());
        JsonUtility.saveObject(json, "MetadataId", getMetadataId());
        JsonUtility.saveJsonObject(json, "DataSpec", getDataSpec());
        JsonUtility.saveObject(json, "SelectedFieldName", getSelectedFieldName());
        JsonUtility.saveObject(json, "ParentFieldName", getParentFieldName());
        JsonUtility.saveObject(json, "ChildFieldName", getChildFieldName());
        // Saved with saveJsonObject, which matches how the constructor loads it with loadObject
        // rather than as a string.
        JsonUtility.saveJsonObject(json, "RootParentValue", getRootParentValue());
        JsonUtility.saveObject(json, "CrossFilteringSourceWidgetId", getCrossFilteringSourceWidgetId());

        return json;
    }

}

/*
 * Extends a hierarchical global filter with a list of ParameterMapping entries called expansion
 * parameters, and carries that list through copying, JSON loading and JSON saving. Each
 * constructor first runs the matching superclass constructor and then sets up the list. The
 * default and JSON constructors always start from a new empty list. toJson writes the inherited
 * filter properties and this list under fixed keys, so a round trip through the JSON constructor
 * gives back the same entries.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class ParameterBasedHierarchyGlobalFilter extends HierarchicalGlobalFilter implements IDashboardModelObject {
    /**
     * The list of mappings read from and written to the "ExpansionParameters" JSON key.
     */
    private ArrayList<ParameterMapping> _expansionParameters;

    /**
     * Stores the given list reference as is and returns it, so a caller holding the list still
     * sees later changes made through this filter.
     */
    public ArrayList<ParameterMapping> setExpansionParameters(ArrayList<ParameterMapping> value) { _expansionParameters = value; return value; }
    public ArrayList<ParameterMapping> getExpansionParameters() { return _expansionParameters; }

    public ParameterBasedHierarchyGlobalFilter() {
        super();

        setExpansionParameters(new ArrayList<ParameterMapping>());
    }

    public ParameterBasedHierarchyGlobalFilter(ParameterBasedHierarchyGlobalFilter other) {
        super(other);

        // Builds this filter's list through CloneListUtils with a fresh ArrayList as the
        // destination, instead of assigning other's list reference.
        setExpansionParameters(CloneListUtils.cloneList(other.getExpansionParameters(), new ArrayList<ParameterMapping>()));
    }

    public ParameterBasedHierarchyGlobalFilter(HashMap json) {
        super(json);

        // The list is set to empty before the key check, so JSON without "ExpansionParameters"
        // gives an empty list rather than null.
        setExpansionParameters(new ArrayList<ParameterMapping>());
        if (JsonUtility.containsKey(json, "ExpansionParameters")) {
            ArrayList jsonExpansionParameters = NativeDataLayerUtility.getJsonList(json, "ExpansionParameters");
            int jsonListSize = jsonExpansionParameters.size();
            // Each array element becomes one ParameterMapping in array order; for example, an
            // array of two objects gives a list of two mappings.
            for (int i = 0; i < jsonListSize; ++i) {
                this.getExpansionParameters().add(new ParameterMapping(NativeDataLayerUtility.getJsonObject(jsonExpansionParameters.get(i))));
            }
        }
    }

    public Object clone() {
        return new ParameterBasedHierarchyGlobalFilter(this);
    }

    public HashMap toJson() {
        HashMap json = new HashMap();

        // The type tag comes from the runtime class. Any new property must be written here and
        // also read in the JSON constructor, or it is lost on a round trip.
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
        // Written as a container under the same key that the JSON constructor loops over.
        JsonUtility.saveContainer(json, "ExpansionParameters", getExpansionParameters());
        JsonUtility.saveObject(json, "CrossFilteringSourceWidgetId", getCrossFilteringSourceWidgetId());

        return json;
    }

}

/*
 * Request context that carries dashboard-wide filter state: date global filters, the selected
 * items of data-source global filters keyed by filter id, and global variables. The state comes
 * either from JSON through the constructor, which toJson mirrors, or from live GlobalFilter
 * objects through applyGlobalFilters. That second path copies each filter's usable selected items
 * in through getGlobalFilterSelectedValues.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.DataSourceBasedGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.DateGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilterSelectedItem;

import java.util.ArrayList;
import java.util.HashMap;

public class DashboardContext extends RequestContext {

    private java.util.ArrayList<DateGlobalFilter> _dateGlobalFilters;
    public java.util.ArrayList<DateGlobalFilter> setDateGlobalFilters(java.util.ArrayList<DateGlobalFilter> value) { return _dateGlobalFilters = value; }
    public java.util.ArrayList<DateGlobalFilter> getDateGlobalFilters() { return _dateGlobalFilters; }

    /**
     * Maps a global filter id to its list of GlobalFilterSelectedItem.
     */
    private HashMap _globalFiltersContext;
    public HashMap setGlobalFiltersContext(HashMap value) { return _globalFiltersContext = value; }
    public HashMap getGlobalFiltersContext() { return _globalFiltersContext; }

    private HashMap _globalVariablesContext;
    public HashMap setGlobalVariablesContext(HashMap value) { return _globalVariablesContext = value; }
    public HashMap getGlobalVariablesContext() { return _globalVariablesContext; }

    public DashboardContext() {
        setDateGlobalFilters(new java.util.ArrayList<DateGlobalFilter>());
        setGlobalFiltersContext(new HashMap());
        setGlobalVariablesContext(new HashMap());
    }

    public DashboardContext(HashMap json) {
        super(json);

        // Filter keys whose list is empty are dropped, so a saved empty selection does not come
        // back after reload.
        setGlobalFiltersContext(new HashMap());
        if (JsonUtility.containsKey(json, "GlobalFiltersContext")) {
            HashMap gfc = NativeDataLayerUtility.getJsonObject(json.get("GlobalFiltersContext"));
            ArrayList<String> jsonKeysList = NativeDataLayerUtility.getJsonKeysList(gfc);
            for (int k = 0; k < jsonKeysList.size(); k++) {
                String key = jsonKeysList.get(k);
                ArrayList jsonSelectedItems = NativeDataLayerUtility.getJsonList(gfc, key);
                int jsonListSize = jsonSelectedItems.size();
                ArrayList<GlobalFilterSelectedItem> selectedItems = new ArrayList<GlobalFilterSelectedItem>();
                for (int i = 0; i < jsonListSize; i++) {
                    selectedItems.add(new GlobalFilterSelectedItem(
                            NativeDataLayerUtility.getJsonObject(jsonSelectedItems.get(i))));
                }
                if (selectedItems.size() > 0) {
                    getGlobalFiltersContext().put(key, selectedItems);
                }
            }
        }

        // A missing GlobalVariablesContext entry yields an empty map rather than null.
        NativeTypedDictionary gvc = JsonUtility.loadTypedDictionary(json, "GlobalVariablesContext");
        if (gvc != null){
            setGlobalVariablesContext(gvc.getValuesDictionary());
        } else {
            setGlobalVariablesContext(new HashMap());
        }

        // Date filters default to an empty list when the key is absent.
        setDateGlobalFilters(new java.util.ArrayList<DateGlobalFilter>());
        if (JsonUtility.containsKey(json, "DateGlobalFilters")) {
            ArrayList filters = NativeDataLayerUtility.getJsonList(json, "DateGlobalFilters");
            for (int i = 0; i < filters.size(); i++) {
                getDateGlobalFilters().add(new DateGlobalFilter(
                        NativeDataLayerUtility.getJsonObject(filters.get(i))));
            }
        }
    }

    @Override
    public HashMap toJson() {
        HashMap json = super.toJson();

        // Null maps are left out of the JSON; the date filter list is handed to saveContainer as
        // it is.
        if (getGlobalFiltersContext() != null) {
            HashMap gfc = new HashMap();
            ArrayList keys = NativeDataLayerUtility.getKeysList(getGlobalFiltersContext());
            int keyCount = keys.size();
            for (int k = 0; k < keyCount; k++) {
                String key = (String) keys.get(k);
                JsonUtility.saveContainer(gfc, key, getGlobalFiltersContext().get(key));
            }
            JsonUtility.saveObject(json, "GlobalFiltersContext", gfc);
        }

        if (getGlobalVariablesContext() != null) {
            // Variables are copied into a NativeTypedDictionary, the same form the constructor
            // reads through loadTypedDictionary.
            NativeTypedDictionary gvc = new NativeTypedDictionary();
            gvc.copyValues(getGlobalVariablesContext());
            JsonUtility.saveContainer(json, "GlobalVariablesContext", gvc);
        }

        JsonUtility.saveContainer(json, "DateGlobalFilters", getDateGlobalFilters());

        return json;
    }

    /**
     * Returns clones of the items whose field values are non-null, so the context holds copies
     * rather than the filter's own objects. Items without field values are skipped, and the result
     * may be empty.
     */
    public static ArrayList<GlobalFilterSelectedItem> getGlobalFilterSelectedValues(ArrayList<GlobalFilterSelectedItem> selectedItems) {
        ArrayList<GlobalFilterSelectedItem> list = new ArrayList<GlobalFilterSelectedItem>();
        for (int i = 0; i < selectedItems.size(); i++) {
            GlobalFilterSelectedItem selectedItem = selectedItems.get(i);
            if (selectedItem.getFieldValues() != null) {
                list.add((GlobalFilterSelectedItem)selectedItem.clone());
            }
        }

        return list;
    }

    public void applyGlobalFilters(java.util.ArrayList globalFilters) {
        // Date filters are always reset, but the selection map is replaced only for a non-empty
        // list. With null or an empty list, the previous selections stay in place while the date
        // filters become empty.
        setDateGlobalFilters(new ArrayList<DateGlobalFilter>());
        if (globalFilters != null && globalFilters.size() > 0) {
            
            setGlobalFiltersContext(new HashMap());
            int gfCount = globalFilters.size();
            for (int i = 0; i < gfCount; i++) {
                GlobalFilter gf = (GlobalFilter)globalFilters.get(i);
                // Filters that are neither date based nor data-source based are ignored.
                if (gf instanceof DateGlobalFilter) {
                    getDateGlobalFilters().add((DateGlobalFilter)gf);
                }
                else if (gf instanceof DataSourceBasedGlobalFilter) {
                    DataSourceBasedGlobalFilter dsGf = (DataSourceBasedGlobalFilter)gf;
                    if (dsGf.getSelectedItems() != null) {
                        // The check is on the filter's own list, so a filter whose two selected
                        // items both have null field values still gets a key, mapped to an empty
                        // list. The JSON constructor would drop that key on reload.
                        if (dsGf.getSelectedItems().size() > 0) {
                            getGlobalFiltersContext().put(gf.getId(), getGlobalFilterSelectedValues(dsGf.getSelectedItems()));
                        }
                    }
                }
            }
        }
    }
}

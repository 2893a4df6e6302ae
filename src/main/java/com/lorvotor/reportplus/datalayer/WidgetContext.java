/*
 * Extends the dashboard context with quick filters keyed by name, which are read from and written
 * back to JSON under "QuickFiltersContext". removeCrossFilters strips cross-filter entries from
 * both the date global filters and the global filter map, and also drops the matching widget
 * bindings. shallowCopy builds a new context that shares every collection with this one.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.dashboardmodel.Binding;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.Widget;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetContext extends DashboardContext {

    /**
     * Values are expected to be Filter objects, because toJson casts each value to Filter.
     */
    private HashMap _quickFiltersContext;
    public HashMap setQuickFiltersContext(HashMap value){return _quickFiltersContext = value;}
    public HashMap getQuickFiltersContext(){return _quickFiltersContext;}

    public WidgetContext() {
        this.setQuickFiltersContext(new HashMap());
    }

    /**
     * The map starts empty, so a missing "QuickFiltersContext" key yields no quick filters. An
     * entry whose JSON object is null, or whose parsed Filter is null, is skipped rather than
     * stored.
     */
    public WidgetContext(HashMap json) {
        super(json);
        this.setQuickFiltersContext(new HashMap());
        if (JsonUtility.containsKey(json, "QuickFiltersContext")) {
            HashMap qfc = NativeDataLayerUtility.getJsonObject(json.get("QuickFiltersContext"));
            ArrayList<String> keysList = NativeDataLayerUtility.getJsonKeysList(qfc);
            for(int i = 0; i < keysList.size(); i++) {
                String key = keysList.get(i);
                HashMap jsonFilter = NativeDataLayerUtility.getJsonObject(qfc.get(key));
                Filter filter = jsonFilter == null ? null : Filter.fromJson(jsonFilter);
                if (filter != null) {
                    this.getQuickFiltersContext().put(key, filter);
                }
            }
        }
    }

    public HashMap toJson() {
        HashMap json = super.toJson();
        // An empty map is still written, as an empty object under "QuickFiltersContext".
        if (getQuickFiltersContext() != null) {
            HashMap qfc = new HashMap();
            ArrayList keys = NativeDataLayerUtility.getKeysList(getQuickFiltersContext());
            int keyCount = keys.size();
            for(int k = 0; k < keyCount; k++) {
                String key = (String)keys.get(k);
                Filter filter = (Filter) getQuickFiltersContext().get(key);
                JsonUtility.saveObject(qfc, key, filter.toJson());
            }
            JsonUtility.saveObject(json, "QuickFiltersContext", qfc);
        }
        return json;
    }

    /**
     * Date global filters are walked from the end so that remove(i) never shifts an index still to
     * be visited. For each cross filter, the binding with the same filter id is dropped from the
     * widget's data spec before the filter itself is removed.
     */
    public void removeCrossFilters(Widget widget) {
        if (this.getDateGlobalFilters() != null) {
            for (int i = this.getDateGlobalFilters().size() - 1; i >= 0; i--) {
                if (this.getDateGlobalFilters().get(i).getIsCrossFilter()) {

                    // Find the corresponding Binding and remove it
                    String filterId = this.getDateGlobalFilters().get(i).getId();
                    Binding b = widget.getBindingByFilterId(filterId);
                    if (b != null) widget.getDataSpec().getBindings().getBindings().remove(b);

                    this.getDateGlobalFilters().remove(i);
                }
            }
        }
        if (this.getGlobalFiltersContext() != null) {
            ArrayList keys = NativeDataLayerUtility.getKeysList(getGlobalFiltersContext());
            // Matching keys are gathered first and removed in a second loop, so no entries are
            // removed while the key list is being scanned.
            ArrayList keysToDelete = new ArrayList();
            if (keys != null) {
                int keyCount = keys.size();
                for (int k = 0; k < keyCount; k++) {
                    String key = (String) keys.get(k);
                    if (GlobalFilter.isCrossFilterId(key)) keysToDelete.add(key);
                }
                for (int i = 0; i < keysToDelete.size(); i++) {
                    NativeJSONUtility.removeEntry(getGlobalFiltersContext(), (String) keysToDelete.get(i));
                }
            }
        }
    }

    /**
     * The copy shares, rather than clones, the data sources, filters, variables and quick filters.
     * Changing one of those collections through the copy therefore changes this context too. For
     * this reason, copyWithWidgetAndNewDataSources gives the copy a fresh data source list before
     * adding to it.
     */
    public WidgetContext shallowCopy() {
        WidgetContext copy =new WidgetContext();
        copy.setDataSources(this.getDataSources());
        copy.setDateGlobalFilters(this.getDateGlobalFilters());
        copy.setUserLanguage(this.getUserLanguage());
        copy.setUserTimeZone(this.getUserTimeZone());
        copy.setExecutionInfo(this.getExecutionInfo());
        copy.setProgressMonitor(this.getProgressMonitor());
        copy.setUserContext(this.getUserContext());
        copy.setApplicationContextId(this.getApplicationContextId());
        copy.setGlobalFiltersContext(this.getGlobalFiltersContext());
        copy.setGlobalVariablesContext(this.getGlobalVariablesContext());
        copy.setQuickFiltersContext(this.getQuickFiltersContext());
        return copy;
    }
}

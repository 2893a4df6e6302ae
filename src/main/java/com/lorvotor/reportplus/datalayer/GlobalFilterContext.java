/*
 * Adds a list of global filters to a dashboard context and reads it from, or writes it to, a JSON
 * map under the GlobalFilters key. The map constructor lets the base class read its own part
 * first, then rebuilds each filter with GlobalFilter.fromJson in list order. toJson adds the list
 * to the map the base class produces.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.GlobalFilter;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalFilterContext extends DashboardContext
{
    private ArrayList<GlobalFilter> _globalFilters;
    public ArrayList<GlobalFilter> setGlobalFilters(ArrayList<GlobalFilter> value) { return _globalFilters = value; }
    public ArrayList<GlobalFilter> getGlobalFilters() { return _globalFilters; }


    /**
     * This leaves the filter list null, unlike the JSON constructor, so a list must be set before
     * getGlobalFilters() is iterated.
     */
    public GlobalFilterContext()
    {
    }

    public GlobalFilterContext(HashMap json)
    {
        super(json);
        setGlobalFilters(new ArrayList<GlobalFilter>());

        // A missing key leaves the list empty rather than null.
        if ( JsonUtility.containsKey(json, "GlobalFilters"))
        {
            ArrayList jsonGlobalFilters = NativeDataLayerUtility.getJsonList(json, "GlobalFilters");
            int jsonListSize = jsonGlobalFilters.size();
            for (int i = 0; i < jsonListSize; i++)
            {
                GlobalFilter gf = GlobalFilter.fromJson(NativeDataLayerUtility.getJsonObject(jsonGlobalFilters.get(i)));
                getGlobalFilters().add(gf);
            }
        }
    }

    @Override
    public HashMap toJson()
    {
        HashMap json = super.toJson();
        JsonUtility.saveContainer(json, "GlobalFilters", getGlobalFilters());
        return json;
    }
}

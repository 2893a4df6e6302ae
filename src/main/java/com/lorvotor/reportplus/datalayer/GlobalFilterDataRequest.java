/*
 * Holds a request for a global filter's values: the filter, its context of global filters and data
 * sources, cache settings, required fields, search term, expansion path and a selected-values-only
 * flag. It is built either from a filter and a context, or from a JSON map. The JSON path first
 * turns camel-case request keys into capitalized model keys, then loads the context before
 * resolving the filter. The filter can be looked up by id among the context's global filters,
 * which is why the context comes first. toJson writes the model keys and then converts them back
 * to request-style keys, so its output matches what the JSON constructor accepts.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceBasedGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;
import com.lorvotor.reportplus.dashboardmodel.TabularGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaGlobalFilter;
import com.lorvotor.reportplus.datalayer.api.DTOUtil;
import com.lorvotor.reportplus.datalayer.api.GlobalFilterValue;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalFilterDataRequest implements IJSONDeserializable,IDataLayerDataSourceRequest {
    private GlobalFilterContext _context;
    /**
     * The context and filter setters are private and are only called from the constructors, so
     * both stay fixed after construction.
     */
    private GlobalFilterContext setContext(GlobalFilterContext value) {
        this._context = value;
        return this._context;
    }
    public GlobalFilterContext getContext() {
        return this._context;
    }

    private DataSourceBasedGlobalFilter _globalFilter;
    private DataSourceBasedGlobalFilter setGlobalFilter(DataSourceBasedGlobalFilter value) {
        this._globalFilter = value;
        return this._globalFilter;
    }
    public DataSourceBasedGlobalFilter getGlobalFilter() {
        return this._globalFilter;
    }

    private String _searchTerm;

    public String setSearchTerm(String value)
    {
        this._searchTerm = value;
        return this._searchTerm;
    }

    public String getSearchTerm()
    {
        return this._searchTerm;
    }

    private RequestCacheSettings _cacheSettings;
    public RequestCacheSettings setCacheSettings(RequestCacheSettings value) {
        this._cacheSettings = value;
        return this._cacheSettings;
    }
    public RequestCacheSettings getCacheSettings() {
        return this._cacheSettings;
    }
    /**
     * Stays null unless set or present in the JSON; toJson passes it to saveStringList even when
     * null.
     */
    private ArrayList<String> _requiredFields;
    public ArrayList<String> setRequiredFields(ArrayList<String> value) {
        this._requiredFields = value;
        return this._requiredFields;
    }
    public ArrayList<String> getRequiredFields() {
        return this._requiredFields;
    }

    /**
     * Null when the JSON has no ExpansionPath entry, and then toJson leaves the key out entirely.
     */
    private ArrayList<GlobalFilterValue> _expansionPath;
    public ArrayList<GlobalFilterValue> setExpansionPath(ArrayList<GlobalFilterValue> value) {
        this._expansionPath = value;
        return this._expansionPath;
    }
    public ArrayList<GlobalFilterValue> getExpansionPath() {
        return this._expansionPath;
    }

    private boolean _returnSelectedValuesOnly;
    public boolean setReturnSelectedValuesOnly(boolean value) {
        this._returnSelectedValuesOnly = value;
        return this._returnSelectedValuesOnly;
    }
    public boolean getReturnSelectedValuesOnly() {
        return this._returnSelectedValuesOnly;
    }
    
    /**
     * The filter is set before initCacheSettings runs, because that method reads the filter; with
     * the order swapped it would always fall back to the default expiration.
     */
    public GlobalFilterDataRequest(DataSourceBasedGlobalFilter gf, GlobalFilterContext ctx) {
        {
            setGlobalFilter(gf);
            setContext(ctx);
            this.initCacheSettings();
        }
    }

    // Cache expiration comes from the filter's data spec or XMLA expiration, else the default
    protected void initCacheSettings()
    {
        // The default stays when the filter is null, is neither tabular nor XMLA, has no data
        // spec, or has a null XMLA expiration.
        int expiration = DataSpec.defaultExpiration;
        
        DataSourceBasedGlobalFilter gf = this.getGlobalFilter();
        if(gf instanceof TabularGlobalFilter)
        {
            TabularGlobalFilter tgf = (TabularGlobalFilter)gf;
            if(tgf != null && tgf.getDataSpec() != null)
            {
                expiration = tgf.getDataSpec().getExpiration(); 
            }
        }
        else if(gf instanceof XmlaGlobalFilter)
        {
            XmlaGlobalFilter xmlaGf = (XmlaGlobalFilter)gf;
            if(!NativeNullableUtility.isNullInt(xmlaGf.getExpiration()))
            {
                expiration = NativeDataLayerUtility.unwrapInt(xmlaGf.getExpiration());
            }
        }
        
        // The expiration is negated and passed as minutes from now: with 30, the cutoff handed to
        // createNotOlderThanSettings is the current time minus 30 minutes.
        this.setCacheSettings(RequestCacheSettings.createNotOlderThanSettings(NativeDataLayerUtility.getDateTimeWithMinutesFromNow(-expiration)));
    }
    
    public GlobalFilterDataRequest(HashMap json) {
        // Must run first because it rewrites this same map in place, and every lookup below uses
        // the capitalized keys it produces.
        GlobalFilterDataRequest.fromRequestJson(json);
        
        // Loaded before the filter because the GlobalFilterId fallback searches the context's
        // global filters.
        if(JsonUtility.containsKey(json, "Context")) {
            setContext(new GlobalFilterContext(NativeDataLayerUtility.getJsonObject((json.get("Context")))));
        }
        // An embedded GlobalFilter object takes precedence over GlobalFilterId.
        if(JsonUtility.containsKey(json, "GlobalFilter")) {
            setGlobalFilter((DataSourceBasedGlobalFilter)DataSourceBasedGlobalFilter.fromJson(NativeDataLayerUtility.getJsonObject(json.get("GlobalFilter"))));
        }
        else {
            // Linear search for the first filter whose id equals GlobalFilterId. With no id, no
            // context, no filter list or no match, the global filter stays null. A match is cast,
            // so it must be a DataSourceBasedGlobalFilter.
            String globalFilterId = JsonUtility.loadString(json, "GlobalFilterId");
            if(globalFilterId != null && this.getContext()!=null && this.getContext().getGlobalFilters() != null) {
                ArrayList<GlobalFilter> globalFilters = this.getContext().getGlobalFilters(); 
                for(int i = 0; i < globalFilters.size(); i++) {
                    GlobalFilter gf = globalFilters.get(i);
                    if(globalFilterId.equals(gf.getId())) {
                        setGlobalFilter((DataSourceBasedGlobalFilter)gf);
                        break;
                    }
                }
            }
        }
        if(JsonUtility.containsKey(json, "RequiredFields")) {
            setRequiredFields(JsonUtility.loadStringList(json, "RequiredFields"));
        }
        // Explicit cache settings win. Otherwise they are derived from the filter just resolved,
        // which is why this step comes after the filter is set.
        if(JsonUtility.containsKey(json, "CacheSettings")) {
            setCacheSettings(new RequestCacheSettings(NativeDataLayerUtility.getJsonObject((json.get("CacheSettings")))));
        }
        else {
            initCacheSettings();
        }
        this.setReturnSelectedValuesOnly(JsonUtility.loadBool(json, "ReturnSelectedValuesOnly"));
        this.setSearchTerm(JsonUtility.loadString(json, "SearchTerm"));

        // Each JSON entry becomes a GlobalFilterValue, keeping the list's order.
        if(JsonUtility.containsKey(json,  "ExpansionPath")) {
            this.setExpansionPath(new ArrayList<GlobalFilterValue>());
            {
                ArrayList jsonExpansionPath = NativeDataLayerUtility.getJsonList((json), "ExpansionPath");
                int jsonListSize = jsonExpansionPath.size();                    
                for(int index=0; index < jsonListSize; ++index) {
                    this.getExpansionPath().add(new GlobalFilterValue(NativeDataLayerUtility.getJsonObject(jsonExpansionPath.get(index))));
                }
            }
        }
    }

    @Override
    public java.util.HashMap toJson() {
        java.util.HashMap json = new java.util.HashMap();
        // Writes the whole filter object rather than its id.
        JsonUtility.saveObject(json, "GlobalFilter", this.getGlobalFilter());
        if(this.getContext() != null) {
            json.put("Context", this.getContext().toJson());
        }
        if(this.getCacheSettings() != null) {
            json.put("CacheSettings", this.getCacheSettings().toJson());
        }
        JsonUtility.saveBool(json, "ReturnSelectedValuesOnly", this.getReturnSelectedValuesOnly());
        JsonUtility.saveObject(json, "SearchTerm", this.getSearchTerm());
        if(this.getExpansionPath() != null) {
            JsonUtility.saveContainer(json, "ExpansionPath", this.getExpansionPath());
        }
        
        JsonUtility.saveStringList(json, "RequiredFields", this.getRequiredFields());

        // Done last so that every key written above is renamed to the request style, e.g.
        // Context.GlobalFilters becomes a top-level globalFilters entry.
        GlobalFilterDataRequest.toRequestJson(json);
        return json;
    }
    
    // Converts request-style camel-case keys into the model's capitalized keys
    private static void fromRequestJson(HashMap json)
    {
        DTOUtil.capitalize(json, "globalFilterId");
        DTOUtil.capitalize(json, "returnSelectedValuesOnly");
        DTOUtil.capitalize(json, "searchTerm");

        // The top-level globalFilters and dataSources lists go under Context, the reverse of the
        // path renames in toRequestJson, so the GlobalFilterContext constructor finds them there.
        DTOUtil.move(json, "globalFilters", "Context", true);
        DTOUtil.move(json, "dataSources", "Context", true);
        
        DTOUtil.capitalize(json, "requiredFields");
        DTOUtil.capitalize(json, "expansionPath");
    }
    
    // Converts the model's capitalized keys into request-style camel-case keys
    public static void toRequestJson(HashMap json)
    {
        DTOUtil.rename(json, "GlobalFilterId", "globalFilterId");
        DTOUtil.rename(json, "ReturnSelectedValuesOnly", "returnSelectedValuesOnly");
        DTOUtil.rename(json, "SearchTerm", "searchTerm");

        // Lifts the nested Context.GlobalFilters and Context.DataSources entries to the top-level
        // globalFilters and dataSources keys.
        DTOUtil.rename(json, new String[] { "Context", "GlobalFilters" }, new String[] { "globalFilters" });
        DTOUtil.rename(json, new String[] { "Context", "DataSources" }, new String[] { "dataSources" });
        
        DTOUtil.rename(json, "RequiredFields", "requiredFields");
        DTOUtil.rename(json, "ExpansionPath", "expansionPath");

    }

    /**
     * Both the global filter and the context must be non-null here, or this throws a
     * NullPointerException.
     */
    @Override
    public BaseDataSource getResourceOrMainDataSource() {
        return DashboardModelUtils.getResourceOrMainDataSource(this.getGlobalFilter().getDataSourceItemX(), this.getContext().getDataSources());
    }
    
    /**
     * The global filter context is returned as the base request context required by
     * IDataLayerDataSourceRequest.
     */
    @Override
    public BaseRequestContext getBaseRequestContext() {
        return this.getContext();
    }
}

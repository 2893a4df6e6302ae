/*
 * Requests an XMLA editor search over a data source item. It carries two flags that choose whether
 * hierarchy levels and sets appear in the results, plus a search term. The values are set once in
 * a constructor, either directly or from a JSON map. toJson writes them back, after the base
 * request's entries, under the same keys the JSON constructor reads.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.Calendar;
import java.util.HashMap;

public class XmlaEditorSearchRequest extends BaseXmlaEditorRequest {

    private boolean setShowLevels(boolean value) { return _showLevels = value; }
    private boolean _showLevels;
    public boolean getShowLevels() {
        return _showLevels;
    }

    private boolean setShowSets(boolean value) { return _showSets = value; }
    private boolean _showSets;
    public boolean getShowSets() {
        return _showSets;
    }

    private String setSearchTerm(String value) { return _searchTerm = value; }
    private String _searchTerm;
    /// <summary>
    /// Search term, empty means all
    /// </summary>
    public String getSearchTerm() {
        return _searchTerm;
    }

    /// <summary>
    /// Instantiates new request
    /// </summary>
    /// <param name="showLevels">When true, hierarchy levels should be included in results</param>
    /// <param name="showSets">When true, sets should be include in results</param>
    /// <param name="searchTerm">Search term, empty means all</param>
    public XmlaEditorSearchRequest(BaseDataSource ds, BaseDataSourceItem dsItem, Calendar schemaVersion, boolean showLevels, boolean showSets, String searchTerm) {
        super(ds, dsItem, schemaVersion);
        setShowLevels(showLevels);
        setShowSets(showSets);
        setSearchTerm(searchTerm);
    }

    public XmlaEditorSearchRequest(HashMap json) {
        super(json);

        // The keys "showLevels", "showSets" and "searchTerm" must match those written in toJson,
        // or a request will not survive a JSON round trip.
        setShowLevels(JsonUtility.loadBool(json, "showLevels"));
        setShowSets(JsonUtility.loadBool(json, "showSets"));
        setSearchTerm(JsonUtility.loadString(json, "searchTerm"));
    }    

    @SuppressWarnings({ "rawtypes" })
    @Override public HashMap toJson() {
        HashMap json = super.toJson();

        // The flags are saved as booleans, while the term goes through saveObject, so a null term
        // is handed to saveObject as it is.
        JsonUtility.saveBool(json, "showLevels", getShowLevels());
        JsonUtility.saveBool(json, "showSets", getShowSets());
        JsonUtility.saveObject(json, "searchTerm", getSearchTerm());

        return json;
    }
}

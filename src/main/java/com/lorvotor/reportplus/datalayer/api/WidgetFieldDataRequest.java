package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.controls.DateUtility;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.RequestCacheSettings;
import com.lorvotor.reportplus.datalayer.WidgetContext;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;

import java.util.HashMap;

/**
 * Request for the values of one field of a widget. Beyond the base request it carries the field
 * name, an optional search term and the quick filter flag, and all three are written to and read
 * from JSON.
 */
public class WidgetFieldDataRequest extends WidgetDataRequest implements IJSONDeserializable {
    /**
     * Setters here return the value they assign, so a call can be used as an expression.
     */
    private String setFieldName(String value) { return _fieldName = value; }
    private String _fieldName;
    /// <summary>
    /// Gets field name
    /// </summary>
    public String getFieldName() {
        return _fieldName;
    }

    public String setSearchTerm(String value) { return _searchTerm = value; }
    private String _searchTerm;
    /// <summary>
    /// Gets search term
    /// </summary>
    public String getSearchTerm() {
        return _searchTerm;
    }

    public boolean setIsQuickFilter(boolean value) { return _isQuickFilter = value; }
    private boolean _isQuickFilter;
    /// <summary>
    /// Indicates whether the filter that produced this request was applied through Quick Filter UI
    /// </summary>
    public boolean getIsQuickFilter() {
        return _isQuickFilter;
    }

    /// <summary>
    /// Initializes new instance of WidgetFieldDataRequest.
    /// The request will retrieve values for the specified field of the specified widget.
    /// </summary>
    /// <param name="w">the widget of the request.</param>
    /// <param name="field">the field.</param>
    public WidgetFieldDataRequest(Widget w, String field, WidgetContext ctx) {
        this(w, field, false, ctx);
    }

    /// <summary>
    /// This constructor can be used to request data from a widget's field.
    /// </summary>
    /// <param name="w">Current widget</param>
    /// <param name="field">The dimension field for which we request data</param>
    /// <param name="refresh">Indicates whether this request requires fresh data from the server</param>
    public WidgetFieldDataRequest(Widget w, String field, boolean refresh, WidgetContext ctx) {
        super(w, ctx);

        setFieldName(field);

        // Only a refresh request moves the cache bound to the current time; otherwise the cache
        // settings from the base constructor stay as they are.
        if (refresh)
            getCacheSettings().setNotOlderThan(DateUtility.now());
    }

    /// <summary>
    /// Initializes new instance of WidgetFieldDataRequest with the given cache settings.
    /// </summary>
    /// <param name="w">the widget of the request.</param>
    /// <param name="fieldName">the field.</param>
    protected WidgetFieldDataRequest(Widget w, WidgetContext ctx, RequestCacheSettings cacheSettings,
                                        String fieldName) {
        super(w, ctx, cacheSettings);
        this.setFieldName(fieldName);
    }

    /// <summary>
    /// Creates new instance of WidgetFieldDataRequest from JSON.
    /// </summary>
    /// <param name="json">The json to create from.</param>
    @SuppressWarnings({ "rawtypes" })
    public WidgetFieldDataRequest(HashMap json) {
        super(json);

        // Must run before the loads below: it renames "filterName" to "FieldName" and capitalizes
        // "isQuickFilter" in place, so payloads using either spelling are read by the same keys.
        // It runs after super(json), so the base constructor sees the map unchanged.
        fromRequestJson(json);

        setFieldName(JsonUtility.loadString(json, "FieldName"));
        // A missing key yields false.
        setIsQuickFilter(JsonUtility.loadBool(json, "IsQuickFilter", false));
        setSearchTerm(JsonUtility.loadString(json, "SearchTerm"));
    }

    @SuppressWarnings({ "rawtypes" })
    @Override public HashMap toJson() {
        HashMap json = super.toJson();

        JsonUtility.saveObject(json, "FieldName", getFieldName());
        JsonUtility.saveBool(json, "IsQuickFilter", getIsQuickFilter());
        JsonUtility.saveObject(json, "SearchTerm", getSearchTerm());

        return json;
    }

    @Override protected WidgetDataRequest copyWithWidget(Widget w, WidgetContext wc) {
        // The copy keeps this request's field name and cache settings object but takes the new
        // widget and context. Any other state added later must also be copied below, or it is lost
        // when the widget changes.
        WidgetFieldDataRequest newRequest = new WidgetFieldDataRequest(w, wc, getCacheSettings(), getFieldName());
        newRequest.setAggregateInMemory(getAggregateInMemory());
        newRequest.setMaxRows(getMaxRows());
        newRequest.setSearchTerm(getSearchTerm());
        newRequest.setIsQuickFilter(getIsQuickFilter());
        newRequest.setDashboardId(getDashboardId());

        return newRequest;
    }

    /**
     * Static and mutates the given map, so the caller's map keeps the renamed keys.
     */
    private static void fromRequestJson(HashMap json) {
        DTOUtil.rename(json, "filterName", "FieldName");
        DTOUtil.capitalize(json, "isQuickFilter");
    }
}

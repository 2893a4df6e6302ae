/*
 * Extends a widget data request to fetch values for one quick filter, either a QuickFilter or an
 * XmlaDimensionElement. It adds a search term, a value to expand and a selected-only flag. The
 * JSON constructor lets the superclass read the map first, capitalizes this class's camelCase
 * keys, and resolves the filter from an embedded object or by name on the widget. toJson appends
 * these fields to the superclass JSON and renames them back to camelCase. copyWithWidget rebuilds
 * the request for another widget.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;
import com.lorvotor.reportplus.dashboardmodel.QuickFilter;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.datalayer.api.DTOUtil;

import java.util.HashMap;

public class QuickFilterDataRequest extends WidgetDataRequest implements IJSONDeserializable {

    private QuickFilter _quickFilter;
    public QuickFilter setQuickFilter(QuickFilter value)
    {return _quickFilter = value; }
    public QuickFilter getQuickFilter()
    { return _quickFilter; }

    private String _searchTerm;
    public String setSearchTerm(String value)
    {return _searchTerm = value; }
    public String getSearchTerm()
    { return _searchTerm; }

    /**
     * The setter is private, so this is set only by the constructors.
     */
    private XmlaDimensionElement _xmlaQuickFilter;
    private XmlaDimensionElement setXmlaQuickFilter(XmlaDimensionElement value)
    {return _xmlaQuickFilter = value; }
    public XmlaDimensionElement getXmlaQuickFilter()
    { return _xmlaQuickFilter; }

    private String _valueToExpand;
    public String setValueToExpand(String value)
    {return _valueToExpand = value; }
    public String getValueToExpand()
    { return _valueToExpand; }

    private boolean _returnSelectedValuesOnly;
    public boolean setReturnSelectedValuesOnly(boolean value)
    {return _returnSelectedValuesOnly = value; }
    public boolean getReturnSelectedValuesOnly()
    { return _returnSelectedValuesOnly; }

    public QuickFilterDataRequest(Widget w, QuickFilter qf, WidgetContext ctx) {
        super(w, ctx);
        setQuickFilter(qf);
    }

    public QuickFilterDataRequest(Widget w, XmlaDimensionElement xe, WidgetContext ctx) {
        super(w, ctx);
        setXmlaQuickFilter(xe);
    }

    public QuickFilterDataRequest(HashMap json) {
        super(json);
        // Capitalizing runs after super(json), so it only affects keys this class reads below.
        fromRequestJson(json);

        // The lookup order is an embedded QuickFilter, then an embedded XmlaQuickFilter, then a
        // lookup by name. The name lookup depends on the widget already loaded by the superclass.
        if (JsonUtility.containsKey(json, "QuickFilter"))
            setQuickFilter(new QuickFilter(NativeDataLayerUtility.getJsonObject(json.get("QuickFilter"))));
        else if (JsonUtility.containsKey(json, "XmlaQuickFilter"))
            setXmlaQuickFilter(XmlaDimensionElement.fromJson(NativeDataLayerUtility.getJsonObject(json.get("XmlaQuickFilter"))));
        else if (JsonUtility.containsKey(json, "QuickFilterName") && getWidget() != null) {
            String quickFilterName = JsonUtility.loadString(json, "QuickFilterName");
            setQuickFilter(getWidget().getQuickFilter(quickFilterName));

            // For example, a name not found among the widget's quick filters is tried as an XMLA
            // filter; if both lookups fail, neither filter is set.
            if (getQuickFilter() == null)
                setXmlaQuickFilter(getWidget().getXmlaQuickFilter(quickFilterName));
        }

        setSearchTerm(JsonUtility.loadString(json, "SearchTerm"));
        setValueToExpand(JsonUtility.loadString(json, "ValueToExpand"));
        setReturnSelectedValuesOnly(JsonUtility.loadBool(json, "ReturnSelectedValuesOnly"));
    }

    /**
     * Used only by copyWithWidget, so the copy keeps the cache settings and both filter
     * references.
     */
    private QuickFilterDataRequest(Widget w, WidgetContext ctx, RequestCacheSettings cacheSettings, QuickFilter quickFilter, XmlaDimensionElement xmlaQuickFilter) {
        super(w, ctx, cacheSettings);

        setQuickFilter(quickFilter);
        setXmlaQuickFilter(xmlaQuickFilter);
    }

    public HashMap toJson() {
        HashMap json = super.toJson();
        JsonUtility.saveObject(json, "QuickFilter", getQuickFilter());
        JsonUtility.saveObject(json, "XmlaQuickFilter", getXmlaQuickFilter());
        JsonUtility.saveObject(json, "SearchTerm", getSearchTerm());
        JsonUtility.saveObject(json, "ValueToExpand", getValueToExpand());
        JsonUtility.saveBool(json, "ReturnSelectedValuesOnly", getReturnSelectedValuesOnly());

        // Fields are written under capitalized keys and then renamed, so the output uses
        // camelCase.
        toRequestJson(json);
        return json;
    }

    /**
     * Every field is copied by hand, so a new field added to this class must also be copied here
     * or it will be lost in the copy.
     */
    protected WidgetDataRequest copyWithWidget(Widget w, WidgetContext wc) {
        QuickFilterDataRequest newRequest = new QuickFilterDataRequest(w, wc, getCacheSettings(), getQuickFilter(), getXmlaQuickFilter());
        newRequest.setAggregateInMemory(getAggregateInMemory());
        newRequest.setMaxRows(getMaxRows());
        newRequest.setMaxCells(getMaxCells());
        newRequest.setSearchTerm(getSearchTerm());
        newRequest.setValueToExpand(getValueToExpand());
        newRequest.setReturnSelectedValuesOnly(getReturnSelectedValuesOnly());
        newRequest.setDashboardId(getDashboardId());

        return newRequest;
    }

    private static void fromRequestJson(HashMap json) {
        DTOUtil.capitalize(json, "quickFilter");
        DTOUtil.capitalize(json, "searchTerm");
        DTOUtil.capitalize(json, "xmlaQuickFilter");
        DTOUtil.capitalize(json, "valueToExpand");
        // "quickFilterName" is accepted on input only; toJson never writes it.
        DTOUtil.capitalize(json, "quickFilterName");
        DTOUtil.capitalize(json, "returnSelectedValuesOnly");
    }

    public static void toRequestJson(HashMap json) {
        DTOUtil.rename(json, "QuickFilter", "quickFilter");
        DTOUtil.rename(json, "SearchTerm", "searchTerm");
        DTOUtil.rename(json, "XmlaQuickFilter", "xmlaQuickFilter");
        DTOUtil.rename(json, "ValueToExpand", "valueToExpand");
        DTOUtil.rename(json, "QuickFilterName", "quickFilterName");
        DTOUtil.rename(json, "ReturnSelectedValuesOnly", "returnSelectedValuesOnly");
    }
}

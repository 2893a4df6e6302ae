/*
 * Describes a data request for one widget: the widget, its context, cache settings, row and cell
 * limits, and paging. A request is built directly, from a dashboard model through create, or from
 * request JSON. Cache settings come from the widget's data spec expiration unless they are
 * supplied. The JSON constructor first rewrites client-style keys into the nested shape its
 * readers expect, and toJson reverses that mapping. The copy methods return new requests that
 * share most state with this one.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardModel;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.GridVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.datalayer.api.DTOUtil;
import com.lorvotor.reportplus.datalayer.api.DataLayerUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class WidgetDataRequest implements IJSONDeserializable, IDataLayerDataSourceRequest {

    private Widget _widget;
    public Widget setWidget(Widget value){return _widget = value;}
    public Widget getWidget(){return _widget;}

    /**
     * The setter is private, so the context is set only by the constructors.
     */
    private WidgetContext _context;
    private WidgetContext setContext(WidgetContext value){return _context = value;}
    public WidgetContext getContext(){return _context;}

    private RequestCacheSettings _cacheSettings;
    public RequestCacheSettings setCacheSettings(RequestCacheSettings value){return _cacheSettings = value;}
    public RequestCacheSettings getCacheSettings(){return _cacheSettings;}

    /**
     * Not read from or written to JSON; only copyWithWidget carries it over.
     */
    private boolean _aggregateInMemory;
    public boolean setAggregateInMemory(boolean value){return _aggregateInMemory = value;}
    public boolean getAggregateInMemory(){return _aggregateInMemory;}

    /**
     * These limits stay null when absent, and toJson omits any that
     * NativeNullableUtility.isNullInt reports as null.
     */
    private Number _maxRows;
    public Number setMaxRows(Number value){return _maxRows = value;}
    public Number getMaxRows(){return _maxRows;}

    private Number _maxCells;
    public Number setMaxCells(Number value){return _maxCells = value;}
    public Number getMaxCells(){return _maxCells;}

    private Number _pagingPageSize;
    public Number setPagingPageSize(Number value){return _pagingPageSize = value;}
    public Number getPagingPageSize(){return _pagingPageSize;}

    private Number _pagingStartIndex;
    public Number setPagingStartIndex(Number value){return _pagingStartIndex = value;}
    public Number getPagingStartIndex(){return _pagingStartIndex;}

    private String _dashboardId;
    public String setDashboardId(String value){return _dashboardId = value;}
    public String getDashboardId(){return _dashboardId;}

    /**
     * Throws NullPointerException when no widget is set, for example a JSON request without
     * "Widget".
     */
    public String getWidgetId() {
        return getWidget().getId();
    }

    /**
     * @param w Widget must be specified.
     * @param ctx WidgetContext must be specified (may specify an empty context).
     */
    public WidgetDataRequest(Widget w, WidgetContext ctx) {
        this.setWidget(w);
        this.setContext(ctx);
        this.setCacheSettingsFromWidgetExpiration();
    }

    /**
     * A positive expiration, passed as minutes to getDateTimeWithMinutesFromNow, gives a
     * notOlderThan cutoff that far in the past. For example, an expiration of 30 at 10:00 gives
     * 9:30. No data spec, or an expiration of zero or less, selects skip-cache settings.
     */
    private void setCacheSettingsFromWidgetExpiration() {
        if (this.getWidget().getDataSpec() != null && this.getWidget().getDataSpec().getExpiration() > 0) {
            this.setCacheSettings(RequestCacheSettings.createNotOlderThanSettings(
                WidgetDataRequest.notOlderThanFromDataSpecExpiration(this.getWidget())
            ));
        } else {
            this.setCacheSettings(RequestCacheSettings.createSkipCacheSettings());
        }
    }

    /**
     * @param w Widget must be specified.
     * @param ctx WidgetContext must be specified (may specify an empty context).
     * @param cacheSettingsOriginal Custom CacheSettings.
     */
    public WidgetDataRequest(Widget w, WidgetContext ctx, RequestCacheSettings cacheSettingsOriginal) {
        this.setWidget(w);
        this.setContext(ctx);
        // Builds a new settings object from the caller's JSON, so the setNotOlderThan below
        // changes this request's settings, not the caller's object.
        this.setCacheSettings(new RequestCacheSettings(cacheSettingsOriginal.toJson()));
        if (w.getDataSpec() != null && w.getDataSpec().getExpiration() > 0) {
            Calendar expirationDate = notOlderThanFromDataSpecExpiration(w);
            // The widget's cutoff replaces the existing one when none was set, or when
            // compareCacheDates returns a positive value for the widget's cutoff against the
            // existing one.
            if (NativeNullableUtility.isNull(this.getCacheSettings().getNotOlderThan()) || DataLayerUtility.compareCacheDates(expirationDate,
                    NativeNullableUtility.unwrapDateTime(this.getCacheSettings().getNotOlderThan())) > 0) {
                this.getCacheSettings().setNotOlderThan(expirationDate);
            }
        }
    }

    private static Calendar notOlderThanFromDataSpecExpiration(Widget w) {
        // Negating the expiration turns the offset into a point before now.
        return NativeDataLayerUtility.getDateTimeWithMinutesFromNow(-w.getDataSpec().getExpiration());
    }

    public WidgetDataRequest(HashMap json) {
        // Must run before any key lookups, because it renames and moves keys inside the caller's
        // map itself. The lookups below then see "Widget", "Context" and the other expected keys.
        WidgetDataRequest.fromRequestJson(json);

        if (JsonUtility.containsKey(json, "Widget")) this.setWidget(new Widget(NativeDataLayerUtility.getJsonObject(json.get("Widget"))));
        if (JsonUtility.containsKey(json, "Context")) this.setContext(new WidgetContext(NativeDataLayerUtility.getJsonObject(json.get("Context"))));
        // Explicit CacheSettings take priority over the widget's expiration. With neither present,
        // the cache settings stay null.
        if (JsonUtility.containsKey(json, "CacheSettings")) {
            this.setCacheSettings(new RequestCacheSettings(NativeDataLayerUtility.getJsonObject(json.get("CacheSettings"))));
        } else if (this.getWidget() != null) {
            this.setCacheSettingsFromWidgetExpiration();
        }
        this.setMaxRows(JsonUtility.loadOptionalInt(json, "MaxRows"));
        this.setMaxCells(JsonUtility.loadOptionalInt(json, "MaxCells"));
        this.setPagingPageSize(JsonUtility.loadOptionalInt(json, "PagingPageSize"));
        this.setPagingStartIndex(JsonUtility.loadOptionalInt(json, "PagingStartIndex"));
        this.setDashboardId(JsonUtility.loadString(json, "DashboardId"));
        // A true "refresh" flag sets the cutoff to the current time. This needs either
        // CacheSettings or a Widget in the JSON; otherwise the cache settings are null here and
        // the call throws NullPointerException.
        if (JsonUtility.loadBool(json, "refresh")) this.getCacheSettings().setNotOlderThan(Calendar.getInstance());
    }


    @Override
    public HashMap toJson() {
        HashMap json = new HashMap();
        // The widget is passed to saveObject as is, unlike Context and CacheSettings, which are
        // converted with toJson first.
        JsonUtility.saveObject(json, "Widget", this.getWidget());
        if (this.getContext() != null) json.put("Context", this.getContext().toJson());
        if (this.getCacheSettings() != null) json.put("CacheSettings", this.getCacheSettings().toJson());
        if (!NativeNullableUtility.isNullInt(this.getMaxRows())) json.put("MaxRows", this.getMaxRows());
        if (!NativeNullableUtility.isNullInt(this.getMaxCells())) json.put("MaxCells", this.getMaxCells());
        if (!NativeNullableUtility.isNullInt(this.getPagingPageSize())) json.put("PagingPageSize", this.getPagingPageSize());
        if (!NativeNullableUtility.isNullInt(this.getPagingStartIndex())) json.put("PagingStartIndex", this.getPagingStartIndex());
        if (this.getDashboardId() != null) JsonUtility.saveObject(json, "DashboardId", this.getDashboardId());
        // Runs last, so the keys written above are renamed to the client-facing names, mirroring
        // fromRequestJson.
        WidgetDataRequest.toRequestJson(json);
        return json;
    }

    /**
     * Shallow copy this.
     *
     * Modify the copy's Widget. Keep the Context as-is.
     */
    public WidgetDataRequest copyWithWidget(Widget w) {
        return this.copyWithWidget(w, this.getContext());
    }

    /**
     * Customize ctx and shallow copy this.
     *
     * Modify the copy's Widget and Context.
     */
    protected WidgetDataRequest copyWithWidget(Widget w, WidgetContext wc) {
        // The two-argument constructor computes cache settings from w, but the next line replaces
        // them with this request's object. That object is shared by reference, so changing it
        // through the copy also affects this request.
        WidgetDataRequest newRequest = new WidgetDataRequest(w, wc);

        newRequest.setCacheSettings(this.getCacheSettings()); //The reference is copied.

        newRequest.setAggregateInMemory(this.getAggregateInMemory());
        newRequest.setMaxRows(this.getMaxRows());
        newRequest.setMaxCells(this.getMaxCells());
        newRequest.setPagingPageSize(this.getPagingPageSize());
        newRequest.setPagingStartIndex(this.getPagingStartIndex());
        newRequest.setDashboardId(this.getDashboardId());
        return newRequest;
    }

    private static void fromRequestJson(HashMap json) {
        // Moves the top-level "dataSources" into the Context object. The renames place the other
        // client keys at paths under Context, or as "Widget". The capitalize calls pair with the
        // capitalized keys the constructor reads.
        DTOUtil.move(json, "dataSources", "Context", true);
        DTOUtil.rename(json, "timezone", new String[] {"Context", "UserTimeZone"});
        DTOUtil.rename(json, "userLanguage", new String[] {"Context", "UserLanguage"});
        DTOUtil.rename(json, "dateGlobalFilters", new String[] {"Context", "DateGlobalFilters"});
        DTOUtil.rename(json, "globalFilters", new String[] {"Context", "GlobalFiltersContext"});
        DTOUtil.rename(json, "quickFilters", new String[] {"Context", "QuickFiltersContext"});
        DTOUtil.rename(json, "selectedWidget", "Widget");
        DTOUtil.capitalize(json, "maxRows");
        DTOUtil.capitalize(json, "maxCells");
        DTOUtil.capitalize(json, "pagingPageSize");
        DTOUtil.capitalize(json, "pagingStartIndex");
        DTOUtil.capitalize(json, "dashboardId");
    }

    private static void toRequestJson(HashMap dict) {
        // Lifts the collections nested in Context up to top-level client names. Other Context
        // entries, such as UserTimeZone and UserLanguage, stay nested, although fromRequestJson
        // moves "timezone" and "userLanguage" into Context.
        DTOUtil.rename(dict, new String[] {"Context", "DataSources"}, new String[] {"dataSources"});
        DTOUtil.rename(dict, new String[] {"Context", "DateGlobalFilters"}, new String[] {"dateGlobalFilters"});
        DTOUtil.rename(dict, new String[] {"Context", "GlobalFiltersContext"}, new String[] {"globalFilters"});
        DTOUtil.rename(dict, new String[] {"Context", "QuickFiltersContext"}, new String[] {"quickFilters"});
        DTOUtil.rename(dict, "Widget", "selectedWidget");
        DTOUtil.rename(dict, "MaxRows", "maxRows");
        DTOUtil.rename(dict, "MaxCells", "maxCells");
        DTOUtil.rename(dict, "PagingPageSize", "pagingPageSize");
        DTOUtil.rename(dict, "PagingStartIndex", "pagingStartIndex");
        DTOUtil.rename(dict, "DashboardId", "dashboardId");
    }

    /**
     * Builds a fresh list holding this context's sources followed by newDataSources, in that
     * order. For example, 2 existing sources plus 1 new one give 3. This request's own list is
     * left unchanged, while the context's other collections stay shared.
     */
    public WidgetDataRequest copyWithWidgetAndNewDataSources(Widget newWidget, ArrayList<BaseDataSource> newDataSources) {
        WidgetContext newContext = this.getContext().shallowCopy();
        newContext.setDataSources(new ArrayList<BaseDataSource>());
        newContext.getDataSources().addAll(this.getContext().getDataSources());
        newContext.getDataSources().addAll(newDataSources);

        return copyWithWidget(newWidget, newContext);
    }

    /**
     * Requires a widget with a data spec and a context; the lookup chooses between the data spec's
     * item and the context's data sources.
     */
    public BaseDataSource getResourceOrMainDataSource() {
        return DashboardModelUtils.getResourceOrMainDataSource(
                this.getWidget().getDataSpec().getDataSourceItem(),
                this.getContext().getDataSources());
    }

    public BaseRequestContext getBaseRequestContext() {
        return this.getContext();
    }

    /**
     * The model's data sources are copied one by one into a new context. A maxCells of zero or
     * less leaves the limit unset. Global filters go into a new list, which is empty when the
     * model has none, before being applied to the context.
     */
    public static WidgetDataRequest create(DashboardModel dashboardModel, Widget widget, int maxCells, String timezone) {
        WidgetContext widgetContext = new WidgetContext();
        for (int i = 0; i < dashboardModel.getDataSources().size(); i++) {
            widgetContext.getDataSources().add(dashboardModel.getDataSources().get(i));
        }

        WidgetDataRequest request = new WidgetDataRequest(widget, widgetContext);
        if (maxCells > 0) {
            request.setMaxCells(maxCells);
        }
        request.getContext().setUserTimeZone(timezone);

        // apply global filters from dashboard if any
        ArrayList cpGFList = new ArrayList();
        ArrayList<GlobalFilter> nativeGFList = dashboardModel.getGlobalFilters();
        if (nativeGFList != null) {
            for(int i = 0; i < nativeGFList.size(); i++) {
                cpGFList.add(nativeGFList.get(i));
            }
        }
        request.getContext().applyGlobalFilters(cpGFList);

        return request;
    }

    /**
     * True only for the first page of a paged grid: a page size is set, the visualization is a
     * GridVisualizationDataSpec, the start index is set and equals 0, and the grid has at least
     * one column. For example, page size 50 with start 0 and three columns gives true, while start
     * 50 gives false. Because of the && order, the cast runs only after the instanceof check
     * passes.
     */
    public boolean getNeedsRowCount() {
        return !NativeDataLayerUtility.isNullInt(this.getPagingPageSize())
            && this.getWidget().getVisualizationDataSpec() instanceof GridVisualizationDataSpec
            && !NativeNullableUtility.isNullInt(this.getPagingStartIndex())
            && NativeDataLayerUtility.unwrapInt(this.getPagingStartIndex()) == 0
            && ((GridVisualizationDataSpec) this.getWidget().getVisualizationDataSpec()).getColumns().size() > 0;
    }

    /**
     * Update the Grid Widget according to what the Grid needs.
     *
     * Call this only if getNeedsRowCount() returns TRUE.
     */
    public void applyRowCountSummarizationSpec() {
        // Takes the first column, which getNeedsRowCount guarantees exists; COUNT_ROWS is attached
        // to that column's field.
        TabularColumnSpec column = ((GridVisualizationDataSpec) this.getWidget().getVisualizationDataSpec()).getColumns().get(0);

        SummarizationSpec summarizationSpec = new SummarizationSpec();
        SummarizationValueField summarizationValue = new SummarizationValueField();
        summarizationValue.setAggregationType(DashboardAggregationType.COUNT_ROWS);
        summarizationValue.setFieldName(column.getFieldName());
        summarizationSpec.getValues().add(summarizationValue);

        ((TabularDataSpec) this.getWidget().getDataSpec()).setSummarizationSpec(summarizationSpec);
        // Changes this request's widget in place: its summarization spec is replaced and its
        // visualization spec is cleared, so getNeedsRowCount then returns false. The data spec
        // must be a TabularDataSpec, or the cast above throws.
        this.getWidget().setVisualizationDataSpec(null);
    }
}

/*
 * Turns a widget's visualization data spec into plain data requests for the data layer service,
 * and returns results through success and error callbacks. getWidgetData dispatches on the spec's
 * concrete type. Indicator and indicator-target specs become one or two date-filtered requests.
 * Grid and asset specs reorder and hide tabular fields. The remaining chart and map specs become a
 * summarization spec (tabular sources) or an XMLA spec (XMLA sources) in getPivotData. Most paths
 * work on a widget clone, but getFixedLineFieldData and the fallback branch change the request's
 * own widget. Indicator requests run one after another through runRequests, which collects results
 * in order for mergeIndicatorResults, with nested work hung off a TaskHandle.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.AssetVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.BubbleVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.CategoryVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ChartVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.ChoroplethMapVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.CompositeChartVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.DashboardChartLineType;
import com.lorvotor.reportplus.dashboardmodel.DashboardChartType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardIndicatorTargetDateFilterType;
import com.lorvotor.reportplus.dashboardmodel.DashboardIndicatorVisualizationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.DashboardXmlaDimensionEnumType;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.DimensionColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.FinancialVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.FixedLineData;
import com.lorvotor.reportplus.dashboardmodel.GridVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.GridVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.HierarchyVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.IFixedLine;
import com.lorvotor.reportplus.dashboardmodel.IndicatorTargetVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.IndicatorVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.IndicatorVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.LinearGaugeVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.MeasureColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.PivotVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ScatterMapVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ScatterVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SingleGaugeVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SingleValueCategoryVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SingleValueLabelsVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SingleValueVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SparklineVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TreeMapVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.VisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.VisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDateFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimension;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchyLevel;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.datalayer.api.DataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchyLevelsRequest;
import com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.engine.NativeDateFilterUtility;
import com.lorvotor.reportplus.datalayer.engine.ObjectArrayBackedList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class VisualizationDataService {

    /**
     * Receives every rewritten request; every data fetch made by this class goes through its
     * getWidgetData.
     */
    private IDataLayerService service;
    /**
     * Used only to look up the levels of an XMLA date hierarchy before building last-period
     * indicator requests.
     */
    private IXmlaDataService xmlaService;

    public VisualizationDataService(IDataLayerService service, IXmlaDataService xmlaService) {
        this.service = service;
        this.xmlaService = xmlaService;
    }

    /**
     * Returns a TaskHandle at once; the data arrives later through handler or errorHandler. The
     * first matching instanceof branch wins, so order matters if one spec class extends another.
     * Each branch attaches its own task to the returned handle, which lets the caller track or
     * cancel the nested work.
     */
    public TaskHandle getWidgetData(final IDataLayerContext context, final WidgetDataRequest request, final DataLayerWidgetSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final TaskHandle task = new TaskHandle();
        
        VisualizationDataSpec vizSpec;
        vizSpec = request.getWidget().getVisualizationDataSpec();
        // A missing spec is reported as an error, and the returned handle carries no internal
        // task.
        if (vizSpec == null) {
            errorHandler.invoke(new ReportPlusError("VisualizationDataSpec expected"));
            return task;
        }
        // An empty spec is answered synchronously with an empty table and a null cell limit,
        // without contacting the service.
        if (vizSpec.getIsEmpty()) {
            handler.invoke(new DataTableResult(request.getWidgetId(), ClientDataTable.empty(), null));
            return task;
        }
        if (vizSpec instanceof IndicatorVisualizationDataSpec) {
            task.setInternalTask(getIndicatorData(context, request, handler, errorHandler));
        }
        else if (vizSpec instanceof IndicatorTargetVisualizationDataSpec) {
            task.setInternalTask(getIndicatorTargetData(context, request, handler, errorHandler));
        }
        else if (vizSpec instanceof GridVisualizationDataSpec) {
            task.setInternalTask(getGridData(context, request, handler, errorHandler));
        }
        else if (vizSpec instanceof AssetVisualizationDataSpec) {
            task.setInternalTask(getAssetData(context, request, handler, errorHandler));
        }
        else if (vizSpec instanceof PivotVisualizationDataSpec || 
                 vizSpec instanceof CategoryVisualizationDataSpec || 
                 vizSpec instanceof SingleValueCategoryVisualizationDataSpec ||
                 vizSpec instanceof SingleGaugeVisualizationDataSpec ||
                 vizSpec instanceof SingleValueLabelsVisualizationDataSpec ||
                 vizSpec instanceof SingleValueVisualizationDataSpec ||
                 vizSpec instanceof ScatterVisualizationDataSpec ||
                 vizSpec instanceof LinearGaugeVisualizationDataSpec ||
                 vizSpec instanceof FinancialVisualizationDataSpec ||
                 vizSpec instanceof CompositeChartVisualizationDataSpec ||
                 vizSpec instanceof ChoroplethMapVisualizationDataSpec ||
                 vizSpec instanceof ScatterMapVisualizationDataSpec ||
                 vizSpec instanceof TreeMapVisualizationDataSpec) {
            // With fixed-line data fields, two queries run in sequence: the main pivot data first,
            // then the fixed-line fields. The second table is attached to the first result as its
            // additional fields table before post-processing. addInternalTask is used for both, so
            // both tasks hang off the same handle instead of one replacing the other.
            if (CategoryVisualizationDataSpec.hasFixedLineDataFields(vizSpec)) {
                task.addInternalTask(getPivotData(context, request, new DataLayerWidgetSuccessBlock() {
                    @Override
                    public void invoke(IDataTableResult d) {
                        // Kept in a final local so the inner callback can attach the second table
                        // to this first result.
                        final IDataTableResult capturedResult = d;
                        // Starts only after the pivot data has arrived. getPivotData worked on a
                        // widget clone, so the request's widget still holds its original specs
                        // when getFixedLineFieldData swaps them.
                        task.addInternalTask(getFixedLineFieldData(context, request, new DataLayerWidgetSuccessBlock() {
                            @Override
                            public void invoke(IDataTableResult additionalTableResult) {
                                capturedResult.setAdditionalFieldsTable(additionalTableResult.getTable());
                                postProcessResult(context, request, capturedResult, handler, errorHandler);
                            }
                        }, errorHandler));
                        
                    }
                }, errorHandler));
            }
            else {
                // Without fixed lines, a single pivot query runs, and its result is post-processed
                // before it reaches the caller's handler.
                task.setInternalTask(getPivotData(context, request, new DataLayerWidgetSuccessBlock() {
                    @Override
                    public void invoke(IDataTableResult d) {
                        postProcessResult(context, request, d, handler, errorHandler);
                    }
                }, errorHandler));
            }
        }
        else {
            //not a visualization widget
            request.getWidget().setVisualizationDataSpec(null);
            // Any other spec type clears the visualization spec on the request's own widget, not a
            // clone, so the caller's widget is left without it after this call.
            task.setInternalTask(service.getWidgetData(context, request, handler, errorHandler));
        }
        
        return task;
    }
    
    /**
     * Only scatter-map results are changed, by tagging their columns; every other result is passed
     * to the handler as it came.
     */
    private static void postProcessResult(IDataLayerContext context, WidgetDataRequest request, IDataTableResult result,
            final DataLayerWidgetSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        if (request.getWidget().getVisualizationDataSpec() instanceof ScatterMapVisualizationDataSpec) {
            result = postProcessScatterMapResult((ScatterMapVisualizationDataSpec)request.getWidget().getVisualizationDataSpec(), result);
        }
        handler.invoke(result);
    }
    
    /**
     * Tags columns by position in the order the query parts are added when the summarization or
     * XMLA spec is built: location, longitude (two-field locations only), label, value color or
     * category color, then radius. Example: a single location field, a label, color by value with
     * one visible measure, and a radius gives tags on columns 0, 1, 2 and 3 for location, label,
     * color and radius.
     */
    private static IDataTableResult postProcessScatterMapResult(ScatterMapVisualizationDataSpec dataSpec, IDataTableResult result) {
        DimensionColumnSpec location = dataSpec.getLocation();
        DimensionColumnSpec longitude = dataSpec.getIsSingleLocationField() ? null : dataSpec.getLongitude();
        DimensionColumnSpec label = dataSpec.getLabel();
        ArrayList<MeasureColumnSpec> mapColor = dataSpec.getIsColorByValue() ? dataSpec.getMapColor() : null;
        DimensionColumnSpec mapCategoryColor = dataSpec.getIsColorByValue() ? null : dataSpec.getMapColorCategory();
        MeasureColumnSpec radius = getFirstVisibleMeasure(dataSpec.getRadius());
        
        IDataTable table = result.getTable();
        ArrayList<TableColumn> columns = table.getColumns();
        int pos = 0;
        
        // Without a location nothing is tagged, because every later position is counted from the
        // location column.
        if (location == null) {
            return result;
        }
        // pos counts the columns already claimed; each part that is present claims the next one.
        setFeatureInColumn(columns, pos, DataLayerResultFeatures.columnFeatureScatterMapLocation);
        pos++;
        
        if (longitude != null) {
            setFeatureInColumn(columns, pos, DataLayerResultFeatures.columnFeatureScatterMapLongitude);
            pos++;
        }
        if (label != null) {
            setFeatureInColumn(columns, pos, DataLayerResultFeatures.columnFeatureScatterMapLabel);
            pos++;
        }
        // The color column counts only if some mapColor measure is visible. A null list or an
        // all-hidden list claims no column.
        if (hasVisibleMeasure(mapColor)) {
            setFeatureInColumn(columns, pos, DataLayerResultFeatures.columnFeatureScatterMapColor);
            pos++;
        }
        if (mapCategoryColor != null) {
            setFeatureInColumn(columns, pos, DataLayerResultFeatures.columnFeatureScatterMapCategoryColor);
            pos++;
        }
        if (radius != null) {
            setFeatureInColumn(columns, pos, DataLayerResultFeatures.columnFeatureScatterMapRadius);
            pos++;
        }
        
        return result;
    }
    
    /**
     * Returns true at the first measure that is not hidden; a null or empty list gives false.
     */
    private static boolean hasVisibleMeasure(ArrayList<MeasureColumnSpec> measures) {
        if (measures == null)
            return false;
        for (MeasureColumnSpec m : measures) {
            if (!m.getIsHidden())
                return true;
        }
        return false;
    }
    
    /**
     * A position beyond the table is ignored. Example: with two columns, pos 2 adds nothing, so a
     * short table gets tags only on the columns it has.
     */
    private static void setFeatureInColumn(ArrayList<TableColumn> columns, int pos, String feature) {
        if (columns.size() <= pos)
            return;
        columns.get(pos).addFeature(feature);
    }

    /**
     * Returns the first measure that is not hidden, or null when the list is null, empty or all
     * hidden; the radius column exists only when this is non-null.
     */
    private static MeasureColumnSpec getFirstVisibleMeasure(ArrayList<MeasureColumnSpec> measures) {
        if (measures == null)
            return null;
        for (MeasureColumnSpec m : measures) {
            if (!m.getIsHidden())
                return m;
        }
        return null;
    }
    
    /**
     * Carries what the async callbacks of getFixedLineFieldData need to put the widget back. Only
     * one of tdsClone and xmladsClone is filled, depending on whether the source is XMLA.
     */
    class FixedLineFieldDataState {
        public TabularDataSpec tdsClone;
        public CategoryVisualizationDataSpec vdsClone;
        public XmlaDataSpec xmladsClone;
        public WidgetDataRequest request;
        public DataLayerWidgetSuccessBlock handler;
    }

    /**
     * Queries only the data fields of DATA-type fixed lines. It swaps specs on request.getWidget()
     * itself, so the caller's widget stays altered until one of the two callbacks restores it. The
     * cast requires the visualization spec to be a CategoryVisualizationDataSpec.
     */
    private TaskHandle getFixedLineFieldData(final IDataLayerContext context, WidgetDataRequest request, final DataLayerWidgetSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final FixedLineFieldDataState state = new FixedLineFieldDataState();
        
        state.request = request;
        state.handler = handler;
        state.tdsClone = null;
        state.vdsClone = null;
        state.xmladsClone = null;
        TabularDataSpec tds = null;
        CategoryVisualizationDataSpec vds = null;
        XmlaDataSpec xmlads = null;
        
        vds = (CategoryVisualizationDataSpec)state.request.getWidget().getVisualizationDataSpec();
        // The clone, not vds, is what restoreSpecOnWidget puts back, and vds is still used below
        // to build the query.
        state.vdsClone = (CategoryVisualizationDataSpec)vds.clone();
        // Cleared so the service treats the widget as a plain data widget, not a visualization to
        // translate again.
        state.request.getWidget().setVisualizationDataSpec(null);
        
        if (state.request.getWidget().getDataSpec().getIsXmla()) {
            // get the XMLA DSpec
            XmlaDataSpec xmlaSpec = getXmlaSpecAndPrepare(vds, state.request.getWidget(), errorHandler);
            if (null == xmlaSpec) {
                state.request.getWidget().setVisualizationDataSpec(vds);
                return new TaskHandle();
            }
            // The widget now holds the prepared XMLA spec. Its clone is taken before measures and
            // rows are cleared, so the restored spec keeps them.
            state.request.getWidget().setDataSpec(xmlaSpec);
            xmlads = (XmlaDataSpec)state.request.getWidget().getDataSpec();
            state.xmladsClone = (XmlaDataSpec)xmlads.clone();
            // Measures are replaced by the fixed-line fields only. Rows are cleared, while the
            // columns built from the category stay, so the query is split by category alone.
            xmlads.getMeasures().clear();
            // temporary clear the rows
            xmlads.getRows().clear();
            
            // request only the data fields of the fixed data lines
            for (int i = 0; i < vds.getFixedLines().size(); i++) {
                // Lines of other types are skipped. The cast relies on every DATA line being a
                // FixedLineData.
                IFixedLine fixedLine = vds.getFixedLines().get(i);
                if (fixedLine.getLineType() == DashboardChartLineType.DATA) {
                    FixedLineData dataLine = (FixedLineData)fixedLine;
                    MeasureColumnSpec measureColumnSpec = dataLine.getDataField();
                    xmlads.getMeasures().add(measureColumnSpec.getXmlaMeasure());
                }
            }            
        }
        else {
            // The original tabular spec is cloned for restoring. The live spec then gets a fresh
            // summarization that holds only the fixed-line values, with no rows or columns.
            tds = (TabularDataSpec)state.request.getWidget().getDataSpec();
            state.tdsClone = (TabularDataSpec)tds.clone();
            SummarizationSpec summarizationSpec = new SummarizationSpec();
            // request only the data fields of the fixed data lines
            for (int i = 0; i < state.vdsClone.getFixedLines().size(); i++) {
                IFixedLine fixedLine = state.vdsClone.getFixedLines().get(i);
                if (fixedLine.getLineType() == DashboardChartLineType.DATA) {
                    FixedLineData dataLine = (FixedLineData)fixedLine;
                    summarizationSpec.getValues().add(dataLine.getDataField().getSummarizationField());
                }
            }
            ((TabularDataSpec)state.request.getWidget().getDataSpec()).setSummarizationSpec(summarizationSpec);
        }
        
        // Sent with the mutated original request, not a copy, so the swapped specs are what the
        // service sees.
        return service.getWidgetData(context, state.request, new DataLayerWidgetSuccessBlock() {
            @Override
            public void invoke(IDataTableResult additionalDataTableResult) {
                // The restore runs before the handler, so the handler sees the widget with its
                // specs back. The error callback below restores them the same way.
                restoreSpecOnWidget(state.request, state.xmladsClone, state.tdsClone, state.vdsClone);
                state.handler.invoke(additionalDataTableResult);
            }
        }, new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError error) {
                restoreSpecOnWidget(state.request, state.xmladsClone, state.tdsClone, state.vdsClone);
                errorHandler.invoke(error);
            }
        });
    }

    /**
     * Picks the clone to restore by asking whether the widget's current data spec is XMLA. In the
     * XMLA path the current spec is the prepared XMLA spec, and in the tabular path the original
     * tabular spec, so the matching clone is used in both.
     */
    private static void restoreSpecOnWidget (WidgetDataRequest request, DataSpec xmladsClone, DataSpec tdsClone, CategoryVisualizationDataSpec vdsClone) {
        request.getWidget().setDataSpec(request.getWidget().getDataSpec().getIsXmla() ? xmladsClone : tdsClone);
        request.getWidget().setVisualizationDataSpec(vdsClone);
    }
    
    /**
     * Works on a widget clone, so the request's widget keeps its specs. The clone loses its
     * visualization spec, which is translated into a summarization spec (tabular) or a fresh XMLA
     * spec. When translation fails, the error is already reported and an empty handle is returned.
     */
    private TaskHandle getPivotData(IDataLayerContext context, WidgetDataRequest request, DataLayerWidgetSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        Widget widget = (Widget)request.getWidget().clone();
        VisualizationDataSpec vizSpec = widget.getVisualizationDataSpec();
        widget.setVisualizationDataSpec(null);
        // Only pivot specs keep their expanded elements; every other type drops them before
        // translation.
        if (!(vizSpec instanceof PivotVisualizationDataSpec)) {
            vizSpec.removeExpandedElements();
        }
        
        if (widget.getDataSpec() instanceof TabularDataSpec) {
            SummarizationSpec summarization = getSummarizationSpec((TabularDataSpec)widget.getDataSpec(), vizSpec, widget.getVisualizationSettings(), errorHandler);
            if (null == summarization)
                return new TaskHandle();
            ((TabularDataSpec)widget.getDataSpec()).setSummarizationSpec(summarization);
            // Settings are adjusted only on the tabular path; XMLA widgets keep theirs.
            fixVisualizationSettings(widget, vizSpec);
        }
        else if (widget.getDataSpec() instanceof XmlaDataSpec) {
            XmlaDataSpec xmlaSpec = getXmlaSpecAndPrepare(vizSpec, widget, errorHandler);
            if (null == xmlaSpec)
                return new TaskHandle();
            widget.setDataSpec(xmlaSpec);
        }
        else {
            errorHandler.invoke(new ReportPlusError("Unsupported data spec"));
            return new TaskHandle();
        }
        
        // The new request carries the modified clone, so the service never sees the visualization
        // spec.
        WidgetDataRequest newRequest = request.copyWithWidget(widget);
        return service.getWidgetData(context, newRequest, handler, errorHandler);
    }

    /**
     * Builds a new XMLA spec from the visualization spec, then copies source item, bindings,
     * expiration, schema version and data filters from the widget's current spec. The widget's
     * data spec must already be an XmlaDataSpec, because it is cast. Returns null after the error
     * is reported.
     */
    private XmlaDataSpec getXmlaSpecAndPrepare(VisualizationDataSpec vizSpec, Widget widget, DataLayerErrorBlock errorHandler) {
        XmlaDataSpec xmlaSpec = getXmlaSpec(vizSpec, widget.getVisualizationSettings(), errorHandler);
        if (null == xmlaSpec)
            return null;
        xmlaSpec.setDataSourceItem(widget.getDataSpec().getDataSourceItem());
        xmlaSpec.setBindings(widget.getDataSpec().getBindings());
        xmlaSpec.setExpiration(widget.getDataSpec().getExpiration());
        xmlaSpec.setSchemaVersion(widget.getXmlaDataSpec().getSchemaVersion());
        // Widget filters are appended only when no filter with the same unique name is already
        // present, so filters from the visualization spec take precedence.
        addMissingXmlaElements(xmlaSpec.getFilters(), ((XmlaDataSpec)widget.getDataSpec()).getFilters());
        xmlaSpec.setDataFilters(((XmlaDataSpec)widget.getDataSpec()).getDataFilters());
        return xmlaSpec;
    }

    /**
     * Changes only the settings and is called only on the tabular path of getPivotData.
     */
    private void fixVisualizationSettings(Widget widget, VisualizationDataSpec vizSpec) {
        if (widget.getVisualizationSettings() instanceof GridVisualizationSettings && !(vizSpec instanceof GridVisualizationDataSpec)) {
            // clear the settings for non-grid data spec in case there is residue from its grid viz
            // grid viz settings for grid data spec are conserved (grid<->grid switch)
            widget.setVisualizationSettings(null);
        }
    }
    
    /**
     * Rebuilds the field list so the fields named by grid columns come first, in grid-column
     * order, visible and carrying the column's label and caption. All other fields follow, hidden,
     * in their original order. Example: fields A, B, C with grid columns C, A give C and A
     * visible, then B hidden. Transposed specs edit the transposed list.
     */
    private TaskHandle getGridData(IDataLayerContext context, WidgetDataRequest request, DataLayerWidgetSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        Widget widget = (Widget)request.getWidget().clone();
        GridVisualizationDataSpec vizSpec = (GridVisualizationDataSpec)widget.getVisualizationDataSpec();
        widget.setVisualizationDataSpec(null);
        
        if (widget.getDataSpec() instanceof TabularDataSpec) {
            TabularDataSpec tabularSpec = (TabularDataSpec)widget.getDataSpec();
            // The summarization is removed so the service returns detail rows, not aggregates.
            tabularSpec.setSummarizationSpec(null);
            
            HashSet addedFields = new HashSet();
            ArrayList<Field> fields = tabularSpec.getIsTransposed() ? tabularSpec.getTransposedFields() : tabularSpec.getFields();
            ArrayList<Field> newFields = new ArrayList<Field>();
            for (TabularColumnSpec r : vizSpec.getColumns()) {
                // Columns without a field name are skipped; a name that matches no field adds
                // nothing.
                if (r.getFieldName() == null)
                    continue;
                for (Field f : fields) {
                    if (f.getFieldName().equals(r.getFieldName())) {
                        f.setIsHidden(false);
                        // take label and user caption from the grid column
                        f.setFieldLabel(r.getLabel());
                        f.setUserCaption(r.getUserCaption());
                        newFields.add(f);
                        addedFields.add(f.getFieldName());
                        break;
                    }
                }
            }
            
            // Fields not named by any grid column keep their place at the end but are hidden, so
            // they stay in the spec without being shown.
            for (Field f : fields) {
                if (!addedFields.contains(f.getFieldName())) {
                    f.setIsHidden(true);
                    newFields.add(f);
                }
            }
            
            // The rebuilt list goes back to the same list it was read from, transposed or regular.
            if (tabularSpec.getIsTransposed())
                tabularSpec.setTransposedFields(newFields);
            else
                tabularSpec.setFields(newFields);
            
            WidgetDataRequest newRequest = request.copyWithWidget(widget);
            return service.getWidgetData(context, newRequest, handler, errorHandler);
        }
        else {
            // XMLA and other sources are refused with an error, and an empty handle is returned.
            errorHandler.invoke(new ReportPlusError("Only tabular data spec can be used with Grid Viz, use Pivot instead"));
            return new TaskHandle();
        }
    }

    /**
     * Same reshaping as getGridData, but only the URL column's field is made visible and placed
     * first. Every other field is hidden. With no URL column, or no field matching it, every field
     * ends up hidden.
     */
    private TaskHandle getAssetData(IDataLayerContext context, WidgetDataRequest request, DataLayerWidgetSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        Widget widget = (Widget)request.getWidget().clone();
        AssetVisualizationDataSpec vizSpec = (AssetVisualizationDataSpec)widget.getVisualizationDataSpec();
        widget.setVisualizationDataSpec(null);
        
        if (widget.getDataSpec() instanceof TabularDataSpec) {
            TabularDataSpec tabularSpec = (TabularDataSpec)widget.getDataSpec();
            tabularSpec.setSummarizationSpec(null);
            
            HashSet addedFields = new HashSet();
            ArrayList<Field> fields = tabularSpec.getIsTransposed() ? tabularSpec.getTransposedFields() : tabularSpec.getFields();
            ArrayList<Field> newFields = new ArrayList<Field>();
            
            // A null URL column yields a null name, which skips the search below.
            String urlColumnName = vizSpec.getUrlColumn() == null ? null : vizSpec.getUrlColumn().getFieldName();
            if (urlColumnName != null) {
                for (Field f : fields) {
                    if (f.getFieldName().equals(urlColumnName)) {
                        f.setIsHidden(false);
                        newFields.add(f);
                        addedFields.add(f.getFieldName());
                        break;
                    }
                }
            }
            
            for (Field f : fields) {
                if (!addedFields.contains(f.getFieldName())) {
                    f.setIsHidden(true);
                    newFields.add(f);
                }
            }
            
            if (tabularSpec.getIsTransposed())
                tabularSpec.setTransposedFields(newFields);
            else
                tabularSpec.setFields(newFields);
            
            WidgetDataRequest newRequest = request.copyWithWidget(widget);
            return service.getWidgetData(context, newRequest, handler, errorHandler);
        }
        else {
            errorHandler.invoke(new ReportPlusError("Only tabular data spec can be used with Asset Viz"));
            return new TaskHandle();
        }
    }

    /**
     * Translates a visualization spec into summarization rows, columns and values, and returns
     * null after reporting an error. The hierarchy block runs first for any hierarchy spec other
     * than a tree map. The type chain below then adds its parts to the same spec, so one spec can
     * get rows from the first block and columns or values from the second.
     */
    private static SummarizationSpec getSummarizationSpec(TabularDataSpec tabularSpec, VisualizationDataSpec vizDataSpec, VisualizationSettings vizSettings, DataLayerErrorBlock errorHandler) {
        SummarizationSpec summarization = new SummarizationSpec();
        // Each ok = ok && ... short-circuits, so after the first failure no further field is added
        // and only one error is reported.
        boolean ok = true;
        
        if (vizDataSpec instanceof HierarchyVisualizationDataSpec && !(vizDataSpec instanceof TreeMapVisualizationDataSpec)) {
            HierarchyVisualizationDataSpec vizSpec = (HierarchyVisualizationDataSpec)vizDataSpec;
            // Ad hoc hierarchy settings are passed through unchanged, next to the rows taken from
            // the spec.
            summarization.setAdHocFields(vizSpec.getAdHocFields());
            summarization.setAdHocExpandedElements(vizSpec.getAdHocExpandedElements());
            ok = ok && addAllSummarizationFields(summarization.getRows(), vizSpec.getRows(), errorHandler);
            if (!ok)
                return null;
        }
        
        if (vizDataSpec instanceof PivotVisualizationDataSpec) {
            PivotVisualizationDataSpec vizSpec = (PivotVisualizationDataSpec)vizDataSpec;
            ok = ok && addAllSummarizationFields(summarization.getColumns(), vizSpec.getColumns(), errorHandler);
            ok = ok && addAllSummarizationValues(summarization.getValues(), vizSpec.getValues(), errorHandler);
            // One flag controls both totals, so a pivot shows either both grand totals or neither.
            boolean hideTotals = !vizSpec.getShowGrandTotals();
            summarization.setHideGrandTotalCol(hideTotals);
            summarization.setHideGrandTotalRow(hideTotals);
        }
        else if (vizDataSpec instanceof CategoryVisualizationDataSpec) {
            CategoryVisualizationDataSpec vizSpec = (CategoryVisualizationDataSpec)vizDataSpec;
            ok = ok && addSummarizationField(summarization.getColumns(), vizSpec.getCategory(), errorHandler);
            ok = ok && addAllSummarizationValues(summarization.getValues(), vizSpec.getValues(), errorHandler);
            // For charts, both totals are turned on and marked optional; other settings leave the
            // defaults of the new SummarizationSpec.
            if (vizSettings instanceof ChartVisualizationSettings) {
                summarization.setHideGrandTotalCol(false);
                summarization.setHideGrandTotalRow(false);
                summarization.setOptionalTotals(true);
            }
        }
        else if (vizDataSpec instanceof SingleValueCategoryVisualizationDataSpec) {
            SingleValueCategoryVisualizationDataSpec vizSpec = (SingleValueCategoryVisualizationDataSpec)vizDataSpec;
            ok = ok && addSummarizationField(summarization.getColumns(), vizSpec.getCategory(), errorHandler);
            ok = ok && addSummarizationValue(summarization.getValues(), vizSpec.getValue(), errorHandler);
        }
        else if (vizDataSpec instanceof TreeMapVisualizationDataSpec) {
            TreeMapVisualizationDataSpec vizSpec = (TreeMapVisualizationDataSpec)vizDataSpec;
            
            // Tree maps use the drilled-down labels as rows and the next label as the column.
            // Example: three labels with the first two drilled down give depth 2. If label 1 also
            // counts as drilled down by isDrilledDown, this is the full hierarchy, so depth
            // becomes 3 and all labels are rows with no column. Otherwise labels 0 and 1 are rows,
            // label 1's first drill-down value becomes a filter, and label 2 is the column.
            boolean dateBased = DashboardModelUtils.isDateBasedTreeMap(vizSpec);
            int hierarchyDepth = getTreeMapHierarchyDepth(vizSpec.getLabels());
            int labelCount = vizSpec.getLabels().size();
            
            boolean isFullHierarchy = false;
            if (hierarchyDepth == labelCount - 1 && !dateBased && DashboardModelUtils.isDrilledDown(vizSpec.getLabels().get(hierarchyDepth - 1))) { // full hierarchy
                isFullHierarchy = true;
                hierarchyDepth++;
            }
            
            // Here the ad hoc field count is the number of hierarchy rows just computed, not a
            // value taken from the spec.
            summarization.setAdHocFields(hierarchyDepth);
            for (int i = 0; i < hierarchyDepth; i++) {
                ok = ok && addSummarizationField(summarization.getRows(), vizSpec.getLabels().get(i), errorHandler);
            }
            // The last row label's first drill-down element becomes a selected-values filter,
            // which narrows the query to the branch the user drilled into.
            if (hierarchyDepth > 0 && !dateBased && !isFullHierarchy)
                applyDrillDownElement(tabularSpec, vizSpec.getLabels().get(hierarchyDepth - 1), summarization.getRows().get(hierarchyDepth - 1));
            
            // Date-based tree maps get a calculated copy of the date field at the next finer
            // aggregation as the column, instead of the next label.
            if (dateBased) {
                addDateTreeMapDetails(tabularSpec, summarization.getColumns(), vizSpec.getLabels().get(0));
            }
            else if (labelCount > hierarchyDepth ) {
                // we still have "next level" for the current hierarchy
                // place it in the columns to have detailed view
                ok = ok && addSummarizationField(summarization.getColumns(), vizSpec.getLabels().get(hierarchyDepth), errorHandler);
            }
            ok = ok && addSummarizationValue(summarization.getValues(), vizSpec.getValue(), errorHandler);
            // The first value is sorted descending so larger areas come first. This runs only when
            // every add succeeded.
            if (ok)
                summarization.getValues().get(0).setSorting(DashboardSortingType.DESC);
            summarization.setHideGrandTotalCol(false);
            summarization.setHideGrandTotalRow(false);
        }
        else if (vizDataSpec instanceof ChoroplethMapVisualizationDataSpec) {
            ChoroplethMapVisualizationDataSpec vizSpec = (ChoroplethMapVisualizationDataSpec)vizDataSpec;
            // The map color dimension becomes the only column. The row total is always hidden, and
            // the column total is hidden only when there is no color dimension.
            ok = ok && addSummarizationValue(summarization.getValues(), vizSpec.getValue(), errorHandler);
            ok = ok && addSummarizationField(summarization.getColumns(), vizSpec.getMapColor(), errorHandler);
            summarization.setHideGrandTotalRow(true);
            summarization.setHideGrandTotalCol(vizSpec.getMapColor() == null);
        }
        else if (vizDataSpec instanceof ScatterMapVisualizationDataSpec) {
            ScatterMapVisualizationDataSpec vizSpec = (ScatterMapVisualizationDataSpec)vizDataSpec;
            // Rows go in the order location, longitude, label, then category color. Values go
            // color measure, then radius. postProcessScatterMapResult tags columns in this same
            // order.
            ok = ok && addSummarizationField(summarization.getRows(), vizSpec.getLocation(), errorHandler);
            if (!vizSpec.getIsSingleLocationField()) 
                ok = ok && addSummarizationField(summarization.getRows(), vizSpec.getLongitude(), errorHandler);
            ok = ok && addSummarizationField(summarization.getRows(), vizSpec.getLabel(), errorHandler);
            
            if (vizSpec.getIsColorByValue())
                ok = ok && addSummarizationValue(summarization.getValues(), vizSpec.getMapColor(), errorHandler);
            else
                ok = ok && addSummarizationField(summarization.getRows(), vizSpec.getMapColorCategory(), errorHandler);
            
            ok = ok && addSummarizationValue(summarization.getValues(), vizSpec.getRadius(), errorHandler);
            summarization.setHideGrandTotalRow(true);
            summarization.setHideGrandTotalCol(true);
        }
        else if (vizDataSpec instanceof SingleValueLabelsVisualizationDataSpec) {
            SingleValueLabelsVisualizationDataSpec vizSpec = (SingleValueLabelsVisualizationDataSpec)vizDataSpec;
            // Only the value is added here. forceFunnelSorting sees just the rows added by the
            // hierarchy block above.
            ok = ok && addSummarizationValue(summarization.getValues(), vizSpec.getValue(), errorHandler);
            forceFunnelSorting(vizSpec, vizSettings, tabularSpec, summarization);
        }
        else if (vizDataSpec instanceof SingleGaugeVisualizationDataSpec) {
            SingleGaugeVisualizationDataSpec vizSpec = (SingleGaugeVisualizationDataSpec)vizDataSpec;
            ok = ok && addSummarizationValue(summarization.getValues(), vizSpec.getValue(), errorHandler);
            ok = ok && addSummarizationField(summarization.getRows(), vizSpec.getLabel(), errorHandler);
        }
        else if (vizDataSpec instanceof SingleValueVisualizationDataSpec) {
            SingleValueVisualizationDataSpec vizSpec = (SingleValueVisualizationDataSpec)vizDataSpec;
            ok = ok && addSummarizationValue(summarization.getValues(), vizSpec.getValue(), errorHandler);
        }
        else if (vizDataSpec instanceof ScatterVisualizationDataSpec) {
            ScatterVisualizationDataSpec vizSpec = (ScatterVisualizationDataSpec)vizDataSpec;
            // Category is the column, and x and y are values in that order; bubble specs add the
            // radius as a third value.
            ok = ok && addSummarizationField(summarization.getColumns(), vizSpec.getCategory(), errorHandler);
            ok = ok && addSummarizationValue(summarization.getValues(), vizSpec.getXAxis(), errorHandler);
            ok = ok && addSummarizationValue(summarization.getValues(), vizSpec.getYAxis(), errorHandler);
            if (vizSpec instanceof BubbleVisualizationDataSpec) {
                BubbleVisualizationDataSpec bSpec = (BubbleVisualizationDataSpec)vizSpec;
                ok = ok && addSummarizationValue(summarization.getValues(), bSpec.getRadius(), errorHandler);
            }
        }
        else if (vizDataSpec instanceof CompositeChartVisualizationDataSpec) {
            CompositeChartVisualizationDataSpec vizSpec = (CompositeChartVisualizationDataSpec)vizDataSpec;
            // Measures of both charts go into one value list, chart 1 first, so chart 2's values
            // follow all of chart 1's.
            ok = ok && addAllSummarizationValues(summarization.getValues(), vizSpec.getChart1(), errorHandler);
            ok = ok && addAllSummarizationValues(summarization.getValues(), vizSpec.getChart2(), errorHandler);
        }
        else if (vizDataSpec instanceof FinancialVisualizationDataSpec) {
            FinancialVisualizationDataSpec vizSpec = (FinancialVisualizationDataSpec)vizDataSpec;
            // Values go in the order open, high, low, close.
            ok = ok && addSummarizationValue(summarization.getValues(), vizSpec.getOpen(), errorHandler);
            ok = ok && addSummarizationValue(summarization.getValues(), vizSpec.getHigh(), errorHandler);
            ok = ok && addSummarizationValue(summarization.getValues(), vizSpec.getLow(), errorHandler);
            ok = ok && addSummarizationValue(summarization.getValues(), vizSpec.getClose(), errorHandler);
        }
        else if (vizDataSpec instanceof LinearGaugeVisualizationDataSpec) {
            LinearGaugeVisualizationDataSpec vizSpec = (LinearGaugeVisualizationDataSpec)vizDataSpec;
            ok = ok && addSummarizationValue(summarization.getValues(), vizSpec.getValue(), errorHandler);
            ok = ok && addSummarizationValue(summarization.getValues(), vizSpec.getTarget(), errorHandler);
        }
        else {
            // Reached for any type not listed, including a hierarchy spec whose rows were already
            // added above; the spec is discarded.
            ok = false;
            errorHandler.invoke(new ReportPlusError("Visualization not supported"));
        }
        
        if (!ok)
            return null;
        return summarization;
    }

    /**
     * Adds a calculated field named _rv_treemap_date whose expression is just the original date
     * field in brackets. A summarization column groups it one aggregation level finer than the
     * label's drilled-down level. Nothing is added when the field is not among the active fields,
     * or when the drilled level is already the finest.
     */
    private static void addDateTreeMapDetails(TabularDataSpec dataSpec, ArrayList<SummarizationDimensionField> columns, DimensionColumnSpec dateSpec) {
        ArrayList<Field> fields = DashboardModelUtils.getActiveFields(dataSpec);
        SummarizationDateField sf = (SummarizationDateField)dateSpec.getSummarizationField();
        
        Field field = DashboardModelUtils.getField(fields, sf.getFieldName());
        if (field == null)
            return;
        DashboardDateAggregationType agg = dateSpec.getDrilledDownDateAggregation();
        if (isLastDateAggregation(field.getFieldType(), agg))
            return;
        
        // Built from the original field, so it keeps that field's settings apart from those
        // changed below.
        Field newField = new Field(field);
        newField.setIsCalculated(true);
        newField.setFieldName("_rv_treemap_date");
        newField.setExpression("[" + field.getFieldName() + "]");
        if (dataSpec.getIsTransposed())
            dataSpec.getTransposedFields().add(newField);
        else
            dataSpec.getFields().add(newField);
        
        // Copies the label's date settings, then points them at the calculated field with the
        // finer aggregation and no drill-down elements.
        SummarizationDateField newSf = new SummarizationDateField(sf);
        newSf.setFieldName(newField.getFieldName());
        newSf.setDateAggregationType(newField.getNextDateAggregation(agg));
        newSf.setDrillDownElements(new ArrayList<String>());
        columns.add(newSf);
    }

    /**
     * Date-time and time fields stop at MINUTE; every other type, dates included, stops at DAY.
     */
    private static boolean isLastDateAggregation(DashboardDataType type, DashboardDateAggregationType agg) {
        switch (type) {
            case DATE_TIME:
            case TIME:
                return agg == DashboardDateAggregationType.MINUTE;
            default:
                return agg == DashboardDateAggregationType.DAY;
        }
    }

    /**
     * Counts leading labels that have drill-down elements (tabular) or drill-down members (XMLA),
     * stopping at the first that has none. Returns 0 for no labels, 1 when none are drilled, else
     * the count plus one, kept between 1 and count - 1. Examples: 4 labels with 2 drilled give 3;
     * 4 with all drilled give 3; 1 drilled label gives 1.
     */
    private static int getTreeMapHierarchyDepth(ArrayList<DimensionColumnSpec> cols) {
        int count = cols.size();
        if (count == 0)
            return 0;
        
        int lastDrillDown = 0;
        for (int i = 0; i < count; i++) {
            DimensionColumnSpec col = cols.get(i);
            boolean drilledDown = false;
            // A label with neither a summarization field nor an XMLA element counts as not drilled
            // and ends the scan.
            if (col.getSummarizationField() != null)
                drilledDown = col.getSummarizationField().getDrillDownElements() != null && col.getSummarizationField().getDrillDownElements().size() > 0;
            else if (col.getXmlaElement() != null)
                drilledDown = col.getXmlaElement().getDrillDownMembers() != null && col.getXmlaElement().getDrillDownMembers().size() > 0;
            if (!drilledDown)
                break;
            lastDrillDown++;
        }
        
        if (lastDrillDown <= 0)
            return 1;
        
        // lastDrillDown + 1 - one item for the drilled down, one for the next item to have detailed view
        // make sure that we have at least 1 and no more than count - 1 item
        return Math.max(1, Math.min(count - 1, lastDrillDown + 1));
    }

    /**
     * Consumes the first drill-down element. It becomes the single selected value of a new filter
     * on the matching active field, and is then removed from the label's list. Nothing happens
     * when there are no elements. When the field is not found, the element is not removed either.
     */
    private static void applyDrillDownElement(TabularDataSpec tabularSpec, DimensionColumnSpec colSpec, SummarizationDimensionField summField) {
        ArrayList<String> drillDownElements = colSpec.getSummarizationField().getDrillDownElements();
        if (drillDownElements == null || drillDownElements.size() == 0)
            return;
        
        ArrayList<Field> activeFields = DashboardModelUtils.getActiveFields(tabularSpec);
        Field field = DashboardModelUtils.getField(activeFields, summField.getFieldName());
        if (field == null)
            return;
        
        // The default filter for the field is switched to selected values, so only the drilled
        // value passes.
        Filter filter = DashboardModelUtils.createDefaultFilter(field);
        filter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
        String value = drillDownElements.get(0);
        FilterValue filterValue = new FilterValue();
        filterValue.setValue(value);
        filterValue.setName(value);
        filter.getSelectedValues().add(filterValue);
        field.setFilter(filter);
        
        colSpec.getSummarizationField().getDrillDownElements().remove(0);
    }
    
    /**
     * Applies only to FUNNEL charts. Row fields lose their own sorting and the first visible value
     * is sorted descending, so funnel stages come out from largest to smallest.
     */
    private static void forceFunnelSorting(SingleValueLabelsVisualizationDataSpec vizSpec, VisualizationSettings vizSettings, TabularDataSpec dataSpec, SummarizationSpec summarizationSpec) {
        if (vizSettings instanceof ChartVisualizationSettings) {
            if (((ChartVisualizationSettings)vizSettings).getChartType() == DashboardChartType.FUNNEL) {
                ArrayList<Field> activeFields = dataSpec.getIsTransposed() ? dataSpec.getTransposedFields() : dataSpec.getFields();
                for (SummarizationDimensionField r : summarizationSpec.getRows()) {
                    Field field = DashboardModelUtils.getField(activeFields, r.getFieldName());
                    if (field != null)
                        field.setSorting(DashboardSortingType.NONE);
                }
                ArrayList<SummarizationValueField> visibleValues = DashboardModelUtils.getVisibleValues(summarizationSpec.getValues());
                if (visibleValues.size() > 0)
                    visibleValues.get(0).setSorting(DashboardSortingType.DESC);
            }
        }
    }

    /**
     * XMLA counterpart of getSummarizationSpec, with the same hierarchy-first structure and null
     * on error. The grand-total choices differ: one showGrandTotals flag replaces the separate row
     * and column flags. Tree maps take label 0 as row and label 1 as column, without the
     * drill-down logic.
     */
    private static XmlaDataSpec getXmlaSpec(VisualizationDataSpec vizDataSpec, VisualizationSettings vizSettings, DataLayerErrorBlock errorHandler) {
        XmlaDataSpec xmlaSpec = new XmlaDataSpec();
        boolean ok = true;

        if (vizDataSpec instanceof HierarchyVisualizationDataSpec && !(vizDataSpec instanceof TreeMapVisualizationDataSpec)) {
            final HierarchyVisualizationDataSpec vizSpec = (HierarchyVisualizationDataSpec)vizDataSpec;
            ok = ok && addAllXmlaDimensionElements(xmlaSpec.getRows(), vizSpec.getRows(), errorHandler);
            if (!ok)
                return null;
        }

        if (vizDataSpec instanceof PivotVisualizationDataSpec) {
            final PivotVisualizationDataSpec vizSpec = (PivotVisualizationDataSpec)vizDataSpec;
            ok = ok && addAllXmlaDimensionElements(xmlaSpec.getColumns(), vizSpec.getColumns(), errorHandler);
            ok = ok && addAllXmlaMeasures(xmlaSpec.getMeasures(), vizSpec.getValues(), errorHandler);
            xmlaSpec.setShowGrandTotals(vizSpec.getShowGrandTotals());
        }
        else if (vizDataSpec instanceof CategoryVisualizationDataSpec) {
            final CategoryVisualizationDataSpec vizSpec = (CategoryVisualizationDataSpec)vizDataSpec;
            ok = ok && addXmlaDimensionElement(xmlaSpec.getColumns(), vizSpec.getCategory(), errorHandler);
            ok = ok && addAllXmlaMeasures(xmlaSpec.getMeasures(), vizSpec.getValues(), errorHandler);
            xmlaSpec.setShowGrandTotals(true);
            xmlaSpec.setOptionalTotals(true);
        }
        else if (vizDataSpec instanceof SingleValueCategoryVisualizationDataSpec) {
            final SingleValueCategoryVisualizationDataSpec vizSpec = (SingleValueCategoryVisualizationDataSpec)vizDataSpec;
            ok = ok && addXmlaDimensionElement(xmlaSpec.getColumns(), vizSpec.getCategory(), errorHandler);
            ok = ok && addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getValue(), errorHandler);
        }
        else if (vizDataSpec instanceof TreeMapVisualizationDataSpec) {
            final TreeMapVisualizationDataSpec vizSpec = (TreeMapVisualizationDataSpec)vizDataSpec;
            final ArrayList<DimensionColumnSpec> labels = vizSpec.getLabels();
            final int labelCount = labels.size();
            // Labels beyond the second are not used for XMLA tree maps.
            if (labelCount > 0) {
                ok = ok && addXmlaDimensionElement(xmlaSpec.getRows(), vizSpec.getLabels().get(0), errorHandler);
            }
            if (labelCount > 1) {
                ok = ok && addXmlaDimensionElement(xmlaSpec.getColumns(), vizSpec.getLabels().get(1), errorHandler);
            }
            ok = ok && addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getValue(), errorHandler);
            xmlaSpec.setShowGrandTotals(true);
        }
        else if (vizDataSpec instanceof ChoroplethMapVisualizationDataSpec) {
            final ChoroplethMapVisualizationDataSpec vizSpec = (ChoroplethMapVisualizationDataSpec)vizDataSpec;
            ok = ok && addXmlaDimensionElement(xmlaSpec.getColumns(), vizSpec.getMapColor(), errorHandler);
            ok = ok && addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getValue(), errorHandler);
            // Totals are requested only when there is a color dimension to total over.
            xmlaSpec.setShowGrandTotals(vizSpec.getMapColor() != null);
        }
        else if (vizDataSpec instanceof ScatterMapVisualizationDataSpec) {
            final ScatterMapVisualizationDataSpec vizSpec = (ScatterMapVisualizationDataSpec)vizDataSpec;
            ok = ok && addXmlaDimensionElement(xmlaSpec.getRows(), vizSpec.getLocation(), errorHandler);
            if (!vizSpec.getIsSingleLocationField()) 
                ok = ok && addXmlaDimensionElement(xmlaSpec.getRows(), vizSpec.getLongitude(), errorHandler);
            ok = ok && addXmlaDimensionElement(xmlaSpec.getRows(), vizSpec.getLabel(), errorHandler);

            if (vizSpec.getIsColorByValue())
                ok = ok && addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getMapColor(), errorHandler);
            else
                ok = ok && addXmlaDimensionElement(xmlaSpec.getRows(), vizSpec.getMapColorCategory(), errorHandler);
            
            ok = ok && addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getRadius(), errorHandler);
            // Scatter maps never request totals, matching the hidden totals on the tabular side.
            xmlaSpec.setShowGrandTotals(false);
        }
        else if (vizDataSpec instanceof SingleValueLabelsVisualizationDataSpec) {
            final SingleValueLabelsVisualizationDataSpec vizSpec = (SingleValueLabelsVisualizationDataSpec)vizDataSpec;
            ok = ok && addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getValue(), errorHandler);
            forceXmlaFunnelSorting(vizSpec, vizSettings, xmlaSpec);
        }
        else if (vizDataSpec instanceof SingleGaugeVisualizationDataSpec) {
            final SingleGaugeVisualizationDataSpec vizSpec = (SingleGaugeVisualizationDataSpec)vizDataSpec;
            ok = ok && addXmlaDimensionElement(xmlaSpec.getRows(), vizSpec.getLabel(), errorHandler);
            ok = ok && addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getValue(), errorHandler);
        }
        else if (vizDataSpec instanceof SingleValueVisualizationDataSpec) {
            final SingleValueVisualizationDataSpec vizSpec = (SingleValueVisualizationDataSpec)vizDataSpec;
            ok = ok && addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getValue(), errorHandler);
        }
        else if (vizDataSpec instanceof ScatterVisualizationDataSpec) {
            final ScatterVisualizationDataSpec vizSpec = (ScatterVisualizationDataSpec)vizDataSpec;
            ok = ok && addXmlaDimensionElement(xmlaSpec.getColumns(), vizSpec.getCategory(), errorHandler);
            ok = ok && addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getXAxis(), errorHandler);
            ok = ok && addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getYAxis(), errorHandler);
            if (vizSpec instanceof BubbleVisualizationDataSpec) {
                final BubbleVisualizationDataSpec bSpec = (BubbleVisualizationDataSpec)vizSpec;
                ok = ok && addXmlaMeasure(xmlaSpec.getMeasures(), bSpec.getRadius(), errorHandler);
            }
        }
        else if (vizDataSpec instanceof CompositeChartVisualizationDataSpec) {
            final CompositeChartVisualizationDataSpec vizSpec = (CompositeChartVisualizationDataSpec)vizDataSpec;
            ok = ok && addAllXmlaMeasures(xmlaSpec.getMeasures(), vizSpec.getChart1(), errorHandler);
            ok = ok && addAllXmlaMeasures(xmlaSpec.getMeasures(), vizSpec.getChart2(), errorHandler);
        }
        else if (vizDataSpec instanceof FinancialVisualizationDataSpec) {
            final FinancialVisualizationDataSpec vizSpec = (FinancialVisualizationDataSpec)vizDataSpec;
            ok = ok && addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getOpen(), errorHandler);
            ok = ok && addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getHigh(), errorHandler);
            ok = ok && addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getLow(), errorHandler);
            ok = ok && addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getClose(), errorHandler);
        }
        else if (vizDataSpec instanceof LinearGaugeVisualizationDataSpec) {
            final LinearGaugeVisualizationDataSpec vizSpec = (LinearGaugeVisualizationDataSpec)vizDataSpec;
            ok = ok && addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getValue(), errorHandler);
            ok = ok && addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getTarget(), errorHandler);
        }
        else {
            ok = false;
            errorHandler.invoke(new ReportPlusError("Visualization not supported"));
        }

        if (!ok)
            return null;
        return xmlaSpec;
    }

    /**
     * For FUNNEL charts, the first row element is sorted descending by its value instead of its
     * label.
     */
    private static void forceXmlaFunnelSorting(SingleValueLabelsVisualizationDataSpec vizSpec, VisualizationSettings vizSettings, XmlaDataSpec xmlaSpec) {
        if (vizSettings instanceof ChartVisualizationSettings) {
            if (((ChartVisualizationSettings)vizSettings).getChartType() == DashboardChartType.FUNNEL) {
                if (xmlaSpec.getRows().size() > 0) {
                    XmlaDimensionElement row = xmlaSpec.getRows().get(0);
                    row.setSorting(DashboardSortingType.DESC);
                    row.setFieldSortingByLabel(false);
                }
            }
        }
    }
    
    /**
     * Stops at the first column without a summarization field. Fields already appended stay in
     * target, but callers discard the whole spec on false.
     */
    private static boolean addAllSummarizationFields(ArrayList<SummarizationDimensionField> target, ArrayList<DimensionColumnSpec> source, DataLayerErrorBlock errorHandler) {
        for (DimensionColumnSpec dc : source) {
            SummarizationDimensionField sf = dc.getSummarizationField();
            if (sf == null) {
                errorHandler.invoke(new ReportPlusError("Summarization Field expected"));
                return false;
            }
            target.add(sf);
        }
        return true;
    }
    
    /**
     * A null column counts as success with nothing added, so optional parts such as longitude or
     * label can be passed without a check.
     */
    private static boolean addSummarizationField(ArrayList<SummarizationDimensionField> target, DimensionColumnSpec dc, DataLayerErrorBlock errorHandler) {
        if (dc == null)
            return true;
        SummarizationDimensionField sf = dc.getSummarizationField();
        if (sf == null) {
            errorHandler.invoke(new ReportPlusError("Summarization Field expected"));
            return false;
        }
        target.add(sf);
        return true;
    }
    
    /**
     * Same all-or-report rule as addAllSummarizationFields, for measure columns.
     */
    private static boolean addAllSummarizationValues(ArrayList<SummarizationValueField> target, ArrayList<MeasureColumnSpec> source, DataLayerErrorBlock errorHandler) {
        for (MeasureColumnSpec dc : source) {
            SummarizationValueField sf = dc.getSummarizationField();
            if (sf == null) {
                errorHandler.invoke(new ReportPlusError("Summarization Value expected"));
                return false;
            }
            target.add(sf);
        }
        return true;
    }
    
    /**
     * Example: hidden H1, visible V1, visible V2, hidden H2 add H1, V1, H2, so each slot keeps one
     * visible measure. A null or empty list is success with nothing added.
     */
    private static boolean addSummarizationValue(ArrayList<SummarizationValueField> target, ArrayList<MeasureColumnSpec> measures, DataLayerErrorBlock errorHandler) {
        if (measures == null || measures.size() == 0) {
            return true;
        }
        
        final int measureCount = measures.size();
        boolean visibleAdded = false;
        
        // hidden measures are all added, of the visible ones only the first
        for (int m = 0; m < measureCount; m++) {
            MeasureColumnSpec measure = measures.get(m);
            if (!measure.getIsHidden()) {
                if (!visibleAdded) {
                    visibleAdded = true;
                }
                else {
                    continue;
                }
            }
            SummarizationValueField sf = measure.getSummarizationField();
            if (sf == null) {
                errorHandler.invoke(new ReportPlusError("Summarization Value expected"));
                return false;
            }
            target.add(sf);
        }
        return true;
    }

    /**
     * XMLA counterpart of addAllSummarizationFields: the first missing element reports an error
     * and returns false.
     */
    private static boolean addAllXmlaDimensionElements(ArrayList<XmlaDimensionElement> target, ArrayList<DimensionColumnSpec> source, DataLayerErrorBlock errorHandler) {
        for (DimensionColumnSpec dc : source) {
            XmlaDimensionElement xe = dc.getXmlaElement();
            if (xe == null) {
                errorHandler.invoke(new ReportPlusError("XmlaDimensionElement expected"));
                return false;
            }
            target.add(xe);
        }
        return true;
    }
    
    /**
     * As addSummarizationField: a null column is a no-op success.
     */
    private static boolean addXmlaDimensionElement(ArrayList<XmlaDimensionElement> target, DimensionColumnSpec dc, DataLayerErrorBlock errorHandler) {
        if (dc == null)
            return true;
        XmlaDimensionElement xe = dc.getXmlaElement();
        if (xe == null) {
            errorHandler.invoke(new ReportPlusError("XmlaDimensionElement expected"));
            return false;
        }
        target.add(xe);
        return true;
    }
    
    /**
     * Matches by unique name. target grows during the loop, so a name repeated in source is
     * appended only once.
     */
    private static void addMissingXmlaElements(ArrayList<XmlaDimensionElement> target, ArrayList<XmlaDimensionElement> source) {
        for (XmlaDimensionElement xe : source) {
            if (DashboardModelUtils.getXmlaElement(target, xe.getUniqueName()) == null)
                target.add(xe);
        }
    }
    
    /**
     * Each measure column must carry an XMLA measure; the first one without reports an error.
     */
    private static boolean addAllXmlaMeasures(ArrayList<XmlaMeasure> target, ArrayList<MeasureColumnSpec> source, DataLayerErrorBlock errorHandler) {
        for (MeasureColumnSpec mc : source) {
            XmlaMeasure xm = mc.getXmlaMeasure();
            if (xm == null) {
                errorHandler.invoke(new ReportPlusError("XmlaMeasure expected"));
                return false;
            }
            target.add(xm);
        }
        return true;
    }
    
    /**
     * Same selection rule as addSummarizationValue: every hidden measure and only the first
     * visible one.
     */
    private static boolean addXmlaMeasure(ArrayList<XmlaMeasure> target, ArrayList<MeasureColumnSpec> measures, DataLayerErrorBlock errorHandler) {
        if (measures == null || measures.size() == 0) {
            return true;
        }
        
        final int measureCount = measures.size();
        boolean visibleAdded = false;
        
        // hidden measures are all added, of the visible ones only the first
        for (int m = 0; m < measureCount; m++) {
            MeasureColumnSpec measure = measures.get(m);
            if (!measure.getIsHidden()) {
                if (!visibleAdded) {
                    visibleAdded = true;
                }
                else {
                    continue;
                }
            }
            XmlaMeasure xm = measure.getXmlaMeasure();
            if (xm == null) {
                errorHandler.invoke(new ReportPlusError("XmlaMeasure expected"));
                return false;
            }
            target.add(xm);
        }
        return true;
    }
    
    /**
     * Tabular requests are built synchronously and run at once. XMLA request building may first
     * wait for a hierarchy-level lookup, so the run starts from its callback. Both nested tasks
     * are attached to one handle. When building fails, the error is already reported and an empty
     * handle is returned.
     */
    private TaskHandle getIndicatorData(final IDataLayerContext context, final WidgetDataRequest request, final DataLayerWidgetSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final TaskHandle task = new TaskHandle();
        final IDataLayerContext capturedContext = context;
        final DataLayerWidgetSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;
        
        ArrayList requests;
        final IndicatorVisualizationDataSpec capturedVizSpec = (IndicatorVisualizationDataSpec)request.getWidget().getVisualizationDataSpec();
        VisualizationSettings vizSettings = request.getWidget().getVisualizationSettings();
        
        if (request.getWidget().getDataSpec() instanceof TabularDataSpec) {
            requests = getIndicatorTabularRequests(capturedContext, request, capturedVizSpec, vizSettings, capturedErrorHandler);
            if (null == requests)
                return new TaskHandle();
            
            return runAllRequests(context, requests, capturedVizSpec, handler, errorHandler);
        }
        else if (request.getWidget().getDataSpec() instanceof XmlaDataSpec) {
            
            // The list callback may fire before this returns, when no level lookup is needed, or
            // later, after the lookup.
            task.addInternalTask(getIndicatorXmlaRequests(capturedContext, request, capturedVizSpec, vizSettings, new DataLayerListSuccessBlock() {
                @Override
                public void invoke(ArrayList xmlaRequests) {
                    task.addInternalTask(runAllRequests(capturedContext, xmlaRequests, capturedVizSpec, capturedHandler, capturedErrorHandler));
                }
            }, capturedErrorHandler));
            return task;
        }
        else {
            capturedErrorHandler.invoke(new ReportPlusError("Unsupported data spec"));
            return new TaskHandle();
        }
    }

    /**
     * Indicator-target widgets need one request only, so the result goes straight to the handler
     * without merging. includeToday comes from indicator settings, and defaults to true for other
     * settings.
     */
    private TaskHandle getIndicatorTargetData(IDataLayerContext context, WidgetDataRequest request, DataLayerWidgetSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        IndicatorTargetVisualizationDataSpec vizSpec = (IndicatorTargetVisualizationDataSpec)request.getWidget().getVisualizationDataSpec();
        boolean includeToday = getIncludeToday(request.getWidget().getVisualizationSettings());
        if (request.getWidget().getDataSpec() instanceof TabularDataSpec) {
            WidgetDataRequest newRequest = getIndicatorTargetTabularRequest(context, request, vizSpec, includeToday, errorHandler);
            if (newRequest == null)
                return new TaskHandle();
            return service.getWidgetData(context, newRequest, handler, errorHandler);
        }
        else if (request.getWidget().getDataSpec() instanceof XmlaDataSpec) {
            new TaskHandle();
            WidgetDataRequest newRequest = getIndicatorTargetXmlaRequest(context, request, vizSpec, includeToday, errorHandler);
            if (newRequest == null)
                return new TaskHandle();
            return service.getWidgetData(context, newRequest, handler, errorHandler);
        }
        else {
            errorHandler.invoke(new ReportPlusError("Unsupported data spec"));
            return new TaskHandle();
        }
    }

    /**
     * Adapts the generic runner: each parameter is a WidgetDataRequest sent to the service in
     * turn. The collected results are merged, with the cell limit and request context taken from
     * the first request. An error from any request goes to errorHandler, and later requests do not
     * start.
     */
    private TaskHandle runAllRequests(IDataLayerContext context, ArrayList requests, final IndicatorVisualizationDataSpec vizSpec, final DataLayerWidgetSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final IDataLayerContext capturedContext = context;
        final ArrayList capturedRequests = requests;
        final IndicatorVisualizationDataSpec capturedVizSpec = vizSpec;
        final DataLayerWidgetSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;

        return runAllRequests(context, new DataLayerAsyncRequestBlock() {
            @Override
            public void invoke(Object parameter, DataLayerObjectSuccessBlock completionBlock, DataLayerErrorBlock errorBlock) {
                final DataLayerObjectSuccessBlock capturedCompletionBlock = completionBlock;
                service.getWidgetData(capturedContext, (WidgetDataRequest)parameter, new DataLayerWidgetSuccessBlock() {
                    @Override
                    public void invoke(IDataTableResult data) {
                        capturedCompletionBlock.invoke(data);
                    }
                }, capturedErrorHandler);
            }
        }, capturedRequests, new DataLayerListSuccessBlock() {
            @Override
            public void invoke(ArrayList results) {
                Number maxCells = ((WidgetDataRequest)capturedRequests.get(0)).getMaxCells();
                capturedHandler.invoke(mergeIndicatorResults(capturedContext, ((WidgetDataRequest)capturedRequests.get(0)).getContext(), capturedVizSpec, results, maxCells));
            }
        }, capturedErrorHandler);
    }
    
    /**
     * Last-period indicators have one result, returned unchanged. Otherwise result 0 is the
     * previous period and result 1 the current one, the order the request builders use. An empty
     * current table returns the previous result as is.
     */
    private IDataTableResult mergeIndicatorResults(IDataLayerContext context, RequestContext requestContext, IndicatorVisualizationDataSpec vizSpec, ArrayList results, Number maxCells) {
        if (isLastPeriodsType(vizSpec.getIndicatorType())) {
            return (IDataTableResult)results.get(0);
        }
        else {
            IDataTableResult previousResult = (IDataTableResult)results.get(0);
            IDataTableResult currentResult = (IDataTableResult)results.get(1);
            ClientDataTable mergedTable;
            int rowCount = previousResult.getTable().getRowCount();
            ArrayList<TableColumn> newColumns = new ArrayList<TableColumn>();
            ArrayList newDataColumns = new ArrayList();
            
            if (currentResult.getTable().getColumnCount() == 0) {
                return previousResult;
            }
            boolean isSsas = currentResult.getTable().getColumn(0) instanceof XmlaHierarchyColumn;
            boolean isMultiple = vizSpec.getRows().size() > 0;
            
            // The value column is at index 1 when a category or hierarchy column comes first, else
            // at index 0.
            int numericColumn = isMultiple || isSsas ? 1 : 0;
            if (isMultiple) {
                // first column is category, the rest are data columns
                newColumns.add(currentResult.getTable().getColumn(0));
                // With rows, both tables are merge-joined on their category, so each category
                // carries its previous and current values side by side.
                newDataColumns.addAll(mergeDataColumns(previousResult.getTable(), currentResult.getTable()));
                // Every merged list has the same length, so the first value column's length is the
                // merged row count.
                rowCount = ((DataColumn)newDataColumns.get(1)).values.length;
            }
            else {
                // ignore category column
                newDataColumns.add(previousResult.getTable().getDataColumn(numericColumn));
                newDataColumns.add(currentResult.getTable().getDataColumn(numericColumn));
            }
            
            String userLanguage = requestContext.getUserLanguage();
            TableColumn prevColumn = previousResult.getTable().getColumn(numericColumn);
            // The labels are prefixed with the localized previous/current texts for the user's
            // language. setLabel is called on the columns of the source tables themselves.
            prevColumn.setLabel(NativeDataLayerLocalizeUtil.localizeToLanguage("IndicatorPrevious", userLanguage) + " " + previousResult.getTable().getDataColumn(numericColumn).label);
            newColumns.add(prevColumn);
            TableColumn currentColumn = currentResult.getTable().getColumn(numericColumn);
            currentColumn.setLabel(NativeDataLayerLocalizeUtil.localizeToLanguage("IndicatorCurrent", userLanguage) + " " + currentResult.getTable().getDataColumn(numericColumn).label);
            newColumns.add(currentColumn);
    
            // The merged table is marked truncated when either input was, and is then cut to
            // maxCells, with null read as 0.
            mergedTable = ClientDataTableFactory.createDataTableWithCells(context, requestContext, newColumns, newDataColumns, rowCount, false, previousResult.getTable().getTruncated() || currentResult.getTable().getTruncated(), null);
            mergedTable.truncateIfNeeded(NativeDataLayerUtility.unwrapInt(maxCells, 0));
            return new DataTableResult(previousResult.getWidgetId(), mergedTable, maxCells);
        }
    }
    
    /**
     * Merge-joins two tables on column 0, assuming both are ordered as compareObjects orders them.
     * Output: the category column, then n previous-value columns, then n current-value columns,
     * where n is table1's column count minus one. A side without the category gets NaN. Example:
     * categories A, C against B, C, D give A(a, NaN), B(NaN, b), C(c1, c2), D(NaN, d).
     */
    private ArrayList mergeDataColumns(IDataTable table1, IDataTable table2) {
        DataColumn categoryColumn1 = table1.getDataColumn(0);
        DataColumn categoryColumn2 = table2.getDataColumn(0);
        int r1;
        int r2;
        int table1RowCount = table1.getRowCount();
        int table2RowCount = table2.getRowCount();
        
        Object categoryList;
        boolean categoryIsNumeric;
        // Numeric categories are kept as doubles; any other type is kept as objects.
        if (categoryColumn1.type == DashboardDataType.NUMBER) {
            categoryList = new DoubleArrayBackedList();
            categoryIsNumeric = true;
        }
        else {
            categoryList = new ObjectArrayBackedList();
            categoryIsNumeric = false;
        }
        ObjectArrayBackedList categoryCellsList = new ObjectArrayBackedList();
        int numericColumnCount = table1.getColumnCount() - 1;
        // Two lists per numeric column: the first n hold table1 values and the next n hold table2
        // values.
        ArrayList<DoubleArrayBackedList> numericLists = new ArrayList();
        for (int c = 0; c < numericColumnCount; c++) {
            numericLists.add(new DoubleArrayBackedList());
            numericLists.add(new DoubleArrayBackedList());
        }
        
        r2 = 0;
        for (r1 = 0; r1 < table1RowCount; r1++) {
            Object v1 = categoryColumn1.getObjectValue(r1);
            TableCell v1Cell = table1.getCell(r1, 0);
            
            boolean addR2Values = false;
            // Emits every table2 row whose category sorts before the current table1 row, with NaN
            // on the table1 side, and stops at the first that is equal or larger.
            while (r2 < table2RowCount) {
                Object v2 = categoryColumn2.getObjectValue(r2);
                TableCell v2Cell = table2.getCell(r2, 0);
                int comparisonResult = DataLayerUtility.compareObjects(v1, v2, categoryColumn1.type);
                
                if (comparisonResult > 0) {
                    if (categoryIsNumeric)
                        ((DoubleArrayBackedList)categoryList).add(NativeDataLayerUtility.toDouble(v2));
                    else
                        ((ObjectArrayBackedList)categoryList).add(NativeDataLayerUtility.wrapNull(v2));
                    categoryCellsList.add(v2Cell);
                    for (int c1 = 0; c1 < numericColumnCount; c1++)
                        numericLists.get(c1).add(Double.NaN);
                    for (int c1 = 0; c1 < numericColumnCount; c1++)
                        numericLists.get(c1 + numericColumnCount).add(table2.getDataColumn(1 + c1).values[r2]);
                    r2++;
                }
                else {
                    // An equal category pairs the table2 row with this table1 row; a larger one
                    // stays for a later table1 row.
                    if (comparisonResult == 0)
                        addR2Values = true;
                    break;
                }
            }
            
            if (categoryIsNumeric)
                ((DoubleArrayBackedList)categoryList).add(NativeDataLayerUtility.toDouble(v1));
            else
                ((ObjectArrayBackedList)categoryList).add(NativeDataLayerUtility.wrapNull(v1));
            categoryCellsList.add(v1Cell);
            for (int c1 = 0; c1 < numericColumnCount; c1++)
                numericLists.get(c1).add(table1.getDataColumn(1 + c1).values[r1]);
            if (addR2Values) {
                for (int c1 = 0; c1 < numericColumnCount; c1++)
                    numericLists.get(c1 + numericColumnCount).add(table2.getDataColumn(1 + c1).values[r2]);
                r2++;
            }
            else {
                // No table2 row matches, so the current side of this row is NaN.
                for (int c1 = 0; c1 < numericColumnCount; c1++)
                    numericLists.get(c1 + numericColumnCount).add(Double.NaN);
            }
        }
        
        // all table1 rows are consumed, add the remaining table2 rows
        for (; r2 < table2RowCount; r2++) {
            Object v2 = categoryColumn2.getObjectValue(r2);
            TableCell v2Cell = table2.getCell(r2, 0);
            if (categoryIsNumeric)
                ((DoubleArrayBackedList)categoryList).add(NativeDataLayerUtility.toDouble(v2));
            else
                ((ObjectArrayBackedList)categoryList).add(NativeDataLayerUtility.wrapNull(v2));
            categoryCellsList.add(v2Cell);
            for (int c1 = 0; c1 < numericColumnCount; c1++)
                numericLists.get(c1).add(Double.NaN);
            for (int c1 = 0; c1 < numericColumnCount; c1++)
                numericLists.get(c1 + numericColumnCount).add(table2.getDataColumn(1 + c1).values[r2]);
        }
        
        // there are no more rows, create columns from lists
        ArrayList newColumns = new ArrayList();
        if (categoryIsNumeric)
            newColumns.add(new DataColumn(new TableSchemaColumn(categoryColumn1.name, categoryColumn1.label, categoryColumn1.type), ((DoubleArrayBackedList)categoryList).getBackingArray()));
        else
            newColumns.add(new DataColumn(new TableSchemaColumn(categoryColumn1.name, categoryColumn1.label, categoryColumn1.type), ((ObjectArrayBackedList)categoryList).getBackingArray()));
        ((DataColumn)newColumns.get(0)).cells = categoryCellsList.getBackingArray();
        final int numericListCount = numericLists.size();
        for (int c = 0; c < numericListCount; c++) {
            // c % n gives each half the schema of the matching table1 column. Example with n = 2:
            // lists 0, 1, 2, 3 use columns 1, 2, 1, 2.
            DataColumn refColumn = table1.getDataColumn(1 + c % numericColumnCount);
            newColumns.add(new DataColumn(new TableSchemaColumn(refColumn.name, refColumn.label, refColumn.type), numericLists.get(c).getBackingArray()));
        }
        
        return newColumns;
    }

    /**
     * Builds one summarized request: the target value first, then the actual value, optional row
     * fields, and a date filter from the target date settings. Checks run in this order, and the
     * first failure reports its error and returns null.
     */
    private WidgetDataRequest getIndicatorTargetTabularRequest(IDataLayerContext context, WidgetDataRequest baseRequest, IndicatorTargetVisualizationDataSpec vizSpec, boolean includeToday, DataLayerErrorBlock errorHandler) {
        SummarizationSpec summarization;
        DimensionColumnSpec column;
        SummarizationDimensionField summDimensionField;
        SummarizationDateField dateSumm;
        
        summarization = new SummarizationSpec();
        summarization.setHideGrandTotalCol(true);
        summarization.setHideGrandTotalRow(true);
        
        if (vizSpec.getTarget() == null || vizSpec.getTarget().size() == 0) {
            errorHandler.invoke(new ReportPlusError("No target specified"));
            return null;
        }
        if (!addSummarizationValue(summarization.getValues(), vizSpec.getTarget(), errorHandler))
            return null;

        if (vizSpec.getValue() == null || vizSpec.getValue().size() == 0) {
            errorHandler.invoke(new ReportPlusError("No values specified"));
            return null;
        }
        if (!addSummarizationValue(summarization.getValues(), vizSpec.getValue(), errorHandler))
            return null;
        
        // With rows, the first row is always used; further rows are added only when ad hoc fields
        // are set.
        boolean isMultiple = vizSpec.getRows().size() > 0;
        
        if (isMultiple) {
            column = vizSpec.getRows().get(0);
            summDimensionField = column.getSummarizationField();
            if (summDimensionField == null) {
                errorHandler.invoke(new ReportPlusError("No SummarizationField specified"));
                return null;
            }
            
            summarization.getRows().add(summDimensionField);
            
            // Example: three rows with adHocFields 2 give rows 0 and 1. Rows without a
            // summarization field are skipped without an error.
            if (!NativeDataLayerUtility.isNullInt(vizSpec.getAdHocFields())) {
                summarization.setAdHocFields(vizSpec.getAdHocFields());
                summarization.setAdHocExpandedElements(vizSpec.getAdHocExpandedElements());
                int hierarchySize = Math.min(vizSpec.getRows().size(), NativeDataLayerUtility.unwrapInt(vizSpec.getAdHocFields()));
                for (int r = 1; r < hierarchySize; r++) {
                    SummarizationDimensionField sdf = vizSpec.getRows().get(r).getSummarizationField();
                    if (sdf != null)
                        summarization.getRows().add(sdf);
                }
            }
        }
        
        if (vizSpec.getDate() == null) {
            errorHandler.invoke(new ReportPlusError("No date field specified"));
            return null;
        }
        SummarizationDimensionField columnSumm = vizSpec.getDate().getSummarizationField();
        if (!(columnSumm instanceof SummarizationDateField)) {
            errorHandler.invoke(new ReportPlusError("SummarizationDateField expected"));
            return null;
        }
        
        dateSumm = (SummarizationDateField)columnSumm;
        TabularDataSpec spec = (TabularDataSpec)((TabularDataSpec)baseRequest.getWidget().getDataSpec()).clone();
        // This first clone only confirms the date field exists. The filter goes on the field of
        // the same name in the second clone, which carries the summarization.
        Field dateField = DashboardModelUtils.getField(spec.getFields(), dateSumm.getFieldName());
        if (dateField == null) {
            errorHandler.invoke(new ReportPlusError("Field not found: " + dateSumm.getFieldName()));
            return null;
        }

        TabularDataSpec newSpec = (TabularDataSpec)((TabularDataSpec)baseRequest.getWidget().getDataSpec()).clone();
        newSpec.setSummarizationSpec(summarization);
        Field currentDateField = DashboardModelUtils.getField(newSpec.getFields(), dateField.getFieldName());
        currentDateField.setFilter(createIndicatorTargetFilter(vizSpec, includeToday));
        return createNewRequest(baseRequest, newSpec);
    }

    /**
     * ALL_TIME becomes an all-values filter, with the ALL_TIME rule from the default mapping.
     * Every other type filters by its mapped rule, and the custom range is passed along for
     * CUSTOM_RANGE.
     */
    private static DateTimeFilter createIndicatorTargetFilter(IndicatorTargetVisualizationDataSpec vizSpec, boolean includeToday) {
        DateTimeFilter filter = new DateTimeFilter();
        filter.setFilterType(vizSpec.getDateFilterType() == DashboardIndicatorTargetDateFilterType.ALL_TIME ? DashboardFilterEnumType.ALL_VALUES : DashboardFilterEnumType.FILTER_BY_RULE);
        filter.setRuleType(getDateRuleTypeFromTargetFilter(vizSpec.getDateFilterType()));
        filter.setCustomDateRange(vizSpec.getCustomDateRange());
        filter.setIncludeToday(includeToday);
        return filter;
    }

    /**
     * Maps each listed target type to the rule of the same name; any type not listed, ALL_TIME
     * included, maps to ALL_TIME.
     */
    private static DashboardDateRuleType getDateRuleTypeFromTargetFilter(DashboardIndicatorTargetDateFilterType type) {
        switch(type) {
            case CUSTOM_RANGE:
                return DashboardDateRuleType.CUSTOM_RANGE;
            case MONTH_TO_DATE:
                return DashboardDateRuleType.MONTH_TO_DATE;
            case PREVIOUS_MONTH:
                return DashboardDateRuleType.PREVIOUS_MONTH;
            case PREVIOUS_QUARTER:
                return DashboardDateRuleType.PREVIOUS_QUARTER;
            case PREVIOUS_YEAR:
                return DashboardDateRuleType.PREVIOUS_YEAR;
            case THIS_MONTH:
                return DashboardDateRuleType.THIS_MONTH;
            case THIS_QUARTER:
                return DashboardDateRuleType.THIS_QUARTER;
            case THIS_YEAR:
                return DashboardDateRuleType.THIS_YEAR;
            case QUARTER_TO_DATE:
                return DashboardDateRuleType.QUARTER_TO_DATE;
            case YEAR_TO_DATE:
                return DashboardDateRuleType.YEAR_TO_DATE;
            default:
                return DashboardDateRuleType.ALL_TIME;
        }
    }
    
    /**
     * Last-period indicators get one request, with the date as a column at the period's
     * aggregation and a range filter covering the periods. Other indicators get two requests,
     * previous then current, that share one summarization object and differ only in their date
     * filter. Sparklines require at least one row.
     */
    private ArrayList getIndicatorTabularRequests(IDataLayerContext context, WidgetDataRequest baseRequest, IndicatorVisualizationDataSpec vizSpec, VisualizationSettings vizSettings, DataLayerErrorBlock errorHandler) {
        SummarizationSpec summarization;
        DimensionColumnSpec column;
        SummarizationDimensionField summDimensionField;
        SummarizationDateField dateSumm;
        
        summarization = new SummarizationSpec();
        summarization.setHideGrandTotalCol(true);
        summarization.setHideGrandTotalRow(true);
        
        if (vizSpec.getValue() == null || vizSpec.getValue().size() == 0) {
            errorHandler.invoke(new ReportPlusError("No values specified"));
            return null;
        }
        if (!addSummarizationValue(summarization.getValues(), vizSpec.getValue(), errorHandler))
            return null;
        
        boolean includeToday = getIncludeToday(vizSettings);
        boolean isMultiple = vizSpec.getRows().size() > 0;
        
        if (isMultiple) {
            column = vizSpec.getRows().get(0);
            summDimensionField = column.getSummarizationField();
            if (summDimensionField == null) {
                errorHandler.invoke(new ReportPlusError("No SummarizationField specified"));
                return null;
            }
            
            summarization.getRows().add(summDimensionField);
            
            if (!NativeDataLayerUtility.isNullInt(vizSpec.getAdHocFields())) {
                summarization.setAdHocFields(vizSpec.getAdHocFields());
                summarization.setAdHocExpandedElements(vizSpec.getAdHocExpandedElements());
                int hierarchySize = Math.min(vizSpec.getRows().size(), NativeDataLayerUtility.unwrapInt(vizSpec.getAdHocFields()));
                for (int r = 1; r < hierarchySize; r++) {
                    SummarizationDimensionField sdf = vizSpec.getRows().get(r).getSummarizationField();
                    if (sdf != null)
                        summarization.getRows().add(sdf);
                }
            }
        }
        else if (vizSpec instanceof SparklineVisualizationDataSpec) {
            errorHandler.invoke(new ReportPlusError("Label field required for sparklines"));
            return null;
        }
        
        if (vizSpec.getDate() == null) {
            errorHandler.invoke(new ReportPlusError("No date field specified"));
            return null;
        }
        SummarizationDimensionField columnSumm = vizSpec.getDate().getSummarizationField();
        if (!(columnSumm instanceof SummarizationDateField)) {
            errorHandler.invoke(new ReportPlusError("SummarizationDateField expected"));
            return null;
        }
        
        dateSumm = (SummarizationDateField)columnSumm;
        TabularDataSpec spec = (TabularDataSpec)((TabularDataSpec)baseRequest.getWidget().getDataSpec()).clone();
        Field dateField = DashboardModelUtils.getField(spec.getFields(), dateSumm.getFieldName());
        if (dateField == null) {
            errorHandler.invoke(new ReportPlusError("Field not found: " + dateSumm.getFieldName()));
            return null;
        }
        
        if (isLastPeriodsType(vizSpec.getIndicatorType())) {
            spec.setSummarizationSpec(summarization);
            // setDateAggregationType is called on the summarization field taken from the
            // visualization spec's date column.
            summarization.getColumns().add(dateSumm);
            dateSumm.setDateAggregationType(getDateAggregationType(vizSpec.getIndicatorType()));
            
            // Non-sparklines use 2 periods. Example, LAST_MONTHS with today in month M: the range
            // runs from the first day of M - 2 to the last day of M - 1.
            int numberOfPeriods = vizSpec instanceof SparklineVisualizationDataSpec ? 
                                  ((SparklineVisualizationDataSpec)vizSpec).getNumberOfPeriods() : 2;
            dateField.setFilter(createLastPeriodsFilter(context, baseRequest.getContext(), vizSpec.getIndicatorType(), numberOfPeriods));

            // Same steps as createNewRequest, done here because the spec and filter were set on
            // this branch's own clone.
            Widget widget = (Widget)baseRequest.getWidget().clone();
            widget.setVisualizationDataSpec(null);
            widget.setDataSpec(spec);
            WidgetDataRequest request = baseRequest.copyWithWidget(widget);
            ArrayList requests = new ArrayList();
            requests.add(request);
            return requests;
        }
        else {
            TabularDataSpec currentSpec = (TabularDataSpec)((TabularDataSpec)baseRequest.getWidget().getDataSpec()).clone();
            TabularDataSpec previousSpec = (TabularDataSpec)((TabularDataSpec)baseRequest.getWidget().getDataSpec()).clone();
            
            currentSpec.setSummarizationSpec(summarization);
            previousSpec.setSummarizationSpec(summarization);
            
            Field currentDateField = DashboardModelUtils.getField(currentSpec.getFields(), dateField.getFieldName());
            currentDateField.setFilter(createCurrentValueFilter(vizSpec, includeToday));
            Field previousDateField = DashboardModelUtils.getField(previousSpec.getFields(), dateField.getFieldName());
            previousDateField.setFilter(createPreviousValueFilter(vizSpec, includeToday, context, baseRequest.getContext()));
            
            ArrayList requests = new ArrayList();
            // The order matters: mergeIndicatorResults reads index 0 as previous and index 1 as
            // current.
            requests.add(createNewRequest(baseRequest, previousSpec));
            requests.add(createNewRequest(baseRequest, currentSpec));
            
            return requests;
        }
    }

    /**
     * For last-period types with an XMLA dimension that has a default hierarchy, the hierarchy
     * levels are fetched first and the date level is picked by caption; the requests are then
     * built in the callback. Otherwise they are built and handed to handler before this returns. A
     * failed build reports its error, and handler is not called.
     */
    private TaskHandle getIndicatorXmlaRequests(final IDataLayerContext context, final WidgetDataRequest baseRequest, final IndicatorVisualizationDataSpec vizSpec, final VisualizationSettings vizSettings, final DataLayerListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final TaskHandle task = new TaskHandle();
        final IDataLayerContext capturedContext = context;
        final WidgetDataRequest capturedBaseRequest = baseRequest;
        final IndicatorVisualizationDataSpec capturedVizSpec = vizSpec;
        final VisualizationSettings capturedVizSettings = vizSettings;
        final DataLayerListSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;
        
        BaseDataSourceItem dsItem = capturedBaseRequest.getWidget().getDataSpec().getDataSourceItem();
        final BaseDataSource ds = DashboardModelUtils.getDataSource(dsItem, capturedBaseRequest.getContext());
        
        // see if we need to update the date level (for last months, last quarters, etc)
        if (isLastPeriodsType(capturedVizSpec.getIndicatorType()) && capturedVizSpec.getDate() != null && capturedVizSpec.getDate().getXmlaElement() != null) {
            XmlaDimensionElement dateElement = capturedVizSpec.getDate().getXmlaElement();
            if (dateElement instanceof XmlaDimension) {
                String hierarchy = ((XmlaDimension)dateElement).getDefaultHierarchy();
                if (hierarchy != null) {
                    XmlaEditorHierarchyLevelsRequest xmlaRequest = new XmlaEditorHierarchyLevelsRequest(ds, dsItem, capturedBaseRequest.getWidget().getXmlaDataSpec().getSchemaVersion(), hierarchy);
                    // The lookup runs with the same request context as the widget request.
                    xmlaRequest.getContext().copyFromContext(capturedBaseRequest.getContext());
                    task.addInternalTask(xmlaService.getHierarchyLevels(capturedContext, xmlaRequest, false, new DataLayerXmlaLevelListSuccessBlock() {
                        @Override
                        public void invoke(ArrayList<XmlaHierarchyLevel> list) {
                            IndicatorVisualizationDataSpec newVizSpec = adjustDateLevel(capturedVizSpec, list);
                            ArrayList xmlaRequests = createIndicatorXmlaRequests(capturedContext, capturedBaseRequest, newVizSpec, capturedVizSettings, capturedErrorHandler);
                            if (null == xmlaRequests)
                                return;
                            capturedHandler.invoke(xmlaRequests);
                        }
                    }, capturedErrorHandler));
                    return task;
                }
            }
        }
        ArrayList requests = createIndicatorXmlaRequests(capturedContext, capturedBaseRequest, capturedVizSpec, capturedVizSettings, capturedErrorHandler);
        if (null == requests)
            return new TaskHandle();
        handler.invoke(requests);
        return task;
    }

    /**
     * XMLA counterpart of getIndicatorTargetTabularRequest: the target measure, then the value
     * measure, the date element as filter 0, and the first row only, with no ad hoc rows.
     */
    private WidgetDataRequest getIndicatorTargetXmlaRequest(IDataLayerContext context, WidgetDataRequest baseRequest, IndicatorTargetVisualizationDataSpec vizSpec, boolean includeToday, DataLayerErrorBlock errorHandler) {
        new TaskHandle();
        
        BaseDataSourceItem dsItem = baseRequest.getWidget().getDataSpec().getDataSourceItem();
        DashboardModelUtils.getDataSource(dsItem, baseRequest.getContext());
        XmlaDataSpec baseSpec = (XmlaDataSpec)baseRequest.getWidget().getDataSpec();
        
        if (vizSpec.getTarget() == null || vizSpec.getTarget().size() == 0) {
            errorHandler.invoke(new ReportPlusError("No target measure requested"));
            return null;
        }
        if (vizSpec.getValue() == null || vizSpec.getValue().size() == 0) {
            errorHandler.invoke(new ReportPlusError("No measure requested"));
            return null;
        }
        
        if (vizSpec.getDate() == null) {
            errorHandler.invoke(new ReportPlusError("No date dimension specified"));
            return null;
        }
        
        final XmlaDimensionElement dateElement = vizSpec.getDate().getXmlaElement();
        if (dateElement == null) {
            errorHandler.invoke(new ReportPlusError("Date element not specified"));
            return null;
        }
        XmlaDataSpec xmlaSpec = new XmlaDataSpec();
        xmlaSpec.setDataSourceItem(baseRequest.getWidget().getDataSpec().getDataSourceItem());
        if (!addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getTarget(), errorHandler))
            return null;
        if (!addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getValue(), errorHandler))
            return null;
        
        // The date element goes first, so in the clone below the filter at index 0 is the one that
        // receives the date filter.
        xmlaSpec.getFilters().add(dateElement);
        if (baseSpec.getFilters() != null) {
            for (XmlaDimensionElement f : baseSpec.getFilters()) {
                xmlaSpec.getFilters().add(f);
            }
        }
        
        xmlaSpec.setBindings(baseSpec.getBindings());
        xmlaSpec.setExpiration(baseSpec.getExpiration());
        xmlaSpec.setDataFilters(baseSpec.getDataFilters());
        
        boolean isMultiple = vizSpec.getRows().size() > 0;
        
        if (isMultiple) {
            final XmlaDimensionElement categoryElement = vizSpec.getRows().get(0).getXmlaElement();
            if (categoryElement == null) {
                errorHandler.invoke(new ReportPlusError("Dimension element not specified"));
                return null;
            }
            xmlaSpec.getRows().add(categoryElement);
        }
        
        // The filter is set on the clone's date element. xmlaSpec itself is not returned.
        XmlaDataSpec currentSpec = (XmlaDataSpec)(xmlaSpec.clone());
        XmlaDimensionElement currentDateElement = currentSpec.getFilters().get(0);
        currentDateElement.setXmlaFilter(createXmlaDateFilter(createIndicatorTargetFilter(vizSpec, includeToday)));
        return createNewRequest(baseRequest, currentSpec);
    }

    /**
     * LAST_MONTHS, LAST_QUARTERS and LAST_DAYS look for a level whose caption contains month,
     * quarter or day. When one is found, it becomes the date element of a cloned spec and is
     * marked as a DATE dimension; this changes the level object in the list. Other types, or no
     * match, return the spec unchanged.
     */
    private IndicatorVisualizationDataSpec adjustDateLevel(IndicatorVisualizationDataSpec vizSpec, ArrayList<XmlaHierarchyLevel> levels) {
        XmlaHierarchyLevel candidate = null;
        if (vizSpec.getIndicatorType() == DashboardIndicatorVisualizationType.LAST_MONTHS) {
            candidate = getLevelContaining("month", levels);
        }
        else if (vizSpec.getIndicatorType() == DashboardIndicatorVisualizationType.LAST_QUARTERS) {
            candidate = getLevelContaining("quarter", levels);
        }
        else if (vizSpec.getIndicatorType() == DashboardIndicatorVisualizationType.LAST_DAYS) {
            candidate = getLevelContaining("day", levels);
        }
        
        if (candidate != null) {
            IndicatorVisualizationDataSpec copySpec = (IndicatorVisualizationDataSpec)vizSpec.clone();
            copySpec.getDate().setXmlaElement(candidate);
            candidate.setDimensionType(DashboardXmlaDimensionEnumType.DATE);
            return copySpec;
        }
        
        return vizSpec;
    }

    /**
     * Case-insensitive substring match on the caption; the first level in list order wins.
     */
    private static XmlaHierarchyLevel getLevelContaining(String pattern, ArrayList<XmlaHierarchyLevel> levels) {
        for (XmlaHierarchyLevel l : levels) {
            String caption = StringHelper.toLowerCaseInvariant(l.getCaption());
            if (caption.contains(pattern))
                return l;
        }
        return null;
    }

    /**
     * Builds XMLA indicator requests in the same shape as the tabular builder. Last-period types
     * give one request, with the date element both filtered and placed as a column. Other types
     * give previous and current clones, whose filter 0 gets its own date filter. setXmlaFilter is
     * called on the date element taken from the visualization spec.
     */
    private ArrayList createIndicatorXmlaRequests(IDataLayerContext context, WidgetDataRequest baseRequest, IndicatorVisualizationDataSpec vizSpec, VisualizationSettings vizSettings, DataLayerErrorBlock errorHandler) {
        XmlaDataSpec baseSpec = (XmlaDataSpec)baseRequest.getWidget().getDataSpec();
        
        if (vizSpec.getValue() == null || vizSpec.getValue().size() == 0) {
            errorHandler.invoke(new ReportPlusError("No measure requested"));
            return null;
        }
        
        if (vizSpec.getDate() == null) {
            errorHandler.invoke(new ReportPlusError("No date dimension specified"));
            return null;
        }
        
        final XmlaDimensionElement dateElement = vizSpec.getDate().getXmlaElement();
        if (dateElement == null) {
            errorHandler.invoke(new ReportPlusError("Date element not specified"));
            return null;
        }
        XmlaDataSpec xmlaSpec = new XmlaDataSpec();
        xmlaSpec.setDataSourceItem(baseRequest.getWidget().getDataSpec().getDataSourceItem());
        if (!addXmlaMeasure(xmlaSpec.getMeasures(), vizSpec.getValue(), errorHandler))
            return null;
        
        // Placed first so getFilters().get(0) in the clones below is the date element.
        xmlaSpec.getFilters().add(dateElement);
        if (baseSpec.getFilters() != null) {
            for (XmlaDimensionElement f : baseSpec.getFilters()) {
                xmlaSpec.getFilters().add(f);
            }
        }
        
        xmlaSpec.setBindings(baseSpec.getBindings());
        xmlaSpec.setExpiration(baseSpec.getExpiration());
        xmlaSpec.setDataFilters(baseSpec.getDataFilters());
        
        boolean isMultiple = vizSpec.getRows().size() > 0;
        
        if (isMultiple) {
            final XmlaDimensionElement categoryElement = vizSpec.getRows().get(0).getXmlaElement();
            if (categoryElement == null) {
                errorHandler.invoke(new ReportPlusError("Dimension element not specified"));
                return null;
            }
            xmlaSpec.getRows().add(categoryElement);
        }
        else if (vizSpec instanceof SparklineVisualizationDataSpec) {
            errorHandler.invoke(new ReportPlusError("Label field required for sparklines"));
            return null;
        }
        
        boolean includeToday = getIncludeToday(vizSettings);
        
        if (isLastPeriodsType(vizSpec.getIndicatorType())) {
            int numberOfPeriods = vizSpec instanceof SparklineVisualizationDataSpec ? 
                                  ((SparklineVisualizationDataSpec)vizSpec).getNumberOfPeriods() : 2;
            dateElement.setXmlaFilter(createLastPeriodsXmlaFilter(context, baseRequest.getContext(), vizSpec.getIndicatorType(), numberOfPeriods));
            // The date element becomes a column so values are split per period inside the filtered
            // range.
            xmlaSpec.getColumns().add(dateElement);
            ArrayList requests = new ArrayList();
            requests.add(createNewRequest(baseRequest, xmlaSpec));
            return requests;
        }
        else {
            XmlaDataSpec previousSpec = (XmlaDataSpec)xmlaSpec.clone();
            XmlaDataSpec currentSpec = (XmlaDataSpec)xmlaSpec.clone();
            
            XmlaDimensionElement previousDateElement = previousSpec.getFilters().get(0);
            previousDateElement.setXmlaFilter(createXmlaDateFilter(createPreviousValueFilter(vizSpec, includeToday, context, baseRequest.getContext())));
            XmlaDimensionElement currentDateElement = currentSpec.getFilters().get(0);
            currentDateElement.setXmlaFilter(createXmlaDateFilter(createCurrentValueFilter(vizSpec, includeToday)));
            ArrayList requests = new ArrayList();
            requests.add(createNewRequest(baseRequest, previousSpec));
            requests.add(createNewRequest(baseRequest, currentSpec));
            return requests;
        }
    }
    
    /**
     * Settings that are not indicator settings, null included, count as including today.
     */
    private static boolean getIncludeToday(VisualizationSettings vizSettings) {
        if (vizSettings instanceof IndicatorVisualizationSettings)
            return ((IndicatorVisualizationSettings)vizSettings).getIncludeToday();
        return true;
    }
    
    /**
     * The clone loses its visualization spec and takes the given data spec, so the service sees a
     * plain data widget.
     */
    private static WidgetDataRequest createNewRequest(WidgetDataRequest baseRequest, DataSpec newDataSpec) {
        Widget widget = (Widget)baseRequest.getWidget().clone();
        widget.setVisualizationDataSpec(null);
        widget.setDataSpec(newDataSpec);
        return baseRequest.copyWithWidget(widget);
    }

    /**
     * True only for the six LAST_* types. Those get a single request; the other types get a
     * previous and a current request.
     */
    private static boolean isLastPeriodsType(DashboardIndicatorVisualizationType type) {
        switch(type) {
            case LAST_MINUTES:
            case LAST_HOURS:
            case LAST_DAYS:
            case LAST_MONTHS:
            case LAST_QUARTERS:
            case LAST_YEARS:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Each last-period type aggregates by its own period; types that are not last-period types
     * fall back to month.
     */
    private static DashboardDateAggregationType getDateAggregationType(DashboardIndicatorVisualizationType type) {
        switch(type) {
            case LAST_MINUTES:
                return DashboardDateAggregationType.MINUTE;
            case LAST_HOURS:
                return DashboardDateAggregationType.HOUR;
            case LAST_DAYS:
                return DashboardDateAggregationType.DAY;
            case LAST_MONTHS:
                return DashboardDateAggregationType.MONTH;
            case LAST_QUARTERS:
                return DashboardDateAggregationType.QUARTER;
            case LAST_YEARS:
                return DashboardDateAggregationType.YEAR;
            default:
                return DashboardDateAggregationType.MONTH;
        }
    }
    
    /**
     * Builds an explicit range: the to-date period ending today, shifted back by one year, one
     * month or three months. Example, QUARTER_TO_DATE_PREVIOUS_QUARTER: from is the quarter's
     * start minus 3 months, and to is today minus 3 months. Types not listed keep an empty range.
     */
    private static DateTimeFilter createPreviousValueFilter(IndicatorVisualizationDataSpec vizSpec, boolean includeToday, IDataLayerContext dataLayerContext, WidgetContext requestContext) {
        final DateTimeFilter dateFilter = new DateTimeFilter();
        dateFilter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
        dateFilter.setRuleType(DashboardDateRuleType.CUSTOM_RANGE);
        dateFilter.setCustomDateRange(new DateRange());
        Calendar today = DataLayerUtility.getToday(dataLayerContext, requestContext);

        // Excluding today moves the reference day back one day before anything else, so both the
        // period start and the end are computed from yesterday.
        if (!includeToday)
            today = NativeDateFilterUtility.addDateComponent(today, DashboardDateAggregationType.DAY, -1);

        switch (vizSpec.getIndicatorType()) {
            case YEAR_TO_DATE_PREVIOUS_YEAR:
                Calendar from = NativeDateFilterUtility.adjustCustomRangeFrom(FilterUtility.getDateRangeForLegacyRule(DashboardDateRuleType.YEAR_TO_DATE, 0, includeToday, today).getFrom());
                Calendar to = today;
                dateFilter.getCustomDateRange().setFrom(NativeDateFilterUtility.addDateComponent(NativeNullableUtility.unwrapDateTime(from), DashboardDateAggregationType.YEAR, -1));
                dateFilter.getCustomDateRange().setTo(NativeDateFilterUtility.addDateComponent(to, DashboardDateAggregationType.YEAR, -1));
                break;
            case MONTH_TO_DATE_PREVIOUS_YEAR:
                from = NativeDateFilterUtility.adjustCustomRangeFrom(FilterUtility.getDateRangeForLegacyRule(DashboardDateRuleType.MONTH_TO_DATE, 0, includeToday, today).getFrom());
                to = today;
                dateFilter.getCustomDateRange().setFrom(NativeDateFilterUtility.addDateComponent(NativeNullableUtility.unwrapDateTime(from), DashboardDateAggregationType.YEAR, -1));
                dateFilter.getCustomDateRange().setTo(NativeDateFilterUtility.addDateComponent(to, DashboardDateAggregationType.YEAR, -1));
                break;
            case MONTH_TO_DATE_PREVIOUS_MONTH:
                from = NativeDateFilterUtility.adjustCustomRangeFrom(FilterUtility.getDateRangeForLegacyRule(DashboardDateRuleType.MONTH_TO_DATE, 0, includeToday, today).getFrom());
                to = today;
                dateFilter.getCustomDateRange().setFrom(NativeDateFilterUtility.addDateComponent(NativeNullableUtility.unwrapDateTime(from), DashboardDateAggregationType.MONTH, -1));
                dateFilter.getCustomDateRange().setTo(NativeDateFilterUtility.addDateComponent(to, DashboardDateAggregationType.MONTH, -1));
                break;
            case QUARTER_TO_DATE_PREVIOUS_YEAR:
                from = NativeDateFilterUtility.adjustCustomRangeFrom(FilterUtility.getDateRangeForLegacyRule(DashboardDateRuleType.QUARTER_TO_DATE, 0, includeToday, today).getFrom());
                to = today;
                dateFilter.getCustomDateRange().setFrom(NativeDateFilterUtility.addDateComponent(NativeNullableUtility.unwrapDateTime(from), DashboardDateAggregationType.YEAR, -1));
                dateFilter.getCustomDateRange().setTo(NativeDateFilterUtility.addDateComponent(to, DashboardDateAggregationType.YEAR, -1));
                break;
            case QUARTER_TO_DATE_PREVIOUS_QUARTER:
                from = NativeDateFilterUtility.adjustCustomRangeFrom(FilterUtility.getDateRangeForLegacyRule(DashboardDateRuleType.QUARTER_TO_DATE, 0, includeToday, today).getFrom());
                to = today;
                dateFilter.getCustomDateRange().setFrom(NativeDateFilterUtility.addDateComponent(NativeNullableUtility.unwrapDateTime(from), DashboardDateAggregationType.MONTH, -3));
                dateFilter.getCustomDateRange().setTo(NativeDateFilterUtility.addDateComponent(to, DashboardDateAggregationType.MONTH, -3));
                break;
        }

        return dateFilter;
    }

    /**
     * Uses a relative rule instead of an explicit range, with includeToday set on the filter so
     * rule resolution handles it. Types not listed leave the rule type unset.
     */
    private DateTimeFilter createCurrentValueFilter(IndicatorVisualizationDataSpec vizSpec, boolean includeToday) {
        final DateTimeFilter dateFilter = new DateTimeFilter();
        dateFilter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
        dateFilter.setIncludeToday(includeToday);
        
        switch (vizSpec.getIndicatorType()) {
            case YEAR_TO_DATE_PREVIOUS_YEAR:
                dateFilter.setRuleType(DashboardDateRuleType.YEAR_TO_DATE);
                break;
            case MONTH_TO_DATE_PREVIOUS_YEAR:
            case MONTH_TO_DATE_PREVIOUS_MONTH:
                dateFilter.setRuleType(DashboardDateRuleType.MONTH_TO_DATE);
                break;
            case QUARTER_TO_DATE_PREVIOUS_YEAR:
            case QUARTER_TO_DATE_PREVIOUS_QUARTER:
                dateFilter.setRuleType(DashboardDateRuleType.QUARTER_TO_DATE);
                break;
        }

        return dateFilter;
    }

    /**
     * Builds a range of whole periods ending just before the current one. Days: today - N to today
     * - 1, so N = 3 covers the three days before today. Quarters: from the start of the quarter
     * containing today - 3N months to the day before this quarter. Years: from this year's start
     * minus N years to the last day of last year.
     */
    private DateTimeFilter createLastPeriodsFilter(IDataLayerContext context, RequestContext requestContext, DashboardIndicatorVisualizationType type, int periods) {
        Calendar from;
        Calendar to;
        Calendar today = DataLayerUtility.getToday(context, requestContext);
        Calendar now = DataLayerUtility.getNow(context, requestContext);
        
        switch (type) {
            case LAST_MINUTES:
                // Minutes and hours start from now truncated, so the range ends at the start of
                // the current minute or hour.
                Calendar thisMinute = NativeDateFilterUtility.truncateToMinute(now);
                from = NativeDateFilterUtility.addDateComponent(thisMinute, DashboardDateAggregationType.MINUTE, -periods);
                to = thisMinute;
                break;
            case LAST_HOURS:
                Calendar thisHour = NativeDateFilterUtility.truncateToHour(now);
                from = NativeDateFilterUtility.addDateComponent(thisHour, DashboardDateAggregationType.HOUR, -periods);
                to = thisHour;
                break;
            case LAST_DAYS:
                from = NativeDateFilterUtility.addDateComponent(today, DashboardDateAggregationType.DAY, -periods);
                to = NativeDateFilterUtility.addDateComponent(today, DashboardDateAggregationType.DAY, -1);
                break;
            case LAST_MONTHS:
                from = FilterUtility.getFirstDateOfTheMonthForDate(NativeDateFilterUtility.addDateComponent(today, DashboardDateAggregationType.MONTH, -periods));
                to = NativeDateFilterUtility.addDateComponent(FilterUtility.getFirstDateOfTheMonthForDate(today), DashboardDateAggregationType.DAY, -1);
                break;
            case LAST_QUARTERS:
                from = FilterUtility.getFirstDateOfTheQuarterForDate(NativeDateFilterUtility.addDateComponent(today, DashboardDateAggregationType.MONTH, -periods * 3), 0);
                to = NativeDateFilterUtility.addDateComponent(FilterUtility.getFirstDateOfTheQuarterForDate(today, 0), DashboardDateAggregationType.DAY, -1);
                break;
            // Every type not listed above, LAST_YEARS included, takes the year branch.
            default:
                // DashboardIndicatorVisualizationType.LAST_YEARS:
                from = NativeDateFilterUtility.addDateComponent(FilterUtility.getFirstDateOfTheYearForDate(today, 0), DashboardDateAggregationType.YEAR, -periods);
                to = NativeDateFilterUtility.addDateComponent(FilterUtility.getFirstDateOfTheYearForDate(today, 0), DashboardDateAggregationType.DAY, -1);
                break;
        }
        DateTimeFilter filter = new DateTimeFilter();
        filter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
        filter.setRuleType(DashboardDateRuleType.CUSTOM_RANGE);
        filter.setCustomDateRange(new DateRange());
        filter.getCustomDateRange().setFrom(from);
        filter.getCustomDateRange().setTo(to);
        // Only minute and hour ranges are flagged as date-time, so the time of day counts for them
        // alone.
        filter.getCustomDateRange().setIsDateTimeFilter(type == DashboardIndicatorVisualizationType.LAST_HOURS || type == DashboardIndicatorVisualizationType.LAST_MINUTES);
        return filter;
    }

    private XmlaFilter createLastPeriodsXmlaFilter(IDataLayerContext context, RequestContext requestContext, DashboardIndicatorVisualizationType type, int periods) {
        return createXmlaDateFilter(createLastPeriodsFilter(context, requestContext, type, periods));
    }
    
    /**
     * Copies filter type, rule, custom rule, custom range and includeToday into an XMLA date
     * filter, wrapped in the XmlaFilter the date element takes.
     */
    private static XmlaFilter createXmlaDateFilter(DateTimeFilter dateFilter) {
        XmlaDateFilter xmlaDateFilter = new XmlaDateFilter();
        xmlaDateFilter.setFilterType(dateFilter.getFilterType());
        xmlaDateFilter.setRuleType(dateFilter.getRuleType());
        xmlaDateFilter.setCustomRule(dateFilter.getCustomRule());
        xmlaDateFilter.setCustomDateRange(dateFilter.getCustomDateRange());
        xmlaDateFilter.setIncludeToday(dateFilter.getIncludeToday());
        XmlaFilter xmlaFilter = new XmlaFilter();
        xmlaFilter.setFilter(xmlaDateFilter);
        return xmlaFilter;
    }
    
    /**
     * Starts the chain at position 0 with a fresh result list. parameters must hold at least one
     * item, since position 0 is read at once.
     */
    private static TaskHandle runAllRequests(IDataLayerContext context, DataLayerAsyncRequestBlock block, ArrayList parameters, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final TaskHandle task = new TaskHandle();
        task.addInternalTask(runRequests(context, block, parameters, 0, new ArrayList(), handler, errorHandler));
        return task;
    }

    /**
     * Runs one request per call, and starts the next only from the previous one's success
     * callback, so requests run strictly in order. Example with two: result r0 gives position 1,
     * which is not equal to 2, so the next request starts; result r1 gives position 2, which
     * equals the size, so handler gets r0 and r1. Errors go to errorHandler and end the chain.
     */
    private static TaskHandle runRequests(final IDataLayerContext context, final DataLayerAsyncRequestBlock block, final ArrayList parameters, final int position, final ArrayList results, final DataLayerListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final IDataLayerContext capturedContext = context;
        final DataLayerAsyncRequestBlock capturedBlock = block;
        final ArrayList capturedParameters = parameters;
        final int capturedPosition = position;
        final ArrayList capturedResults = results;
        final DataLayerListSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;

        Object parameter = parameters.get(position);
        final TaskHandle task = new TaskHandle();

        block.invoke(parameter, new DataLayerObjectSuccessBlock() {
            @Override
            public void invoke(Object result) {
                // A result that arrives after cancellation is dropped, and no further request
                // starts.
                if (task.getIsCancelled())
                    return;
                // Null results are wrapped so the list keeps one entry per request, in request
                // order.
                capturedResults.add(NativeDataLayerUtility.wrapNull(result));
                int newPosition = capturedPosition + 1;
                if (newPosition == capturedParameters.size()) {
                    capturedHandler.invoke(capturedResults);
                }
                else {
                    // Each step's handle owns the next step's, so cancelling the outer handle
                    // reaches the request in flight.
                    task.addInternalTask(runRequests(capturedContext, capturedBlock, capturedParameters, newPosition, capturedResults, capturedHandler, capturedErrorHandler));
                }
            }
        }, capturedErrorHandler);
        
        return task;
    }
    
}

package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CPObjectSortConverter;
import com.lorvotor.controls.NativeSortUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringForObjectBlock;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.AssetVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.AssetVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.BaseColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.ChartVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.DashboardChartType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardModel;
import com.lorvotor.reportplus.dashboardmodel.DataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.DimensionColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.GridVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.GridVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.HierarchyVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.PivotVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.PivotVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.ResourceDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.VisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.VisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static helpers that build identifier strings and migrate widget models to the current
 * visualization format.
 */
public class DashboardModelUtils {

    /**
     * Returns null when there is no table, no rows, no URL column or an empty URL. Otherwise
     * returns a one-widget dashboard that loads the URL from the first row through an anonymous
     * WEBSERVICE data source.
     */
    public static DashboardModel getDashboardForAssetVisualization(IDataTableResult data, Widget widget) {
        if (data == null || data.getTable() == null) {
            return null;
        }

        String urlColumnName = null;
        // When the spec is an asset spec without a URL column, return at once rather than guess a
        // column by name.
        if (widget.getVisualizationDataSpec() instanceof AssetVisualizationDataSpec) {
            TabularColumnSpec urlCol = ((AssetVisualizationDataSpec)widget.getVisualizationDataSpec()).getUrlColumn();
            urlColumnName = (urlCol == null) ? null : urlCol.getFieldName();
            if (urlColumnName == null) {
                return null;
            }
        } else {
            // This branch requires the settings to be AssetVisualizationSettings; otherwise the
            // cast throws.
            AssetVisualizationSettings assetSettings = (AssetVisualizationSettings)widget.getVisualizationSettings();
            urlColumnName = assetSettings.getUrlColumn();
        }

        // A name that is missing or not found falls back to guessing by column name.
        int urlColumn = urlColumnName == null ? -1 : getIndexForColumnName(data, urlColumnName);
        if (urlColumn == -1) {
            urlColumn = getUrlColumnIndex(data);
        }
        if (urlColumn == -1 || data.getTable().getRowCount() <= 0) {
            return null;
        }

        // Only the first row's value is used.
        String url = data.getTable().getFormattedValue(0, urlColumn);
        if (url == null || url.equals("")) {
            return null;
        }
        
        DataSource ds = new DataSource();
        // The new data source and widget reuse the source widget's id. The resource item refers to
        // the data source through that id.
        ds.setId(widget.getId());
        ds.setProvider("WEBSERVICE");
        ds.getProperties().setObjectValue("Url", url);
        ds.getProperties().setBoolValue(EngineConstants.useAnonymousAuthentication, true);
        
        DataSourceItem resourceItem = new DataSourceItem();
        resourceItem.setDataSourceId(ds.getId());
        resourceItem.getProperties().setObjectValue("Url", url);
        
        Widget assetWidget = new Widget();
        assetWidget.setId(widget.getId());
        assetWidget.setDataSpec(new ResourceDataSpec());
        assetWidget.getDataSpec().setDataSourceItem(resourceItem);
        
        DashboardModel dashboard = new DashboardModel();
        dashboard.getDataSources().add(ds);
        dashboard.getWidgets().add(assetWidget);
        return dashboard;
    }

    /**
     * Case-insensitive match on names that start or end with "url". Exactly one match is required:
     * "Url" and "Name" give 0, while "ImageUrl" and "UrlLink" give -1.
     */
    public static int getUrlColumnIndex(IDataTableResult data) {
        int columnsFound = 0;
        int columnIndex = -1;
        ArrayList<TableColumn> columns = data.getTable().getColumns();
        int columnCount = columns.size();
        for (int i = 0; i < columnCount; i++) {
            String columnName = StringHelper.toLowerCaseInvariant(columns.get(i).getName());
            if (NativeStringUtility.startsWith(columnName, "url") || NativeStringUtility.endsWith(columnName, "url")) {
                columnsFound++;
                columnIndex = i;
            }
        }
        
        if (columnsFound == 1) {
            return columnIndex;
        }
        
        return -1;
    }

    /**
     * Keys are sorted so that equal contents give the same string whatever the insertion order.
     * Null values are skipped. Every entry, including the first, is prefixed with "&": {b:2, a:1}
     * gives "&a=1&b=2".
     */
    public static String getNonCanonicalUniqueIdentifierForDictionary(NativeTypedDictionary dictionary) {
        if (dictionary == null) {
            return "";
        }

        StringBuilder s = new StringBuilder();
        
        ArrayList<String> allKeys = dictionary.getAllKeys();
        
        NativeDataLayerUtility.sortStringList(allKeys);
                
        for (String key : allKeys) {
            Object value = dictionary.getObjectValue(key);
            if (value != null) {
                s.append("&");
                s.append(key);
                s.append("=");
                s.append(getNonCanonicalUniqueIdentifierForObject(value));        
            }
        }
        
        return NativeDataLayerUtility.getStringFromBuilder(s);
    }

    /**
     * Lists are joined with commas, and null items become empty, so [1, null, 2] gives "1,,2".
     * Nested dictionaries and JSON objects recurse; anything else uses toString.
     */
    private static String getNonCanonicalUniqueIdentifierForObject(Object o) {
        if (o == null) {
            return "";
        } else if (o instanceof ArrayList) {
            StringBuilder s = new StringBuilder();
            ArrayList valuesList = (ArrayList)o;
            for (int i = 0; i < valuesList.size(); i++) {
                String listItemValue = getNonCanonicalUniqueIdentifierForObject(valuesList.get(i));
                s.append(listItemValue);
                if (i < valuesList.size() - 1) {
                    s.append(",");
                }
            }

            return NativeDataLayerUtility.getStringFromBuilder(s);
        } else if (o instanceof NativeTypedDictionary) {
            return getNonCanonicalUniqueIdentifierForDictionary((NativeTypedDictionary)o);
        } else if (NativeDataLayerUtility.isJsonObject(o)) {
            // Values that pass the JSON check are cast to HashMap before conversion.
            return getNonCanonicalUniqueIdentifierForJsonObject(JsonUtility.getCPJSONObject((HashMap)o));
        }
        return o.toString();
    }
    
    public static String getNonCanonicalUniqueIdentifierForNativeJson(HashMap json) {
        if (json == null) {
            return "";
        }
        
        return getNonCanonicalUniqueIdentifierForJsonObject(JsonUtility.getCPJSONObject(json));
    }
    
    /**
     * Unlike the dictionary form there is no leading "&": {b:2, a:1} gives "a=1&b=2".
     */
    public static String getNonCanonicalUniqueIdentifierForJsonObject(CPJSONObject json) {
        if (json == null) {
            return "";
        }
        
        String s = "";
        
        // We need to sort the keys so that we can have predictable output
        ArrayList allKeys = NativeSortUtility.sortListAlpha(new CPObjectSortConverter(new StringForObjectBlock() {
            @Override
            public String invoke(Object o) {
                return ((String) o);
            }
        }, null, null), json.getKeys(), true);
        
        int keyCount = allKeys.size();
        for (int i = 0; i < keyCount; i++) {
            String key = (String) allKeys.get(i);
            Object value = json.resolveObjectForKey(key);
            if (value != null) {            
                // "&" depends on the sorted position rather than on entries already written. If
                // the first key's value is null, the output starts with "&".
                if (i > 0) {
                    s += "&";
                }
                
                s += key;
                
                s += "=" + getNonCanonicalUniqueIdentifierForObject(value);
            }
        }
        
        return s;
    }

    /**
     * Requires a data spec with a data source item. The path moves from properties to parameters.
     * A "Report" render mode marks the item as a PDF asset with no tabular data.
     */
    public static void migrateProvider(Widget widget) {
        
        BaseDataSourceItem dataSourceItem = widget.getDataSpec().getDataSourceItem();

        Object renderMode = dataSourceItem.getParameters().getObjectValue(EngineConstants.renderModePropertyName);
        boolean isReport = renderMode != null && renderMode.equals("Report");

        if (dataSourceItem.getProperties().containsKey(EngineConstants.pathPropertyName)) {
            // The stored path must be a String.
            dataSourceItem.getParameters().setObjectValue(EngineConstants.pathPropertyName, (String) dataSourceItem.getProperties().getObjectValue(EngineConstants.pathPropertyName));
            dataSourceItem.getProperties().removeKey(EngineConstants.pathPropertyName);
        }

        if (isReport) {
            // Set "IsAsset":true and "IsImage":false in 'properties'.
            dataSourceItem.getProperties().setBoolValue(EngineConstants.isAssetPropertyName, true);
            dataSourceItem.getProperties().setBoolValue(EngineConstants.isImagePropertyName, false);

            // Set "FileType":"PDF" in 'properties'.
            dataSourceItem.getProperties().setObjectValue(EngineConstants.fileTypePropertyName, "PDF");

            // Set "HasAsset":true and "HasTabularData":false on 'dataSourceItem'.
            dataSourceItem.setHasAsset(true);
            dataSourceItem.setHasTabularData(false);
        }
    }

    /**
     * Order matters. migrateReportingServices may swap a report's data spec for a
     * ResourceDataSpec, so the TabularDataSpec checks below no longer match it. The date hierarchy
     * step runs before the validity check so that existing specs are upgraded too.
     */
    public static void migrateVisualization(Widget widget) {
        if (widget == null) {
            return;
        }

        migrateFiscalYears(widget);

        migrateCompositeChart(widget);
        
        migrateReportingServices(widget);

        migrateDateHierarchyIfNeeded(widget);

        VisualizationSettings vizSettings = widget.getVisualizationSettings();

        // A widget that already has a valid spec only gets its columns refreshed and then returns,
        // so migrateVizSettings below never runs for it.
        if (isValidVisualizationDataSpec(widget.getVisualizationDataSpec(), vizSettings)) {
            setTabularFields(widget.getVisualizationDataSpec(), widget.getDataSpec());

            migrateVisualizationDrillDownElements(widget.getVisualizationDataSpec());
            
            fixScatterMapVisualizationDataSpec(widget.getVisualizationDataSpec());
            return;
        }
                
        // A widget with no settings is migrated as a grid.
        String vizType = vizSettings == null ? "GRID" : vizSettings.getVisualizationType();
        
        DataSpec dataSpec = widget.getDataSpec();
        
        if (dataSpec instanceof TabularDataSpec /*field data spec*/) {
            TabularDataSpec tabularSpec = (TabularDataSpec) dataSpec;
            
            ArrayList<Field> fields = getActiveFields(tabularSpec);
            int fieldCount = fields.size();
            
            SummarizationSpec summarization = tabularSpec.getSummarizationSpec();

            if (isSummarized(summarization)) {                
                VisualizationDataSpec vizSpec = getSummarizedVisualizationDataSpec(tabularSpec, vizType, vizSettings);

                widget.setVisualizationDataSpec(vizSpec);
                
                // A summarized grid becomes a pivot. Font size, style and columns are copied only
                // from grid settings. Grand totals stay hidden unless the new spec is a pivot that
                // shows them.
                if (vizType.equals("GRID")) {
                
                    PivotVisualizationSettings pivotVizSettings = new PivotVisualizationSettings();
                    pivotVizSettings.setVisualizationType("PIVOT");
                    if (vizSettings instanceof GridVisualizationSettings) {
                        GridVisualizationSettings gridSettings = (GridVisualizationSettings) widget.getVisualizationSettings();
                        pivotVizSettings.setFontSize(gridSettings.getFontSize());
                        pivotVizSettings.setStyle(gridSettings.getStyle());
                        pivotVizSettings.setVisualizationColumns(gridSettings.getVisualizationColumns());
                    }
                    pivotVizSettings.setHideGrandTotals((vizSpec instanceof PivotVisualizationDataSpec) ? !((PivotVisualizationDataSpec) vizSpec).getShowGrandTotals() : true);
                    
                    widget.setVisualizationSettings(pivotVizSettings);
                }
            } else if (vizType.equals("GRID") || vizType.equals("JS_EXTENSION") || vizType.equals("SINGLE_ROW")) {
                GridVisualizationDataSpec vizSpec = new GridVisualizationDataSpec();
                
                for (int i = 0; i < fieldCount; i++) {
                    Field field = fields.get(i);
                    if (!field.getIsHidden()) {
                        vizSpec.getColumns().add(new TabularColumnSpec(VisualizationDataSpec.columnsSection, field));
                    }
                }
                
                widget.setVisualizationDataSpec(vizSpec);
            } else {
                widget.setVisualizationDataSpec(getVisualizationDataSpec(fields, vizType, vizSettings));
            }
        } else if (dataSpec instanceof XmlaDataSpec) {
            widget.setVisualizationDataSpec(getXmlaVisualizationDataSpec((XmlaDataSpec) dataSpec, vizType, vizSettings));
            if (vizType.equals("GRID")) {
                PivotVisualizationSettings pivotVizSettings = new PivotVisualizationSettings();
                pivotVizSettings.setVisualizationType("PIVOT");
                if (vizSettings instanceof GridVisualizationSettings) {
                    GridVisualizationSettings gridSettings = (GridVisualizationSettings) widget.getVisualizationSettings();
                    pivotVizSettings.setFontSize(gridSettings.getFontSize());
                    pivotVizSettings.setStyle(gridSettings.getStyle());
                    pivotVizSettings.setVisualizationColumns(gridSettings.getVisualizationColumns());
                }
                // Assumes the XMLA spec built for GRID is a PivotVisualizationDataSpec; any other
                // type throws here.
                pivotVizSettings.setHideGrandTotals(!((PivotVisualizationDataSpec) widget.getVisualizationDataSpec()).getShowGrandTotals());
                widget.setVisualizationSettings(pivotVizSettings);
            }
        }
        
        // Receives the original type name but the settings as replaced above. A null result keeps
        // the current settings.
        VisualizationSettings newVizSettings = migrateVizSettings(vizType, dataSpec, widget.getVisualizationSettings());
        if (newVizSettings != null) {
            widget.setVisualizationSettings(newVizSettings);
        }
    }

    /**
     * Runs only while the widget has no valid visualization spec. A composite chart with two
     * column series gets a line as its second series.
     */
    private static void migrateCompositeChart(Widget widget) {
        if (widget.getVisualizationSettings() instanceof ChartVisualizationSettings && !isValidVisualizationDataSpec(widget.getVisualizationDataSpec(), widget.getVisualizationSettings())) {
            ChartVisualizationSettings chartSettings = (ChartVisualizationSettings) widget.getVisualizationSettings();
            if (chartSettings.getChartType() == DashboardChartType.COMPOSITE) {
                DashboardChartType type1 = chartSettings.getCompositeChartType1();
                DashboardChartType type2 = chartSettings.getCompositeChartType2();
                if (type1 == DashboardChartType.COLUMN && type2 == DashboardChartType.COLUMN) {
                    chartSettings.setCompositeChartType2(DashboardChartType.LINE);
                }
            }
        }
    }
    
    /**
     * A tabular spec whose render mode is "Report" is rebuilt as a ResourceDataSpec from its JSON
     * and replaces the widget's data spec.
     */
    private static void migrateReportingServices(Widget widget) {
        DataSpec dataSpec = widget.getDataSpec();
        if (dataSpec instanceof TabularDataSpec /*field data spec*/) {
            BaseDataSourceItem dsItem = dataSpec.getDataSourceItem();
            if (dsItem == null) {
                return;
            }
            
            Object renderMode = dsItem.getParameters().getObjectValue(EngineConstants.renderModePropertyName);
            boolean isReport = renderMode != null && renderMode.equals("Report");
            
            if (isReport) {
                ResourceDataSpec resourceSpec = new ResourceDataSpec(dataSpec.toJson());
                widget.setDataSpec(resourceSpec);
            }
        }
    }

    /**
     * Only dimension columns that carry an XMLA element are migrated.
     */
    private static void migrateVisualizationDrillDownElements(VisualizationDataSpec spec) {
        ArrayList allColumns = spec.getAllColumns();
        int columnCount = allColumns.size();
        for (int c = 0; c < columnCount; c++) {
            BaseColumnSpec column = (BaseColumnSpec) allColumns.get(c);
            if (column instanceof DimensionColumnSpec) {
                DimensionColumnSpec dc = (DimensionColumnSpec) column;
                if (dc.getXmlaElement() != null) {
                    migrateDrillDownElements(dc.getXmlaElement());
                }
            }
        }
    }

    /**
     * Null, 0 and 1 all mean no ad hoc fields. Larger values are capped at the row count, so 5
     * with 3 rows gives 3.
     */
    public static int getAdhocFieldCount(SummarizationSpec spec) {
        int adhocFields = NativeDataLayerUtility.unwrapInt(spec.getAdHocFields(), 0);
        if (adhocFields > 1) {
            // Never more than the number of rows in the spec
            return Math.min(spec.getRows().size(), adhocFields);
        }
        return 0;
    }
    
    /**
     * There are two forms. An existing hierarchy spec with format version 0 is expanded in place
     * and then marked version 1, so it is migrated only once. With no visualization spec, the
     * summarization spec of a tabular data spec is expanded instead.
     */
    private static void migrateDateHierarchyIfNeeded(Widget widget) {
        VisualizationDataSpec vs = widget.getVisualizationDataSpec();
        if (vs != null) {
            if (!(vs instanceof HierarchyVisualizationDataSpec)) {
                return;
            }

            HierarchyVisualizationDataSpec hvs = (HierarchyVisualizationDataSpec) vs;
            if (hvs.getFormatVersion() > 0) {
                return; // No migrating needed.
            }
            ArrayList<DimensionColumnSpec> rows = hvs.getRows();
            int adhocFields = NativeDataLayerUtility.unwrapInt(hvs.getAdHocFields(), 0);
            hvs.getAdHocExpandedElements();
            if (rows == null || rows.size() == 0) {
                return;
            }
            DimensionColumnSpec firstRow = rows.get(0);
            if (!(firstRow.getSummarizationField() instanceof SummarizationDateField)) {
                return;
            }
            DataSpec dataSpec = widget.getDataSpec();
            if (!(dataSpec instanceof TabularDataSpec /*field data spec*/)) {
                return;
            }
            SummarizationDateField sdf = (SummarizationDateField) firstRow.getSummarizationField();
            TabularDataSpec tds = (TabularDataSpec) dataSpec;
            Field dateField = getField(getActiveFields(tds), sdf.getFieldName());
            if (dateField == null) {
                return;
            }

            // Already ad hoc, already at the last level, or grouped by quarter or semester: these
            // are left unchanged.
            if (adhocFields > 1 || isLastDateAggregation(dateField.getFieldType(), sdf.getDateAggregationType()) || sdf.getDateAggregationType() == DashboardDateAggregationType.QUARTER || sdf.getDateAggregationType() == DashboardDateAggregationType.SEMESTER) {
                return; // No migrating needed.
            }
            migrateDateHierarchy(hvs, dateField);
            hvs.setFormatVersion(1);
        } else {
            DataSpec dataSpec = widget.getDataSpec();
            if (!(dataSpec instanceof TabularDataSpec /*field data spec*/)) {
                return;
            }
            TabularDataSpec tds = (TabularDataSpec) dataSpec;
            SummarizationSpec summarization = tds.getSummarizationSpec();
            ArrayList<SummarizationDimensionField> rows = summarization == null ? null : summarization.getRows();
            if (rows == null || rows.size() == 0) {
                return;
            }
            SummarizationDimensionField firstRow = rows.get(0);
            if (!(firstRow instanceof SummarizationDateField)) {
                return;
            }
            SummarizationDateField sdf = (SummarizationDateField) firstRow;

            int adhocFields = getAdhocFieldCount(summarization);
            // Needs fewer than two ad hoc fields and a drill-down or expanded element on the first
            // row.
            if (adhocFields >= 2 || !hasAdhocOperation(summarization)) {
                return; // No migrating needed.
            }
            migrateSummarizationSpecDateHierarchy(tds);
        }
    }

    /**
     * Requires a non-null rows list. Only drill-down elements on the first row are considered.
     */
    public static boolean hasAdhocOperation(SummarizationSpec spec) {
        if (spec.getRows().size() == 0) {
            return false;
        }
        SummarizationDimensionField firstRow = spec.getRows().get(0);
        if (firstRow.getDrillDownElements() != null && firstRow.getDrillDownElements().size() > 0) {
            return true;
        }
        if (spec.getAdHocExpandedElements() != null && spec.getAdHocExpandedElements().size() > 0) {
            return true;
        }
        return false; // No adhoc operation performed
    }

    /**
     * Builds the new row list in this order: the original date row, then one copy for each finer
     * date level down to DAY (skipped for TIME fields), then each finer time level down to MINUTE
     * (skipped for DATE fields). The original rows after the first are appended last. The loops
     * end only when the next aggregation reaches DAY or MINUTE.
     */
    private static void migrateSummarizationSpecDateHierarchy(TabularDataSpec dataSpec) {
        SummarizationSpec sumSpec = dataSpec.getSummarizationSpec();
        
        // Rows is not null nor empty because we ensured this previously
        SummarizationDateField dateSf = (SummarizationDateField) sumSpec.getRows().get(0);

        Field dateField = getField(getActiveFields(dataSpec), dateSf.getFieldName());
        if (dateField == null) {
            return;
        }

        ArrayList<SummarizationDimensionField> newRowsList = new ArrayList<>();
        newRowsList.add(dateSf);
        
        DashboardDateAggregationType agg = dateSf.getDateAggregationType();
        
        DashboardDataType fieldType = dateField.getFieldType();
        
        // Add all date aggregations from the aggregation of the row spec down to the day aggregation
        if (fieldType != DashboardDataType.TIME) {
            while (agg != DashboardDateAggregationType.DAY) {
                agg = getNextMigrationDateAggregation(fieldType, agg);
                newRowsList.add(getDateSummarizationRowCopy(dateSf, agg));
            }
        }

        // Add all time aggregations from the aggregation of the row spec down to the minute aggregation
        if (fieldType != DashboardDataType.DATE) {
            // For a date-and-time field this loop continues from DAY, where the date loop stopped.
            // For a TIME field it starts from the row's own aggregation.
            while (agg != DashboardDateAggregationType.MINUTE) {
                agg = getNextMigrationDateAggregation(fieldType, agg);
                newRowsList.add(getDateSummarizationRowCopy(dateSf, agg));
            }
        }
        
        // The ad hoc count covers only the date levels, so it is set before the remaining original
        // rows are appended. For example, a date that expands to 3 rows, followed by one other
        // row, gives adHocFields 3 and 4 rows in total.
        sumSpec.setAdHocFields(NativeDataLayerUtility.wrapInt(newRowsList.size()));

        int originalRowCount = sumSpec.getRows().size();
        for (int i = 1; i < originalRowCount; i++) {
            newRowsList.add(sumSpec.getRows().get(i));
        }
        
        sumSpec.setRows(newRowsList);
    }

    /**
     * Same expansion as the summarization form, but finer date levels are added only when the
     * first row starts at YEAR or MONTH. Any other date level is left as it is before the time
     * loop.
     */
    private static void migrateDateHierarchy(HierarchyVisualizationDataSpec hvs, Field dateField) {
        DimensionColumnSpec dateDimensionColumn = hvs.getRows().get(0);
        ArrayList<DimensionColumnSpec> newRowsList = new ArrayList<>();
        newRowsList.add(dateDimensionColumn);
        
        DashboardDateAggregationType agg = dateDimensionColumn.getDateAggregation();
        
        DashboardDataType fieldType = dateField.getFieldType();
        
        // Add all date aggregations from the aggregation of the row spec down to the day aggregation
        if (fieldType != DashboardDataType.TIME) {
            if (agg == DashboardDateAggregationType.YEAR || agg == DashboardDateAggregationType.MONTH) {
                while (agg != DashboardDateAggregationType.DAY) {
                    agg = getNextMigrationDateAggregation(fieldType, agg);
                    newRowsList.add(getDateDimensionColumnCopy(dateDimensionColumn, agg));
                }
            }
        }
        
        // Add all time aggregations from the aggregation of the row spec down to the minute aggregation
        if (fieldType != DashboardDataType.DATE) {
            while (agg != DashboardDateAggregationType.MINUTE) {
                agg = getNextMigrationDateAggregation(fieldType, agg);
                newRowsList.add(getDateDimensionColumnCopy(dateDimensionColumn, agg));
            }
        }
        
        // Set before the trailing original rows are added, so only the date and time levels count
        // as ad hoc fields.
        hvs.setAdHocFields(NativeDataLayerUtility.wrapInt(newRowsList.size()));
        
        int originalRowCount = hvs.getRows().size();
        for (int i = 1; i < originalRowCount; i++) {
            newRowsList.add(hvs.getRows().get(i));
        }
        
        hvs.setRows(newRowsList);
    }

    /**
     * The copy drops the source row's drill-down elements and date formatting, so each added level
     * keeps only its own aggregation.
     */
    private static SummarizationDateField getDateSummarizationRowCopy(SummarizationDateField dateSf, DashboardDateAggregationType agg) {
        SummarizationDateField aggRow = new SummarizationDateField(dateSf);
        aggRow.setDrillDownElements(null);
        aggRow.setDateAggregationType(agg);
        aggRow.setDateFormatting(null);
        return aggRow;
    }
    
}

package com.lorvotor.reportplus.datalayer;
import com.lorvotor.reportplus.dashboardmodel.AssetVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.CategoryVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ChartVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.CompositeChartVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.DashboardChartType;
import com.lorvotor.reportplus.dashboardmodel.DashboardGaugeViewType;
import com.lorvotor.reportplus.dashboardmodel.DimensionColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FinancialSettings;
import com.lorvotor.reportplus.dashboardmodel.FinancialVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.GaugeVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.GridVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.LabelsVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.LinearGaugeVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.MapVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.MeasureColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.PivotVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ScatterMapVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SingleGaugeVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TreeMapVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TreeMapVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.VisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.VisualizationSettings;

import java.util.ArrayList;

public class DashboardModelUtils {

    /**
     * Builds the chart data spec from a summarization. The label is the row dimension named in the
     * chart settings, else the first row dimension. With no rows, or when the label's Field is not
     * among fields, it returns null.
     */
    private static LabelsVisualizationDataSpec getSummarizedChartVisualizationSpec(ChartVisualizationSettings chartSettings, SummarizationSpec summarization, ArrayList<Field> fields) {
        LabelsVisualizationDataSpec retval;

        String labelColumnName = chartSettings.getLabelField();
        SummarizationDimensionField labelColumn = labelColumnName == null ? null : getDimensionField(summarization.getRows(), labelColumnName);

        // try rows
        if (labelColumn == null) {
            labelColumn = summarization.getRows().size() == 0 ? null : summarization.getRows().get(0);
            if (labelColumn == null)
                return null;
        }

        Field labelField = labelColumn == null ? null : getField(fields, labelColumn.getFieldName());
        if (labelField == null)
            return null;

        // Candlestick and OHLC go to the financial builder, composite to the composite builder,
        // scatter and bubble to the scatter builder, and every other chart type to the category
        // builder.
        if (chartSettings.getChartType() == DashboardChartType.CANDLESTICK || chartSettings.getChartType() == DashboardChartType.OHLC) {
            retval = getSummarizedFinancialSpec(chartSettings, summarization, fields, labelField, labelColumn);
        }
        else if (chartSettings.getChartType() == DashboardChartType.COMPOSITE) {
            retval = getSummarizedCompositeSpec(chartSettings, summarization, fields, labelField, labelColumn);
        }
        else if (chartSettings.getChartType() == DashboardChartType.SCATTER || chartSettings.getChartType() == DashboardChartType.BUBBLE) {
            retval = getSummarizedScatterSpec(chartSettings, summarization, fields, labelField, labelColumn);
        }
        else {
            retval = getSummarizedCategorySpec(chartSettings, summarization, fields, labelField, labelColumn);
        }
        return retval;
    }

    /**
     * Values come from the series named in the settings unless "all series" is set. If that gives
     * none, every summarization value is used. The result is null only when the summarization has
     * no values at all.
     */
    private static LabelsVisualizationDataSpec getSummarizedCategorySpec(ChartVisualizationSettings chartSettings, SummarizationSpec summarization, ArrayList<Field> fields, Field labelField, SummarizationDimensionField labelColumn) {
        ArrayList<SummarizationValueField> valueFields = new ArrayList<SummarizationValueField>();

        // try chart settings
        if (!chartSettings.getAllSeries() && chartSettings.getSeries() != null && chartSettings.getSeries().size() > 0) {
            addSummarizedSeries(valueFields, chartSettings.getSeries(), fields, summarization.getValues());
        }

        // if chart settings produced nothing we will just add all values
        if (valueFields.size() == 0) {
            addAllValueFields(valueFields, summarization);
            if (valueFields.size() == 0)
                return null;
        }

        CategoryVisualizationDataSpec vizSpec = new CategoryVisualizationDataSpec();
        vizSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelField, labelColumn));
        addSummarizedValueFields(vizSpec.getValues(), valueFields, fields, VisualizationDataSpec.valuesSection);
        // Only the first column dimension becomes the category, and only when its Field is found.
        // Any further column dimensions are not used.
        if (summarization.getColumns().size() > 0) {
            SummarizationDimensionField columnField = summarization.getColumns().get(0);
            Field categoryField = getField(fields, columnField.getFieldName());
            if (categoryField != null) {
                vizSpec.setCategory(new DimensionColumnSpec(VisualizationDataSpec.categorySection, categoryField, columnField));
            }
        }
        return vizSpec;
    }

    /**
     * Appends, in series order, the value field found for each name. Names with no match are
     * skipped, so the output can be shorter than series. A name listed twice is appended twice.
     */
    private static void addSummarizedSeries(ArrayList<SummarizationValueField> valueFields, ArrayList<String> series, ArrayList<Field> fields, ArrayList<SummarizationValueField> values) {
        int seriesCount = series.size();
        for (int i = 0; i < seriesCount; i++) {
            String fieldName = series.get(i);
            SummarizationValueField field = getValueField(values, fields, fieldName);
            if (field != null) {
                valueFields.add(field);
            }
        }
    }

    private static void addSummarizedValueFields(ArrayList<MeasureColumnSpec> measures, ArrayList<SummarizationValueField> valueFields, ArrayList<Field> fields, String section) {
        int valueCount = valueFields.size();
        for (int i = 0; i < valueCount; i++) {
            SummarizationValueField valueField = valueFields.get(i);
            Field field = getField(fields, valueField.getFieldName());
            measures.add(new MeasureColumnSpec(section, field, valueField));
        }
    }

    /**
     * Appends only value fields flagged hidden, and only when no measure in the list already has
     * that field name as identifier. Example: values A, B (hidden), C (hidden) with measures [A,
     * C] adds B only.
     */
    private static void addHiddenSummarizedValueFields(ArrayList<MeasureColumnSpec> measures, ArrayList<SummarizationValueField> valueFields, ArrayList<Field> fields, String section) {
        int valueCount = valueFields.size();
        for (int i = 0; i < valueCount; i++) {
            SummarizationValueField valueField = valueFields.get(i);
            if (valueField.getIsHidden() && getMeasureColumn(measures, valueField.getFieldName()) == null) {
                Field field = getField(fields, valueField.getFieldName());
                measures.add(new MeasureColumnSpec(section, field, valueField));
            }
        }
    }

    /**
     * Linear scan where the first match wins; returns null when there is no match. equals is
     * called on the identifier, so every measure needs a non-null identifier.
     */
    private static MeasureColumnSpec getMeasureColumn(ArrayList<MeasureColumnSpec> measures, String fieldName) {
        int count = measures.size();
        for (int i = 0; i < count; i++) {
            MeasureColumnSpec measure = measures.get(i);
            if (measure.getIdentifier().equals(fieldName)) {
                return measure;
            }
        }
        return null;
    }
    
    /**
     * Composite charts are built only from the left and right axis fields in the settings, with no
     * fallback to all values. Each axis must resolve at least one value field, or the result is
     * null.
     */
    private static LabelsVisualizationDataSpec getSummarizedCompositeSpec(ChartVisualizationSettings chartSettings, SummarizationSpec summarization, ArrayList<Field> fields, Field labelField, SummarizationDimensionField labelColumn) {
        ArrayList<SummarizationValueField> leftValueFields = new ArrayList<SummarizationValueField>();
        ArrayList<SummarizationValueField> rightValueFields = new ArrayList<SummarizationValueField>();

        // try chart settings
        if (chartSettings.getLeftAxisFields() != null && chartSettings.getLeftAxisFields().size() > 0)
            addSummarizedSeries(leftValueFields, chartSettings.getLeftAxisFields(), fields, summarization.getValues());
        if (chartSettings.getRightAxisFields() != null && chartSettings.getRightAxisFields().size() > 0)
            addSummarizedSeries(rightValueFields, chartSettings.getRightAxisFields(), fields, summarization.getValues());

        // if either axis produced nothing we will not produce a composite spec
        if (leftValueFields.size() == 0 || rightValueFields.size() == 0)
            return null;

        CompositeChartVisualizationDataSpec vizSpec = new CompositeChartVisualizationDataSpec();
        vizSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelField, labelColumn));
        addSummarizedValueFields(vizSpec.getChart1(), leftValueFields, fields, VisualizationDataSpec.chart1Section);
        addSummarizedValueFields(vizSpec.getChart2(), rightValueFields, fields, VisualizationDataSpec.chart2Section);
        // Runs after the visible chart1 fields are added so the identifier check can see them.
        // That check looks at chart1 only, so a hidden field placed on the right axis is still
        // added to chart1.
        addHiddenSummarizedValueFields(vizSpec.getChart1(), summarization.getValues(), fields, VisualizationDataSpec.chart1Section);
        return vizSpec;
    }

    /**
     * Financial charts take open, high, low and close from the settings only when all four
     * resolve. If any one is missing, all four are dropped and the first four summarization values
     * are used, in that order. Fewer than four values gives null. Example: values V1..V5 and no
     * settings give open V1, high V2, low V3, close V4, and V5 is unused.
     */
    private static LabelsVisualizationDataSpec getSummarizedFinancialSpec(ChartVisualizationSettings chartSettings, SummarizationSpec summarization, ArrayList<Field> fields, Field labelField, SummarizationDimensionField labelColumn) {
        ArrayList<SummarizationValueField> valueFields = new ArrayList<SummarizationValueField>();

        // try chart settings
        FinancialSettings financialSettings = chartSettings.getFinancial();
        if (financialSettings != null) {
            SummarizationValueField openValueField = financialSettings.getFinancialOpenField() == null ? null : getValueField(summarization.getValues(), fields, financialSettings.getFinancialOpenField());
            SummarizationValueField highValueField = financialSettings.getFinancialHighField() == null ? null : getValueField(summarization.getValues(), fields, financialSettings.getFinancialHighField());
            SummarizationValueField lowValueField = financialSettings.getFinancialLowField() == null ? null : getValueField(summarization.getValues(), fields, financialSettings.getFinancialLowField());
            SummarizationValueField closeValueField = financialSettings.getFinancialCloseField() == null ? null : getValueField(summarization.getValues(), fields, financialSettings.getFinancialCloseField());
            if (openValueField != null && highValueField != null && lowValueField != null && closeValueField != null) {
                valueFields.add(openValueField);
                valueFields.add(highValueField);
                valueFields.add(lowValueField);
                valueFields.add(closeValueField);
            }
        }

        // if chart settings produced nothing we will just add all values
        if (valueFields.size() == 0)
            addAllValueFields(valueFields, summarization);

        // if we do not have enough fields now then we cannot produce a financial spec
        if (valueFields.size() < 4)
            return null;

        FinancialVisualizationDataSpec financialSpec = new FinancialVisualizationDataSpec();
        financialSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelField, labelColumn));

        // Positions 0 to 3 stand for open, high, low and close because of the add order above, in
        // both the settings path and the fallback path.
        Field openField = getField(fields, valueFields.get(0).getFieldName());
        Field highField = getField(fields, valueFields.get(1).getFieldName());
        Field lowField = getField(fields, valueFields.get(2).getFieldName());
        Field closeField = getField(fields, valueFields.get(3).getFieldName());

        // A section whose Field is not found among fields is set to null; the spec is still
        // returned.
        financialSpec.setOpen(openField == null ? null : singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.openSection, openField, valueFields.get(0))));
        financialSpec.setHigh(highField == null ? null : singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.highSection, highField, valueFields.get(1))));
        financialSpec.setLow(lowField == null ? null : singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.lowSection, lowField,valueFields.get(2))));
        financialSpec.setClose(closeField == null ? null : singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.closeSection, closeField, valueFields.get(3))));
        return financialSpec;
    }

    /**
     * Picks the builder by comparing the visualization type string with equals, so case matters
     * and vizType must not be null. HEAT_MAP and any unknown type give null.
     */
    private static VisualizationDataSpec getSummarizedVisualizationDataSpec(TabularDataSpec dataSpec, String vizType, VisualizationSettings vizSettings) {
        VisualizationDataSpec retval;
        ArrayList<Field> fields = getActiveFields(dataSpec);
        SummarizationSpec summarization = dataSpec.getSummarizationSpec();

        // The pivot copies every row, column and value dimension. Grand totals are shown unless
        // the summarization hides the grand total row.
        if (vizType.equals("GRID")) {
            PivotVisualizationDataSpec vizSpec = new PivotVisualizationDataSpec();
            addSummarizationFields(VisualizationDataSpec.rowsSection, fields, vizSpec.getRows(), summarization.getRows());
            addSummarizationFields(VisualizationDataSpec.columnsSection, fields, vizSpec.getColumns(), summarization.getColumns());
            addSummarizationValues(VisualizationDataSpec.valuesSection, fields, vizSpec.getValues(), summarization.getValues());
            vizSpec.setAdHocExpandedElements(summarization.getAdHocExpandedElements());
            vizSpec.setAdHocFields(summarization.getAdHocFields());
            vizSpec.setShowGrandTotals(!summarization.getHideGrandTotalRow());
            retval = vizSpec;
        }
        else if (vizType.equals("CHART")) {
            // A settings object of the wrong type gives null instead of failing on the cast.
            if (vizSettings instanceof ChartVisualizationSettings == false)
                return null;
            ChartVisualizationSettings chartSettings = (ChartVisualizationSettings)vizSettings;
            retval = getSummarizedChartVisualizationSpec(chartSettings, summarization, fields);
        }
        else if (vizType.equals("GAUGE")) {
            if (vizSettings instanceof GaugeVisualizationSettings == false)
                return null;
            GaugeVisualizationSettings gaugeSettings = (GaugeVisualizationSettings)vizSettings;

            // Bullet graphs need a target. Single value and circular gauges need no label. Every
            // other view type needs a label but no target.
            boolean isLabelRequired = true;
            boolean needsTarget = false;

            String labelColumnName = gaugeSettings.getLabelColumnName();
            String valueColumnName = gaugeSettings.getValueColumnName();
            String targetColumnName = gaugeSettings.getTargetColumnName();

            if (gaugeSettings.getViewType() == DashboardGaugeViewType.BULLET_GRAPH) {
                needsTarget = true;
            }
            else if (gaugeSettings.getViewType() == DashboardGaugeViewType.SINGLE_VALUE || gaugeSettings.getViewType() == DashboardGaugeViewType.CIRCULAR) {
                isLabelRequired = false;
            }

            SummarizationDimensionField labelColumn = null;
            if (labelColumnName != null)
                labelColumn = getDimensionField(summarization.getRows(), labelColumnName);
            // The first row dimension is used as a fallback only when a label is required. For
            // single value and circular gauges, a label name that matches no row leaves the label
            // out.
            if (isLabelRequired && labelColumn == null)
                labelColumn = summarization.getRows().size() == 0 ? null : summarization.getRows().get(0);
            if (isLabelRequired && labelColumn == null)
                return null;

            SummarizationValueField valueColumn = valueColumnName == null ? null : getValueField(summarization.getValues(), fields, valueColumnName);
            // The value is the named summarization value if found, else the first one. It is null
            // when the summarization has no values.
            if (valueColumn == null) {
                valueColumn = summarization.getValues().size() == 0 ? null : summarization.getValues().get(0);
                if (valueColumn == null)
                    return null;
            }
            getField(fields, valueColumn.getFieldName());

            SummarizationValueField targetColumn = null;
            // The target is looked up only for bullet graphs. A target name that matches no value
            // just leaves the target unset.
            if (needsTarget)
                targetColumn = targetColumnName == null ? null : getValueField(summarization.getValues(), fields, targetColumnName);

            if (gaugeSettings.getViewType() == DashboardGaugeViewType.SINGLE_VALUE || gaugeSettings.getViewType() == DashboardGaugeViewType.CIRCULAR) {
                SingleGaugeVisualizationDataSpec vizSpec = new SingleGaugeVisualizationDataSpec();
                vizSpec.setValue(getSingleValueList(VisualizationDataSpec.singleValueSection, summarization.getValues(), fields, valueColumn));
                // The label is optional here. But if one was found and its Field is missing from
                // fields, the whole spec is null.
                if (labelColumn != null) {
                    Field labelField = getField(fields, labelColumn.getFieldName());
                    if (labelField == null)
                        return null;
                    vizSpec.setLabel(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelField, labelColumn));
                }
                retval = vizSpec;
            }
            else {
                // labelColumn cannot be null here: these view types keep isLabelRequired true, and
                // the method has already returned null when no label was found.
                Field labelField = getField(fields, labelColumn.getFieldName());
                if (labelField == null)
                    return null;

                LinearGaugeVisualizationDataSpec vizSpec = new LinearGaugeVisualizationDataSpec();
                vizSpec.setValue(getSingleValueList(VisualizationDataSpec.singleValueSection, summarization.getValues(), fields, valueColumn));
                vizSpec.getLabels().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelField, labelColumn));
                if (targetColumn != null) {
                    Field targetField = getField(fields, targetColumn.getFieldName());
                    vizSpec.setTarget(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.singleValueSection, targetField, targetColumn)));
                }
                retval = vizSpec;
            }
        }
        else if (vizType.equals("MAP")) {
            // Settings of any type other than MapVisualizationSettings fall back to the first row
            // and first value. Only the label is required; with no value, no map colour is set.
            ScatterMapVisualizationDataSpec vizSpec = new ScatterMapVisualizationDataSpec();

            SummarizationDimensionField labelColumn = null;
            SummarizationValueField valueColumn = null;

            if (vizSettings instanceof MapVisualizationSettings) {
                MapVisualizationSettings smSettings = (MapVisualizationSettings)vizSettings;
                String labelColumnName = smSettings.getDisplayColumnName();
                String valueColumnName = smSettings.getDisplayValueColumnName();

                labelColumn = labelColumnName == null ? null : getDimensionField(summarization.getRows(), labelColumnName);
                valueColumn = valueColumnName == null ? null : getValueField(summarization.getValues(), fields, valueColumnName);
            }

            // try rows
            if (labelColumn == null)
                labelColumn = summarization.getRows().size() == 0 ? null : summarization.getRows().get(0);
            // try measures
            if (valueColumn == null)
                valueColumn = summarization.getValues().size() == 0 ? null : summarization.getValues().get(0);

            Field valueField = valueColumn == null ? null : getField(fields, valueColumn.getFieldName());
            Field labelField = labelColumn == null ? null : getField(fields, labelColumn.getFieldName());
            if (labelColumn == null || labelField == null)
                return null;
            vizSpec.setLabel(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelField, labelColumn));
            if (valueColumn != null)
                vizSpec.setMapColor(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.valuesSection, valueField, valueColumn)));

            retval = vizSpec;
        }
        else if (vizType.equals("HEAT_MAP")) {
            return null;
        }
        else if (vizType.equals("IMAGE")) {
            // The URL column named in asset settings is used when it resolves. Otherwise
            // getUrlColumn searches the fields, and if neither finds one the result is null.
            Field urlField = null;
            if (vizSettings instanceof AssetVisualizationSettings) {
                String urlFieldName = ((AssetVisualizationSettings)vizSettings).getUrlColumn();
                urlField = urlFieldName == null ? null : getField(fields, urlFieldName);
            }
            if (urlField == null) {
                urlField = getUrlColumn(fields);
            }
            if (urlField == null)
                return null;

            GridVisualizationDataSpec vizSpec = new GridVisualizationDataSpec();
            TabularColumnSpec refColumn = new TabularColumnSpec(VisualizationDataSpec.columnsSection, urlField);
            vizSpec.getColumns().add(refColumn);
            retval = vizSpec;
        }
        else if (vizType.equals("TREE_MAP")) {
            SummarizationDimensionField labelColumn = null;
            SummarizationValueField valueColumn = null;

            if (vizSettings instanceof TreeMapVisualizationSettings) {
                TreeMapVisualizationSettings tmSettings = (TreeMapVisualizationSettings)vizSettings;
                String labelColumnName = tmSettings.getLabelColumnName();
                String valueColumnName = tmSettings.getValueColumnName();

                labelColumn = labelColumnName == null ? null : getDimensionField(summarization.getRows(), labelColumnName);
                valueColumn = valueColumnName == null ? null : getValueField(summarization.getValues(), fields, valueColumnName);
            }

            // try rows
            if (labelColumn == null)
                labelColumn = summarization.getRows().size() == 0 ? null : summarization.getRows().get(0);
            // try  measures
            if (valueColumn == null)
                valueColumn = summarization.getValues().size() == 0 ? null : summarization.getValues().get(0);

            Field valueField = valueColumn == null ? null : getField(fields, valueColumn.getFieldName());
            Field labelField = labelColumn == null ? null : getField(fields, labelColumn.getFieldName());
            // Unlike the map, the tree map needs both a value and a label.
            if (valueColumn == null || labelColumn == null || labelField == null)
                return null;

            TreeMapVisualizationDataSpec vizSpec = new TreeMapVisualizationDataSpec();
            vizSpec.getLabels().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelField, labelColumn));
            vizSpec.setValue(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.valuesSection, valueField, valueColumn)));

            // try columns
            if (summarization != null && summarization.getColumns().size() > 0 ) {
                SummarizationDimensionField detailColumn = summarization.getColumns().get(0);
                Field detailField = getField(fields, detailColumn.getFieldName());
                if (detailField != null) {
                    vizSpec.getLabels().add(new DimensionColumnSpec(VisualizationDataSpec.categorySection, detailField, detailColumn));
                    vizSpec.setAdHocFields(2);
                }
            }

            retval = vizSpec;
        }
        else {
            return null;
        }
        return retval;
    }

}

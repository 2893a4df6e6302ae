package com.lorvotor.reportplus.datalayer;
import com.lorvotor.reportplus.dashboardmodel.BubbleVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.CategoryVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ChartVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.CompositeChartVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ConditionalFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.DashboardChartType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardScatterMapColorizationModeType;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.DimensionColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FinancialSettings;
import com.lorvotor.reportplus.dashboardmodel.FinancialVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.LabelsVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.MapVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.MeasureColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.ScatterMapVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.ScatterVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.VisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.VisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;

import java.util.ArrayList;

/**
 * Builds visualization data specifications and settings for dashboard charts, maps and scatter plots from fields.
 */
public class DashboardModelUtils {

    /**
     * Returns replacement settings only for a MAP visualization still using
     * MapVisualizationSettings, and null in every other case.
     */
    private static VisualizationSettings migrateVizSettings(String vizType, DataSpec dataSpec, VisualizationSettings vizSettings) {
        // Migrate old MapVisualizationSettings to ScatterMapVisualizationSettings.
        if (vizType.equals("MAP") && vizSettings instanceof MapVisualizationSettings) {
            MapVisualizationSettings mapSettings = (MapVisualizationSettings) vizSettings;

            ScatterMapVisualizationSettings newSettings = new ScatterMapVisualizationSettings();
            newSettings.setVisualizationType("SCATTER_MAP");
            // The migrated map always uses the WorldCountries region.
            newSettings.setRegion("WorldCountries");

            // If there is a conditional formatting on displayValueColumnName, transfer it to the scatter map.
            if (mapSettings.getDisplayValueColumnName() != null) {
                ConditionalFormattingSpec conditionalFormatting = null;
                if (dataSpec instanceof TabularDataSpec) {
                    TabularDataSpec tabularSpec = (TabularDataSpec)dataSpec;
                    ArrayList<Field> fields = tabularSpec.getFields();
                    Field valueField = getField(fields, mapSettings.getDisplayValueColumnName());
                    if (valueField != null) {
                        conditionalFormatting = valueField.getConditionalFormatting();
                    }
                } else if (dataSpec instanceof XmlaDataSpec) {
                    XmlaDataSpec xmlaSpec = (XmlaDataSpec)dataSpec;
                    XmlaMeasure valueMeasure = getMeasure(xmlaSpec.getMeasures(), mapSettings.getDisplayValueColumnName());
                    if (valueMeasure != null) {
                        conditionalFormatting = valueMeasure.getConditionalFormatting();
                    }
                }
                // The colorization mode is switched only when formatting was found on the display
                // value field or measure. Otherwise the defaults of the new settings stay.
                if (conditionalFormatting != null) {
                    newSettings.setConditionalFormatting(conditionalFormatting);
                    newSettings.setColorizationMode(DashboardScatterMapColorizationModeType.CONDITIONAL_FORMATTING);
                }
            }

            return newSettings;
        }

        return null;
    }

    /**
     * Dispatches on chart type. Every branch may return null when the fields cannot fill the
     * required sections.
     */
    private static LabelsVisualizationDataSpec createChartVisualizationSpec(ArrayList<Field> fields, ChartVisualizationSettings chartSettings, Field labelColumn) {
        LabelsVisualizationDataSpec vizDataSpec = null;

        if (chartSettings.getChartType() == DashboardChartType.CANDLESTICK ||
                chartSettings.getChartType() == DashboardChartType.OHLC) {
            vizDataSpec = createFinancialVisualizationSpec(fields, chartSettings, labelColumn);
        } else if (chartSettings.getChartType() == DashboardChartType.COMPOSITE) {
            vizDataSpec = createCompositeVisualizationSpec(fields, chartSettings, labelColumn);
        } else if (chartSettings.getChartType() == DashboardChartType.BUBBLE ||
                   chartSettings.getChartType() == DashboardChartType.SCATTER) {
            vizDataSpec = createScatterVisualizationSpec(fields, chartSettings, labelColumn);
        } else {
            vizDataSpec = createCategoryVisualizationSpec(fields, chartSettings, labelColumn);
        }

        return vizDataSpec;
    }

    /**
     * Keeps the order of the series names and appends matches after any fields already in
     * numFields. Names that match no field are skipped without error, and duplicate names add the
     * same field twice.
     */
    private static void addSeries(ArrayList<Field> numFields, ArrayList<Field> fields, ArrayList<String> series) {
        int seriesCount = series.size();
        for (int i = 0; i < seriesCount; i++) {
            String fieldName = series.get(i);
            Field field = getField(fields, fieldName);
            if (field != null) {
                numFields.add(field);
            }
        }
    }

    private static CategoryVisualizationDataSpec createCategoryVisualizationSpec(ArrayList<Field> fields, ChartVisualizationSettings chartSettings, Field labelColumn) {
        ArrayList<Field> numFields = new ArrayList<Field>();

        // When all series are requested, the explicit series list is ignored and every numeric
        // field except the label becomes a value.
        if (!chartSettings.getAllSeries() && chartSettings.getSeries() != null && chartSettings.getSeries().size() > 0) {
            addSeries(numFields, fields, chartSettings.getSeries());
        }

        if (numFields.size() == 0) {
            addAllNumericFields(numFields, fields, labelColumn);
        }

        // Returns null when no series name resolves and the data has no numeric field other than
        // the label.
        if (numFields.size() == 0) {
            return null;
        }

        CategoryVisualizationDataSpec vizSpec = new CategoryVisualizationDataSpec();

        vizSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelColumn, createSummarizationField(labelColumn)));
        addValueFields(vizSpec.getValues(), numFields, VisualizationDataSpec.valuesSection);

        return vizSpec;
    }

    private static CompositeChartVisualizationDataSpec createCompositeVisualizationSpec(ArrayList<Field> fields, ChartVisualizationSettings chartSettings, Field labelColumn) {
        ArrayList<Field> leftFields = new ArrayList<Field>();
        ArrayList<Field> rightFields = new ArrayList<Field>();

        if (chartSettings.getLeftAxisFields() != null && chartSettings.getLeftAxisFields().size() > 0) {
            addSeries(leftFields, fields, chartSettings.getLeftAxisFields());
        }

        if (chartSettings.getRightAxisFields() != null && chartSettings.getRightAxisFields().size() > 0) {
            addSeries(rightFields, fields, chartSettings.getRightAxisFields());
        }

        // Both axes must resolve at least one field. Unlike the other chart types, there is no
        // fallback to all numeric fields.
        if (leftFields.size() == 0 || rightFields.size() == 0) {
            return null;
        }

        CompositeChartVisualizationDataSpec vizSpec = new CompositeChartVisualizationDataSpec();

        vizSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelColumn, createSummarizationField(labelColumn)));

        addValueFields(vizSpec.getChart1(), leftFields, VisualizationDataSpec.chart1Section);
        addValueFields(vizSpec.getChart2(), rightFields, VisualizationDataSpec.chart2Section);

        return vizSpec;
    }

    /**
     * Appends one measure per field, in list order, all tagged with the given section.
     */
    private static void addValueFields(ArrayList<MeasureColumnSpec> target, ArrayList<Field> fields, String section) {
        int count = fields.size();
        for (int i = 0; i < count; i++) {
            Field field = fields.get(i);
            target.add(new MeasureColumnSpec(section, field, createSummarizationValueField(field)));
        }
    }

    private static FinancialVisualizationDataSpec createFinancialVisualizationSpec(ArrayList<Field> fields, ChartVisualizationSettings chartSettings, Field labelColumn) {
        ArrayList<Field> numFields = new ArrayList<Field>();

        FinancialSettings financialSettings = chartSettings.getFinancial();
        if (financialSettings != null) {
            Field openField = financialSettings.getFinancialOpenField() == null ? null : getField(fields, financialSettings.getFinancialOpenField());
            Field highField = financialSettings.getFinancialHighField() == null ? null : getField(fields, financialSettings.getFinancialHighField());
            Field lowField = financialSettings.getFinancialLowField() == null ? null : getField(fields, financialSettings.getFinancialLowField());
            Field closeField = financialSettings.getFinancialCloseField() == null ? null : getField(fields, financialSettings.getFinancialCloseField());

            if (openField != null && highField != null && lowField != null && closeField != null) {
                numFields.add(openField);
                numFields.add(highField);
                numFields.add(lowField);
                numFields.add(closeField);
            }
        }

        // The configured fields are used only when all four resolve; otherwise every numeric field
        // except the label is taken instead.
        if (numFields.size() == 0) {
            addAllNumericFields(numFields, fields, labelColumn);
        }

        if (numFields.size() == 0) {
            return null;
        }

        // Fewer than four numeric fields cannot fill open, high, low and close, so no spec is
        // built. Any numeric fields beyond the fourth are ignored.
        if (numFields.size() < 4) {
            return null;
        }

        FinancialVisualizationDataSpec financialSpec = new FinancialVisualizationDataSpec();

        SummarizationDimensionField labelSummarizationField = createSummarizationField(labelColumn);
        // Date labels are grouped by day for financial charts.
        if (labelSummarizationField instanceof SummarizationDateField) {
            ((SummarizationDateField) labelSummarizationField).setDateAggregationType(DashboardDateAggregationType.DAY);
        }

        financialSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelColumn, labelSummarizationField));
        // Sections are filled by position: the configured open, high, low, close order, or, after
        // the fallback, the order of the numeric fields. For example, numeric fields [A, B, C, D,
        // E] give open=A, high=B, low=C, close=D.
        financialSpec.setOpen(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.openSection, numFields.get(0), createSummarizationValueField(numFields.get(0)))));
        financialSpec.setHigh(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.highSection, numFields.get(1), createSummarizationValueField(numFields.get(1)))));
        financialSpec.setLow(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.lowSection, numFields.get(2), createSummarizationValueField(numFields.get(2)))));
        financialSpec.setClose(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.closeSection, numFields.get(3), createSummarizationValueField(numFields.get(3)))));

        return financialSpec;
    }

    private static ScatterVisualizationDataSpec createScatterVisualizationSpec(ArrayList<Field> fields, ChartVisualizationSettings chartSettings, Field labelColumn) {
        boolean bubble = chartSettings.getChartType() == DashboardChartType.BUBBLE;

        ArrayList<Field> numFields = new ArrayList<Field>();

        Field xField = chartSettings.getXAxisField() == null ? null : getField(fields, chartSettings.getXAxisField());
        Field yField = chartSettings.getYAxisField() == null ? null : getField(fields, chartSettings.getYAxisField());
        Field zField = chartSettings.getZAxisField() == null ? null : getField(fields, chartSettings.getZAxisField());

        // Z is required only for bubble charts. For a scatter chart a configured Z field is
        // neither required nor added.
        if (xField != null && yField != null && (zField != null || !bubble)) {
            numFields.add(xField);
            numFields.add(yField);
            if (zField != null && bubble) {
                numFields.add(zField);
            }
        }

        if (numFields.size() == 0) {
            addAllNumericFields(numFields, fields, labelColumn);
        }

        if (numFields.size() == 0) {
            return null;
        }

        // A bubble chart needs three numeric fields (x, y, radius) and a scatter chart needs two.
        // Numeric fields [Price, Qty, Cost] give a bubble chart x=Price, y=Qty, radius=Cost.
        if (numFields.size() < (bubble ? 3 : 2)) {
            return null;
        }

        ScatterVisualizationDataSpec spec = bubble ? new BubbleVisualizationDataSpec() : new ScatterVisualizationDataSpec();

        SummarizationDimensionField labelSummarizationField = createSummarizationField(labelColumn);
        if (labelSummarizationField instanceof SummarizationDateField) {
            ((SummarizationDateField) labelSummarizationField).setDateAggregationType(DashboardDateAggregationType.DAY);
        }

        spec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelColumn, labelSummarizationField));
        spec.setXAxis(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.xAxisSection, numFields.get(0), createSummarizationValueField(numFields.get(0)))));
        spec.setYAxis(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.yAxisSection, numFields.get(1), createSummarizationValueField(numFields.get(1)))));

        if (bubble) {
            BubbleVisualizationDataSpec bubbleSpec = (BubbleVisualizationDataSpec)spec;
            bubbleSpec.setRadius(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.radiusSection, numFields.get(2), createSummarizationValueField(numFields.get(2)))));
        }

        return spec;
    }

    /**
     * Appends number-typed fields in source order. The label column is excluded by name, so
     * labelColumn and its field name must be non-null.
     */
    private static void addAllNumericFields(ArrayList<Field> numFields, ArrayList<Field> fields, Field labelColumn) {
        int fieldCount = fields.size();
        for (int i = 0; i < fieldCount; i++) {
            Field field = fields.get(i);
            if (field.getFieldType() == DashboardDataType.NUMBER &&
                !field.getFieldName().equals(labelColumn.getFieldName())) {
                numFields.add(field);
            }
        }
    }

    /**
     * Returns a new single-element list on each call, so specs never share a list.
     */
    private static ArrayList<MeasureColumnSpec> singleMeasureList(MeasureColumnSpec measure) {
        ArrayList<MeasureColumnSpec> list = new ArrayList<MeasureColumnSpec>();
        list.add(measure);
        return list;
    }
}

package com.lorvotor.reportplus.datalayer;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BubbleVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.CategoryVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ChartVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.CompositeChartVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.DashboardChartType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardGaugeViewType;
import com.lorvotor.reportplus.dashboardmodel.DimensionColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FinancialSettings;
import com.lorvotor.reportplus.dashboardmodel.FinancialVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.GaugeVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.GridVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.LabelsVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.LinearGaugeVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.MeasureColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.PivotVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ScatterVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SingleGaugeVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TreeMapVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TreeMapVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.VisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.VisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;

import java.util.ArrayList;

/**
 * Builds visualization data specs from summarization or XMLA data specs. A result of null means
 * the settings and the available fields or measures cannot form that visualization.
 */
public class DashboardModelUtils {
	/**
	 * Returns null when fewer value fields are found than the chart needs: two for scatter, three
	 * for bubble.
	 */
	private static ScatterVisualizationDataSpec getSummarizedScatterSpec(ChartVisualizationSettings chartSettings, SummarizationSpec summarization, ArrayList<Field> fields,
			Field labelField, SummarizationDimensionField labelColumn) {
	    boolean bubble = chartSettings.getChartType() == DashboardChartType.BUBBLE;
        ArrayList<SummarizationValueField> valueFields = new ArrayList<SummarizationValueField>();
        SummarizationValueField xAxisValueField = chartSettings.getXAxisField() == null
                ? null : getValueField(summarization.getValues(), fields, chartSettings.getXAxisField());
        SummarizationValueField yAxisValueField = chartSettings.getYAxisField() == null
                ? null : getValueField(summarization.getValues(), fields, chartSettings.getYAxisField());
        SummarizationValueField zAxisValueField = chartSettings.getZAxisField() == null
                ? null : getValueField(summarization.getValues(), fields, chartSettings.getZAxisField());
        // The configured axes are used only as a complete set. A bubble chart with x and y but no
        // z falls back to every summarization value, just like a chart with no axes set.
        if (xAxisValueField != null && yAxisValueField != null && (zAxisValueField != null || !bubble)) {
            valueFields.add(xAxisValueField);
            valueFields.add(yAxisValueField);
            if (zAxisValueField != null && bubble) { valueFields.add(zAxisValueField); }
        }
        // In the fallback, values are taken by position in summarization order. For a bubble chart
        // with values [A, B, C, D], x is A, y is B and the radius is C, and D is ignored.
        if (valueFields.size() == 0) { addAllValueFields(valueFields, summarization); }
        if (valueFields.size() < (bubble ? 3 : 2)) { return null; }
        ScatterVisualizationDataSpec spec;
        if (bubble) { spec = new BubbleVisualizationDataSpec(); }
        else { spec = new ScatterVisualizationDataSpec(); }
        spec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelField, labelColumn));
        Field xField = getField(fields, valueFields.get(0).getFieldName());
        Field yField = getField(fields, valueFields.get(1).getFieldName());
        Field zField = bubble ? getField(fields, valueFields.get(2).getFieldName()) : null;
        // If no Field is resolved for a value's name, the axis is left null instead of failing.
        spec.setXAxis(xField == null ? null : singleMeasureList(
				new MeasureColumnSpec(VisualizationDataSpec.xAxisSection, xField, valueFields.get(0))));
		spec.setYAxis(yField == null ? null : singleMeasureList(
				new MeasureColumnSpec(VisualizationDataSpec.yAxisSection, yField, valueFields.get(1))));
		if (bubble) {
		    BubbleVisualizationDataSpec bubbleSpec = (BubbleVisualizationDataSpec)spec;
            bubbleSpec.setRadius(zField == null ? null : singleMeasureList(
                    new MeasureColumnSpec(VisualizationDataSpec.radiusSection, zField, valueFields.get(2))));
		}
        return spec;
	}
	private static void addAllValueFields(ArrayList<SummarizationValueField> target, SummarizationSpec summarization) {
        int valueFieldCount = summarization.getValues().size();
        for (int i = 0; i < valueFieldCount; i++) {
            SummarizationValueField valueField = summarization.getValues().get(i);
            target.add(valueField);
        }
	}
	private static ArrayList<MeasureColumnSpec> getSingleValueList(String location,
			ArrayList<SummarizationValueField> values, ArrayList<Field> fields, SummarizationValueField valueColumn) {
		ArrayList<MeasureColumnSpec> result = new ArrayList<MeasureColumnSpec>();
		int valueCount = values.size();
		for (int v = 0; v < valueCount; v++) {
			SummarizationValueField vf = values.get(v);
			// This changes the shared value fields. Every value except the one named like
			// valueColumn is marked hidden, and so is any value with a null name. All values are
			// still returned, in input order.
			vf.setIsHidden(vf.getFieldName() == null || !vf.getFieldName().equals(valueColumn.getFieldName()));
			Field field = getField(fields, vf.getFieldName());
			result.add(new MeasureColumnSpec(location, field, vf));
		}
		return result;
	}
	private static VisualizationDataSpec getXmlaVisualizationDataSpec(XmlaDataSpec dataSpec,
			String vizType, VisualizationSettings vizSettings) {
		// vizType must be non-null because equals is called on it. An unmatched type yields null.
		if (vizType.equals("GRID") || vizType.equals("SINGLE_ROW")) {
			PivotVisualizationDataSpec vizSpec = new PivotVisualizationDataSpec();
			addXmlaDimensionElements(VisualizationDataSpec.rowsSection, vizSpec.getRows(), dataSpec.getRows());
			addXmlaDimensionElements(VisualizationDataSpec.columnsSection, vizSpec.getColumns(), dataSpec.getColumns());
			addXmlaMeasures(VisualizationDataSpec.valuesSection, vizSpec.getValues(), dataSpec.getMeasures());
			if (vizSettings instanceof GridVisualizationSettings) {
			    // When grid settings are present, their hide flag overrides the data spec's own
			    // grand totals setting.
			    vizSpec.setShowGrandTotals(!((GridVisualizationSettings)vizSettings).getHideGrandTotals());
			} else {
            	vizSpec.setShowGrandTotals(dataSpec.getShowGrandTotals());
			}
			return vizSpec;
        } else if (vizType.equals("CHART")) {
        	if (!(vizSettings instanceof ChartVisualizationSettings)) { return null; }
            return getXmlaChartVisualizationSpec(((ChartVisualizationSettings)vizSettings), dataSpec);
		} else if (vizType.equals("GAUGE")) {
			if (!(vizSettings instanceof GaugeVisualizationSettings)) { return null; }
			GaugeVisualizationSettings gaugeSettings = (GaugeVisualizationSettings)vizSettings;
			boolean isLabelRequired = true;
			boolean needsTarget = false;
			String valueColumnName = gaugeSettings.getValueColumnName();
			String targetColumnName = gaugeSettings.getTargetColumnName();
			// A bullet graph also looks up a target. Single value and circular gauges can do
			// without a label. Every other view type needs a label and has no target.
			if (gaugeSettings.getViewType() == DashboardGaugeViewType.BULLET_GRAPH) { needsTarget = true; }
			else if (gaugeSettings.getViewType() == DashboardGaugeViewType.SINGLE_VALUE ||
					gaugeSettings.getViewType() == DashboardGaugeViewType.CIRCULAR) {
				isLabelRequired = false;
			}
			XmlaDimensionElement labelElement = null;
			// Even where the label is optional, a gauge with no row elements yields null.
			if (dataSpec.getRows().size() == 0) { return null; }
			labelElement = dataSpec.getRows().get(0);
			if (isLabelRequired && labelElement == null) { return null; }
			// If the configured value caption is unset or not found, the first visible measure is
			// used instead.
			XmlaMeasure valueMeasure = (valueColumnName == null ? null : getMeasure(dataSpec.getMeasures(), valueColumnName));
			if (valueMeasure == null) {
				valueMeasure = (dataSpec.getMeasures().size() == 0 ? null : getFirstVisibleMeasure(dataSpec.getMeasures()));
				if (valueMeasure == null) { return null; }
			}
			XmlaMeasure targetMeasure = null;
			if (needsTarget) {
				// A target caption that is not found is not an error: the target is simply left
				// off the spec.
				targetMeasure = (targetColumnName == null ? null : getMeasure(dataSpec.getMeasures(), targetColumnName));
			}
			if (gaugeSettings.getViewType() == DashboardGaugeViewType.SINGLE_VALUE ||
					gaugeSettings.getViewType() == DashboardGaugeViewType.CIRCULAR) {
				SingleGaugeVisualizationDataSpec vizSpec = new SingleGaugeVisualizationDataSpec();
				vizSpec.setValue(singleMeasureList(
						new MeasureColumnSpec(VisualizationDataSpec.singleValueSection, valueMeasure)));
				if (labelElement != null) {
					vizSpec.setLabel(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelElement));
				}
				return vizSpec;
			} else {
				// This branch covers the bullet graph and any other non-single view type. For
				// these, isLabelRequired stayed true, so labelElement is non-null here.
				LinearGaugeVisualizationDataSpec vizSpec = new LinearGaugeVisualizationDataSpec();
				vizSpec.setValue(singleMeasureList(
						new MeasureColumnSpec(VisualizationDataSpec.singleValueSection, valueMeasure)));
				vizSpec.getLabels().add(new DimensionColumnSpec(
						VisualizationDataSpec.labelSection, labelElement));
				if (targetMeasure != null) {
					vizSpec.setTarget(singleMeasureList(
						new MeasureColumnSpec(VisualizationDataSpec.singleValueSection, targetMeasure)));
				}
				return vizSpec;
			}
		} else if (vizType.equals("MAP")) {
		    // These types have no XMLA data spec and return null, the same as an unknown type.
		    return null;
		} else if (vizType.equals("HEAT_MAP")) {
		    return null;
		} else if (vizType.equals("IMAGE")) {
        	return null;
		} else if (vizType.equals("TREE_MAP")) {
			if (dataSpec.getRows().size() == 0) { return null; }
			XmlaDimensionElement labelElement = dataSpec.getRows().get(0);
			if (labelElement == null) { return null; }
			XmlaMeasure measure = null;
			if (vizSettings instanceof TreeMapVisualizationSettings) {
				TreeMapVisualizationSettings tmSettings = (TreeMapVisualizationSettings)vizSettings;
				String valueColumnName = tmSettings.getValueColumnName();
				measure = valueColumnName == null ? null : getMeasure(dataSpec.getMeasures(), valueColumnName);
			}
			// Same fallback as the gauge: the configured caption first, then the first visible
			// measure.
			if (measure == null) { measure = getFirstVisibleMeasure(dataSpec.getMeasures()); }
			if (measure == null) { return null; }
			TreeMapVisualizationDataSpec vizSpec = new TreeMapVisualizationDataSpec();
			vizSpec.getLabels().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelElement));
			vizSpec.setValue(singleMeasureList(
					new MeasureColumnSpec(VisualizationDataSpec.valuesSection, measure)));
			// The first column element, when present, becomes a second label in the category
			// section after the row label.
			if (dataSpec.getColumns().size() > 0) {
				XmlaDimensionElement detailElement = dataSpec.getColumns().get(0);
				vizSpec.getLabels().add(new DimensionColumnSpec(VisualizationDataSpec.categorySection, detailElement));
			}
			return vizSpec;
		} else {
			return null;
		}
	}
	private static LabelsVisualizationDataSpec getXmlaChartVisualizationSpec(
			ChartVisualizationSettings chartSettings, XmlaDataSpec dataSpec) {
		// Every chart kind needs at least one row element. The first one becomes the label.
		if (dataSpec.getRows().size() == 0) { return null; }
		XmlaDimensionElement labelElement = dataSpec.getRows().get(0);
		if (chartSettings.getChartType() == DashboardChartType.CANDLESTICK
				|| chartSettings.getChartType() == DashboardChartType.OHLC) {
			return getXmlaFinancialChartSpec(chartSettings, dataSpec, labelElement);
		} else if (chartSettings.getChartType() == DashboardChartType.COMPOSITE) {
			return getXmlaCompositeChartSpec(chartSettings, dataSpec, labelElement);
		} else {
			return getXmlaCategoryChartSpec(chartSettings, dataSpec, labelElement);
		}
	}
	private static LabelsVisualizationDataSpec getXmlaCategoryChartSpec(
			ChartVisualizationSettings chartSettings, XmlaDataSpec dataSpec, XmlaDimensionElement labelElement) {
		ArrayList<XmlaMeasure> measures = new ArrayList<XmlaMeasure>();
		// Hidden measures are always kept, and they come first. Visible measures come from the
		// selected series, or from all visible measures when the chart shows all series or no
		// selected series resolved. For example, with [A hidden, B, C] and series [C], the result
		// is [A, C].
		addAllHiddenMeasures(measures, dataSpec.getMeasures());
		if (!chartSettings.getAllSeries()) {
			addMeasuresFromSeries(measures, dataSpec.getMeasures(), chartSettings.getSeries(), false);
		}
		if (getVisibleMeasureCount(measures) == 0) { addAllVisibleMeasures(measures, dataSpec.getMeasures()); }
		// This is only reached when there are no measures at all. A spec made only of hidden
		// measures is still returned.
		if (measures.size() == 0) { return null; }
		CategoryVisualizationDataSpec vizSpec = new CategoryVisualizationDataSpec();
		vizSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelElement));
		addMeasuresFromXmlaMeasures(vizSpec.getValues(), measures, VisualizationDataSpec.valuesSection);
		if (dataSpec.getColumns().size() > 0) {
			XmlaDimensionElement columnElement = dataSpec.getColumns().get(0);
			vizSpec.setCategory(new DimensionColumnSpec(VisualizationDataSpec.categorySection, columnElement));
		}
		return vizSpec;
	}
	private static LabelsVisualizationDataSpec getXmlaCompositeChartSpec(
			ChartVisualizationSettings chartSettings, XmlaDataSpec dataSpec, XmlaDimensionElement labelElement) {
		ArrayList<XmlaMeasure> leftMeasures = new ArrayList<XmlaMeasure>();
		ArrayList<XmlaMeasure> rightMeasures = new ArrayList<XmlaMeasure>();
		// Hidden measures count here. Both axes need at least one resolved measure, or no spec is
		// built.
		addMeasuresFromSeries(leftMeasures, dataSpec.getMeasures(), chartSettings.getLeftAxisFields(), true);
		addMeasuresFromSeries(rightMeasures, dataSpec.getMeasures(), chartSettings.getRightAxisFields(), true);
		if (leftMeasures.size() == 0 || rightMeasures.size() == 0) { return null; }
		CompositeChartVisualizationDataSpec vizSpec = new CompositeChartVisualizationDataSpec();
		vizSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelElement));
		addMeasuresFromXmlaMeasures(vizSpec.getChart1(), leftMeasures, VisualizationDataSpec.chart1Section);
		addMeasuresFromXmlaMeasures(vizSpec.getChart2(), rightMeasures, VisualizationDataSpec.chart2Section);
		return vizSpec;
	}
	private static void addMeasuresFromXmlaMeasures(ArrayList<MeasureColumnSpec> target,
			ArrayList<XmlaMeasure> measures, String section) {
		int measureCount = measures.size();
		for (int i = 0; i < measureCount; i++) {
			target.add(new MeasureColumnSpec(section, measures.get(i)));
		}
	}
	/**
	 * A null series list counts as empty. Names that don't resolve are skipped, and series order
	 * and duplicates are kept.
	 */
	private static void addMeasuresFromSeries(ArrayList<XmlaMeasure> target,
			ArrayList<XmlaMeasure> measures, ArrayList<String> series, boolean includeHidden) {
		int seriesCount = series == null ? 0 : series.size();
		for (int i = 0; i < seriesCount; i++) {
			String fieldName = series.get(i);
			XmlaMeasure measure = getMeasure(measures, fieldName);
			if (measure != null && (includeHidden || !measure.getIsHidden())) { target.add(measure); }
		}
	}
	private static LabelsVisualizationDataSpec getXmlaFinancialChartSpec(
			ChartVisualizationSettings chartSettings, XmlaDataSpec dataSpec, XmlaDimensionElement labelElement) {
		ArrayList<XmlaMeasure> measures = new ArrayList<XmlaMeasure>();
		FinancialSettings financialSettings = chartSettings.getFinancial();
		if (financialSettings != null) {
			XmlaMeasure openMeasure = (financialSettings.getFinancialOpenField() == null ? null : getMeasure(
					dataSpec.getMeasures(), financialSettings.getFinancialOpenField()));
			XmlaMeasure highMeasure = (financialSettings.getFinancialHighField() == null ? null : getMeasure(
					dataSpec.getMeasures(), financialSettings.getFinancialHighField()));
			XmlaMeasure lowMeasure = (financialSettings.getFinancialLowField() == null ? null : getMeasure(
					dataSpec.getMeasures(), financialSettings.getFinancialLowField()));
			XmlaMeasure closeMeasure = (financialSettings.getFinancialCloseField() == null ? null : getMeasure(
					dataSpec.getMeasures(), financialSettings.getFinancialCloseField()));
			// The configured fields are used only when all four resolve. They are added in open,
			// high, low, close order, because the spec reads them back by index.
			if (openMeasure != null && highMeasure !=  null && lowMeasure != null && closeMeasure != null) {
				measures.add(openMeasure);
				measures.add(highMeasure);
				measures.add(lowMeasure);
				measures.add(closeMeasure);
			}
		}
		// If all four configured measures are hidden, the visible measures are appended after
		// them, so indices 0 to 3 still hold the configured ones. Otherwise the visible measures
		// are assigned by position: with [M1..M5], open is M1 and close is M4, and M5 is ignored.
		if (getVisibleMeasureCount(measures) == 0) { addAllVisibleMeasures(measures, dataSpec.getMeasures()); }
		if (measures.size() < 4) { return null; }
		FinancialVisualizationDataSpec financialSpec = new FinancialVisualizationDataSpec();
		financialSpec.getRows().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelElement));
		financialSpec.setOpen(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.openSection, measures.get(0))));
		financialSpec.setHigh(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.highSection, measures.get(1))));
		financialSpec.setLow(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.lowSection, measures.get(2))));
		financialSpec.setClose(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.closeSection, measures.get(3))));
		return financialSpec;
	}

	private static void addAllVisibleMeasures(ArrayList<XmlaMeasure> target, ArrayList<XmlaMeasure> source) {
		int sourceMeasureCount = source.size();
		for (int i = 0; i < sourceMeasureCount; i++) {
			XmlaMeasure measure = source.get(i);
			if (!measure.getIsHidden()) { target.add(measure); }
		}
	}
	private static void addAllHiddenMeasures(ArrayList<XmlaMeasure> target, ArrayList<XmlaMeasure> source) {
		int sourceMeasureCount = source.size();
		for (int i = 0; i < sourceMeasureCount; i++) {
			XmlaMeasure measure = source.get(i);
			if (measure.getIsHidden()) { target.add(measure); }
		}
	}
	private static int getVisibleMeasureCount(ArrayList<XmlaMeasure> measures) {
		int measureCount = measures.size();
		int count = 0;
		for (int i = 0; i < measureCount; i++) {
			XmlaMeasure measure = measures.get(i);
			if (!measure.getIsHidden()) { count++; }
		}
		return count;
	}

	/**
	 * Exact caption match, and the first match wins. Each measure's caption must be non-null.
	 */
	private static XmlaMeasure getMeasure(ArrayList<XmlaMeasure> measures, String caption) {
		int measureCount = measures.size();
		for (int m = 0; m < measureCount; m++) {
			XmlaMeasure measure = measures.get(m);
			if (measure.getCaption().equals(caption)) return measure;
		}
		return null;
	}
	private static XmlaMeasure getFirstVisibleMeasure(ArrayList<XmlaMeasure> measures) {
    	int measureCount = measures.size();
    	for (int m = 0; m < measureCount; m++) {
    		XmlaMeasure measure = measures.get(m);
    		if (!measure.getIsHidden()) return measure;
    	}
    	return null;
    }
	/**
	 * Returns the first visible non-numeric field. Failing that, it returns the first field even
	 * if it is hidden or numeric, and null only when the list is empty.
	 */
	private static Field getFirstNonNumericColumn(ArrayList<Field> fields) {
		Field labelField = null;
		int fieldCount = fields.size();
		for (int i = 0; i < fieldCount; i++) {
			Field field = fields.get(i);
			if (!field.getIsHidden() && field.getFieldType() != DashboardDataType.NUMBER) {
				labelField = field;
				break;
			}
		}
		if (labelField == null) {
			labelField = fieldCount == 0 ? null : fields.get(0);
		}
		return labelField;
	}
	/**
	 * Prefers the first visible numeric field not named skipField. If only skipField-named fields
	 * qualify, the last of those is returned. Returns null when no visible numeric field exists.
	 */
	private static Field getFirstNumericColumn(ArrayList<Field> fields, String skipField) {
		Field numField = null;
		Field candidateField = null;
		int fieldCount = fields.size();
		for (int i = 0; i < fieldCount; i++) {
			Field field = fields.get(i);
			if (!field.getIsHidden() && field.getFieldType() == DashboardDataType.NUMBER) {
				candidateField = field;
				if (!field.getFieldName().equals(skipField)) { numField = field; break; }
			}
		}
		return numField == null ? candidateField : numField;
	}
	/**
	 * Exact name match, and the first match wins. Each dimension field's name must be non-null.
	 */
	public static SummarizationDimensionField getDimensionField(ArrayList<SummarizationDimensionField> dimFields,
			String fieldName) {
		int dimCount = dimFields.size();
		for (int i = 0; i < dimCount; i++) {
			SummarizationDimensionField dimField = dimFields.get(i);
			if (dimField.getFieldName().equals(fieldName)) { return dimField; }
		}
		return null;
	}
	// Matches a value field whose name ends the given name after a space, or whose label equals it.
	private static SummarizationValueField getValueField(ArrayList<SummarizationValueField> valueFields,
			ArrayList<Field> fields, String fieldName) {
		// The first match in list order wins. For example, "Sum of Sales" matches a value field
		// named "Sales", so an earlier field named "Sales" shadows a later "of Sales".
		int valueCount = valueFields.size();
		for (int i = 0; i < valueCount; i++) {
			SummarizationValueField valueField = valueFields.get(i);
			if (NativeStringUtility.endsWith(fieldName, " " + valueField.getFieldName()) ||
					fieldName.equals(valueField.getFieldLabel())) { return valueField; }
		}
		return null;
	}
}

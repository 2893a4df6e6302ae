package com.lorvotor.reportplus.datalayer;
import com.lorvotor.reportplus.dashboardmodel.AssetVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.AssetVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.BaseColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.ChartVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardGaugeViewType;
import com.lorvotor.reportplus.dashboardmodel.DashboardMapLocationType;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.DimensionColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.GaugeVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.LinearGaugeVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.MapVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.MeasureColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.QuickFilter;
import com.lorvotor.reportplus.dashboardmodel.ScatterMapVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SingleGaugeVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TreeMapVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TreeMapVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.VisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.VisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;

import java.util.ArrayList;

public class DashboardModelUtils {

    /**
     * The caller must pass a column whose summarization field is a SummarizationDateField, or the
     * cast throws ClassCastException. The column is copied first and the copy gets a new
     * summarization field at agg, so the source column is not modified.
     */
    private static DimensionColumnSpec getDateDimensionColumnCopy(DimensionColumnSpec dateDimensionColumn, DashboardDateAggregationType agg) {
        SummarizationDateField dateSf = (SummarizationDateField) dateDimensionColumn.getSummarizationField();

        DimensionColumnSpec newDim = new DimensionColumnSpec(dateDimensionColumn);
        newDim.setSummarizationField(getDateSummarizationRowCopy(dateSf, agg));

        return newDim;
    }

    /**
     * Steps YEAR to MONTH to DAY to HOUR to MINUTE, skipping SEMESTER, QUARTER and WEEK. For a
     * DATE type DAY maps to itself, because it has no time part. MINUTE and the skipped levels map
     * to themselves.
     */
    public static DashboardDateAggregationType getNextMigrationDateAggregation(DashboardDataType type, DashboardDateAggregationType agg) {
        switch (agg) {
            case YEAR:
                return DashboardDateAggregationType.MONTH;
            case MONTH:
                return DashboardDateAggregationType.DAY;
            case DAY:
                return type == DashboardDataType.DATE ? agg : DashboardDateAggregationType.HOUR;
            case HOUR:
                return DashboardDateAggregationType.MINUTE;
            default:
                return agg;
        }
    }

    private static void fixScatterMapVisualizationDataSpec(VisualizationDataSpec spec) {
        if (!(spec instanceof ScatterMapVisualizationDataSpec)) {
            return;
        }

        ScatterMapVisualizationDataSpec scatterSpec = (ScatterMapVisualizationDataSpec) spec;

        // if the color measure has no tabular field, clear it
        if (scatterSpec.getMapColor() != null && scatterSpec.getMapColor().size() > 0) {
            // Only the first color measure is examined, and it is assumed to be a
            // MeasureColumnSpec.
            MeasureColumnSpec mc = (MeasureColumnSpec) scatterSpec.getMapColor().get(0);

            if (mc.getTabularField() == null) {
                scatterSpec.setMapColor(new ArrayList<>());
            }
        }
    }

    /**
     * Rebinds every column of the visualization to the matching active field of a tabular data
     * spec. Non-tabular data specs and a null vizSpec are ignored. Measure and dimension columns
     * with no summarization field or field name keep their current tabular field.
     */
    public static void setTabularFields(VisualizationDataSpec vizSpec, DataSpec dataSpec) {
        if (!(dataSpec instanceof TabularDataSpec) || vizSpec == null) {
            return;
        }

        TabularDataSpec tabularSpec = (TabularDataSpec) dataSpec;
        ArrayList<Field> fields = getActiveFields(tabularSpec);
        ArrayList columns = vizSpec.getAllColumns();
        int columnCount = columns.size();

        for (int c = 0; c < columnCount; c++) {
            BaseColumnSpec col = (BaseColumnSpec) columns.get(c);

            if (col instanceof TabularColumnSpec) {
                TabularColumnSpec tCol = (TabularColumnSpec)col;
                String fieldName = tCol.getFieldName();
                tCol.setTabularField(getField(fields, fieldName));
            } else if (col instanceof MeasureColumnSpec) {
                MeasureColumnSpec mCol = (MeasureColumnSpec)col;
                if (mCol.getSummarizationField() != null && mCol.getSummarizationField().getFieldName() != null) {
                    mCol.setTabularField(getField(fields, mCol.getSummarizationField().getFieldName()));
                }
            } else if (col instanceof DimensionColumnSpec) {
                DimensionColumnSpec dCol = (DimensionColumnSpec)col;
                if (dCol.getSummarizationField() != null && dCol.getSummarizationField().getFieldName() != null) {
                    dCol.setTabularField(getField(fields, dCol.getSummarizationField().getFieldName()));
                }
            }
        }
    }

    /**
     * A null summarization counts as not summarized. Any non-empty rows, columns or values list
     * makes it summarized.
     */
    public static boolean isSummarized(SummarizationSpec summarization) {
        if (summarization == null) {
            return false;
        }

        return !isEmptySummarizationFieldsArray(summarization.getRows()) ||
                !isEmptySummarizationFieldsArray(summarization.getColumns()) ||
                !isEmptySummarizationValuesArray(summarization.getValues());
    }

    public static boolean isEmptySummarizationFieldsArray(ArrayList<SummarizationDimensionField> list) {
        return list == null || list.size() == 0;
    }

    public static boolean isEmptySummarizationValuesArray(ArrayList<SummarizationValueField> list) {
        return list == null || list.size() == 0;
    }

    public static FormattingSpec getDefaultFormattingSpec(DashboardDataType type) {
        return FormattingDefaultSettings.appInstance().getDefaultFormattingSpec(type);
    }

    public static String getDefaultDateFormatForType(DashboardDataType type) {
        return FormattingDefaultSettings.appInstance().getDefaultDateFormat(type);
    }

    public static ArrayList getFieldFilters(DataSpec dataSpec, boolean nullFilters) {
        ArrayList result = new ArrayList();

        if (dataSpec instanceof TabularDataSpec) {
            TabularDataSpec tabularSpec = (TabularDataSpec) dataSpec;

            // A transposed spec is filtered on its transposed fields, not the original ones.
            ArrayList<Field> fields = tabularSpec.getIsTransposed() ? tabularSpec.getTransposedFields() : tabularSpec.getFields();
            ArrayList<QuickFilter> quickFilters = tabularSpec.getQuickFilters();
            int fieldCount = fields.size();
            int qfCount = quickFilters == null ? 0 : quickFilters.size();

            for (int f=0; f<fieldCount; f++) {
                Field field = fields.get(f);

                // && binds tighter than ||, so a field is kept when it has any filter object (only
                // if nullFilters is set) or when FilterUtility reports it as filtered. Every other
                // field is skipped.
                if (!(nullFilters && field.getFilter() != null || FilterUtility.fieldIsFiltered(field))) {
                    continue;
                }

                boolean isQuickFilter = false;

                // Fields that carry a quick filter are left out of the result. Matching is by
                // exact field name, and a quick filter with a null name never matches.
                for (int qf=0; qf<qfCount; qf++) {
                    QuickFilter quickFilter = quickFilters.get(qf);

                    if (quickFilter.getFieldName() != null && quickFilter.getFieldName().equals(field.getFieldName())) {
                        isQuickFilter = true;
                        break;
                    }
                }

                if (!isQuickFilter) {
                    result.add(new TabularColumnSpec(VisualizationDataSpec.filtersSection, field));
                }
            }
        }
        else if (dataSpec instanceof XmlaDataSpec) {
            XmlaDataSpec xmlaSpec = (XmlaDataSpec) dataSpec;

            // Lists data filters whose unique name is not already in the spec's filters.
            addXmlaElements(result, xmlaSpec.getDataFilters(), xmlaSpec.getFilters());
        }

        return result;
    }

    /**
     * Only the first label decides the result. An empty label list is not date based.
     */
    public static boolean isDateBasedTreeMap(TreeMapVisualizationDataSpec treeMap) {
        ArrayList<DimensionColumnSpec> labels = treeMap.getLabels();
        if (labels.size() == 0) {
            return false;
        }

        DimensionColumnSpec col = labels.get(0);
        SummarizationDimensionField sf = col.getSummarizationField();
        return sf != null && sf instanceof SummarizationDateField;
    }

    /**
     * Ranks the levels from coarsest to finest: YEAR 0, SEMESTER 1, QUARTER 2, MONTH 3, WEEK 4,
     * DAY 5, HOUR 6, MINUTE 7. Any other value ranks as Integer.MAX_VALUE, deeper than all known
     * levels.
     */
    private static int getDateLevelDepth(DashboardDateAggregationType aggregationType) {
        switch (aggregationType) {
            case YEAR:
                return 0;
            case MONTH:
                return 3;
            case DAY:
                return 5;
            case HOUR:
                return 6;
            case SEMESTER:
                return 1;
            case QUARTER:
                return 2;
            case WEEK:
                return 4;
            case MINUTE:
                return 7;
            default:
                return Integer.MAX_VALUE;
        }
    }

    /**
     * True only if agg1 is strictly finer than agg2. Two unranked values are equal at MAX_VALUE,
     * so this returns false for them.
     */
    public static boolean isDateLevelDepthGreater(DashboardDateAggregationType agg1, DashboardDateAggregationType agg2) {
        return getDateLevelDepth(agg1) > getDateLevelDepth(agg2);
    }

    /**
     * Finer-level drill path. YEAR and SEMESTER both go to QUARTER, then MONTH. WEEK is inserted
     * after MONTH only when the field settings enable it. DATE stops at DAY, and MINUTE maps to
     * itself.
     */
    public static DashboardDateAggregationType getNextDateAggregation(DashboardDataType type, DashboardDateAggregationType agg, DateTimeFieldSettings fieldSettings) {
        switch (agg) {
            case YEAR:
                return DashboardDateAggregationType.QUARTER;
            case MONTH:
                return fieldSettings != null && fieldSettings.getWeekLevelEnabled() ? DashboardDateAggregationType.WEEK : DashboardDateAggregationType.DAY;
            case DAY:
                return type == DashboardDataType.DATE ? agg : DashboardDateAggregationType.HOUR;
            case HOUR:
                return DashboardDateAggregationType.MINUTE;
            case SEMESTER:
                return DashboardDateAggregationType.QUARTER;
            case QUARTER:
                return DashboardDateAggregationType.MONTH;
            case WEEK:
                return DashboardDateAggregationType.DAY;
            default:
                return agg;
        }
    }

    /**
     * Reverse of the drill path, except that QUARTER and SEMESTER both return to YEAR. The first
     * level of the type maps to itself, so for TIME, HOUR stays HOUR rather than going to DAY.
     */
    public static DashboardDateAggregationType getPreviousDateAggregation(DashboardDataType type, DashboardDateAggregationType agg, DateTimeFieldSettings fieldSettings) {
        if (DashboardModelUtils.getFirstDateAggregation(type) == agg) {
            return agg;
        }

        switch (agg) {
            case MONTH:
                return DashboardDateAggregationType.QUARTER;
            case DAY:
                return fieldSettings != null && fieldSettings.getWeekLevelEnabled() ? DashboardDateAggregationType.WEEK : DashboardDateAggregationType.MONTH;
            case HOUR:
                return DashboardDateAggregationType.DAY;
            case QUARTER:
            case SEMESTER:
                return DashboardDateAggregationType.YEAR;
            case WEEK:
                return DashboardDateAggregationType.MONTH;
            case MINUTE:
                return DashboardDateAggregationType.HOUR;
            default:
                return agg;
        }
    }

    /**
     * Every type other than DATE, TIME included, ends at MINUTE.
     */
    public static boolean isLastDateAggregation(DashboardDataType type, DashboardDateAggregationType agg) {
        if (type == DashboardDataType.DATE) {
            return agg == DashboardDateAggregationType.DAY;
        } else {
            return agg == DashboardDateAggregationType.MINUTE;
        }
    }

    /**
     * TIME values have no date part, so they start at HOUR. Every other type starts at YEAR.
     */
    public static DashboardDateAggregationType getFirstDateAggregation(DashboardDataType type) {
        return type == DashboardDataType.TIME ? DashboardDateAggregationType.HOUR : DashboardDateAggregationType.YEAR;
    }

    public static DashboardDateAggregationType getLastDateAggregation(DashboardDataType type) {
        return type == DashboardDataType.DATE ? DashboardDateAggregationType.DAY : DashboardDateAggregationType.MINUTE;
    }

    /**
     * When an XMLA element is present it alone decides, and the summarization field is not
     * consulted.
     */
    public static boolean isDrilledDown(DimensionColumnSpec colSpec) {
        if (colSpec.getXmlaElement() != null) {
            XmlaDimensionElement xe = colSpec.getXmlaElement();
            return xe.getDrillDownMembers() != null && xe.getDrillDownMembers().size() > 0;
        } else if (colSpec.getSummarizationField() != null) {
            SummarizationDimensionField sf = colSpec.getSummarizationField();
            return sf.getDrillDownElements() != null && sf.getDrillDownElements().size() > 0;
        }

        return false;
    }

    /**
     * A null elements list adds nothing. Each added element becomes a filters-section dimension
     * column, appended to result in source order.
     */
    private static void addXmlaElements(ArrayList result, ArrayList<XmlaDimensionElement> elements, ArrayList<XmlaDimensionElement> exceptElements) {
        int elementCount = elements == null ? 0 : elements.size();

        for (int e=0; e<elementCount; e++) {
            XmlaDimensionElement xe = elements.get(e);

            if (getXmlaElement(exceptElements, xe.getUniqueName()) == null) {
                result.add(new DimensionColumnSpec(VisualizationDataSpec.filtersSection, xe));
            }
        }
    }

    /**
     * Builds a default data spec from the given fields and settings. It returns null when the type
     * is unknown or HEAT_MAP, when the settings class does not match the type, or when a required
     * column cannot be resolved.
     */
    private static VisualizationDataSpec getVisualizationDataSpec(ArrayList<Field> fields, String vizType, VisualizationSettings vizSettings) {
        if (vizType.equals("CHART")) {
            if (!(vizSettings instanceof ChartVisualizationSettings)) {
                return null;
            }

            ChartVisualizationSettings chartSettings = (ChartVisualizationSettings) vizSettings;
            String labelColumnName = chartSettings.getLabelField();
            Field labelColumn = labelColumnName == null ? null : getField(fields, labelColumnName);

            // A chart needs a label. If none is named or found, it falls back to the first
            // non-numeric field.
            if (labelColumn == null) {
                labelColumn = getFirstNonNumericColumn(fields);

                if (labelColumn == null) {
                    return null;
                }
            }

            return createChartVisualizationSpec(fields, chartSettings, labelColumn);
        } else if (vizType.equals("GAUGE")) {
            if (!(vizSettings instanceof GaugeVisualizationSettings)) {
                return null;
            }

            GaugeVisualizationSettings gaugeSettings = (GaugeVisualizationSettings)vizSettings;
            boolean isLabelRequired = true;
            boolean needsTarget = false;
            String labelColumnName = gaugeSettings.getLabelColumnName();
            String valueColumnName = gaugeSettings.getValueColumnName();
            String targetColumnName = gaugeSettings.getTargetColumnName();

            // The view type decides which columns are required: BULLET_GRAPH also needs a target,
            // while SINGLE_VALUE and CIRCULAR may have no label.
            if (gaugeSettings.getViewType() == DashboardGaugeViewType.BULLET_GRAPH) {
                needsTarget = true;
            } else if (gaugeSettings.getViewType() == DashboardGaugeViewType.SINGLE_VALUE || gaugeSettings.getViewType() == DashboardGaugeViewType.CIRCULAR) {
                isLabelRequired = false;
            }

            Field labelColumn = labelColumnName == null ? null : getField(fields, labelColumnName);

            if (labelColumn == null) {
                labelColumn = getFirstNonNumericColumn(fields);
            }

            if (isLabelRequired && labelColumn == null) {
                return null;
            }

            Field valueColumn = valueColumnName == null ? null : getField(fields, valueColumnName);

            if (valueColumn == null) {
                // The label field's name is passed so the chosen value column can differ from the
                // label column.
                valueColumn = getFirstNumericColumn(fields, labelColumn == null ? null : labelColumn.getFieldName());

                if (valueColumn == null) {
                    return null;
                }
            }

            Field targetColumn = null;

            // A bullet graph needs a target column that is named and found. Unlike label and
            // value, the target has no fallback, so a missing target yields no spec.
            if (needsTarget) {
                targetColumn = targetColumnName == null ? null : getField(fields, targetColumnName);

                if (targetColumn == null) {
                    return null;
                }
            }

            if (gaugeSettings.getViewType() == DashboardGaugeViewType.SINGLE_VALUE || gaugeSettings.getViewType() == DashboardGaugeViewType.CIRCULAR) {
                SingleGaugeVisualizationDataSpec vizSpec = new SingleGaugeVisualizationDataSpec();
                vizSpec.setValue(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.singleValueSection, valueColumn, createSummarizationValueField(valueColumn))));

                if (labelColumn != null) {
                    vizSpec.setLabel(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelColumn, createSummarizationField(labelColumn)));
                }
                return vizSpec;
            } else {
                LinearGaugeVisualizationDataSpec vizSpec = new LinearGaugeVisualizationDataSpec();
                vizSpec.setValue(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.singleValueSection, valueColumn, createSummarizationValueField(valueColumn))));
                vizSpec.getLabels().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelColumn, createSummarizationField(labelColumn)));

                if (targetColumn != null) {
                    vizSpec.setTarget(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.singleValueSection, targetColumn, createSummarizationValueField(targetColumn))));
                }

                return vizSpec;
            }
        } else if (vizType.equals("MAP")) {
            if (!(vizSettings instanceof MapVisualizationSettings)) {
                return null;
            }

            MapVisualizationSettings mapSettings = (MapVisualizationSettings)vizSettings;

            // A single combined latitude/longitude field is not supported here.
            if (mapSettings.getLocationType() == DashboardMapLocationType.LATITUDE_LONGITUDE_SINGLE_FIELD) {
                return null;
            }

            ScatterMapVisualizationDataSpec vizSpec = new ScatterMapVisualizationDataSpec();
            String labelColumnName = mapSettings.getDisplayColumnName();
            String valueColumnName = mapSettings.getDisplayValueColumnName();
            boolean isGeocoding = mapSettings.getLocationType() == DashboardMapLocationType.GEOCODING;
            String locationColumnName = isGeocoding ? mapSettings.getGeolocationColumnName() : null;
            String latColumnName = isGeocoding ? null : mapSettings.getLatitudeColumnName();
            String lngColumnName = isGeocoding ? null : mapSettings.getLongitudeColumnName();

            Field labelColumn = labelColumnName == null ? null : getField(fields, labelColumnName);
            Field valueColumn = valueColumnName == null ? null : getField(fields, valueColumnName);
            Field locationColumn = locationColumnName == null ? null : getField(fields, locationColumnName);
            Field latColumn = latColumnName == null ? null : getField(fields, latColumnName);
            Field lngColumn = lngColumnName == null ? null : getField(fields, lngColumnName);

            // && binds tighter than ||, so this rejects two cases. A geocoding map with no
            // location field, or a latitude/longitude map missing either coordinate. Only
            // explicitly named columns count here; there is no fallback.
            if (isGeocoding && locationColumn == null || !isGeocoding && (latColumn == null || lngColumn == null)) {
                return null;
            }

            if (locationColumn != null) {
                vizSpec.setLocation(new DimensionColumnSpec(VisualizationDataSpec.locationSection, locationColumn, createSummarizationField(locationColumn)));
            } else {
                // Without geocoding, the latitude goes in the location slot and the longitude in
                // its own slot, both in the location section.
                vizSpec.setLocation(new DimensionColumnSpec(VisualizationDataSpec.locationSection, latColumn, createSummarizationField(latColumn)));
                vizSpec.setLongitude(new DimensionColumnSpec(VisualizationDataSpec.locationSection, lngColumn, createSummarizationField(lngColumn)));
                vizSpec.setIsSingleLocationField(false);
            }

            if (labelColumn != null) {
                vizSpec.setLabel(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelColumn, createSummarizationField(labelColumn)));
            }

            if (valueColumn != null) {
                vizSpec.setMapColor(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.valuesSection, valueColumn, createSummarizationValueField(valueColumn))));
            }

            return vizSpec;
        } else if (vizType.equals("HEAT_MAP")) {
            return null;
        } else if (vizType.equals("IMAGE")) {
            // An image spec is always returned, even with no URL column. A named URL column takes
            // precedence over the one getUrlColumn picks.
            Field urlField = null;

            if (vizSettings instanceof AssetVisualizationSettings) {
                String urlFieldName = ((AssetVisualizationSettings)vizSettings).getUrlColumn();

                if (urlFieldName != null) {
                    urlField = getField(fields, urlFieldName);
                }
            }

            if (urlField == null) {
                urlField = getUrlColumn(fields);
            }

            AssetVisualizationDataSpec vizSpec = new AssetVisualizationDataSpec();

            if (urlField != null) {
                vizSpec.setUrlColumn(new TabularColumnSpec(VisualizationDataSpec.columnsSection, urlField));
            }

            return vizSpec;
        } else if (vizType.equals("TREE_MAP")) {
            Field labelColumn = null;
            Field valueColumn = null;

            // Tree map settings are optional. Missing names fall back to the first non-numeric
            // label and a numeric value distinct from it, and both must resolve.
            if (vizSettings instanceof TreeMapVisualizationSettings) {
                TreeMapVisualizationSettings tmSettings = (TreeMapVisualizationSettings)vizSettings;
                String labelColumnName = tmSettings.getLabelColumnName();
                String valueColumnName = tmSettings.getValueColumnName();

                labelColumn = labelColumnName == null ? null : getField(fields, labelColumnName);
                valueColumn = valueColumnName == null ? null : getField(fields, valueColumnName);
            }

            if (labelColumn == null) {
                labelColumn = getFirstNonNumericColumn(fields);
            }

            if (valueColumn == null) {
                valueColumn = getFirstNumericColumn(fields, labelColumn == null ? null : labelColumn.getFieldName());
            }

            if (valueColumn == null || labelColumn == null) {
                return null;
            }

            TreeMapVisualizationDataSpec vizSpec = new TreeMapVisualizationDataSpec();
            vizSpec.getLabels().add(new DimensionColumnSpec(VisualizationDataSpec.labelSection, labelColumn, createSummarizationField(labelColumn)));
            vizSpec.setValue(singleMeasureList(new MeasureColumnSpec(VisualizationDataSpec.valuesSection, valueColumn, createSummarizationValueField(valueColumn))));

            return vizSpec;
        }

        return null;
    }


}

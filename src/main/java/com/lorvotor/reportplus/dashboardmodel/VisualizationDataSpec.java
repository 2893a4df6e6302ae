/*
 * Abstract base for the data side of a dashboard visualization: subclasses keep columns grouped
 * into named sections, and this class holds the shared logic, built on their getAllColumns and
 * addColumn. A column belongs to a section when its location string equals one of the static
 * section names, so helpers such as isEmptySection, ensureVisibleMeasure and setAllColumnsHidden
 * filter getAllColumns by location. fromJson picks a concrete subclass from the "_type" key.
 * initializeFromOtherSpec rebuilds a spec from another spec's columns through the abstract
 * loadFromColumns. The protected addSectionColumns, addNumericColumns and addDateColumn helpers
 * add the columns they accept to a section and return the rest, so the leftover list can be passed
 * to the next helper. Several protected methods are empty hooks that subclasses can override.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.DashboardModelUtils;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class VisualizationDataSpec implements IJSONSerializable
{
    /**
     * Removes expanded items of all XMLA dimension columns.
     */
    public void removeExpandedElements()
    {
        // Only DimensionColumnSpec entries with a non-null XMLA element are touched; each gets a
        // new empty expanded-items list. removeExpandedElementsExt then runs as the subclass hook.
        ArrayList allColumns = getAllColumns();
        int count = allColumns.size();

        for (int i = 0; i < count; i++)
        {
            BaseColumnSpec col = (BaseColumnSpec)allColumns.get(i);
            if (col instanceof DimensionColumnSpec)
            {
                DimensionColumnSpec dim = (DimensionColumnSpec)col;
                if (dim.getXmlaElement() != null)
                    dim.getXmlaElement().setExpandedItems(new ArrayList<>());
            }
        }

        removeExpandedElementsExt();
    }

    /**
     * Empty hook that removeExpandedElements calls last.
     */
    protected void removeExpandedElementsExt()
    {
    }

    protected VisualizationDataSpec()
    {
    }

    protected VisualizationDataSpec(VisualizationDataSpec other)
    {
    }

    protected VisualizationDataSpec(HashMap json)
    {
    }

    @Override
    public abstract HashMap toJson();

    /**
     * Returns null when "_type" is absent, maps to null, or matches none of the names below;
     * otherwise the matching subclass's HashMap constructor reads the rest of the map. A
     * non-String "_type" value makes the cast throw ClassCastException.
     */
    public static VisualizationDataSpec fromJson(HashMap json)
    {
        String instanceType = null;
        if (json.containsKey("_type"))
            instanceType = (String)json.get("_type");
        if (instanceType == null)
            return null;
        if (instanceType.equals("AssetVisualizationDataSpecType"))
            return new AssetVisualizationDataSpec(json);
        if (instanceType.equals("BubbleVisualizationDataSpecType"))
            return new BubbleVisualizationDataSpec(json);
        if (instanceType.equals("CategoryVisualizationDataSpecType"))
            return new CategoryVisualizationDataSpec(json);
        if (instanceType.equals("ChoroplethMapVisualizationDataSpecType"))
            return new ChoroplethMapVisualizationDataSpec(json);
        if (instanceType.equals("CompositeChartVisualizationDataSpecType"))
            return new CompositeChartVisualizationDataSpec(json);
        if (instanceType.equals("FinancialVisualizationDataSpecType"))
            return new FinancialVisualizationDataSpec(json);
        if (instanceType.equals("GridVisualizationDataSpecType"))
            return new GridVisualizationDataSpec(json);
        if (instanceType.equals("IndicatorBaseVisualizationDataSpecType"))
            return new IndicatorBaseVisualizationDataSpec(json);
        if (instanceType.equals("IndicatorTargetVisualizationDataSpecType"))
            return new IndicatorTargetVisualizationDataSpec(json);
        if (instanceType.equals("IndicatorVisualizationDataSpecType"))
            return new IndicatorVisualizationDataSpec(json);
        if (instanceType.equals("LinearGaugeVisualizationDataSpecType"))
            return new LinearGaugeVisualizationDataSpec(json);
        if (instanceType.equals("PivotVisualizationDataSpecType"))
            return new PivotVisualizationDataSpec(json);
        if (instanceType.equals("ScatterMapVisualizationDataSpecType"))
            return new ScatterMapVisualizationDataSpec(json);
        if (instanceType.equals("ScatterVisualizationDataSpecType"))
            return new ScatterVisualizationDataSpec(json);
        if (instanceType.equals("SingleGaugeVisualizationDataSpecType"))
            return new SingleGaugeVisualizationDataSpec(json);
        if (instanceType.equals("SingleValueCategoryVisualizationDataSpecType"))
            return new SingleValueCategoryVisualizationDataSpec(json);
        if (instanceType.equals("SingleValueLabelsVisualizationDataSpecType"))
            return new SingleValueLabelsVisualizationDataSpec(json);
        if (instanceType.equals("SingleValueVisualizationDataSpecType"))
            return new SingleValueVisualizationDataSpec(json);
        if (instanceType.equals("SparklineVisualizationDataSpecType"))
            return new SparklineVisualizationDataSpec(json);
        if (instanceType.equals("TimeSeriesVisualizationDataSpecType"))
            return new TimeSeriesVisualizationDataSpec(json);
        if (instanceType.equals("TreeMapVisualizationDataSpecType"))
            return new TreeMapVisualizationDataSpec(json);
        return null;
    }

    public abstract boolean getIsEmpty();

    public abstract ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings);

    public abstract void addColumn(String sectionName, BaseColumnSpec column);

    public abstract int removeColumn(String sectionName, String columnName);

    public abstract void insertColumn(String sectionName, int index, BaseColumnSpec column);

    public abstract ArrayList getAllColumns();

    /**
     * Section ids that columns' locations are compared against; columnsSection and
     * gridColumnsSection hold the same value "Columns", so a location check cannot tell them
     * apart. These fields are public and not final.
     */
    public static String rowsSection = "Rows";

    public static String valuesSection = "Values";

    public static String columnsSection = "Columns";

    public static String gridColumnsSection = "Columns";

    public static String singleValueSection = "Value";

    public static String labelSection = "Label";

    public static String categorySection = "Category";

    public static String colorSection = "ScatterBubbleColor";

    public static String openSection = "FinancialOpen";

    public static String highSection = "FinancialHigh";

    public static String lowSection = "FinancialLow";

    public static String closeSection = "FinancialClose";

    public static String xAxisSection = "XAxis";

    public static String yAxisSection = "YAxis";

    public static String radiusSection = "Radius";

    public static String chart1Section = "Chart1";

    public static String chart2Section = "Chart2";

    public static String targetSection = "Target";

    public static String dateSection = "Date";

    public static String filtersSection = "Filters";

    public static String urlSection = "URL";

    public static String locationSection = "Location";

    public static String mapColorSection = "MapColor";

    public static String mapColorCategorySection = "MapColorCategory";

    public static String latLongSection = "LatLong";

    public static String latitudeSection = "Latitude";

    public static String longitudeSection = "Longitude";

    public static String fixedLinesSection = "FixedLines";

    public static String scatterMapColorLocalizationKey = "ScatterMapColor";

    /**
     * By default returns the very list getAllColumns gives; subclasses may override it.
     */
    public ArrayList getAllSectionItems()
    {
        return getAllColumns();
    }

    public void setSectionType(String sectionId, String newType)
    {
    }

    /**
     * Ensures that at least one measure is visible for measure sections (if any section measures)

     * Which means:
     * <p/>
     * 1. If exist visible measures -> nothing
     * <p/>
     * 2. If not exist visible measures and exist calc. measures -> first calc. measure become visible
     * <p/>
     * 3. If not exist visible measures and not exist calc. measures -> first section ds. measure become visible
     *
     * @param section The measure container section id.
     */
    public void ensureVisibleMeasure(String section)
    {
        // Example: hidden measures [A plain, B calculated, C calculated] in the section make only
        // B visible; hidden [A plain, D plain] make only A visible. At most one measure is
        // unhidden per call.
        ArrayList<MeasureColumnSpec> measuresInSection = getMeasuresInSection(section);

        int count = measuresInSection.size();

        // no columns for the section
        if (count == 0) return;

        // if exist a visible measure -> exit
        int visibleCount = getVisibleMeasureCount(measuresInSection);
        if (visibleCount > 0) return;

        // there is no visible measure but exist calc. measures -> first calc. measure is visible then
        for (int i = 0; i < count; i++)
        {
            MeasureColumnSpec meaColumn = measuresInSection.get(i);
            if (meaColumn.getIsCalculated())
            {
                // Returning here keeps the plain-measure fallback below from also unhiding a
                // column.
                meaColumn.setIsHidden(false);
                return;
            }
        }

        // there is no visible measure and not exist calc. measures -> first ds. measure it visible then
        measuresInSection.get(0).setIsHidden(false);
    }




    /**
     * Gets the all measure columns for the specified section.

     * @param section The measure container section.
     * @return The measures.
     */
    private ArrayList<MeasureColumnSpec> getMeasuresInSection(String section)
    {
        // Keeps getAllColumns order and matches locations exactly; getLocation is dereferenced, so
        // each measure needs a non-null location here.
        ArrayList measuresAll = getAllMeasureColumns();
        int count = measuresAll.size();

        ArrayList<MeasureColumnSpec> measuresInSection = new ArrayList<MeasureColumnSpec>();
        for (int i = 0; i < count; i++)
        {
            MeasureColumnSpec meaColumn = (MeasureColumnSpec)measuresAll.get(i);
            if (meaColumn.getLocation().equals(section))
                measuresInSection.add(meaColumn);
        }
        return measuresInSection;
    }

    /**
     * Returns all measure columns in the visualization.
     * @return The measure columns.
     */
    public ArrayList getAllMeasureColumns()
    {
        // Only MeasureColumnSpec instances pass, so NUMBER-typed tabular columns are not counted
        // as measures.
        ArrayList cols = this.getAllColumns();
        ArrayList meas = new ArrayList();
        int cnt = cols.size();
        for (int i = 0; i < cnt; i++)
        {
            Object col = cols.get(i);
            if (col instanceof MeasureColumnSpec)
                meas.add(col);
        }
        return meas;
    }

    /**
     * Default allows aggregation for every column and section; subclasses override to restrict it.
     */
    public boolean isAggregationDisabledForColumn(BaseColumnSpec column, String section)
    {
        return false;
    }

    /**
     * Only the Date section is date-only by default; isCompatibleTypeForSection relies on this, so
     * an override changes which columns addSectionColumns accepts.
     */
    protected boolean isDateOnlySection(String section)
    {
        return section.equals(dateSection);
    }

    /**
     * Only the Location section is string-only by default, which limits it to STRING1 in
     * isCompatibleTypeForSection.
     */
    protected boolean isStringOnlySection(String section)
    {
        return section.equals(locationSection);
    }

    public void setDefaultDateAggregation(BaseColumnSpec column, String section)
    {
    }

    /**
     * True when getAllColumns is null or no column's location equals section. Calling equals on
     * the argument means columns with a null location are just skipped, while a null section
     * throws.
     */
    public boolean isEmptySection(String section)
    {
        ArrayList columns = getAllColumns();
        int count = columns == null ? 0 : columns.size();
        for (int i = 0; i < count; i++)
        {
            BaseColumnSpec c = (BaseColumnSpec)columns.get(i);
            if (section.equals(c.getLocation()))
                return false;
        }

        return true;
    }

    /**
     * Removes only the first dimension whose identifier equals columnName and returns its former
     * index, or -1 when none matches. Returning right after remove means the shifted indices are
     * never visited.
     */
    protected int removeFromDimensions(ArrayList<DimensionColumnSpec> columns, String columnName)
    {
        int count = columns.size();
        for (int i = 0; i < count; i++)
        {
            DimensionColumnSpec d = columns.get(i);
            if (d.getIdentifier().equals(columnName))
            {
                columns.remove(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Also requires an equal date aggregation, so the same field placed twice with different date
     * aggregations can be removed one entry at a time.
     */
    protected int removeFromDimensions(ArrayList<DimensionColumnSpec> columns, String columnName, DashboardDateAggregationType dateAggregation)
    {
        int count = columns.size();
        for (int i = 0; i < count; i++)
        {
            DimensionColumnSpec d = columns.get(i);
            if (d.getIdentifier().equals(columnName) && d.getDateAggregation() == dateAggregation)
            {
                columns.remove(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Measure counterpart with the same first-match and -1 rules.
     */
    protected int removeFromMeasures(ArrayList<MeasureColumnSpec> columns, String columnName)
    {
        int count = columns.size();
        for (int i = 0; i < count; i++)
        {
            MeasureColumnSpec d = columns.get(i);
            if (d.getIdentifier().equals(columnName))
            {
                columns.remove(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Subclasses place the given columns into their sections; initializeFromOtherSpec passes
     * another spec's columns here.
     */
    protected abstract ArrayList loadFromColumns(ArrayList columns);

    protected ArrayList addSectionColumns(String section, ArrayList columns, String inputSection)
    {
        // maxCount -1 means no limit: addCount starts at 0 and only grows, so it never equals -1.
        return addSectionColumns(section, columns, inputSection, -1);
    }

    protected ArrayList addSectionColumns(String section, ArrayList columns, String inputSection, int maxCount)
    {
        // Example: section Date, inputSection "Rows", maxCount 1, columns [tabular DATE "Created"
        // in Rows, dimension STRING "Name" in Rows, tabular DATE "Due" in Rows]. Created is
        // converted and added; Name fails the type check; Due hits the limit; the result is [Name,
        // Due].
        ArrayList remaining = new ArrayList();
        int count = columns.size();
        int addCount = 0;
        for (int i = 0; i < count; i++)
        {
            BaseColumnSpec c = (BaseColumnSpec)columns.get(i);
            DimensionColumnSpec d;
            // The conversion runs only after the location matches, and d is assigned inside the
            // condition so the else branch can use it. Once addCount reaches maxCount, every later
            // column goes to remaining.
            if (!c.getLocation().equals(inputSection) || (d = toDimensionSpec(c)) == null || addCount == maxCount || !isCompatibleTypeForSection(section, d.getType()))
                remaining.add(c);
            else
            {
                this.addColumn(section, d);
                addCount++;
            }
        }

        return remaining;
    }

    /**
     * Date-only sections accept only types that DashboardModelUtils treats as date based,
     * string-only sections only STRING1, and every other section any type.
     */
    protected boolean isCompatibleTypeForSection(String section, DashboardDataType type)
    {
        if (isDateOnlySection(section))
            return DashboardModelUtils.isDateBasedDataType(type);

        if (isStringOnlySection(section))
            return type == DashboardDataType.STRING1;

        return true;
    }

    protected ArrayList addNumericColumns(String section, ArrayList columns)
    {
        // -1 again means no limit.
        return addNumericColumns(section, columns, -1);
    }

    protected ArrayList addNumericColumns(String section, ArrayList columns, int maxCount)
    {
        ArrayList remaining = new ArrayList();
        int count = columns.size();
        int addCount = 0;
        for (int i = 0; i < count; i++)
        {
            BaseColumnSpec c = (BaseColumnSpec)columns.get(i);
            MeasureColumnSpec m;
            // Accepts measures and NUMBER-typed tabular columns, converting the latter to a new
            // MeasureColumnSpec. Unlike addSectionColumns, the column's current location is not
            // checked.
            if (!(c instanceof MeasureColumnSpec || (c instanceof TabularColumnSpec && c.getType() == DashboardDataType.NUMBER)) || (m = toMeasureSpec(c)) == null || addCount == maxCount)
                remaining.add(c);
            else
            {
                this.addColumn(section, m);
                // Only visible measures count toward maxCount: with maxCount 1 and [hidden M1,
                // visible M2, visible M3], M1 and M2 are added and M3 is returned.
                if (!m.getIsHidden())
                    addCount++;
            }
        }
        return remaining;
    }

    /**
     * Takes only the first DATE or DATE_TIME column that converts to a dimension. TIME columns and
     * every later date column are returned, and neither the column's location nor
     * isCompatibleTypeForSection is consulted.
     */
    protected ArrayList addDateColumn(String section, ArrayList columns)
    {
        ArrayList remaining = new ArrayList();
        int count = columns.size();
        boolean added = false;
        for (int i = 0; i < count; i++)
        {
            BaseColumnSpec c = (BaseColumnSpec)columns.get(i);
            DimensionColumnSpec d;
            if ((c.getType() != DashboardDataType.DATE && c.getType() != DashboardDataType.DATE_TIME) || (d = toDimensionSpec(c)) == null || added)
                remaining.add(c);
            else
            {
                this.addColumn(section, d);
                added = true;
            }
        }
        return remaining;
    }

    public void initializeFromOtherSpec(VisualizationDataSpec otherSpec)
    {
        // The other spec's column objects are passed as they are, and the converters hand back
        // dimension and measure columns as the same instances, so columns placed through the
        // helpers are shared with otherSpec. loadAdditionalSettings runs only after the columns
        // are loaded.
        ArrayList allSectionItems = otherSpec.getAllColumns();
        this.loadFromColumns(allSectionItems);
        this.loadAdditionalSettings(otherSpec);
    }

    /**
     * Empty hook run after loadFromColumns in initializeFromOtherSpec.
     */
    protected void loadAdditionalSettings(VisualizationDataSpec otherSpec)
    {
    }

    /**
     * A dimension comes back as the same object. A tabular column is wrapped in a new
     * DimensionColumnSpec keeping its location and tabular field but not its formatting. Any other
     * kind gives null, which the callers treat as leaving the column in the remaining list.
     */
    private static DimensionColumnSpec toDimensionSpec(BaseColumnSpec bc)
    {
        if (bc instanceof DimensionColumnSpec)
            return (DimensionColumnSpec)bc;
        if (bc instanceof TabularColumnSpec)
        {
            return new DimensionColumnSpec(bc.getLocation(), ((TabularColumnSpec)bc).getTabularField(), DashboardModelUtils.createSummarizationField(((TabularColumnSpec)bc).getTabularField()));
        }
        return null;
    }

    /**
     * A measure comes back as is. A tabular column becomes a new MeasureColumnSpec that keeps its
     * location and conditional formatting, and keeps its formatting only when that is a
     * NumberFormattingSpec.
     */
    protected static MeasureColumnSpec toMeasureSpec(BaseColumnSpec bc)
    {
        MeasureColumnSpec m;
        if (bc instanceof MeasureColumnSpec)
            return (MeasureColumnSpec)bc;
        if (bc instanceof TabularColumnSpec)
        {
            m = new MeasureColumnSpec(bc.getLocation(), ((TabularColumnSpec)bc).getTabularField(), DashboardModelUtils.createSummarizationValueField(((TabularColumnSpec)bc).getTabularField()));
            m.setConditionalFormatting(bc.getConditionalFormatting());
            if (bc.getFormatting() instanceof NumberFormattingSpec)
                m.setFormatting(bc.getFormatting());
            return m;
        }
        return null;
    }


    /**
     * These add helpers overwrite each column's own location with the given section before
     * appending it, so the column objects themselves change. The list forms expect non-null
     * elements.
     */
    protected static void addDimensionColumns(ArrayList list, ArrayList<DimensionColumnSpec> columns, String location)
    {
        int c = columns.size();
        for (int i = 0; i < c; i++)
        {
            DimensionColumnSpec col = columns.get(i);
            col.setLocation(location);

            // add the col to the result list
            list.add(col);
        }
    }

    /**
     * A null column is ignored, so an unset optional column adds nothing to the list.
     */
    protected static void addDimensionColumn(ArrayList list, DimensionColumnSpec column, String location)
    {
        if (column != null)
        {
            // set the location
            column.setLocation(location);

            // add the column to the result list
            list.add(column);
        }
    }

    protected static void addMeasureColumns(ArrayList list, ArrayList<MeasureColumnSpec> columns, String location)
    {
        int c = columns.size();
        for (int i = 0; i < c; i++)
        {
            MeasureColumnSpec col = columns.get(i);
            col.setLocation(location);

            // add the col to the result list
            list.add(col);
        }
    }

    protected static void addMeasureColumn(ArrayList list, MeasureColumnSpec column, String location)
    {
        if (column != null)
        {
            // set the location
            column.setLocation(location);

            // add the column to the result list
            list.add(column);
        }
    }

    protected static void addTabularColumns(ArrayList list, ArrayList<TabularColumnSpec> columns, String location)
    {
        int c = columns.size();
        for (int i = 0; i < c; i++)
        {
            TabularColumnSpec col = columns.get(i);
            col.setLocation(location);

            // add the col to the result list
            list.add(col);
        }
    }

    protected static void addTabularColumn(ArrayList list, TabularColumnSpec column, String location)
    {
        if (column != null)
        {
            // set the location
            column.setLocation(location);

            // add the column to the result list
            list.add(column);
        }
    }

    /**
     * Counts entries whose hidden flag is false; an empty list gives 0.
     */
    public static int getVisibleMeasureCount(ArrayList<MeasureColumnSpec> measuresInSection)
    {
        int visibleCount = 0;
        int count = measuresInSection.size();
        for (int i = 0; i < count; i++)
            if (!measuresInSection.get(i).getIsHidden())
                visibleCount++;
        return visibleCount;
    }

    /**
     * Keeps the first column for each identifier, in the original order: [A, B, A'] with A and A'
     * sharing an id gives [A, B]. A null or empty input is returned as the same object; any other
     * input yields a new list.
     */
    public static ArrayList removeDuplicatedColumns(ArrayList columns)
    {
        int c = columns == null ? 0 : columns.size();
        if (c == 0) return columns;

        ArrayList newColumns = new ArrayList();
        HashMap added = new HashMap();
        for (int i = 0; i < c; i++)
        {
            BaseColumnSpec col = (BaseColumnSpec)columns.get(i);
            String colId = col.getIdentifier();
            if (added.containsKey(colId)) continue;

            // The map serves only as a set of seen identifiers; its values are never read.
            added.put(colId, "");
            newColumns.add(col);
        }

        return newColumns;
    }

    /**
     * Default accepts every drop; subclasses override to restrict it.
     */
    public boolean canDropColumnInSection(String colName, boolean isDataModelMeasure, String section)
    {
        return true;
    }

    public void removeExpandedElements_Tabular()
    {
    }

    /**
     * Updates the source column with changed column properties.
     */
    public void applyColumnChanges(BaseColumnSpec source, BaseColumnSpec changes)
    {
        // Copies the listed properties from changes onto source in place. Location and identifier
        // are not copied, so the column keeps its section and identity.
        source.setAggregation(changes.getAggregation());
        source.setAxis(changes.getAxis());
        source.setDateAggregation(changes.getDateAggregation());

        // This must be taken before the setter below overwrites the old value, or the comparison
        // would always see equal months.
        boolean updatesFiscalYear = source.getDateFiscalYearStartMonth() != changes.getDateFiscalYearStartMonth();
        source.setDateFiscalYearStartMonth(changes.getDateFiscalYearStartMonth());

        source.setFilter(changes.getFilter());
        source.setFormatting(changes.getFormatting());
        source.setLabel(changes.getLabel());
        source.setSorting(changes.getSorting());
        source.setSortByField(changes.getSortByField());
        source.setFilter(changes.getFilter());
        source.setConditionalFormatting(changes.getConditionalFormatting());
        source.setIsHidden(changes.getIsHidden());
        source.setExpression(changes.getExpression());
        source.setType(changes.getType());
        source.setSortByCaption(changes.getSortByCaption());
        source.setUserCaption(changes.getUserCaption());

        if (updatesFiscalYear)
        {
            // a changed fiscal year start invalidates drill downs and expansions
            this.removeDrillDownsAndExpansions();
        }
    }

    /**
     * Empty by default; applyColumnChanges calls it when the fiscal year start month changes.
     */
    public void removeDrillDownsAndExpansions()
    {
    }

    public void setAllColumnsHidden(String sectionName)
    {
        // Only sets hidden on columns in the section and never unhides any. getLocation is
        // dereferenced, so each column needs a non-null location.
        ArrayList cols = getAllColumns();

        for (int i = 0; i < cols.size(); i++)
        {
            BaseColumnSpec currentCol = (BaseColumnSpec)cols.get(i);          
            if (currentCol.getLocation().equals(sectionName))
                currentCol.setIsHidden(true);
        }
    }
}

/*
 * Static helpers for XMLA cube data. Membership checks tell whether a dimension, hierarchy,
 * element or measure appears in a data spec's rows, columns, filters or measures. Loaders turn
 * schema rowset maps, keyed by attribute names such as DIMENSION_UNIQUE_NAME, into dashboard model
 * objects. Result tables are post-processed through calculateMeasures, which calls
 * sortPostCalculatedMeasures to order calculated measures by dependency, then addEmptyColumns to
 * pad each column group to one slot per server measure, then evaluates each calculated measure per
 * row and group and merges the results back while dropping the padding. removeHiddenColumns is a
 * separate filter over measure columns.
 */
package com.lorvotor.reportplus.datalayer.engine.xmla;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardXmlaDimensionEnumType;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimension;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchyLevel;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasureGroup;
import com.lorvotor.reportplus.dashboardmodel.XmlaSet;
import com.lorvotor.reportplus.datalayer.ClientDataTable;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.TableColumn;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.XmlaMeasureColumn;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluator;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprParsedExpression;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExpressionParser;
import com.lorvotor.reportplus.datalayer.engine.util.DirectedGraph;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class XmlaUtils 
{
    /**
     * DIMENSION_TYPE codes compared against schema rowset values; a value equal to
     * SSAS_DIMTYPE_TIME marks a dimension, hierarchy or set as DATE in the loaders below.
     */
    public static final int SSAS_DIMTYPE_TIME = 1;
    public static final int SSAS_DIMTYPE_MEASURE = 2;
    public static final int SSAS_DIMTYPE_OTHERS = 3;
    
    /**
     * LEVEL_DBTYPE value that makes loadXmlaLevel mark a level as DATE.
     */
    public static final int SSAS_DATE_LEVEL_DB_TYPE = 7;
    
    /**
     * Appends toAdd to target in its own order, without filtering duplicates; a null or empty
     * toAdd is a no-op, otherwise target must be non-null.
     */
    public static void addAllFields(ArrayList<XmlaDimensionElement> target, ArrayList<XmlaDimensionElement> toAdd)
    {
        if (toAdd == null || toAdd.size() == 0)
        {
            return;
        }
        
        for (XmlaDimensionElement de : toAdd)
        {
            target.add(de);
        }
    }
    
    /**
     * Resolves the hierarchy an element belongs to: a dimension gives its default hierarchy, a
     * hierarchy gives its own unique name, and a level or set gives its stored hierarchy name. Any
     * other element type yields null, which isHierarchyInList skips.
     */
    public static String getHierarchyForDimensionElement(XmlaDimensionElement de)
    {
        String hierarchy = null;
        if (de instanceof XmlaDimension)
        {
            hierarchy = ((XmlaDimension)de).getDefaultHierarchy();
        }
        else if (de instanceof XmlaHierarchy)
        {
            hierarchy = ((XmlaHierarchy)de).getUniqueName();
        }
        else if (de instanceof XmlaHierarchyLevel)
        {
            hierarchy = ((XmlaHierarchyLevel)de).getHierarchyUniqueName();
        }
        else if (de instanceof XmlaSet)
        {
            hierarchy = ((XmlaSet)de).getHierarchyUniqueName();
        }
        return hierarchy;
    }

    /**
     * A null list counts as not found; every element in a non-null list must have a non-null
     * dimension unique name, since equals is called on it.
     */
    public static boolean isDimensionInList(String dimensionUniqueName, ArrayList<XmlaDimensionElement> list)
    {
        if (list == null)
        {
            return false;
        }
        
        for (XmlaDimensionElement de : list)
        {
            if (de.getDimensionUniqueName().equals(dimensionUniqueName))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Elements whose hierarchy resolves to null never match, so an element of an unhandled type is
     * ignored rather than failing.
     */
    public static boolean isHierarchyInList(String hierarchyUniqueName, ArrayList<XmlaDimensionElement> list)
    {
        if (list == null)
        {
            return false;
        }
        
        for (XmlaDimensionElement de : list)
        {
            String h = getHierarchyForDimensionElement(de);
            if (h != null && h.equals(hierarchyUniqueName))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Only the row and column axes are searched here; filters are checked separately by
     * isDimensionInFilters.
     */
    public static boolean isDimensionInAxes(XmlaDataSpec spec, String dimensionUniqueName)
    {
        return isDimensionInList(dimensionUniqueName, spec.getRows()) || isDimensionInList(dimensionUniqueName, spec.getColumns());
    }
    
    public static boolean isHierarchyInAxes(XmlaDataSpec spec, String hierarchyUniqueName)
    {
        return isHierarchyInList(hierarchyUniqueName, spec.getRows()) || isHierarchyInList(hierarchyUniqueName, spec.getColumns());
    }

    public static boolean isDimensionInFilters(XmlaDataSpec spec, String dimensionUniqueName)
    {
        return isDimensionInList(dimensionUniqueName, spec.getFilters());
    }
    
    public static boolean isHierarchyInFilters(XmlaDataSpec spec, String hierarchyUniqueName)
    {
        return isHierarchyInList(hierarchyUniqueName, spec.getFilters());
    }

    /**
     * Matches the element's own unique name, unlike the dimension and hierarchy checks; a null
     * list is not guarded and fails inside getElement.
     */
    public static boolean isFieldInList(String uniqueName, ArrayList<XmlaDimensionElement> list)
    {
        return getElement(list, uniqueName) != null;
    }
    
    /**
     * Linear scan returning the first element whose unique name equals uniqueName, or null when
     * none does.
     */
    public static XmlaDimensionElement getElement(ArrayList<XmlaDimensionElement> list, String uniqueName)
    {
        for (XmlaDimensionElement de : list)
        {
            if (de.getUniqueName().equals(uniqueName))
            {
                return de;
            }
        }
        return null;
    }
    
    public static boolean isMeasureInList(String uniqueName, ArrayList<XmlaMeasure> list)
    {
        for (XmlaMeasure m : list)
        {
            if (m.getUniqueName().equals(uniqueName))
            {
                return true;
            }
        }
        
        return false;
    }    
    
    /**
     * True when the name is a row element, a column element or a measure; filters are not
     * consulted.
     */
    public static boolean isFieldInDataAxes(XmlaDataSpec spec, String uniqueName)
    {
        return isFieldInList(uniqueName, spec.getRows()) || isFieldInList(uniqueName, spec.getColumns()) || isMeasureInList(uniqueName, spec.getMeasures());
    }
    
    /**
     * Missing string attributes load as null through loadStringAttribute. The dimension's unique
     * name is copied into its dimension unique name so dimension-level checks like
     * isDimensionInList match it. DIMENSION_TYPE is only applied when present: 1 gives DATE, and
     * any other value, including one toInt falls back to 0 for, gives REGULAR.
     */
    public static XmlaDimension loadXmlaDimension(HashMap values)
    {
        XmlaDimension dimension = new XmlaDimension();
        dimension.setUniqueName(loadStringAttribute(values, "DIMENSION_UNIQUE_NAME"));
        dimension.setDimensionUniqueName(dimension.getUniqueName());
        dimension.setCaption(loadStringAttribute(values, "DIMENSION_CAPTION"));
        if (values.containsKey("DIMENSION_TYPE"))
        {
            int dimType = NativeDataLayerUtility.toInt(values.get("DIMENSION_TYPE"), 0);
            dimension.setDimensionType(dimType == SSAS_DIMTYPE_TIME ? DashboardXmlaDimensionEnumType.DATE : DashboardXmlaDimensionEnumType.REGULAR);
        }
        dimension.setDefaultHierarchy(loadStringAttribute(values, "DEFAULT_HIERARCHY"));
        return dimension;
    }

    /**
     * The type starts as REGULAR and becomes DATE when DIMENSION_TYPE is 1 or the caller reports a
     * date-typed level. A missing DIMENSION_TYPE is read as -1, which never matches, so only
     * levelDBTypeIsDate can then make it DATE. Cardinality and origin are only set when their keys
     * exist.
     */
    public static XmlaHierarchy loadXmlaHierarchy(HashMap values, boolean levelDBTypeIsDate)
    {
        XmlaHierarchy hierarchy = new XmlaHierarchy();
        hierarchy.setDimensionUniqueName(loadStringAttribute(values, "DIMENSION_UNIQUE_NAME"));
        hierarchy.setUniqueName(loadStringAttribute(values, "HIERARCHY_UNIQUE_NAME"));
        hierarchy.setCaption(loadStringAttribute(values, "HIERARCHY_CAPTION"));
        hierarchy.setDescription(loadStringAttribute(values, "DESCRIPTION"));
        hierarchy.setDefaultMember(loadStringAttribute(values, "DEFAULT_MEMBER"));
        if (values.containsKey("HIERARCHY_CARDINALITY"))
        {
            hierarchy.setCardinality(NativeDataLayerUtility.toInt(values.get("HIERARCHY_CARDINALITY"), 0));
        }
        if (values.containsKey("HIERARCHY_ORIGIN"))
        {
            hierarchy.setOrigin(NativeDataLayerUtility.toInt(values.get("HIERARCHY_ORIGIN"), 0));
        }
        hierarchy.setAllMember(values.containsKey("ALL_MEMBER") ? (String)values.get("ALL_MEMBER") : null);
        hierarchy.setDisplayFolder(values.containsKey("HIERARCHY_DISPLAY_FOLDER") ? (String)values.get("HIERARCHY_DISPLAY_FOLDER") : null);
        hierarchy.setDimensionType(DashboardXmlaDimensionEnumType.REGULAR);
        
        int dimType = values.containsKey("DIMENSION_TYPE") ? NativeDataLayerUtility.toInt(values.get("DIMENSION_TYPE"), -1) : -1;
        if (dimType == SSAS_DIMTYPE_TIME || levelDBTypeIsDate)
        {
            hierarchy.setDimensionType(DashboardXmlaDimensionEnumType.DATE);
        }
        return hierarchy;
    }
    
    /**
     * The level's dimension type is only set when LEVEL_DBTYPE is present; 7 gives DATE and any
     * other number gives REGULAR.
     */
    public static XmlaHierarchyLevel loadXmlaLevel(HashMap values)
    {
        XmlaHierarchyLevel level = new XmlaHierarchyLevel();
        level.setDimensionUniqueName(loadStringAttribute(values, "DIMENSION_UNIQUE_NAME"));
        level.setHierarchyUniqueName(loadStringAttribute(values, "HIERARCHY_UNIQUE_NAME"));
        level.setUniqueName(loadStringAttribute(values, "LEVEL_UNIQUE_NAME"));
        level.setCaption(loadStringAttribute(values, "LEVEL_CAPTION"));
        if (values.containsKey("LEVEL_CARDINALITY"))
        {
            level.setCardinality(NativeDataLayerUtility.toInt(values.get("LEVEL_CARDINALITY"), 0));
        }
        if (values.containsKey("LEVEL_NUMBER"))
        {
            level.setLevelNumber(NativeDataLayerUtility.toInt(values.get("LEVEL_NUMBER"), 0));
        }
        if (values.containsKey("LEVEL_DBTYPE"))
        {
            int levelDbType = NativeDataLayerUtility.toInt(values.get("LEVEL_DBTYPE"), 0);
            level.setDimensionType(levelDbType == SSAS_DATE_LEVEL_DB_TYPE ? DashboardXmlaDimensionEnumType.DATE : DashboardXmlaDimensionEnumType.REGULAR);
        }
        return level;
    }
    
    public static XmlaMeasure loadXmlaMeasure(HashMap values)
    {
        XmlaMeasure measure = new XmlaMeasure();
        measure.setUniqueName(loadStringAttribute(values, "MEASURE_UNIQUE_NAME"));
        measure.setCaption(loadStringAttribute(values, "MEASURE_CAPTION"));
        measure.setMeasureGroupName(loadStringAttribute(values, "MEASUREGROUP_NAME"));
        measure.setDisplayFolder(loadStringAttribute(values, "MEASURE_DISPLAY_FOLDER"));
        return measure;
    }

    public static XmlaMeasureGroup loadXmlaMeasureGroup(HashMap values)
    {
        XmlaMeasureGroup measureGroup = new XmlaMeasureGroup();
        measureGroup.setCaption(loadStringAttribute(values, "MEASUREGROUP_CAPTION"));
        measureGroup.setName(loadStringAttribute(values, "MEASUREGROUP_NAME"));
        return measureGroup;
    }
    
    /**
     * The set's unique name is SET_NAME wrapped in brackets, e.g. "Top10" becomes "[Top10]"; when
     * SET_NAME is absent, string concatenation produces "[null]".
     */
    public static XmlaSet loadXmlaSet(HashMap values)
    {
        XmlaSet set = new XmlaSet();
        set.setDimensionUniqueName(values.containsKey("DIMENSION_UNIQUE_NAME") ? (String)values.get("DIMENSION_UNIQUE_NAME") : null);
        set.setHierarchyUniqueName(values.containsKey("HIERARCHY_UNIQUE_NAME") ? (String)values.get("HIERARCHY_UNIQUE_NAME") : null);
        String setName = values.containsKey("SET_NAME") ? (String)values.get("SET_NAME") : null;
        set.setUniqueName("[" + setName + "]");
        set.setCaption(values.containsKey("SET_CAPTION") ? (String)values.get("SET_CAPTION") : null);
        set.setDisplayFolder(values.containsKey("SET_DISPLAY_FOLDER") ? (String)values.get("SET_DISPLAY_FOLDER") : null);
        if (values.containsKey("DIMENSION_TYPE"))
        {
            int dimType = NativeDataLayerUtility.toInt(values.get("DIMENSION_TYPE"), 0);
            set.setDimensionType(dimType == SSAS_DIMTYPE_TIME ? DashboardXmlaDimensionEnumType.DATE : DashboardXmlaDimensionEnumType.REGULAR);
        }
        return set;
    }
    
    /**
     * Returns null for an absent key; a present value that is not a String makes the cast throw
     * ClassCastException.
     */
    private static String loadStringAttribute(HashMap values, String attrName)
    {
        return values.containsKey(attrName) ? (String)values.get(attrName) : null;
    }
    
    /**
     * Linear lookup by unique name, null when not found; entries must have non-null unique names.
     */
    public static XmlaDimension getDimension(ArrayList<XmlaDimension> dimensions, String uniqueName)
    {
        for (XmlaDimension d : dimensions)
        {
            if (d.getUniqueName().equals(uniqueName))
            {
                return d;
            }
        }
        
        return null;
    }
    
    /**
     * Same lookup as getDimension, over hierarchies.
     */
    public static XmlaHierarchy getHierarchy(ArrayList<XmlaHierarchy> hierarchies, String uniqueName)
    {
        for (XmlaHierarchy h : hierarchies)
        {
            if (h.getUniqueName().equals(uniqueName))
            {
                return h;
            }
        }
        
        return null;
    }
    
    /**
     * Builds the caption of a calculated column from the tuple of the first real measure column at
     * or after startColumn, one tuple member per line. With tuple [Europe, Sales], two measures
     * and label "[Measures].[Margin]", the result is "Europe", a newline, then
     * "[Measures].[Margin]". With a single measure, count drops the last member, giving just
     * "Europe". For a total column every member not replaced by the label becomes the localized
     * grand_total text.
     */
    public static String buildNameFromNotCalculatedMeasureInScope(IDataTable table, int startColumn, int measureColumnCount, String measureLabel)
    {
        int col = startColumn;
        // The column at startColumn must be a measure column or XmlaEmptyColumn padding; the loop
        // skips padding and runs past the table's end if only padding follows.
        XmlaMeasureColumn measureColumn = (XmlaMeasureColumn)table.getColumns().get(col);
        while (measureColumn instanceof XmlaEmptyColumn)
        {
            col++;
            measureColumn = (XmlaMeasureColumn)table.getColumns().get(col);
        }
        
        //with a single measure, leave the last tuple member (the measure caption) out of the name
        int count = measureColumnCount == 1 ? measureColumn.getTuple().size() - 1 : measureColumn.getTuple().size();
        
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; ++i)
        {
            if (i > 0)
            {
                builder.append(NativeDataLayerUtility.platformIndependentNewLine());
            }

            // The last member is replaced by the calculated measure's label only when there are
            // several measures, since a single measure already had its caption dropped.
            if (i == count - 1 && measureColumnCount > 1 && measureLabel != null)
            {
                builder.append(measureLabel);
            }
            else if (measureColumn.getIsTotalColumn())
            {
                builder.append(NativeDataLayerLocalizeUtil.localize("grand_total"));
            }
            else
            {
                builder.append(measureColumn.getTuple().get(i).getCaption());
            }
        }
        
        return NativeDataLayerUtility.getStringFromBuilder(builder);
    }
    
    /**
     * True as soon as any measure in the spec is flagged hidden.
     */
    public static boolean hasHiddenColumns(XmlaDataSpec data)
    {
        for (XmlaMeasure measure : data.getMeasures())
        {
            if (measure.getIsHidden())
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Builds a new table holding the same column objects, minus measure columns whose source
     * measure is hidden and, when hideTotalColumns is set, total measure columns. Non-measure
     * columns are always kept, and the row count and totals-row flag carry over.
     */
    public static IDataTable removeHiddenColumns(IDataTable data, boolean hideTotalColumns)
    {
        ArrayList < TableColumn > columnList = new ArrayList < TableColumn >();
        ArrayList dataColumns = new ArrayList();
        for (int i = 0; i < data.getColumnCount(); i++)
        {
            if (data.getColumns().get(i) instanceof XmlaMeasureColumn)
            {
                XmlaMeasureColumn measureColumn = (XmlaMeasureColumn)data.getColumns().get(i);
                
                if ((hideTotalColumns && measureColumn.getIsTotalColumn()) || measureColumn.getSourceMeasure().getIsHidden())
                {
                    continue;
                }
            }
            
            columnList.add(data.getColumns().get(i));
            dataColumns.add(data.getDataColumn(i));
        }
        return new ClientDataTable(columnList, dataColumns, data.getRowCount(), data.hasTotalsRow(), false, null);
    }

    //state shared with the parse error callback in sortPostCalculatedMeasures
    static class SortMeasuresContext
    {
        /**
         * Set before each parse so the error callback can name the measure whose expression
         * failed.
         */
        public XmlaMeasure currentMeasure;
        public DataLayerErrorBlock errorHandler;
    }
    
    /**
     * Returns the indices into measureList of the calculated measures, in the order the dependency
     * graph reports, or null after reporting an error. Only calculated measures become graph
     * nodes, and an edge from a measure to each calculated measure it references. For [Sales, A =
     * [B]*2, B = [Sales]+1] the nodes are A and B, with one edge from A to B. The result holds
     * positions 1 and 2 in the graph's order.
     */
    public static int[] sortPostCalculatedMeasures(ArrayList<XmlaMeasure> measureList, final DataLayerErrorBlock errorHandler)
    {
        final SortMeasuresContext ctx = new SortMeasuresContext ();
        ctx.errorHandler = errorHandler;
        
        //build a dependency graph of the calculated measures
        HashMap<String, XmlaMeasure> calcMap = new HashMap<String, XmlaMeasure>();
        HashMap<String, Integer> posMap = new HashMap<String, Integer>();
        
        DirectedGraph graph = new DirectedGraph();
        int measureCount = measureList.size();
        
        for (int i = 0; i < measureCount; ++i)
        {
            XmlaMeasure measure = measureList.get(i);
            if (measure.getIsCalculated())
            {
                graph.addNode(measure.getUniqueName());
                calcMap.put(measure.getUniqueName(), measure);
                posMap.put(measure.getUniqueName(), i);
            }
        }

        ctx.currentMeasure = null;
        for (XmlaMeasure measure : measureList)
        {
            ctx.currentMeasure = measure;
            if (!ctx.currentMeasure.getIsCalculated())
            {
                continue;
            }
           
            // The callback wraps the parser's message with the measure's name and expression
            // before passing it to the caller's handler; a null reference list is then treated as
            // failure.
            ArrayList<String> references = ExpressionParser.getReferencedColumns(ctx.currentMeasure.getExpression(), new DataLayerErrorBlock() {
                @Override
                public void invoke(ReportPlusError error) 
                {
                    DataLayerErrorBlock eh  = ctx.errorHandler;
                    XmlaMeasure cm = ctx.currentMeasure;
                    String fullError = "Parsing failed for measure " + cm.getUniqueName() + " (" + cm.getExpression() + "), parsing measures: " + error.getErrorMessage();
                    eh.invoke(new ReportPlusError(ReportPlusErrorCode.OTHER, fullError, error.getNativeError()));
                }
            });

            if (references == null)
            {
                return null;
            }
            
            for (String r : references)
            {
                // References to server measures or unknown names add no edges, so only
                // dependencies between calculated measures affect the order.
                if (!calcMap.containsKey(r))
                {
                    continue;
                }
                graph.addEdge(ctx.currentMeasure.getUniqueName(), r);
            }
        }
        
        ArrayList<String> sortedMeasuresNames = new ArrayList<String>();
        ArrayList<String> cycleMeasureNames = new ArrayList<String>();
        // On failure cycleMeasureNames lists the measures involved, which go into the error
        // message.
        boolean ok = graph.analyzeDependencies(sortedMeasuresNames, cycleMeasureNames);
        if (!ok)
        {
            errorHandler.invoke(new ReportPlusError("Invalid references found: " + EngineUtility.stringListToString(cycleMeasureNames)));
            return null;
        }
        
        // sortedMeasuresNames is read for exactly as many entries as there are calculated
        // measures, and posMap maps each name back to its index in measureList.
        int calcCount = calcMap.size();
        int[] sortedMeasures = new int[calcCount];
        for (int c = 0; c < calcCount; ++c)
        {
            String measureName = sortedMeasuresNames.get(c);
            sortedMeasures[c] = posMap.get(measureName);
        }
        return sortedMeasures;
    }
    
    /**
     * Pads the table so every column group has one slot per server (non-calculated) measure, in
     * spec order. For each measure column it walks the server measures cyclically from where the
     * last match left off, inserting an XmlaEmptyColumn for each measure skipped. With server
     * measures [A, B, C] and columns [row, A, C, A, B], the result is [row, A, empty, C, A, B].
     */
    public static IDataTable addEmptyColumns(IDataLayerContext dlContext, XmlaDataSpec dataSpec, IDataTable table)
    {
        ArrayList serverMeasureList = new ArrayList();
        for (XmlaMeasure measure : dataSpec.getMeasures())
        {
            if (!measure.getIsCalculated())
            {
                serverMeasureList.add(measure);
            }
        }
        
        int serverMeasureCount = serverMeasureList.size();
        ArrayList dataColumns = new ArrayList();
        ArrayList<TableColumn> tableColumns = new ArrayList<TableColumn>();
        int measureIndex = 0;
        int columnCount = table.getColumnCount();
        for (int col = 0; col < columnCount; ++col)
        {
            TableColumn column = table.getColumn(col);
            if (column instanceof XmlaMeasureColumn)
            {
                boolean measureFound = false;
                XmlaMeasureColumn measureColumn = (XmlaMeasureColumn)column;

                while (true)
                {
                    // The column's source measure is compared with the expected server measure by
                    // objectsAreEqual.
                    if (EngineUtility.objectsAreEqual(measureColumn.getSourceMeasure(), serverMeasureList.get(measureIndex)))
                    {
                        dataColumns.add(table.getDataColumn(col));
                        tableColumns.add(table.getColumn(col));
                        measureFound = true;
                    }
                    else
                    {
                        dataColumns.add(new XmlaEmptyColumn ());
                        tableColumns.add(new XmlaEmptyColumn ());
                    }
                    
                    // The index wraps to 0 after the last server measure, so the next group starts
                    // matching from the first measure again.
                    ++measureIndex;
                    if (measureIndex == serverMeasureCount)
                    {
                        measureIndex = 0;
                    }
                    
                    if (measureFound)
                    {
                        break;
                    }
                }
            }
            else
            {
                dataColumns.add(table.getDataColumn(col));
                tableColumns.add(table.getColumn(col));
            }            
        }
        
        return new ClientDataTable(tableColumns, dataColumns, table.getRowCount(), table.hasTotalsRow());
    }
    
    /**
     * Returns a table in which each calculated measure's column sits in its spec position inside
     * every column group, or null after reporting a sort or parse failure through errorHandler. It
     * sorts the calculated measures, pads the table, evaluates every calculated measure for every
     * row of each group, then merges the calculated columns back while dropping the padding.
     */
    public static ClientDataTable calculateMeasures(IDataLayerContext dlContext, XmlaDataSpec dataSpec, IDataTable table, DataLayerErrorBlock errorHandler)
    {
        //prepare parsed expressions
        ArrayList evaluators = new ArrayList();
        // At least one leading column is treated as a row field, so measure columns start at index
        // 1 even when the spec has no row fields.
        int rowFieldCount = Math.max(1, dataSpec.getRows().size());
        dataSpec.getColumns().size();
        int measureFieldCount = dataSpec.getMeasures().size();
        
        int[] sortedMeasures = sortPostCalculatedMeasures(dataSpec.getMeasures(), errorHandler);
        if (sortedMeasures == null)
        {
            return null;
        }
        
        // After padding, every group is exactly notCalcMeasureCount columns wide, which the group
        // stepping and the key arithmetic below rely on.
        table = addEmptyColumns(dlContext, dataSpec, table);
        int rowCount = table.getRowCount();
        int columnCount = table.getColumnCount();
        XmlaColumnDataProvider columnDataProvider = new XmlaColumnDataProvider(dataSpec, table);
        int calcCount = sortedMeasures.length;
        
        for (int c = 0; c < calcCount; ++c)
        {
            int pos = sortedMeasures[c];
            XmlaMeasure measure = dataSpec.getMeasures().get(pos);
            String expression = measure.getExpression();
            // Each expression is parsed again here; one parse error stops the whole calculation.
            ExprParsedExpression parsedExpression = ExpressionParser.parse(expression);
            if (parsedExpression.getError() != null)
            {
                errorHandler.invoke(parsedExpression.getError());
                return null;
            }
            
            // All evaluators read through the same columnDataProvider, so the position set before
            // each evaluation applies to whichever evaluator runs next.
            ExprEvaluationContext evalContext = new ExprEvaluationContext(columnDataProvider, dlContext);
            evalContext.setCalculatedFieldName(measure.getUniqueName());
            ExprEvaluator eval = new ExprEvaluator(evalContext, parsedExpression.getNodes());
            evaluators.add(eval);
        }
        
        //determine the last row per scope
        ArrayList<Object> scopeValues = null;
        ArrayList dataColumns = null;
        // Scopes are tracked over every row field but the innermost; scopeValues holds the current
        // values of those outer fields, starting as wrapped nulls.
        if (rowFieldCount > 1)
        {
            scopeValues = new ArrayList<Object>();
            dataColumns = new ArrayList();
            
            for (int i = 0; i < rowFieldCount - 1; ++i)
            {
                scopeValues.add(NativeDataLayerUtility.wrapNull(null));
                dataColumns.add(table.getDataColumn(i));
            }
        }

        // Last data row, excluding a trailing totals row when present.
        int lastRow = table.hasTotalsRow() ? rowCount - 2 : rowCount - 1;
        HashMap<String, DataColumn> calculatedColumns = new HashMap<String, DataColumn>();
        HashMap<String, XmlaMeasure> sourceMeasureCalculatedColumns = new HashMap<String, XmlaMeasure>();
        int col = rowFieldCount;
        int notCalcMeasureCount = measureFieldCount - calcCount;
        
        while (col < columnCount)
        {
            // With one row field the whole data range is a single scope ending at lastRow;
            // otherwise -1 forces a scope lookup on row 0.
            int lastScopeRow = rowFieldCount > 1 ? -1 : lastRow;
            // Zero-based group index, e.g. two row fields, three server measures and col 8 give (8
            // - 2) / 3 = 2, the third group.
            int calculatedGroupIndex = (col - rowFieldCount) / notCalcMeasureCount;
            boolean columnScopeChanged = true;
            
            for (int row = 0; row < rowCount; ++row)
            {
                //test if we are in different scope
                boolean rowScopeChanged = row > lastRow;
                // A row past lastRow, the totals row, always starts a new scope; getLastScopeRow
                // finds where the current outer-field values end and updates scopeValues.
                if (rowFieldCount > 1 && row > lastScopeRow)
                {
                    lastScopeRow = EngineUtility.getLastScopeRow(dataColumns, row, rowFieldCount, lastRow, scopeValues);
                    rowScopeChanged = true;
                }

                boolean scopeChanged = rowScopeChanged || columnScopeChanged;
                // Only the first row of each group counts as a column scope change.
                columnScopeChanged = false;
                for (int calcIdx = 0; calcIdx < calcCount; ++calcIdx)
                {
                    ExprEvaluator eval = (ExprEvaluator)NativeDataLayerUtility.unwrapNull(evaluators.get(calcIdx));
                    if (eval == null)
                    {
                        continue;
                    }
                    
                    int measurePos = sortedMeasures[calcIdx];
                    //new Position to evaluate for
                    columnDataProvider.setCurrentPosition(row, col, scopeChanged, lastScopeRow);
                    //reset the evaluation scope when the scope changed
                    if (scopeChanged)
                    {
                        eval.resetEvaluationContextScope();
                    }
                    Object result = eval.evaluate(true);
                    boolean isNumberResult = NativeDataLayerUtility.isNumber(result) || NativeDataLayerUtility.isBool(result);
                    
                    // The key is the column's index in the merged table: col + pos + group *
                    // calcCount equals rowFieldCount + group * measureFieldCount + pos. With one
                    // row field, server measures S1 and S2 and calculated C at position 2, group 0
                    // gives 3 and group 1 gives 6, producing [row, S1, S2, C, S1, S2, C].
                    String keyColumn = NativeDataLayerUtility.intToString(col + measurePos + (calculatedGroupIndex * calcCount));
                    if (!calculatedColumns.containsKey(keyColumn))
                    {
                        //name the column after the scope of the first non-empty measure column
                        String colName = XmlaUtils.buildNameFromNotCalculatedMeasureInScope(table, col, measureFieldCount, dataSpec.getMeasures().get(measurePos).getUniqueName());
                        
                        TableSchemaColumn schemaColumn = new TableSchemaColumn ();
                        schemaColumn.setName(colName);
                        schemaColumn.setLabel(colName);
                        schemaColumn.setIsTotalColumn(((XmlaMeasureColumn)table.getColumns().get(col)).getIsTotalColumn());
                        schemaColumn.setType(DashboardDataType.NUMBER);
                        DataColumn column = new DataColumn(schemaColumn, new double[rowCount]);
                        calculatedColumns.put(keyColumn, column);
                        sourceMeasureCalculatedColumns.put(keyColumn, dataSpec.getMeasures().get(measurePos));
                        
                        //add id for further references
                        columnDataProvider.addCalculatedColumn(dataSpec.getMeasures().get(measurePos).getUniqueName(), column);
                    }
                    
                    //put the value of the calculated column
                    calculatedColumns.get(keyColumn).values[row] = isNumberResult ? NativeDataLayerUtility.toDouble(result) : Double.NaN;
                }
            }
            
            // Advances to the next padded group.
            col += notCalcMeasureCount;
        }
        
        // The merged width is the padded table's width plus one column per key; padding slots are
        // skipped below, so the result can be narrower.
        int totalColumnCount = table.getColumnCount() + calculatedColumns.size();
        dataColumns = new ArrayList();
        ArrayList<TableColumn> tableColumnList = new ArrayList<TableColumn>();
        int currentTableColumn = 0;
        for (int i = 0; i < totalColumnCount; ++i)
        {
            // Leading row-field columns are copied unchanged.
            if (i < rowFieldCount)
            {
                //regular row fields
                dataColumns.add(table.getDataColumn(currentTableColumn));
                tableColumnList.add(table.getColumn(currentTableColumn));
                ++currentTableColumn;
                continue;
            }
            
            String keyColumn = NativeDataLayerUtility.intToString(i);
            // Positions with a calculated key take the calculated column, wrapped in a new measure
            // column that keeps its source measure for later lookups such as removeHiddenColumns.
            if (calculatedColumns.containsKey(keyColumn))
            {                
                DataColumn dc = calculatedColumns.get(keyColumn);
                dataColumns.add(dc);
                
                XmlaMeasureColumn tc = new XmlaMeasureColumn ();
                tc.setLabel(dc.name);
                tc.setName(dc.name);
                tc.setIsTotalColumn(dc.getIsTotalColumn());
                tc.setType(DashboardDataType.NUMBER);
                tc.setSourceMeasure(sourceMeasureCalculatedColumns.get(keyColumn));
                tableColumnList.add(tc);
            }
            else
            {
                // Padding placeholders are dropped but still consume a table position, keeping
                // currentTableColumn aligned with the padded table.
                if(!(table.getColumn(currentTableColumn) instanceof XmlaEmptyColumn))
                {
                    dataColumns.add(table.getDataColumn(currentTableColumn));
                    tableColumnList.add(table.getColumn(currentTableColumn));
                }
                ++currentTableColumn;
            }
        }
        
        // The new table keeps the padded table's row count and totals-row flag.
        return new ClientDataTable(tableColumnList, dataColumns, table.getRowCount(), table.hasTotalsRow());
    }
}

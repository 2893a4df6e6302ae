/*
 * Turns an XmlaDataSpec into MDX query text for one cube, using XmlaMetadata to resolve
 * hierarchies, levels and date dimensions. The constructor works on a copy of the spec made by
 * fixDataSpec: it drops filters that restrict nothing and copies each remaining filter onto the
 * axis element with the same unique name. The constructor also records the non-calculated
 * measures, and the first of these becomes the main measure. getMdxQuery builds the column and row
 * axes, then a FROM clause of nested sub-selects, then a WHERE clause holding slicers and the
 * measure. getMdxQueryForFieldValues separately lists a hierarchy's members with caption, level
 * and ascendant data. getMdxQuery may append a dummy measure to the shared measure list, and later
 * calls depend on that.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardNumberRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardXmlaDimensionEnumType;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDateFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimension;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchyLevel;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.dashboardmodel.XmlaMember;
import com.lorvotor.reportplus.dashboardmodel.XmlaNumberFilterRule;
import com.lorvotor.reportplus.dashboardmodel.XmlaRegularFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaSet;
import com.lorvotor.reportplus.dashboardmodel.XmlaStringFilterRule;
import com.lorvotor.reportplus.datalayer.DashboardContext;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;
import com.lorvotor.reportplus.datalayer.engine.xmla.XmlaMetadata;
import com.lorvotor.reportplus.datalayer.engine.xmla.XmlaUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Generates MDX queries for SSAS-like providers
 */
public class SsasQueryBuilder
{
    /**
     * Unique name of a calculated member that getMdxQuery defines as the constant 1 when no
     * non-calculated measure is available. getMdxQuery also checks for this name in the first
     * measure, so the query still declares the member once that measure has been added.
     */
    public static String dummyMeasureUniqueName = "[Measures].[_reveal_DummyMeasure]";
    public static String dummyMeasureCaption = "_reveal_DummyMeasure";
    
    /**
     * Shared by all instances; used when a number rule type is not supported or a date filter has
     * no key hierarchy.
     */
    private static ILogger logger = LoggerFactory.getInstance().getLogger(SsasQueryBuilder.class.getSimpleName());
                
    /**
     * Fails with a RuntimeException before any field is set when the spec asks for grand totals.
     * The spec and metadata are kept so the query methods can read them; nothing is computed until
     * those methods are called.
     */
    public SsasQueryBuilder(IDataLayerContext context, DashboardContext dashboardContext, XmlaMetadata xmlaMetadata, XmlaDataSpec dataSpec, String cubeName)
    {
        if (dataSpec.getShowGrandTotals())
        {
            throw new RuntimeException("Grand Total not supported");
        }
        
        this.context = context;
        this.metadata = xmlaMetadata;
        // This must run before the measure loop below, because the loop reads this.spec and not
        // dataSpec.
        this.spec = fixDataSpec(dataSpec);
        this.cubeName = cubeName;
        this.dashboardContext = dashboardContext;
                
        // Spec order is kept, so index 0 of this list is the main measure used for ranking,
        // sorting and the FROM clause.
        nonCalculatedMeasures = new ArrayList<XmlaMeasure>();
        for (XmlaMeasure m : this.spec.getMeasures())
        {
            if (!m.getIsCalculated())
                nonCalculatedMeasures.add(m);
        }
    }
    
    /**
     * Returns a copy of the spec after three passes. First, filters with no Filter or with
     * ALL_VALUES are cleared on every row, column and filter element. Next, elements left without
     * a filter are removed from the filter list. Last, each axis element takes the filter of the
     * filter-list element that has the same unique name. Example: a filter list of [Geo]
     * (ALL_VALUES) and [Product] (a selection) with [Product] on rows ends with only [Product] in
     * the list, and the row element shares its filter.
     */
    private static XmlaDataSpec fixDataSpec(XmlaDataSpec orig)
    { 
        XmlaDataSpec spec = new XmlaDataSpec(orig);
        // A null filter list becomes empty so that the loops below and the query methods can
        // iterate it without null checks.
        if (spec.getFilters() == null)
        {
            spec.setFilters(new ArrayList<XmlaDimensionElement>());
        }
        
        ArrayList<XmlaDimensionElement> allAxisElements = new ArrayList<XmlaDimensionElement>();
        allAxisElements.addAll(spec.getRows());
        allAxisElements.addAll(spec.getColumns());
        
        ArrayList<XmlaDimensionElement> allElements = new ArrayList<XmlaDimensionElement>();
        allElements.addAll(allAxisElements);
        allElements.addAll(spec.getFilters());
        
        // The clearing must come before the removal loop, because that loop only recognises a
        // no-op filter by its null XmlaFilter. Afterward, every element left in the filter list
        // has a non-null XmlaFilter and Filter, and the query methods rely on that.
        clearFilterlessXmlaFilterProperty(allElements);
        
        // remove no-op filters
        for (int i = 0; i < spec.getFilters().size(); )
        {
            XmlaDimensionElement f = spec.getFilters().get(i);
            if (f.getXmlaFilter() == null)
            {
                spec.getFilters().remove(i);
                continue;
            }
            // The index only advances when nothing was removed, because remove shifts the next
            // element into slot i.
            i++;
        }
        
        // synchonize elements on axes with filters that have the same name
        for (XmlaDimensionElement r : allAxisElements)
        {
            // An axis element keeps its own filter when no filter element matches its unique name,
            // because it is only overwritten on a match.
            XmlaDimensionElement filterElement = XmlaUtils.getElement(spec.getFilters(), r.getUniqueName());
            if (filterElement != null)
            {
                r.setXmlaFilter(filterElement.getXmlaFilter());
            }
        }
        return spec;
    }
    
    /**
     * A filter that restricts nothing, because it has no Filter or allows all values, is turned
     * into a null XmlaFilter. Later code treats null as meaning no filter.
     */
    private static void clearFilterlessXmlaFilterProperty(ArrayList<XmlaDimensionElement> allElements)
    {
        for (XmlaDimensionElement e : allElements)
        {
            if (e.getXmlaFilter() != null && (e.getXmlaFilter().getFilter() == null ||
                    e.getXmlaFilter().getFilter().getFilterType() == DashboardFilterEnumType.ALL_VALUES))
            {
                e.setXmlaFilter(null);
            }
        }
    }
    
    /**
     * A new instance on each call; it carries only the unique name and caption, which is all the
     * query text needs.
     */
    private static XmlaMeasure createDummyMeasure()
    {
        XmlaMeasure measure = new XmlaMeasure();
        measure.setUniqueName(dummyMeasureUniqueName);
        measure.setCaption(dummyMeasureCaption);

        return measure;
    }

    /**
     * Returns null when no valid query can be built. That happens when columns exist but every
     * measure is calculated, or when a dummy measure is needed but rows are empty. Otherwise the
     * query is SELECT columns ON COLUMNS [, rows ON ROWS] FROM sub-selects, with an optional WHERE
     * clause. Calling this can add the dummy measure to nonCalculatedMeasures, and the second
     * clause of needsDummyMeasure keeps later calls on the dummy path.
     */
    public String getMdxQuery()
    {
        if (nonCalculatedMeasures.size() == 0 && spec.getColumns().size() > 0) // we can't pick a measure for an empty measures axis
            return null; 
        
        // for the case where the user has picked only calculated measures
        boolean needsDummyMeasure = nonCalculatedMeasures.size() == 0 || nonCalculatedMeasures.get(0).getUniqueName().equals(dummyMeasureUniqueName);
        // Example: only calculated measures and one row field give WITH MEMBER
        // [Measures].[_reveal_DummyMeasure] AS 1, and then that member goes on COLUMNS.
        if (needsDummyMeasure)
        {
            // The 'dummy measure' will be included in the axis, so don't build a query if the rows axis is empty
            if (spec.getRows().size() == 0)
                return null;
            
            // The size check stops a second call from adding the dummy measure twice.
            if (nonCalculatedMeasures.size() == 0)
                nonCalculatedMeasures.add(createDummyMeasure());
        }
        
        // The main measure is passed to axis ranking and sorting and to number-rule sub-selects.
        // When only one measure is used it also becomes the WHERE member.
        String mainMeasure = nonCalculatedMeasures.get(0).getUniqueName();
        
        StringBuilder str = new StringBuilder();
        
        if (needsDummyMeasure)
        {
            str.append("WITH MEMBER ");
            str.append(dummyMeasureUniqueName);
            str.append(" AS 1\n");
        }
        str.append("SELECT ");

        String cols;
        if (spec.getColumns().size() > 0)
        {
            str.append(" NON EMPTY ");
            cols = axisMDX(spec.getColumns(), mainMeasure);
        }
        else
        {
            cols = "";
        }
        
        boolean measuresAdded = false;
        // Measures go on COLUMNS when there are no column fields, or when the spec lists more than
        // one measure. The count here includes calculated measures, but the set built only holds
        // non-calculated ones. Example: columns [Year] with measures Sales and Cost give NON EMPTY
        // CROSSJOIN(yearSet,{[Measures].[Sales], [Measures].[Cost]}) ON COLUMNS. With a single
        // measure and column fields, the measure is instead placed in WHERE.
        if (cols.length() == 0 || spec.getMeasures().size() > 1)
        {
            String measuresStr = expressionForMeasureSet(nonCalculatedMeasures);
            if (cols.length() == 0)
                str.append(measuresStr);
            else
            {
                str.append(" CROSSJOIN(");
                str.append(cols);
                str.append(",");
                str.append(measuresStr);
                str.append(")");
            }
            
           measuresAdded = true;
        }
        else
        {
            str.append(cols);
        }

        str.append(" ON COLUMNS ");
        // The rows axis is optional; with no row fields the query only has a COLUMNS axis.
        if (spec.getRows().size() > 0)
        {
            str.append(", NON EMPTY ");
            String rows = axisMDX(spec.getRows(), mainMeasure);
            str.append(rows);
            str.append(" ON ROWS ");
        }
        
        // Passing true leaves single-value filters on dimensions outside the axes to the WHERE
        // loop below. Otherwise they would be applied twice.
        String from = getFromClause(mainMeasure, true);
        str.append(" FROM ");
        str.append(from);

        // single value filters on dimensions not present in the axes go to the WHERE clause
        ArrayList<String> slicers = new ArrayList<String>();
        for (XmlaDimensionElement f : spec.getFilters())
        {
            // f.getXmlaFilter().getFilter() cannot be null here, because fixDataSpec removed every
            // filter element without one. This condition is the exact opposite of the sub-select
            // condition in getFromClause for non-axis filters, so each such filter ends up in
            // exactly one place.
            if (!XmlaUtils.isDimensionInAxes(spec, f.getDimensionUniqueName()) && f.getXmlaFilter().getFilter().isSingleValueSelection())
            {
                String expr = getExpressionForFilteredElement(f, mainMeasure);
                if (expr != null)
                    slicers.add(expr);
            }
        }
        
        // Example: a slicer {[Geo].[US]}, one measure [Measures].[Sales] and column fields present
        // give WHERE ({[Geo].[US]}, [Measures].[Sales]). With no slicers and the measures already
        // on COLUMNS, no WHERE clause is written.
        if (measuresAdded == false || slicers.size() > 0)
        {
            str.append(" WHERE (");
            int idx = 0;
            for (String sl : slicers)
            {
                if (idx > 0)
                    str.append(", ");
                str.append(sl);
                idx++;
            }
            if (measuresAdded == false)
            {
                if (idx > 0)
                    str.append(", ");
                str.append(nonCalculatedMeasures.get(0).getUniqueName());
            }
            str.append(")");
        }
        
        return NativeDataLayerUtility.getStringFromBuilder(str);
    }

    /**
     * hierarchy is a hierarchy unique name and membersSet is an MDX set expression that is
     * inserted verbatim. The rows are the members after search, ordering, limit and non-empty
     * filtering. The columns are the level unique name, level name and ascendants string, while
     * M_CAPTION is only used to search and sort. Returns null when the hierarchy is unknown to the
     * metadata, even though part of the text has already been built.
     */
    public String  getMdxQueryForFieldValues(String hierarchy, String membersSet, String searchTerm, boolean includeDescendants, int maxRows)
    {
        StringBuilder str = new StringBuilder();
        
        // (1) values (label) for current member
        str.append("WITH MEMBER [Measures].[M_CAPTION] AS ");
        str.append(hierarchy);
        str.append(".CURRENTMEMBER.MEMBER_CAPTION");
        str.append(NativeDataLayerUtility.platformIndependentNewLine());
        
        str.append("MEMBER [Measures].[M_LEVEL_UNIQUE_NAME] AS ");
        str.append(hierarchy);
        str.append(".CURRENTMEMBER.LEVEL_UNIQUE_NAME");
        str.append(NativeDataLayerUtility.platformIndependentNewLine());
        
        str.append("MEMBER [Measures].[M_LEVEL_NAME] AS ");
        str.append(hierarchy);
        str.append(".CURRENTMEMBER.Level.Name");
        str.append(NativeDataLayerUtility.platformIndependentNewLine());
        
        // caption, unique name, member type and level name of every ascendant, joined by "_rp_"
        str.append("MEMBER [Measures].[M_ASCENDANTS] AS Generate(Ascendants(");
        str.append(hierarchy);
        str.append(".CURRENTMEMBER), ");
        str.append(hierarchy);
        str.append(".CURRENTMEMBER.MEMBER_CAPTION + \"_rp_\" + ");
        str.append(hierarchy);
        str.append(".CURRENTMEMBER.MEMBER_UNIQUE_NAME + \"_rp_\" + ");
        str.append("CStr("); // CStr() to convert the numeric member type to string
        str.append(hierarchy);
        str.append(".CURRENTMEMBER.MEMBER_TYPE) + \"_rp_\" + ");
        str.append(hierarchy);
        str.append(".CURRENTMEMBER.Level.Name");
        
        str.append(", \"_rp_\")");
        
        str.append(NativeDataLayerUtility.platformIndependentNewLine());

        // apply search term on members set but before adding extra ordering info
        String setExpression;
        // includeDescendants only has an effect when there is a search term; without one,
        // membersSet is used unchanged.
        if (searchTerm != null && searchTerm.length() > 0)
        {
            String filteredSet;
            if (includeDescendants)
                filteredSet = "Descendants(" + membersSet + ")";
            else
                filteredSet = membersSet;

            // Example: search term ab"c on set S gives FILTER(S, InStr([Measures].[M_CAPTION],
            // "ab""c") > 0).
            setExpression = "FILTER(" + filteredSet + ", InStr([Measures].[M_CAPTION], \"" + escapeMdxString(searchTerm) + "\") > 0)";
        }
        else
        {
            setExpression = membersSet;
        }
        
        XmlaHierarchy hierarchyObject = metadata.getHierarchy(hierarchy);
        if (hierarchyObject == null)
            return null;
        
        // Date hierarchies skip the ORDER step. Other hierarchies are sorted by caption with BASC,
        // which ignores the hierarchy, so captions from different parents are mixed into one
        // alphabetical order.
        boolean isDate = hierarchyObject.getDimensionType() == DashboardXmlaDimensionEnumType.DATE;
        
        // ordering info
        String orderExpression;
        if (isDate)
        {
            // date members keep their natural order
            orderExpression = setExpression;
        }
        else
        {
            orderExpression = "ORDER(" + setExpression + "," + "[Measures].[M_CAPTION],BASC)";
        }
        
        // A maxRows of zero or less means no limit. The order of wrapping is FILTER, then ORDER,
        // then HEAD, then NONEMPTY. Example: a search, maxRows 10 and one measure give
        // NONEMPTY(HEAD(ORDER(FILTER(...),[Measures].[M_CAPTION],BASC),10), {[Measures].[Sales]}).
        if (maxRows > 0)
        {
            // get 1st maxRows entries of the list
            orderExpression = "HEAD(" + orderExpression + "," + maxRows + ")";
        }
        
        if (spec.getMeasures() != null && spec.getMeasures().size() > 0)
        {
            // include only members that have values for the selected measures
            String measureStr = expressionForMeasureSet(spec.getMeasures());
            orderExpression = "NONEMPTY(" + orderExpression + ", " + measureStr + ")";
        }
        
        str.append("SET FilterValues AS ");
        str.append(orderExpression);
        str.append(NativeDataLayerUtility.platformIndependentNewLine());
        
        str.append("SELECT FilterValues ON ROWS,");
        str.append(NativeDataLayerUtility.platformIndependentNewLine());
        
        str.append("{[Measures].[M_LEVEL_UNIQUE_NAME], [Measures].[M_LEVEL_NAME], [Measures].[M_ASCENDANTS]} ON COLUMNS");
        str.append(NativeDataLayerUtility.platformIndependentNewLine());
        
        // use the first selected measure, or the caption measure when there are no measures
        str.append("FROM ");
        // The first listed measure can be a calculated one here, unlike in getMdxQuery. The false
        // argument puts every filter that is not already on an axis into a sub-select, because
        // this query has no WHERE clause.
        str.append(getFromClause(spec.getMeasures().size() == 0 ? "[Measures].[M_CAPTION]" : spec.getMeasures().get(0).getUniqueName(), false));
        
        return NativeDataLayerUtility.getStringFromBuilder(str);
    }

    /**
     * Builds one axis from its fields. When any field has a rule filter or sorting, the fields are
     * nested with GENERATE. GENERATE evaluates the inner set once for each tuple of the outer set,
     * so the inner field is ranked or sorted within each outer member. Otherwise the sets are
     * joined with *. Example: sets A, B and C give A*B*C, or GENERATE(A,GENERATE(B,C)) in the
     * nested case.
     */
    private String axisMDX(ArrayList<XmlaDimensionElement> elements, String mainMeasure)
    {
        ArrayList<String> sets = new ArrayList<String>();
        ArrayList<String> currentMembers = new ArrayList<String>();
        boolean needsGenerate = false;
        
        for (XmlaDimensionElement f : elements)
        {
            if ((f.getXmlaFilter() != null && f.getXmlaFilter().getFilter() != null && f.getXmlaFilter().getFilter().getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE) ||
                f.getSorting() != DashboardSortingType.NONE)
            {
                needsGenerate = true;
                break;
            }
        }

        // Each field's set is built before its own current member is added, so field i sees the
        // current members of fields 0 to i-1 only. The list stays empty when GENERATE is not
        // needed.
        for (XmlaDimensionElement f : elements)
        {
            String set = axisMemberSetExpression(f, mainMeasure, currentMembers);
            sets.add(set);

            if (needsGenerate)
            {
                currentMembers.add(currentMemberExpression(f));
            }
        }
        
        if (sets.size() == 1)
        {
            String set = sets.get(0);
            return set;
        }
        else
        {
            String expr = "";
            int count = sets.size();
            // Walks from the last set to the first, so the first field ends up as the outermost
            // set.
            for (int c = count - 1; c >= 0; c--)
            {
                String set = sets.get(c);
                if (c == count - 1)
                {
                    expr = set;
                }
                else if (needsGenerate)
                {
                   expr = "GENERATE("+ set + "," + expr + ")";
                }
                else
                {
                    expr = set + "*" + expr;
                }
            }
            return expr;
        }
    }

    /**
     * Starts from the field's base set (drill-down children, children or level members), then
     * applies expansion, a rule filter and sorting in that order. Finally it cross-joins with the
     * current members of earlier fields, so that inside GENERATE each result is a tuple set tied
     * to the outer context.
     */
    private String axisMemberSetExpression(XmlaDimensionElement f,  String mainMeasure, ArrayList<String> prevCurrentMembers)
    {
        String hierarchy = XmlaUtils.getHierarchyForDimensionElement(f);
        
        String expr = childrenExpression(f);
        // Fully expanded levels are only applied when the hierarchy has more than one level, but
        // explicitly expanded items alone also enter this block.
        if ((f.getFullyExpandedLevels() > 0 && metadata.getHierarchyLevels(hierarchy).size() > 1) || f.getExpandedItems().size() > 0 )
        {
            if (f.getFullyExpandedLevels() > 0)
            {
                // DESCENDANTS with SELF_AND_BEFORE keeps the starting members and every level down
                // to the given depth. Example: a depth of 2 on [Geo].children adds their children
                // and grandchildren.
                expr = "DESCENDANTS(" + expr + ", " + f.getFullyExpandedLevels() + ", SELF_AND_BEFORE)";
            }
            if (f.getExpandedItems() != null)
            {
                StringBuilder expansion = new StringBuilder();
                for (String uniqueName : f.getExpandedItems())
                {
                     if (!NativeDataLayerUtility.isStringBuilderEmpty(expansion))
                         expansion.append(", ");
                     expansion.append(uniqueName);
                     expansion.append(".children");
                }
                // HIERARCHIZE puts each expanded member's children right after their parent.
                // Example: expanded item [Geo].[US] gives HIERARCHIZE(UNION(expr,
                // {[Geo].[US].children})).
                expr = "HIERARCHIZE(UNION(" + expr + ", {" + NativeDataLayerUtility.getStringFromBuilder(expansion) + "}))";
            }
        }
        
        Filter xmlaFilter = f.getXmlaFilter() != null ? f.getXmlaFilter().getFilter() : null;
        if (xmlaFilter instanceof XmlaRegularFilter
                && xmlaFilter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE)
        {
            XmlaRegularFilter regFilter = (XmlaRegularFilter)xmlaFilter;
            if (regFilter.getFilterRule() instanceof XmlaNumberFilterRule)
            {
                // A number rule returns at once, so sorting and the cross join below are skipped.
                // The rule expression already cross-joins with earlier current members and ranks
                // by the main measure.
                return getExpressionForNumberFilterRule((XmlaNumberFilterRule)regFilter.getFilterRule(), expr, prevCurrentMembers, mainMeasure);
            }
            else if (regFilter.getFilterRule() instanceof XmlaStringFilterRule)
            {
                // A string rule only narrows the set, so sorting and the cross join still apply
                // after it.
                expr = getExpressionForStringFilterRule((XmlaStringFilterRule)regFilter.getFilterRule(), expr, f);
            }
        }
              
        if (f.getSorting() != DashboardSortingType.NONE)
        {
            // sort by caption or by the main measure
            String numOrStringExpression;
            
            if (f.getFieldSortingByLabel())
            {
                numOrStringExpression = currentMemberExpression(f) + ".MEMBER_CAPTION";
            }
            else
            {
                numOrStringExpression = mainMeasure;
            }
                            
            // ASC and DESC keep members grouped under their parents. Example: descending by label
            // gives ORDER(expr, [Geo].currentmember.MEMBER_CAPTION, DESC).
            expr = "ORDER(" + expr + ", " + numOrStringExpression + ", " + mdxSorting(f.getSorting()) + ")";
        }
        
        // Example: earlier current member [Geo].currentmember and set X give
        // [Geo].currentmember*(X).
        if (prevCurrentMembers != null && prevCurrentMembers.size() > 0)
        {
            expr = crossJoinExpression(prevCurrentMembers, expr);
        }
        return expr;
    }

    /**
     * Ranks the set by mainMeasure, after cross-joining it with any earlier current members so the
     * ranking runs within each outer tuple. The rule value is written as an integer via toInt.
     * Example: TOP_ITEMS with value 5 and no earlier fields gives TOPCOUNT(expr, 5,
     * [Measures].[Sales]).
     */
    private static String getExpressionForNumberFilterRule(XmlaNumberFilterRule numberRule, String expr, ArrayList<String> prevCurrentMembers, String mainMeasure)
    {
        DashboardNumberRuleType type = numberRule.getRuleType();
        Number value = numberRule.getValue();
        
        // cross join with the current members of the previous fields before ranking
        String toOrderExpr =  prevCurrentMembers != null && prevCurrentMembers.size() > 0 
                ? crossJoinExpression(prevCurrentMembers, expr) : expr;
        
        switch (type)
        {
            case TOP_PERCENT:
                return "TOPPERCENT(" + toOrderExpr + ", " + NativeDataLayerUtility.toInt(value, 0) + ", " + mainMeasure + ")";
                    
            case TOP_ITEMS:
                return "TOPCOUNT(" + toOrderExpr + ", " + NativeDataLayerUtility.toInt(value, 0) + ", " + mainMeasure + ")";

            case BOTTOM_PERCENT:
                return "BOTTOMPERCENT(" + toOrderExpr + ", " + NativeDataLayerUtility.toInt(value, 0) + ", " + mainMeasure +  ")";

            case BOTTOM_ITEMS:
                return "BOTTOMCOUNT(" + toOrderExpr + ", " + NativeDataLayerUtility.toInt(value, 0) + ", " + mainMeasure + ")";

            // Unsupported rule types are logged and the original set is returned without the cross
            // join, so the set is left unfiltered.
            default:
                
                logger.error("Rule type not supported in XMLA: {}",
                        type);
                                    
                return expr;
        }
    }
    
    /**
     * Compares each member's caption with the rule value, with quotes in the value doubled.
     * Unknown rule types return the set unchanged.
     */
    private static String getExpressionForStringFilterRule(XmlaStringFilterRule strRule, String expr, XmlaDimensionElement f)
    {
        String currentMember = currentMemberExpression(f);

        DashboardStringRuleType type = strRule.getRuleType();
        String filterValue = strRule.getValue();
        String escapedValue = escapeMdxString(filterValue);

        switch (type)
        {
            case EQUALS:
            case NOT_EQUALS:
            {
                String eqneqCmp = type == DashboardStringRuleType.EQUALS ? "=" : "<>";
                return "FILTER(" + expr + ", " + currentMember + ".MEMBER_CAPTION " + eqneqCmp + " \"" + escapedValue + "\")";
            }
            case CONTAINS:
            case NOT_CONTAINS:
            {
                // InStr returns 0 when the text is not found, so CONTAINS tests > 0 and
                // NOT_CONTAINS tests = 0.
                String contNotContCmp = type == DashboardStringRuleType.CONTAINS ? ">" : "=";
                return "FILTER(" + expr + ", InStr(" + currentMember + ".MEMBER_CAPTION, \"" + escapedValue + "\") " + contNotContCmp + " 0)";
            }
            case STARTS_WITH:
            {
                // The character count uses the raw value and not the escaped one, because doubled
                // quotes stand for one character each inside the literal. Example: the value ab
                // gives Left(m.MEMBER_CAPTION, 2) = "ab".
                return "FILTER(" + expr + ", Left(" + currentMember   + ".MEMBER_CAPTION, " + filterValue.length() + ") = \"" + escapedValue + "\")";
            }
            case ENDS_WITH:
            {
                return "FILTER(" + expr + ", Right(" + currentMember + ".MEMBER_CAPTION, " + filterValue.length() + ") = \"" + escapedValue + "\")";
            }
            default:
            {
                return expr;
            }
        }
    }

    // doubles the quotes so the value stays inside an MDX string literal
    private static String escapeMdxString(String value)
    {
        // A null value passes through as null. Example: the value a"b becomes a""b.
        if (value == null)
            return null;
        return value.replace("\"", "\"\"");
    }

    /**
     * Every value other than DESC yields ASC; callers only reach this when sorting is not NONE.
     */
    private static String mdxSorting(DashboardSortingType sorting)
    {
        if (sorting == DashboardSortingType.DESC)
        {
            return "DESC";
        }
        else
        {
            return "ASC";
        }
    }
    
    /**
     * Nests each current member around the expression, with one closing parenthesis per member.
     * Example: A.cm and B.cm around X give A.cm*(B.cm*(X)).
     */
    private static String crossJoinExpression(ArrayList<String> prevCurrentMembers, String expr)
    {
        StringBuilder result = new StringBuilder();
        
        for (String cm : prevCurrentMembers)
        {
            result.append(cm);
            result.append("*(");
        }
        
        result.append(expr);
        
        int pcmCount = prevCurrentMembers.size();
        for (int i = 0; i < pcmCount; i++)
        {
            result.append(")");
        }
        return NativeDataLayerUtility.getStringFromBuilder(result);
    }

    /**
     * Falls back to the element's own unique name when no hierarchy can be found for it.
     */
    private static String currentMemberExpression(XmlaDimensionElement f)
    {
        String hierarchy = XmlaUtils.getHierarchyForDimensionElement(f);
        if (hierarchy == null)
            return f.getUniqueName();
        return hierarchy + ".currentmember";
    }
    
    /**
     * Builds the FROM target as nested sub-selects around the cube. Each filtered axis field and
     * each qualifying filter-list element adds one level. Example: filters S1 and S2 on cube C
     * give (SELECT S1 ON COLUMNS FROM (SELECT S2 ON COLUMNS FROM [C])).
     */
    private String getFromClause(String mainMeasure, boolean sliceAvailable)
    {
        ArrayList<XmlaDimensionElement> allFields = new ArrayList<XmlaDimensionElement>();
        XmlaUtils.addAllFields(allFields, spec.getRows());
        XmlaUtils.addAllFields(allFields, spec.getColumns());
        
        ArrayList<String> subSelects = new ArrayList<String>();
        for (XmlaDimensionElement de : allFields)
        {
            // custom sets are not filtered through sub-selects
            if (de instanceof XmlaSet) 
                continue;
            if (de.getXmlaFilter() == null)
                continue;

            Filter filter = de.getXmlaFilter().getFilter();
            // Axis fields only become sub-selects for selected-value filters or date rules. Number
            // and string rules on an axis field are applied in its axis expression instead.
            if (! filter.getHasValidSelectedValuesFilter() &&
                    !(filter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE && filter instanceof XmlaDateFilter))
                continue;
            String expr = getExpressionForFilteredElement(de, mainMeasure);
            if (expr != null)
                subSelects.add(expr);
        }
        
        for (XmlaDimensionElement df : spec.getFilters())
        {
            // we already filtered them in the axis, don't do it twice
            if (XmlaUtils.isFieldInDataAxes(spec, df.getUniqueName()))
                continue;
            
            // single value selections on dimensions outside the axes are applied as slicers instead
            if (XmlaUtils.isDimensionInAxes(spec, df.getDimensionUniqueName()) || !sliceAvailable || !df.getXmlaFilter().getFilter().isSingleValueSelection())
            {
                String expr = getExpressionForFilteredElement(df, mainMeasure);
                if (expr != null)
                    subSelects.add(expr);
            }
        }
        
        StringBuilder from = new StringBuilder();
        int filterCount = subSelects.size();
        for (String subSel : subSelects)
        {
            from.append("(SELECT ");
            from.append(subSel);
            from.append(" ON COLUMNS FROM ");
        }
        
        // The cube name is wrapped in brackets as-is, without escaping.
        from.append("[");
        from.append(cubeName);
        from.append("]");
        
        for (int f = 0; f < filterCount; f++)
        {
            from.append(")");
        }

        return NativeDataLayerUtility.getStringFromBuilder(from);
    }
    
    /**
     * Returns a set expression for the element's filter, or null when nothing can be built. Rule
     * filters go to the date, number or string builders, and number rules rank with no earlier
     * current members. Selected values become either a caption FILTER joined by OR, or a literal
     * set. Callers skip null results.
     */
    private String getExpressionForFilteredElement(XmlaDimensionElement dimensionElement, String mainMeasure)
    {
        Filter filter = dimensionElement.getXmlaFilter().getFilter();
        
        if (filter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE)
        {
            if (filter instanceof XmlaDateFilter)
            {
                return getExpressionForDateFilter(dimensionElement, (XmlaDateFilter) filter);
            }
            
            String childrenExpr = childrenExpression(dimensionElement);
            // Every rule filter that is not a date filter is cast here, so it must be an
            // XmlaRegularFilter.
            XmlaRegularFilter regFilter = (XmlaRegularFilter)filter;
            
            if (regFilter.getFilterRule() instanceof XmlaNumberFilterRule)
            {
                return getExpressionForNumberFilterRule((XmlaNumberFilterRule)regFilter.getFilterRule(), childrenExpr, new ArrayList<String>(), mainMeasure);
            }
            else if (regFilter.getFilterRule() instanceof XmlaStringFilterRule)
            {
                return getExpressionForStringFilterRule((XmlaStringFilterRule)regFilter.getFilterRule(), childrenExpr, dimensionElement);
            }
            else
            {
                return null;
            }
        }

        if (!filter.getHasValidSelectedValuesFilter())
        {
            return null;
        }

        StringBuilder expr = new StringBuilder();
        boolean selectedValuesByMemberCaption = false;
        boolean selectedValuesUsesContainsOperator = false;

        if (filter instanceof XmlaRegularFilter)
        {
            XmlaRegularFilter regFilter = (XmlaRegularFilter)filter;
            selectedValuesByMemberCaption = regFilter.getSelectedValuesByMemberCaption();
            selectedValuesUsesContainsOperator = regFilter.getSelectedValuesUsesContainsOperator();
        }

        // Example: captions A and B give FILTER([Geo].[Country].members,
        // [Geo].[Country].currentmember.MEMBER_CAPTION = "A" OR
        // [Geo].[Country].currentmember.MEMBER_CAPTION = "B"). With the contains option, each test
        // becomes InStr(...) > 0.
        if (selectedValuesByMemberCaption)
        {
            String currentMemberExpression = currentMemberExpression(dimensionElement);

            expr.append("FILTER");
            expr.append("(");
            expr.append(XmlaUtils.getHierarchyForDimensionElement(dimensionElement) + ".members");
            expr.append(", ");

            boolean notFirst = false;
            for (FilterValue fv : filter.getSelectedValues())
            {
                if (notFirst)
                {
                    expr.append(" OR ");
                }
                else
                {
                    notFirst = true;
                }

                if (selectedValuesUsesContainsOperator)
                {
                    expr.append("InStr(");
                    expr.append(currentMemberExpression);
                    expr.append(".MEMBER_CAPTION, \"");
                    expr.append(fv.getValue() == null ? "" : escapeMdxString(fv.getValue().toString()));
                    expr.append("\") > 0");
                }
                else
                {
                    expr.append(currentMemberExpression);
                    expr.append(".MEMBER_CAPTION = \"");
                    expr.append(fv.getValue() == null ? "" : escapeMdxString(fv.getValue().toString()));
                    expr.append("\"");
                }
            }

            expr.append(")");
        }
        else
        {
            expr.append("{");

            boolean notFirst = false;
            for (FilterValue fv : filter.getSelectedValues())
            {
                if (notFirst)
                {
                    expr.append(", ");
                }
                else
                {
                    notFirst = true;
                }

                // Values are inserted verbatim without escaping, so each one must already be a
                // valid MDX member expression. A null value adds nothing but its separator.
                expr.append(fv.getValue() == null ? "" : fv.getValue().toString());
            }

            expr.append("}");
        }

        return NativeDataLayerUtility.getStringFromBuilder(expr);
    }

    /**
     * Builds an MDX expression for a date range
     */
    private String getExpressionForDateFilter(XmlaDimensionElement dimensionElement, XmlaDateFilter filter)
    {
        // A null range means no date restriction, and the element is then left unfiltered.
        DateRange range = FilterUtility.computeDateTimeRange(filter, 1, true, context, dashboardContext);
        if(range == null) {
            return null;
        }

        return expressionForDateRange(range.getFrom(), range.getTo(), dimensionElement);
    }


    /**
     * Returns FILTER(members, bounds) where the start is inclusive (>=) and the end exclusive (<).
     * A missing end is omitted. Both ends missing, or no key hierarchy found, give null. Example
     * with both ends: FILTER(K.Levels(1).Members, K.CURRENTMEMBER.MEMBERVALUE >=
     * vba!dateserial(y1, m1, d1) AND K.CURRENTMEMBER.MEMBERVALUE < vba!dateserial(y2, m2, d2)).
     */
    private String expressionForDateRange(Calendar from, Calendar to, XmlaDimensionElement dimensionElement)
    {
        if (NativeNullableUtility.isNullDateTime(from) && NativeNullableUtility.isNullDateTime(to))
            return null;
        
        String keyHierarchy = null;
        String membersExpression = null;

        // A level on a dimension that is not a date dimension filters its own members, compared
        // through its hierarchy's member values.
        if (dimensionElement != null && dimensionElement instanceof XmlaHierarchyLevel)
        {
            if (!metadata.isDateDimension(dimensionElement.getDimensionUniqueName()))
            {
                // give priority to a specific hierarchy level
                membersExpression = dimensionElement.getUniqueName() + ".Members";
                keyHierarchy = ((XmlaHierarchyLevel) dimensionElement).getHierarchyUniqueName();
            }
        }
        
        // Otherwise a date dimension uses its key hierarchy from the metadata, and a date
        // hierarchy uses itself.
        if (membersExpression == null)
        {
        String dimensionUniqueName = dimensionElement.getDimensionUniqueName();
        if (metadata.isDateDimension(dimensionElement.getDimensionUniqueName()))
        {
            keyHierarchy = metadata.getKeyHierarchy(dimensionUniqueName);
        }
        else if (dimensionElement instanceof XmlaHierarchy
                && metadata.isDateHierarchy(dimensionElement.getUniqueName())
                
        )
        {
                keyHierarchy = dimensionElement.getUniqueName();
        }
        
        if (keyHierarchy == null)
        {
            logger.error("(DateRange) No key hierarchy found for date dimension {0}", dimensionUniqueName);
            return null;
        }
            // only the 1st level of the key hierarchy is used
            membersExpression = keyHierarchy + ".Levels(1).Members";
        } 
        
        StringBuilder filterExpr = new StringBuilder();
           
        filterExpr.append("FILTER(");
        filterExpr.append(membersExpression);
        filterExpr.append(", ");
                
        // Only year, month and day are written, so any time of day in the range bounds has no
        // effect on the filter.
        if (!NativeNullableUtility.isNullDateTime(from))
        {
            int year = NativeExprUtility.getYear(NativeNullableUtility.unwrapDateTime(from));
            int month = NativeExprUtility.getMonth(NativeNullableUtility.unwrapDateTime(from));
            int day = NativeExprUtility.getDay(NativeNullableUtility.unwrapDateTime(from));
            
    
            filterExpr.append(keyHierarchy);
            filterExpr.append(".CURRENTMEMBER.MEMBERVALUE >= vba!dateserial(");
            filterExpr.append(NativeDataLayerUtility.intToString(year));
            filterExpr.append(", ");
            filterExpr.append(NativeDataLayerUtility.intToString(month));
            filterExpr.append(", ");
            filterExpr.append(NativeDataLayerUtility.intToString(day));
            filterExpr.append(")");
        }
        if (!NativeNullableUtility.isNullDateTime(to))
        {
            if (!NativeNullableUtility.isNullDateTime(from))
            {
                filterExpr.append(" AND ");
            }
            
            int year = NativeExprUtility.getYear(NativeNullableUtility.unwrapDateTime(to));
            int month = NativeExprUtility.getMonth(NativeNullableUtility.unwrapDateTime(to));
            int day = NativeExprUtility.getDay(NativeNullableUtility.unwrapDateTime(to));
            
            filterExpr.append(keyHierarchy);
            filterExpr.append(".CURRENTMEMBER.MEMBERVALUE < vba!dateserial(");
            filterExpr.append(NativeDataLayerUtility.intToString(year));
            filterExpr.append(", ");
            filterExpr.append(NativeDataLayerUtility.intToString(month));
            filterExpr.append(", ");
            filterExpr.append(NativeDataLayerUtility.intToString(day));
            filterExpr.append(")");
        }
        
        filterExpr.append(")");
        
        return NativeDataLayerUtility.getStringFromBuilder(filterExpr);
    }

    /**
     * Builds a braced, comma-separated set of the measures' unique names in list order; an empty
     * list gives {}.
     */
    private static String expressionForMeasureSet(ArrayList<XmlaMeasure> measures)
    {
        StringBuilder str = new StringBuilder();

        str.append("{");

        int measureCount = measures.size();
        for (int i = 0; i < measureCount; i++)
        {
            XmlaMeasure m = measures.get(i);
            if (i > 0)
                str.append(", ");
            str.append(m.getUniqueName());
        }
        str.append("}");

        return NativeDataLayerUtility.getStringFromBuilder(str);
    }
    
    /**
     * The last drill-down member wins over the element type, so drilling replaces the base set
     * with that member's children. Elements of other types are used by their unique name alone.
     */
    private static String childrenExpression(XmlaDimensionElement de)
    {
        if (de.getDrillDownMembers() != null && de.getDrillDownMembers().size() > 0)
        {
            XmlaMember member = de.getDrillDownMembers().get(de.getDrillDownMembers().size() - 1);
            String uniqueName = member.getUniqueName();
            return uniqueName + ".children";
        }
        else if (de instanceof XmlaDimension)
        {
            String defaultHierarchy = ((XmlaDimension) de).getDefaultHierarchy();
            return defaultHierarchy + ".children";
        }
        else if (de instanceof XmlaHierarchy)
        {
            return ((XmlaHierarchy) de).getUniqueName() + ".children";
        }
        else if (de instanceof XmlaHierarchyLevel)
        {
            return de.getUniqueName() + ".members";
        }
        else
        {
            return de.getUniqueName();
        }
    }
    
    /**
     * The copy made by fixDataSpec; every query method reads this and never the spec passed to the
     * constructor.
     */
    private XmlaDataSpec spec;
    /**
     * Getting the MDX query may append the dummy measure here, so this list can differ from the
     * spec's measures after that call.
     */
    private ArrayList<XmlaMeasure> nonCalculatedMeasures;
    private XmlaMetadata metadata;
    /**
     * This and dashboardContext are only passed to the date range computation.
     */
    private IDataLayerContext context;
    private String cubeName;
    private DashboardContext dashboardContext;
}

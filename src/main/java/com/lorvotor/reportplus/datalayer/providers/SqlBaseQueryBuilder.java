/*
 * Turns a dashboard request (model fields with filters and sort order, an optional summarization
 * spec and dataset metadata) into SQL text against a single table. process() runs once and fills
 * shared clause lists in a fixed order: explicitly selected fields, then filters (projection,
 * WHERE and ORDER BY), then summarization, which replaces the projection and GROUP BY and may move
 * value filters into an outer query over the aggregated rows. getQuery, getPagedQuery and
 * getDistinctValuesQuery call process() first and assemble text from those lists; the total
 * queries read its WHERE list without calling it. getResultMetadata describes the columns the main
 * query returns. Values are written into the SQL as escaped literals, and protected flags and
 * overridable methods let a dialect change identifier quoting, limit syntax, null ordering and
 * date bucketing, whose default form uses SQLite strftime.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardNumberRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.DashboardTimeRuleType;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TimeFilter;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.SqlQuery;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.engine.NativeDateFilterUtility;
import com.lorvotor.reportplus.datalayer.engine.NativeSqlBaseDateTimeFormatter;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.engine.util.SqlIdentifierDelimiterType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class SqlBaseQueryBuilder
{
	/**
	 * Shared by all instances; used for field-not-found, wrong-type and internal summarization
	 * errors.
	 */
	protected static ILogger logger = LoggerFactory.getInstance().getLogger("SqlBaseQueryBuilder");
	
	/**
	 * Both contexts go to FilterUtility when date filter ranges are computed; the data-layer
	 * context is also handed to date aggregation expressions.
	 */
	protected IDataLayerContext dataLayerContext;
	protected IDataLayerRequestContext requestContext;
	
    /**
     * Name of the table to query.
     */
    protected String table;
    
    /**
     * True when limit clauses are added as " LIMIT x" at the end of the query.
     * When false, the syntax SELECT TOP x a, b, c FROM table is used.
     */
    protected boolean useAnsiSqlLimit; //" LIMIT x" at the end of the query.

    /**
     * True if we can use a limit keyword when getting data. When false, the query is passed to processQuery with the limit.
     */
    protected boolean limitInQuery;
    
    /**
     * When true, a nested query becomes a named WITH entry (_rp_main_table, _rp_post_table)
     * instead of a parenthesized derived table.
     */
    protected boolean useWithForNestedSelects;
    
    /**
     * Formats Calendar values into the literal text that serializeDateValue,
     * serializeDateTimeValue and serializeTimeValue wrap in single quotes.
     */
    protected NativeSqlBaseDateTimeFormatter dateTimeFormatter;
    
    /**
     * When true, top and bottom item subqueries are wrapped as SELECT * FROM (...) SUBQUERY inside
     * the IN list.
     */
    protected boolean shouldNestSubquery;
    /**
     * When true, a derived table built from an inner query gets the alias SUBQUERY after its
     * closing parenthesis.
     */
    protected boolean shouldAppendSubquery;
    
    /**
     * Switches nullIfEmptyString from nullif(x, '') to the equivalent CASE WHEN x = '' THEN NULL
     * ELSE x END form.
     */
    protected boolean nullIfIsUnavailable;

    /**
     * When true, string filters compare the raw column against the lowercased value; otherwise the
     * column is wrapped in getLowerExpression as well.
     */
    protected boolean assumeCaseInsensitiveStringCompare;
    
    /**
     * Only buildQuery reads it: when true, no SELECT list is written and the main query text
     * starts at FROM.
     */
    protected boolean projectionNotSupported;
    
    /**
     * When true, addOrderByClause adds neither a NULLS suffix nor the CASE null-ranking key.
     */
    protected boolean assumeNullsFirstSorting; //Use it to know if we need to add " NULLS FIRST" explicitly when sorting.
    
    /**
     * When true, aggregated values and date buckets are aliased with the field name or aggregation
     * label instead of the generated _rp_aggvalue_N and _rp_agg_ names, and the total queries
     * alias their values too.
     */
    protected boolean aggregationAliasIsActualFieldName;
    
    /**
     * When true and GROUP BY aliases are supported, date buckets are grouped and named for ORDER
     * BY by their 1-based column position instead of their alias.
     */
    protected boolean usePositionAlias;
    
    /**
     * Model fields that drive projection, sorting and WHERE terms; also searched by name for the
     * sort order and date settings of summarized fields. When null, processFilters adds nothing.
     */
    private ArrayList<Field> filters;
    
    /**
     * When null, or with no rows, columns or values, the query is a plain row listing. The
     * total-query methods need it to be non-null.
     */
    private SummarizationSpec summarizationSpec;

    /**
     * Set together by processSummarization, only when a value filter needs an outer query and WITH
     * is used; buildQuery then prepends WITH name AS (definition).
     */
    private String mainTableName, mainTableDefinition;
    
    /**
     * Raw SELECT terms (identifiers, or expression AS alias) joined with commas by buildQuery;
     * processSummarization replaces the list.
     */
    private ArrayList selectedFieldNames;
    
    /**
     * Terms joined with AND; while processSummarization handles value filters the field points at
     * postWhereClauses, then is restored.
     */
    private ArrayList whereClauses;

    /**
     * Each entry is a complete sort key with direction; some entries are extra CASE null-ranking
     * keys written by addOrderByClause.
     */
    private ArrayList orderByClauses;
    
    /**
     * Grouping terms: identifiers, expressions, aliases or 1-based ordinals, depending on the
     * dialect flags.
     */
    private ArrayList groupByClauses;

    /**
     * Null until a value filter needs the aggregated rows; when non-null, buildQuery wraps the
     * main query and filters it from outside.
     */
    private ArrayList postWhereClauses;
    
    /**
     * Null until a value field is sorted; when non-null it is the only ORDER BY buildQuery writes,
     * placed after any outer WHERE.
     */
    private ArrayList postOrderByClauses;
    
    /**
     * Dataset fields used for types, labels and calculated-field expressions; the summarization
     * and total paths need it set.
     */
    private DatasetMetadata tableMetadata;
    
    /**
     * Three parallel lists, one entry per result column in SELECT order; every add goes to all
     * three so the indexes stay aligned for getResultMetadata.
     */
    private ArrayList resultFieldIds;
    private ArrayList resultFieldLabels;
    private ArrayList resultFieldTypes;

    /**
     * Maps an alias or identifier written in the SELECT list to the expression behind it, so ORDER
     * BY can fall back to the expression when aliases are not allowed there.
     */
    private HashMap definedAliases;

    /**
     * Guards process() so the clause lists are built once; later changes to selected fields or
     * flags do not affect the built lists.
     */
    private boolean processed;

    /**
     * Read only during process(): when true, hidden model fields are still projected.
     */
    private boolean _ignoreFieldHiding;

    public boolean setIgnoreFieldHiding(boolean value) { return _ignoreFieldHiding = value; }
    public boolean getIgnoreFieldHiding() { return _ignoreFieldHiding; }

    /**
     * Read by buildQuery: with no selected field names, true emits * instead of listing the
     * metadata fields.
     */
    private boolean _selectAllFields;

    public boolean setSelectAllFields(boolean value) { return _selectAllFields = value; }
    public boolean getSelectAllFields() { return _selectAllFields; }
    
    /**
     * When non-empty, these fields form the projection and filter fields are no longer projected;
     * read only during the first process() call.
     */
    private ArrayList<Field> _selectedFields;

    public ArrayList<Field> setSelectedFields(ArrayList<Field> value) { return _selectedFields = value; }
    public ArrayList<Field> getSelectedFields() { return _selectedFields; }

    /**
     * Set on field-not-found and internal summarization errors; nothing here resets it, so it
     * holds the latest error over the builder's life.
     */
    private ReportPlusError _lastError;

    private ReportPlusError setLastError(ReportPlusError value) { return _lastError = value; }
    public ReportPlusError getLastError() { return _lastError; }

    /**
     * Without metadata no result fields are recorded, so getResultMetadata returns null for this
     * builder.
     */
    public SqlBaseQueryBuilder(String tableName, ArrayList<Field> filtersList, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
    {
    	this(tableName, filtersList, dataLayerContext, requestContext, null, null);
    }
    
    public SqlBaseQueryBuilder(String tableName,
    		ArrayList<Field> filtersList, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext,
    		SummarizationSpec summarization, DatasetMetadata metadata)
    {
    	this.dataLayerContext = dataLayerContext;
    	this.requestContext = requestContext;
    	
        // Written into FROM exactly as given, without getSafeIdentifier, so it may be a table name
        // or a parenthesized subquery; processSummarization swaps it temporarily.
        this.table = tableName;
        this.filters = filtersList;
        this.summarizationSpec = summarization;
        this.tableMetadata = metadata;

        this.setSelectAllFields(false);
        this.setIgnoreFieldHiding(false);

        this.selectedFieldNames = new ArrayList();
        this.whereClauses = new ArrayList();
        this.orderByClauses = new ArrayList();
        this.groupByClauses = new ArrayList();

    	this.resultFieldIds = new ArrayList();
    	this.resultFieldLabels = new ArrayList();
    	this.resultFieldTypes = new ArrayList();

        // Limits go into the query text by default; with useAnsiSqlLimit left false that means
        // SELECT TOP n. postWhereClauses and postOrderByClauses start null, which buildQuery reads
        // as a single-level query.
        this.limitInQuery = true;
        
        dateTimeFormatter = new NativeSqlBaseDateTimeFormatter();
	           
	    this.definedAliases= new java.util.HashMap();	    
    }

    /**
     * Order matters: processFilters projects filter fields only if processSelectedFields added
     * none, and processSummarization runs last because it discards that projection and GROUP BY
     * and rebuilds them, keeping the WHERE clauses.
     */
    public void process()
    {
        if (processed)
            return;

        processSelectedFields();
        processFilters(this.filters);
        processSummarization();
        processed = true;
    }

    /**
     * Returns the identifier of a field or table that is safe to use in a query, escaping it if necessary.
     * By default, it encloses the identifier in brackets (identifier -> [identifier]).
     * Use to escape table names as well as column names.
     * Implementors must override it if a database uses a different identifier delimiter.
     */
    public String getSafeIdentifier(String identifier)
    {
        return EngineUtility.delimitSqlIdentifier(identifier, SqlIdentifierDelimiterType.BRACKETS);
    }

    /**
     * When true, GROUP BY names the column alias; otherwise the full expression is repeated there.
     */
    protected boolean supportsGroupByAlias()
    {
        return true; // Field aliases are honored in GROUP BY when creating a query.
    }

    /**
     * When false and a row field sorts case-insensitively, processSummarization adds an extra
     * lowered column instead of writing an expression into ORDER BY.
     */
    protected boolean supportsOrderByExpressions()
    { 
        return true;
    }

    /**
     * When false, ORDER BY uses the expression behind an alias, and addOrderByClause skips the
     * CASE null-ranking key.
     */
    protected boolean supportsOrderByAlias()
    {
        return true;
    }

    /**
     * Returns true if the underlying database supports "COLLATE NOCASE".
     */
    protected boolean supportsCollate() { return true; }

    /**
     * Returns true if the underlying database supports the "NULLS FIRST" and "NULLS LAST" clauses.
     */
    protected boolean supportsNullsFirst() { return false; }
    
    public boolean supportsPaging()
    {
        return false;
    }

    /**
     * Builds one row per distinct value of fieldId, applying the builder's WHERE clauses plus an
     * optional case-insensitive substring search and a NOT NULL test. Additional fields come back
     * as MIN per group so they fit the GROUP BY. Example with search "ab", maxRows 10 and TOP
     * syntax: SELECT TOP 10 [City] FROM t WHERE LOWER([City]) LIKE '%ab%' GROUP BY [City] ORDER BY
     * LOWER([City]) ASC.
     */
    public String getDistinctValuesQuery(
        String fieldId, 
        DashboardDataType fieldType,
        String search,
        ArrayList<String> additionalSelectedFields,
        int maxRows,
        boolean notNull,
        boolean keepOriginalOrdering)
    {
        process();

        StringBuilder query = new StringBuilder();
        String columnIdentifier = getSafeIdentifier(fieldId);
        
        boolean hasAdditionalFields = additionalSelectedFields != null && additionalSelectedFields.size() > 0;
        // With keepOriginalOrdering, groups sort by MIN(_rp_rowid), the smallest row id in which
        // each value occurs.
        String sortByField = keepOriginalOrdering ? "_rp_rowid" : fieldId;
        
        if (keepOriginalOrdering) {
            // The ORDER BY is done on "_rp_rowid", so that field is added to the selected fields too.
            additionalSelectedFields = ensureStringInList(additionalSelectedFields, sortByField);
            hasAdditionalFields = true;
        }

        query.append("SELECT");
        // TOP goes right after SELECT; the LIMIT form is appended at the end instead, and with
        // limitInQuery false neither is written.
        if (this.limitInQuery && maxRows > 0 && !this.useAnsiSqlLimit)
            query.append(" TOP ").append(NativeDataLayerUtility.intToString(maxRows));
        query.append(" ").append(columnIdentifier);

        if (hasAdditionalFields) {
            for (String field : additionalSelectedFields) {
                // The alias repeats the field name, so ORDER BY on _rp_rowid refers to the
                // aggregated value.
                query.append(", MIN(").append(getSafeIdentifier(field)).append(") AS ").append(getSafeIdentifier(field));
            }
        }
        query.append(" FROM ").append(this.table).append("\n");

        // andClause records that a condition was written so the next one is joined with AND; it
        // stays empty right after a bare WHERE.
        String andClause = "";
        if (search != null && search.length() > 0)
        {
            // The search text is lowercased and quote-escaped to match the lowered column; LIKE
            // '%...%' makes it a substring match.
            query.append("WHERE ").append(getLowerExpression(columnIdentifier)).append(" LIKE '%").append(escapeStringValue(StringHelper.toLowerCaseInvariant(search))).append("%'\n");
            andClause = "AND\n";
        }
        else if (notNull || whereClauses.size() > 0) {
            query.append("WHERE ");
        }

        if (notNull)
        {
            if (andClause.length() > 0)
                query.append(andClause);
                
            query.append(columnIdentifier).append(" IS NOT NULL ");
            andClause = "AND";
        }

        // appendClause writes nothing for an empty list; otherwise it writes the pending AND (or
        // an empty prefix after a bare WHERE) and joins the builder's filters with AND.
        appendClause(andClause, this.whereClauses, " AND ", query);

        query.append(" GROUP BY ");
        query.append(columnIdentifier);
        query.append(" ORDER BY ");
        // Strings sort case-insensitively; the row id and non-string values sort as stored.
        if (!keepOriginalOrdering && (fieldType == DashboardDataType.STRING1))
            query.append(getLowerExpression(getSafeIdentifier(sortByField)));
        else
            query.append(getSafeIdentifier(sortByField));
        query.append(" ASC");

        if (this.limitInQuery && maxRows > 0 && this.useAnsiSqlLimit)
            query.append("\nLIMIT ").append(NativeDataLayerUtility.intToString(maxRows));

        // Without in-query limits, processQuery receives the text and the row count; the base
        // returns the text unchanged.
        if (!this.limitInQuery && maxRows > 0)
            return processQuery(NativeDataLayerUtility.getStringFromBuilder(query), maxRows);
        else
            return NativeDataLayerUtility.getStringFromBuilder(query);            
    }	    

    /**
     * Returns a new list with the caller's items in order, plus value at the end if absent; a null
     * input yields a list holding only value, and the caller's list is not modified.
     */
    private ArrayList<String> ensureStringInList(ArrayList<String> values, String value) {
        ArrayList<String> newValues = new ArrayList<String>();
        boolean found = false;
        if (values != null)
            for (String v: values) {
                if (v.equals(value))
                    found = true;
                newValues.add(v);
            }
        if (!found)
            newValues.add(value);
        return newValues;
    }

    /**
     * The values bound to "?" placeholders of the built queries. This builder writes values into
     * the SQL text, so it has none.
     */
    public ArrayList getParameters()
    {
        // A new list on every call, handed to SqlQuery by the total queries.
        return new ArrayList();
    }

    /**
     * Called whenever limitInQuery is false and a limit applies, including every top/bottom
     * subquery; the base returns the query unchanged, so no row limit is applied unless a subclass
     * overrides it.
     */
    protected String processQuery(String query, int maxRows)
    {
        return query;
    }
    
    /**
     * Builds the full unlimited query and makes sure it has an ORDER BY, falling back to ORDER BY
     * 1, the first column. The check looks for the words anywhere in the text.
     */
    public String getPagedQuery(int pageSize, int pageOffset)
    {
        process();

        StringBuilder query = new StringBuilder();

        // Pivot queries with column fields get no ORDER BY from buildQuery; plain queries and
        // row-only summaries do.
        boolean generateOrderBy = (this.summarizationSpec == null || this.summarizationSpec.getColumns().size() == 0);
        String queryBuilt = buildQuery(0, generateOrderBy);
        query.append(queryBuilt);
        if(!NativeStringUtility.contains(queryBuilt, "ORDER BY")){
        	query.append(" ORDER BY 1 ");
        }
        return NativeDataLayerUtility.getStringFromBuilder(query);
    }
    
    /**
     * A maxRecords of zero or less means no limit is written.
     */
    public String getQuery(int maxRecords)
    {
        process();

        boolean generateOrderBy = (this.summarizationSpec == null || this.summarizationSpec.getColumns().size() == 0);
        return buildQuery(maxRecords, generateOrderBy);
    }

    /**
     * Groups only by the spec's column fields and aggregates the values; returns null when there
     * are no column fields.
     */
    public IQuery getQueryForTotalRow()
    {
        if (this.summarizationSpec.getColumns().size() == 0)
            return null;
        return getQueryForTotalWithFields(this.summarizationSpec.getColumns());
    }
    
    /**
     * Groups by the spec's row fields; returns null when the spec has no column fields.
     */
    public IQuery getQueryForTotalColumn()
    {
        if (this.summarizationSpec.getColumns().size() == 0)
            return null;
        return getQueryForTotalWithFields(this.summarizationSpec.getRows());
    }

    /**
     * Aggregates the values over all filtered rows with no grouping; null when there is neither a
     * row nor a column field, or no value field.
     */
    public IQuery getQueryForGrandTotalCells()
    {
        if ((this.summarizationSpec.getColumns().size() == 0 && this.summarizationSpec.getRows().size() == 0) 
        		|| this.summarizationSpec.getValues().size() == 0)
            return null;
        return getQueryForTotalWithFields(null);
    }


    /**
     * The lists are filled by process(), so before it runs, or when nothing was recorded, the
     * table's own metadata is returned as is; otherwise a new metadata lists the recorded ids,
     * types and labels in SELECT order.
     */
    public DatasetMetadata getResultMetadata()
    {
        if (this.resultFieldIds == null || this.resultFieldIds.size() == 0)
        {
            return this.tableMetadata;
        }

        DatasetMetadata metadata = new DatasetMetadata();

        int fieldCount = this.resultFieldIds.size();
        for (int f = 0; f < fieldCount; f++)
        {
        	DatasetField field = new DatasetField((String)this.resultFieldIds.get(f), (DashboardDataType)this.resultFieldTypes.get(f));
            field.setLabel((String)this.resultFieldLabels.get(f));
            metadata.addField(field);
        }

        return metadata;          
    }

    /**
     * Assembles the main SELECT from the clause lists (projection, FROM, WHERE, GROUP BY, ORDER
     * BY), then, if value filters exist, an outer query over it. Example with a value filter and
     * no WITH: SELECT * FROM (SELECT [Region], SUM([Sales]) AS _rp_aggvalue_1 FROM t GROUP BY
     * [Region]) WHERE _rp_aggvalue_1 > 100, followed by any value ORDER BY and LIMIT.
     */
    private String buildQuery(int maxRecords, boolean generateOrderBy)
    {
    	StringBuilder queryPrefix = null;
    	
    	// The WITH prefix exists only when processSummarization stored a main-table definition;
    	// subqueries in the outer filters refer to it by name.
    	if (this.useWithForNestedSelects && 
    			this.mainTableName != null && this.mainTableDefinition != null)
    	{
    		queryPrefix = new StringBuilder();
    		
    		queryPrefix.append("WITH ");
    		queryPrefix.append(this.mainTableName);
            queryPrefix.append(" AS (");
    		queryPrefix.append(this.mainTableDefinition);
    		queryPrefix.append(") ");
    	}
    	
        StringBuilder query = new StringBuilder();
        
        if (!this.projectionNotSupported)
        {
            query.append("SELECT ");
            // With an outer query the limit belongs to it, so the inner SELECT gets no TOP.
            if (this.postWhereClauses == null)
            {
                if (this.limitInQuery && !this.useAnsiSqlLimit && maxRecords > 0)
                {
                    query.append(" TOP ").append(NativeDataLayerUtility.intToString(maxRecords)).append(" ");
                }
            }

            // No explicit projection: list every metadata field by quoted name, or * when there is
            // no metadata or all fields are requested.
            if (this.selectedFieldNames.size() == 0)
            {
                if (this.tableMetadata != null && !getSelectAllFields()) {
                	boolean first = true;

                    for (DatasetField f: tableMetadata.getFields()) {
                    	if (first)
                            first = false;
                        else
                            query.append(", ");
                        query.append(getSafeIdentifier(f.getName()));
                    }
                }
                else {
                    query.append("* ");
                }
            }
            else
            {
                appendClause(null, this.selectedFieldNames, ", ", query);
            }
        }
        query.append("\n FROM ");
        query.append(this.table);
        query.append(" "); // Using alias for table name is not currently supported.
        appendClause("WHERE", this.whereClauses, " AND ", query);
        appendClause("GROUP BY", this.groupByClauses, ", ", query);
        // The inner ORDER BY is left out when value sorting takes over, and also whenever a WITH
        // prefix is present.
        if (generateOrderBy && this.postOrderByClauses == null && queryPrefix == null)
        {
            appendClause("ORDER BY", this.orderByClauses, ", ", query);
        }
        
        if (this.postWhereClauses != null)
        {
            String innerQuery = NativeDataLayerUtility.getStringFromBuilder(query);
            query = new StringBuilder();
            
            // With a WITH prefix, _rp_post_table continues its list after a comma, because the
            // prefix is prepended later: WITH _rp_main_table AS (...) , _rp_post_table AS (...)
            // SELECT * FROM _rp_post_table.
            if (this.useWithForNestedSelects)
            {
            	if(queryPrefix == null){
            		query.append("WITH ");
            	}
            	else {
            		query.append(", ");
            	}
            	query.append("_rp_post_table AS (").append(innerQuery).append(") ");
            	innerQuery = "_rp_post_table";
            }
            else
            {
                innerQuery = "(" + innerQuery + ")";
                if (this.shouldAppendSubquery)
                    innerQuery = innerQuery + " SUBQUERY ";
            }
            
            query.append("SELECT ");
            
            // The outer query carries the TOP limit, so the limit counts filtered aggregated rows.
            if (this.limitInQuery && !this.useAnsiSqlLimit && maxRecords > 0)
            {
                query.append(" TOP ").append(NativeDataLayerUtility.intToString(maxRecords)).append(" ");
            }
            query.append(" * FROM ").append(innerQuery).append(" ");
            appendClause("WHERE", this.postWhereClauses, " AND ", query);
        }
        
        // Value sorting orders the outermost result, after any outer WHERE.
        if (this.postOrderByClauses != null)
        {
            appendClause("ORDER BY", this.postOrderByClauses, ", ", query);
        }
        
        // LIMIT is the last term, after the outer ORDER BY.
        if (this.limitInQuery && this.useAnsiSqlLimit && maxRecords > 0)
        {
            query.append("\nLIMIT ").append(NativeDataLayerUtility.intToString(maxRecords));
        }
        
        String queryStr = NativeDataLayerUtility.getStringFromBuilder(query);
        
        if (queryPrefix != null)
        {
        	queryStr = NativeDataLayerUtility.getStringFromBuilder(queryPrefix) + " " + queryStr;
        }

        // processQuery sees the full text, WITH prefix included.
        if (!this.limitInQuery && maxRecords > 0)
            return processQuery(queryStr, maxRecords);
        
        return queryStr;
    }

    /**
     * Only STRING1 fields sort case-insensitively; a null field never does.
     */
    protected boolean ignoreCaseOrderingByField(Field field)
    {
        return field != null && field.getFieldType() == DashboardDataType.STRING1;
    }

    /**
     * Builds a standalone aggregate query for totals: groups by the given dimension fields (none
     * when null), selects each non-calculated value aggregated, and reuses the main WHERE clauses
     * over the original table. It keeps its own select, group and order lists; of the builder's
     * state only definedAliases keeps an entry, as the result-list entries a date dimension adds
     * are removed again. Returns null when nothing would be selected.
     */
    private IQuery getQueryForTotalWithFields(ArrayList<SummarizationDimensionField> fields)
    {
        ArrayList selectFields = new ArrayList();
        ArrayList groupByFields = new ArrayList();
        ArrayList orderByFields = new ArrayList();

        ArrayList<DatasetField> resultFields = new ArrayList<DatasetField>();
        
        if (fields != null && fields.size() > 0)
        {
            for (SummarizationDimensionField field: fields)
            {
                DatasetField dsField = this.tableMetadata.getFieldWithName(field.getFieldName());

                // Unknown fields are logged, recorded as the last error and left out of the query.
                if (dsField == null)
                {
                    logger.error("In Query4Total, field not found: {}", field.getFieldName());
                    setLastError(new ReportPlusError("Field not found: " + field.getFieldName()));
                    continue;
                }

                boolean isDateAggregation = false;
                DashboardDataType fieldType = dsField.getType();
                String aggExpression;
                String alias;
                
                // Only a date dimension over a DATE, DATE_TIME or TIME column is bucketed;
                // anything else groups on the plain value.
                if (field instanceof SummarizationDateField && 
                		this.tableMetadata != null && 
                		(fieldType == DashboardDataType.DATE ||
                		fieldType == DashboardDataType.DATE_TIME ||
                		fieldType == DashboardDataType.TIME)) 
                {
                    isDateAggregation = true;
                }

                if (isDateAggregation)
                {
                    // The type was checked above, so processDateAggregationField adds exactly one
                    // entry to each result list and removing the last one restores them.
                    alias = processDateAggregationField((SummarizationDateField) field, dsField, selectFields, groupByFields);
                    // The main query's result lists describe only its own columns.
                    int lastResultField = this.resultFieldIds.size() - 1;
                    this.resultFieldIds.remove(lastResultField);
                    this.resultFieldLabels.remove(lastResultField);
                    this.resultFieldTypes.remove(lastResultField);
                    aggExpression = (String) this.definedAliases.get(alias);
                }
                else
                {
                    // A calculated field selects its expression under the field's identifier;
                    // grouping uses that identifier when aliases are allowed, else the expression.
                    String fieldName = getSafeIdentifier(field.getFieldName());
                    if (dsField.getExpression() != null){
                        selectFields.add(dsField.getExpression() + " AS " + fieldName);
                        aggExpression = dsField.getExpression();

                        if (this.supportsGroupByAlias())
                            groupByFields.add(fieldName);
                        else
                            groupByFields.add(dsField.getExpression());
                    }else{
                        selectFields.add(fieldName);
                        aggExpression = fieldName;

                        groupByFields.add(fieldName);
                    }
                    alias = fieldName;
                }

                // Sort direction follows the model field of the same name; without one it is
                // ascending and case-sensitive.
                String sorting = "ASC";
                boolean ignoreCase = false;
                if (this.filters != null)
                {
                    Field modelField = DashboardModelUtils.getField(this.filters, field.getFieldName());
                    if (modelField != null)
                    {
                    	sorting = (modelField.getSorting() == DashboardSortingType.DESC) ? "DESC" : "ASC";
                    	
                        ignoreCase = ignoreCaseOrderingByField(modelField);
                    }
                }
                // Ordering uses the alias when allowed, else the expression behind it;
                // takeCareOfNulls adds null ranking.
                if (supportsOrderByAlias())
                    addOrderByClause(orderByFields, alias, sorting, ignoreCase, true);
                else
                    addOrderByClause(orderByFields, aggExpression, sorting, ignoreCase, true);

                resultFields.add(dsField);
            }
        }

        
        for (SummarizationValueField valueField: this.summarizationSpec.getValues())
        {
            // Calculated value fields are not selected here.
            if (valueField.getIsCalculated())
            {
                continue;
            }
            
            DatasetField valueDsField = this.tableMetadata.getFieldWithName(valueField.getFieldName());
            String valueFieldName = getSafeIdentifier(valueField.getFieldName());
            
            // A value backed by an expression is aggregated over that expression rather than over
            // a column name.
            String selectValue = getSelectClauseForAggregation(valueField.getAggregationType(), 
            		((valueDsField != null && valueDsField.getExpression() != null) ? valueDsField.getExpression() : valueFieldName));
            
            if (this.aggregationAliasIsActualFieldName)
            {
                String resultFieldId = this.summarizationSpec.getKeepOriginalNameForAggregatedFields() ? 
                		valueField.getFieldName() : 
                		DashboardModelUtils.getAggregationLabel(valueField.getFieldName(), valueField.getAggregationType());
                selectValue = selectValue + " AS " + getSafeIdentifier(resultFieldId);
            }
            selectFields.add(selectValue);

            // Each value result is typed NUMBER regardless of aggregation and named after its
            // source field.
            DatasetField resultField = new DatasetField(valueField.getFieldName(), DashboardDataType.NUMBER);
            resultFields.add(resultField);
        }

        if (selectFields.size() == 0)
        {
            return null;
        }

        StringBuilder query = new StringBuilder();
        // SELECT terms are joined with a bare comma; appendClause skips WHERE, GROUP BY and ORDER
        // BY when their lists are empty.
        appendClause("SELECT", selectFields, ",", query);
        query.append("\nFROM ");
        query.append(this.table);
        appendClause("WHERE", this.whereClauses, " AND ", query);
        appendClause("GROUP BY", groupByFields, ", ", query);
        appendClause("ORDER BY", orderByFields, ", ", query);

        String sql = NativeDataLayerUtility.getStringFromBuilder(query);

        return new SqlQuery(sql, resultFields, getParameters());
    }

    /**
     * Adds one or two sort keys for alias. Unless nulls are assumed first or takeCareOfNulls is
     * false, nulls go first for ASC and last for DESC, by a NULLS suffix when supported, else by a
     * preceding CASE key in the same direction. Example: [Name], DESC, ignoreCase and base flags
     * give (CASE WHEN [Name] IS NULL THEN 0 ELSE 1 END) DESC, then [Name] COLLATE NOCASE DESC.
     */
    protected void addOrderByClause(ArrayList list, String alias, String sorting, boolean ignoreCase, boolean takeCareOfNulls)
    {
        String nullsOrderSuffix = "";
        if (!this.assumeNullsFirstSorting && takeCareOfNulls)
        {
            if (this.supportsNullsFirst())
                nullsOrderSuffix = sorting.equals("DESC") ? " NULLS LAST" : " NULLS FIRST";
            else if (this.supportsOrderByAlias())
            {
                String sortExpression = "(CASE WHEN " + alias + " IS NULL THEN 0 ELSE 1 END) " + sorting;
                list.add(sortExpression);
            }
        }

        // Case-insensitive order uses COLLATE NOCASE when available, otherwise the lowered
        // expression.
        if (supportsCollate() && ignoreCase)
            list.add(alias + " COLLATE NOCASE " + sorting + nullsOrderSuffix);
        else if (ignoreCase)
            list.add(getLowerExpression(alias) + " " + sorting + nullsOrderSuffix);
        else
            list.add(alias + " " + sorting + nullsOrderSuffix);
    }

    /**
     * Writes nothing for a null or empty list, so an absent WHERE or GROUP BY leaves no keyword
     * behind. Otherwise writes a newline, the keyword and a space (only the newline when clause is
     * null), then the terms joined by separator; every term must be a String.
     */
    private void appendClause(String clause, ArrayList terms, String separator, StringBuilder query)
    {
        if (terms == null || terms.size() == 0)
        {
            return;
        }

        if (clause != null)
        {
            query.append("\n");
            query.append(clause);
            query.append(" ");
        }
        else
        {
            query.append("\n");
        }
        
        int termCount = terms.size();

        for (int i = 0; i < termCount; i++) 
        {
            String term = (String)terms.get(i);
            if (i > 0)
            {
                query.append(separator);
            }
            query.append(term);
        }
    }

    /**
     * Only row fields receive sort keys from processSummarization; column fields get none.
     */
    private boolean isInSummarizationRows(String fieldName)
    {
        for (SummarizationDimensionField summarizationField : this.summarizationSpec.getRows())
        {
            if (summarizationField.getFieldName().equals(fieldName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Projects each selected field by its quoted name, without resolving calculated-field
     * expressions, and records its result metadata.
     */
    private void processSelectedFields()
    {
        if (this.getSelectedFields() == null || this.getSelectedFields().size() == 0)
        {
            // No specific fields were selected for the query.
            return;
        }
        
        for (Field sf: this.getSelectedFields())
        {
            addSelectedField(sf, getSafeIdentifier(sf.getFieldName()));
        }
    }

    /**
     * If the specified field is a Calculated Field with an expression, returns the expression.
     * Otherwise, returns the safe identifier.
     */
    private String resolveExpression(Field customField, String safeIdentifier)
    {
        DatasetField dsField;
        // The assignment inside the condition reuses the lookup for the expression test.
        return tableMetadata != null && (dsField = tableMetadata.getFieldWithName(customField.getFieldName())) != null && (dsField.getExpression() != null)
        		? dsField.getExpression() : safeIdentifier;
    }
    
    /**
     * Walks the model fields once; for each it projects the field when no explicit selection
     * exists, adds its sort key, then turns its filter into a WHERE term. Projection and sorting
     * use the quoted field name, while the WHERE term uses the calculated-field expression when
     * there is one, since SQL does not let WHERE refer to a SELECT alias.
     */
    private void processFilters(ArrayList<Field> fieldsList)
    {
    	if(fieldsList == null) {
    		return;
    	}
    	
        boolean emptySelectedFields = this.getSelectedFields() == null || this.getSelectedFields().size() == 0;
        
        for (Field field: fieldsList)
        {
            String columnIdentifier = getSafeIdentifier(field.getFieldName());

            if (emptySelectedFields)
            {
                // Hidden fields are ignored unless field hiding is ignored.
	            if (this.getIgnoreFieldHiding() || !field.getIsHidden())
	                addSelectedField(field, columnIdentifier);
            }

            // Sort keys are only added while canAddOrderBy allows, which it does not for a
            // summarized query; processSummarization orders row fields itself.
            if (field.getSorting() != DashboardSortingType.NONE && canAddOrderBy(field.getFieldName()))
            {
                addOrderByClause(this.orderByClauses, columnIdentifier, getSortingText(field.getSorting()), ignoreCaseOrderingByField(field), true);
            }
            

            Filter filter = field.getFilter();
            // Fields without a filter, or set to all values, still took part in projection and
            // sorting above.
            if (filter == null || filter.getFilterType() == DashboardFilterEnumType.ALL_VALUES)
            {
                continue;
            }

            columnIdentifier = resolveExpression(field, columnIdentifier);

            // Excludes empty values; for strings nullif turns '' into null first, so both are
            // dropped, e.g. nullif([Name], '') is not null.
            if (filter.getFilterType() == DashboardFilterEnumType.FILTER_EMPTY_VALUES)
            {
            	String prefix;
                if (field.getFieldType() == DashboardDataType.STRING1)
                    prefix = nullIfEmptyString(columnIdentifier);
                else
                    prefix = columnIdentifier;
                this.whereClauses.add(prefix + " is not null");
                continue;
            }

            if (filter.getFilterType() == DashboardFilterEnumType.SELECTED_VALUES && filter.getSelectedValues() != null)
            {
                if (filter.getSelectedValues().size() == 1)
                {
                    FilterValue filterValue = filter.getSelectedValues().get(0);
                    StringBuilder cond = new StringBuilder();

                    // A single null, empty or NaN selection means the empty bucket: nullif(col,
                    // '') is null matches null and, for text, ''.
                    if (filterValue.getValue() == null || filterValue.getValue().equals("") || isNan(filterValue.getValue()))
                    {
                        cond.append(nullIfEmptyString(columnIdentifier));
                        cond.append(" is null");
                    }
                    else
                    {
                        cond.append(columnIdentifier).append(" = ");
                        cond.append(serializeValue(filterValue.getValue(), field.getFieldType(), getDatabaseType(field)));
                    }
                    
                    this.whereClauses.add(NativeDataLayerUtility.getStringFromBuilder(cond));
                }
                else
                {
                    // Several values become an IN list; for strings a null or empty selection adds
                    // an OR on the empty test. Example: 'A', '' and 'B' on [C] give (nullif([C],
                    // '') is null OR [C] IN ('A', 'B')).
                    boolean hasNullCondition = false;
                    StringBuilder multiCond = new StringBuilder();

                    if (field.getFieldType() == DashboardDataType.STRING1)
                    {
                        for (FilterValue fv : filter.getSelectedValues())
                        {
                            // The break keeps the OR prefix to one even when several empty values
                            // are selected.
                            if (fv.getValue() == null || fv.getValue().equals(""))
                            { 
                                multiCond.append("(");
                                multiCond.append(nullIfEmptyString(columnIdentifier));
                                multiCond.append(" is null OR ");
                                hasNullCondition = true;
                                break;
                            }
                        }
                    }
                    
                    multiCond.append(columnIdentifier).append(" IN (");
                    boolean first = true;

                    for (FilterValue selectedFilterValue : filter.getSelectedValues())
                    {
                        if (field.getFieldType() == DashboardDataType.STRING1)
                        {
                            if (selectedFilterValue.getValue() == null || selectedFilterValue.getValue().equals(""))
                                continue;
                        }

                        // Values that serialize to null (null, unparsable numbers, unsupported
                        // types) are left out of the list.
                        String strValue = serializeValue(selectedFilterValue.getValue(), field.getFieldType(), getDatabaseType(field));
                        if (strValue == null)
                            continue;
                        
                        if (first)
                        {
                            first = false;
                        }
                        else
                        {
                            multiCond.append(", ");
                        }
                        multiCond.append(strValue);
                    }
                    // A list with no serialized value holds NULL, which matches no row.
                    if (first)
                        multiCond.append("NULL");
                    multiCond.append(")");

                    if (hasNullCondition)
                    {
                        multiCond.append(")");
                    }
                    
                    this.whereClauses.add(NativeDataLayerUtility.getStringFromBuilder(multiCond));                        
                }
            }
            else if (filter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE)
            {
                // Rule filters dispatch on filter class and field type; the column may be an
                // expression here.
                processFilterRule(field, filter, field.getFieldName(), columnIdentifier, field.getFieldType());
            }
        }
    }

    private String nullIfEmptyString(String columnIdentifier)
    {
    	return this.nullIfIsUnavailable ? 
    			"CASE WHEN " + columnIdentifier + " = '' THEN NULL ELSE " + columnIdentifier + " END" :
    				"nullif(" + columnIdentifier + ", '')";
    }
    
    /**
     * Only numeric values can be NaN; strings and other objects give false.
     */
    private static boolean isNan(Object o)
    {
    	if (o != null && NativeDataLayerUtility.isNumber(o)) 
    		return Double.isNaN(NativeDataLayerUtility.toDouble(o));
    	
    	return false;
    }
 
    /**
     * The projection term is always added; result metadata only when table metadata exists, typed
     * from the dataset field when found, else from the model field, with the label falling back to
     * the field name.
     */
    private void addSelectedField(Field field, String columnIdentifier)
    {
    	this.selectedFieldNames.add(columnIdentifier);
        if (this.tableMetadata != null)
        {
        	this.resultFieldIds.add(field.getFieldName());
        	this.resultFieldLabels.add(getFieldLabel(field.getFieldLabel(), field.getFieldName()));

            DatasetField dsField = this.tableMetadata.getFieldWithName(field.getFieldName());
            this.resultFieldTypes.add(dsField == null ? field.getFieldType() : dsField.getType());
        }
    }

    /**
     * Adds a WHERE term only when filter class and field type match, e.g. a NumberFilter on a
     * NUMBER field; a mismatch adds nothing. DATE and DATE_TIME share the date path.
     */
    private void processFilterRule(Field field, Filter filter, String fieldName, String columnIdentifier,
        DashboardDataType fieldType)
    {
        if (filter instanceof NumberFilter && fieldType == DashboardDataType.NUMBER)
            processNumericFilter((NumberFilter) filter, fieldName, columnIdentifier);
        else if (filter instanceof StringFilter && fieldType == DashboardDataType.STRING1)
            processStringFilter((StringFilter) filter, fieldName, columnIdentifier);
        else if (filter instanceof DateTimeFilter && (fieldType == DashboardDataType.DATE || fieldType == DashboardDataType.DATE_TIME))
            processDateFilter(field, (DateTimeFilter) filter, fieldName, columnIdentifier);
        else if (filter instanceof TimeFilter && fieldType == DashboardDataType.TIME)
            processTimeFilter((TimeFilter) filter, fieldName, columnIdentifier);
    }

    /**
     * Rules that take a value add nothing when it is null; the average rules need no value.
     */
    private void processNumericFilter(NumberFilter filter, String fieldName, String columnIdentifier)
    {
        switch (filter.getRuleType())
        {
        case TOP_ITEMS:
            if (!NativeDataLayerUtility.isNullDouble(filter.getValue()))
            {
            	StringBuilder clauseBuilder = new StringBuilder();
                clauseBuilder.append(columnIdentifier);
                clauseBuilder.append("");
                clauseBuilder.append(" IN (");
                if (this.shouldNestSubquery)
                    clauseBuilder.append("SELECT * FROM (");
                // Top items: IN over the n largest non-null values, e.g. [Sales] IN (SELECT TOP 5
                // [Sales] FROM t WHERE [Sales] IS NOT NULL ORDER BY [Sales] DESC). The count is
                // cast to int, so 2.7 becomes 2.
                clauseBuilder.append(getTopBottomQuery(columnIdentifier, false, (int) NativeDataLayerUtility.unwrapDouble(filter.getValue())));
                clauseBuilder.append(")");
                if (this.shouldNestSubquery)
                    clauseBuilder.append(" SUBQUERY)");
                
                this.whereClauses.add(NativeDataLayerUtility.getStringFromBuilder(clauseBuilder));                
            }
            break;
        case TOP_PERCENT:
            if (!NativeDataLayerUtility.isNullDouble(filter.getValue()))
            {
                double percentage = NativeDataLayerUtility.unwrapDouble(filter.getValue());
                // Percent rules use the value range, not row counts: top 20% of values spanning 0
                // to 50 keeps those at or above 0 + (50 - 0) * 0.80 = 40. A percentage of 0 or 100
                // adds no condition.
                if (percentage > 0 && percentage < 100)
                {
                    this.whereClauses.add(columnIdentifier + " >= " +
                        getPercentageQuery(columnIdentifier, 100.0 - percentage));
                }
            }
            break;
        case ABOVE_VALUE:
        case ABOVE_EQUALS_VALUE:
            if (!NativeDataLayerUtility.isNullDouble(filter.getValue()))
            {
                String op = filter.getRuleType() == DashboardNumberRuleType.ABOVE_VALUE ? ">" : ">=";
                // The double is formatted to text first, and the dialect hook then writes it into
                // the comparison.
                String formattedValue = NativeDataLayerUtility.formatDecimal(NativeDataLayerUtility.unwrapDouble(filter.getValue()), 0, 4);
                this.whereClauses.add(columnIdentifier + " " + op + "  " + serializeFormattedNumberValue(formattedValue));
            }
            break;
        case ABOVE_AVERAGE:
            // The average is taken over everything table names, not over the rows left by the
            // other filters.
            this.whereClauses.add(columnIdentifier + " > " + getAverageQuery(columnIdentifier));
            break;
        case BELOW_VALUE:
        case BELOW_EQUALS_VALUE:
            if (!NativeDataLayerUtility.isNullDouble(filter.getValue()))
            {
                String belowOp = filter.getRuleType() == DashboardNumberRuleType.BELOW_VALUE ? "<" : "<=";
                String belowFormatted = NativeDataLayerUtility.formatDecimal(NativeDataLayerUtility.unwrapDouble(filter.getValue()), 0, 4);
                this.whereClauses.add(columnIdentifier + " " + belowOp + "  " + serializeFormattedNumberValue(belowFormatted));
            }
            break;
        case BELOW_AVERAGE:
            this.whereClauses.add(columnIdentifier + " < " + getAverageQuery(columnIdentifier));
            break;
        case BOTTOM_ITEMS:
            if (!NativeDataLayerUtility.isNullDouble(filter.getValue()))
            {
                this.whereClauses.add(columnIdentifier + " IN (" + (this.shouldNestSubquery ? "SELECT * FROM (" : "") + getTopBottomQuery(columnIdentifier, true, (int) NativeDataLayerUtility.unwrapDouble(filter.getValue())) + (this.shouldNestSubquery ? ") SUBQUERY" : "") + ")");
            }
            break;
        case BOTTOM_PERCENT:
            if (!NativeDataLayerUtility.isNullDouble(filter.getValue()))
            {
                double bottomPercentage = NativeDataLayerUtility.unwrapDouble(filter.getValue());
                if (bottomPercentage > 0 && bottomPercentage < 100)
                {
                    // Bottom percent keeps values at or below min + (max - min) * p / 100.
                    this.whereClauses.add(columnIdentifier + " <= " +
                        getPercentageQuery(columnIdentifier, bottomPercentage));
                }
            }
            break;
        }
    }
    
    /**
     * Hook for the literals of number comparison rules; the base writes the formatted text as is.
     */
    protected String serializeFormattedNumberValue(String formattedValue)
    {
        return formattedValue;
    }

    /**
     * Scalar subquery; while value filters are processed, table names the aggregated inner query,
     * so the average is over groups.
     */
    private String getAverageQuery(String columnIdentifier)
    {     
    	StringBuilder query = new StringBuilder();
        query.append("(SELECT AVG(").append(columnIdentifier).append(") FROM ").append(this.table).append(")");
        return NativeDataLayerUtility.getStringFromBuilder(query);
    }

    /**
     * Inner SELECT for top or bottom items: non-null values ordered descending for top and
     * ascending for bottom, limited to count by TOP, LIMIT or processQuery.
     */
    private String getTopBottomQuery(String columnIdentifier, boolean bottom, int count)
    {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        if (this.limitInQuery && !this.useAnsiSqlLimit)
        {
            query.append("TOP ").append(NativeDataLayerUtility.intToString(count)).append(" ");
        }
        query.append(columnIdentifier);
        query.append(" FROM ");
        query.append(this.table);
        query.append(" WHERE ");
        query.append(columnIdentifier);
        query.append(" IS NOT NULL");
        query.append(" ORDER BY ");

        ArrayList orderByClauses = new ArrayList();
        // No null ranking or case folding: nulls are excluded above and the column belongs to a
        // NUMBER field.
        addOrderByClause(orderByClauses, columnIdentifier, getSortingText(bottom ? DashboardSortingType.ASC : DashboardSortingType.DESC), false, false);
        appendClause(null, orderByClauses, ", ", query);

        if (this.limitInQuery && this.useAnsiSqlLimit)
        {
            query.append(" LIMIT ").append(NativeDataLayerUtility.intToString(count));
        }

        if (!this.limitInQuery)
            return processQuery(NativeDataLayerUtility.getStringFromBuilder(query), count);
        else
            return NativeDataLayerUtility.getStringFromBuilder(query);
    }

    /**
     * Threshold min + (max - min) * percentage / 100 as a scalar subquery over table.
     */
    private String getPercentageQuery(String columnIdentifier, double percentage)
    {
        StringBuilder query = new StringBuilder();
        query.append("(SELECT MIN(").append(columnIdentifier).append(")+");
        query.append("((MAX(").append(columnIdentifier).append(")-MIN(").append(columnIdentifier).append("))");
        query.append("*").append(NativeDataLayerUtility.formatDecimal(percentage / 100.0, 2, 2)).append(") FROM ").append(this.table).append(")");
        return NativeDataLayerUtility.getStringFromBuilder(query);
    }    
    
    /**
     * The filter value is already lowercased, so the column must be lowered unless the database
     * compares without case.
     */
    private String lowerSqlIfNeeded(String exp)
    {
    	return this.assumeCaseInsensitiveStringCompare ? exp : getLowerExpression(exp);
    }

    /**
     * Compares case-insensitively: the value is lowercased and its quotes doubled (it's becomes
     * it''s), and the column is lowered when needed. A null value adds nothing.
     */
    private void processStringFilter(StringFilter filter, String fieldName, String columnIdentifier)
    {
        if (filter.getValue() == null)
            return;
        String textValue = StringHelper.toLowerCaseInvariant(filter.getValue());
        

        textValue = escapeStringValue(textValue);

        switch (filter.getRuleType())
        {
        case EQUALS:
            this.whereClauses.add(lowerSqlIfNeeded(columnIdentifier) + " = '" + textValue + "'");
            break;
        
            case STARTS_WITH: 
            {
                StringBuilder startsWithBuilder = new StringBuilder();
                startsWithBuilder.append(lowerSqlIfNeeded(columnIdentifier));
                startsWithBuilder.append(" LIKE '");
                startsWithBuilder.append(textValue);
                startsWithBuilder.append("%'");
                this.whereClauses.add(NativeDataLayerUtility.getStringFromBuilder(startsWithBuilder));
                break;
            }
        
            case ENDS_WITH: 
            {
                StringBuilder endsWithBuilder = new StringBuilder();
                endsWithBuilder.append(lowerSqlIfNeeded(columnIdentifier));
                endsWithBuilder.append(" LIKE '%");
                endsWithBuilder.append(textValue);
                endsWithBuilder.append("'");
                this.whereClauses.add(NativeDataLayerUtility.getStringFromBuilder(endsWithBuilder));
                break;
            }
        
            case CONTAINS: 
            {
                StringBuilder containsBuilder = new StringBuilder();
                containsBuilder.append(lowerSqlIfNeeded(columnIdentifier));
                containsBuilder.append(" LIKE '%");
                containsBuilder.append(textValue);
                containsBuilder.append("%'");
                this.whereClauses.add(NativeDataLayerUtility.getStringFromBuilder(containsBuilder));
                break;
            }
            
            case NOT_CONTAINS: 
            {
                StringBuilder notContainsBuilder= new StringBuilder() ;
                notContainsBuilder.append(lowerSqlIfNeeded(columnIdentifier));
                notContainsBuilder.append(" NOT LIKE '%");
                notContainsBuilder.append(textValue);
                notContainsBuilder.append("%'");
                this.whereClauses.add(NativeDataLayerUtility.getStringFromBuilder(notContainsBuilder));
                break;
            }
            
            case NOT_EQUALS: 
            {
                this.whereClauses.add(lowerSqlIfNeeded(columnIdentifier) + " <> '" + textValue + "'");
                break;
            }
        }
    }

    private void processDateFilter(Field field, DateTimeFilter filter, String fieldName, String columnIdentifier)
    {
        // The range comes from FilterUtility and is half-open, from inclusive and to exclusive;
        // either end may be missing, and a null range adds nothing.
        DateRange range = FilterUtility.computeDateTimeRange(field, filter, dataLayerContext, requestContext);
        if (range == null) 
            return;
 
        Calendar from = range.getFrom();
        Calendar to = range.getTo();

        String fromQuery = null;
        String toQuery = null;

        boolean localTimeZone = FilterUtility.computeDisplayInLocalTimeZone(field);
        // Values are written as date-time only for a custom range marked as date-time; otherwise
        // only the date part is written.
        boolean formatAsDateTime = (filter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE &&
                filter.getRuleType() == DashboardDateRuleType.CUSTOM_RANGE &&
                filter.getCustomDateRange() != null && filter.getCustomDateRange().getIsDateTimeFilter());

        if (!NativeNullableUtility.isNullDateTime(from))
        {
            // The base serializeDateValue does not read localTimeZone; overrides receive it.
            fromQuery = columnIdentifier + " >= " + 
                    serializeDateValue(NativeNullableUtility.unwrapDateTime(from), formatAsDateTime, localTimeZone);
        }
        if (!NativeNullableUtility.isNullDateTime(to))
        {
            toQuery = columnIdentifier + " < " + 
                    serializeDateValue(NativeNullableUtility.unwrapDateTime(to), formatAsDateTime, localTimeZone);
        }

        if (fromQuery != null && toQuery != null)
            this.whereClauses.add(fromQuery + " AND " + toQuery);
        else if (fromQuery != null) this.whereClauses.add(fromQuery);
        else if (toQuery != null) this.whereClauses.add(toQuery);    
    }

    private void processTimeFilter(TimeFilter filter, String fieldName, String columnIdentifier)
    {
        // Only custom ranges filter; other time rules add nothing. The end is passed through
        // adjustTimeRangeEnd, and the range is half-open like the date filter.
        if (filter.getRuleType() == DashboardTimeRuleType.CUSTOM_RANGE && filter.getCustomTimeRange() != null)
        {
            Calendar from = filter.getCustomTimeRange().getFrom();
            Calendar to = filter.getCustomTimeRange().getTo();
            to = NativeDateFilterUtility.adjustTimeRangeEnd(to);

            String fromQuery = null;
            String toQuery = null;

            if (!NativeNullableUtility.isNullDateTime(from))
            {
               fromQuery = columnIdentifier + " >= " + serializeTimeValue(NativeNullableUtility.unwrapDateTime(from));
            }

            if (!NativeNullableUtility.isNullDateTime(to))
            { 
                toQuery = columnIdentifier + " < " + serializeTimeValue(NativeNullableUtility.unwrapDateTime(to));
            }

            // Both ends are parenthesized together as one WHERE term.
            if (fromQuery != null && toQuery != null)
                this.whereClauses.add("(" + fromQuery + " AND " + toQuery + ")");
            else if (fromQuery != null)
                this.whereClauses.add(fromQuery);
            else if (toQuery != null)
                this.whereClauses.add(toQuery);
        }
    }

    /**
     * Rebuilds projection, GROUP BY and result metadata for a summary: each distinct row and
     * column field becomes a group column (date fields as bucket expressions), row fields add sort
     * keys, each non-calculated value becomes an aggregate, and value filters or sorts move into
     * an outer query. WHERE and existing ORDER BY terms are kept. Errors return early with
     * lastError set.
     */
    private void processSummarization()
    {
        if (isEmptySummarizationSpec(this.summarizationSpec))
            return;

        this.selectedFieldNames = new ArrayList();
        this.groupByClauses = new ArrayList();
        this.resultFieldIds = new ArrayList();
    	this.resultFieldLabels = new ArrayList();
    	this.resultFieldTypes = new ArrayList();

        ArrayList<SummarizationDimensionField> axisFields = new ArrayList<SummarizationDimensionField>();
        // Rows come before columns, which fixes the column order and the ordinals below.
        SqlBaseQueryBuilder.addAllFields(axisFields, this.summarizationSpec.getRows());
        SqlBaseQueryBuilder.addAllFields(axisFields, this.summarizationSpec.getColumns());

        ArrayList processedColumnIdentifiers = new ArrayList();

        ArrayList<String> additionalGroupByAliases = new ArrayList<String>();
        ArrayList<String> additionalGroupByExpressions = new ArrayList<String>();

        for(SummarizationDimensionField field: axisFields)
        {
            String columnIdentifier = getSafeIdentifier(field.getFieldName());
            // A field used both as a row and as a column is grouped once.
            if (processedColumnIdentifiers.contains(columnIdentifier))
                continue;

            processedColumnIdentifiers.add(columnIdentifier);

            String aggExpression;
            DatasetField dsField = this.tableMetadata.getFieldWithName(field.getFieldName());
            if (dsField == null)
            {
                logger.error("In ProcessSummarization, field not found: {}", field.getFieldName());
                setLastError(new ReportPlusError("Field not found: " + field.getFieldName()));
                continue;
            }
            
            // A regular dimension over a date or time column groups on the plain values.
            switch (field instanceof SummarizationDateField ? dsField.getType() : DashboardDataType.STRING1)
            {
            case DATE:
            case DATE_TIME:
            case TIME:
                SummarizationDateField dateField = (SummarizationDateField) field;
                columnIdentifier = processDateAggregationField(dateField, dsField, this.selectedFieldNames, this.groupByClauses);
                aggExpression = (String) this.definedAliases.get(columnIdentifier);
                break;

                default:
                    columnIdentifier = processNonDateAggregationField(field, dsField, this.selectedFieldNames);
                    aggExpression = (String) this.definedAliases.get(columnIdentifier);
                    
                    break;
            }
            
            // Only row fields that also exist among the model fields get a sort key.
            if (isInSummarizationRows(field.getFieldName()))
            {
                Field sourceField = DashboardModelUtils.getField(this.filters, field.getFieldName());
                if (sourceField != null)
                {
                	String orderByText;
                	
                    if (this.supportsOrderByAlias())
                        orderByText = columnIdentifier;
                    else
                        orderByText = aggExpression != null ? aggExpression : columnIdentifier;
                        
                    boolean supportsOrderByExpressions = this.supportsOrderByExpressions();
                    boolean prefersOrdinals = this.prefersOrdinals();
                    
                    // The two dialect answers exclude each other here; both true stops with an
                    // internal error, leaving the clauses built so far.
                    if (supportsOrderByExpressions && prefersOrdinals)
                    {
                        logger.error("Unexpected condition in ProcessSummarization: both SupportsOrderByExpressions() and PrefersOrdinals() are true.");
                        setLastError(new ReportPlusError("Internal error processing summarization."));
                        return;
                    }
                    // Without ORDER BY expressions, case-insensitive sorting needs a real column:
                    // the lowered value is added to projection and grouping at the end of this
                    // method.
                    if (!supportsOrderByExpressions && ignoreCaseOrderingByField(sourceField))
                    {
                        String expression;
                        
                    	if (dsField.getExpression() != null)
                        {
                        	expression = getLowerExpression(dsField.getExpression());
                        }
                        else
                            expression = getLowerExpression(getSafeIdentifier(field.getFieldName()));
                        
                        if (this.supportsGroupByAlias())
                        {
                            // The alias is the field name plus _lower, e.g. [Name_lower].
                            String aggExpressionAlias = getSafeIdentifier(field.getFieldName() + "_lower");

                            expression = expression + " AS " + aggExpressionAlias;
                            additionalGroupByExpressions.add(expression);
                            if (prefersOrdinals)
                            {
                                additionalGroupByAliases.add(null);
                                
                                int selectedColumnCount = countSelectedSummarizationColumns(axisFields);
                                
                                // Ordinal of the extra lowered column: all selected axis fields,
                                // then the non-calculated value fields, then the extra expressions,
                                // which are appended last. With 2 axis fields, 3 values and this as
                                // the first extra expression it is 6. The count leaves out fields
                                // skipped as duplicate, not found or calculated.
                                int fieldPosition = selectedColumnCount + additionalGroupByExpressions.size();
                                
                                String positionAlias = NativeDataLayerUtility.intToString(fieldPosition);
                                orderByText = positionAlias;
                            }
                            else
                            {
                                additionalGroupByAliases.add(aggExpressionAlias);
                            }
                        }
                        else
                        {
                            if (prefersOrdinals)
                            {
                                logger.error("Unexpected condition in ProcessSummarization: PrefersOrdinals() is true but SupportsGroupByAlias() is false, which is not currently implemented.");
                                setLastError(new ReportPlusError("Internal error processing summarization."));
                                return;
                            }
                            
                            additionalGroupByExpressions.add(expression);
                        }
                    }

                    // Row fields with no sort still sort ascending.
                    String sortingText = getSortingText(sourceField.getSorting() == DashboardSortingType.NONE ? DashboardSortingType.ASC : sourceField.getSorting());
            
                    // Case folding in ORDER BY is requested only when ORDER BY accepts
                    // expressions.
                    addOrderByClause(this.orderByClauses,
                        orderByText, sortingText,
                        supportsOrderByExpressions && ignoreCaseOrderingByField(sourceField),
                        true);
                }
            }            
        }
            
        if (this.summarizationSpec.getValues() != null)
        {
            // valueIndex counts only non-calculated values, so the generated aliases run
            // _rp_aggvalue_1, _rp_aggvalue_2 and so on without gaps.
            int valueIndex = 0;
            // The WHERE list and table are saved so value filters can be redirected, then both are
            // restored after the loop.
            ArrayList preWhereClauses = this.whereClauses;
            String origTable = this.table;
            
            for (SummarizationValueField valueField: this.summarizationSpec.getValues())
            {
                if (valueField.getIsCalculated())
                {
                    continue;
                }
                
                DatasetField valueDsField = this.tableMetadata.getFieldWithName(valueField.getFieldName());
                String valueColumnIdentifier = getSafeIdentifier(valueField.getFieldName());

                String selectedValue = getSelectClauseForAggregation(valueField.getAggregationType(), 
                		((valueDsField != null && valueDsField.getExpression() != null) ? valueDsField.getExpression() : valueColumnIdentifier));

                String resultFieldId = this.summarizationSpec.getKeepOriginalNameForAggregatedFields() ? 
                		valueField.getFieldName() : 
                		DashboardModelUtils.getAggregationLabel(valueField.getFieldName(), valueField.getAggregationType());
                // Example: the second stored value gets _rp_aggvalue_2, or with
                // aggregationAliasIsActualFieldName the quoted field name or aggregation label.
                String valueAlias = this.aggregationAliasIsActualFieldName ? 
                		getSafeIdentifier(resultFieldId) : 
                		"_rp_aggvalue_" + NativeDataLayerUtility.intToString(valueIndex + 1); 	
                
                selectedValue = selectedValue + " AS " + valueAlias;
                this.selectedFieldNames.add(selectedValue);

                this.resultFieldIds.add(resultFieldId);
                this.resultFieldLabels.add(DashboardModelUtils.getSummarizationValueFieldDisplayCaption(valueField));
                this.resultFieldTypes.add(DashboardDataType.NUMBER);

                // Value filters apply to aggregated values, so they need an outer query; this
                // happens only when the spec has no column fields.
                if (valueField.getFilter() != null &&
                    FilterUtility.isFilterFiltering(valueField.getFilter()) && this.summarizationSpec.getColumns().size() == 0)
                {
                    // On the first such filter the current state becomes the inner query, as a
                    // WITH definition named _rp_main_table or as a derived table. whereClauses
                    // then points at the new postWhereClauses so processFilterRule writes there,
                    // and table names the inner query so AVG, TOP and percentage subqueries read
                    // aggregated rows.
                    if (postWhereClauses == null)
                    {
                    	if(this.useWithForNestedSelects){
                    		this.mainTableDefinition = buildQuery(0, false);
                        	this.mainTableName = "_rp_main_table";
                        	table = this.mainTableName; 
                    	}
                    	else {
                        	table = "(" + buildQuery(0, false) + ")";
                        	if (this.shouldAppendSubquery)
                        		table = table + " SUBQUERY ";                		
                    	}

                        postWhereClauses = new ArrayList();
                        whereClauses = postWhereClauses;
                    }
                    
                    Field valueSourceField = DashboardModelUtils.getField(this.filters, valueField.getFieldName());
                    // The alias serves as field name and column identifier, so rules compare the
                    // aggregate by alias in the outer WHERE, e.g. _rp_aggvalue_1 > 100.
                    processFilterRule(valueSourceField, valueField.getFilter(), valueAlias, valueAlias, DashboardDataType.NUMBER);
                    
                }
               
                // Value sorts go to the outer ORDER BY, whose presence also makes buildQuery drop
                // the inner one.
                if (valueField.getSorting() == DashboardSortingType.ASC || valueField.getSorting() == DashboardSortingType.DESC)
                {
                    if (this.postOrderByClauses == null)
                    {
                        this.postOrderByClauses = new ArrayList();
                    }

                    addOrderByClause(this.postOrderByClauses, valueAlias, getSortingText(valueField.getSorting()), false, true);
                }
                valueIndex++;
            }
            
            // Restored so later queries use the main WHERE list and the real table.
            whereClauses = preWhereClauses;
            table = origTable;
        }

        
        // Extra lowered columns go last in the projection; without an alias they are grouped by
        // their 1-based position, the list size just after adding, e.g. 6 for the sixth column.
        for(int i = 0; i < additionalGroupByExpressions.size(); i++)
        {
            String groupExpression = additionalGroupByExpressions.get(i);
        	this.selectedFieldNames.add(groupExpression);
            String groupByAlias = additionalGroupByAliases.get(i);
            if (groupByAlias != null)  {
                this.groupByClauses.add(groupByAlias);	            	
            } else {
                int groupPosition = this.selectedFieldNames.size();
                String groupPositionAlias = NativeDataLayerUtility.intToString(groupPosition);
                this.groupByClauses.add(groupPositionAlias);
            }
        }
    }

    /**
     * Adds one group column for a plain dimension and returns how ORDER BY should name it: its
     * ordinal when prefersOrdinals, else its quoted identifier. The ordinal is taken before
     * adding, so it is the new column's 1-based position, e.g. 3 when two columns exist. It writes
     * to the builder's own selectedFieldNames and groupByClauses; selectedFields only supplies the
     * count.
     */
    private String processNonDateAggregationField(SummarizationDimensionField field, DatasetField dsField, ArrayList selectedFields)
    {
    	String columnIdentifier = getSafeIdentifier(field.getFieldName());
    	String aggExpression;
    	boolean preferOrdinalForGroupBy = this.prefersOrdinals();
    	
        int fieldPosition = selectedFields.size() + 1;
        String positionAlias = NativeDataLayerUtility.intToString(fieldPosition);
       
        if (dsField.getExpression() != null)
        {
        	// If the database does not support field aliases in GROUP BY, the expression itself is used.
        	if (preferOrdinalForGroupBy)
        		groupByClauses.add(positionAlias);
        	else if (this.supportsGroupByAlias())
                groupByClauses.add(columnIdentifier);
            else
                groupByClauses.add(dsField.getExpression());
        	
            selectedFieldNames.add(dsField.getExpression() + " AS " + columnIdentifier);
            aggExpression = dsField.getExpression();
        }
        else
        {
        	if(preferOrdinalForGroupBy)
            	groupByClauses.add(positionAlias);
            else
            	groupByClauses.add(columnIdentifier);
        	
            selectedFieldNames.add(columnIdentifier);
            aggExpression = columnIdentifier;
        }
        
        this.resultFieldIds.add(field.getFieldName());
        this.resultFieldLabels.add(getFieldLabel(dsField.getLabel(), field.getFieldName()));
        this.resultFieldTypes.add(dsField.getType());
        
        // we may save this value for later usage, for example at the time of adding an order by clause
        definedAliases.put(columnIdentifier, aggExpression);
        
        if (preferOrdinalForGroupBy)
        	return positionAlias;
        
        return columnIdentifier;
    }
    
   /**
    * Adds a bucket column over a DATE, DATE_TIME or TIME field, selected as expression AS alias,
    * and returns the alias or, with usePositionAlias, its ordinal. Time zone and fiscal start come
    * from the model field's date settings, defaulting to no local time and no fiscal shift. Any
    * other type logs an error and returns null without adding anything. Alias example: OrderDate
    * becomes [_rp_agg_OrderDate].
    */
   private String processDateAggregationField(SummarizationDateField dateField, DatasetField dsField, ArrayList selectedFields, ArrayList groupByClauses)
   {
	   Field sourceField = DashboardModelUtils.getField(this.filters, dateField.getFieldName());
	   if (dsField.getType() != DashboardDataType.DATE &&
           dsField.getType() != DashboardDataType.DATE_TIME &&
           dsField.getType() != DashboardDataType.TIME)
       {
           // an aggregated date field is expected to be of a date/time type.
           logger.error("Field expected to be Date, DateTime or Time: {}", dateField.getFieldName());
           return null;
       }
    
       boolean localTimeZone;
       int fiscalYearStartMonth;
       
       if (sourceField != null && sourceField.getSettings() instanceof DateTimeFieldSettings)
       {
           DateTimeFieldSettings dtSettings = (DateTimeFieldSettings) sourceField.getSettings();
           localTimeZone = dtSettings.getDisplayInLocalTimeZone();
           fiscalYearStartMonth = dtSettings.getDateFiscalYearStartMonth();
       } else {
           localTimeZone = false;
           fiscalYearStartMonth = 0;
       }

       String expression = this.buildDateAggregationExpression(sourceField, dateField, dsField, fiscalYearStartMonth, dateField.getDateAggregationType(), localTimeZone, dsField.getType(), this.dataLayerContext);
          
       int fieldPosition = selectedFields.size() + 1;
       String positionAlias = NativeDataLayerUtility.intToString(fieldPosition);
        
       String generatedFieldName = this.aggregationAliasIsActualFieldName ? dateField.getFieldName() : "_rp_agg_" + dateField.getFieldName();
       
       String alias = getSafeIdentifier(generatedFieldName);
       
       selectedFields.add(expression + " AS " + alias);
       
       // Grouping uses the ordinal or alias when allowed, else repeats the whole expression.
       if (this.supportsGroupByAlias())
       {
           if (this.usePositionAlias)  
           	groupByClauses.add(positionAlias);
           else
           	groupByClauses.add(alias);
       } 
       else
           groupByClauses.add(expression);
       
       this.resultFieldIds.add(dateField.getFieldName());
       this.resultFieldLabels.add(getFieldLabel(dsField.getLabel(), dateField.getFieldName()));
       this.resultFieldTypes.add(dsField.getType());
       
       definedAliases.put(alias, expression);
       
       if (this.usePositionAlias)
       	   return positionAlias;
       
       return alias;
    }

    /**
     * Counts have their own forms: COUNT(*) counts rows, COUNT(x) non-null values and
     * COUNT(DISTINCT x) distinct ones; others wrap x in the mapped function, e.g. SUM([Sales]).
     */
    protected String getSelectClauseForAggregation(DashboardAggregationType aggregationType, String columnIdentifier)
    {
        String selectValue;
        
        switch (aggregationType)
        {
            case COUNT_ROWS:
            	selectValue = "COUNT(*)";
            	break;
        	
            case COUNT_NON_EMPTY:
            	selectValue = "COUNT(" + columnIdentifier + ")";
            	break;
            	
            case COUNT_DISTINCT:
            	selectValue = "COUNT(DISTINCT " + columnIdentifier + ")";
            	break;
                
            default:
            	selectValue = getSqlAggregationFunction(aggregationType) + "(" + columnIdentifier + ")";        	
        }
        
        return selectValue;
    }

    /**
     * Maps aggregation types to SQL function names; a type without a mapping yields ?.
     */
    protected String getSqlAggregationFunction(DashboardAggregationType aggregationType)
    {
    	String result;
    	
        switch (aggregationType)
        {
        case COUNT_ROWS:
        case COUNT_NON_EMPTY:
        case COUNT_DISTINCT:
            result = "COUNT";
            break;

        case AVG:
            result = "AVG";
            break;

        case MAX:
            result = "MAX";
            break;

        case MIN:
            result = "MIN";
            break;

        case ST_DEV:
            result = "STDEV";
            break;

        case SUM:
            result = "SUM";
            break;

        case VARIANCE:
            result = "VARIANCE";
            break;

        default:
            result = "?";
            break;
        }
        
        return result;
    }    
    
    /// The expression returned by this method is a SQLite expression.
    protected String buildDateAggregationExpression(Field field, SummarizationDateField dateField, DatasetField dsField, int fiscalYearStartMonth, DashboardDateAggregationType aggregationType, boolean localTimeZone, DashboardDataType type, IDataLayerContext dataLayerContext)
    {
    	String columnIdentifier;
        // An expression-backed field is bucketed over its expression, so the bucket never refers
        // to an alias.
        if (dsField.getExpression() != null)
        {
            columnIdentifier = dsField.getExpression();
        }
        else
        {
            columnIdentifier = getSafeIdentifier(dateField.getFieldName());
        }
        
        String expression = buildDateAggregationExpression(columnIdentifier, fiscalYearStartMonth, dateField.getDateAggregationType(), localTimeZone, dsField.getType());
     
        return expression;
    }

    /**
     * Builds a SQLite expression giving the bucket start as Unix seconds: strftime('%s', col,
     * 'unixepoch', ...) reads the column as seconds since the epoch, truncates it to the day,
     * month, year, hour or minute, and casts the text result to NUMERIC. With localTimeZone the
     * value is moved to local time before truncating and back with 'utc', so buckets follow local
     * boundaries. Quarter, semester and week have their own forms; other unknown types log and
     * return null.
     */
    protected String buildDateAggregationExpression(String columnIdentifier, int fiscalYearStartMonth,
            DashboardDateAggregationType aggregationType, boolean localTimeZone, DashboardDataType type)
    {    
        String initialModifiers = localTimeZone ? ", 'unixepoch', 'localtime'" : ", 'unixepoch'";
        String finalModifiers = localTimeZone ? ", 'utc'" : "";
        
        if (aggregationType == DashboardDateAggregationType.QUARTER ||
            aggregationType == DashboardDateAggregationType.SEMESTER)
        {
            StringBuilder yearExpression= new StringBuilder() ;
            yearExpression.append("strftime('%Y', ");
            yearExpression.append(columnIdentifier);
            yearExpression.append(initialModifiers);

            if (FilterUtility.isValidFiscalYearStartMonth(fiscalYearStartMonth)) 
            {
                // The year uses the same shift as the month, so both agree. With start 4, a
                // February value belongs to the previous calendar year. The shift starts from the
                // 15th: SQLite turns March 31 minus 6 months into October 1.
                yearExpression.append(", 'start of month', '+14 days', '-").append(NativeDataLayerUtility.intToString(fiscalYearStartMonth - 1)).append(" months'");
            }
            
            yearExpression.append(")");
            String yearExpressionStr = NativeDataLayerUtility.getStringFromBuilder(yearExpression);
            
            // Semesters group months by 6, quarters by 3.
            return (buildDateAggregationExpressionForMonthGrouping(columnIdentifier, fiscalYearStartMonth, aggregationType == DashboardDateAggregationType.SEMESTER ? "6" : "3", 
            		yearExpressionStr, initialModifiers, finalModifiers));
        }
        
        if (aggregationType == DashboardDateAggregationType.WEEK)
        {
            // 'weekday 0' moves forward to the next Sunday, or stays on a Sunday, and '-6 days'
            // steps back to that week's Monday, so weeks start on Monday. This form applies no
            // local-time modifiers.
            return "CAST(strftime('%s', " + columnIdentifier + ", 'unixepoch', 'start of day', 'weekday 0', '-6 days') as INT)";
        }
        
        int monthsToAdd = 0;
        // Fiscal years shift forward by 13 - start months, take the start of the year and shift
        // back. With start 4 the shift is 9: a February value lands in November of the same year,
        // truncates to January and steps back to April of the prior year; a May value reaches
        // February of the next year and ends at April of its own year.
        if (aggregationType == DashboardDateAggregationType.YEAR &&
            FilterUtility.isValidFiscalYearStartMonth(fiscalYearStartMonth))
        {
            monthsToAdd = 13 - fiscalYearStartMonth;
        }

        String aggregationLevelSqliteString;
        switch (aggregationType)
        {
        case DAY: 
            aggregationLevelSqliteString = "day"; 
            break;
            
        case MONTH: 
            aggregationLevelSqliteString = "month"; 
            break;
            
        case YEAR: 
            aggregationLevelSqliteString = "year"; 
            break;
            
       
        case HOUR: 
            aggregationLevelSqliteString = "hour"; 
            break;
       
        case MINUTE: 
            aggregationLevelSqliteString = "minute"; 
            break;
                
        default:
            logger.error("Invalid date aggregation: {}", NativeDataLayerUtility.intToString(aggregationType.getValue()));
            return null;
        }
       
        String monthAddExpr, monthSubstractExpr;

        // Month shifts are written only for a fiscal year; every other level gets none.
        if (monthsToAdd > 0)
        {
        	String monthsToAddStr = NativeDataLayerUtility.intToString(monthsToAdd);
            monthAddExpr = "'" + monthsToAddStr + " months', ";
            monthSubstractExpr = ", '-" + monthsToAddStr + " months' ";
        }
        else
        {
            monthAddExpr = monthSubstractExpr = "";
        }
        
       StringBuilder expression = new StringBuilder();

       expression.append("cast(strftime('%s', ");
       expression.append(columnIdentifier);
       expression.append(initialModifiers);
       expression.append(", ");
       
       // Hour and minute buckets subtract the value's own minutes and seconds, written as modifier
       // text such as '-' || strftime('%M', ...) || ' minutes'; minutes are removed only for
       // hours.
       if (aggregationType == DashboardDateAggregationType.HOUR || aggregationType == DashboardDateAggregationType.MINUTE) {

    	   if (aggregationType == DashboardDateAggregationType.HOUR) {
              expression.append("'-' || strftime('%M', ");
              expression.append(columnIdentifier);
              expression.append(", 'unixepoch') || ' minutes'");
              expression.append(finalModifiers);
              expression.append(", ");
    	   }

    	   expression.append("'-' || strftime('%S', ");
           expression.append(columnIdentifier);
           expression.append(", 'unixepoch') || ' seconds'");
           expression.append(finalModifiers);

           expression.append(") as NUMERIC)");
       } else {
           // Day, month and year use SQLite's 'start of' modifier between the fiscal shifts.
           expression.append(monthAddExpr);
           expression.append(" 'start of ");
           expression.append(aggregationLevelSqliteString);
           expression.append("' ");
           expression.append(monthSubstractExpr);
           expression.append(finalModifiers);

           expression.append(") as NUMERIC)");
       }

       return NativeDataLayerUtility.getStringFromBuilder(expression);    
    }

    /**
     * Builds the bucket start as the text year-MM-01 and converts it to Unix seconds. The month is
     * truncated with integer math ((m - 1) / size * size) + 1 and padded with substr('00'||n, -2).
     * Quarter example: August is 8 and (7 / 3) * 3 + 1 = 7, so July. With fiscal start 4 the month
     * is first shifted back 3 (August to May, giving 04) and the built date moved forward 3
     * months, so the bucket is July, the second fiscal quarter.
     */
    protected String buildDateAggregationExpressionForMonthGrouping(String columnIdentifier, int fiscalYearStartMonth,
    		String groupSize, String yearExpression, String initialModifiers, String finalModifiers)
    {
        int monthsToAdd = 0;
        if (FilterUtility.isValidFiscalYearStartMonth(fiscalYearStartMonth)) 
        {
            monthsToAdd = fiscalYearStartMonth - 1;
        }
        
        String monthAddExpr, monthSubstractExpr;        
        if (monthsToAdd > 0)
        {
            String monthsToAddStr = NativeDataLayerUtility.intToString(monthsToAdd);
            monthAddExpr = ", '" + monthsToAddStr + " months'";
            // From the 15th, as in the year expression, so a month end cannot overflow.
            monthSubstractExpr = ", 'start of month', '+14 days', '-" + monthsToAddStr + " months' ";
        }
        else
        {
            monthAddExpr = monthSubstractExpr = "";
        }

        StringBuilder expression = new StringBuilder();
        expression.append("cast(strftime('%s', ");
        expression.append(yearExpression);
        expression.append("||'-'||");
        expression.append("substr('00'||");
        expression.append("(((cast(strftime('%m',"); 
        expression.append(columnIdentifier);
        expression.append(initialModifiers);
        expression.append(monthSubstractExpr);
        expression.append(") as numeric)-1)/");
        expression.append(groupSize);
        expression.append("*");
        expression.append(groupSize);
        expression.append(")+1)");
        expression.append(",-2)");
        expression.append("||'-01'");
        expression.append(monthAddExpr);
        expression.append(finalModifiers);
        
        expression.append(") as NUMERIC)");

        return NativeDataLayerUtility.getStringFromBuilder(expression);            
    }
    
    //
    // Helpers
    //
    private static boolean isEmptySummarizationSpec(SummarizationSpec spec)
    {
        // A spec with no values, rows or columns, each null or empty, counts as no summarization.
        return (spec == null || 
        		((spec.getValues() == null || spec.getValues().size() == 0) && 
        		(spec.getRows() == null || spec.getRows().size() == 0) &&
        		(spec.getColumns() == null || spec.getColumns().size() == 0)));        
    }

    /**
     * Counts the leading projection columns processSummarization creates: distinct axis fields
     * found in the metadata plus non-calculated values.
     */
    private int countSelectedSummarizationColumns(ArrayList<SummarizationDimensionField> axisFields)
    {
        ArrayList identifiers = new ArrayList();
        for (SummarizationDimensionField f : axisFields)
        {
            String id = getSafeIdentifier(f.getFieldName());
            if (!identifiers.contains(id) && this.tableMetadata.getFieldWithName(f.getFieldName()) != null)
                identifiers.add(id);
        }
        int count = identifiers.size();
        if (this.summarizationSpec.getValues() != null)
            for (SummarizationValueField v : this.summarizationSpec.getValues())
                if (!v.getIsCalculated())
                    count++;
        return count;
    }

    /**
     * Null-safe append in order; duplicates are kept.
     */
    private static void addAllFields(ArrayList<SummarizationDimensionField> target, ArrayList<SummarizationDimensionField> source)
    {
    	if (source != null && source.size() != 0) {
        	for (SummarizationDimensionField f: source) {
        		target.add(f);
        	}
        }
    }
    
    /**
     * Reads the model field's DataType property, or null; it is passed to serializeStringValue,
     * which the base does not read.
     */
    protected String getDatabaseType(Field field)
    {
        NativeTypedDictionary properties = field.getProperties();
        if (properties != null && properties.containsKey("DataType"))
        {
            return (String)properties.getObjectValue("DataType");
        }
        return null;
    }
    
    /**
     * Turns a filter value into a SQL literal by field type: Calendar dates go through the
     * formatter, other date or time values are quoted as text, strings are quoted and escaped,
     * numbers are written bare. A null value or an unsupported type returns null, which the
     * IN-list builder skips.
     */
    protected String serializeValue(Object value, DashboardDataType type, String databaseType)
    {
        if (value == null)
            return null;
        switch (type)
        {
        
        case DATE: 
            if (value instanceof Calendar)
                return serializeDateValue((Calendar) value, false, false);
            else
                return "'" + escapeStringValue(value.toString()) + "'";
            
        case DATE_TIME: 
            if (value instanceof Calendar)
                return serializeDateTimeValue((Calendar) value, false);
            else
                return "'" + escapeStringValue(value.toString()) + "'";

        case TIME:             	
            return (value instanceof Calendar) ? getTimeLiteral((Calendar) value) : "'" + escapeStringValue(value.toString()) + "'";
            
        case STRING1: 
            return serializeStringValue((String) value, databaseType);
            
        case NUMBER: 
        	return serializeNumberValue(value);
                
        default:
            return null;
        }
    }
    
    /**
     * Doubles go through convertNumberToString, other Number types use toString, and anything else
     * is parsed as trimmed text, so " 42 " parses; unparsable text returns null.
     */
    protected String serializeNumberValue(Object value)
    {
        if (value instanceof Double)
        {
            return NativeStringUtility.convertNumberToString((Double)value);
        }
        if (value instanceof Number)
        {
            return value.toString();
        }
        try
        {
            return NativeStringUtility.convertNumberToString(Double.parseDouble(value.toString().trim()));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    protected String serializeStringValue(String value, String databaseType)
    {
        return "'" + escapeStringValue(value) + "'";
    }

    /**
     * Doubles single quotes, e.g. it's becomes it''s; a null value throws NullPointerException.
     */
    protected String escapeStringValue(String value)
    {
        return value.toString().replace("'", "''");
    }
    
    /**
     * dateTime selects formatDateTime over formatDate; localTimeZone is not read here.
     */
    protected String serializeDateValue(Calendar value, boolean dateTime, boolean localTimeZone)
    {
        if (dateTime)
        {
            return "'" + dateTimeFormatter.formatDateTime(value) + "'";
        }
        return "'" + dateTimeFormatter.formatDate(value) + "'";
    }
    
    protected String serializeDateTimeValue(Calendar value, boolean localTimeZone)
    {
        return "'" + dateTimeFormatter.formatDateTime(value) + "'";
    }
    
    protected String serializeTimeValue(Calendar value)
    {
        return "'" + dateTimeFormatter.formatTime(value) + "'";
    }
    
    /**
     * Sort keys from processFilters are allowed only while the spec is not summarized.
     */
    protected boolean canAddOrderBy(String fieldName)
    {
    	return !DashboardModelUtils.isSummarized(this.summarizationSpec);
    }

    /**
     * Anything other than ASC, including NONE, maps to DESC, so callers test for NONE before
     * calling.
     */
    private static String getSortingText(DashboardSortingType sorting)
    {
        return sorting == DashboardSortingType.ASC ? "ASC" : "DESC";
    }
 
    /**
     * A null or empty label falls back to the field name.
     */
    private static String getFieldLabel(String label, String defaultValue)
    {
    	if(label == null || label.length() == 0) {
    		return defaultValue;
    	}
    	return label;
    }
    
    /**
     * Returns the normalized data type property of the first model field named fieldName that has
     * one, or null when filters is null or none matches.
     */
    protected String getDatabaseDataType(String fieldName)
    {
    	ArrayList<Field> filters = this.filters;
        
        if (filters != null) {
        	for (Field f: filters) {
        		if (f.getFieldName().equals(fieldName)) {
        			Object propertyValue;
        			if ((propertyValue = f.getProperties().getObjectValue(EngineConstants.normalizedDataTypePropertyName)) != null) {
        				return (String)propertyValue;
        			}
        		}
        	}
        }
          
        return null;           	
    }
    
    /**
     * Used for every case-insensitive comparison and sort this builder writes.
     */
    protected String getLowerExpression(String columnIdentifier) {
    	return "LOWER(" + columnIdentifier + ")";
    }

    /**
     * Time values in selected-value filters are written through this; the base delegates to
     * serializeTimeValue.
     */
    protected String getTimeLiteral(Calendar value)
    {
        return serializeTimeValue(value);
    }
    
    /// Providers that prefer using ordinals in the ORDER BY clause should override this property to true.
    protected boolean prefersOrdinals() {
    	// The base dialect groups and sorts by names or expressions rather than ordinals.
    	return false;
    }

}

/*
 * Builds query trees for the database layer from a widget's dashboard model: a summarization node
 * from a summarization spec, or a table node from field lists, with filters, sorting and joined
 * tables. Each public transform first creates a FieldReferenceToQueryNodeTransformer over the full
 * field list, since every field reference goes through it, and then sets up the from node. Axis
 * fields, values, selected fields and filters then append to shared instance lists for
 * projections, search conditions and sort keys, which are wrapped into the returned node at the
 * end. Number filters can add sub-queries that reuse the same from node. The lists are created
 * once per instance and only appended to, so a second transform call on the same instance would
 * also see the entries left by the first.
 */
package com.lorvotor.reveal.e2adapter;

import com.lorvotor.controls.Func__2;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.AdditionalTable;
import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.JoinCondition;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataBlendingModelUtils;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.engine.transformations.CalculatedFieldsDataLoader;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reveal.core.Functions;
import com.lorvotor.reveal.core.query.AndOperationNode;
import com.lorvotor.reveal.core.query.CollationType;
import com.lorvotor.reveal.core.query.ComparisonNode;
import com.lorvotor.reveal.core.query.ComparisonOperator;
import com.lorvotor.reveal.core.query.ConstantNode;
import com.lorvotor.reveal.core.query.DefineNode;
import com.lorvotor.reveal.core.query.DefinesListNode;
import com.lorvotor.reveal.core.query.ExpressionNode;
import com.lorvotor.reveal.core.query.FromNode;
import com.lorvotor.reveal.core.query.FunctionNode;
import com.lorvotor.reveal.core.query.IsNotNullNode;
import com.lorvotor.reveal.core.query.JoinStatementNode;
import com.lorvotor.reveal.core.query.NotNode;
import com.lorvotor.reveal.core.query.NumericBinaryOperationNode;
import com.lorvotor.reveal.core.query.NumericOperator;
import com.lorvotor.reveal.core.query.ProjectionNode;
import com.lorvotor.reveal.core.query.ScalarSubQueryNode;
import com.lorvotor.reveal.core.query.SortSpecificationListNode;
import com.lorvotor.reveal.core.query.SortSpecificationNode;
import com.lorvotor.reveal.core.query.SummarizationNode;
import com.lorvotor.reveal.core.query.TableNode;
import com.lorvotor.reveal.core.query.TableSubQueryNode;
import com.lorvotor.reveal.core.query.ValueInListNode;

import java.util.ArrayList;

/**
 * transforms widget request and filters to data structures that are used by the database interface
 */
public class WidgetRequestToQueryTransformer {
    /**
     * Passed to the field-reference helper and the calculated-expression transform, and used when
     * computing date-time filter ranges.
     */
    private IDataLayerContext dataLayerContext;
    /**
     * Only read when a date-time filter range is computed.
     */
    private IDataLayerRequestContext requestContext;
    /**
     * When true, hidden and calculated values are left out, axis fields add no sort keys, and the
     * flag is forwarded to field-reference transforms.
     */
    private boolean forTabularQueryPlanner;
    /**
     * Set by each transform call and also used as the source of every sub-query built for number
     * filters, so those sub-queries read the same tables and joins as the outer query.
     */
    private FromNode fromNode; 
    /**
     * Output expressions in the order they are added: rows, then columns, then values for
     * summarization, or the selected fields in order for tables.
     */
    private ArrayList<ExpressionNode> projectionList = new ArrayList<ExpressionNode>();
    /**
     * Row-level conditions; createSearchExpr combines them with AND.
     */
    private ArrayList<ExpressionNode> searchConditions = new ArrayList<ExpressionNode>();
    private ArrayList<ExpressionNode> postSummarizationSearchConditions = new ArrayList<ExpressionNode>();
    /**
     * Sort keys in insertion order; ensureSorting fills it from the projection only when it is
     * still empty.
     */
    private ArrayList<SortSpecificationNode> sortList = new ArrayList<SortSpecificationNode>();
    /**
     * Set by prepareDefines and read by createDefinesListNode, so prepareDefines must run before
     * the defines list is built.
     */
    private ArrayList<Field> sortedCalculatedFields;
    /**
     * Created by initFieldRefToQueryNodeTransformer; referenceField dereferences it, so it must be
     * set before createFromNode or any projection or filter step runs.
     */
    private FieldReferenceToQueryNodeTransformer fieldRefToQueryNodeTransformer;
    
    /**
     * Only stores the contexts and the planner flag; nothing is resolved until a transform call.
     */
    public WidgetRequestToQueryTransformer(IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, boolean forTabularQueryPlanner) {
        this.dataLayerContext = dataLayerContext;
        this.requestContext = requestContext;
        this.forTabularQueryPlanner = forTabularQueryPlanner;
    }
    
    /**
     * Returns a summarization query with calculated-field defines, joins from additionalTables,
     * projections for rows, columns and values, and filters as search conditions; outputSchema
     * gets one column for each projection added, in the same order.
     */
    public SummarizationNode transform(SummarizationSpec spec, 
            java.util.ArrayList<Field> allFields, 
            java.util.ArrayList<Field> filters,
            Number limit,
            java.util.ArrayList<TableSchemaColumn> outputSchema,
            java.util.ArrayList<AdditionalTable> additionalTables) {
        // Must run first, because createFromNode and every later step resolve fields through this
        // helper.
        this.initFieldRefToQueryNodeTransformer(allFields);
        // With null additionalTables the from node gets an empty join list.
        this.fromNode = this.createFromNode(additionalTables, allFields);
        
        // Aborts the transform with an exception when the calculated-field list comes back null;
        // the list it stores is used at the end by createDefinesListNode.
        this.prepareDefines(allFields);
        // Shared by the rows and columns passes, so a field on both axes is projected once, from
        // its first occurrence in the rows.
        ArrayList<String> fieldsFound = new ArrayList<String>();
        
        // All output references come from rows+columns+values

        this.transformAxisFields(allFields, spec.getRows(), outputSchema, fieldsFound);
        // Columns follow rows, so column projections and schema entries come after all row
        // entries.
        this.transformAxisFields(allFields, spec.getColumns(), outputSchema, fieldsFound);
        // Values come last, after every axis projection, which keeps aggregates at the end of the
        // projection list.
        this.transformValues(allFields, spec.getValues(), outputSchema);
        // Filters run in summarization mode, so a sort direction set on a filter field adds no
        // sort key here.
        this.transformFilters(filters, this.searchConditions, true);
        // Runs after axis and value sort keys are collected, so default sorting applies only when
        // none of them asked for an order.
        this.ensureSorting();
        
        // Null when there are no conditions.
        ExpressionNode searchExpr = this.createSearchExpr();
        
        return new SummarizationNode(
            this.createDefinesListNode(),
            new ProjectionNode(this.projectionList),            
            this.fromNode,
            searchExpr,  
                    
            // postSummarizationSearchConditions are always ANDed exprs
            new AndOperationNode(this.postSummarizationSearchConditions), 
            new SortSpecificationListNode(this.sortList),
            limit,
            null
        );
    }
    
    /**
     * Makes one join node per additional table, on its alias, with one equality per join
     * condition; only the additional tables are listed here.
     */
    private FromNode createFromNode(ArrayList<AdditionalTable> additionalTables,  ArrayList<Field> allFields) {
        // Raw list because it holds JoinStatementNode objects passed straight to FromNode.
        ArrayList fromTables = new ArrayList<>();

        if (additionalTables != null) {
            for (AdditionalTable addTable : additionalTables) {
                ArrayList<ExpressionNode> exprList = new ArrayList<ExpressionNode>();
                for (JoinCondition joinCondition : addTable.getJoinConditions()) {
                    // Brackets are stripped from the join name before it is looked up by name in
                    // allFields.
                    String leftSideFieldName = DataBlendingModelUtils.removeBrackets(joinCondition.getLeftFieldName());                
                    Field leftSideField = DashboardModelUtils.getField(allFields, leftSideFieldName);                        
                    ExpressionNode leftRef = this.referenceField(leftSideField);
                    
                    String rightSideFieldName = DataBlendingModelUtils.removeBrackets(joinCondition.getRightFieldName());
                    Field rightSideField = DashboardModelUtils.getField(allFields, rightSideFieldName);
                    ExpressionNode rightRef = this.referenceField(rightSideField);
                    
                    // Each join condition becomes an equality between the two referenced fields,
                    // e.g. left [OrderId] and right [Id] give OrderId = Id.
                    exprList.add(new ComparisonNode(ComparisonOperator.EQUALS, leftRef, rightRef));
                }
                
                // A single condition is used directly instead of a one-element AND; two conditions
                // a = b and c = d give AND(a = b, c = d), and a table with no conditions gets an
                // empty AND node.
                ExpressionNode allConditions = (exprList.size() == 1) ? exprList.get(0) : new AndOperationNode(exprList);                        
                fromTables.add(new JoinStatementNode(addTable.getAlias(), allConditions));
            }
        }
         
        return new FromNode(fromTables);
    }
    

    /**
     * Returns null for no conditions, the only condition itself for one, and an AND of all
     * conditions for more.
     */
    private ExpressionNode createSearchExpr() 
    {
        ExpressionNode searchExpr = null;
        if (this.searchConditions.size() == 1)
            searchExpr = this.searchConditions.get(0);
        else if (this.searchConditions.size() > 1)
            searchExpr = new AndOperationNode(this.searchConditions);
        return searchExpr;
    }

    /**
     * A fresh helper is built over allFields on each call, so field resolution always sees the
     * field list of the current transform.
     */
    private void initFieldRefToQueryNodeTransformer(ArrayList<Field> allFields) {
        this.fieldRefToQueryNodeTransformer = new FieldReferenceToQueryNodeTransformer(this.dataLayerContext, allFields, this.forTabularQueryPlanner);
    }

    /**
     * sort projection list if there is no sorting specified
     */
    private void ensureSorting() {
        // Any explicit sort key, from axis fields, values or filter fields, turns off the default
        // ordering entirely.
        if (this.sortList.size() > 0)
            return;

        // Aggregated projections are skipped, so the default order is ascending over the grouping
        // expressions in projection order; e.g. rows [Country, City] with value Sum(Sales) give
        // sort keys Country then City. The false argument is the descending flag, as in the other
        // sort keys.
        for(int i = 0; i < this.projectionList.size(); i++) {    
            ExpressionNode node = this.projectionList.get(i);
            if (!node.hasAggregateFunction()) {                        
                this.sortList.add(new SortSpecificationNode(node, false, CollationType.NO_CASE));
            }
        }
    }
    
    /**
     * Keeps the calculated-field list in the order it comes back; createDefinesListNode later
     * emits one define per entry in that order.
     */
    private void prepareDefines(ArrayList<Field> selectedFields) {
        // prepare sorted calculated fields dependencies
        this.sortedCalculatedFields = CalculatedFieldsDataLoader.sortedCalculatedFields(selectedFields);
        // A null result is treated as a dependency error and stops the whole transform.
        if (this.sortedCalculatedFields == null) {
            throw new RuntimeException("Calculated fields dependencies issue");
        }
    }
    
    /**
     * Projects each value field as an aggregate, or as a calculated aggregate expression, and adds
     * a NUMBER output column for each one projected.
     */
    private void transformValues(ArrayList<Field> selectedFields, 
            ArrayList<com.lorvotor.reportplus.dashboardmodel.SummarizationValueField> values, 
            ArrayList<TableSchemaColumn> outputSchema) {
        for (SummarizationValueField valueField : values) {
            // skip hidden fields for the QueryPlanner
            if (valueField.getIsHidden() && this.forTabularQueryPlanner)
                continue;

            // Calculated values are built from their own expression, in which bracketed names can
            // refer to dashboard fields or to other values; under the planner flag they add
            // neither a projection nor a schema column.
            if (valueField.getIsCalculated()) {
                // for the QueryPlanner - don't handle
                if (this.forTabularQueryPlanner) 
                    continue;
                
                ExpressionNode aggNode = this.transformCalculatedPost(selectedFields, values, valueField);
                // Uses the value's field name and label directly, while plain values get a derived
                // aggregation label.
                outputSchema.add(new TableSchemaColumn(valueField.getFieldName(), valueField.getFieldLabel(), DashboardDataType.NUMBER));
                this.projectionList.add(aggNode);                              
            }
            else {
                // The aggregated column is looked up by the value's field name among the selected
                // fields.
                Field field = DashboardModelUtils.getField(selectedFields, valueField.getFieldName());
                ExpressionNode fieldNode = this.referenceField(field);

                // COUNT_ROWS takes no field argument
                FunctionNode aggNode;
                // COUNT_ROWS gets an aggregate with no argument; every other type wraps the
                // referenced field, e.g. SUM over [Sales] becomes SUM(Sales).
                if (valueField.getAggregationType() == DashboardAggregationType.COUNT_ROWS){
                    aggNode = new FunctionNode(Functions.getAggregateFunction(DashboardAggregationType.COUNT_ROWS));                    
                } else {
                    aggNode = new FunctionNode(Functions.getAggregateFunction(valueField.getAggregationType()), fieldNode);                    
                }
                // The aggregate node itself is reused as the sort key below, so sorting is by the
                // aggregated result.
                this.projectionList.add(aggNode);
                
                // sort
                if (valueField.getSorting() != DashboardSortingType.NONE)                        
                    this.sortList.add(new SortSpecificationNode(aggNode, valueField.getSorting() == DashboardSortingType.DESC, CollationType.NO_CASE));
                
                // add output column
                String name = DashboardModelUtils.getAggregationLabel(valueField.getFieldName(), valueField.getAggregationType());
                // The column name comes from the field name and aggregation type and the label
                // from the display caption; the type is NUMBER for every aggregation type.
                String label = DashboardModelUtils.getSummarizationValueFieldDisplayCaption(valueField);
                
                outputSchema.add(new TableSchemaColumn(name, label, DashboardDataType.NUMBER));                        
            }
        }            
    }
    
    /**
     * Turns a calculated value's expression into a tree, resolving each bracketed name through the
     * callback; calculated values that refer to other calculated values are expanded by recursion
     * into this method.
     */
    private ExpressionNode transformCalculatedPost(ArrayList<Field> selectedFields, 
                ArrayList<SummarizationValueField> values,
                final SummarizationValueField valueField) {                

            // When aggregating calculated values, there are two ways in which 
            // the underlying formula can depend on other summarization values:
            //  1) formula could refer to another summarization value, like [Sum(EmployeeId)]
            //  2) formula could refer to a DASHBOARD field, like Sum([EmployeeId])
            //
            //  Transform formula into expression tree first, then replace referenced aggregations
            final ArrayList<Field> capturedSelectedFields = selectedFields;
            // Final copies of the two list references so the anonymous callback can use them; they
            // point to the same list objects.
            final ArrayList<SummarizationValueField> capturedValues = values;
            
            // Names resolve in this order: dashboard field, then a value found by its aggregation
            // name, then a value found by field name; any other name throws.
            return FieldReferenceToQueryNodeTransformer.transformExpression(valueField.getExpression(), selectedFields, this.forTabularQueryPlanner, this.dataLayerContext, new Func__2<String, ExpressionNode>() {
                @Override
                public ExpressionNode invoke(String fieldName) {
                     // first - check for 2) if it is a field reference - to a DASHBOARD field
                     Field refField = DashboardModelUtils.getField(capturedSelectedFields, fieldName);
                     // A name that matches a dashboard field resolves to that field even if it
                     // also matches an aggregation.
                     if (refField != null)
                     {
                         return WidgetRequestToQueryTransformer.this.referenceField(refField);
                     }

                     // try 1) - treat [field] as summarization value, like [Sum(FieldName)]
                     SummarizationValueField otherValueField = DashboardModelUtils.findAggregationForFieldName(capturedValues, fieldName);
                     // A matched aggregation becomes its aggregate function over a parameter: the
                     // expanded expression for a calculated value, or the referenced column for a
                     // plain one.
                     if (otherValueField != null)
                     {
                         ExpressionNode paramNode;

                         // if a calculated summ...
                         if (otherValueField.getIsCalculated())
                         {
                             // Recursion expands the other calculated value with the same field
                             // and value lists.
                             paramNode = WidgetRequestToQueryTransformer.this.transformCalculatedPost(capturedSelectedFields, capturedValues, otherValueField);
                         }
                         else 
                         {
                             // else get the column it aggregates...
                             Field fieldInDataSpec = DashboardModelUtils.getField(capturedSelectedFields, otherValueField.getFieldName());
                             // The error message carries both the missing column name and the name
                             // that led to it.
                             if (fieldInDataSpec == null)
                             {
                                 throw new RuntimeException("Field '" + otherValueField.getFieldName() + "' implied by '" +  fieldName + "' not found");
                             }
                             // The plain value's column goes through the same helper as every
                             // other field reference.
                             paramNode = WidgetRequestToQueryTransformer.this.referenceField(fieldInDataSpec);
                         }

                         // create the agg operation expr based on the SummarizationValueField           
                         return new FunctionNode(Functions.getAggregateFunction(otherValueField.getAggregationType()), paramNode);
                     }

                     // try another summarization 
                     SummarizationValueField foundInValues = DashboardModelUtils.getValueField(capturedValues, fieldName);
                     // A value found by field name is expanded by recursing over that value's own
                     // expression.
                     if (foundInValues != null)
                     {
                         return WidgetRequestToQueryTransformer.this.transformCalculatedPost(capturedSelectedFields, capturedValues,
                                 foundInValues);
                     }

                     // can't find
                     throw new RuntimeException("Unknown field: " + fieldName);         	
                 }
            });
        }

    
    /**
     * For each row or column field, projects it once, wraps date fields in a date bucket, adds its
     * sort key when asked, and adds an output column.
     */
    private void transformAxisFields(ArrayList<Field> selectedFields, 
            java.util.ArrayList<com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField> summFields,
            ArrayList<TableSchemaColumn> outputSchema,
            ArrayList<String> fieldsFound) {
        for(int i = 0; i < summFields.size(); i++) {
            // Fields are taken in list order, so the first occurrence decides the position of a
            // repeated field.
            SummarizationDimensionField summField = summFields.get(i);
             
            // skip it if already found by field name - duplicates aren't allowed
            if (EngineUtility.stringListContains(fieldsFound, summField.getFieldName()))
                continue;
            
            // Recorded before the lookup, so a missing field throws on its first occurrence.
            fieldsFound.add(summField.getFieldName());
            Field field = DashboardModelUtils.getField(selectedFields, summField.getFieldName());
            
            // safety check in case of errors
            if (field == null)
                throw new RuntimeException("Field not found: " + summField.getFieldName());
            
            // Date fields start from this plain reference and are then replaced by a bucket
            // expression.
            ExpressionNode node = this.referenceField(field);

            // Date fields are grouped by a date bucket; a fiscal-year start month above zero moves
            // year and quarter buckets so they begin at that month.
            if (summField instanceof SummarizationDateField){
                int startMonth;
                startMonth = FilterUtility.getFiscalYearStartMonth(field);
                DashboardDateAggregationType dateAggregationType = ((SummarizationDateField)summField).getDateAggregationType();
                // A start month of zero or less means calendar buckets, handled in the else
                // branch.
                if (startMonth > 0){
                    ExpressionNode originalNode = node;

                    switch (dateAggregationType) {
                        case YEAR:                            
                            // Year bucket is the first day of the fiscal year: a date in or after
                            // the start month belongs to the year that starts in its own calendar
                            // year, an earlier date to the one before. With start month 4, a
                            // February date in year Y has month 2 < 4 and maps to DATE(Y-1, 4, 1);
                            // a May date maps to DATE(Y, 4, 1).
                            node = new FunctionNode(
                                    Functions.DATE,                                                
                                        new FunctionNode(Functions.IF, new ComparisonNode(ComparisonOperator.GREATER_THAN_OR_EQUAL, new FunctionNode(Functions.MONTH,originalNode), new ConstantNode(startMonth)), 
                                                new FunctionNode(Functions.YEAR,originalNode),
                                                new NumericBinaryOperationNode(NumericOperator.SUBTRACTION, new FunctionNode(Functions.YEAR, originalNode), new ConstantNode(1))) ,
                                        new ConstantNode(startMonth),
                                        new ConstantNode(1));                        
                            break;
                        case SEMESTER:
                            throw new RuntimeException("Semester not implemented");
                        case QUARTER:                            
                            // Quarter bucket: move the date back by startMonth - 1 months,
                            // truncate to its calendar quarter, then move forward by the same
                            // amount. With start month 4 (diff 3), a May date moves back to
                            // February, truncates to January 1, and moves forward to April 1, so
                            // April to June form the first fiscal quarter.
                            int monthDiff = startMonth - 1;
                            node = new FunctionNode(Functions.DATEADD, 
                                FunctionNode.dateTrunc(DashboardDateAggregationType.QUARTER, 
                                        new FunctionNode(Functions.DATEADD, node, new ConstantNode("month"), new ConstantNode(-monthDiff))), 
                                new ConstantNode("month"), 
                                new ConstantNode(monthDiff));                        
                            
                            break;
                        // Month and finer units do not depend on the fiscal start month, so plain
                        // truncation is used.
                        case MONTH:
                        case DAY:
                        case HOUR:
                        case MINUTE:
                            node = FunctionNode.dateTrunc(dateAggregationType, node);
                            break;
                        default:
                            throw new RuntimeException("Unsupported date aggregation type " + dateAggregationType);
                    }
                }
                else{
                    // Without a fiscal start month every date aggregation type, including
                    // SEMESTER, goes straight to dateTrunc.
                    node = FunctionNode.dateTrunc(dateAggregationType, node);                    
                }
            }

            // sort
            if (!this.forTabularQueryPlanner) 
            {
                // The sort key uses the transformed node, so date fields sort by bucket value; in
                // planner mode axis fields add no sort keys.
                if (field.getSorting() != DashboardSortingType.NONE)
                {
                    SortSpecificationNode sortKey = new SortSpecificationNode(node, field.getSorting() == DashboardSortingType.DESC, CollationType.NO_CASE);
                    this.sortList.add(sortKey);
                }            
            }
            
            // Projection and schema are appended together so their positions stay aligned; the
            // schema keeps the field's own type even when the projection is a date bucket.
            this.projectionList.add(node);
            outputSchema.add(new TableSchemaColumn(field.getFieldName(), field.getFieldLabel(), field.getFieldType()));            
        }
    }
            
    
    /**
     * Builds a flat table query over the visible fields with an empty from node; outputSchema gets
     * one column per visible field, in the same order as the projection.
     */
    public TableNode transform(ArrayList<Field> allFields, 
        ArrayList<Field> filters, 
        ArrayList<TableSchemaColumn> outputSchema,
        Number limit,
        Number offset) {
        // visible fields are projected
        ArrayList<Field> fieldsForProjection = DashboardModelUtils.getVisibleFields(allFields);
        // The schema is filled from the visible fields before any projection is built, in the same
        // order transformSelectedFields uses.
        outputSchema.addAll(EngineUtility.tableSchemaColumnList(fieldsForProjection));
        
        // Runs before the helper is created here, unlike the summarization path; prepareDefines
        // does not use the helper, so the order does not matter.
        this.prepareDefines(allFields);
        this.initFieldRefToQueryNodeTransformer(allFields);
        
        // provide empty from node
        this.fromNode = new FromNode(); 
        
        // Only visible fields are projected, while all fields stay available for defines and
        // filter references.
        this.transformSelectedFields(fieldsForProjection);        
        // Non-summarization mode: filter fields with a sort direction add sort keys in filter
        // order, the only source of sorting in this path since ensureSorting is not called.
        this.transformFilters(filters, this.searchConditions, false);        
        ExpressionNode searchExpr = this.createSearchExpr();
               
        // Unlike the summarization query, the table node receives both limit and offset.
        return new TableNode(
            this.createDefinesListNode(), 
            new ProjectionNode(this.projectionList),
            this.fromNode,
            searchExpr,
            new SortSpecificationListNode(this.sortList),
            limit,
            offset
        );
    }

    /**
     * Builds a table query over selectedFields joined with additionalTables; prepareDefines is not
     * called, the defines list is empty, and no output schema is filled.
     */
    public TableNode transform(ArrayList<Field> selectedFields, 
            ArrayList<Field> filters,
            ArrayList<Field> allFields,
            ArrayList<AdditionalTable> additionalTables,
            Number limit,
            Number offset) {
        // The helper resolves over allFields, so selected and filter fields may refer to any field
        // in that list.
        this.initFieldRefToQueryNodeTransformer(allFields);
        // Join conditions are resolved against allFields, the same list the helper was built over.
        this.fromNode = this.createFromNode(additionalTables, allFields);
        
        // Selected fields are projected as given, with no visibility check.
        this.transformSelectedFields(selectedFields);        
        // Filter fields with a sort direction supply all the sort keys here too.
        this.transformFilters(filters, this.searchConditions, false);        
        ExpressionNode searchExpr = this.createSearchExpr();
        
        return new TableNode(
            new DefinesListNode(new ArrayList<DefineNode>()),
            new ProjectionNode(this.projectionList),
            this.fromNode,
            searchExpr,
            new SortSpecificationListNode(this.sortList),
            limit,
            offset
        );
    }
    
            
    /**
     * Walks each filter field; outside summarization its sort direction adds a sort key before any
     * filter on it is turned into conditions.
     */
    private void transformFilters(ArrayList<Field> filters, ArrayList<ExpressionNode> searchConditions, boolean isSummarization) {
        for(int i = 0; i < filters.size(); i++) {
            Field fieldFilter = filters.get(i);
           
            // In summarization mode a filter field's sort direction is ignored.
            if (!isSummarization && fieldFilter.getSorting() != DashboardSortingType.NONE) {
                SortSpecificationNode sortKey = new SortSpecificationNode(this.referenceField(fieldFilter), fieldFilter.getSorting() == DashboardSortingType.DESC, CollationType.NO_CASE);
                this.sortList.add(sortKey);
            }
            
            // Fields without a Filter contribute only sorting.
            Filter filter = fieldFilter.getFilter();
            if (filter != null) {
                this.transformFilter(searchConditions, fieldFilter, filter);
            }
        }
    }
    
    /**
     * Appends zero or more conditions for one filter, all later combined with AND; filter types
     * not listed add nothing.
     */
    private void transformFilter(ArrayList<ExpressionNode> searchConditions, Field fieldFilter, Filter filter) {
        DashboardFilterEnumType filterType = filter.getFilterType();        
        
        switch (filterType) {
            // Keeps non-null values; fields of type STRING1 also get a second condition excluding
            // the empty string.
            case FILTER_EMPTY_VALUES: {             
                // is not empty 
                ExpressionNode node = this.referenceField(fieldFilter);
                searchConditions.add(new IsNotNullNode(node));                                   
                if (fieldFilter.getFieldType() == DashboardDataType.STRING1) {                    
                    searchConditions.add(new ComparisonNode(ComparisonOperator.NOT_EQUALS, node, new ConstantNode("")));
                }
                break;
            }
            case SELECTED_VALUES:
            {                
                // Raw values taken from the FilterValue wrappers, in order.
                ArrayList allValues = WidgetRequestToQueryTransformer.getAllValues(filter.getSelectedValues());
                
                boolean checkIsEmpty = false;
                // The index advances only when nothing was removed; null and empty-string entries
                // are removed and set checkIsEmpty instead. Example on a NUMBER field: ["", "5"]
                // becomes [5] with checkIsEmpty true, since "5" is numeric and replaced by its
                // parsed number.
                for(int i = 0; i < allValues.size(); ) {                           
                    Object v = allValues.get(i);
                    if ((v == null) || (v instanceof String) && ((String)v).equals("")) {
                        checkIsEmpty = true;
                        allValues.remove(i);
                        continue;
                    } 
                    
                    if (fieldFilter.getFieldType() == DashboardDataType.NUMBER 
                        && v instanceof String 
                        && NativeStringUtility.isNumeric((String) v)) {
                        // this value is a string and field is NUMBER, so need to convert it to a number
                        allValues.set(i,  com.lorvotor.controls.NativeStringUtility.parseNumber((String) v));
                    }                   
                    i++;
                }
                
                ExpressionNode node = this.referenceField(fieldFilter);
                ExpressionNode searchCondition = null;
                // An empty selection becomes ISEMPTY(field) and is ORed with the IN list;
                // selecting blank and "A" gives OR(ISEMPTY(f), f IN ("A")). With no values at all
                // no condition is added, so nothing is filtered.
                if (checkIsEmpty) {
                    searchCondition = new FunctionNode(Functions.ISEMPTY, node);                
                }
                if (allValues.size() > 0) {                    
                    ValueInListNode inExpr = new ValueInListNode(node, allValues);
                    searchCondition = (searchCondition != null) ? 
                            (searchCondition = new FunctionNode(Functions.OR, searchCondition, inExpr)) :
                            inExpr;
                }
                
                if (searchCondition != null)
                    searchConditions.add(searchCondition);
                
                break;
            }
            case FILTER_BY_RULE:
            {
                // Rule filters dispatch on the concrete filter class rather than on this filter
                // type.
                ExpressionNode node = this.referenceField(fieldFilter);
                this.transformFilterByRule(node, fieldFilter, searchConditions);
                break;
            }
            // Other filter types add no condition.
            default:
                break;
        }
    }
    
    /**
     * Projects each field in order; no output column or sort key is added here.
     */
    private void transformSelectedFields(ArrayList<Field> selectedFields) {
        for(int i = 0; i < selectedFields.size(); i++) {      
            Field field = selectedFields.get(i);
            ExpressionNode projection = this.referenceField(field);
            this.projectionList.add(projection);
        }
    }
            
    /**
     * Returns the raw values in order; entries may be of any type, including null.
     */
    private static java.util.ArrayList getAllValues(java.util.ArrayList<FilterValue> selectedValues)
    {
        java.util.ArrayList output = new java.util.ArrayList();
        for(int i = 0; i < selectedValues.size(); i++) {
            FilterValue value = selectedValues.get(i);
            output.add(value.getValue());
        }
        return output;
    }
            
    /**
     * Dispatches on the runtime class of the field's filter; any class other than number,
     * date-time or string throws.
     */
    private void transformFilterByRule(ExpressionNode node, Field field, ArrayList<ExpressionNode> searchConditions) {
        Filter filter = field.getFilter();
        if (filter instanceof NumberFilter) {
            this.transformNumberFilter(node, (NumberFilter)filter, searchConditions);
            return;
        } 
        
        if (filter instanceof DateTimeFilter) {
            this.transformDateTimeFilter(node, (DateTimeFilter)filter, field, searchConditions);
            return;
        }
            
        if (filter instanceof StringFilter) {
            WidgetRequestToQueryTransformer.transformStringFilter(node, (StringFilter)filter, searchConditions);
            return;
        }
        
        throw new RuntimeException("Uknown filter " + filter);
    }

    /**
     * Adds at most one condition for a number rule; NONE adds nothing and unknown rules throw.
     */
    private void transformNumberFilter(ExpressionNode node, NumberFilter filter, ArrayList<ExpressionNode> searchConditions) {
        ConstantNode valueNode = new ConstantNode(filter.getValue());
        ExpressionNode output = null;
        
        switch( filter.getRuleType())
        {
            // Fixed-value rules compare the field with the filter value as a constant.
            case ABOVE_VALUE:
                output = new ComparisonNode(ComparisonOperator.GREATER_THAN, node, valueNode);
                break;
            case BELOW_VALUE:
                output = new ComparisonNode(ComparisonOperator.LESS_THAN, node, valueNode);
                break;
            case ABOVE_EQUALS_VALUE:
                output = new ComparisonNode(ComparisonOperator.GREATER_THAN_OR_EQUAL, node, valueNode);
                break;
            case BELOW_EQUALS_VALUE:
                output = new ComparisonNode(ComparisonOperator.LESS_THAN_OR_EQUAL, node, valueNode);
                break;
            // Average rules compare each row with a scalar sub-query computing AVG over the same
            // from node; that sub-query has no search condition, so the average covers all rows,
            // not only those passing other filters.
            case ABOVE_AVERAGE:
                output = new ComparisonNode(ComparisonOperator.GREATER_THAN, node, 
                        this.createAvgSubQueryNode(node));
                break;
            case BELOW_AVERAGE:
                output = new ComparisonNode(ComparisonOperator.LESS_THAN, node, 
                        this.createAvgSubQueryNode(node));
                break;
            // The field must be in a sub-query returning the first N non-null values; the filter
            // value is truncated to an int, e.g. 10.7 gives 10, with 0.0 as the fallback given to
            // unwrapDouble.
            case TOP_ITEMS:
                output = new ValueInListNode(node, this.createTopNItemsSubQueryNode(node, (int)NativeNullableUtility.unwrapDouble(filter.getValue(), 0.0), true));
                break;
            case BOTTOM_ITEMS:
                output = new ValueInListNode(node, this.createTopNItemsSubQueryNode(node, (int)NativeNullableUtility.unwrapDouble(filter.getValue(), 0.0), false));
                break;
            // Threshold fraction is 1 - p/100 of the value range: with p = 20, min 0 and max 50
            // the threshold is 0 + 50 * 0.8 = 40, so values >= 40 pass. The cut is by range, not
            // by row count.
            case TOP_PERCENT:
                output = new ComparisonNode(ComparisonOperator.GREATER_THAN_OR_EQUAL, node, 
                        this.createPercentThresholdQueryNode(node, 1 - NativeNullableUtility.unwrapDouble(filter.getValue(), 0.0)/100));
                break;
            // Fraction p/100: with p = 20, min 0 and max 50 the threshold is 0 + 50 * 0.2 = 10, so
            // values <= 10 pass.
            case BOTTOM_PERCENT:
                output = new ComparisonNode(ComparisonOperator.LESS_THAN_OR_EQUAL, node, 
                        this.createPercentThresholdQueryNode(node, NativeNullableUtility.unwrapDouble(filter.getValue(), 0.0)/100));                
                break;
            case NONE:
                // ignore
                break;
            default:
                throw new RuntimeException("Unknown ruleType " + filter.getRuleType());
        }
        
        if (output != null)
            searchConditions.add(output);        
    }
    
    /**
     * Returns a scalar sub-query computing MIN + (MAX - MIN) * v over the whole from node with no
     * search condition; v is the fraction of the range at which the threshold sits.
     */
    private ScalarSubQueryNode createPercentThresholdQueryNode(ExpressionNode node, double v) {
        FunctionNode min1Node = new FunctionNode(Functions.getAggregateFunction(DashboardAggregationType.MIN), node);            
        FunctionNode maxNode = new FunctionNode(Functions.getAggregateFunction(DashboardAggregationType.MAX), node);
        FunctionNode min2Node = new FunctionNode(Functions.getAggregateFunction(DashboardAggregationType.MIN), node);
        
        NumericBinaryOperationNode subtractNode = new NumericBinaryOperationNode(NumericOperator.SUBTRACTION, maxNode, min1Node);
        NumericBinaryOperationNode multNode = new NumericBinaryOperationNode(NumericOperator.MULTIPLICATION, subtractNode, new ConstantNode(v));
        NumericBinaryOperationNode addNode = new NumericBinaryOperationNode(NumericOperator.ADDITION, min2Node, multNode);
        
        ArrayList<ExpressionNode> fieldList = new ArrayList<>();
        fieldList.add(addNode);
        ProjectionNode projectionNode = new ProjectionNode(fieldList);
        
        // An empty AND node is passed as the post-summarization condition.
        SummarizationNode summQuery = 
            new SummarizationNode(
                new DefinesListNode(new ArrayList<DefineNode>()),
                projectionNode,
                this.fromNode,
                null,
                new AndOperationNode(new ArrayList<ExpressionNode>()),
                new SortSpecificationListNode(new ArrayList<SortSpecificationNode>()),
                null,
                null);
        return new ScalarSubQueryNode(summQuery);
    }

    /**
     * Returns a table sub-query that projects the field, drops nulls, sorts with isTop as the
     * descending flag, and keeps value rows: top items take the largest values and bottom items
     * the smallest.
     */
    private TableSubQueryNode createTopNItemsSubQueryNode(ExpressionNode node, int value, boolean isTop) {
        ArrayList<ExpressionNode> fieldList = new ArrayList<>();
        fieldList.add(node);
        ProjectionNode projectionNode = new ProjectionNode(fieldList);
        
        IsNotNullNode notNullNode = new IsNotNullNode(node);
        
        ArrayList<SortSpecificationNode> sortList = new ArrayList<>();
        SortSpecificationNode sortSpec = new SortSpecificationNode(node, isTop, CollationType.NO_CASE);
        sortList.add(sortSpec);
        
        TableNode summQuery = 
            new TableNode(
                new DefinesListNode(new ArrayList<DefineNode>()),
                projectionNode,
                this.fromNode,
                notNullNode,
                new SortSpecificationListNode(sortList),
                value,
                null);
        return new TableSubQueryNode(summQuery);
    }

    /**
     * Returns a scalar sub-query computing the average of the field over the whole from node, with
     * no search condition.
     */
    private ScalarSubQueryNode createAvgSubQueryNode(ExpressionNode node) {
        FunctionNode aggNode = new FunctionNode(Functions.getAggregateFunction(DashboardAggregationType.AVG), node);        
        ArrayList<ExpressionNode> fieldList = new ArrayList<>();
        fieldList.add(aggNode);
        ProjectionNode projectionNode = new ProjectionNode(fieldList);
        
        SummarizationNode summQuery = 
            new SummarizationNode(
                new DefinesListNode(new ArrayList<DefineNode>()),
                projectionNode,
                this.fromNode,
                null,
                new AndOperationNode(new ArrayList<ExpressionNode>()),
                new SortSpecificationListNode(new ArrayList<SortSpecificationNode>()),
                null,
                null);
        return new ScalarSubQueryNode(summQuery);
    }
    
    /**
     * Adds up to two conditions for a half-open range: from is inclusive, to is exclusive. A null
     * bound is skipped, so an open-ended range gives one condition and a null range gives none.
     */
    private void transformDateTimeFilter(ExpressionNode node, DateTimeFilter filter, Field field, ArrayList<ExpressionNode> searchConditions) {
        DateRange range = FilterUtility.computeDateTimeRange(field, filter, this.dataLayerContext, this.requestContext);
        if (range == null)
            return;
        
        if (!com.lorvotor.controls.NativeNullableUtility.isNullDateTime(range.getFrom()))  {
            searchConditions.add(new ComparisonNode(ComparisonOperator.GREATER_THAN_OR_EQUAL, node, new ConstantNode(range.getFrom())));
        }
        
        if (!com.lorvotor.controls.NativeNullableUtility.isNullDateTime(range.getTo())) {
            searchConditions.add(new ComparisonNode(ComparisonOperator.LESS_THAN, node, new ConstantNode(range.getTo())));
        }
    }
    
    // delegates to FieldReferenceToQueryNodeTransformer.referenceField,
    // which supports calculated fields
    private ExpressionNode referenceField(Field field)
    {                        
        // Requires initFieldRefToQueryNodeTransformer to have run, since it dereferences the
        // helper it creates.
        return this.fieldRefToQueryNodeTransformer.referenceField(field);
    }

    /**
     * Adds at most one case-insensitive condition; NOT_EQUALS and NOT_CONTAINS wrap the positive
     * test in NotNode, NONE adds nothing and unknown rules throw.
     */
    private static void transformStringFilter(ExpressionNode node, StringFilter filter, ArrayList<ExpressionNode> searchConditions)
    {
        ConstantNode valueNode = new ConstantNode(filter.getValue());
        ExpressionNode output = null;
        
        switch ( filter.getRuleType())
        {
            case EQUALS:
                output = WidgetRequestToQueryTransformer.stringEqualsCaseInsensitiveExpression(node, valueNode);
                break;
            case NOT_EQUALS:
                output = new NotNode(WidgetRequestToQueryTransformer.stringEqualsCaseInsensitiveExpression(node, valueNode));
                break;
            case CONTAINS:
                // Argument order: the filter value is the text searched for, and the field is the
                // text searched within.
                output = WidgetRequestToQueryTransformer.stringContainsCaseInsensitiveExpression(valueNode, node);
                break;
            case NOT_CONTAINS:
                output = new NotNode(WidgetRequestToQueryTransformer.stringContainsCaseInsensitiveExpression(valueNode, node));
                break;
            case ENDS_WITH:
                output = WidgetRequestToQueryTransformer.stringEndsWithCaseInsensitiveExpression(valueNode, node);
                break;              
            case STARTS_WITH:
                output = WidgetRequestToQueryTransformer.stringStartsWithCaseInsensitiveExpression(valueNode, node);
                break;
            case NONE: // ignore
                break;
            default:
                throw new RuntimeException("unknown string rule: " + filter.getRuleType());
        }
        
        if (output != null)
            searchConditions.add(output);
    }

    private static ComparisonNode stringEqualsCaseInsensitiveExpression(ExpressionNode s1, ExpressionNode s2) 
    {
        // Both sides are lower-cased, so "ABC" equals "abc".
        return new ComparisonNode(ComparisonOperator.EQUALS, new FunctionNode(Functions.LOWER, s1), new FunctionNode(Functions.LOWER, s2));        
    }

    private static ComparisonNode stringContainsCaseInsensitiveExpression(ExpressionNode text, ExpressionNode withinText)
    {
        // FIND result compared with 1, so a match at any position counts as contained.
        return new ComparisonNode(ComparisonOperator.GREATER_THAN_OR_EQUAL, indexOfCaseInsensitive(text, withinText, null), new ConstantNode(1));              
    }

    private static ComparisonNode stringStartsWithCaseInsensitiveExpression(ExpressionNode text, ExpressionNode withinText)
    {
        // Starts-with means the first match is at position 1.
        return new ComparisonNode(ComparisonOperator.EQUALS, indexOfCaseInsensitive(text, withinText, null), new ConstantNode(1));       
    }

    private static ExpressionNode stringEndsWithCaseInsensitiveExpression(ConstantNode text, ExpressionNode withinText)
    {
        // A non-string filter value gives a constant null condition.
        if ( !(text.getValue() instanceof String))
            return new ConstantNode(null);

        // The length check keeps the start position at 1 or more. For text "ing": within "testing"
        // (7) the search starts at 7 - 3 + 1 = 5 and finds it; within "ingot" (5) it starts at 3
        // and finds nothing.
        return new FunctionNode(Functions.AND,
                // where this string length >= searched text length
                new ComparisonNode(ComparisonOperator.LESS_THAN_OR_EQUAL, 
                    new ConstantNode(((String)text.getValue()).length()),
                    new FunctionNode(Functions.LEN, withinText)),
                // and does it start at the right index            
                new ComparisonNode(ComparisonOperator.GREATER_THAN_OR_EQUAL, 
                    // Find(Lower(text), Lower(withinText), Len(withinText) - text.Length + 1) >= 1
                    indexOfCaseInsensitive(text, withinText,
                        new NumericBinaryOperationNode(NumericOperator.ADDITION,
                            new NumericBinaryOperationNode(NumericOperator.SUBTRACTION,
                                new FunctionNode(Functions.LEN, withinText),                        
                                new ConstantNode((( String)text.getValue()).length())),
                            new ConstantNode(1))),
                    new ConstantNode(1))
               );
    }

    /// <summary>
    /// Generates FIND(LOWER(text), LOWER(withinText), optionalStart);
    /// </summary>
    private static FunctionNode indexOfCaseInsensitive(ExpressionNode text, ExpressionNode withinText,
        ExpressionNode optionalStart)
    {
        ArrayList<ExpressionNode> args = new ArrayList<>();        
        args.add(new FunctionNode(Functions.LOWER, text));
        args.add(new FunctionNode(Functions.LOWER, withinText));
        // A null start is omitted, so FIND gets only two arguments.
        if (optionalStart != null)
        {
            args.add(optionalStart);
        }
        return new FunctionNode(Functions.FIND, args);
    }

    
    /**
     * Asks the helper for a define for each calculated field, in the stored order; fields with no
     * define are skipped.
     */
    private DefinesListNode createDefinesListNode() {
        ArrayList<DefineNode> cleanedUpDefineList = new ArrayList<DefineNode>();
        
        for(int i =0 ; i < this.sortedCalculatedFields.size(); i++) {
            Field field = this.sortedCalculatedFields.get(i);
            DefineNode queryNode = this.fieldRefToQueryNodeTransformer.getQueryNodeForCalculatedField(field.getFieldName());            
            
            // skip calculated fields that have no define
            if (queryNode != null)            
                cleanedUpDefineList.add(queryNode);
        }
        
        return new DefinesListNode(cleanedUpDefineList);
    }
    

}

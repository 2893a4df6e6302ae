/*
 * Aggregation function node covering sum, average, min, max, var, stdev, count and their -if
 * forms. It either computes its value in memory or translates itself into a DatasetQuery. In
 * memory, it runs its parameter node lists over each row of the context's iterator and caches the
 * result under its variable name. For a query, it builds value nodes ending in an aggregation node
 * plus optional condition nodes, after expanding calculated field references inline. In both paths
 * a conditional form keeps its condition at parameter index 0 and its value expression at index 1,
 * and count forms have no value expression.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.aggregation;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQuery;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryAggregationNode;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprColumnReferenceNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationIterationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluator;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.IExprNodeWithParameterExpressions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents an aggregation expression.
 */
public class ExprAggregationFunctionNode extends ExprFunctionNode implements IExprNodeWithParameterExpressions {
	/**
	 * Holds one ArrayList of ExprNode per parameter. For conditional forms, index 0 is the
	 * condition and index 1 the value.
	 */
	private ArrayList _parameterExpressions;
	public ArrayList setParameterExpressions(ArrayList value) {
	    _parameterExpressions = value;
	    return value;
	}
	public ArrayList getParameterExpressions() {
		return _parameterExpressions;
	}
	
    /**
     * Set for the -if forms, which take the condition as an extra leading parameter.
     */
    private boolean _isConditional;
    public boolean setIsConditional(boolean value) {
        _isConditional = value;
        return value;
    }
    public boolean getIsConditional() {
        return _isConditional;
    }

    /**
     * Key under which the computed result is cached in the evaluation context's runtime values.
     */
    private String variableName;

    public ExprAggregationFunctionNode(String variableName) {
        this.variableName = variableName;
    }

    /**
     * Value aggregations need exactly one parameter, or two when conditional, while count and
     * countif need at least zero or one. For example, sumif requires exactly 2, while countif
     * accepts 1 or more.
     */
    public boolean hasRequiredParameters() {
        final boolean isCount = isCountOrCountIf();
        int required = isCount ? 0 : 1;
        if (getIsConditional()) {
        	required += 1;
        }
        return isCount ? getParameterCount() >= required : getParameterCount() == required;
    }

    private boolean isCountOrCountIf() {
        final String lowercaseFunction = StringHelper.toLowerCaseInvariant(getFunctionName());
        return lowercaseFunction.equals("count") || lowercaseFunction.equals("countif");
    }

    public String getVariableName() {
        return variableName;
    }

    public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
        stack.push(DashboardDataType.NUMBER);
    }

    /**
     * Pushes the aggregated value onto the stack. Rows whose condition is false are skipped, as
     * are rows whose value converts to NaN. When no row contributes, the result is null, pushed
     * through wrapNull.
     */
    public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
    	final String function = StringHelper.toLowerCaseInvariant(getFunctionName());
        if (function.equals("countdistinct")) {
            throw new RuntimeException("CountDistinct not implemented in expr. evaluator.");
        }
        // A non-null cached value means the aggregate was already computed in this context, so the
        // row iteration is skipped.
        final Object cachedResult = context.getRuntimeValue(variableName);
        if (cachedResult != null) {
            stack.push(cachedResult);
            return;
        }
        final ExprEvaluationIterationContext iterator = context.getIterator();
        final boolean isCount = isCountOrCountIf();
        // Count forms have no value expression, so no evaluator is built. The COUNT_ROWS branch
        // below continues before the evaluator would be used.
        final ArrayList expressionNodes = isCount ? null : (ArrayList)getParameterExpressions().get(getIsConditional() ? 1 : 0);
        final ExprEvaluator evaluator = isCount ? null : new ExprEvaluator(iterator, expressionNodes);
        final ArrayList conditionNodes = getIsConditional() ? (ArrayList)getParameterExpressions().get(0) : null;
        final ExprEvaluator conditionEvaluator = getIsConditional() ? new ExprEvaluator(iterator, conditionNodes) : null;

        DashboardAggregationType aggregation = getAggregation(function);
        
        int count = 0;
        double partial = 0;
        double aux = 0;
        // Stays true until a row contributes. It seeds MIN and MAX with the first value and
        // decides whether the final result is null.
        boolean first = true;
        while (iterator.moveNext()) {
            if (conditionEvaluator != null) {
            	final Object conditionResult = conditionEvaluator.evaluate();
                if (!NativeDataLayerUtility.toBoolean(conditionResult)) {
                    continue;
                }
            }

            // Counting only needs the row to pass the condition, not its value.
            if (aggregation == DashboardAggregationType.COUNT_ROWS) {
                if (first) {
                    first = false;
                }

                ++count;
                continue;
            }

            final Object rowValue = evaluator.evaluate();
            double value = NativeDataLayerUtility.toDouble(rowValue);

            if (Double.isNaN(value)) {
                continue;
            }

            switch (aggregation) {
                case VARIANCE:
                case ST_DEV:
                    // running mean and sum of squared deviations
                    ++count;
                    // Worked example with values 2 then 4. After 2, partial = 2 and aux = 0. After
                    // 4, partial = 2 + (4 - 2) / 2 = 3 and aux += (4 - 2) * (4 - 3) = 2, so the
                    // variance is 2 / (2 - 1) = 2 and the standard deviation is the square root of
                    // 2.
                    double aOld = partial;
                    partial = partial + (value - partial) / count;
                    aux += (value - aOld) * (value - partial);
                    break;

                case AVG:
                    ++count;
                    partial += value;
                    break;

                case MIN:
                    if (first) {
                        partial = value;
                        break;
                    }
                    if (value < partial) {
                        partial = value;
                    }
                    break;

                case MAX:
                    if (first) {
                        partial = value;
                        break;
                    }
                    if (value > partial) {
                        partial = value;
                    }
                    break;

                // Handles SUM and any unrecognized function name, which getAggregation maps to
                // SUM.
                default:
                    partial += value;
                    break;
            }
            if (first) {
                first = false;
            }
        }
        Object result;
        if (first) {
            result = null;
        } else {
        	switch (aggregation) {
                case VARIANCE:
                case ST_DEV:
                    final boolean isStdev = aggregation == DashboardAggregationType.ST_DEV;
                    // Sample variance divides by count - 1. A single value gives NaN, which both
                    // VAR and STDEV return because the square root is taken only when count > 1.
                    final double variance = (count > 1) ? (aux) / (count - 1) : Double.NaN;
                    if (isStdev && count > 1)
                        result = Math.sqrt(variance);
                    else
                        result = variance;
                    break;
                case AVG:
                    result = count == 0 ? 0.0 : partial / count;
                    break;
                case MIN:
                case MAX:
                    if (first) {
                        result = Double.NaN;
                    } else {
                    	result = partial;
                    }
                    break;
                case COUNT_ROWS:
                	result = count;
                    break;
                default:
                	result = partial;
                    break;
            }
        }
        // Pushes the null-wrapped value but caches the raw result under variableName for later
        // evaluations.
        stack.push(NativeDataLayerUtility.wrapNull(result));
        context.setRuntimeValue(variableName, result);
    }
    
    /**
     * Translates the node into a DatasetQuery holding value nodes followed by an aggregation node,
     * plus condition nodes, with one NUMBER field named result. Count forms have null value nodes.
     * If either list contains a node that cannot be translated, the error handler has already been
     * invoked and null is returned.
     */
    public DatasetQuery getDatasetQuery(ExprEvaluationContext context, HashMap calcFields, DataLayerErrorBlock errorHandler) {
    	final boolean isCount = isCountOrCountIf();
        ArrayList expressionNodes = isCount ? null : (ArrayList)getParameterExpressions().get(getIsConditional() ? 1 : 0);
        ArrayList conditionNodes = getIsConditional() ? (ArrayList)getParameterExpressions().get(0) : null;
        
    	ArrayList dsNodes;
    	if (expressionNodes == null) {
    		dsNodes = null;
    	} else {
    		// Calculated fields are expanded first, so their own column references are translated
    		// instead of the calculated field name.
    		expressionNodes = replaceCalculatedFieldReferences(expressionNodes, calcFields);    		
    		dsNodes = getDatasetQueryNodes(context, expressionNodes, errorHandler);
            if (dsNodes == null)
                return null;
            
            // The aggregation node is appended after the value nodes, so it comes last in the
            // list.
            final DatasetQueryAggregationNode aggNode = new DatasetQueryAggregationNode(getAggregationFunctionName(StringHelper.toLowerCaseInvariant(getFunctionName())));
            dsNodes.add(aggNode);
    	}

    	ArrayList conditionDsNodes;
    	if (conditionNodes == null) {
    		conditionDsNodes = null;
    	} else {
    		conditionNodes = replaceCalculatedFieldReferences(conditionNodes, calcFields);
    		conditionDsNodes = getDatasetQueryNodes(context, conditionNodes, errorHandler);
            if (conditionDsNodes == null)
                return null;
    	}
                        
        ArrayList<DatasetField> fields = new ArrayList<DatasetField>();
        DatasetField singleField = new DatasetField("result", DashboardDataType.NUMBER);
        fields.add(singleField);
        
        return new DatasetQuery(dsNodes, conditionDsNodes, fields);
    }

    /**
     * Maps a lowercase function name to the keyword given to DatasetQueryAggregationNode:
     * "averageif" gives AVG, "stdev" gives STDEV, and unknown names give SUM through
     * getAggregation.
     */
    private static String getAggregationFunctionName(String function)
    {
    	DashboardAggregationType agg = getAggregation(function);
    	
    	switch (agg)
    	{
    	case VARIANCE:
    		return "VAR";
    	case ST_DEV:
    		return "STDEV";
    	case AVG:
    		return "AVG";
    	case MIN:
    		return "MIN";
    	case MAX:
    		return "MAX";
    	case SUM:
    		return "SUM";
    	case COUNT_ROWS:
    		return "COUNT";
    	case COUNT_DISTINCT:
    		return "COUNTDISTINCT";
    	default:
    		return "SUM";
    	}
    }
    
    /// <summary>
    /// Recursively scan expression nodes for calculated field references. When found, replace the calculated field
    /// node with its nodes.
    /// </summary>
    public static ArrayList replaceCalculatedFieldReferences(ArrayList nodes, HashMap calcFields) {
        // Returns a new list and leaves the input list and the calcFields entries unmodified. With
        // calcFields mapping A to [B, y] and nodes [A, x], the result is [B, y, x], and B is
        // expanded as well if it is itself a calculated field.
        final int nodeCount = nodes.size();
        
        ArrayList newNodes = new ArrayList();
        for (int n = 0; n < nodeCount; ++n) {
        	ExprNode node = (ExprNode)nodes.get(n);
        	if (node instanceof ExprColumnReferenceNode) {
	        	final String fieldName = ((ExprColumnReferenceNode)node).getColumnName();
	        	// Matching is by exact column name.
	        	if (calcFields.containsKey(fieldName)) {
	        		ArrayList fieldNodes = (ArrayList)calcFields.get(fieldName);
	        		// recursively replace calculated field references within the calculated field itself!
	        		fieldNodes = replaceCalculatedFieldReferences(fieldNodes, calcFields);
	        		final int fieldNodeCount = fieldNodes.size();
	        		for (int f = 0; f < fieldNodeCount; ++f) {
	        			newNodes.add(fieldNodes.get(f));
	        		}
	        		continue;
	        	}
        	}
    		newNodes.add(node);
        }
        return newNodes;
    }

    
    
    /**
     * Asks each node, in order, to append its dataset query form to a shared output list.
     * Translation stops at the first aggregation node or the first node whose
     * evaluateDatasetQueryNode returns false. The error handler then receives a message and null
     * is returned, which getDatasetQuery passes on.
     */
    public static ArrayList getDatasetQueryNodes(ExprEvaluationContext context, ArrayList nodes, DataLayerErrorBlock errorHandler) {
        final int nodeCount = nodes.size();
        ArrayList outputNodes = new ArrayList();
        for (int n = 0; n < nodeCount; ++n) {
            final ExprNode node = (ExprNode)nodes.get(n);

            if (node instanceof ExprAggregationFunctionNode) {
            	errorHandler.invoke(new ReportPlusError("Nested aggregations not supported"));
                return null;
            }

            boolean ok = node.evaluateDatasetQueryNode(context, outputNodes);
            if (!ok) {
            	errorHandler.invoke(new ReportPlusError(node.getNodeDescription() + " not supported in aggregations"));
            	return null;
            }
        }
        return outputNodes;
    }
    
    
	/**
	 * Expects a lowercase name, since callers pass it through toLowerCaseInvariant. Names not
	 * listed fall back to SUM.
	 */
	public static DashboardAggregationType getAggregation(String function)
    {
		if (function.equals("count") || function.equals("countif"))
		    return DashboardAggregationType.COUNT_ROWS;
		if (function.equals("countdistinct"))
		    return DashboardAggregationType.COUNT_DISTINCT;
		if (function.equals("sum") || function.equals("sumif"))
		    return DashboardAggregationType.SUM;
		if (function.equals("var") || function.equals("varif"))
		    return DashboardAggregationType.VARIANCE;
		if (function.equals("stdev") || function.equals("stdevif"))
		    return DashboardAggregationType.ST_DEV;
		if (function.equals("average") || function.equals("avg") || function.equals("averageif") || function.equals("avgif"))
		    return DashboardAggregationType.AVG;
		if (function.equals("min") || function.equals("minif"))
		    return DashboardAggregationType.MIN;
		if (function.equals("max") || function.equals("maxif"))
		    return DashboardAggregationType.MAX;
		return DashboardAggregationType.SUM;
    }
}

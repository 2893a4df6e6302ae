/*
 * Holds an aggregation type and the expression it aggregates, and cannot be changed after
 * construction because both setters are private. Rewrites never mutate the node. Replacing the
 * child or its defines builds a new node with the same aggregation type. The define rewrite
 * returns this same instance when the child comes back unchanged.
 */
package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class AggregatedValueNode extends ExpressionNode
{
	private DashboardAggregationType _aggregationType = DashboardAggregationType.__DEFAULT;
	public DashboardAggregationType getAggregationType() {return _aggregationType;}
	private DashboardAggregationType setAggregationType(DashboardAggregationType value) {return _aggregationType = value;}

	private ExpressionNode _aggregatedExpression;
	public ExpressionNode getAggregatedExpression() {return _aggregatedExpression;}
	private ExpressionNode setAggregatedExpression(ExpressionNode value) {return _aggregatedExpression = value;}

	public AggregatedValueNode(DashboardAggregationType aggregationType, ExpressionNode aggregatedExpression)
	{
		setAggregationType(aggregationType);
		setAggregatedExpression(aggregatedExpression);
	}

	@Override
	protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode)
	{
		// Only the aggregated child can be replaced, and the match is by reference identity, so an
		// equal but distinct node is rejected with a RuntimeException.
		if(oldNode != getAggregatedExpression()) throw new RuntimeException("Invalid replacement element");

		return new AggregatedValueNode(getAggregationType(), (ExpressionNode)newNode);
	}

	@Override
	public QueryNode queryNodeByReplacingDefines(ArrayList< DefineNode > oldDefinesList, ArrayList< DefineNode> newDefinesList)
	{
		ExpressionNode newAggExp = (ExpressionNode)getAggregatedExpression().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);

		// Returning this when the rewritten child is the same reference keeps unchanged subtrees
		// shared instead of rebuilding them.
		return newAggExp == getAggregatedExpression() ? this : new AggregatedValueNode(getAggregationType(), newAggExp);
	}

	@Override
	public DashboardDataType inferType(Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver)
	{
		// As with aggregate functions in FunctionNode, an aggregated value is a NUMBER.
		return DashboardDataType.NUMBER;
	}
}

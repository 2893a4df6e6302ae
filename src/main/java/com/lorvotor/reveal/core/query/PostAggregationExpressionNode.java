/*
 * Wraps one expression in a node that cannot be changed after construction and whose type is the
 * wrapped expression's type. Rewrites rebuild the wrapper around the rewritten child rather than
 * mutating it.
 */
package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class PostAggregationExpressionNode extends ExpressionNode
{
	private ExpressionNode _expression;
	public ExpressionNode getExpression() {return _expression;}
	private ExpressionNode setExpression(ExpressionNode value) {return _expression = value;}

	public PostAggregationExpressionNode(ExpressionNode expression)
	{
		setExpression(expression);
	}

	@Override
	protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode)
	{
		// The child must be the very same instance as oldNode, so any other node, even an equal
		// one, throws. newNode is cast to ExpressionNode, so a replacement that is not an
		// expression fails with a ClassCastException.
		if(getExpression() == oldNode)
		{
			return new PostAggregationExpressionNode((ExpressionNode)newNode);
		}
		throw new RuntimeException("Invalid replacement element");
	}

	@Override
	public QueryNode queryNodeByReplacingDefines(ArrayList< DefineNode > oldDefinesList, ArrayList< DefineNode> newDefinesList)
	{
		ExpressionNode newNode = (ExpressionNode)getExpression().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);

		// Reuses this instance when the child rewrite returned the same reference.
		return newNode == getExpression() ? this : new PostAggregationExpressionNode(newNode);
	}

	@Override
	public DashboardDataType inferType(Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver)
	{
		// Takes the type of the wrapped expression.
		return getExpression().inferType(resolveChildExpressionType, columnTypeResolver);
	}
}

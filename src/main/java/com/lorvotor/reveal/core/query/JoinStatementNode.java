/*
 * Holds one join of a query: the id of the joined table and the join condition expression. Both
 * rewrite methods keep the table id, only swap the condition, and produce a new node when they do.
 */
package com.lorvotor.reveal.core.query;

import java.util.ArrayList;

public class JoinStatementNode extends QueryNode
{
	private String _tableId;
	private String setTableId(String value)
	{
		_tableId = value;

		return value;
	}
	public String getTableId()
	{
		return _tableId;
	}
	private ExpressionNode _condition;
	private ExpressionNode setCondition(ExpressionNode value)
	{
		_condition = value;

		return value;
	}
	public ExpressionNode getCondition()
	{
		return _condition;
	}

	public JoinStatementNode(String tableId, ExpressionNode condition)
	{
		setTableId(tableId);
		setCondition(condition);
	}

	@Override
	protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode)
	{
		// The condition is the only replaceable child; the table id is a plain string and is
		// carried over as is.
		if (this.getCondition() == oldNode)
		{
			return new JoinStatementNode(getTableId(), (ExpressionNode)newNode);
		}

		throw new RuntimeException("Invalid replacement element");
	}

	@Override
	public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList)
	{
		ExpressionNode newCondition = (ExpressionNode)this.getCondition().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);

		// The same instance comes back when the condition's define rewrite changed nothing.
		return newCondition == this.getCondition() ? this : new JoinStatementNode(getTableId(), newCondition);
	}
}

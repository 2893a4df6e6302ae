/*
 * Holds the list of expressions a query selects. It rebuilds itself over a new list when one field
 * is replaced or when define rewrites change any field.
 */
package com.lorvotor.reveal.core.query;

import java.util.ArrayList;

public class ProjectionNode extends QueryNode
{
	private ArrayList<ExpressionNode> _fieldList;
	private ArrayList<ExpressionNode> setFieldList(ArrayList<ExpressionNode> value)
	{
		_fieldList = value;

		return value;
	}
	public ArrayList<ExpressionNode> getFieldList()
	{
		return _fieldList;
	}

	/**
	 * Keeps a reference to the caller's list, not a copy.
	 */
	public ProjectionNode(ArrayList<ExpressionNode> fieldList)
	{
		setFieldList(fieldList);
	}

	@Override
	protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode)
	{
		// Matches the first field identical to oldNode. For example, fields [x, y] with oldNode y
		// give a new node over [x, newNode], and the original list is left as it was. Throws if no
		// field matches.
		for (int i = 0; i < this.getFieldList().size(); i++)
		{
			ExpressionNode field = this.getFieldList().get(i);
			if (field == oldNode)
			{
				ArrayList<ExpressionNode> newFieldList = new ArrayList<ExpressionNode>();
				newFieldList.addAll(this.getFieldList());
				newFieldList.remove(i);
				newFieldList.add(i, (ExpressionNode)newNode);

				return new ProjectionNode(newFieldList);
			}
		}

		throw new RuntimeException("Invalid replacement element");
	}

	@Override
	public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList)
	{
		boolean changed = false;

		ArrayList<ExpressionNode> newFieldList = new ArrayList<ExpressionNode>();
		for (int i = 0; i < this.getFieldList().size(); i++)
		{
			ExpressionNode field = this.getFieldList().get(i);
			ExpressionNode newField = (ExpressionNode)field.queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
			newFieldList.add(newField);
			if (newField != field) changed = true;
		}

		// Returns this only when every field rewrite came back as the same instance.
		return changed ? new ProjectionNode(newFieldList) : this;
	}
}

/*
 * Abstract base for query tree nodes. A node is replaced by rebuilding each ancestor on its root
 * path from the bottom up, and a rebuilt DefineNode is pushed through the table's define rewrite.
 */
package com.lorvotor.reveal.core.query;

import java.util.ArrayList;

public abstract class QueryNode
{
	protected abstract QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode);

	/**
	 * parentsPath runs from the table node at index 0 down to this node's parent. It is
	 * overwritten in place with the rebuilt ancestors.
	 */
	public BaseTableNode queryByReplacing(QueryNode newNode, ArrayList parentsPath)
	{
		int oldDefineNodeIndex = findDefineNode(parentsPath);

		if (oldDefineNodeIndex >= 0)
		{
			BaseTableNode tableNode = (BaseTableNode)parentsPath.get(0);
			DefineNode oldDefineNode = (DefineNode)parentsPath.get(oldDefineNodeIndex);
			// Rebuilds only up to the deepest DefineNode, which is itself rebuilt, so the result
			// is the new define that replaces the old one in the table's list.
			DefineNode newDefineNode = (DefineNode)this.queryNodeByReplacing(newNode, parentsPath, oldDefineNodeIndex);

			ArrayList<DefineNode> newDefinesList = tableNode.getDefinesList()
					.defineNodeListByReplacingDefineNode(tableNode.getDefinesList().getList().indexOf(oldDefineNode),
							newDefineNode);

			return (BaseTableNode)tableNode.queryNodeByReplacingDefines(tableNode.getDefinesList().getList(), newDefinesList);
		}
		else
		{
			// With no define on the path, the rebuild goes all the way up to index 0, the table.
			return (BaseTableNode)this.queryNodeByReplacing(newNode, parentsPath, 0);
		}
	}

	public QueryNode queryNodeByReplacing(QueryNode newNode, ArrayList parentsPath, int stopIndex)
	{
		QueryNode oldNode = this;

		// Walks upward from the parent. For path [table, projection, function], the function swaps
		// this for newNode, then the projection swaps the old function for the new one, then the
		// table does the same.
		for (int i = parentsPath.size() - 1; i >= stopIndex; i--)
		{
			QueryNode currentNode = (QueryNode)parentsPath.get(i);
			newNode = currentNode.queryNodeByReplacing(oldNode, newNode);
			oldNode = currentNode;

			parentsPath.set(i, newNode);
		}

		return newNode;
	}

	public abstract QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList);

	/**
	 * Scans from the end so the DefineNode closest to the replaced node wins. Returns -1 when no
	 * define is on the path.
	 */
	private static int findDefineNode(ArrayList nodeList)
	{
		for (int i = nodeList.size() - 1; i >= 0; i--)
		{
			QueryNode currentNode = (QueryNode)nodeList.get(i);
			if (currentNode instanceof DefineNode)
				return i;
		}

		return -1;
	}
}

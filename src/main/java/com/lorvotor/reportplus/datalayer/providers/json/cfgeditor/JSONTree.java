/*
 * In-memory tree of JSON nodes built around one root node. It converts to and from a map holding
 * the root under the "Root" key, and passes path lookups to the root node.
 */
package com.lorvotor.reportplus.datalayer.providers.json.cfgeditor;

import java.util.HashMap;

public class JSONTree
{
	private static String PROP_ROOT = "Root";

	private JSONTreeNode _root;

	public JSONTree(JSONTreeNode root)
	{
		_root = root;
	}

	public JSONTree(HashMap dictionary)
	{
		_root = new JSONTreeNode((HashMap)dictionary.get(PROP_ROOT));
	}

	public JSONTreeNode getRoot()
	{
		return _root;
	}

	public HashMap toJson()
	{
		HashMap json = new HashMap();
		json.put(PROP_ROOT, this.getRoot().toJson());
		return json;
	}

	/**
	 * Starts at the node the two paths share by prefix and walks up its parents, testing at each
	 * depth whether expre plus any segment matches relative to that node. Returns the first such
	 * depth, or -1 if the walk passes the root or the start node is missing. Sets missingNodes
	 * when any lookup reports missing nodes.
	 */
	public int commonAncestorDepth(JSONPathExpression nodeExpre, JSONPathExpression expre, BOOLWrapper missingNodes)
	{
		int commonPrefixDepth = expre.prefixContaining(nodeExpre).getDepth();

		JSONPathExpression expreContainer = expre.pathByAddingSegmentWithAny();

		JSONTreeNode node = this.singleNode(nodeExpre.pathTruncatedAtDepth(commonPrefixDepth), missingNodes);
		while (node != null)
		{
			BOOLWrapper loopMissingNodes = new BOOLWrapper();
			JSONTreeNode foundNode = node.singleNodeRelative(expreContainer, commonPrefixDepth, loopMissingNodes);

			if (foundNode != null)
			{
				return commonPrefixDepth;
			}
			if (loopMissingNodes._value)
			{
				BOOLWrapper.nullSafeSetTrue(missingNodes);
			}

			commonPrefixDepth--;

			node = node.getParent();
		}

		return -1;
	}

	public JSONTreeNode singleNode(JSONPathExpression path, BOOLWrapper missingNodes)
	{
		return _root.singleNodeRelative(path, 0, missingNodes);
	}
}

/*
 * Wraps a list of JSONTreeNode objects and turns it into a list of maps, one toJson result per
 * node, in list order.
 */
package com.lorvotor.reportplus.datalayer.providers.json.cfgeditor;

import com.lorvotor.reportplus.datalayer.IJSONTreeNodeList;

import java.util.ArrayList;

public class JSONTreeNodeList implements IJSONTreeNodeList
{
	private ArrayList _nodeList;
	
	private ArrayList setNodeList(ArrayList value)
	{
		_nodeList = value;
		return value;
	}
	public ArrayList getNodeList()
	{
		return _nodeList;
	}
	
			
	public JSONTreeNodeList(ArrayList nodeList)
	{
		setNodeList(nodeList);
	}

	@Override
	public ArrayList toJsonList()
	{
		ArrayList jsonList = new ArrayList();
		
		for (int i = 0; i < this.getNodeList().size(); i++) {
			
			// Every element must be a JSONTreeNode or the cast throws.
			JSONTreeNode node = (JSONTreeNode)this.getNodeList().get(i);	
			jsonList.add(node.toJson());
			
		}
		
		return jsonList;
		
		
	}
}

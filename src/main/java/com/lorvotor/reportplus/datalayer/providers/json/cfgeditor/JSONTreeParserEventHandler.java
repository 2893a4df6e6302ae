/*
 * Builds a JSONTreeNode tree from push-parser callbacks. The first container start becomes the
 * root; each later start adds a child container to the node on top of the stack and pushes it, and
 * the matching end pops it. Scalar callbacks add leaf children to the top node, and didMapKey
 * stores the key that the next value or container takes.
 */
package com.lorvotor.reportplus.datalayer.providers.json.cfgeditor;

import com.lorvotor.controls.JsonPushEventHandler;

import java.util.ArrayList;

public class JSONTreeParserEventHandler implements JsonPushEventHandler
{
	
	
	public JSONTreeParserEventHandler() {
		_nodeStack = new ArrayList();
	}
	
	JSONTreeNode _root;
	
	/**
	 * Open containers, innermost last; empty before the root starts and after it ends.
	 */
	ArrayList _nodeStack;
	
	private JSONTreeNode getLastNode()
	{
		return this._nodeStack.size() > 0 ? (JSONTreeNode)this._nodeStack.get(this._nodeStack.size() - 1) : null;
	}
	
	public JSONTreeNode getTreeRoot()
	{
		return this._root;
	}

	@Override
	public void didAddBoolean(boolean value)
	{
		// The int widens to the double overload, so booleans become NUMBER nodes holding 1 or 0.
		int numValue = (value ? 1 : 0);
		this.getLastNode().addChild(numValue, this._lastKey);
	}

	@Override
	public void didAddFloat(double value)
	{
		this.getLastNode().addChild(value, this._lastKey);
	}

	@Override
	public void didAddInteger(long value)
	{
		// The long also widens to double, so integers become NUMBER nodes and values above 2^53
		// can lose precision.
		this.getLastNode().addChild(value, this._lastKey);
	}

	@Override
	public void didAddNull()
	{
		this.getLastNode().addChildNull(this._lastKey);
	}

	@Override
	public void didAddString(String value)
	{
		this.getLastNode().addChild(value, this._lastKey);
	}

	String _lastKey;

	@Override
	public void didStartArray()
	{
		JSONTreeNode node;
		if (this.getLastNode() == null)
		{
			this._root = JSONTreeNode.arrayNode();
			node = this._root;
		}				
		else
		{
			node = this.getLastNode().addArrayChild(this._lastKey, -1);
			// Clearing the key keeps this container's own elements from taking it.
			this._lastKey = null;
		}
		this._nodeStack.add(node);
	}
	@Override
	public void didEndArray()
	{
		this._nodeStack.remove(this._nodeStack.size() - 1);
	}

	@Override
	public void didStartDictionary()
	{
		JSONTreeNode node;
		if (this.getLastNode() == null)
		{
			this._root = JSONTreeNode.dictionaryNode();
			node = this._root;
		}					
		else
		{
			node = this.getLastNode().addDictionaryChild(this._lastKey, -1);
			this._lastKey = null;
		}
		this._nodeStack.add(node);
		
	}
	@Override
	public void didMapKey(String key)
	{
		this._lastKey = key;
	}

	@Override
	public void didEndDictionary()
	{
		// Clearing here means values following this dictionary in an enclosing array get no key.
		this._lastKey = null;
		this._nodeStack.remove(this._nodeStack.size() - 1);
	}
	
	@Override
	public void didStartDocument()
	{
	}

	
	@Override
	public void didEndDocument()
	{
	}


}

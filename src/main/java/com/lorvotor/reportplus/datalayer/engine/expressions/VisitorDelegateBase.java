/*
 * Shared state for expression visitor delegates: a stack whose top list collects the nodes being
 * built, and a single error message.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 *     Base class for visitor delegates. Keeps a stack of node lists and the first error reported.
 */
public abstract class VisitorDelegateBase
{
    /**
     * The constructor pushes a root list, so getNodes has a list to return before any subclass
     * pushes nested lists.
     */
    protected ArrayDeque nodesStack = new ArrayDeque<ArrayList>();
	private String _errorMessage;

    public String getErrorMessage()
    {
    	return _errorMessage;
    }
    private String setErrorMessage(String value)
    {
        _errorMessage = value;
        return value;
    }

    public VisitorDelegateBase()
    {
        nodesStack.push(new ArrayList<ExprNode>());
    }

    public ArrayList getNodes()
    {
        return (ArrayList)nodesStack.peek();
    }

    /**
     * Later calls are ignored, so the reported message is the earliest failure.
     */
    protected void setError(String message)
    {
    	if (this.getErrorMessage() != null)
    		return;
    	
    	this.setErrorMessage(message);
    }
}

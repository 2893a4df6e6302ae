package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.reportplus.datalayer.ReportPlusError;

import java.util.ArrayList;

/**
 * Result of parsing an expression: its postfix node list, or the error.
 * A failed parse has an empty node list.
 */
public class ExprParsedExpression
{
	private ArrayList _nodes;
	private ReportPlusError _error;

	public ExprParsedExpression(ArrayList nodes)
	{
		_nodes = nodes;
	}

	public ExprParsedExpression(ReportPlusError error)
	{
		_nodes = new ArrayList();
		_error = error;
	}

	public ArrayList getNodes()
	{
		return _nodes;
	}

	public ReportPlusError getError()
	{
		return _error;
	}
}

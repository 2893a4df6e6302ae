package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.reportplus.datalayer.ReportPlusError;

import java.util.ArrayList;

/**
 * Result of parsing an expression: its postfix node list, or the error and where it was found.
 * A failed parse has an empty node list.
 */
public class ExprParsedExpression
{
	private ArrayList _nodes;
	private ReportPlusError _error;
	private ParsingErrorLocation _errorLocation;

	public ExprParsedExpression(ArrayList nodes)
	{
		_nodes = nodes;
	}

	public ExprParsedExpression(ReportPlusError error)
	{
		this(error, null);
	}

	public ExprParsedExpression(ReportPlusError error, ParsingErrorLocation errorLocation)
	{
		_nodes = new ArrayList();
		_error = error;
		_errorLocation = errorLocation;
	}

	public ArrayList getNodes()
	{
		return _nodes;
	}

	public ReportPlusError getError()
	{
		return _error;
	}

	/**
	 * Null when there is no error or the error has no position in the text.
	 */
	public ParsingErrorLocation getErrorLocation()
	{
		return _errorLocation;
	}
}

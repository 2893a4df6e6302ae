/*
 * Base for function nodes in an expression tree. It holds the function's name and argument count,
 * pops that many entries from an evaluation stack and emits a flat query node carrying those two
 * values.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFunctionNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class ExprFunctionNode extends ExprNode 
{
	private String _functionName;
	private int _parameterCount;
	
	public String setFunctionName(String value)
	{
		_functionName = value;
		return value;
	}
	
	public String getFunctionName()
	{
		return _functionName;
	}

	public int setParameterCount(int value)
	{
		_parameterCount = value;
		return value;
	}
	
	public int getParameterCount()
	{
		return _parameterCount;
	}

	/**
	 * Removes exactly getParameterCount entries from the top; ArrayDeque.pop throws
	 * NoSuchElementException if the stack holds fewer.
	 */
	protected void popAllParameters(ArrayDeque stack)
	{
		for (int p = 0; p < this.getParameterCount(); p++)
		{
			stack.pop();
		}
	}

	@Override
	public String getNodeDescription() 
	{
		return this.getFunctionName();
	}

	@Override
	public boolean evaluateDatasetQueryNode(ExprEvaluationContext context, ArrayList nodes)
	{
		// Only the name and count are recorded; argument nodes are not added here.
		nodes.add(new DatasetQueryFunctionNode(this.getFunctionName(), this.getParameterCount()));
		return true;
	}
	
	/**
	 * The checks run in order. Null-like values return an empty string before toString could be
	 * reached, Calendar values are formatted as date-times before the number test, and numbers go
	 * through formatDecimal as doubles.
	 */
	protected static String valueToString(Object o)
	{
		if (NativeDataLayerUtility.isNull(o))
		{
			return "";
		}
		else if (o instanceof Calendar)
		{
			return NativeDataLayerUtility.formatDateTime((Calendar)o);
		}
		else if (NativeDataLayerUtility.isNumber(o))
		{
			return NativeDataLayerUtility.formatDecimal(NativeDataLayerUtility.toDouble(o), 0, 2);
		}
		else
		{
			return o.toString();
		}
	}
}

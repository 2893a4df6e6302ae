package com.lorvotor.reportplus.datalayer.engine.expressions;

import java.util.ArrayList;

/**
 * A function node that evaluates its parameters itself: each parameter is kept as its own node
 * list instead of being evaluated onto the stack. The lists are in reverse order of the
 * parameters in the expression, so the last parameter is at index 0.
 */
public interface IExprNodeWithParameterExpressions
{
	ArrayList getParameterExpressions();

	ArrayList setParameterExpressions(ArrayList value);
}

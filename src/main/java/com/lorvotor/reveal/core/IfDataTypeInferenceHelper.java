/*
 * Infers the result type of an IF call from its two branch arguments, using the caller-supplied
 * resolver for each branch. The condition at index 0 is not inspected. Functions registers an
 * instance of this class under IF.
 */
package com.lorvotor.reveal.core;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reveal.core.query.ExpressionNode;
import com.lorvotor.reveal.core.query.FunctionNode;
import com.lorvotor.reveal.core.query.IDashboardDataTypeInferable;

import java.util.ArrayList;

public class IfDataTypeInferenceHelper implements IDashboardDataTypeInferable
{
	@Override
	public DashboardDataType inferType(
		FunctionNode node, 
		Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, 
		Func__2<String, DashboardDataType> fieldTypeResolver)
	{
		ArrayList<ExpressionNode> parameters = node.getParameters();

		// Indexes 1 and 2 must exist; a node with fewer than three parameters throws
		// IndexOutOfBoundsException.
		boolean isEmpty1 = isEmptyFunction(parameters.get(1));
		boolean isEmpty2 = isEmptyFunction(parameters.get(2));

		// When exactly one branch is EMPTY, the type comes from the other branch; for example,
		// IF(c, EMPTY, x) gets the type of x.
		if (isEmpty1 ^ isEmpty2)
		{
			return isEmpty2
				? resolveChildExpressionType.invoke(parameters.get(1))
				: resolveChildExpressionType.invoke(parameters.get(2));
		}

		if (isEmpty1 && isEmpty2)
			return null;

		DashboardDataType trueExprType = resolveChildExpressionType.invoke(parameters.get(1));
		DashboardDataType falseExprType = resolveChildExpressionType.invoke(parameters.get(2));

		// Compared with !=, so the two resolved values must be the same object, or inference fails
		// with a RuntimeException. Two null results compare equal and yield null.
		if (trueExprType != falseExprType)
		{
			throw new RuntimeException("If statement has different data types for the 'true' expression and 'false' expression.");
		}

		return trueExprType;
	}

	private static boolean isEmptyFunction(ExpressionNode expr)
	{
		// Only a direct EMPTY call counts; an expression that merely contains EMPTY is resolved
		// normally.
		return expr instanceof FunctionNode && (((FunctionNode)expr)).getFunctionName().equals(Functions.EMPTY);
	}
}

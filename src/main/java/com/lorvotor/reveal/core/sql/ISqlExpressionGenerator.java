/*
 * Declares a per-function SQL generator that a dialect can register in place of a plain SQL
 * function name, to build the SQL text for one function call.
 */
package com.lorvotor.reveal.core.sql;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reveal.core.query.ExpressionNode;
import com.lorvotor.reveal.core.query.FunctionNode;

import java.util.ArrayList;

public interface ISqlExpressionGenerator {
	
	/**
	 * Gets the call node, its arguments both as generated names and as nodes, and a callback that
	 * gives each argument node's data type.
	 */
	public String generateExpression(
		FunctionNode functionNode,
		ArrayList<String> argumentNames,
		ArrayList<ExpressionNode> argumentNodes, 
		Func__2<ExpressionNode, DashboardDataType> getExpressionNodeDataTypeFunc
	);
}

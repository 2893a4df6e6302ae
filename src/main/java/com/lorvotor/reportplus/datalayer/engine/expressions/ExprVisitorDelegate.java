package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.datalayer.engine.expressions.aggregation.ExprAggregationFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.lookupandreference.ExprFunctionNodePrevious;
import com.lorvotor.reportplus.datalayer.engine.expressions.lookupandreference.ExprFunctionNodeVariable;

import java.util.ArrayList;

/**
 * Builds the postfix node list of an expression as ExprNativeParser walks its parse tree, and
 * collects the names of the columns and functions it references. Operands are always visited
 * before their operator or function.
 */
public class ExprVisitorDelegate extends VisitorDelegateBase
{
	private static ExprFunctionFactory functionFactory;

	private ArrayList<String> referencedColumns = new ArrayList<String>();
	private ArrayList<String> referencedFunctions = new ArrayList<String>();
	private int variableCount = 0;

	private static synchronized ExprFunctionFactory getFunctionFactory()
	{
		if (functionFactory == null)
			functionFactory = new ExprFunctionFactory();
		return functionFactory;
	}

	public ArrayList<String> getReferencedColumns()
	{
		return referencedColumns;
	}

	public ArrayList<String> getReferencedFunctions()
	{
		return referencedFunctions;
	}

	private void addNode(ExprNode node)
	{
		this.getNodes().add(node);
	}

	public void visitNumber(String text)
	{
		ExprConstantNode node = new ExprConstantNode();
		node.setStringValue(text);
		node.setValue(Double.parseDouble(text));
		addNode(node);
	}

	public void visitString(String value)
	{
		ExprConstantNode node = new ExprConstantNode();
		node.setStringValue(value);
		node.setValue(value);
		addNode(node);
	}

	public void visitColumnReference(String columnName, int startIndex, int stopIndex)
	{
		if (!referencedColumns.contains(columnName))
			referencedColumns.add(columnName);

		addNode(new ExprColumnReferenceNode(columnName));
	}

	/**
	 * One of + - * / ^ &amp;.
	 */
	public void visitBinaryOperation(String operation)
	{
		ExprBinaryOperationNode node = new ExprBinaryOperationNode();
		node.setOperation(operation);
		addNode(node);
	}

	/**
	 * One of = &lt;&gt; &lt; &lt;= &gt; &gt;=.
	 */
	public void visitComparison(String operation)
	{
		ExprComparisonNode node = new ExprComparisonNode();
		node.setOperation(operation);
		addNode(node);
	}

	public void visitUnaryOperation(String operation)
	{
		addNode(new ExprUnaryOperationNode(operation));
	}

	/**
	 * The nodes of one parameter of a function that evaluates its parameters itself go to a list
	 * of their own, from here to endParameterExpression.
	 */
	public void beginParameterExpression()
	{
		nodesStack.push(new ArrayList<ExprNode>());
	}

	public ArrayList endParameterExpression()
	{
		return (ArrayList)nodesStack.pop();
	}

	/**
	 * parameterExpressions is null unless the function evaluates its parameters itself
	 * (ExprFunctionFactory.isDynamicEvaluationFunction); then it holds one node list per
	 * parameter, last parameter first.
	 */
	public void visitFunction(String functionName, int parameterCount, ArrayList parameterExpressions, ParsingErrorLocation location)
	{
		if (!referencedFunctions.contains(functionName))
			referencedFunctions.add(functionName);

		ExprFunctionDescriptor descriptor = getFunctionFactory().getFunctionDescriptor(functionName);
		if (descriptor == null)
		{
			setError("Unknown function: " + functionName);
			return;
		}

		String name = StringHelper.toLowerCaseInvariant(functionName);
		ExprFunctionNode node;

		if (ExprFunctionFactory.isAggregationFunction(name))
		{
			ExprAggregationFunctionNode aggregation = new ExprAggregationFunctionNode("_aggregation" + (variableCount++));
			aggregation.setIsConditional(name.endsWith("if"));
			node = aggregation;
		}
		else if (name.equals("previous"))
		{
			node = new ExprFunctionNodePrevious("_previous" + (variableCount++));
		}
		else
		{
			node = ExprFunctionFactory.createFunction(descriptor.getCategoryName(), name);
		}

		node.setFunctionName(name);
		node.setParameterCount(parameterCount);

		if (node instanceof IExprNodeWithParameterExpressions)
			((IExprNodeWithParameterExpressions)node).setParameterExpressions(parameterExpressions);
		else if (node instanceof ExprFunctionNodeVariable)
			((ExprFunctionNodeVariable)node).setParameterExpressions(parameterExpressions);

		boolean valid = node instanceof ExprAggregationFunctionNode ?
			((ExprAggregationFunctionNode)node).hasRequiredParameters() :
			descriptor.isParameterCountValid(parameterCount);
		if (!valid)
		{
			setError("Invalid number of parameters for function " + functionName + ": " + parameterCount);
			return;
		}

		addNode(node);
	}

	/**
	 * A parameter name left in place of its value.
	 */
	public void visitParameterPlaceholder(String name, ParsingErrorLocation location)
	{
		setError("Missing value for parameter " + name);
	}
}

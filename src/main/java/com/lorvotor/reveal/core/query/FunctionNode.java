/*
 * Models a function call in a query expression tree as a name plus an ordered parameter list, and
 * infers its result type. The rewrite methods never alter this node: they build a new FunctionNode
 * when a parameter changes and return this when none does. Type inference consults the Functions
 * table, first with an aggregate check and then for a return-type mapping.
 */
package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;
import com.lorvotor.reveal.core.Functions;

import java.util.ArrayList;

public class FunctionNode extends ExpressionNode
{
	/**
	 * Builds a DATETRUNC call. Its first argument is a constant holding the aggregation type's
	 * serialized name in lower case, and its second is the date expression.
	 */
	public static FunctionNode dateTrunc(DashboardDateAggregationType dateAggregationType, ExpressionNode dateExpr)
	{
		return new FunctionNode(Functions.DATETRUNC,
				new ConstantNode(StringHelper.toLowerCaseInvariant(DashboardEnumSerialization.writeDateAggregationType(dateAggregationType))),
				dateExpr);
	}

	private String _functionName;
	private String setFunctionName(String value)
	{
		_functionName = value;

		return value;
	}
	public String getFunctionName()
	{
		return _functionName;
	}

	private ArrayList<ExpressionNode> _parameters;
	private ArrayList<ExpressionNode> setParameters(ArrayList<ExpressionNode> value)
	{
		_parameters = value;

		return value;
	}
	public ArrayList<ExpressionNode> getParameters()
	{
		return _parameters;
	}
	public boolean getIsAggregateFunction()
	{
		return Functions.isAggregateFunction(this.getFunctionName());
	}
	public FunctionNode(String function)
	{
		this(function, new ArrayList<ExpressionNode>());
	}

	public FunctionNode(String function, ExpressionNode parameter)
	{
		setFunctionName(function);
		setParameters(new ArrayList<ExpressionNode>());
		this.getParameters().add(parameter);
	}

	public FunctionNode(String function, ExpressionNode parameter1, ExpressionNode parameter2)
	{
		setFunctionName(function);
		setParameters(new ArrayList<ExpressionNode>());
		this.getParameters().add(parameter1);
		this.getParameters().add(parameter2);
	}

	public FunctionNode(String function, ExpressionNode parameter1, ExpressionNode parameter2, ExpressionNode parameter3)
	{
		setFunctionName(function);
		setParameters(new ArrayList<ExpressionNode>());
		this.getParameters().add(parameter1);
		this.getParameters().add(parameter2);
		this.getParameters().add(parameter3);
	}

	/**
	 * Stores the given list itself rather than a copy, so later changes to that list show up in
	 * this node's parameters.
	 */
	public FunctionNode(String function, ArrayList<ExpressionNode> parameters)
	{
		setFunctionName(function);
		setParameters(parameters);
	}

	/**
	 * Finds the first parameter that is the same instance as oldNode (identity, not equals) and
	 * returns a new node over a copied list with newNode in that slot. For example, parameters [a,
	 * b, c] with oldNode b give [a, newNode, c]. Throws when oldNode is not a direct parameter.
	 */
	@Override
	protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode)
	{
		for (int i = 0; i < this.getParameters().size(); i++)
		{
			ExpressionNode field = this.getParameters().get(i);
			if (field == oldNode)
			{
				ArrayList<ExpressionNode> newFieldList = new ArrayList<ExpressionNode>();
				newFieldList.addAll(this.getParameters());
				newFieldList.remove(i);
				newFieldList.add(i, (ExpressionNode)newNode);

				return new FunctionNode(this.getFunctionName(), newFieldList);
			}
		}

		throw new RuntimeException("Invalid replacement element");
	}

	@Override
	public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList)
	{
		boolean changed = false;

		ArrayList<ExpressionNode> newParametersList = new ArrayList<ExpressionNode>();
		for (int i = 0; i < this.getParameters().size(); i++)
		{
			ExpressionNode param = this.getParameters().get(i);
			ExpressionNode newParam = (ExpressionNode)param.queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
			newParametersList.add(newParam);
			// A parameter counts as changed only if its rewrite returned a different instance.
			if (newParam != param) changed = true;
		}

		return changed ? new FunctionNode(this.getFunctionName(), newParametersList) : this;
	}

	@Override
	public DashboardDataType inferType(Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver)
	{
		// Any aggregate function is typed NUMBER before the mapping is looked at.
		if (getIsAggregateFunction()) return DashboardDataType.NUMBER;

		Object mapping = Functions.getFunctionReturnTypeMapping(getFunctionName());
		// A mapping that implements IDashboardDataTypeInferable computes the type from this node
		// and the two resolvers. Any other mapping is cast straight to DashboardDataType.
		if (mapping instanceof IDashboardDataTypeInferable)
		{
			return ((IDashboardDataTypeInferable)mapping).inferType(this, resolveChildExpressionType, columnTypeResolver);
		}
		else 
		{
			return (DashboardDataType)mapping;
		}
	}
}

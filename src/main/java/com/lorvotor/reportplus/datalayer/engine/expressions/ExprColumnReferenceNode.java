/*
 * Expression-tree leaf for one named column. Type evaluation pushes the column's type from the
 * context. Evaluation pushes its value on the context's current row. Dataset-query building
 * appends a field reference node and reports success. Pushed results go through wrapNull, because
 * ArrayDeque does not accept null elements.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFieldReferenceNode;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * A [Column] reference: pushes the column's value on the current row, or its type.
 */
public class ExprColumnReferenceNode extends ExprNode
{
	private String _columnName;

	/**
	 * Returns the value it stores, so a call can be used as an expression.
	 */
	public String setColumnName(String value)
	{
		_columnName = value;
		return value;
	}

	public String getColumnName()
	{
		return _columnName;
	}

	public ExprColumnReferenceNode(String columnName)
	{
		this.setColumnName(columnName);
	}

	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		stack.push(NativeDataLayerUtility.wrapNull(context.getColumnType(this.getColumnName())));
	}

	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		stack.push(NativeDataLayerUtility.wrapNull(context.getColumnValue(this.getColumnName())));
	}

	@Override
	public boolean evaluateDatasetQueryNode(ExprEvaluationContext context, ArrayList nodes)
	{
		nodes.add(new DatasetQueryFieldReferenceNode(this.getColumnName()));
		return true;
	}

	@Override
	public String getNodeDescription()
	{
		return "column [" + this.getColumnName() + "]";
	}
}

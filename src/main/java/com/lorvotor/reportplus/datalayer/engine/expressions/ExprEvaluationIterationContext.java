package com.lorvotor.reportplus.datalayer.engine.expressions;

/**
 * Context of an aggregation's inner expressions: column values come from the row the iterator is
 * on, and runtime values not set here are read from the outer context.
 */
public class ExprEvaluationIterationContext extends ExprEvaluationContext
{
	private ExprEvaluationContext parent;
	private IExprDataIterator iterator;
	private int row = -1;

	public ExprEvaluationIterationContext(ExprEvaluationContext parent, IExprDataIterator iterator)
	{
		super(parent.getDataProvider(), parent.getDataLayerContext());
		this.parent = parent;
		this.iterator = iterator;
	}

	public boolean moveNext()
	{
		row++;
		return iterator.moveNext();
	}

	@Override
	public Object getColumnValue(String columnName)
	{
		return iterator.getColumnValue(columnName);
	}

	@Override
	public int getCurrentRow()
	{
		return row;
	}

	@Override
	public Object getRuntimeValue(String key)
	{
		Object value = super.getRuntimeValue(key);
		return value != null ? value : parent.getRuntimeValue(key);
	}
}

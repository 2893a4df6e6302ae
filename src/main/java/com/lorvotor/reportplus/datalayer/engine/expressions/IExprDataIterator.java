package com.lorvotor.reportplus.datalayer.engine.expressions;

/**
 * Steps through the rows an aggregation runs over. moveNext must be called before the first row.
 */
public interface IExprDataIterator
{
	boolean moveNext();

	Object getColumnValue(String columnName);
}

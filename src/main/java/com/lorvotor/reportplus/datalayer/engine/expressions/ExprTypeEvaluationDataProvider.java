package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.HashMap;

/**
 * Column provider for result type evaluation: it knows the column types only, no values or rows.
 */
public class ExprTypeEvaluationDataProvider implements IExprColumnDataProvider
{
	private HashMap columnsTypes;

	public ExprTypeEvaluationDataProvider(HashMap columnsTypes)
	{
		this.columnsTypes = columnsTypes;
	}

	@Override
	public Object getColumnValue(String columnName)
	{
		return null;
	}

	/**
	 * Null for a column not in the map.
	 */
	@Override
	public DashboardDataType getColumnType(String columnName)
	{
		return (DashboardDataType)columnsTypes.get(columnName);
	}

	@Override
	public IExprDataIterator getIterator()
	{
		return null;
	}

	@Override
	public int getCurrentRow()
	{
		return -1;
	}
}

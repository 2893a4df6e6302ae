package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

/**
 * Source of the column values an expression reads on the current row.
 */
public interface IExprColumnDataProvider
{
	Object getColumnValue(String columnName);

	DashboardDataType getColumnType(String columnName);

	/**
	 * Iterator over the rows of the current scope, used by aggregations; null when there is none.
	 */
	IExprDataIterator getIterator();

	int getCurrentRow();
}

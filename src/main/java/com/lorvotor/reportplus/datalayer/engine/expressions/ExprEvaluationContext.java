package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;

import java.util.HashMap;

/**
 * What an expression is evaluated against: the column data of the current row, the data layer
 * context and the runtime values (global variables, aggregation results, previous values).
 */
public class ExprEvaluationContext
{
	/**
	 * Runtime value that holds the map of global variables by name.
	 */
	public static String globalVariablesKey = "_globalVariables";

	private IExprColumnDataProvider dataProvider;
	private IDataLayerContext dataLayerContext;
	private HashMap runtimeValues = new HashMap();

	public String setCalculatedFieldName(String value)
	{
		return value;
	}

	public ExprEvaluationContext(IExprColumnDataProvider dataProvider)
	{
		this(dataProvider, null);
	}

	public ExprEvaluationContext(IExprColumnDataProvider dataProvider, IDataLayerContext dataLayerContext)
	{
		this.dataProvider = dataProvider;
		this.dataLayerContext = dataLayerContext;
	}

	public IDataLayerContext getDataLayerContext()
	{
		return dataLayerContext;
	}

	protected IExprColumnDataProvider getDataProvider()
	{
		return dataProvider;
	}

	public Object getColumnValue(String columnName)
	{
		return dataProvider.getColumnValue(columnName);
	}

	public DashboardDataType getColumnType(String columnName)
	{
		return dataProvider.getColumnType(columnName);
	}

	public int getCurrentRow()
	{
		return dataProvider.getCurrentRow();
	}

	/**
	 * A context that steps through the rows of the current scope, or null when the data provider
	 * has no iterator.
	 */
	public ExprEvaluationIterationContext getIterator()
	{
		IExprDataIterator iterator = dataProvider.getIterator();
		return iterator == null ? null : new ExprEvaluationIterationContext(this, iterator);
	}

	public Object getRuntimeValue(String key)
	{
		return runtimeValues.get(key);
	}

	public void setRuntimeValue(String key, Object value)
	{
		runtimeValues.put(key, value);
	}

	/**
	 * Called when the scope changes: cached aggregation results and previous values are dropped,
	 * the global variables stay.
	 */
	public void resetScope()
	{
		Object globalVariables = runtimeValues.get(globalVariablesKey);
		runtimeValues.clear();
		if (globalVariables != null)
			runtimeValues.put(globalVariablesKey, globalVariables);
	}
}

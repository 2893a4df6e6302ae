/*
 * Computes the values of an ordered list of calculated fields for one data row. The constructor
 * parses each field's expression once and builds one evaluator per field. All evaluators share a
 * single CalculationsEvaluatorExprDataProvider, which answers column lookups from the row and from
 * results already computed. calculateValues runs the evaluators in list order and appends each
 * result to the provider's list. A field can therefore read only calculated fields placed before
 * it.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

public class CalculationsEvaluator
{
	private java.util.ArrayList _evaluators;
	private java.util.ArrayList setEvaluators(java.util.ArrayList value)
	{
		this._evaluators = value;
		return value;
	}
	private java.util.ArrayList getEvaluators()
	{
		return _evaluators;
	}

	private com.lorvotor.reportplus.datalayer.providers.restapi.CalculationsEvaluatorExprDataProvider _exprDataProvider;
	private com.lorvotor.reportplus.datalayer.providers.restapi.CalculationsEvaluatorExprDataProvider setExprDataProvider(com.lorvotor.reportplus.datalayer.providers.restapi.CalculationsEvaluatorExprDataProvider value)
	{
		this._exprDataProvider = value;
		return value;
	}
	private com.lorvotor.reportplus.datalayer.providers.restapi.CalculationsEvaluatorExprDataProvider getExprDataProvider()
	{
		return _exprDataProvider;
	}

	public CalculationsEvaluator(java.util.ArrayList<com.lorvotor.reportplus.dashboardmodel.Field> sortedCalculatedFields, com.lorvotor.reportplus.datalayer.IDataRow dataRow, java.util.ArrayList<com.lorvotor.reportplus.dashboardmodel.Field> dataRowSchema, com.lorvotor.reportplus.datalayer.IDataLayerContext context)
	{
		this.setEvaluators(new java.util.ArrayList());
		// The provider keeps the same field list and row, so its calculated value indexes line up
		// with the evaluator indexes.
		this.setExprDataProvider(new com.lorvotor.reportplus.datalayer.providers.restapi.CalculationsEvaluatorExprDataProvider(sortedCalculatedFields, dataRow, dataRowSchema));
		this.getExprDataProvider().setCalculatedValues(new java.util.ArrayList());
		int calcFieldCount = sortedCalculatedFields.size();
		for (int i = 0; i < calcFieldCount;i++)
		{
			com.lorvotor.reportplus.dashboardmodel.Field field = sortedCalculatedFields.get(i);
			// Parsing happens once per field, here, rather than on every calculateValues call.
			com.lorvotor.reportplus.datalayer.engine.expressions.ExprParsedExpression parsedExpression = com.lorvotor.reportplus.datalayer.engine.expressions.ExpressionParser.parse(field.getExpression());
			com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext evalContext = new com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext(this.getExprDataProvider(), context);
			com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluator evaluator = new com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluator(evalContext, parsedExpression.getNodes());
			this.getEvaluators().add(evaluator);
		}
	}

	/**
	 * Runs every evaluator against the current row and returns the provider's own list. The next
	 * call clears that list, so copy it if you need earlier results.
	 */
	public java.util.ArrayList calculateValues()
	{
		// The clear must come first. Results are matched to fields by position, so leftover values
		// would shift every index and an expression would read stale data.
		this.getExprDataProvider().getCalculatedValues().clear();
		int count = this.getEvaluators().size();
		for (int i = 0; i < count;i++)
		{
			com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluator evaluator = (com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluator)this.getEvaluators().get(i);
			Object result = evaluator.evaluate();
			// Appending before the next evaluation makes this result visible to later expressions.
			// For example, with fields [Subtotal, Total], Total can read Subtotal at index 0.
			this.getExprDataProvider().getCalculatedValues().add(result);
		}
		return this.getExprDataProvider().getCalculatedValues();
	}
}

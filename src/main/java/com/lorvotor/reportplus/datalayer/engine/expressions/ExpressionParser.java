package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.ReportPlusError;

import java.util.ArrayList;

/**
 * Entry point for parsing expressions into node lists and for finding what they reference.
 */
public class ExpressionParser
{
	public static ExprParsedExpression parse(String expression)
	{
		ExprVisitorDelegate delegate = new ExprVisitorDelegate();

		if (!ExprNativeParser.visitParsedExpression(expression, delegate))
			return new ExprParsedExpression(new ReportPlusError(delegate.getErrorMessage()));

		return new ExprParsedExpression(delegate.getNodes());
	}

	/**
	 * Names of the columns the expression references, each once, in order of appearance. On a
	 * parse error the error goes to errorHandler and the result is null.
	 */
	public static ArrayList<String> getReferencedColumns(String expression, DataLayerErrorBlock errorHandler)
	{
		ExprVisitorDelegate delegate = new ExprVisitorDelegate();

		if (!ExprNativeParser.visitParsedExpression(expression, delegate))
		{
			errorHandler.invoke(new ReportPlusError(delegate.getErrorMessage()));
			return null;
		}

		return delegate.getReferencedColumns();
	}

	/**
	 * Adds the referenced column and function names not yet in the lists. A parse error goes to
	 * errorHandler; the names found before or despite it are added all the same.
	 */
	public static void addReferencedColumnsAndFunctions(String expression, ArrayList<String> referencedColumns, ArrayList<String> referencedFunctions, DataLayerErrorBlock errorHandler)
	{
		ExprVisitorDelegate delegate = new ExprVisitorDelegate();

		boolean parsed = ExprNativeParser.visitParsedExpression(expression, delegate);

		for (String column : delegate.getReferencedColumns())
		{
			if (!referencedColumns.contains(column))
				referencedColumns.add(column);
		}
		for (String function : delegate.getReferencedFunctions())
		{
			if (!referencedFunctions.contains(function))
				referencedFunctions.add(function);
		}

		if (!parsed)
			errorHandler.invoke(new ReportPlusError(delegate.getErrorMessage()));
	}
}

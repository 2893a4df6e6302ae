package com.lorvotor.reportplus.datalayer.engine.expressions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rewrites the column references of an expression through a name map, leaving the rest of the
 * text as written. References whose name is not in the map stay as they are.
 */
public class ColumnReferenceReplacerVisitorDelegate extends ExprVisitorDelegate
{
	private String expression;
	private HashMap replacements;
	// start and stop character index (inclusive) and new name of each replaced reference, in text order
	private ArrayList<Object[]> replacedReferences = new ArrayList<Object[]>();

	public ColumnReferenceReplacerVisitorDelegate(String expression, HashMap replacements)
	{
		this.expression = expression;
		this.replacements = replacements;
	}

	@Override
	public void visitColumnReference(String columnName, int startIndex, int stopIndex)
	{
		if (replacements.containsKey(columnName))
			replacedReferences.add(new Object[] { startIndex, stopIndex, (String)replacements.get(columnName) });
	}

	// Only the references matter here: functions and placeholders are not checked.
	@Override
	public void visitFunction(String functionName, int parameterCount, ArrayList parameterExpressions, ParsingErrorLocation location)
	{
	}

	@Override
	public void visitParameterPlaceholder(String name, ParsingErrorLocation location)
	{
	}

	/**
	 * The expression with the references replaced.
	 */
	public String finish()
	{
		StringBuilder result = new StringBuilder();
		int position = 0;
		for (Object[] reference : replacedReferences)
		{
			// the parser counts code points
			int start = expression.offsetByCodePoints(0, (Integer)reference[0]);
			int stop = expression.offsetByCodePoints(0, (Integer)reference[1] + 1);
			result.append(expression, position, start);
			result.append("[").append(((String)reference[2]).replace("]", "]]")).append("]");
			position = stop;
		}
		result.append(expression.substring(position));
		return result.toString();
	}
}

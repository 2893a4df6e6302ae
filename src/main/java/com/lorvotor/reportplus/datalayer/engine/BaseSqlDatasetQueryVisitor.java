/*
 * Turns a dataset query, given as a node list in postfix order, into one SQL expression string.
 * visitNodeList loads the list onto a stack and visits the last node as the root. Each visit
 * method then pops its own operands from that same stack and recurses, so operands come back
 * last-argument-first and are reordered when the SQL is written. Errors go to the
 * DataLayerErrorBlock, and a null return tells each caller to stop. Function nodes are dispatched
 * by upper-cased name, and many functions report "not supported" here until a subclass overrides
 * them. The date functions build strftime('%s', ...) and printf calls, which in SQLite yield
 * seconds since the Unix epoch and zero-padded text.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryAggregationNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryBinaryOperationNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryConstantNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFieldReferenceNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFunctionNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryUnaryOperationNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Base implementation of the SQL visitor of the dataset query tree. Will not implement all functions.
 */
public class BaseSqlDatasetQueryVisitor
{
	/**
	 * Supplies the current UTC date and time that visitToday and visitNow write into the SQL as
	 * literals.
	 */
	protected IDataLayerContext _context;

	// name of the SQL find function, which differs between databases (INSTR by default)
	private String _findFunctionName;

	/**
	 * Set only by the protected constructor; visitFind writes this name directly before its
	 * argument list.
	 */
	private String setFindFunctionName(String value)
	{
		_findFunctionName = value;
		return value;
	}

	private String getFindFunctionName()
	{
		return _findFunctionName;
	}


	// Optional object which can provide alternative SQL for field references
	private ISqlFieldReferenceProducer _sqlFieldReferenceProducer;

	/**
	 * When set, visit asks this producer first for every field reference and falls back to bracket
	 * quoting only if the producer gives back a non-null value that is not a String.
	 */
	public ISqlFieldReferenceProducer setSqlFieldReferenceProducer(ISqlFieldReferenceProducer value)
	{
		_sqlFieldReferenceProducer = value;
		return value;
	}

	public ISqlFieldReferenceProducer getSqlFieldReferenceProducer()
	{
		return _sqlFieldReferenceProducer;
	}

	// global variables available to the visitor
	private HashMap _globalVariables;

	/**
	 * Only stored and returned here; no method of this class reads the map.
	 */
	public HashMap setGlobalVariables(HashMap value)
	{
		_globalVariables = value;
		return value;
	}

	public HashMap getGlobalVariables()
	{
		return _globalVariables;
	}


	/**
	 * Uses INSTR as the find function, so FIND("b", [Name]) becomes INSTR([Name], 'b').
	 */
	public BaseSqlDatasetQueryVisitor(IDataLayerContext context)
	{
		this(context, "INSTR");
	}

	/**
	 * Lets a subclass name another search function, which visitFind will still write with the
	 * searched text first and the looked-for string second.
	 */
	protected BaseSqlDatasetQueryVisitor(IDataLayerContext context, String findFunctionName)
	{
		this._context = context;
		setFindFunctionName(findFunctionName);
	}

	/**
	 * The list is in postfix order, with operands before the node that uses them and the root
	 * last; for a + b * c it is [a, b, c, *, +].
	 */
	public String visitNodeList(ArrayList nodes, DataLayerErrorBlock errorHandler)
	{
		ArrayDeque stack = new ArrayDeque();
		int nodeCount = nodes.size();

		// An empty list is reported as an error and gives null instead of SQL.
		if (nodeCount == 0)
		{
			errorHandler.invoke(new ReportPlusError("Empty Dataset Query"));
			return null;
		}

		for (int n = 0; n < nodeCount ; n++)
		{
			// push adds at the head, so once the loop ends the last node in the list sits on top
			// of the stack.
			stack.push(nodes.get(n));
		}

		// Only the root is popped here; its visit pops its operands, and theirs, from the same
		// stack.
		return visit((DatasetQueryNode)stack.pop(), stack, errorHandler);
	}

	/**
	 * Dispatches on the node's runtime type; a null return means an error was already reported
	 * through errorHandler, or the field-reference producer returned null.
	 */
	public String visit(DatasetQueryNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		if (node instanceof DatasetQueryBinaryOperationNode)
		{
			return visitBinaryOperation((DatasetQueryBinaryOperationNode)node, stack, errorHandler);
		}
		else if (node instanceof DatasetQueryFieldReferenceNode)
		{
			String fieldRefExpr = null;
			if (this.getSqlFieldReferenceProducer() != null)
			{
				// The producer may fail (null, which ends the visit), give SQL text (a String,
				// used as is) or give any other object, which falls through to the default bracket
				// quoting.
				Object res = this.getSqlFieldReferenceProducer().fieldReferenceSql(((DatasetQueryFieldReferenceNode)node).getFieldName(), errorHandler);
				if (res == null)
					return null;

				if (res instanceof String)
					fieldRefExpr = (String)res;
			}

			return fieldRefExpr != null ? fieldRefExpr : visitFieldReference((DatasetQueryFieldReferenceNode)node, stack, errorHandler);
		}
		else if (node instanceof DatasetQueryAggregationNode)
		{
			return visitAggregation((DatasetQueryAggregationNode)node, stack, errorHandler);
		}
		else if (node instanceof DatasetQueryConstantNode)
		{
			return visitConstant((DatasetQueryConstantNode)node, stack, errorHandler);
		}
		else if (node instanceof DatasetQueryUnaryOperationNode)
		{
			return visitUnaryOperation((DatasetQueryUnaryOperationNode)node, stack, errorHandler);
		}
		else if (node instanceof DatasetQueryFunctionNode)
		{
			return visitFunction((DatasetQueryFunctionNode)node, stack, errorHandler);
		}
		else
		{
			// Any node type not matched above is an error.
			errorHandler.invoke(new ReportPlusError("Dataset query node not supported"));
			return null;
		}
	}



	/**
	 * The right operand sits on top of the stack, so it is popped first; for [a, b, -] param1 is b
	 * and param2 is a, giving (a-b).
	 */
	protected String visitBinaryOperation(DatasetQueryBinaryOperationNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		DatasetQueryNode param1 = (DatasetQueryNode)stack.pop();
		String result1 = visit(param1, stack, errorHandler);
		// Each operand is visited before the next pop, so the first operand's own children are
		// consumed before the second operand is reached.
		if (result1 == null)
			return null;

		DatasetQueryNode param2 = (DatasetQueryNode)stack.pop();
		String result2 = visit(param2, stack, errorHandler);
		if (result2 == null)
			return null;

		// SQL has no ^ operator, so 2 ^ 3 becomes POWER(2, 3), with the left operand as the base.
		if (node.getOperation().equals("^"))
		{
			return "POWER(" + result2 + ", " + result1 + ")";
		}
		else
		{
			// The parentheses keep the grouping of the tree regardless of SQL operator precedence;
			// & becomes the concatenation operator, and other operators are copied as given.
			return "(" + result2 + getSqlBinaryOperator(node.getOperation()) + result1 + ")";
		}
	}

	/**
	 * Names are compared upper-cased, so "find", "Find" and "FIND" all reach visitFind; each
	 * branch calls a protected method that a subclass can override for its own SQL dialect.
	 */
	protected String visitFunction(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		String functionName = StringHelper.toUpperCaseInvariant(node.getFunctionName());

		if (functionName.equals("OR"))
		{
			return visitOr(node, stack, errorHandler);
		}
		else if (functionName.equals("AND"))
		{
			return visitAnd(node, stack, errorHandler);
		}
		else if (functionName.equals("CONCATENATE"))
		{
			return visitConcatenate(node, stack, errorHandler);
		}
		else if (functionName.equals("FIND"))
		{
			return visitFind(node, stack, errorHandler);
		}
		else if (functionName.equals("EMPTY"))
		{
			return visitEmpty(node, stack, errorHandler);
		}
		else if (functionName.equals("ISEMPTY"))
		{
			return visitIsEmpty(node, stack, errorHandler);
		}
		else if (functionName.equals("DATE"))
		{
			return visitDate(node, stack, errorHandler);
		}
		else if (functionName.equals("TIME"))
		{
			return visitTime(node, stack, errorHandler);
		}
		else if (functionName.equals("WEEKDAY"))
		{
			return visitWeekDay(node, stack, errorHandler);
		}
		else if (functionName.equals("WEEKNUM"))
		{
			return visitWeekNum(node, stack, errorHandler);
		}
		else if (functionName.equals("IF"))
		{
			return visitIf(node, stack, errorHandler);
		}
		else if (functionName.equals("TRUE"))
		{
			return visitTrue(node, stack, errorHandler);
		}
		else if (functionName.equals("FALSE"))
		{
			return visitFalse(node, stack, errorHandler);
		}
		else if (functionName.equals("TRUNC"))
		{
			return visitTrunc(node, stack, errorHandler);
		}
		else if (functionName.equals("RANDBETWEEN"))
		{
			return visitRandBetween(node, stack, errorHandler);
		}
		else if (functionName.equals("NOW"))
		{
			return visitNow(node, stack, errorHandler);
		}
		else if (functionName.equals("TODAY"))
		{
			return visitToday(node, stack, errorHandler);
		}
		else if (functionName.equals("MONTHNAME"))
		{
			return visitMonthName(node, stack, errorHandler);
		}
		else if (functionName.equals("MONTHSHORTNAME"))
		{
			return visitMonthShortName(node, stack, errorHandler);
		}
		else if (functionName.equals("LEN"))
		{
			return visitLen(node, stack, errorHandler);
		}
		else if (functionName.equals("ABS"))
		{
			return visitAbs(node, stack, errorHandler);
		}
		else if (functionName.equals("LOG10"))
		{
			return visitLog10(node, stack, errorHandler);
		}
		else if (functionName.equals("LOG"))
		{
			return visitLog(node, stack, errorHandler);
		}
		else if (functionName.equals("SIGN"))
		{
			return visitSign(node, stack, errorHandler);
		}
		else if (functionName.equals("SQRT"))
		{
			return visitSqrt(node, stack, errorHandler);
		}
		else if (functionName.equals("UPPER"))
		{
			return visitUpper(node, stack, errorHandler);
		}
		else if (functionName.equals("LOWER"))
		{
			return visitLower(node, stack, errorHandler);
		}
		else if (functionName.equals("MID"))
		{
			return visitMid(node, stack, errorHandler);
		}
		else if (functionName.equals("TRIM"))
		{
			return visitTrim(node, stack, errorHandler);
		}
		else if (functionName.equals("NOT"))
		{
			return visitNot(node, stack, errorHandler);
		}
		else if (functionName.equals("REPLACE"))
		{
			return visitReplace(node, stack, errorHandler);
		}
		else if (functionName.equals("YEAR"))
		{
			return visitYear(node, stack, errorHandler);
		}
		else if (functionName.equals("QUARTER"))
		{
			return visitQuarter(node, stack, errorHandler);
		}
		else if (functionName.equals("MONTH"))
		{
			return visitMonth(node, stack, errorHandler);
		}
		else if (functionName.equals("DAY"))
		{
			return visitDay(node, stack, errorHandler);
		}
		else if (functionName.equals("HOUR"))
		{
			return visitHour(node, stack, errorHandler);
		}
		else if (functionName.equals("MINUTE"))
		{
			return visitMinute(node, stack, errorHandler);
		}
		else if (functionName.equals("MOD"))
		{
			return visitMod(node, stack, errorHandler);
		}
		else if (functionName.equals("SECOND"))
		{
			return visitSecond(node, stack, errorHandler);
		}
		else if (functionName.equals("MILLISECOND"))
		{
			return visitMillisecond(node, stack, errorHandler);
		}
		else if (functionName.equals("EXP"))
		{
			return visitExp(node, stack, errorHandler);
		}
		else if (functionName.equals("RAND"))
		{
			return visitRand(node, stack, errorHandler);
		}
		else if (functionName.equals("APPLYTIMEZONE"))
		{
			return visitApplyTimeZone(node, stack, errorHandler);
		}
		else if (functionName.equals("CURRENTTIMEZONE"))
		{
			return visitCurrentTimeZone(node, stack, errorHandler);
		}
		else if (functionName.equals("ENDOFMONTH"))
		{
			return visitEndOfMonth(node, stack, errorHandler);
		}
		else if (functionName.equals("DATEDIFF"))
		{
			return visitDateDiff(node, stack, errorHandler);
		}
		else if (functionName.equals("DATEVALUE"))
		{
			return visitDateValue(node, stack, errorHandler);
		}
		else if (functionName.equals("FORMATDATE"))
		{
			return visitFormatDate(node, stack, errorHandler);
		}
		else if (functionName.equals("FYEAR"))
		{
			return visitFiscalYear(node, stack, errorHandler);
		}
		else
		{
			// An unmatched name is reported in its original spelling, not the upper-cased one.
			return unsupportedFunctionWithName(node.getFunctionName(), errorHandler);
		}
	}

	/**
	 * Writes a plain SQL call with the arguments in source order, for example LEN([Name]) becomes
	 * LENGTH([Name]) and MID(x, 2, 3) becomes SUBSTR(x, 2, 3).
	 */
	protected String visitFunctionWithName(DatasetQueryFunctionNode node, ArrayDeque stack, String sqlFunction, DataLayerErrorBlock errorHandler)
	{
		return visitFunction(node, stack, sqlFunction + "(", ", ", ")", errorHandler);
	}

	protected static String unsupportedFunction(DatasetQueryFunctionNode node, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunctionWithName(node.getFunctionName(), errorHandler);
	}

	/**
	 * Always reports the error and returns null, so callers can pass the null straight back.
	 */
	protected static String unsupportedFunctionWithName(String functionName, DataLayerErrorBlock errorHandler)
	{
		errorHandler.invoke(new ReportPlusError(functionName + " not supported"));
		return null;
	}

	/**
	 * Joins the visited arguments between prefix and suffix; with no parameters the result is just
	 * prefix followed by suffix, such as "ABS()".
	 */
	protected String visitFunction(DatasetQueryFunctionNode node, ArrayDeque stack, String prefix, String separator, String suffix, DataLayerErrorBlock errorHandler)
	{
		ArrayList<String> parameters = processParameters(node, stack, errorHandler);
		if (parameters == null)
			return null;

		int parameterCount = parameters.size();

		StringBuilder builder = new StringBuilder();
		builder.append(prefix);

		// The list holds the arguments last-first, so walking it backwards restores source order:
		// for OR(a, b, c) the list is [c, b, a] and the output is (a OR b OR c).
		for (int p = parameterCount - 1; p >= 0 ; p--)
		{
			builder.append(parameters.get(p));

			if (p > 0)
			{
				builder.append(separator);
			}
		}

		builder.append(suffix);

		return NativeDataLayerUtility.getStringFromBuilder(builder);
	}

	/**
	 * Pops exactly getParameterCount() operand nodes, which keeps the shared stack aligned for
	 * whatever node is popped next.
	 */
	protected ArrayList<String> processParameters(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		int parameterCount = node.getParameterCount();

		ArrayList<String> parameters = new ArrayList<String>();

		for (int p = 0; p < parameterCount ; p++)
		{
			DatasetQueryNode param = (DatasetQueryNode)stack.pop();
			String result = visit(param, stack, errorHandler);
			// A failed argument becomes the literal NULL and the loop goes on; the error has
			// already been reported, and this overload never returns null itself.
			if (result == null)
				parameters.add("NULL");
			else
				parameters.add(result);
		}

		return parameters;
	}

	/**
	 * Same as the overload above, except that the arguments at the given positions must be string
	 * constants; otherwise it reports an error and returns null.
	 */
	protected ArrayList<String> processParameters(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler, ArrayList constantIndexes)
	{
		int parameterCount = node.getParameterCount();

		ArrayList<String> parameters = new ArrayList<String>();

		for (int p = 0; p < parameterCount ; p++)
		{
			// check if the current parameter is required to be a constant
			boolean isConstantIndex = false;
			// Only Integer entries of constantIndexes are matched; anything else in the list is
			// ignored.
			for (int i = 0; i < constantIndexes.size(); i++)
			{
				Object index = constantIndexes.get(i);
				// p counts in pop order, so position 0 is the function's last argument; the number
				// in the error message (p+1) counts the same way.
				if (index instanceof Integer && ((Integer)index).intValue() == p)
				{
					isConstantIndex = true;
					break;
				}
			}

			if (isConstantIndex)
			{
				// if yes, check if the parameter node is a constant string.
				Object peekNode = stack.peek();
				// The node is peeked, not popped, so it can be checked before anything is
				// consumed; a constant whose value is a number, a date or null fails the check.
				if (!(peekNode instanceof DatasetQueryConstantNode) || !(((DatasetQueryConstantNode)peekNode).getValue() instanceof String))
				{
					// if not, report error that only constant strings are allowed
					errorHandler.invoke(new ReportPlusError("Only constant string values are supported for function " + node.getFunctionName() + " in parameter number " + (p+1)));
					return null;
				}
			}

			DatasetQueryNode param = (DatasetQueryNode)stack.pop();
			String result = visit(param, stack, errorHandler);
			if (result == null)
				parameters.add("NULL");
			else
				parameters.add(result);
		}

		return parameters;
	}

	/**
	 * FIND takes (search, text) or (search, text, start), and the list comes back reversed: with
	 * three arguments index 0 is start, 1 is text and 2 is search.
	 */
	protected String visitFind(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		ArrayList<String> parameters = processParameters(node, stack, errorHandler);
		if (parameters == null)
			return null;

		int parameterCount = parameters.size();
		boolean skipLastParameter;

		// For the FIND function, SQL has only 2 parameters, while Report++ has 3.
		if (parameterCount == 3)
		{
			// The start position's SQL text must convert to 1 (toInt gives 0 for text it cannot
			// convert), so a field or any expression other than 1 is rejected.
			if (parameters.get(0) == null || NativeDataLayerUtility.toInt(parameters.get(0), 0) != 1)
			{
				errorHandler.invoke(new ReportPlusError("Invalid parameter for FIND, only 1 is supported for the start position"));
				return null;
			}

			skipLastParameter = true;
		}
		else
		{
			skipLastParameter = false;
		}


		StringBuilder builder = new StringBuilder();
		builder.append(this.getFindFunctionName());
		builder.append("(");
		boolean first = true;

		// With FIND("a", [Col], 1) the list is ['1'-text, [Col], 'a']; index 0 is skipped and the
		// output is INSTR([Col], 'a'); with two arguments both indexes are written, in the same
		// text-then-search order.
		for (int p = 0; p < parameterCount ; p++)
		{
			// skip the last parameter if there is a start index specified, for example: FIND("a", "abcd", 1)
			if (p == 0 && skipLastParameter)
				continue;

			if (first)
				first = false;
			else
				builder.append(", ");

			builder.append(parameters.get(p));
		}

		builder.append(")");

		return NativeDataLayerUtility.getStringFromBuilder(builder);
	}

	/**
	 * The arguments are year, month, day and optionally hour, minute and second; DATE(2020, 5, 7)
	 * gives cast(strftime('%s', printf('%02d', 2020)||'-'||printf('%02d', 5)||'-'||printf('%02d',
	 * 7)) as real).
	 */
	protected String visitDate(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		ArrayList<String> parameters = processParameters(node, stack, errorHandler);
		if (parameters == null)
			return null;

		int parameterCount = parameters.size();

		// building the following string:
		// cast(strftime('%s', printf('%02d', year)||'-'||printf('%02d', month)||'-'||printf('%02d', day)||'T'||printf('%02d', hour)||':'||printf('%02d', minute)||':'||printf('%02d', second)) as real)

		StringBuilder builder = new StringBuilder();

		builder.append("cast(strftime('%s', ");
		int pos = 0;

		// pos counts arguments in source order: the separator before positions 1 and 2 is '-',
		// before position 3 (the hour) it is 'T', and before positions 4 and 5 it is ':'.
		for (int p = parameterCount - 1; p >= 0 ; p--)
		{
			if (pos > 0)
			{
				builder.append("||");

				if (pos < 3)
				{
					builder.append("'-'");
				}
				else if (pos == 3)
				{
					builder.append("'T'");
				}
				else
				{
					builder.append("':'");
				}

				builder.append("||");
			}

			builder.append("printf('%02d', ");
			builder.append(parameters.get(p));
			builder.append(")");

			pos++;
		}

		// The cast turns the seconds that strftime gives as text into a number, matching the form
		// produced by visitToday and visitNow.
		builder.append(") as real)");

		return NativeDataLayerUtility.getStringFromBuilder(builder);
	}

	protected String visitTime(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		// Reports TIME as unsupported and returns null; a subclass that overrides any of these
		// stub methods must pop all of the function's parameters so the shared stack stays
		// aligned.
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitWeekNum(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitTrue(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitFalse(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitWeekDay(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitTrunc(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitRandBetween(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitIsEmpty(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		ArrayList<String> parameters = processParameters(node, stack, errorHandler);
		if (parameters == null)
			return null;

		int parameterCount = parameters.size();
		// ISEMPTY needs exactly one argument; any other count is an error.
		if (parameterCount != 1)
		{
			errorHandler.invoke(new ReportPlusError("Invalid parameter count for ISEMPTY: " + parameterCount));
			return null;
		}

		return isEmptyExpression(parameters.get(0));
	}

	protected String isEmptyExpression(String parameter)
	{
		// NULLIF turns an empty string into NULL, so the test is true both for NULL and for '',
		// for example NULLIF([Name], '') IS NULL.
		return "NULLIF(" + parameter + ", '') IS NULL";
	}

	protected String visitEmpty(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitToday(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		// The date is read once, while the SQL is built, and written as a fixed literal, so the
		// database does not evaluate the current date itself.
		Calendar today = _context.getDateTime().getUtcToday();

		StringBuilder builder = new StringBuilder();

		builder.append("cast(strftime('%s', '");
		// A UTC day such as 2021-03-04 becomes cast(strftime('%s', '2021-03-04') as real), that is
		// midnight of that day in epoch seconds.
		builder.append(NativeExprUtility.formatDate(today, "yyyy-MM-dd", null));
		builder.append("') as real)");

		return builder.toString();
	}

	protected String visitNow(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		Calendar today = _context.getDateTime().getUtcNow();

		StringBuilder builder = new StringBuilder();

		builder.append("cast(strftime('%s', '");
		// Same as visitToday but with the time of day, for example '2021-03-04T09:15:00'.
		builder.append(NativeExprUtility.formatDate(today, "yyyy-MM-dd'T'HH:mm:ss", null));
		builder.append("') as real)");

		return builder.toString();
	}

	protected String visitFormatDate(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitDateValue(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitMonthName(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitMonthShortName(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}



	protected String visitOr(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		// AND and OR both become infix chains, so AND(x, y) gives (x AND y).
		return visitFunction(node, stack, "(", " OR ", ")", errorHandler);
	}

	protected String visitAnd(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return visitFunction(node, stack, "(", " AND ", ")", errorHandler);
	}

	protected String visitConcatenate(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		// CONCATENATE(a, b, c) gives (a || b || c) with the default operator; a subclass changes
		// it through getConcatenateOperator.
		return visitFunction(node, stack, "(", " " + getConcatenateOperator() + " ", ")", errorHandler);
	}

	protected String visitLen(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return visitFunctionWithName(node, stack, "LENGTH", errorHandler);
	}

	protected String visitAbs(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return visitFunctionWithName(node, stack, "ABS", errorHandler);
	}

	protected String visitLog10(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return visitFunctionWithName(node, stack, "LOG10", errorHandler);
	}

	protected String visitLog(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return visitFunctionWithName(node, stack, "LOG", errorHandler);
	}

	protected String visitSign(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return visitFunctionWithName(node, stack, "SIGN", errorHandler);
	}

	protected String visitSqrt(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return visitFunctionWithName(node, stack, "SQRT", errorHandler);
	}

	protected String visitUpper(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return visitFunctionWithName(node, stack, "UPPER", errorHandler);
	}

	protected String visitLower(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return visitFunctionWithName(node, stack, "LOWER", errorHandler);
	}

	protected String visitMid(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return visitFunctionWithName(node, stack, "SUBSTR", errorHandler);
	}

	protected String visitTrim(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return visitFunctionWithName(node, stack, "TRIM", errorHandler);
	}

	protected String visitNot(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return visitFunctionWithName(node, stack, "NOT", errorHandler);
	}

	protected String visitIf(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		// CASE WHEN param3 then param2 else param1 END

		ArrayList<String> parameters = processParameters(node, stack, errorHandler);
		if (parameters == null)
			return null;

		int parameterCount = parameters.size();
		// Fewer than three arguments is an error; only indexes 0 to 2 are written into the CASE
		// expression.
		if (parameterCount < 3)
		{
			errorHandler.invoke(new ReportPlusError("Expected 3 parameters for the IF function"));
			return null;
		}

		StringBuilder builder = new StringBuilder();

		builder.append("CASE WHEN ");
		builder.append(parameters.get(2));
		builder.append(" THEN ");
		builder.append(parameters.get(1));
		builder.append(" ELSE ");
		builder.append(parameters.get(0));
		builder.append(" END");

		return NativeDataLayerUtility.getStringFromBuilder(builder);
	}

	/**
	 * Shared by CONCATENATE and the & operator, so overriding it changes both.
	 */
	protected String getConcatenateOperator()
	{
		return "||";
	}

	protected String getSqlBinaryOperator(String operation)
	{
		// The & operator concatenates text, so "a" & "b" becomes ('a'||'b'); every other operator
		// is written unchanged.
		if (operation.equals("&"))
		{
			return getConcatenateOperator();
		}

		return operation;
	}

	protected String visitFieldReference(DatasetQueryFieldReferenceNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		// Field names go inside square brackets with any ] doubled, so a]b becomes [a]]b].
		return "[" + NativeStringUtility.replace(node.getFieldName(), "]", "]]") + "]";
	}

	protected String visitAggregation(DatasetQueryAggregationNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		// An aggregation has a single operand, popped from the stack; SUM over [Sales] gives
		// SUM([Sales]).
		DatasetQueryNode param = (DatasetQueryNode)stack.pop();
		String result = visit(param, stack, errorHandler);
		if (result == null)
			return null;
		return node.getFunction() + "(" + result  + ")";
	}

	protected String visitUnaryOperation(DatasetQueryUnaryOperationNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		DatasetQueryNode param = (DatasetQueryNode)stack.pop();
		// Writes the operator before its single operand in parentheses, so minus over x gives
		// (-x).
		return "(" + node.getOperation() + visit(param, stack, errorHandler) + ")";
	}

	protected String visitConstantString(String s)
	{
		// Single quotes are doubled inside the literal, so O'Brien becomes 'O''Brien'.
		return "'" + NativeStringUtility.replace(s, "'", "''") + "'";
	}

	protected String visitConstant(DatasetQueryConstantNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		Object value = node.getValue();

		// A null constant becomes SQL NULL rather than a quoted string.
		if (value == null)
		{
			return "NULL";
		}
		else if (value instanceof String)
		{
			return visitConstantString((String)value);
		}
		else if (value instanceof java.util.Calendar)
		{
			// Dates become quoted text in the format that NativeDataLayerUtility.formatDate
			// produces.
			return "'" + NativeDataLayerUtility.formatDate((Calendar)value) + "'";
		}
		else if (value instanceof Double)
		{
			// Doubles use the text the node already keeps for the number rather than formatting
			// the Double here.
			return node.getStringValue();
		}
		else
		{
			// Any other type, for example an Integer 5 or a Boolean, is written as its toString()
			// text.
			return value.toString();
		}
	}

	protected String visitReplace(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitFiscalYear(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitYear(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitQuarter(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitMonth(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitDay(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitHour(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitMinute(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitMod(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitSecond(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitMillisecond(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitExp(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitRand(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitCurrentTimeZone(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitApplyTimeZone(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	/**
	 * The formula is: FLOOR((from) + RAND() * ((to)-(from)+1))
	 */
	protected String randBetweenUsingRand(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		ArrayList<String> parameters = processParameters(node, stack, errorHandler);
		if (parameters == null)
			return null;

		// RANDBETWEEN needs exactly two arguments, the lower bound and the upper bound.
		if (parameters.size() != 2)
		{
			errorHandler.invoke(new ReportPlusError("Invalid parameter count for RANDBETWEEN: " + parameters.size()));
			return null;
		}

		// Note: parameters are reversed
		String to = parameters.get(0);
		String from = parameters.get(1);

		// For RANDBETWEEN(1, 6) this gives FLOOR((1) + RAND() * ((6)-(1)+1)); the +1 lets the
		// upper bound itself be reached after FLOOR.
		return "FLOOR((" + from + ") + " + "RAND() * ((" + to + ")-(" + from + ")+1))";
	}

	protected String visitEndOfMonth(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		return unsupportedFunction(node, errorHandler);
	}

	protected String visitDateDiff(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
	{
		// DATEDIFF is another stub that reports itself unsupported and returns null until a
		// subclass overrides it.
		return unsupportedFunction(node, errorHandler);
	}
}

/*
 * These tests parse expressions with ExpressionParser and evaluate the parsed nodes with
 * ExprEvaluator against Table, an in-memory provider. Cell references read the row chosen by
 * Table.current. Aggregations such as SUM walk every row through the iterator instead. Other tests
 * infer a result type from column types alone with getResultType, and find or rename bracketed
 * column references.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Parses and evaluates expressions over a small table of three rows.
 */
public class ExpressionsTest
{
	/** Columns Name, Amount and Day; the current row is set by the test. */
	static class Table implements IExprColumnDataProvider
	{
		/**
		 * Each map holds one row keyed by column name, and current picks the row that
		 * getColumnValue reads.
		 */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		int current = 0;

		Table()
		{
			rows.add(row("apple", 4.0, date(2024, 3, 15)));
			rows.add(row("pear", 1.0, date(2023, 12, 31)));
			rows.add(row("plum", 5.0, date(2024, 7, 1)));
		}

		static HashMap<String, Object> row(String name, double amount, Calendar day)
		{
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("Name", name);
			row.put("Amount", amount);
			row.put("Day", day);
			return row;
		}

		/**
		 * clear() zeroes the time fields so each date is midnight UTC, and the month is shifted
		 * because Calendar counts from 0: December (12) is stored as 11.
		 */
		static Calendar date(int year, int month, int day)
		{
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.clear();
			calendar.set(year, month - 1, day);
			return calendar;
		}

		public Object getColumnValue(String columnName)
		{
			return rows.get(current).get(columnName);
		}

		public DashboardDataType getColumnType(String columnName)
		{
			// Any name other than Name or Day, including an unknown one, is reported as NUMBER.
			return columnName.equals("Name") ? DashboardDataType.STRING1 : columnName.equals("Day") ? DashboardDataType.DATE : DashboardDataType.NUMBER;
		}

		public IExprDataIterator getIterator()
		{
			// The iterator starts at -1, so the first moveNext lands on row 0 and the fourth call
			// returns false. It ignores current, which is why aggregations see all three rows.
			return new IExprDataIterator()
			{
				int row = -1;

				public boolean moveNext()
				{
					return ++row < rows.size();
				}

				public Object getColumnValue(String columnName)
				{
					return rows.get(row).get(columnName);
				}
			};
		}

		public int getCurrentRow()
		{
			return current;
		}
	}

	/**
	 * A parse error fails the test with the expression as the message before anything is
	 * evaluated.
	 */
	private static Object evaluate(String expression, Table table)
	{
		ExprParsedExpression parsed = ExpressionParser.parse(expression);
		assertNull(parsed.getError(), expression);
		return NativeDataLayerUtility.unwrapNull(new ExprEvaluator(new ExprEvaluationContext(table), parsed.getNodes()).evaluate());
	}

	private static double number(String expression, Table table)
	{
		return NativeDataLayerUtility.toDouble(evaluate(expression, table));
	}

	@Test
	public void arithmeticFollowsPrecedence()
	{
		Table table = new Table();
		// ^ before * and /, those before + and -, all left to right
		assertEquals(1 + 2 * 9 - 4 / 2.0, number("1 + 2 * 3 ^ 2 - [Amount] / 2", table));
		assertEquals(9.0, number("(1 + 2) * 3", table));
		// Left to right means (10 - 6) - 5 = -1, not 10 - (6 - 5) = 9.
		assertEquals(-1.0, number("10 - 6 - 5", table));
		// Unary minus applies to the reference alone: -4 + 6 = 2.
		assertEquals(2.0, number("-[Amount] + 6", table));
	}

	@Test
	public void modWithANegativeDivisorTakesTheNumberOffTheStack()
	{
		// a negative divisor gives null, and the number goes with it
		assertEquals("m", evaluate("\"m\" & MOD([Amount], -3)", new Table()));
	}

	@Test
	public void stringFunctionAndConcatenation()
	{
		Table table = new Table();
		// MID counts from 1: three characters from position 2 of "apple" give "ppl".
		assertEquals("ppl!", evaluate("MID([Name], 2, 3) & \"!\"", table));
		// A doubled quote inside a string literal stands for one quote character.
		assertEquals("say \"hi\"", evaluate("\"say \"\"hi\"\"\"", table));
	}

	@Test
	public void dateFunction()
	{
		Table table = new Table();
		table.current = 1;
		assertEquals(2023.0, number("year([Day])", table));
		assertEquals(12.0, number("MONTH([Day])", table));
		// With a fiscal year starting in July, July to September is quarter 1, so December 31
		// falls in quarter 2.
		assertEquals(2.0, number("FQUARTER([Day], 7)", table));
		// a fiscal year from January is the calendar year
		assertEquals("FY2023", evaluate("FYEAR([Day], 1)", table));
		// a fiscal month out of 1-12 gives null and takes the date off the stack too
		assertEquals("q", evaluate("\"q\" & FQUARTER([Day], 13)", table));
	}

	@Test
	public void aggregationRunsOverAllRows()
	{
		Table table = new Table();
		// 4 + 1 + 5 = 10.
		assertEquals(10.0, number("SUM([Amount])", table));
		// the condition is the second parameter
		assertEquals(9.0, number("SUMIF([Amount], [Amount] > 2)", table));
		// SUM([Amount] * 2) is 20, and the aggregate then takes part in ordinary arithmetic: 20 /
		// 2 * 10 = 100.
		assertEquals(100.0, number("SUM([Amount] * 2) / 2 * 10", table));
	}

	@Test
	public void comparisonInsideIf()
	{
		Table table = new Table();
		assertEquals("big", evaluate("IF([Amount] >= 4, \"big\", \"small\")", table));
		table.current = 1;
		assertEquals("small", evaluate("IF([Amount] >= 4, \"big\", \"small\")", table));
		assertEquals("pear", evaluate("if([Name] <> \"Apple\", [Name], \"\")", table));
		table.current = 0;
		// "apple" against "Apple" takes the else branch, so the <> comparison treats the two as
		// equal regardless of case.
		assertEquals("", evaluate("if([Name] <> \"Apple\", [Name], \"\")", table));
	}

	@Test
	public void resultTypes()
	{
		HashMap types = new HashMap();
		types.put("Amount", DashboardDataType.NUMBER);
		types.put("Day", DashboardDataType.DATE);
		// A number column combined with an aggregate stays NUMBER, & makes a string, and a date
		// plus a number gives DATE_TIME.
		assertEquals(DashboardDataType.NUMBER, ExprEvaluator.getResultType("[Amount] * 2 + SUM([Amount])", types));
		assertEquals(DashboardDataType.STRING1, ExprEvaluator.getResultType("[Amount] & \"x\"", types));
		assertEquals(DashboardDataType.DATE_TIME, ExprEvaluator.getResultType("[Day] + 1", types));
	}

	@Test
	public void functionsTakeTheTypesOfAllTheirArguments()
	{
		HashMap types = new HashMap();
		types.put("Amount", DashboardDataType.NUMBER);
		types.put("Day", DashboardDataType.DATE);
		types.put("Name", DashboardDataType.STRING1);
		// The IF's numeric branches keep the sum a DATE_TIME. DATEDIFF yields a number, and
		// ENDOFMONTH yields DATE_TIME even over a string column.
		assertEquals(DashboardDataType.DATE_TIME, ExprEvaluator.getResultType("[Day] + IF([Amount] > 1, 1, 2)", types));
		assertEquals(DashboardDataType.NUMBER, ExprEvaluator.getResultType("1 + DATEDIFF([Day], [Day], \"d\")", types));
		assertEquals(DashboardDataType.DATE_TIME, ExprEvaluator.getResultType("1 + ENDOFMONTH([Name])", types));
	}

	@Test
	public void isEmptyGivesANumber()
	{
		Table table = new Table();
		// ISEMPTY of "apple" is 0, and a true comparison evaluates to 1.
		assertEquals(1.0, number("ISEMPTY([Name]) = 0", table));
	}

	@Test
	public void syntaxErrorIsReportedWithItsLocation()
	{
		// The * on the second line has no left operand after +, and a failed parse leaves no
		// nodes.
		ExprParsedExpression parsed = ExpressionParser.parse("[Amount] +\n  * 2");
		ReportPlusError error = parsed.getError();
		assertTrue(error.getErrorMessage().startsWith("Syntax error at line 2, position 2"), error.getErrorMessage());
		assertEquals(0, parsed.getNodes().size());

		// MID with only two arguments is rejected at parse time rather than at evaluation.
		parsed = ExpressionParser.parse("MID([Name], 2)");
		assertNotNull(parsed.getError());
	}

	@Test
	public void referencesAreFoundAndReplaced()
	{
		// Inside brackets ]] stands for a literal ], so [c]]d] names column c]d. Names are listed
		// once each, in order of first appearance.
		ArrayList<String> references = ExpressionParser.getReferencedColumns("[a] + IF([b] > [a], [c]]d], 0)", null);
		assertEquals(Arrays.asList("a", "b", "c]d"), references);

		// Every [a] is rewritten while other references are kept. A new name containing ] is
		// written back escaped as ]], and the text around each reference is left unchanged.
		assertEquals("[x] + IF([b] > [x], [c]]d], 0)", ExprEvaluator.replaceReference("[a] + IF([b] > [a], [c]]d], 0)", "a", "x"));
		assertEquals("sum( [new]]name] )", ExprEvaluator.replaceReference("sum( [c]]d] )", "c]d", "new]name"));
	}
}

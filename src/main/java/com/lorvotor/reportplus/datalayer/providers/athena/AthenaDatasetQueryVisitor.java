/*
 * Translates dataset expression function nodes into Athena SQL fragments, overriding the base
 * visitor one function at a time. Most overrides map a function directly to an engine function of
 * a given name through visitFunctionWithName. Date, time, month name, log, end-of-month and
 * date-difference instead assemble their text by hand after processParameters has turned the
 * node's arguments into SQL strings. When processParameters returns null, or the argument count is
 * wrong, these methods return null, reporting their own errors through errorHandler. The date-time
 * formatter is static, so all instances share it.
 */
package com.lorvotor.reportplus.datalayer.providers.athena;

import com.lorvotor.controls.CPDateTimeFormatter;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryConstantNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFieldReferenceNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlDatasetQueryVisitor;
import com.lorvotor.reportplus.datalayer.engine.expressions.date.ExprFunctionNodeDatediff;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;

public class AthenaDatasetQueryVisitor extends BaseSqlDatasetQueryVisitor {
	/**
	 * The pattern matches the layout of an SQL TIMESTAMP literal, which visitNow wraps in
	 * TIMESTAMP quotes.
	 */
	private static CPDateTimeFormatter dateTimeFormatter = new CPDateTimeFormatter("yyyy-MM-dd HH:mm:ss");

	public AthenaDatasetQueryVisitor(IDataLayerContext context) {
		super(context, "STRPOS");
	}

	@Override
	protected String visitDate(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		ArrayList<String> parameters = processParameters(node, stack, errorHandler);
		if (parameters == null)
			return null;
		int parameterCount = parameters.size();
		StringBuilder builder = new StringBuilder();
		builder.append("date_parse(concat(");
		// The format specifiers are in the order year, month, day, hour, minute, second, so at
		// most six parameters fit.
		String[] fmtComps = new String[] { "%Y", "%m", "%d", "%H", "%i", "%s" };
		String fmt = "";
		int pos = 0;
		// The list is walked from its end, so the last entry is paired with %Y. For three entries
		// [d, m, y] the result is date_parse(concat(CAST(y AS varchar), ' ', CAST(m AS varchar), '
		// ', CAST(d AS varchar)), '%Y %m %d').
		for (int p = parameterCount - 1; p >= 0; p--) {
			if (pos > 0) {
				builder.append(", ' ', ");
				fmt += " ";
			}

			fmt += fmtComps[pos];
			builder.append("CAST(");
			builder.append(parameters.get(p));
			builder.append(" AS varchar)");
			pos++;
		}
		builder.append("), '" + fmt + "')");
		return NativeDataLayerUtility.getStringFromBuilder(builder);
	}

	@Override
	protected String visitTime(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		ArrayList<String> parameters = processParameters(node, stack, errorHandler);
		if (parameters == null)
			return null;
		int parameterCount = parameters.size();
		// Starts from midnight; each parameter then wraps one more date_add around the previous
		// value.
		String timeValue = "time '00:00'";

		String[] units = new String[] { "hour", "minute", "second", "millisecond" };

		// Units run hour, minute, second, millisecond while parameters are read from the end, so
		// at most four fit. Two entries [m, h] give date_add('minute',CAST(m AS
		// INTEGER),date_add('hour',CAST(h AS INTEGER),time '00:00')).
		for (int p = 0; p < parameterCount; p++) {
			StringBuilder builder = new StringBuilder();
			builder.append("date_add(");
			builder.append("'");
			builder.append(units[p]);
			builder.append("'");
			builder.append(",");
			builder.append("CAST(");
			builder.append(parameters.get(parameterCount - p - 1));
			builder.append(" AS INTEGER)");
			builder.append(",");
			builder.append(timeValue);
			builder.append(")");
			timeValue = NativeDataLayerUtility.getStringFromBuilder(builder);
		}

		return timeValue;
	}

	@Override
	protected String visitFieldReference(DatasetQueryFieldReferenceNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		// Field names go through AthenaUtils.escapeFieldReference rather than being inserted into
		// the SQL as they are.
		return AthenaUtils.escapeFieldReference(node.getFieldName());
	}

	@Override
	protected String visitTrue(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return "TRUE";
	}

	@Override
	protected String visitFalse(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return "FALSE";
	}

	@Override
	protected String visitWeekDay(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		// day_of_week numbers days in ISO order, 1 for Monday to 7 for Sunday. Taking it modulo 7
		// and adding 1 turns that into 1 for Sunday through 7 for Saturday: Sunday gives 7 % 7 + 1
		// = 1, and Monday gives 1 % 7 + 1 = 2.
		String modOperator = "%";
		return "(" + visitFunctionWithName(node, stack, "day_of_week", errorHandler) + " " + modOperator + " 7 + 1)";
	}

	@Override
	protected String visitNow(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		// The current time is taken in UTC from the data-layer context and written in as a
		// literal, so its value is fixed when the SQL is built. visitToday, by contrast, leaves
		// CURRENT_DATE for the engine to evaluate.
		Calendar now = this._context.getDateTime().getUtcNow();
		StringBuilder builder = new StringBuilder();
		builder.append("TIMESTAMP '");
		builder.append(dateTimeFormatter.format(now));
		builder.append("'");
		return builder.toString();
	}

	@Override
	protected String visitToday(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return "CURRENT_DATE";
	}

	@Override
	protected String visitMonthName(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitMonthName(false, node, stack, errorHandler);
	}

	@Override
	protected String visitMonthShortName(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitMonthName(true, node, stack, errorHandler);
	}

	private String visitMonthName(boolean isShort, DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		ArrayList<String> parameters = processParameters(node, stack, errorHandler);
		if (parameters == null)
			return null;
		int parameterCount = parameters.size();
		// A second argument, the locale, is refused through unsupportedFunctionWithName, so only
		// one argument is ever formatted.
		if (parameterCount > 1)
			return unsupportedFunctionWithName("Monthname with locale parameter", errorHandler);
		String percent = "%";
		// With DATE_FORMAT, %M gives the full month name and %b the abbreviated one.
		return "DATE_FORMAT(" + parameters.get(0) + ", '" + percent + (isShort ? "b" : "M") + "')";
	}

	@Override
	protected String visitYear(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(node, stack, "YEAR", errorHandler);
	}

	@Override
	protected String visitMonth(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(node, stack, "MONTH", errorHandler);
	}

	@Override
	protected String visitDay(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(node, stack, "DAY", errorHandler);
	}

	@Override
	protected String visitHour(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(node, stack, "HOUR", errorHandler);
	}

	@Override
	protected String visitMinute(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(node, stack, "MINUTE", errorHandler);
	}

	@Override
	protected String visitSecond(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(node, stack, "SECOND", errorHandler);
	}

	@Override
	protected String visitMillisecond(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(node, stack, "MILLISECOND", errorHandler);
	}

	@Override
	protected String visitQuarter(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(node, stack, "QUARTER", errorHandler);
	}

	@Override
	protected String visitReplace(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(node, stack, "REPLACE", errorHandler);
	}

	@Override
	protected String visitEmpty(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return "NULL";
	}

	@Override
	protected String visitExp(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(node, stack, "EXP", errorHandler);
	}

	@Override
	protected String visitTrunc(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		// Truncation is emitted under the engine function name TRUNCATE.
		return visitFunctionWithName(node, stack, "TRUNCATE", errorHandler);
	}

	@Override
	protected String visitMod(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(node, stack, "MOD", errorHandler);
	}

	@Override
	protected String visitRand(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(node, stack, "RAND", errorHandler);
	}

	@Override
	protected String visitRandBetween(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		// Random ranges are derived from RAND by the base class helper.
		return randBetweenUsingRand(node, stack, errorHandler);
	}

	@Override
	protected String visitLog10(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(node, stack, "LOG10", errorHandler);
	}

	@Override
	protected String visitLog(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		ArrayList<String> parameters = processParameters(node, stack, errorHandler);
		if (parameters == null)
			return null;
		int parameterCount = parameters.size();

		// The first two entries go to LOG in list order, and any further entries are ignored.
		if (parameterCount < 2) {
			errorHandler.invoke(new ReportPlusError("Expected 2 parameters for function LOG, found " + parameterCount));
			return null;
		}

		StringBuilder builder = new StringBuilder();
		builder.append("LOG(");
		builder.append(parameters.get(0));
		builder.append(",");
		builder.append(parameters.get(1));
		builder.append(")");
		return NativeDataLayerUtility.getStringFromBuilder(builder);
	}

	@Override
	protected String visitEndOfMonth(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		ArrayList<String> parameters = processParameters(node, stack, errorHandler);
		// A null list counts as zero parameters, so it ends in the wrong-count error rather than a
		// null dereference.
		int parameterCount = parameters == null ? 0 : parameters.size();
		if (parameterCount != 1) {
			errorHandler.invoke(new ReportPlusError("Wrong number of parameters for function EndOfMonth"));
			return null;
		}

		// Truncating to the first of the month, adding one month and subtracting one day gives the
		// last day of the input's month. For a value in a 30-day month, this goes to day 1, then
		// to day 1 of the next month, then back to day 30.
		return "date_trunc('month', " + parameters.get(0) + ") + interval '1' month - interval '1' day";
	}

	@Override
	protected String visitDateDiff(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		// The top stack entry is read before the parameters are processed, so a constant lapse
		// node can be recognized and its raw String value used.
		Object lapseNode = stack.peek();
		ArrayList<String> parameters = processParameters(node, stack, errorHandler);
		int parameterCount = parameters == null ? 0 : parameters.size();
		if (parameterCount != 3) {
			errorHandler.invoke(new ReportPlusError("Wrong number of parameters for function DateDiff"));
			return null;
		}

		String lapseValue = null;
		if (lapseNode instanceof DatasetQueryConstantNode && ((DatasetQueryConstantNode) lapseNode).getValue() instanceof String) {
			lapseValue = ((DatasetQueryConstantNode) lapseNode).getValue().toString();
		} else {

			// If the lapse is not a constant string, its SQL text is used as the lapse, provided
			// that text is not empty.
			if (parameters.get(0) != null && parameters.get(0).length() > 0) {
				lapseValue = parameters.get(0);
			} else {
				errorHandler.invoke(new ReportPlusError("Only constant string values are supported for function DateDiff in lapse parameter"));
				return null;
			}
		}

		if (lapseValue == null) {
			errorHandler.invoke(new ReportPlusError("Was not possible to obtain appropiate lapse"));
			return null;
		}

		String upperLapseValue = lapseValue.toUpperCase();
		// Lapse codes are matched regardless of case, so "h" and "H" both mean hours.
		// DATE_DIFF(unit, a, b) counts from a to b, so entry 2 is the start and entry 1 the end.
		// DH takes the total hours modulo 24, which leaves the hours beyond whole days: 50 hours
		// gives 50 % 24 = 2.
		if (upperLapseValue.equals("H"))
			return "DATE_DIFF('hour'," + parameters.get(2) + "," + parameters.get(1) + ")";
		else if (upperLapseValue.equals("D"))
			return "DATE_DIFF('day'," + parameters.get(2) + "," + parameters.get(1) + ")";
		else if (upperLapseValue.equals("DH"))
			return "DATE_DIFF('hour'," + parameters.get(2) + "," + parameters.get(1) + ") % 24";

		// Any other lapse code is reported through the shared invalid-lapse error from
		// ExprFunctionNodeDatediff.
		errorHandler.invoke(ExprFunctionNodeDatediff.getInvalidLapseError(lapseValue));
		return null;
	}

}

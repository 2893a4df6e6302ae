/*
 * Translates formula function calls into Databricks SQL text: generateExpression upper-cases the
 * function name and picks the matching helper, and each helper splices the already-generated
 * parameter strings into a Databricks SQL expression. The DATEADD and DATEDIFF helpers also read
 * the original argument nodes, so a constant units string can be written as a bare keyword.
 * Function names with no branch here yield null.
 */
package com.lorvotor.reportplus.datalayer.providers.databricks;

import com.lorvotor.controls.Func__2;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reveal.core.Functions;
import com.lorvotor.reveal.core.query.ConstantNode;
import com.lorvotor.reveal.core.query.ExpressionNode;
import com.lorvotor.reveal.core.query.FunctionNode;
import com.lorvotor.reveal.core.sql.ISqlExpressionGenerator;

import java.util.ArrayList;

public class DatabricksSqlExpressionGenerator implements ISqlExpressionGenerator {
	@Override
	public String generateExpression(
			FunctionNode node, 
			ArrayList<String> parameters, 
			ArrayList<ExpressionNode> argumentsNodes,
			Func__2<ExpressionNode, DashboardDataType> inferNodeType)
	{
		String functionName = node.getFunctionName().toUpperCase();

		if (functionName.equals(Functions.DATEDIFF)) {
			return generateDateDiff(node, parameters);
		}
		else if (functionName.equals(Functions.DATE)) {
			return generateDate(parameters);
		}
		else if (functionName.equals(Functions.MONTHNAME)) {
			return generateMonthName(parameters);
		}
		else if (functionName.equals(Functions.MONTHSHORTNAME)) {
			return generateMonthShortName(parameters);
		}
		else if (functionName.equals(Functions.WEEKDAY)) {
			return generateWeekday(parameters);
		}
		else if (functionName.equals(Functions.ENDOFMONTH)) {
			return generateEndOfMonth(parameters);
		}
		else if (functionName.equals(Functions.TRUNC)) {
			return generateTrunc(parameters);
		}
		else if (functionName.equals(Functions.LOG)) {
			return generateLog(parameters);
		}
		else if (functionName.equals(Functions.RANDBETWEEN)) {
			return generateRandBetween(parameters);
		}
		else if (functionName.equals(Functions.TRUE)) {
			return "true";
		}
		else if (functionName.equals(Functions.FALSE)) {
			return "false";
		}
		else if (functionName.equals(Functions.EMPTY)) {
			return "null";
		}
		else if (functionName.equals(Functions.APPLYTIMEZONE)) {
			return generateApplyTimeZone(parameters);
		}
		else if (functionName.equals(Functions.DATEADD)) {
			return generateDateAdd(node, parameters);
		}
		else if (functionName.equals(Functions.MILLISECOND)) {
			return generateMillisecond(parameters);
		}
		else if (functionName.equals(Functions.FORMATDATE)) {
			return generateFormatDate(parameters);
		}
		else if (functionName.equals(Functions.DATEVALUE)) {
			return generateDateValue(parameters);
		}
		else if (functionName.equals(Functions.ISEMPTY))
		{
			return generateIsEmpty(parameters);
		}
		return null;
	}
	/**
	 * When the units argument is a string constant, it is written unquoted and upper-cased
	 * into the DATEADD call; otherwise the generated units parameter is used.
	 *
	 * @return Generated SQL expression
	 */
	private static String generateDateAdd(FunctionNode node, ArrayList<String> parameters)
	{
		// The units come from the second argument node; the date is parameter 0 and the amount
		// parameter 2, reordered below into dateadd(units, amount, date).
		ExpressionNode unitsNode = node.getParameters().get(1);

		String units = null;
		if (unitsNode instanceof ConstantNode)
		{
			Object unitsO = ((ConstantNode)unitsNode).getValue();
			// A constant "day" becomes the keyword DAY, so date d plus amount 3 gives dateadd(DAY,
			// 3, d).
			if (unitsO instanceof String)
				units = StringHelper.toUpperCaseInvariant((String)unitsO);
		}

		if (units == null)
		{
			units = parameters.get(1);
		}
		return "dateadd(" + units + ", " + parameters.get(2) + ", " + parameters.get(0) + ")";
	}
	/**
	 * Maps constant units ("H", "D", "DH") to timestampdiff units; "DH" yields the hour
	 * difference modulo 24. Otherwise the generated units parameter is used.
	 *
	 * @return Generated SQL expression
	 */
	private static String generateDateDiff(FunctionNode node, ArrayList<String> parameters)
	{
		String str = "timestampdiff(";
		// The units come from the third argument; parameters 0 and 1 are the two dates, passed to
		// timestampdiff in that order.
		ExpressionNode unitsNode = node.getParameters().get(2);

		String units = null;
		if (unitsNode instanceof ConstantNode)
		{
			Object unitsParamValueO = ((ConstantNode)unitsNode).getValue();
			if (unitsParamValueO instanceof String)
			{
				String unitsParamValue = ((String)unitsParamValueO).toUpperCase();
				if (unitsParamValue.equals("H"))
					units = "HOUR";
				else if (unitsParamValue.equals("D"))
					units = "DAY";
				else if (unitsParamValue.equals("DH"))
					units = "DH";
			}
		}

		if (units == null)
		{
			units = parameters.get(2);
		}
		if (units.equals("DH"))
		{
			// DH gives the hours left over after whole days, e.g. dates 30 hours apart give 30 %
			// 24 = 6.
			return "timestampdiff(HOUR, " + parameters.get(0) + ", " + parameters.get(1) + ") % 24";
		}
		return str + units + ", " + parameters.get(0) + ", " + parameters.get(1) + ")";
	}
	private static String generateDate(ArrayList<String> parameters)
	{
		// Missing trailing parts default to January 1 at midnight, e.g. parameters [2020, 5] give
		// make_timestamp(2020, 5, 1, 0, 0, 0), and an empty list gives year 1.
		String year = "1";
		if (parameters.size() > 0)
			year = parameters.get(0);
		String month = "1";
		if (parameters.size() > 1)
			month = parameters.get(1);
		String day = "1";
		if (parameters.size() > 2)
			day = parameters.get(2);
		String hour = "0";
		if (parameters.size() > 3)
			hour = parameters.get(3);
		String minute = "0";
		if (parameters.size() > 4)
			minute = parameters.get(4);
		String second = "0";
		if (parameters.size() > 5)
			second = parameters.get(5);
		return "make_timestamp(" +
				year + ", " +
				month + ", " +
				day + ", " +
				hour + ", " +
				minute + ", " +
				second + ")";
	}
	private static String generateEndOfMonth(ArrayList<String> parameters)
	{
		// last_day returns a date, so the cast yields midnight on the last day of the month.
		return "cast(last_day(" + parameters.get(0) + ") as TIMESTAMP)";
	}
	private static String generateMonthName(ArrayList<String> parameters)
	{
		// A second parameter is taken as the locale and switches to the locale-aware formatter;
		// otherwise date_format uses the MMMM full month name pattern.
		if (parameters.size() > 1) {
			return generateDateFormatWithLocale(parameters.get(0), "MMMM", parameters.get(1));
		}
		return generateDateFormat(parameters.get(0), "MMMM");
	}
	private static String generateMonthShortName(ArrayList<String> parameters)
	{
		if (parameters.size() > 1) {
			return generateDateFormatWithLocale(parameters.get(0), "MMM", parameters.get(1));
		}
		return generateDateFormat(parameters.get(0), "MMM");
	}
	private static String generateDateFormat(String expression, String format) {
		return "date_format(" + expression + ", '" + format + "')";
	}
	private static String generateDateFormatWithLocale(String expression, String format, String locale) {
		// date_format takes no locale, so the value is rendered through to_csv with
		// timestampFormat and locale options; the locale is spliced in as generated SQL, not
		// quoted.
		return "to_csv(named_struct('timestamp', " + expression + "), map('timestampFormat', '" + format + "', 'locale', " + locale + "))";
	}
	private static String generateWeekday(ArrayList<String> parameters)
	{
		// WEEKDAY counts Monday as 0 through Sunday as 6; this maps Sunday to 1 and Monday through
		// Saturday to 2 through 7, e.g. Wednesday's 2 becomes 4.
		return "IF(WEEKDAY(" + parameters.get(0) + ")=6, 1, WEEKDAY(" + parameters.get(0) + ")+2)";
	}
	private static String generateTrunc(ArrayList<String> parameters)
	{
		// Casting to bigint drops the fraction toward zero, e.g. 3.7 becomes 3 and -3.7 becomes
		// -3.
		return "cast(" + parameters.get(0) + " as bigint)";
	}
	private static String generateLog(ArrayList<String> parameters)
	{
		// The value is parameter 0 and the base is parameter 1, while Databricks log takes the
		// base first.
		return "log(" + parameters.get(1) + ", " + parameters.get(0) + ")";
	}
	private static String generateRandBetween(ArrayList<String> parameters)
	{
		String start = parameters.get(0);
		String stop = parameters.get(1);
		// rand() lies in [0, 1), so start 1 and stop 10 give 1 + (10 - 1)*rand(), a value from 1
		// up to but excluding 10.
		return start + " + (" + stop + " - " + start + ")*rand()";
	}
	private static String generateApplyTimeZone(ArrayList<String> parameters)
	{
		return "from_utc_timestamp(" + parameters.get(0) + ", " + parameters.get(1) + ")";
	}
	private static String generateMillisecond(ArrayList<String> parameters)
	{
		// SSS renders the milliseconds as three digits, e.g. 0.045 seconds becomes 045.
		return generateDateFormat(parameters.get(0), "SSS");
	}
	private static String generateFormatDate(ArrayList<String> parameters)
	{
		// Single quotes are removed from the format text so generateDateFormat can requote it,
		// e.g. 'yyyy-MM' gives date_format(x, 'yyyy-MM').
		String format = NativeStringUtility.replace(parameters.get(1), "\'", "");
		if (parameters.size() > 2) {
			return generateDateFormatWithLocale(parameters.get(0), format, parameters.get(2));
		}
		return generateDateFormat(parameters.get(0), format);
	}
	private static String generateDateValue(ArrayList<String> parameters)
	{
		return "to_timestamp(" +
				parameters.get(0) + ", " +
				parameters.get(1) + ")";
	}
	private static String generateIsEmpty(ArrayList<String> parameters)
	{
		// nullif turns an empty string into null, so both null and '' test as empty.
		return "isnull(nullif(" +
				parameters.get(0) + ", '')" +
				")";
	}
}

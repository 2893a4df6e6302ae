/*
 * Turns calculated-field expression nodes into BigQuery SQL text by overriding the per-function
 * hooks of the base SQL visitor. Most hooks take one of two routes. Some rename the function and
 * hand it to the base visitFunctionWithName or visitFunction helpers. Others fetch the already
 * translated argument strings through processParameters and assemble the SQL themselves, often
 * reading that list from its end. A null from processParameters is passed up as null, and
 * argument-count problems are reported through the shared errorHandler instead of being thrown.
 */
package com.lorvotor.reportplus.datalayer.providers.bigquery;

import com.lorvotor.controls.StringHelper;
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

public class BigQueryDatasetQueryVisitor extends BaseSqlDatasetQueryVisitor {

	public BigQueryDatasetQueryVisitor(IDataLayerContext context) {
		super(context);
	}

	@SuppressWarnings({ "rawtypes" })
	@Override
	protected String visitFunction(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		// The name is upper-cased first, so the comparisons below match however the function name
		// was written.
		String functionName = StringHelper.toUpperCaseInvariant(functionNode.getFunctionName());
		
		// TRUE and FALSE are emitted as bare keywords, with no parentheses or arguments.
		if (functionName.equals("TRUE") || functionName.equals("FALSE"))
			return functionName;
		else if (functionName.equals("FIND")){
			// With two arguments, the next-to-last string is searched for the last one, so [s, t]
			// gives STRPOS(s, t). With more arguments, the third-from-last becomes the SUBSTR
			// start on the next-to-last, so [a, b, c] gives STRPOS(SUBSTR(b, a), c). The resulting
			// position is then counted from that start.
			ArrayList<String> parameters = processParameters(functionNode, context, errorHandler);
			if (parameters == null)
				return null;
			
			//STRPOS('banana', 'na') explanation: banana is the string you want to search within
			if (parameters.size() == 2)
				return "STRPOS(" + parameters.get(parameters.size() - 2) + ", " + parameters.get(parameters.size() - 1) + ")";
			else
				return "STRPOS(SUBSTR(" + parameters.get(parameters.size() - 2) + ", " + parameters.get(parameters.size() - 3)+ "), " + parameters.get(parameters.size() - 1) + ")";
		}
		
		// Any other function name is left to the base visitor.
		return super.visitFunction(functionNode, context, errorHandler);
	}
	
	protected String visitNow(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(functionNode, context, "CURRENT_DATETIME", errorHandler);
	}
		
	protected String visitToday(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(functionNode, context, "CURRENT_DATE", errorHandler);
	}
	
	protected String visitIf(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		// The prefix "IF(", the separator and the closing parenthesis give the arguments
		// BigQuery's IF(condition, then, else) call shape.
		return visitFunction(functionNode, context, "IF(", ", ", ")", errorHandler);
	}

	protected String visitFieldReference(DatasetQueryFieldReferenceNode fieldReferenceNode, ArrayDeque context, DataLayerErrorBlock errorHandler){
		// Field names are passed through BigQueryUtils.sanitisedField rather than emitted as
		// given.
		return BigQueryUtils.sanitisedField(fieldReferenceNode.getFieldName());
	}

	protected String visitDate(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		ArrayList<String> parameters = processParameters(functionNode, context, errorHandler);
		if (parameters == null)
			return null;
		int ec = parameters.size();
		StringBuilder builder = new StringBuilder();
		builder.append("DATETIME(");
		for (int i = 0; i < ec; i++) {
			if (i > 0)
				builder.append(", ");
			// Arguments are appended from last to first, so the final list entry becomes the first
			// DATETIME argument.
			builder.append(parameters.get(ec - i - 1));
		}

		// Missing parts are padded up to six DATETIME arguments: positions 1 and 2 (month and day)
		// get 1 and the rest get 0. So a lone argument y gives DATETIME(y, 1, 1, 0, 0, 0), and
		// [p0, p1, p2] gives DATETIME(p2, p1, p0, 0, 0, 0).
		for (int i = ec; i < 6; i++) {
			if (i > 0)
				builder.append(", ");
			if (i > 0 && i < 3)
				builder.append("1");
			else
				builder.append("0");
		}

		builder.append(")");
		return NativeDataLayerUtility.getStringFromBuilder(builder);
	}

	protected String visitTime(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		ArrayList<String> parameters = processParameters(functionNode, context, errorHandler);
		if (parameters == null)
			return null;
		
		int ec = parameters.size();
		StringBuilder builder = new StringBuilder();
		builder.append("TIME(");
		// At most three arguments, read from the end, go into TIME as hour, minute and second, and
		// missing ones become 0. For example, [p0, p1] gives TIME(p1, p0, 0).
		for (int i = 0; i < Math.min(ec, 3); i++) {
			if (i > 0)
				builder.append(", ");
			builder.append(parameters.get(ec - i - 1));
		}
		for (int i = ec; i < 3; i++) {
			if (i > 0)
				builder.append(", ");
			builder.append("0");
		}
		builder.append(")");
		
		String time = NativeDataLayerUtility.getStringFromBuilder(builder);
			
		// The argument at index ec - 4 is added with TIME_ADD as milliseconds, since the TIME
		// constructor has no millisecond argument. With [ms, s, m, h] this gives TIME_ADD(TIME(h,
		// m, s), INTERVAL ms MILLISECOND).
		if (ec > 3)
			time = "TIME_ADD(" + time + ", INTERVAL " + parameters.get(ec - 3 - 1) + " MILLISECOND)";
		
		return time;
	}


	protected String visitRand(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(functionNode, context, "RAND", errorHandler);
	}

	protected String visitExp(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(functionNode, context, "EXP", errorHandler);
	}

	protected String visitTrunc(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		return visitFunctionWithName(functionNode, context, "TRUNC", errorHandler);
	}

	protected String visitMod(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		ArrayList<String> parameters = processParameters(functionNode, context, errorHandler);
		// A null list counts as zero arguments, so any count other than two returns null without a
		// reported error.
		int ec = (parameters == null) ? 0 : parameters.size();
		if (ec != 2)
			return null;

		// Both operands are cast to BIGNUMERIC so they share one numeric type. The second list
		// entry is the dividend, so [x, y] gives MOD(y, x).
		return "MOD(CAST(" + parameters.get(1) + " AS bignumeric), CAST(" + parameters.get(0) + " AS bignumeric))";
	}	

	protected String visitEndOfMonth(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		ArrayList<String> parameters = processParameters(functionNode, context, errorHandler);
		int ec = (parameters == null) ? 0 : parameters.size();
		if (ec != 1) {
			errorHandler.invoke(new ReportPlusError("Wrong number of parameters for function EndOfMonth"));
			return null;
		}

		// last_day gives the final day of the argument's month. Any argument count other than one
		// was already reported above.
		return "last_day(" + parameters.get(0) + ")";
	}

	protected String visitDateDiff(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		// The top of the context stack is read before processParameters runs, so a constant string
		// node found there can supply the lapse unit directly.
		Object oldContext = context.peek();
		ArrayList<String> parameters = processParameters(functionNode, context, errorHandler);
		int ec = (parameters == null) ? 0 : parameters.size();
		if (ec != 3) {
			errorHandler.invoke(new ReportPlusError("Wrong number of parameters for function DateDiff"));
			return null;
		}
			
		String lapse = null;
		// The lapse comes from that constant's string value if present, otherwise from the first
		// translated argument if it is non-empty. Anything else is reported as unsupported.
		if (oldContext instanceof DatasetQueryConstantNode && ((DatasetQueryConstantNode)oldContext).getValue() instanceof String)
			lapse = ((DatasetQueryConstantNode)oldContext).getValue().toString();
		else if(parameters.get(0) != null && parameters.get(0).length() > 0)
			lapse = parameters.get(0);
		else{
			errorHandler.invoke(new ReportPlusError("Only constant string values are supported for function DateDiff in lapse parameter"));
			return null;
		}
		
		if (lapse == null) {
			errorHandler.invoke(new ReportPlusError("Was not possible to obtain appropiate lapse"));
			return null;
		}
		
		// Upper-casing lets "h", "d" and "dh" match as well.
		lapse = lapse.toUpperCase();

		// Both arguments are cast to TIMESTAMP before diffing. H and D return whole hours or days
		// of parameters.get(1) minus parameters.get(2). DH returns the hours left over after whole
		// days, so a 50-hour gap gives MOD(50, 24) = 2.
		if (lapse.equals("H"))
				return "TIMESTAMP_DIFF(cast(" + parameters.get(1) + " AS TIMESTAMP), cast(" + parameters.get(2) + " AS TIMESTAMP), hour)";
		else if (lapse.equals("D"))
				return "TIMESTAMP_DIFF(cast(" + parameters.get(1) + " AS TIMESTAMP), cast(" + parameters.get(2) + " AS TIMESTAMP), day)";
		else if(lapse.equals("DH"))
				return "MOD (TIMESTAMP_DIFF(cast("+parameters.get(1)+" AS TIMESTAMP), cast("+ parameters.get(2)+" AS TIMESTAMP), hour),24)";

		// Any other unit is reported with the invalid-lapse error shared with the generic DateDiff
		// expression.
		errorHandler.invoke(ExprFunctionNodeDatediff.getInvalidLapseError(lapse));
		return null;
	}

	protected String visitMonth(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		// The EXTRACT hooks below share this shape: the argument follows "FROM" and a parenthesis
		// closes it, so MONTH(x) becomes EXTRACT(MONTH FROM x).
		return this.visitFunction(functionNode, context, "EXTRACT(MONTH FROM ", ",", ")", errorHandler);
	}

	protected String visitYear(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		return this.visitFunction(functionNode, context, "EXTRACT(YEAR FROM ", ",", ")", errorHandler);
	}

	protected String visitReplace(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		return this.visitFunctionWithName(functionNode, context, "REPLACE", errorHandler);
	}

	protected String visitMinute(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		return this.visitFunction(functionNode, context, "EXTRACT(MINUTE FROM ", ",", ")", errorHandler);
	}

	protected String visitSecond(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		return this.visitFunction(functionNode, context, "EXTRACT(SECOND FROM ", ",", ")", errorHandler);
	}

	protected String visitDay(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		return this.visitFunction(functionNode, context, "EXTRACT(DAY FROM ", ",", ")", errorHandler);
	}

	protected String visitHour(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		return this.visitFunction(functionNode, context, "EXTRACT(HOUR FROM ", ",", ")", errorHandler);
	}

	protected String visitWeekDay(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		// BigQuery's DAYOFWEEK numbers Sunday as 1 through Saturday as 7.
		return this.visitFunction(functionNode, context, "EXTRACT(DAYOFWEEK FROM ", ",", ")", errorHandler);
	}

	protected String visitQuarter(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		return this.visitFunction(functionNode, context, "EXTRACT(QUARTER FROM ", ",", ")", errorHandler);
	}

	protected String visitMonthName(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		return visitMonthName(false, functionNode, context, errorHandler);
	}
	
	protected String visitMonthShortName(DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		return visitMonthName(true, functionNode, context, errorHandler);
	}
	
	/**
	 * Shared by the full and the short month-name hooks; isShort selects the format code.
	 */
	private String visitMonthName(boolean isShort, DatasetQueryFunctionNode functionNode, ArrayDeque context, DataLayerErrorBlock errorHandler) {
		ArrayList<String> parameters = processParameters(functionNode, context, errorHandler);
		if (parameters == null)
			return null;
		int ec = parameters.size();

		// A locale argument cannot be expressed here, so more than one argument is reported as
		// unsupported.
		if (ec > 1)
			return unsupportedFunctionWithName("Monthname with locale parameter", errorHandler);

		String percent = "%";
		// With FORMAT_TIMESTAMP, %B yields the full month name and %b the abbreviation, for
		// example January or Jan.
		return "FORMAT_TIMESTAMP(\"" + percent + (isShort?"b":"B") + "\", " + parameters.get(0) + ")";
	}
	
	protected String visitEmpty(DatasetQueryFunctionNode functionNode, ArrayDeque context,
			DataLayerErrorBlock errorHandler) {
		// EMPTY translates to the SQL NULL literal whatever its arguments.
		return "NULL";
	}

	protected String visitRandBetween(DatasetQueryFunctionNode functionNode, ArrayDeque context,
			DataLayerErrorBlock errorHandler) {		
		// RANDBETWEEN is built by the base helper on top of RAND.
		return randBetweenUsingRand(functionNode, context, errorHandler);
	}

}

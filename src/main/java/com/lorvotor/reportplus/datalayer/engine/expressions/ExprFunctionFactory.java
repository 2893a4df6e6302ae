/*
 * Builds the catalogue of functions the expression language knows and answers questions about
 * function names. The constructor fills a map keyed by lowercase name and an active list by
 * calling addDescriptor for each function, grouped by category. Functions registered with the
 * deprecated flag go only into the map, so they still resolve by name but are left out of
 * getFunctionDescriptors. The static helpers classify names case-insensitively by fixed string
 * comparison and do not consult the map.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.controls.ArrayUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ExprFunctionFactory 
{
	/**
	 * Descriptors offered for listing, in registration order; deprecated ones are never added.
	 */
	private ArrayList activeDescriptors;
	/**
	 * Maps each lowercased function name to its descriptor, covering every registered function,
	 * deprecated ones included.
	 */
	private HashMap   descriptors;
	
	public static String getLocalizedCategoryName(String category)
	{
		// Uses the same key scheme as ExprFunctionDescriptor.getLocalizedCategoryName, but works
		// from a bare category name with no descriptor needed.
		return NativeDataLayerLocalizeUtil.localize("ExpCategory" + NativeExprUtility.toUpperFirst(category));
	}
	
	public ExprFunctionFactory()
	{
		this.activeDescriptors = new ArrayList();
		this.descriptors = new HashMap();
		
		// Both collections must exist before loading, because addDescriptor writes into them.
		this.loadFunctionDescriptors();
	}

	private void loadFunctionDescriptors()
	{
		// Descriptors keep a reference to the list they are given. Each group therefore gets a new
		// list, and a list is shared only by functions with identical parameters.
		ArrayList<String> parameters;

		//logic 
		parameters = new ArrayList<String>();
		// false and true share an empty list with minimum 0, so each accepts exactly zero
		// arguments.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("logic", "false", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("logic", "true", parameters, parameters.size()));
		
		// A new list is required here: adding to the previous one would give false and true three
		// names and let them accept up to three arguments.
		parameters = new ArrayList<String>();
		parameters.add("logical_test");
		parameters.add("value_if_true");
		parameters.add("value_if_false"); 

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("logic", "if", parameters, parameters.size()));

		parameters = new ArrayList<String>();
		parameters.add("logical");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("logic", "not", parameters, parameters.size()));
		
		parameters = new ArrayList<String>();		
		parameters.add("logical1");
		parameters.add("logical2");
		
		// Minimum 2 with unlimited arguments, so and/or accept two or more: a count of 5 passes
		// isParameterCountValid and a count of 1 fails.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("logic", "and", parameters, parameters.size(), true));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("logic", "or", parameters, parameters.size(), true));
		
		// date
		parameters = new ArrayList<String>();
		parameters.add("year");
		parameters.add("month");
		parameters.add("day");
		parameters.add("hour");
		parameters.add("minute");
		parameters.add("second");
		
		// Minimum 0 with six named parameters, so date accepts anywhere from 0 to 6 arguments;
		// time below likewise accepts 0 to 4.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "date", parameters, 0));
		
		parameters = new ArrayList<String>();
		parameters.add("hour");
		parameters.add("minute");
		parameters.add("second");
		parameters.add("millisecond");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "time", parameters, 0));

		parameters = new ArrayList<String>();
		parameters.add("datetime");

		// These eleven functions all share this one-element list, and each requires exactly one
		// argument.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "hour", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "minute", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "second", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "millisecond", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "day", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "month", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "year", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "quarter", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "semester", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "weekday", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "weeknum", parameters, parameters.size()));

		// A null parameter list gives a maximum of 0, so now and today accept only zero arguments.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "now", null, 0));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "today", null, 0));

		parameters = new ArrayList<String>();
		parameters.add("date");
		parameters.add("number");

		// Both arguments are required: the minimum equals the list length of 2.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "fyear", parameters, 2));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "fquarter", parameters, 2));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "fsemester", parameters, 2));

		parameters = new ArrayList<String>();
		parameters.add("date");
		parameters.add("locale");
		
		// Minimum 1 of 2, so the locale argument may be left off.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "monthname", parameters, 1));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "monthshortname", parameters, 1));
		
		parameters = new ArrayList<String>();
		parameters.add("date");
		parameters.add("timezone");
		
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "applytimezone", parameters, 2));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "currenttimezone", null, 0));
		
		parameters = new ArrayList<String>();
		parameters.add("text");
		parameters.add("format");
		parameters.add("locale");
		
		// datevalue requires only the text; format and locale are optional, giving a valid range
		// of 1 to 3.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "datevalue", parameters, 1));
		
		parameters = new ArrayList<String>();
		parameters.add("date");
		parameters.add("format");
		parameters.add("locale");
		
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "formatdate", parameters, 2));
		
		parameters = new ArrayList<String>();
		parameters.add("millis");
		
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "datetimefromunixts", parameters, 1));
		
		parameters = new ArrayList<String>();
		parameters.add("date");
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "endofmonth", parameters, 1));
		
		parameters = new ArrayList<String>();
		parameters.add("date1");
		parameters.add("date2");
		parameters.add("lapse");
		
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("date", "datediff", parameters, 3));
		
		//information
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("information", "empty", null, 0));

		parameters = new ArrayList<String>();
		parameters.add("value");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("information", "isempty", parameters, parameters.size()));
		// The true flag marks these as deprecated: getFunctionDescriptor still finds them, but
		// getFunctionDescriptors omits them.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("information", "isdatetime", parameters, parameters.size()), true);
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("information", "isdate", parameters, parameters.size()), true);
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("information", "istime", parameters, parameters.size()), true);
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("information", "isnumber", parameters, parameters.size()), true);
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("information", "istext", parameters, parameters.size()), true);

		//string
		parameters = new ArrayList<String>();
		parameters.add("text");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("string", "trim", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("string", "upper", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("string", "lower", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("string", "len", parameters, parameters.size()));

		parameters = new ArrayList<String>();
		parameters.add("text");
		parameters.add("within_text");
		parameters.add("start_number");

		// Minimum 2 of 3, so start_number may be left off.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("string", "find", parameters, 2));

		parameters = new ArrayList<String>();
		parameters.add("text");
		parameters.add("start");
		parameters.add("length");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("string", "mid", parameters, parameters.size()));

		parameters = new ArrayList<String>();
		parameters.add("text");
		parameters.add("old_text");
		parameters.add("new_text");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("string", "replace", parameters, parameters.size()));
		
		parameters = new ArrayList<String>();
		// With an empty list the maximum is 0, so these two pass the count check only because
		// unlimited arguments are allowed; the minimum of 2 still applies, and there are no
		// parameter names to localize.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("string", "concatenate", parameters, 2, true));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("string", "sortinterval", parameters, 2, true));
		
		//math
		parameters = new ArrayList<String>();
		parameters.add("number");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("math", "abs", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("math", "exp", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("math", "log10", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("math", "sign", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("math", "sqrt", parameters, parameters.size()));
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("math", "trunc",  parameters, parameters.size()));

		parameters = new ArrayList<String>();
		parameters.add("number");
		parameters.add("log_base");
		
		// log accepts 1 or 2 arguments; log_base is the optional second one.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("math", "log", parameters, 1));

		parameters = new ArrayList<String>();
		parameters.add("number");
		parameters.add("divisor");
		
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("math", "mod", parameters, parameters.size()));
		
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("math", "rand", null, 0));

		parameters = new ArrayList<String>();
		parameters.add("bottom");
		parameters.add("top");
		
		// randbetween requires both bounds, while rand above accepts none.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("math", "randbetween", parameters, 2));
		
		//lookupandreferences
		//previous
		parameters = new ArrayList<String>();
		parameters.add("expression");
		parameters.add("first_value");
		
		// previous needs the expression and may take first_value as a second argument.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("lookupandreference", "previous", parameters, 1));
		
		//row
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("lookupandreference", "row", null, 0));

		parameters = new ArrayList<String>();
		parameters.add("text");
		// variable is hidden from the listing but still resolves by name, and isVariableFunction
		// still recognises it.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("lookupandreference", "variable", parameters, parameters.size()), true);

		//aggregations
		parameters = new ArrayList<String>();
		parameters.add("expression");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("aggregation", "average", parameters, 1));

		parameters = new ArrayList<String>();
		parameters.add("expression");
		parameters.add("if_condition");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("aggregation", "averageif", parameters, 2));
		
		// count takes no arguments; countif below takes its condition as its only argument.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("aggregation", "count", null, 0));

		parameters = new ArrayList<String>();
		parameters.add("if_condition");
        
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("aggregation", "countif", parameters, 1));

		parameters = new ArrayList<String>();
		parameters.add("expression");

		// countdistinct is hidden from the listing, yet isAggregationFunction still treats it as
		// an aggregation.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("aggregation", "countdistinct", parameters, 1), true);

		parameters = new ArrayList<String>();
		parameters.add("expression");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("aggregation", "max", parameters, 1));

		parameters = new ArrayList<String>();
		parameters.add("expression");
		parameters.add("if_condition");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("aggregation", "maxif", parameters, 2));

		parameters = new ArrayList<String>();
		parameters.add("expression");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("aggregation", "min", parameters, 1));

		parameters = new ArrayList<String>();
		parameters.add("expression");
		parameters.add("if_condition");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("aggregation", "minif", parameters, 2));

		parameters = new ArrayList<String>();
		parameters.add("expression");

		// Like var and the stdevif/varif pairs, stdev is registered as deprecated but remains
		// resolvable.
		this.addDescriptor(descriptors, new ExprFunctionDescriptor("aggregation", "stdev", parameters, 1), true);

		parameters = new ArrayList<String>();
		parameters.add("expression");
		parameters.add("if_condition");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("aggregation", "stdevif", parameters, 2), true);

		parameters = new ArrayList<String>();
		parameters.add("expression");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("aggregation", "sum", parameters, 1));

		parameters = new ArrayList<String>();
		parameters.add("expression");
		parameters.add("if_condition");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("aggregation", "sumif", parameters, 2));

		parameters = new ArrayList<String>();
		parameters.add("expression");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("aggregation", "var", parameters, 1), true);

		parameters = new ArrayList<String>();
		parameters.add("expression");
		parameters.add("if_condition");

		this.addDescriptor(descriptors, new ExprFunctionDescriptor("aggregation", "varif", parameters, 2), true);
	}

	/**
	 * Registers a descriptor under its lowercased name. A second descriptor with the same
	 * lowercase name would replace the map entry, while the active list would keep both.
	 */
	private void addDescriptor(HashMap descriptors, ExprFunctionDescriptor descriptor, boolean deprecated)
	{
		descriptors.put(StringHelper.toLowerCaseInvariant(descriptor.getName()), descriptor);
		
		// Deprecated descriptors skip the active list, which is the only list
		// getFunctionDescriptors draws from.
		if (!deprecated)
		{
			this.activeDescriptors.add(descriptor);
		}
	}
	
	/**
	 * Shorthand that registers a function as active.
	 */
	private void addDescriptor(HashMap descriptors, ExprFunctionDescriptor descriptor)
	{
		this.addDescriptor(descriptors, descriptor, false);
	}

	/**
	 * Case-insensitive lookup: "SumIf" and "sumif" find the same descriptor. Deprecated names are
	 * still found, and unknown names return null.
	 */
	public ExprFunctionDescriptor getFunctionDescriptor(String functionName)
	{
		functionName = StringHelper.toLowerCaseInvariant(functionName);

		return descriptors.containsKey(functionName) ? (ExprFunctionDescriptor)descriptors.get(functionName) : null;
	}
	
	public ArrayList getFunctionDescriptors()
	{
		// Built by ArrayUtility.copyCPList from the active list, so deprecated functions are
		// absent and registration order is kept.
		return ArrayUtility.copyCPList(this.activeDescriptors);
	}

	public static ExprFunctionNode createFunction(String categoryName, String functionName)
	{
		// Node creation is delegated entirely to NativeExprUtility; the descriptor map is not
		// consulted here.
		return NativeExprUtility.createFunction(categoryName, functionName);
	}

	/**
	 * Matches the fifteen names registered under the aggregation category after lowercasing, so
	 * "SUM" counts. This includes the deprecated countdistinct, stdev, stdevif, var and varif.
	 */
	public static boolean isAggregationFunction(String functionName)
	{
		functionName = StringHelper.toLowerCaseInvariant(functionName);

		return 
				functionName.equals("sum") ||
				functionName.equals("sumif") || 
				functionName.equals("count") || 
				functionName.equals("countif") || 
				functionName.equals("average") || 
				functionName.equals("averageif") ||
				functionName.equals("max") || 
				functionName.equals("maxif") ||
				functionName.equals("min") || 
				functionName.equals("minif") ||
				functionName.equals("stdev") ||
				functionName.equals("stdevif") ||
				functionName.equals("var") ||
				functionName.equals("varif")|| 
				functionName.equals("countdistinct");
	}

	private static boolean isPreviousFunction(String functionName) 
	{
		functionName = StringHelper.toLowerCaseInvariant(functionName);
		return functionName.equals("previous");
	}
	
	public static boolean isVariableFunction(String functionName)
	{
		functionName = StringHelper.toLowerCaseInvariant(functionName);
		return functionName.equals("variable");
	}

	/**
	 * True when the name is any aggregation, previous or variable. Each helper lowercases the name
	 * itself, so the input may be in any case.
	 */
	public static boolean isDynamicEvaluationFunction(String functionName)
	{
		return 
			ExprFunctionFactory.isAggregationFunction(functionName) || 
			ExprFunctionFactory.isPreviousFunction(functionName)|| 
			ExprFunctionFactory.isVariableFunction(functionName);
	}
}

/*
 * Holds a generated SQL expression together with a map of its parameters.
 */
package com.lorvotor.reveal.core.sql;

import java.util.HashMap;

public class SqlQueryNodeResult {
	public String expression;
	public HashMap parameters;
	
	public SqlQueryNodeResult(String expression, HashMap parameters)
	{
	}
}

/*
 * Holds the raw map produced for a widget resource request; the constructor stores it through
 * setResult.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

/**
 * Represents the result of a WidgetResourceRequest
 */

public class WidgetResourceResult
{
	private HashMap _result;

	public WidgetResourceResult(HashMap result)
	{
		this.setResult(result);
	}

	public HashMap setResult(HashMap value)
	{

		return this._result = value;

	}

	public HashMap getResult()
	{
		return this._result;
	}
}

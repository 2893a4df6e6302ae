/*
 * Holds a defined name and its expression text, and turns that expression into an adjacent cell
 * range on request.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

public class XlsxDefinedName 
{
	private String _name;
	
	public String setName(String value)
	{
		this._name = value;
		return value;
	}
	
	public String getName()
	{
		return this._name;
	}
	
	private String _expresion;
	
	public String setExpresion(String value)
	{
		this._expresion = value;
		return value;
	}
	
	public String getExpresion()
	{
		return this._expresion;
	}

	/**
	 * The stored expression is parsed again on every call, so a later setExpresion shows in the
	 * next result.
	 */
	public XlsxAdjacentCellRange cellRange()
	{
		return XlsxUtility.parseNamedRangeExpression(this.getExpresion());
	}
}

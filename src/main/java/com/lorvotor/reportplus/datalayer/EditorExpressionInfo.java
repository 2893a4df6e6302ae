package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;

import java.util.HashMap;

/**
* Information about the editor expression.
*/
public  class EditorExpressionInfo
{
	/**
	* Get or set the type of the result of the expression.
	*/
	private DashboardDataType _resultType = DashboardDataType.__DEFAULT;
	public DashboardDataType setResultType(DashboardDataType value)
	{
		_resultType = value;
		return value;
	}
	public DashboardDataType getResultType()
	{
		return _resultType;
	}
	
	/**
	* Get or set the internal expression.
	*/
	private String _internalExpression;
	public String setInternalExpression(String value)
	{
		_internalExpression = value;
		return value;
	}
	public String getInternalExpression()
	{
		return _internalExpression;
	}
    
	/**
	 * Writes the result type under "Type" and the expression under "InternalExpression". A null
	 * expression is stored as a null value rather than left out.
	 */
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		
		json.put("Type", DashboardEnumSerialization.writeDataType(getResultType()));
		json.put("InternalExpression", getInternalExpression());

		return json;
	}
}

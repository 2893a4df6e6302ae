package com.lorvotor.reportplus.datalayer;

/**
 * All setters are private, so the values are fixed once the constructor has run.
 */
public  class FieldAggregationInfo
{
	/**
	* Gets the field name.
	*/
	private String _fieldName;
	private String setFieldName(String value)
	{
		_fieldName = value;
		return value;
	}
	public String getFieldName()
	{
		return _fieldName;
	}
	
	/**
	* Gets a value indicating whether field can be aggregated.
	*/
	private boolean _aggregatable;
	private boolean setAggregatable(boolean value)
	{
		_aggregatable = value;
		return value;
	}

	public boolean getAggregatable()
	{
		return _aggregatable;
	}
	
	/**
	* Gets the expression that replaces the field, or null if there is none.
	*/
	private String _replacementExpression;
	private String setReplacementExpression(String value)
	{
		_replacementExpression = value;
		return value;
	}
	public String getReplacementExpression()
	{
		return _replacementExpression;
	}
	
	/**
	 * True whenever an expression is present, even an empty one. Only null means no replacement.
	 */
	public boolean getMustReplace()
	{
		return getReplacementExpression() != null;
	}
	
	public FieldAggregationInfo(String fieldName, boolean aggregatable, String replacementExpression)
	{
		 setFieldName(fieldName);

            setAggregatable(aggregatable);

            setReplacementExpression(replacementExpression);
	}
	
}

/*
 * Parses a parameter descriptor of the form name|type|format into a name, a PropertyDescriptorType
 * and an optional date format, kept in mutable properties. Text without a pipe is taken whole as a
 * string-typed name. The exception is the two date-filter parameter names, which become date-time
 * values with an RFC 3339 format.
 */
package com.lorvotor.reportplus.datalayer.providers.webresource;

import com.lorvotor.controls.DateUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class WebResourceParameterInfo
{
	private String _name;
	
	private WebResourceParameterInfo(String parameterName, PropertyDescriptorType parameterType, String format)
	{
		setName(parameterName);
		setDataType(parameterType);
		setDateFormat(format);
	}
	
	/**
	 * Example: " start | date | yyyy-MM-dd " gives name "start", type DATE and format
	 * "yyyy-MM-dd", while "a|int" gives INT with no format. With four or more parts the type is
	 * still read, but the format stays null. If the split yields fewer than two parts, the whole
	 * text, untrimmed, remains the name.
	 */
	public static WebResourceParameterInfo parseParameterInfo(String parameterInfo)
	{
		String parameterName = parameterInfo;
		PropertyDescriptorType parameterType = PropertyDescriptorType.STRING1;
		String format = null;
		if (NativeStringUtility.contains(parameterInfo, "|"))
		{
			String[] components = NativeStringUtility.split(parameterInfo, "|");
			if (components.length >= 2)
			{
				parameterName = NativeStringUtility.trim(components[0]);
				// Type names are matched after trimming and lowercasing, so " DateTime " matches
				// "datetime".
				String type = StringHelper.toLowerCaseInvariant(NativeStringUtility.trim(components[1]));
				parameterType = readPropertyDescriptorType(type);
			}
			format = components.length == 3 ? NativeStringUtility.trim(components[2]) : null;
		}
		else if (parameterName.equals(EngineConstants.paramDateFilterFrom) || parameterName.equals(EngineConstants.paramDateFilterTo))
		{
			parameterType = PropertyDescriptorType.DATE_TIME;
			format = DateUtility.getRFC3339FormatString();
		}
			
		return new WebResourceParameterInfo(parameterName, parameterType, format);
	}
	
	/**
	 * Null or unknown type names fall back to STRING1 rather than failing.
	 */
	private static PropertyDescriptorType readPropertyDescriptorType(String value)
	{
		if(value == null)
			return PropertyDescriptorType.STRING1;		
		if(value.equals("string"))
			return PropertyDescriptorType.STRING1;
		else if(value.equals("bool"))
			return PropertyDescriptorType.BOOL;
		else if(value.equals("int"))
			return PropertyDescriptorType.INT;
		else if(value.equals("double"))
			return PropertyDescriptorType.DOUBLE1;
		else if(value.equals("date"))
			return PropertyDescriptorType.DATE;
		else if(value.equals("datetime"))
			return PropertyDescriptorType.DATE_TIME;
		else if(value.equals("time"))
			return PropertyDescriptorType.TIME;
		else if(value.equals("object"))
			return PropertyDescriptorType.OBJECT1;
		else
			return PropertyDescriptorType.STRING1;
	}	
	
	public String setName(String value) 
	{
		_name = value;
		return _name;
	}
	
	public String getName() 
	{
		return _name;
	}
	
	/**
	 * __DEFAULT is only the field's initial value; the constructor always sets the type.
	 */
	private PropertyDescriptorType _dataType = PropertyDescriptorType.__DEFAULT;
	
	public PropertyDescriptorType setDataType(PropertyDescriptorType value) 
	{
		_dataType = value;
		return _dataType;
	}
	
	public PropertyDescriptorType getDataType() 
	{
		return _dataType;
	}
	
	/**
	 * Null unless a third component was given or the name is one of the date-filter parameters.
	 */
	private String _dateFormat;
	
	public String setDateFormat(String value) 
	{
		_dateFormat = value;
		return _dateFormat;
	}
	
	public String getDateFormat() 
	{
		return _dateFormat;
	}
}

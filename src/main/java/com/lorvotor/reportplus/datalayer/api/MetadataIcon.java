/*
 * Holds an icon's content type, an untyped data payload, and background and foreground color
 * strings. Each setter stores its value and returns it, so an assignment can be used as an
 * expression.
 */
package com.lorvotor.reportplus.datalayer.api;

public class MetadataIcon
{
private String _contentType;
private Object _data;
private String _backgroundColor;
private String _foregroundColor;

public String setContentType(String value)
{
	_contentType = value;
	return value;
}

public String getContentType()
{
    return _contentType;
}
public Object setData(Object value)
{
	_data = value;
	return value;
}

public Object getData()
{
    return _data;
}
public String setBackgroundColor(String value)
{
	_backgroundColor = value;
	return value;
}

public String getBackgroundColor()
{
    return _backgroundColor;
}
public String setForegroundColor(String value)
{
	_foregroundColor = value;
	return value;
}

public String getForegroundColor()
{
    return _foregroundColor;
}
}

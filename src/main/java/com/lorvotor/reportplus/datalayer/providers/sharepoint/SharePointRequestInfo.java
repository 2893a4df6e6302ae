/*
 * Mutable holder for one SharePoint request: a relative path, a full URL, the HTTP method, an
 * optional JSON body and a map of parameters.
 */
package com.lorvotor.reportplus.datalayer.providers.sharepoint;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.SessionHTTPMethod;

import java.util.HashMap;

public class SharePointRequestInfo
{

	/**
	 * Created empty in the constructor with no public setter, so callers add parameters by
	 * mutating the map returned by getParameters.
	 */
	private HashMap _parameters;

	private HashMap setParameters(HashMap value)
	{
		_parameters = value;
		return value;
	}

	public HashMap getParameters()
	{
		return _parameters;
	}

	// constructor
	public SharePointRequestInfo()
	{
		this.setParameters(new HashMap());
	}

	private String _path;

	public String setPath(String value)
	{
		_path = value;
		return value;
	}

	public String getPath()
	{
		return _path;
	}

	private CPJSONObject _postContent;

	public CPJSONObject setPostContent(CPJSONObject value)
	{
		_postContent = value;
		return value;
	}

	public CPJSONObject getPostContent()
	{
		return _postContent;
	}

	/**
	 * Stays at the __DEFAULT method until a caller sets one; each setter here returns the value it
	 * stores.
	 */
	private SessionHTTPMethod _httpMethod = SessionHTTPMethod.__DEFAULT;

	public SessionHTTPMethod setHttpMethod(SessionHTTPMethod value)
	{
		_httpMethod = value;
		return value;
	}

	public SessionHTTPMethod getHttpMethod()
	{
		return _httpMethod;
	}

	private String _url;

	public String setUrl(String value)
	{
		_url = value;
		return value;
	}

	public String getUrl()
	{
		return _url;
	}

}

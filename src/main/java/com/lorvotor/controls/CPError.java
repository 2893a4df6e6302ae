/*
 * Holds an error's message, an optional detail and the exception behind it. The exception-only
 * constructor takes the exception's message, or its toString when getMessage is null, and leaves
 * the detail null.
 */
package com.lorvotor.controls;

/**
 * Error reported by the native parsers: a message, an optional detail and the exception behind it.
 */
public class CPError
{
	private String _errorMessage;
	private String _errorDetail;
	private Exception _nativeError;

	public CPError(String errorMessage, String errorDetail, Exception nativeError)
	{
		_errorMessage = errorMessage;
		_errorDetail = errorDetail;
		_nativeError = nativeError;
	}

	public CPError(String errorMessage, Exception nativeError)
	{
		this(errorMessage, null, nativeError);
	}

	public CPError(Exception nativeError)
	{
		this(nativeError.getMessage() != null ? nativeError.getMessage() : nativeError.toString(), null, nativeError);
	}

	public String getErrorMessage()
	{
		return _errorMessage;
	}

	public String getErrorDetail()
	{
		return _errorDetail;
	}

	public Exception getNativeError()
	{
		return _nativeError;
	}
}

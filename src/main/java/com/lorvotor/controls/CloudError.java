package com.lorvotor.controls;

/**
 * Error of a request: errorCode is the HTTP status (0 when no response came back), errorMessage
 * the response body or the failure text.
 */
public class CloudError {
	/**
	 * Code of the error given when a download passes its maximum size.
	 */
	public static final int errorMaxDownloadSize = -1001;

	private int _errorCode;
	private String _errorMessage;
	private Exception _nativeError;
	private CloudErrorType _errorType;

	public CloudError(String errorMessage, Exception nativeError) {
		this(0, errorMessage, nativeError);
	}

	public CloudError(int errorCode, String errorMessage, Exception nativeError) {
		_errorCode = errorCode;
		_errorMessage = errorMessage;
		_nativeError = nativeError;
	}

	public int setErrorCode(int value) {
		_errorCode = value;
		return value;
	}

	public int getErrorCode() {
		return _errorCode;
	}

	public String setErrorMessage(String value) {
		_errorMessage = value;
		return value;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	public Exception getNativeError() {
		return _nativeError;
	}

	public CloudErrorType setErrorType(CloudErrorType value) {
		_errorType = value;
		return value;
	}

	public CloudErrorType getErrorType() {
		return _errorType;
	}

	@Override
	public String toString() {
		return "CloudError " + _errorCode + ": " + (_errorMessage != null ? _errorMessage : String.valueOf(_nativeError));
	}
}

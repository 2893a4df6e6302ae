/*
 * Holds one log message plus optional extra data for RequestExecutionInformation. toString
 * prefixes the message with "REI: " and adds the data on a new line only when it is non-null.
 */
package com.lorvotor.reportplus.datalayer;

public class RequestExecutionInformationLogEntry {
	private String _message;

	public String setMessage(String value) {
		this._message = value;
		return value;
	}

	public String getMessage() {
		return this._message;
	}

	private String _data;

	public String setData(String value) {
		this._data = value;
		return value;
	}

	public String getData() {
		return this._data;
	}

	public String toString() {
		String msg = "REI: " + getMessage();
		if (getData() != null)
			msg = msg + "\n" + getData();
		return msg;
	}
}

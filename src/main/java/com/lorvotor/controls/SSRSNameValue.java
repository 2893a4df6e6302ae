package com.lorvotor.controls;

/**
 * A valid value of a report parameter: its label (name) and value.
 */
public class SSRSNameValue {
	private String _name;
	private String _value;

	public SSRSNameValue(String name, String value) {
		_name = name;
		_value = value;
	}

	public String getName() {
		return _name;
	}

	public String getValue() {
		return _value;
	}
}

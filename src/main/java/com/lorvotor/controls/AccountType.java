package com.lorvotor.controls;

/**
 * Account type numbers as the client sends them (0 is the generic account).
 */
public enum AccountType {
	OAUTH(1), AWS(2);

	private final int _value;

	AccountType(int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}
}

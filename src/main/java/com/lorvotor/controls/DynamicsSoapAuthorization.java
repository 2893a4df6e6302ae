package com.lorvotor.controls;

/**
 * The security token an online organization service accepts, as the Microsoft online sign-in
 * service issued it: the two cipher values of its encrypted data and the key identifier.
 */
public class DynamicsSoapAuthorization {
	private String _securityToken0;
	private String _securityToken1;
	private String _keyIdentifier;

	public DynamicsSoapAuthorization(String securityToken0, String securityToken1, String keyIdentifier) {
		_securityToken0 = securityToken0;
		_securityToken1 = securityToken1;
		_keyIdentifier = keyIdentifier;
	}

	/**
	 * The cipher value of the encrypted key.
	 */
	public String getSecurityToken0() {
		return _securityToken0;
	}

	/**
	 * The cipher value of the encrypted assertion.
	 */
	public String getSecurityToken1() {
		return _securityToken1;
	}

	public String getKeyIdentifier() {
		return _keyIdentifier;
	}
}

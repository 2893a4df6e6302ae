package com.lorvotor.controls;

public class CloudProviderTypeUtility {
	/**
	 * The name the type is saved under (as TokenState saves its provider).
	 */
	public static String convertTypeToString(CloudProviderType type) {
		return type != null ? type.name() : null;
	}
}

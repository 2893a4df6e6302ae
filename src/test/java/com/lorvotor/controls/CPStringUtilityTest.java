package com.lorvotor.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class CPStringUtilityTest {
	@Test
	public void splitsUrlsIntoAuthorityPathAndQuery() {
		assertEquals("bucket", CPStringUtility.getURLAuthority("s3://bucket/dir/file name.csv"));
		assertEquals("/dir/file name.csv", CPStringUtility.getPathFromURI("s3://bucket/dir/file name.csv"));
		assertEquals("", CPStringUtility.getPathFromURI("asazure://westus.asazure.windows.net"));
		HashMap encoded = CPStringUtility.getQueryParametersDictionary("https://h/p?a=x%20y&b#f", false);
		assertEquals("x%20y", encoded.get("a"));
		assertEquals("", encoded.get("b"));
		assertEquals("x y", CPStringUtility.getQueryParametersDictionary("https://h/p?a=x%20y").get("a"));
	}
}

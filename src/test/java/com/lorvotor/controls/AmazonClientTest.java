package com.lorvotor.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * Signature Version 4 as AWS publishes it in its signing test suite (get-vanilla,
 * get-vanilla-query-order-key-case), which the S3, STS and Athena requests rest on.
 */
class AmazonClientTest
{
	private static final long AUG_30_2015_12_36 = 1440938160000L;

	@Test
	void signsAsTheAwsTestSuite()
	{
		AmazonClient client = new AmazonClient("AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY", null, "us-east-1");

		HashMap vanilla = client.sign("service", "GET", "https://example.amazonaws.com/", new HashMap(), "", AUG_30_2015_12_36);
		HashMap query = client.sign("service", "GET", "https://example.amazonaws.com/?Param2=value2&Param1=value1", new HashMap(), "", AUG_30_2015_12_36);

		assertEquals("20150830T123600Z", vanilla.get("X-Amz-Date"));
		assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, SignedHeaders=host;x-amz-date, "
			+ "Signature=5fa00fa31553b73ebf1942676e86291e8372ff2a2260956d9b8aae1d763fbf31", vanilla.get("Authorization"));
		assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, SignedHeaders=host;x-amz-date, "
			+ "Signature=b97d918cfa904a5beff61c982a1b6f458b799221646efd99d3219ec94cdf2500", query.get("Authorization"));
	}
}

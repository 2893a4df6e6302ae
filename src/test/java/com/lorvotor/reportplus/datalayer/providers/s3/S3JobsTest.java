/*
 * Runs the S3 provider's jobs against an in-process HTTP server that plays S3 and STS. handle
 * records each request line and its Authorization header, then answers by matching the method, raw
 * path and query. It serves a two-bucket list, a listing of the sales bucket split over two pages,
 * one CSV object and a caller identity; anything else gets 404. Each test runs a job from a JSON
 * template with its placeholders replaced, then asserts on the result and on the recorded
 * requests.
 */
package com.lorvotor.reportplus.datalayer.providers.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotor.example.Jobs;
import com.lorvotor.reportplus.datalayer.providers.LocalServerJobs;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * S3 jobs through ExampleHost against a small S3 on localhost, which the AWS endpoint setting
 * (aws.endpointUrl) points the client at: ListBuckets, ListObjectsV2, GetObject and STS
 * GetCallerIdentity as the service's API reference has them.
 */
class S3JobsTest extends LocalServerJobs
{
	private static final String S3_NS = "xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"";

	private final List<String> requests = new ArrayList<String>();
	private final List<String> authorizations = new ArrayList<String>();

	@BeforeEach
	void start() throws IOException
	{
		// The AWS SDK reads this property as its endpoint, so every client call in the test lands
		// on port().
		System.setProperty("aws.endpointUrl", "http://localhost:" + port());
	}

	@AfterEach
	void stop()
	{
		// Cleared so that later tests in the same JVM do not reach this server.
		System.clearProperty("aws.endpointUrl");
	}

	protected void handle(HttpExchange exchange) throws IOException
	{
		// The raw path and query keep the percent-encoding the client sent, which the assertions
		// compare, as in sales%202024.csv.
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
			+ (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(request);
		authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
		String answer;
		// A listing request without a continuation token gets the first page: it is truncated,
		// holds the folder archive/ and carries a token containing /, + and =. The follow-up
		// request gets the CSV key. The first-page branch must test for the token, because both
		// pages share the GET /sales/? prefix.
		if (request.equals("GET /"))
			answer = "<ListAllMyBucketsResult " + S3_NS + "><Owner><ID>o</ID></Owner><Buckets>"
				+ "<Bucket><Name>sales</Name><CreationDate>2024-01-01T00:00:00.000Z</CreationDate></Bucket>"
				+ "<Bucket><Name>logs</Name><CreationDate>2024-01-01T00:00:00.000Z</CreationDate></Bucket></Buckets></ListAllMyBucketsResult>";
		else if (request.startsWith("GET /sales/?") && !request.contains("continuation-token"))
			answer = "<ListBucketResult " + S3_NS + "><Name>sales</Name><Prefix></Prefix><KeyCount>1</KeyCount><Delimiter>/</Delimiter><IsTruncated>true</IsTruncated>"
				+ "<NextContinuationToken>1/ab+c=</NextContinuationToken><CommonPrefixes><Prefix>archive/</Prefix></CommonPrefixes></ListBucketResult>";
		else if (request.startsWith("GET /sales/?"))
			answer = "<ListBucketResult " + S3_NS + "><Name>sales</Name><Prefix></Prefix><KeyCount>1</KeyCount><Delimiter>/</Delimiter><IsTruncated>false</IsTruncated>"
				+ "<Contents><Key>sales 2024.csv</Key><LastModified>2024-05-01T10:00:00.000Z</LastModified><Size>40</Size></Contents></ListBucketResult>";
		else if (request.equals("GET /sales/sales%202024.csv"))
			answer = "Product,Amount\nBread,2.5\nMilk,3.5\nBread,1\n";
		else if (request.equals("POST /") && body.contains("Action=GetCallerIdentity"))
			answer = "<GetCallerIdentityResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><GetCallerIdentityResult>"
				+ "<Arn>arn:aws:iam::123456789012:user/ann</Arn><UserId>AIDAEXAMPLE</UserId><Account>123456789012</Account></GetCallerIdentityResult></GetCallerIdentityResponse>";
		else
			answer = null;
		// An unmatched request gets 404 with no body.
		Jobs.answer(exchange, answer == null ? 404 : 200, answer);
	}

	private Object run(String call, String template, int expectedExitCode, String... replacements) throws Exception
	{
		String request = Jobs.resource(getClass(), template);
		// Replacements are pairs applied in order, each replacing every occurrence. A placeholder
		// that is part of another, like PARENT in PARENT_TYPE, must therefore come after the
		// longer one.
		for (int i = 0; i < replacements.length; i += 2)
			request = request.replace(replacements[i], replacements[i + 1]);
		return Jobs.run(dir, call, request, expectedExitCode);
	}

	private static List<String> items(Object result)
	{
		List<String> seen = new ArrayList<String>();
		for (Object o : (ArrayList) result)
		{
			// a file is listed as the CSV data item over its S3 resource item
			HashMap item = (HashMap) o;
			// Id and Properties come from the resource item and the type from the outer item, so a
			// file reads as its key under the FILE type.
			HashMap resource = item.containsKey("DataSourceItem") ? (HashMap) ((HashMap) item.get("DataSourceItem")).get("ResourceItem") : item;
			seen.add(resource.get("Id") + " " + item.get("ItemType") + " " + resource.get("Properties"));
		}
		return seen;
	}

	@Test
	void childrenAreTheBucketsThenTheFoldersAndObjectsOfEveryPageOfABucket() throws Exception
	{
		Object buckets = run("children", "children.json", 0, "PARENT_PROPERTIES", "{}", "PARENT_TYPE", "METADATA-ITEM-TYPE-DATASOURCE", "PARENT", "s3");
		Object objects = run("children", "children.json", 0, "PARENT_PROPERTIES", "{ \"bucketName\": \"sales\" }", "PARENT_TYPE", "METADATA-ITEM-TYPE-FOLDER", "PARENT", "sales");

		assertEquals(Arrays.asList("sales METADATA-ITEM-TYPE-FOLDER {bucketName=sales}", "logs METADATA-ITEM-TYPE-FOLDER {bucketName=logs}"), items(buckets));
		// Page one gives the folder and page two gives the file, in that order; each id is
		// prefixed with the bucket name.
		assertEquals(Arrays.asList("sales/archive/ METADATA-ITEM-TYPE-FOLDER {bucketName=sales, key=archive/}", "sales/sales 2024.csv METADATA-ITEM-TYPE-FILE {bucketName=sales, key=sales 2024.csv}"), items(objects));
		// The token 1/ab+c= goes back encoded as 1%2Fab%2Bc%3D.
		assertEquals(Arrays.asList("GET /", "GET /sales/?list-type=2&delimiter=%2F&prefix=", "GET /sales/?list-type=2&continuation-token=1%2Fab%2Bc%3D&delimiter=%2F&prefix="), requests);
		assertTrue(authorizations.get(0).startsWith("AWS4-HMAC-SHA256 Credential=AKID/"), authorizations.get(0));
		// The signature scope carries the region eu-west-1 and the service s3.
		assertTrue(authorizations.get(0).contains("/eu-west-1/s3/aws4_request, SignedHeaders=host;x-amz-content-sha256;x-amz-date, Signature="), authorizations.get(0));
	}

	@Test
	void widgetDataReadsTheCsvObject() throws Exception
	{
		HashMap result = (HashMap) run("widget-data", "widget-data.json", 0);

		assertEquals(Arrays.asList("GET /sales/sales%202024.csv"), requests);
		ArrayList columns = Jobs.columns(result);
		assertEquals(Arrays.asList("Bread", "Milk", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		// Bread sums to 2.5 + 1 = 3.5, Milk is 3.5, and the total is 7.0.
		assertEquals(Arrays.asList(3.5, 3.5, 7.0), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	void verifyConnectionListsTheBucketsAndComparesTheAccountOfTheCredentials() throws Exception
	{
		run("verify-connection", "verify-connection.json", 0, "ACCOUNT", "123456789012");
		HashMap error = (HashMap) run("verify-connection", "verify-connection.json", 1, "ACCOUNT", "999999999999");

		assertEquals("The AWS account for the selected credentials -123456789012- do not match the expected one -999999999999-", error.get("errorMessage"));
		// Each check lists the buckets and then asks STS for the account, so two runs make four
		// requests.
		assertEquals(Arrays.asList("GET /", "POST /", "GET /", "POST /"), requests);
	}

	@Test
	void aDataSourceWithoutRegionIsRefusedBeforeAnyRequest() throws Exception
	{
		HashMap error = (HashMap) run("widget-data", "widget-data.json", 1, "{ \"region\": \"eu-west-1\" }", "{}");

		assertEquals("Invalid 'Region'. A value is required.", error.get("errorMessage"));
		// No request reached the server, so the region is checked before any call is made.
		assertEquals(0, requests.size());
	}
}

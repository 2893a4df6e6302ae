/*
 * Drives the example host's children, schema, widget-data, quick-filter and verify-connection jobs
 * through Jobs, each with a request parsed from one JSON resource whose PASSWORD text each test
 * fills in, and checks the JSON each job returns. The children test walks the metadata tree in
 * order: the item picked from one call's result becomes the same request map's
 * dataSourceMetaDataItem for the next call. Tests that expect a failure pass exit code 1 and read
 * errorDetail or errorMessage from the returned map.
 */
package com.lorvotor.example;

import static com.lorvotor.example.Jobs.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotor.controls.NativeJSONUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * Dynamics online jobs through the example host: sign-in with user name and password at the
 * online sign-in service, then the organization service, both stand-ins of stubs/ over
 * stubs/data/dynamics/ (two rows a page).
 */
class DynamicsOnlineJobsTest extends StandInJobs
{
	/**
	 * The template is read and parsed again on every call, so each test gets its own map to
	 * change; any password other than the one the sign-in accepts, such as "wrong", yields the
	 * sign-in fault.
	 */
	private HashMap request(String password) throws Exception
	{
		return NativeJSONUtility.deserialize(Jobs.resource(getClass(), "dynamics-online.json").replace("PASSWORD", password));
	}

	/**
	 * Writes the request into the inherited dir and hands exitCode on to Jobs.run; tests pass 0
	 * where the job should succeed and 1 where it should fail.
	 */
	private Object run(String call, HashMap request, int exitCode) throws Exception
	{
		return Jobs.run(call, Jobs.write(dir, request), exitCode);
	}

	@Test
	void childrenAreTheOrganizationOfTheUrlItsPresetsAndAllItsEntities() throws Exception
	{
		HashMap request = request("pw");
		ArrayList organizations = (ArrayList) run("children", request, 0);
		// The single organization is expanded next; the last preset, ALL_ENTITIES by the assertion
		// below, is then expanded to reach the entities.
		request.put("dataSourceMetaDataItem", organizations.get(0));
		ArrayList presets = (ArrayList) run("children", request, 0);
		request.put("dataSourceMetaDataItem", presets.get(presets.size() - 1));
		ArrayList entities = (ArrayList) run("children", request, 0);

		assertEquals(Arrays.asList("contoso"), values(organizations, "Id"));
		assertEquals(Arrays.asList("incident", "lead", "opportunity", "opportunityproduct", "task", "ALL_ENTITIES"), values(presets, "Id"));
		assertEquals(Arrays.asList("Account", "Contact"), values(entities, "DisplayName"));
		// The first entity's item carries both the entity's and the organization's name in its
		// Properties.
		assertEquals("{Entity=account, Organization=contoso}", ((HashMap) ((HashMap) entities.get(0)).get("DataSourceItem")).get("Properties").toString());
	}

	@Test
	void schemaIsTheEntitysAttributesWithTheirTypes() throws Exception
	{
		Object fields = run("schema", request("pw"), 0);

		assertEquals(Arrays.asList("accountid", "name", "address1_city", "revenue", "numberofemployees", "ownerid@name"), values(fields, "FieldName"));
		assertEquals(Arrays.asList("String", "String", "String", "Number", "Number", "String"), values(fields, "FieldType"));
	}

	@Test
	void widgetDataReadsEveryPageOfTheFilteredRows() throws Exception
	{
		ArrayList columns = Jobs.columns(run("widget-data", request("pw"), 0));

		// revenue above 2 leaves four accounts, two a page: Seattle's 20 and 7 come with the second page
		assertEquals(Arrays.asList("Redmond", "Seattle", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		// The grand total is the sum of the two cities, 4.0 + 37.5 = 41.5.
		assertEquals(Arrays.asList(4.0, 37.5, 41.5), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	void quickFilterListsTheDistinctCities() throws Exception
	{
		HashMap result = (HashMap) run("quick-filter", request("pw"), 0);

		assertEquals(Arrays.asList("Seattle", "Redmond", "Boston"), values(result.get("Values"), "Value"));
	}

	@Test
	void verifyConnectionSignsInAndAWrongPasswordGivesTheSignInFault() throws Exception
	{
		run("verify-connection", request("pw"), 0);

		// The detail keeps the fault's Text element with its markup, while the schema job below
		// reports only the element's text as errorMessage.
		HashMap error = (HashMap) run("verify-connection", request("wrong"), 1);
		assertTrue(((String) error.get("errorDetail")).contains("<s:Text xml:lang=\"en-US\">Authentication Failure</s:Text>"), error.toString());
		assertEquals("Authentication Failure", ((HashMap) run("schema", request("wrong"), 1)).get("errorMessage"));
	}
}

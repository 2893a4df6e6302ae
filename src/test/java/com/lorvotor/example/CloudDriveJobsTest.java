package com.lorvotor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvotor.controls.NativeJSONUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The cloud drives (Box, Dropbox, Google Drive, OneDrive) and Google Sheets in Drive through the
 * example host against the stand-ins of stubs/, which serve the folders under stubs/data/ two
 * items a page: browsing, the data of a CSV and of an xlsx file, verify-connection, a missing file.
 */
class CloudDriveJobsTest extends StandInJobs
{
	static final String[] DRIVES = { "BOXPROVIDER", "DROPBOXPROVIDER", "GOOGLEDRIVEPROVIDER", "ONEDRIVEPROVIDER" };

	static String source(String provider)
	{
		return "{ \"_type\": \"DataSourceType\", \"Id\": \"ds\", \"Provider\": \"" + provider + "\", \"Properties\": {}, \"Settings\": {} }";
	}

	/** The call on the request with the drive's token in the host's credentials. */
	Object call(String call, String request, int exitCode) throws Exception
	{
		return Jobs.run(dir, call, request.substring(0, request.lastIndexOf('}'))
				+ ", \"credentials\": { \"ds\": { \"type\": \"token\", \"Token\": { \"_type\": \"TokenState\", \"token\": { \"access_token\": \"a\" } } } } }", exitCode);
	}

	/** The children of the item (the drive's root when null). */
	ArrayList children(String provider, HashMap item) throws Exception
	{
		String parent = item != null ? NativeJSONUtility.serialize(item)
				: "{ \"Id\": \"ds\", \"ItemType\": \"METADATA-ITEM-TYPE-DATASOURCE\", \"IsContainer\": true, \"DataSource\": " + source(provider) + " }";
		return (ArrayList) call("children", "{ \"dataSource\": " + source(provider) + ", \"dataSourceMetaDataItem\": " + parent + " }", 0);
	}

	static HashMap named(ArrayList items, String name)
	{
		for (Object item : items)
			if (name.equals(((HashMap) item).get("DisplayName")))
				return (HashMap) item;
		throw new AssertionError(name + " not in " + Jobs.values(items, "DisplayName"));
	}

	/** The item at the path of names from the drive's root. */
	HashMap item(String provider, String... names) throws Exception
	{
		HashMap item = null;
		for (String name : names)
			item = named(children(provider, item), name);
		return item;
	}

	/** The sums of Amount by Region of the item's data. */
	Object widgetData(String provider, HashMap item, int exitCode) throws Exception
	{
		return call("widget-data", "{ \"dataSources\": [ " + source(provider) + ", " + NativeJSONUtility.serialize(item.get("DataSource")) + " ],"
				+ " \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\", \"Title\": \"W\", \"DataSpec\": { \"_type\": \"TabularDataSpecType\","
				+ " \"DataSourceItem\": " + NativeJSONUtility.serialize(item.get("DataSourceItem")) + ", \"Fields\": [ { \"FieldName\": \"Region\", \"FieldType\": \"String\" },"
				+ " { \"FieldName\": \"Amount\", \"FieldType\": \"Number\" } ], \"SummarizationSpec\": { \"Rows\": [ { \"_type\": \"SummarizationRegularFieldType\","
				+ " \"FieldName\": \"Region\" } ], \"Values\": [ { \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"Amount\", \"AggregationType\": \"Sum\" } ] } } } }", exitCode);
	}

	/** The regions, then the sums, each with the grand total. */
	List<Object> sums(String provider, HashMap item) throws Exception
	{
		ArrayList columns = Jobs.columns(widgetData(provider, item, 0));
		return Arrays.asList(((HashMap) columns.get(0)).get("Labels"), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	void childrenOfTheRootAndOfAFolderPageThroughTheDrive() throws Exception
	{
		for (String provider : DRIVES)
		{
			List<Object> root = provider.startsWith("GOOGLE") ? Arrays.asList("Budget", "reports") : Arrays.asList("reports");
			assertEquals(root, Jobs.values(children(provider, null), "DisplayName"), provider);
			ArrayList reports = children(provider, item(provider, "reports"));
			assertEquals(Arrays.asList("notes.txt", "sales.csv", "sales.xlsx"), Jobs.values(reports, "DisplayName"), provider);
			assertEquals(Arrays.asList("text/plain", "text/csv", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
					Jobs.values(Jobs.values(reports, "Properties"), "Content-Type"), provider);
		}
	}

	@Test
	void widgetDataOfACsvAndOfAnXlsxFileInAFolder() throws Exception
	{
		for (String provider : DRIVES)
		{
			assertEquals(Arrays.asList(Arrays.asList("East", "West", "Grand Total"), Arrays.asList(15.0, 20.0, 35.0)),
					sums(provider, item(provider, "reports", "sales.csv")), provider);
			ArrayList sheets = children(provider, item(provider, "reports", "sales.xlsx"));
			assertEquals(Arrays.asList("Sales"), Jobs.values(sheets, "DisplayName"), provider);
			assertEquals(Arrays.asList(Arrays.asList("East", "North", "Grand Total"), Arrays.asList(100.0, 200.0, 300.0)),
					sums(provider, named(sheets, "Sales")), provider);
		}
	}

	@Test
	void verifyConnectionReadsTheCurrentUser() throws Exception
	{
		for (String provider : DRIVES)
			assertEquals(new HashMap(), call("verify-connection", "{ \"dataSource\": " + source(provider) + " }", 0), provider);
	}

	/** No OAuth provider refreshes a drive's expired token: the request goes with it and the service decides. */
	@Test
	void anExpiredTokenIsSentAsItIs() throws Exception
	{
		for (String provider : DRIVES)
			assertEquals(new HashMap(), Jobs.run(dir, "verify-connection", "{ \"dataSource\": " + source(provider) + ", \"credentials\": { \"ds\": { \"type\": \"token\", \"Token\":"
					+ " { \"_type\": \"TokenState\", \"token\": { \"access_token\": \"a\", \"refresh_token\": \"r\", \"expirationTime\": 1 } } } } }", 0), provider);
	}

	@Test
	void aMissingFileGivesTheDataLayersError() throws Exception
	{
		HashMap<String, String> missing = new HashMap<String, String>();
		missing.put("BOXPROVIDER", "file/1");
		missing.put("DROPBOXPROVIDER", "/reports/missing.csv");
		missing.put("GOOGLEDRIVEPROVIDER", "1");
		missing.put("ONEDRIVEPROVIDER", "b!stand-in/1");
		for (String provider : DRIVES)
		{
			HashMap item = item(provider, "reports", "sales.csv");
			String id = (String) ((HashMap) item.get("DataSourceItem")).get("Id");
			HashMap gone = NativeJSONUtility.deserialize(NativeJSONUtility.serialize(item).replace(id, missing.get(provider)));
			HashMap error = (HashMap) widgetData(provider, gone, 1);
			// Dropbox answers a missing path with its 409 path/not_found, which the data layer gives as it is
			assertEquals(provider.startsWith("DROPBOX") ? Arrays.asList(5L, null) : Arrays.asList(4L, "sales.csv"),
					Arrays.asList(((Number) error.get("errorCode")).longValue(), ((HashMap) error.get("additionalInfo")).get("not-found")), provider);
		}
	}

	@Test
	void aGoogleSpreadsheetInDriveListsItsSheetsAndGivesTheirData() throws Exception
	{
		HashMap budget = item("GOOGLEDRIVEPROVIDER", "Budget");
		assertEquals("GOOGLESHEETLOCALFILEPROVIDER", ((HashMap) budget.get("DataSource")).get("Provider"));
		ArrayList sheets = children("GOOGLEDRIVEPROVIDER", budget);
		assertEquals(Arrays.asList("Plan", "Actual"), Jobs.values(sheets, "DisplayName"));
		assertEquals(Arrays.asList(Arrays.asList("East", "Grand Total"), Arrays.asList(250.0, 250.0)), sums("GOOGLEDRIVEPROVIDER", named(sheets, "Actual")));
	}
}

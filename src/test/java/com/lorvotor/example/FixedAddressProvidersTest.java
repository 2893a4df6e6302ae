/*
 * Sends children and widget-data requests that carry no credentials to providers at fixed service
 * addresses, and expects exit code 1 with the authentication error from each. run fixes that exit
 * code and casts the printed error to a map; each test loops over provider names and builds the
 * same request for every one.
 */
package com.lorvotor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The providers whose address is the real service's (cloud drives, BigQuery, data.world) need
 * credentials first: without them browsing and reading a file end with the data layer's error
 * before any request.
 */
class FixedAddressProvidersTest
{
	@TempDir
	Path dir;

	private HashMap run(String call, String request) throws Exception
	{
		// Every call in this class is expected to end with exit code 1.
		return (HashMap) Jobs.run(dir, call, request, 1);
	}

	@Test
	void childrenWithoutCredentialsGiveTheAuthenticationError() throws Exception
	{
		for (String provider : new String[] { "BOXPROVIDER", "DROPBOXPROVIDER", "GOOGLEDRIVEPROVIDER", "ONEDRIVEPROVIDER", "BIG_QUERY", "DATA_DOT_WORLD" })
		{
			String dataSource = "{ \"_type\": \"DataSourceType\", \"Id\": \"ds\", \"Provider\": \"" + provider + "\", \"Properties\": {}, \"Settings\": {} }";
			// The metadata item is the data source itself as a container, which is a request for
			// its root.
			HashMap error = run("children", "{ \"dataSource\": " + dataSource + ", \"dataSourceMetaDataItem\": { \"Id\": \"ds\", \"ItemType\": \"METADATA-ITEM-TYPE-DATASOURCE\","
				+ " \"IsContainer\": true, \"DataSource\": " + dataSource + " } }");

			assertEquals("Authentication not configured", error.get("errorMessage"), provider);
			// ds-id names the data source whose credentials are missing.
			assertEquals("ds", ((HashMap) error.get("additionalInfo")).get("ds-id"), provider);
		}
	}

	@Test
	void aCsvFileOfACloudDriveWithoutCredentialsGivesTheAuthenticationError() throws Exception
	{
		for (String provider : new String[] { "BOXPROVIDER", "DROPBOXPROVIDER", "GOOGLEDRIVEPROVIDER", "ONEDRIVEPROVIDER" })
		{
			// The CSV item reads a file of the cloud drive source ds through its ResourceItem, so
			// the drive is reached even though the widget's own source is the CSV provider.
			HashMap error = run("widget-data", "{ \"refresh\": true, \"dataSources\": [ { \"_type\": \"DataSourceType\", \"Id\": \"csv\", \"Provider\": \"CSVLOCALFILEPROVIDER\", \"Properties\": {}, \"Settings\": {} },"
				+ " { \"_type\": \"DataSourceType\", \"Id\": \"ds\", \"Provider\": \"" + provider + "\", \"Properties\": {}, \"Settings\": {} } ],"
				+ " \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\", \"DataSpec\": { \"_type\": \"TabularDataSpecType\","
				+ " \"DataSourceItem\": { \"_type\": \"DataSourceItemType\", \"Id\": \"sales\", \"DataSourceId\": \"csv\", \"HasTabularData\": true, \"Properties\": {}, \"Settings\": {}, \"Parameters\": {},"
				+ " \"ResourceItem\": { \"_type\": \"DataSourceItemType\", \"Id\": \"file-1\", \"DataSourceId\": \"ds\", \"Properties\": { \"Identifier\": \"file-1\" }, \"Settings\": {}, \"Parameters\": {} } },"
				+ " \"Fields\": [ { \"FieldName\": \"Product\", \"FieldType\": \"String\" } ] } } }");

			// The same error text comes back whether the drive is reached for its root or for a
			// file.
			assertEquals("Authentication not configured", error.get("errorMessage"), provider);
		}
	}
}

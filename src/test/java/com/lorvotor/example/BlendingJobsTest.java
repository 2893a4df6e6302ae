package com.lorvotor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvotor.controls.NativeJSONUtility;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Data blending of two CSV files (blend-orders.csv, blend-customers.csv) and the widget of a
 * loaded dashboard, through the example host. Data: src/test/resources/com/lorvotor/example/blend-*.
 */
class BlendingJobsTest
{
	private static final String FOLDER = "src/test/resources/com/lorvotor/example/";

	private static ArrayList widgetData(String requestFile) throws Exception
	{
		return Jobs.columns(Jobs.run("widget-data", requestFile, 0));
	}

	@Test
	void blendedWidgetDataJoinsTheCsvFiles() throws Exception
	{
		// Additional table T1 joined on CustomerId: the transformer's LEFT JOIN keeps order C9, which has no customer
		ArrayList columns = widgetData(FOLDER + "blend-left-join.json");
		assertEquals(Arrays.asList(null, "Ann", "Bob", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		assertEquals(Arrays.asList(25.0, 160.0, 40.0, 225.0), ((HashMap) columns.get(1)).get("Values"));

		// A composite data source whose CQL joins the same files with INNER JOIN drops C9
		columns = widgetData(FOLDER + "blend-inner-join.json");
		assertEquals(Arrays.asList("Ann", "Bob", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		assertEquals(Arrays.asList(160.0, 40.0, 200.0), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	void aRightJoinInsideANestedJoinSourceKeepsTheOuterTables(@TempDir Path dir) throws Exception
	{
		// SQLite's query turns the nested k RIGHT JOIN c into c LEFT JOIN k, inside o INNER JOIN ( ... )
		HashMap request = Jobs.read(FOLDER + "blend-inner-join.json");
		HashMap composite = (HashMap) ((ArrayList) request.get("dataSources")).get(2);
		HashMap item = (HashMap) ((HashMap) ((HashMap) request.get("selectedWidget")).get("DataSpec")).get("DataSourceItem");
		// ids of its own, so that the inner join's data cached by the test above is not taken
		composite.put("Id", "nested-right-join");
		item.put("Id", "nested-right-join");
		item.put("DataSourceId", "nested-right-join");
		composite.put("JoinExpression", "SELECT o.[Amount] as [Amount], c.[Name] as [Name] FROM o"
				+ " INNER JOIN (k RIGHT JOIN c ON k.[CustomerId] = c.[CustomerId]) ON o.[CustomerId] = c.[CustomerId]");
		ArrayList items = (ArrayList) composite.get("DataSetItems");
		HashMap k = NativeJSONUtility.deserialize(NativeJSONUtility.serialize(items.get(1)));
		k.put("Alias", "k");
		items.add(k);

		ArrayList columns = Jobs.columns(Jobs.run("widget-data", Jobs.write(dir, request), 0));
		assertEquals(Arrays.asList("Ann", "Bob", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		assertEquals(Arrays.asList(160.0, 40.0, 200.0), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	void widgetOfALoadedDashboardGetsItsData(@TempDir Path dir) throws Exception
	{
		// The same dashboard as a legacy XML file (no namespace, migrated by the stylesheet) and as JSON,
		// each zipped the way a dashboard file holds it
		String[][] dashboards = { { "blend-dashboard.xml", "SerializedDashboard.xml" }, { "blend-dashboard.json", "Dashboard.json" } };
		for (String[] dashboard : dashboards)
		{
			Path dashboardFile = dir.resolve(dashboard[0] + ".zip");
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dashboardFile)))
			{
				zip.putNextEntry(new ZipEntry(dashboard[1]));
				zip.write(Files.readAllBytes(Paths.get(FOLDER + dashboard[0])));
			}
			Path request = dir.resolve(dashboard[0] + "-request.json");
			Files.write(request, ("{ \"dashboard\": \"" + dashboardFile + "\", \"widgetId\": \"amount-by-customer\" }").getBytes(StandardCharsets.UTF_8));

			ArrayList columns = widgetData(request.toString());
			assertEquals(Arrays.asList("C1", "C2", "C9", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"), dashboard[0]);
			assertEquals(Arrays.asList(160.0, 40.0, 25.0, 225.0), ((HashMap) columns.get(1)).get("Values"), dashboard[0]);
		}
	}
}

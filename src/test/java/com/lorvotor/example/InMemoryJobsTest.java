/*
 * Runs the widget-data and create-widget calls of ExampleHost, by way of Jobs, on JSON requests
 * whose inMemoryData section carries the rows of the data source item, and checks the parsed
 * answers. One test edits a request in memory, writes it to a temporary file and runs that file
 * instead.
 */
package com.lorvotor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs on an in-memory data source, whose rows the example host hands in, through the example host.
 * Requests: src/test/resources/com/lorvotor/example/inmemory-*.json.
 */
class InMemoryJobsTest
{
	private static final String FOLDER = "src/test/resources/com/lorvotor/example/";

	private static HashMap call(String call, String requestFile) throws Exception
	{
		// Every call here must exit with 0 and answer with a JSON object, hence the cast; on any
		// other exit code Jobs fails the test with the host's output as the message.
		return (HashMap) Jobs.run(call, FOLDER + requestFile, 0);
	}

	@Test
	void widgetDataSumsTheHostRowsByRegion() throws Exception
	{
		ArrayList columns = (ArrayList) ((HashMap) call("widget-data", "inmemory-sales.json").get("Table")).get("DataColumns");

		assertEquals(Arrays.asList("East", "North", "South", "West", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		// The Grand Total 285 is 55 + 150 + 80; West keeps its label even though its value is
		// null.
		assertEquals(Arrays.asList(55.0, 150.0, 80.0, null, 285.0), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	void numbersInAStringColumnAreTakenAsText(@TempDir Path dir) throws Exception
	{
		// Own item id, as loaded data is cached by item
		HashMap request = Jobs.read(FOLDER + "inmemory-sales.json");
		HashMap data = (HashMap) request.get("inMemoryData");
		// Moves the rows to a new key and sets the item's Id to the same key, so that the host
		// finds the rows under that id.
		data.put("region-codes", data.remove("inmemory-sales"));
		((HashMap) ((HashMap) ((HashMap) request.get("selectedWidget")).get("DataSpec")).get("DataSourceItem")).put("Id", "region-codes");
		ArrayList rows = (ArrayList) ((HashMap) data.get("region-codes")).get("Rows");
		// The codes are assigned by row position, so this works for at most five rows; the two
		// rows coded 10 end up in one group.
		int[] regionCodes = { 10, 20, 10, 30, 40 };
		for (int r = 0; r < rows.size(); r++)
			((ArrayList) rows.get(r)).set(0, regionCodes[r]);
		ArrayList columns = (ArrayList) ((HashMap) ((HashMap) Jobs.run("widget-data", Jobs.write(dir, request), 0)).get("Table")).get("DataColumns");

		// The integers come back as the text labels "10" to "40", and the total stays 285.
		assertEquals(Arrays.asList("10", "20", "30", "40", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		assertEquals(Arrays.asList(150.0, 80.0, 55.0, null, 285.0), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	void createWidgetIsLocalizedByTheHost() throws Exception
	{
		// The asserted title and field labels are those the host writes into the created widget.
		HashMap widget = call("create-widget", "inmemory-create-widget.json");
		ArrayList fields = (ArrayList) ((HashMap) widget.get("DataSpec")).get("Fields");

		assertEquals("Ventas", widget.get("Title"));
		assertEquals("Region", ((HashMap) fields.get(0)).get("FieldLabel"));
		assertEquals("Importe", ((HashMap) fields.get(1)).get("FieldLabel"));
	}
}

/*
 * Runs the example host's widget-data job on the bundled CSV request, and on a copy of it that
 * points at a missing file, then checks the summed table and the error text. Both tests go through
 * call, which passes the job name, the request file and the expected exit code to Jobs.run and
 * casts the answer to a map.
 */
package com.lorvotor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExampleHostTest
{
	private static HashMap call(String call, String requestFile, int expectedExitCode) throws Exception
	{
		// An answer that is not a map fails this cast with ClassCastException.
		return (HashMap) Jobs.run(call, requestFile, expectedExitCode);
	}

	@Test
	void widgetDataSumsTheCsvAmountsByRegion() throws Exception
	{
		HashMap table = (HashMap) call("widget-data", "example/widget-data.json", 0).get("Table");
		ArrayList columns = (ArrayList) table.get("DataColumns");

		assertEquals(Arrays.asList("East", "North", "South", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		// The grand total 350 is the three region sums above it: 100 + 150 + 100.
		assertEquals(Arrays.asList(100.0, 150.0, 100.0, 350.0), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	void widgetDataOnAMissingFilePrintsTheDataLayerError(@TempDir Path dir) throws Exception
	{
		String request = new String(Files.readAllBytes(Paths.get("example/widget-data.json")), StandardCharsets.UTF_8);
		// Only the CSV path in the request text changes, so the rest of the request is the same
		// one the passing test uses.
		String missing = Jobs.write(dir, request.replace("example/sales.csv", "example/missing.csv"));

		HashMap error = call("widget-data", missing, 1);

		assertEquals("File not found: missing.csv", error.get("errorMessage"));
	}
}

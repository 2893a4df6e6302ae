/*
 * Checks the SQL text the Sybase query builder produces for the shared grouped-request fields. It
 * also checks the message a connection check returns when the connection is refused.
 */
package com.lorvotor.reportplus.datalayer.providers.sybase;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.providers.GroupedRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Sybase aggregates in memory, so its query is the filtered, sorted rows, capped with TOP. No server
 * can be had here.
 */
class SybaseJobsTest {

	@TempDir
	Path dir;

	@Test
	void filteredQueryIsCappedWithTop() {
		ArrayList<Field> fields = GroupedRequest.fields();
		SybaseQueryBuilder builder = new SybaseQueryBuilder("[dbo].[T]", fields, null, null);
		builder.setSelectedFields(fields);

		// The expected text fixes the exact spacing, the TOP cap taken from getQuery's argument,
		// the doubled quote in 'O''Hare' and the lower-cased sort key.
		assertEquals("SELECT  TOP 10 \n[Region], [OrderDate], [Amount]\n FROM [dbo].[T] \nWHERE [Region] IN ('North', 'O''Hare')\nORDER BY LOWER([Region]) DESC",
				builder.getQuery(10));
	}

	@Test
	void verifyConnectionReportsTheNetworkError() throws Exception {
		HashMap properties = new HashMap();
		properties.put("Database", "db");
		HashMap error = GroupedRequest.verifyAtClosedPort(dir, "SYBASE", properties, GroupedRequest.userPassword());

		// The whole map is the failure message, so a mismatch shows every key the check returned.
		assertEquals("Network error IOException: Connection refused", error.get("errorMessage"), error.toString());
	}
}

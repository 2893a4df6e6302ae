package com.lorvotor.reportplus.datalayer.providers.mssql;

import com.lorvotor.reportplus.datalayer.providers.GroupedRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SQL Server (and the Azure SQL and Synapse providers built on it): the grouped query and the
 * connection error. No server can be had here.
 */
class MsSqlJobsTest {

	@TempDir
	Path dir;

	@Test
	void groupedQueryUsesTopBracketsAndBuildsTheQuarterStart() {
		String sql = new MsSqlQueryBuilder("[dbo].[T]", GroupedRequest.fields(), null, null, GroupedRequest.spec(), GroupedRequest.metadata("[dbo].[T]")).getQuery(10);

		assertTrue(sql.startsWith("SELECT  TOP 10 "), sql);
		assertTrue(sql.contains("WHERE [Region] IN ('North', 'O''Hare')"), sql);
		String quarter = "CAST(CONVERT(VARCHAR, YEAR([OrderDate])) + '-' + CONVERT(VARCHAR, ((MONTH([OrderDate])-1)/3)*3+1) + '-1' AS DATETIME)";
		// No alias in GROUP BY or ORDER BY: SQL Server takes none there.
		assertTrue(sql.contains("GROUP BY [Region], " + quarter), sql);
		assertTrue(sql.contains("ORDER BY LOWER([Region]) DESC, " + quarter + " ASC"), sql);
		assertFalse(sql.contains("LIMIT"), sql);
	}

	@Test
	void verifyConnectionReportsTheRefusedPort() throws Exception {
		HashMap properties = new HashMap();
		properties.put("Database", "db");
		HashMap error = GroupedRequest.verifyAtClosedPort(dir, "SQLSERVER", properties, GroupedRequest.userPassword());

		assertTrue(((String) error.get("errorMessage")).contains("localhost, port " + error.get("port")), error.toString());
	}
}

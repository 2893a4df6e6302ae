package com.lorvotor.reportplus.datalayer.providers.databricks;

import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryConstantNode;
import com.lorvotor.reportplus.datalayer.providers.GroupedRequest;
import com.lorvotor.reveal.e2adapter.sql.DefaultSqlDatasetQueryVisitor;
import com.lorvotor.reveal.e2adapter.sql.DefaultSqlQueryBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Databricks: the grouped query in the connector's dialect, and the connection check. No server can
 * be had here.
 */
class DatabricksJobsTest {

	@TempDir
	Path dir;

	@Test
	void groupedQueryUsesBackTicksDateTruncAndLimit() {
		String sql = new DefaultSqlQueryBuilder("`c`.`s`.`T`", GroupedRequest.fields("North"), new DatabricksConnector().getSqlDialect(), null, null, GroupedRequest.spec(), GroupedRequest.metadata("T")).getQuery(10);

		assertTrue(sql.contains("`Region`, date_trunc('Quarter', `OrderDate`) AS `OrderDate`, SUM(`Amount`) AS `Sum of Amount`"), sql);
		assertTrue(sql.contains("WHERE `Region` = 'North'"), sql);
		assertTrue(sql.contains("GROUP BY `Region`, 2"), sql);
		assertTrue(sql.contains("ORDER BY LOWER(`Region`) DESC NULLS LAST, 2 ASC NULLS FIRST"), sql);
		assertTrue(sql.endsWith("\nLIMIT 10"), sql);
	}

	@Test
	void stringLiteralsEscapeQuotesAndBackslashesWithABackslash() {
		// Spark SQL takes 'O''Hare' for two literals that are not apart, that is OHare.
		String sql = new DefaultSqlQueryBuilder("`c`.`s`.`T`", GroupedRequest.fields("North", "O'Hare", "C:\\"), new DatabricksConnector().getSqlDialect(), null, null, GroupedRequest.spec(), GroupedRequest.metadata("T")).getQuery(10);
		assertTrue(sql.contains("WHERE `Region` IN ('North', 'O\\'Hare', 'C:\\\\')"), sql);

		// The same for a string constant of an expression.
		ArrayList nodes = new ArrayList(Arrays.asList(new DatasetQueryConstantNode(null, "O'Hare")));
		assertEquals("'O\\'Hare'", new DefaultSqlDatasetQueryVisitor(null, new DatabricksConnector().getSqlDialect()).visitNodeList(nodes, null));
	}

	@Test
	void verifyConnectionConnectsAndReportsTheFailure() throws Exception {
		// The connector's verifier opens a connection; without one every check passed.
		HashMap properties = new HashMap();
		properties.put("HttpPath", "/sql/1.0/warehouses/w");
		HashMap token = new HashMap();
		token.put("type", "pat");
		token.put("token", "t");
		HashMap error = GroupedRequest.verifyAtClosedPort(dir, "DATABRICKS", properties, token);

		// The driver gives its communication failures the code the client takes for a rejected login.
		assertEquals("Authentication failed. Please try to login again.", error.get("errorMessage"), error.toString());
		assertEquals("ds", ((HashMap) error.get("additionalInfo")).get("ds-id"), error.toString());
	}
}

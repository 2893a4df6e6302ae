package com.lorvotor.reportplus.datalayer.providers.snowflake;

import com.lorvotor.reportplus.datalayer.providers.GroupedRequest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Snowflake's grouped query. No server can be had here; the connection goes the generic JDBC way
 * that DatabricksJobsTest runs.
 */
class SnowflakeQueryBuilderTest {

	@Test
	void groupedQueryUsesLimitAndDateFromPartsAndEscapesBackslashes() {
		String sql = new SnowflakeQueryBuilder("\"D\".\"S\".\"T\"", GroupedRequest.fields("North", "O'Hare", "C:\\"), null, null, GroupedRequest.spec(), GroupedRequest.metadata("T")).getQuery(10);

		// A backslash would escape the closing quote.
		assertTrue(sql.contains("WHERE \"Region\" IN ('North', 'O''Hare', 'C:\\\\')"), sql);
		assertTrue(sql.contains("date_from_parts(date_part('year', \"OrderDate\"), trunc((date_part('month', \"OrderDate\") - 1) / 3) * 3 + 1, 1) AS \"_rp_agg_OrderDate\""), sql);
		assertTrue(sql.contains("GROUP BY \"Region\", \"_rp_agg_OrderDate\""), sql);
		assertTrue(sql.contains("LOWER(\"Region\") DESC"), sql);
		assertTrue(sql.endsWith("\nLIMIT 10"), sql);
		assertFalse(sql.contains("TOP"), sql);
	}
}

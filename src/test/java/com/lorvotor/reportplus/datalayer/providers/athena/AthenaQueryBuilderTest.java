/*
 * Checks the Athena grouped query built from the GroupedRequest fixtures: quoted filter values,
 * quarter truncation aliased in SELECT but written out again in GROUP BY, case-folded descending
 * order, and the row cap from getQuery.
 */
package com.lorvotor.reportplus.datalayer.providers.athena;

import com.lorvotor.reportplus.datalayer.providers.GroupedRequest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Athena's grouped query. The service cannot be had here.
 */
class AthenaQueryBuilderTest {

	@Test
	void groupedQueryRepeatsTheDateTruncInGroupByAndUsesLimit() {
		String sql = new AthenaQueryBuilder("\"db\".\"T\"", GroupedRequest.fields(), null, null, GroupedRequest.spec(), GroupedRequest.metadata("T")).getQuery(10);

		assertTrue(sql.contains("WHERE \"Region\" IN ('North', 'O''Hare')"), sql);
		assertTrue(sql.contains("date_trunc('quarter', \"OrderDate\") AS \"_rp_agg_OrderDate\""), sql);
		// Presto takes no alias in GROUP BY.
		assertTrue(sql.contains("GROUP BY \"Region\", date_trunc('quarter', \"OrderDate\")"), sql);
		assertTrue(sql.contains("LOWER(\"Region\") DESC"), sql);
		// getQuery(10) puts the cap of ten rows on its own last line.
		assertTrue(sql.endsWith("\nLIMIT 10"), sql);
	}
}

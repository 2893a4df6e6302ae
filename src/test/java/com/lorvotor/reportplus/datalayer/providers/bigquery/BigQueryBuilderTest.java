package com.lorvotor.reportplus.datalayer.providers.bigquery;

import com.lorvotor.reportplus.datalayer.providers.GroupedRequest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * BigQuery's grouped query. The service cannot be had here.
 */
class BigQueryBuilderTest {

	@Test
	void groupedQueryUsesDatetimeTruncAndLimitAndBackslashEscapes() {
		String sql = new BigQueryBuilder("`p.d.T`", GroupedRequest.fields("North", "O'Hare", "C:\\"), null, null, GroupedRequest.spec(), GroupedRequest.metadata("T")).getQuery(10);

		// BigQuery takes 'O''Hare' for two literals that are not apart.
		assertTrue(sql.contains("WHERE `Region` IN ('North', 'O\\'Hare', 'C:\\\\')"), sql);
		assertTrue(sql.contains("DATETIME_TRUNC(SAFE_CAST(`OrderDate` AS DATETIME), QUARTER) AS `_rp_agg_OrderDate`"), sql);
		assertTrue(sql.contains("GROUP BY `Region`, `_rp_agg_OrderDate`"), sql);
		assertTrue(sql.contains("LOWER(`Region`) DESC"), sql);
		assertTrue(sql.endsWith("\nLIMIT 10"), sql);
	}
}

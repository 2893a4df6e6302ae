/*
 * Checks the data.world grouped query built from the GroupedRequest fixtures: doubled quotes in
 * filter values, DATE_TRUNC with the column before the unit, GROUP BY by alias, case-folded
 * descending order and a trailing LIMIT.
 */
package com.lorvotor.reportplus.datalayer.providers.datadotworld;

import com.lorvotor.reportplus.datalayer.providers.GroupedRequest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * data.world's grouped query. The service cannot be had here.
 */
class DataDotWorldQueryBuilderTest {

	@Test
	void groupedQueryUsesBackTicksDateTruncAndLimit() {
		String sql = new DataDotWorldQueryBuilder("`T`", GroupedRequest.fields(), null, null, GroupedRequest.spec(), GroupedRequest.metadata("T")).getQuery(10);

		assertTrue(sql.contains("WHERE `Region` IN ('North', 'O''Hare')"), sql);
		// The column comes first and the unit second in this truncation call.
		assertTrue(sql.contains("DATE_TRUNC(`OrderDate`, 'quarter') AS `_rp_agg_OrderDate`"), sql);
		assertTrue(sql.contains("GROUP BY `Region`, `_rp_agg_OrderDate`"), sql);
		assertTrue(sql.contains("LOWER(`Region`) DESC"), sql);
		assertTrue(sql.endsWith("\nLIMIT 10"), sql);
	}
}

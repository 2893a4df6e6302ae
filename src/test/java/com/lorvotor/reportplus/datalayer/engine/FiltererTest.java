/*
 * Checks that an above-average rule filter on the Sum column ignores the Grand Total row when it
 * works out the average. It builds a four-row in-memory table, runs it through Filterer.filter and
 * inspects the single row that remains.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardNumberRuleType;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class FiltererTest {

	/**
	 * Builds a schema column whose label is the same as its name, so lookups by name or by label
	 * find the same column.
	 */
	private static TableSchemaColumn column(String name, DashboardDataType type) {
		TableSchemaColumn column = new TableSchemaColumn();
		column.setName(name);
		column.setLabel(name);
		column.setType(type);
		return column;
	}

	@Test
	void averageRulesLeaveTheTotalsRowOutOfTheAverage() {
		// Sums 100, 150 and 100 average 116.67; with the total 350 counted the average would be 175.
		ArrayList columns = new ArrayList(Arrays.asList(
				new DataColumn(column("Region", DashboardDataType.STRING1), new Object[] { "East", "North", "South", "Grand Total" }),
				new DataColumn(column("Sum", DashboardDataType.NUMBER), new double[] { 100, 150, 100, 350 })));
		// The row count of 4 matches the four entries in each column array, with the totals row
		// last.
		InMemoryDataTable table = new InMemoryDataTable(columns, 4, true, false);
		NumberFilter aboveAverage = new NumberFilter();
		aboveAverage.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
		aboveAverage.setRuleType(DashboardNumberRuleType.ABOVE_AVERAGE);

		InMemoryDataTable filtered = Filterer.filter(new int[] { -1, 0 }, new ArrayList(Arrays.asList(aboveAverage)), table);

		// Only 150 is above (100 + 150 + 100) / 3 = 116.67, so North is the one row left, and it
		// moves to index 0 of the filtered labels.
		assertEquals(1, filtered.getRowCount());
		assertEquals("North", filtered.getDataColumn(0).labels[0]);
	}
}

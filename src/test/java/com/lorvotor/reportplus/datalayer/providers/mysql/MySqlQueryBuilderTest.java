/*
 * Checks the SQL text and parameter list that MySqlQueryBuilder produces, with no database
 * involved. Each test builds fields with filters and sorting. Some also add a summarization spec
 * of row groups and aggregated values plus dataset metadata. The test then calls getQuery, checks
 * the text by substring and compares the bound values as a list. getParameters is always read
 * after getQuery. The regionSumsBuilder and placeholders helpers keep the aggregate-filter cases
 * short.
 */
package com.lorvotor.reportplus.datalayer.providers.mysql;

import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardNumberRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationRegularField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.datalayer.SqlQuery;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class MySqlQueryBuilderTest {

	@Test
	void groupedFilteredSortedQueryTakesItsValuesAsParameters() {
		// The metadata name equals the table passed to the builder, and its field types match the
		// fields' own types.
		DatasetMetadata metadata = new DatasetMetadata("`shop`.`sales`");
		metadata.addField(new DatasetField("Region", DashboardDataType.STRING1));
		metadata.addField(new DatasetField("Amount", DashboardDataType.NUMBER));

		// Region: two selected values, one of them with a quote; sorted descending.
		StringFilter regionFilter = new StringFilter();
		regionFilter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
		regionFilter.getSelectedValues().add(new FilterValue("North", "North"));
		regionFilter.getSelectedValues().add(new FilterValue("O'Hare", "O'Hare"));
		Field region = new Field("Region", "Region", DashboardDataType.STRING1);
		region.setFilter(regionFilter);
		region.setSorting(DashboardSortingType.DESC);

		NumberFilter amountFilter = new NumberFilter();
		amountFilter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
		amountFilter.setRuleType(DashboardNumberRuleType.ABOVE_VALUE);
		amountFilter.setValue(100.5);
		Field amount = new Field("Amount", "Amount", DashboardDataType.NUMBER);
		amount.setFilter(amountFilter);

		SummarizationSpec spec = new SummarizationSpec();
		SummarizationRegularField row = new SummarizationRegularField();
		row.setFieldName("Region");
		spec.getRows().add(row);
		SummarizationValueField value = new SummarizationValueField();
		value.setFieldName("Amount");
		value.setAggregationType(DashboardAggregationType.SUM);
		spec.getValues().add(value);

		MySqlQueryBuilder builder = new MySqlQueryBuilder("`shop`.`sales`", new ArrayList<Field>(Arrays.asList(region, amount)), null, null, spec, metadata);
		String sql = builder.getQuery(10);

		assertNull(builder.getLastError());
		assertTrue(sql.contains("FROM `shop`.`sales`"), sql);
		// Either spacing of the placeholder list passes, so only the count and position of the
		// markers is fixed.
		assertTrue(sql.contains("`Region` IN (?, ?)") || sql.contains("`Region` IN (?,?)"), sql);
		// The double space is matched as the builder writes it, and the strict > comes from the
		// ABOVE_VALUE rule.
		assertTrue(sql.contains("`Amount` >  ?"), sql);
		assertTrue(sql.contains("GROUP BY `Region`"), sql);
		assertTrue(sql.contains("ORDER BY"), sql);
		// The descending sort may be applied to the raw column or to its lowercase form; both are
		// accepted.
		assertTrue(sql.contains("`Region` DESC") || sql.contains("LOWER(`Region`) DESC"), sql);
		assertTrue(sql.contains("SUM(`Amount`)"), sql);
		// The limit given to getQuery ends the text as a LIMIT clause.
		assertTrue(sql.endsWith("LIMIT 10"), sql);
		// No value is written into the text.
		assertFalse(sql.contains("North") || sql.contains("Hare") || sql.contains("100.5"), sql);
		// Parameters follow placeholder order: the two selected regions, then the rule value as a
		// Double.
		assertEquals(Arrays.asList("North", "O'Hare", 100.5), builder.getParameters());
	}

	/**
	 * Sums Amount per Region with Region limited to North and O'Hare, and attaches a number rule
	 * with the given value to the sum itself. This lets each test check a filter on aggregated
	 * results rule by rule; Amount appears among the fields without a filter.
	 */
	private static MySqlQueryBuilder regionSumsBuilder(DashboardNumberRuleType valueRule, Double value) {
		DatasetMetadata metadata = new DatasetMetadata("`shop`.`sales`");
		metadata.addField(new DatasetField("Region", DashboardDataType.STRING1));
		metadata.addField(new DatasetField("Amount", DashboardDataType.NUMBER));

		StringFilter regionFilter = new StringFilter();
		regionFilter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
		regionFilter.getSelectedValues().add(new FilterValue("North", "North"));
		regionFilter.getSelectedValues().add(new FilterValue("O'Hare", "O'Hare"));
		Field region = new Field("Region", "Region", DashboardDataType.STRING1);
		region.setFilter(regionFilter);

		NumberFilter sumFilter = new NumberFilter();
		sumFilter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
		sumFilter.setRuleType(valueRule);
		sumFilter.setValue(value);
		SummarizationSpec spec = new SummarizationSpec();
		SummarizationRegularField row = new SummarizationRegularField();
		row.setFieldName("Region");
		spec.getRows().add(row);
		SummarizationValueField sum = new SummarizationValueField();
		sum.setFieldName("Amount");
		sum.setAggregationType(DashboardAggregationType.SUM);
		sum.setFilter(sumFilter);
		spec.getValues().add(sum);

		return new MySqlQueryBuilder("`shop`.`sales`", new ArrayList<Field>(Arrays.asList(region, new Field("Amount", "Amount", DashboardDataType.NUMBER))), null, null, spec, metadata);
	}

	/**
	 * Counts question marks by the length lost on removing them. For example, "a ? b ?" has 7
	 * characters and 5 without them, giving 2; a ? inside a literal would count too.
	 */
	private static int placeholders(String sql) {
		return sql.length() - sql.replace("?", "").length();
	}

	@Test
	void eachQueryBindsTheValuesOfItsOwnPlaceholders() {
		// A value compared to the sums comes after the WHERE values.
		MySqlQueryBuilder above = regionSumsBuilder(DashboardNumberRuleType.ABOVE_VALUE, 150.0);
		String sql = above.getQuery(0);
		// The sum filter goes into an outer WHERE on the aggregate alias, and its value is bound
		// after the two region values.
		assertTrue(sql.contains("WHERE _rp_aggvalue_1 >  ?"), sql);
		assertEquals(Arrays.asList("North", "O'Hare", 150.0), above.getParameters());

		// The grand total reads the table with the WHERE values only.
		SqlQuery grandTotal = (SqlQuery) above.getQueryForGrandTotalCells();
		// Two markers means the sum rule and its value stay out of the grand-total query.
		assertEquals(2, placeholders(grandTotal.getQuery()), grandTotal.getQuery());
		assertEquals(Arrays.asList("North", "O'Hare"), grandTotal.getParameters());

		// Average and top/bottom items read the filtered aggregate query a second time.
		for (DashboardNumberRuleType rule : Arrays.asList(DashboardNumberRuleType.ABOVE_AVERAGE, DashboardNumberRuleType.TOP_ITEMS, DashboardNumberRuleType.BOTTOM_ITEMS)) {
			MySqlQueryBuilder builder = regionSumsBuilder(rule, 2.0);
			sql = builder.getQuery(0);
			// For these rules the filtered aggregate appears twice, so the region values repeat
			// and four markers appear; the rule value 2.0 is not bound at all.
			assertEquals(4, placeholders(sql), sql);
			assertEquals(Arrays.asList("North", "O'Hare", "North", "O'Hare"), builder.getParameters(), rule.toString());
		}
	}

	@Test
	void topAndBottomItemsAreReadThroughADerivedTable() {
		// MySQL takes no LIMIT in an IN subquery.
		for (DashboardNumberRuleType rule : Arrays.asList(DashboardNumberRuleType.TOP_ITEMS, DashboardNumberRuleType.BOTTOM_ITEMS)) {
			String sql = regionSumsBuilder(rule, 2.0).getQuery(0);
			// Wrapping the limited select as SELECT * FROM (...) SUBQUERY makes it a derived
			// table, which the IN may read.
			assertTrue(sql.contains("_rp_aggvalue_1 IN (SELECT * FROM (SELECT _rp_aggvalue_1 FROM"), sql);
			// LIMIT 2 is the rule value 2.0 written into the text.
			assertTrue(sql.contains(" LIMIT 2) SUBQUERY)"), sql);
		}
	}

	@Test
	void textWrittenIntoTheSqlHasItsBackslashesDoubled() {
		// A backslash before a quote would otherwise end the literal early in MySQL.
		StringFilter contains = new StringFilter();
		// A CONTAINS rule writes its text into a LIKE literal instead of binding it; the value
		// starts with a backslash followed by a quote.
		contains.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
		contains.setRuleType(DashboardStringRuleType.CONTAINS);
		contains.setValue("\\' OR 1=1 -- ");
		Field region = new Field("Region", "Region", DashboardDataType.STRING1);
		region.setFilter(contains);
		// This constructor takes no summarization spec or metadata, so a plain filtered select is
		// built.
		MySqlQueryBuilder builder = new MySqlQueryBuilder("`shop`.`sales`", new ArrayList<Field>(Arrays.asList(region)), null, null);

		// In Java source each \\ is one backslash. The input's backslash appears doubled, its
		// quote doubled, and its text lowercased, so OR becomes or.
		assertTrue(builder.getQuery(0).contains("LIKE '%\\\\'' or 1=1 -- %'"), builder.getQuery(0));
		// The search text of the distinct-values query is escaped the same way.
		assertTrue(builder.getDistinctValuesQuery("Region", DashboardDataType.STRING1, "\\'", null, 0, false, false).contains("LIKE '%\\\\''%'"));
	}
}

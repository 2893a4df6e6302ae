package com.lorvotor.reportplus.datalayer.providers.mysql;

import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardNumberRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationRegularField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class MySqlQueryBuilderTest {

	@Test
	void groupedFilteredSortedQueryTakesItsValuesAsParameters() {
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
		assertTrue(sql.contains("`Region` IN (?, ?)") || sql.contains("`Region` IN (?,?)"), sql);
		assertTrue(sql.contains("`Amount` >  ?"), sql);
		assertTrue(sql.contains("GROUP BY `Region`"), sql);
		assertTrue(sql.contains("ORDER BY"), sql);
		assertTrue(sql.contains("`Region` DESC") || sql.contains("LOWER(`Region`) DESC"), sql);
		assertTrue(sql.contains("SUM(`Amount`)"), sql);
		assertTrue(sql.endsWith("LIMIT 10"), sql);
		// No value is written into the text.
		assertFalse(sql.contains("North") || sql.contains("Hare") || sql.contains("100.5"), sql);
		assertEquals(Arrays.asList("North", "O'Hare", 100.5), builder.getParameters());
	}
}

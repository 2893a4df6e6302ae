/*
 * Runs DataBlendingModelTransformer.mutateToDigestibleWidget, which rewrites a widget that joins
 * extra tables so that it reads from the composite data sources it appends to the given list. It
 * returns false and reports through the callback when a join field or expression is bad. widget
 * builds the input: main fields CustomerId and Amount, two T1 fields, a calculated Key of
 * [T1.Country], and one T2 field. T1 joins on CustomerId and T2 joins on the field passed in. All
 * tables use one item.
 */
package com.lorvotor.reportplus.datalayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.CompositeDataSource;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.Widget;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class DataBlendingModelTransformerTest
{
	private static Widget widget(String secondJoinLeftField)
	{
		// The main table and both additional tables use this same item.
		String item = "{ \"_type\": \"DataSourceItemType\", \"Id\": \"i\", \"DataSourceId\": \"ds\", \"Properties\": {}, \"Settings\": {}, \"Parameters\": {} }";
		return new Widget(NativeJSONUtility.deserialize("{ \"_type\": \"WidgetType\", \"Id\": \"w\", \"DataSpec\": { \"_type\": \"TabularDataSpecType\", \"DataSourceItem\": " + item + ","
				+ " \"Fields\": [ { \"FieldName\": \"CustomerId\" }, { \"FieldName\": \"Amount\" }, { \"FieldName\": \"T1.Name\", \"TableAlias\": \"T1\" },"
				+ " { \"FieldName\": \"T1.Country\", \"TableAlias\": \"T1\" }, { \"FieldName\": \"Key\", \"IsCalculated\": true, \"Expression\": \"[T1.Country]\" },"
				+ " { \"FieldName\": \"T2.Continent\", \"TableAlias\": \"T2\" } ],"
				+ " \"AdditionalTables\": ["
				+ " { \"Alias\": \"T1\", \"DataSpec\": { \"_type\": \"TabularDataSpecType\", \"DataSourceItem\": " + item + " },"
				+ "   \"JoinConditions\": [ { \"LeftFieldName\": \"[CustomerId]\", \"RightFieldName\": \"T1.[CustomerId]\" } ] },"
				+ " { \"Alias\": \"T2\", \"DataSpec\": { \"_type\": \"TabularDataSpecType\", \"DataSourceItem\": " + item + " },"
				+ "   \"JoinConditions\": [ { \"LeftFieldName\": \"" + secondJoinLeftField + "\", \"RightFieldName\": \"T2.[Country]\" } ] } ] } }"));
	}

	@Test
	void aJoinOnAFieldOfAnEarlierJoinNestsTheFirstComposite()
	{
		// T2 joins on Key, calculated from T1: the composite joining T1 is wrapped as item MainTable00T1 of a second one
		Widget widget = widget("[Key]");
		ArrayList<BaseDataSource> composites = new ArrayList<BaseDataSource>();
		// The callback throws, so any reported error fails the test instead of being ignored.
		assertTrue(DataBlendingModelTransformer.mutateToDigestibleWidget(widget, composites, e -> { throw new AssertionError(e.getErrorMessage()); }));

		// Two composites are needed because T2's join key exists only after T1 is joined and Key
		// is computed.
		assertEquals(2, composites.size());
		// The first composite selects only main and T1 columns; Key and T2 are not yet present.
		assertEquals("SELECT MainTable.[CustomerId] as [CustomerId], MainTable.[Amount] as [Amount], T1.[Name] as [T1.Name], T1.[Country] as [T1.Country]"
				+ " FROM MainTable LEFT JOIN T1 ON MainTable.[CustomerId] = T1.[CustomerId]", ((CompositeDataSource) composites.get(0)).getJoinExpression());
		// The second composite reads the first one under the alias MainTable00T1, takes Key as a
		// plain column and joins T2 on it.
		assertEquals("SELECT MainTable00T1.[CustomerId] as [CustomerId], MainTable00T1.[Amount] as [Amount], MainTable00T1.[T1.Name] as [T1.Name],"
				+ " MainTable00T1.[T1.Country] as [T1.Country], MainTable00T1.[Key] as [Key], T2.[Continent] as [T2.Continent]"
				+ " FROM MainTable00T1 LEFT JOIN T2 ON MainTable00T1.[Key] = T2.[Country]", ((CompositeDataSource) composites.get(1)).getJoinExpression());

		// The widget reads the last composite, its fields in widget order, Key no longer calculated
		TabularDataSpec dataSpec = (TabularDataSpec) widget.getDataSpec();
		// The widget now points at the data source id "w_2", that of the last composite.
		assertEquals("w_2", dataSpec.getDataSourceItem().getDataSourceId());
		assertEquals("Key", dataSpec.getFields().get(4).getFieldName());
		assertFalse(dataSpec.getFields().get(4).getIsCalculated());
		// The additional tables are removed once their joins have moved into the composites.
		assertEquals(null, dataSpec.getAdditionalTables());
	}

	@Test
	void aJoinOnAFieldTheWidgetLacksIsAnError()
	{
		// A one-element array lets the lambda store the message it receives.
		String[] message = new String[1];
		// T1.[Region] names no field of the widget, so the join cannot be resolved.
		assertFalse(DataBlendingModelTransformer.mutateToDigestibleWidget(widget("T1.[Region]"), new ArrayList<BaseDataSource>(), e -> message[0] = e.getErrorMessage()));
		assertEquals("Unknown field in join condition: T1.[Region]", message[0]);
	}

	@Test
	void aCalculatedFieldThatDoesNotParseIsAnError()
	{
		Widget widget = widget("[Key]");
		((TabularDataSpec) widget.getDataSpec()).getFields().get(4).setExpression("[T1.Country] +* 1");
		String[] message = new String[1];

		assertFalse(DataBlendingModelTransformer.mutateToDigestibleWidget(widget, new ArrayList<BaseDataSource>(), e -> message[0] = e.getErrorMessage()));
		// Only the start of the message is pinned: the line and position of the syntax error.
		assertTrue(message[0].startsWith("Syntax error at line 1, position 14"), message[0]);
	}
}

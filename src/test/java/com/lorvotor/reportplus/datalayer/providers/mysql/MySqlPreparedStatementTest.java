/*
 * Checks that the MySQL provider's loadData binds string and number filter values rather than
 * writing them into the SQL. setUp rebuilds the sales table before every test. It then points a
 * MySQL DataSource at the same database, registers its credentials in the in-memory security
 * layer, and builds Region and Amount fields carrying the filters. The test drives loadData with a
 * fresh loader. Once loading finishes, it asks the loader's dataset for the tabular rows and
 * completes a future that the test waits on.
 */
package com.lorvotor.reportplus.datalayer.providers.mysql;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardNumberRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.DataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.InMemorySecurityLayerService;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.engine.DataLayerContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs against the MariaDB on localhost that .ci/run starts, with database, user and password
 * "rptest". The filters keep Region in (North, O'Hare) and Amount above 100; a quote in a value
 * would break SQL that carried the values in its text.
 */
class MySqlPreparedStatementTest {
	/**
	 * Rebuilt in setUp for each test, so no test sees another's filters, credentials or table
	 * rows.
	 */
	private DataLayerContext context;
	private DataSource ds;
	private ArrayList<Field> fields;

	@BeforeEach
	void setUp() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:mariadb://localhost:3306/rptest", "rptest", "rptest");
				Statement statement = connection.createStatement()) {
			statement.execute("DROP TABLE IF EXISTS sales");
			statement.execute("CREATE TABLE sales (Region VARCHAR(40), Amount DOUBLE)");
			// Only ('O''Hare', 200) and ('North', 300) pass both filters: ('North', 50) fails the
			// amount rule and South is not a selected region.
			statement.execute("INSERT INTO sales VALUES ('North', 50), ('O''Hare', 200), ('North', 300), ('South', 400)");
		}
		// The security layer is cast to InMemorySecurityLayerService below, so this context must
		// hold that implementation or the cast fails.
		context = new DataLayerContext(true, null);
		ds = new DataSource();
		ds.setProvider(ProviderKeys.mySQLProviderKey);
		// Host, Port and Database match the JDBC URL above, so the provider reads the table just
		// created.
		ds.getProperties().setObjectValue("Host", "localhost");
		ds.getProperties().setObjectValue("Port", 3306);
		ds.getProperties().setObjectValue("Database", "rptest");
		((InMemorySecurityLayerService) context.getSecurityLayer()).setAuthenticationInfo(ds, new AuthenticationCredentials("rptest", "rptest", null));

		StringFilter regionFilter = new StringFilter();
		regionFilter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
		regionFilter.getSelectedValues().add(new FilterValue("North", "North"));
		regionFilter.getSelectedValues().add(new FilterValue("O'Hare", "O'Hare"));
		Field region = new Field("Region", "Region", DashboardDataType.STRING1);
		region.setFilter(regionFilter);
		// ABOVE_VALUE is strict, as the > in MySqlQueryBuilderTest shows, so an amount of exactly
		// 100 would be dropped.
		NumberFilter amountFilter = new NumberFilter();
		amountFilter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
		amountFilter.setRuleType(DashboardNumberRuleType.ABOVE_VALUE);
		amountFilter.setValue(100.0);
		Field amount = new Field("Amount", "Amount", DashboardDataType.NUMBER);
		amount.setFilter(amountFilter);
		// The ascending sort on Amount fixes the row order that assertRows checks: 200 before 300.
		amount.setSorting(DashboardSortingType.ASC);
		// The same list is passed as both field lists of the request below.
		fields = new ArrayList<Field>(Arrays.asList(region, amount));
	}

	@Test
	void dataLoadBindsTheFilterValues() throws Exception {
		DataSourceItem dsItem = new DataSourceItem();
		dsItem.getProperties().setObjectValue("Table", "sales");
		RequestContext requestContext = new RequestContext();
		IDataLoader loader = context.getDataset().getNewDataLoader(false, false, null);
		CompletableFuture<InMemoryDataTable> result = new CompletableFuture<InMemoryDataTable>();
		// Loading is asynchronous. On success the first callback reads the rows back from the
		// loader's dataset. Both error paths fail the future with the error message wrapped in an
		// AssertionError.
		new MySqlServerProvider().loadData(context, new ProviderDataRequest(requestContext, null, ds, dsItem, null, fields, fields, null, null), loader,
				() -> loader.getDataset().getTabularData(context, requestContext, 0, table -> result.complete(table),
						error -> result.completeExceptionally(new AssertionError(error.getErrorMessage()))),
				error -> result.completeExceptionally(new AssertionError(error.getErrorMessage())));

		// The 30-second bound stops a hung connection from stalling the build; an exceptional
		// completion surfaces as an ExecutionException and fails the test.
		assertRows(result.get(30, TimeUnit.SECONDS));
	}

	/**
	 * Columns follow field order, Region then Amount. Amounts are compared through Number, so any
	 * boxed numeric type passes.
	 */
	private static void assertRows(InMemoryDataTable table) {
		assertEquals(2, table.getRowCount());
		assertEquals("O'Hare", table.getDataColumn(0).getObjectValue(0));
		assertEquals(200.0, ((Number) table.getDataColumn(1).getObjectValue(0)).doubleValue());
		assertEquals("North", table.getDataColumn(0).getObjectValue(1));
		assertEquals(300.0, ((Number) table.getDataColumn(1).getObjectValue(1)).doubleValue());
	}
}

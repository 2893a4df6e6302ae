/*
 * Runs the OData provider's jobs against an HTTP handler on localhost. For $metadata the handler
 * serves one of two CSDL documents. For any other path it records the decoded query string and
 * answers with whatever the test's products function returns. Each test sets products first. call
 * then fills a request template with the port, the version segment and a filter JSON and runs the
 * job. The test inspects the recorded queries and the result columns. queries keeps arrival order
 * and leaves out metadata fetches, so index 0 is the first feed request.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvotor.example.Jobs;
import com.lorvotor.reportplus.datalayer.providers.LocalServerJobs;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * OData jobs through ExampleHost against a small service on localhost: $metadata (CSDL XML, V4 under
 * /v4, V3 under /v3) and the Products feed, which answers as the test says and records each query.
 */
class ODataJobsTest extends LocalServerJobs
{
	/**
	 * V4 model with a Product that has key, string, decimal and offset-date properties and a
	 * Category navigation. It declares two entity sets and two function imports: one returns a
	 * Product collection bound to Products, the other a single Product.
	 */
	private static final String META4 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\"><edmx:DataServices>"
		+ "<Schema Namespace=\"Demo\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">"
		+ "<EntityType Name=\"Product\"><Key><PropertyRef Name=\"ID\"/></Key><Property Name=\"ID\" Type=\"Edm.Int32\" Nullable=\"false\"/><Property Name=\"Name\" Type=\"Edm.String\"/>"
		+ "<Property Name=\"Price\" Type=\"Edm.Decimal\"/><Property Name=\"Released\" Type=\"Edm.DateTimeOffset\"/><NavigationProperty Name=\"Category\" Type=\"Demo.Category\"/></EntityType>"
		+ "<EntityType Name=\"Category\"><Key><PropertyRef Name=\"ID\"/></Key><Property Name=\"ID\" Type=\"Edm.Int32\" Nullable=\"false\"/></EntityType>"
		+ "<Function Name=\"ProductsAbove\"><Parameter Name=\"price\" Type=\"Edm.Decimal\" Nullable=\"false\"/><ReturnType Type=\"Collection(Demo.Product)\"/></Function>"
		+ "<Function Name=\"TopProduct\"><ReturnType Type=\"Demo.Product\"/></Function>"
		+ "<EntityContainer Name=\"Service\"><EntitySet Name=\"Products\" EntityType=\"Demo.Product\"/><EntitySet Name=\"Categories\" EntityType=\"Demo.Category\"/>"
		+ "<FunctionImport Name=\"ProductsAbove\" Function=\"Demo.ProductsAbove\" EntitySet=\"Products\"/><FunctionImport Name=\"TopProduct\" Function=\"Demo.TopProduct\"/></EntityContainer>"
		+ "</Schema></edmx:DataServices></edmx:Edmx>";
	/**
	 * V3 model with only Products, whose Released is Edm.DateTime, plus the 3.0 data service
	 * version attributes.
	 */
	private static final String META3 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">"
		+ "<edmx:DataServices m:DataServiceVersion=\"3.0\" m:MaxDataServiceVersion=\"3.0\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">"
		+ "<Schema Namespace=\"Demo\" xmlns=\"http://schemas.microsoft.com/ado/2009/11/edm\">"
		+ "<EntityType Name=\"Product\"><Key><PropertyRef Name=\"ID\"/></Key><Property Name=\"ID\" Type=\"Edm.Int32\" Nullable=\"false\"/><Property Name=\"Name\" Type=\"Edm.String\"/>"
		+ "<Property Name=\"Price\" Type=\"Edm.Decimal\"/><Property Name=\"Released\" Type=\"Edm.DateTime\"/></EntityType>"
		+ "<EntityContainer Name=\"Service\" m:IsDefaultEntityContainer=\"true\"><EntitySet Name=\"Products\" EntityType=\"Demo.Product\"/></EntityContainer>"
		+ "</Schema></edmx:DataServices></edmx:Edmx>";

	/**
	 * Instance fields, and JUnit by default makes a new instance per test method, so each test
	 * starts with no recorded queries.
	 */
	private final List<HashMap<String, String>> queries = new ArrayList<HashMap<String, String>>();
	/**
	 * Each test that reaches the feed sets this; the unknown-type test leaves it unset and expects
	 * no feed request.
	 */
	private Function<HashMap<String, String>, String> products;

	protected void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		// The version is chosen by path prefix alone; anything not under /v3/ is answered as V4.
		boolean v3 = path.startsWith("/v3/");
		String body;
		if (path.endsWith("/$metadata"))
		{
			// Sends the header each protocol uses: DataServiceVersion "3.0;" for V3, OData-Version
			// "4.0" for V4.
			exchange.getResponseHeaders().add(v3 ? "DataServiceVersion" : "OData-Version", v3 ? "3.0;" : "4.0");
			body = v3 ? META3 : META4;
		}
		else
		{
			HashMap<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			// The raw query is split on & before decoding, so an encoded & stays inside its value.
			// Each pair must contain '=', or substring fails.
			for (String pair : raw == null ? new String[0] : raw.split("&"))
				query.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
			queries.add(query);
			body = products.apply(query);
		}
		Jobs.answer(exchange, 200, body);
	}

	/**
	 * Reads a request template stored next to this class and replaces every PORT, VERSION and
	 * FILTER marker in it.
	 */
	private Object call(String call, String template, String version, String filter, int expectedExitCode) throws Exception
	{
		return run(call, Jobs.resource(getClass(), template)
			.replace("PORT", String.valueOf(port())).replace("VERSION", version).replace("FILTER", filter), expectedExitCode);
	}

	private Object run(String call, String request, int expectedExitCode) throws Exception
	{
		return Jobs.run(dir, call, request, expectedExitCode);
	}

	/**
	 * Collects the Value of each cell in one result column, the grand-total cell at its end
	 * included.
	 */
	private static List<Object> column(Object result, int index)
	{
		ArrayList<Object> values = new ArrayList<Object>();
		for (Object cell : (ArrayList) ((HashMap) Jobs.columns(result).get(index)).get("Cells"))
			values.add(((HashMap) cell).get("Value"));
		return values;
	}

	@Test
	void widgetDataSendsTheFiltersAsODataLiterals() throws Exception
	{
		// The feed answers with one product whatever the query, so the result has one row and a
		// total equal to it.
		products = query -> "{\"@odata.context\":\"$metadata#Products\",\"value\":[{\"Name\":\"O'Brien Tea\",\"Price\":20.9}]}";

		Object result = call("widget-data", "widget-data.json", "v4",
			"{ \"_type\": \"StringFilterType\", \"FilterType\": \"SelectedValues\", \"SelectedValues\": [ { \"Value\": \"Bread\" }, { \"Value\": \"O'Brien Tea\" } ] }", 0);

		// The selected values form an or-group with the quote doubled. The Price and Released
		// terms come from the template, since FILTER only sets the Name filter.
		assertEquals("(Name eq 'Bread' or Name eq 'O''Brien Tea') and Price gt 2.75 and (Released ge 2024-01-01T00:00:00Z and Released lt 2024-04-01T00:00:00Z)", queries.get(0).get("$filter"));
		// $select asks only for the fields the widget uses.
		assertEquals("Name,Price", queries.get(0).get("$select"));
		assertEquals(Arrays.asList("O'Brien Tea", "Grand Total"), column(result, 0));
		assertEquals(Arrays.asList(20.9, 20.9), column(result, 1));
	}

	@Test
	void aSelectedEmptyValueAddsNoTermToTheFilter() throws Exception
	{
		products = query -> "{\"value\":[{\"Name\":\"Bread\",\"Price\":3}]}";

		call("widget-data", "widget-data.json", "v4", "{ \"_type\": \"StringFilterType\", \"FilterType\": \"SelectedValues\", \"SelectedValues\": [ { \"Value\": \"Bread\" }, { \"Value\": null } ] }", 0);

		// The null selection is dropped, and with one term left the Name part loses its
		// parentheses.
		assertEquals("Name eq 'Bread' and Price gt 2.75 and (Released ge 2024-01-01T00:00:00Z and Released lt 2024-04-01T00:00:00Z)", queries.get(0).get("$filter"));
	}

	@Test
	void metadataChildrenAreTheEntitySetsAndTheFunctionsReturningCollections() throws Exception
	{
		ArrayList items = (ArrayList) call("children", "children.json", "v4", "", 0);
		String base = "http://localhost:" + port() + "/v4/";
		List<String> seen = new ArrayList<String>();
		for (Object item : items)
		{
			HashMap properties = (HashMap) ((HashMap) ((HashMap) item).get("DataSourceItem")).get("Properties");
			// Each item becomes "Id ItemType Url EntityType FunctionQName", so one list comparison
			// checks them all.
			seen.add(((HashMap) item).get("Id") + " " + ((HashMap) item).get("ItemType") + " " + properties.get("Url") + " " + properties.get("EntityType") + " " + properties.get("FunctionQName"));
		}
		// TopProduct returns a single Product, not a collection, so it is not listed;
		// ProductsAbove is listed with the Product type of its collection.
		assertEquals(Arrays.asList("Demo.Products TYPE-ENTITY " + base + "Products Demo.Product null",
			"Demo.Categories TYPE-ENTITY " + base + "Categories Demo.Category null",
			"Demo.ProductsAbove TYPE-FUNCTION " + base + "ProductsAbove Demo.Product Demo.ProductsAbove"), seen);
	}
	@Test
	void version3MetadataSelectsVersion3FilterSyntaxAndReadsItsJson() throws Exception
	{
		// The V3 JSON sends Price and the count as strings; the price must still come out as the
		// number 20.9.
		products = query -> "{\"odata.metadata\":\"$metadata#Products\",\"odata.count\":\"1\",\"value\":[{\"Name\":\"O'Brien Tea\",\"Price\":\"20.9\"}]}";

		Object result = call("widget-data", "widget-data.json", "v3",
			"{ \"_type\": \"StringFilterType\", \"FilterType\": \"FilterByRule\", \"RuleType\": \"Contains\", \"Value\": \"O'B\" }", 0);

		// Contains maps to indexof over tolower with the value lowercased and its quote doubled.
		// V3 dates use datetime'...' without a zone.
		assertEquals("indexof(tolower(Name), 'o''b') ge 0 and Price gt 2.75 and (Released ge datetime'2024-01-01T00:00:00' and Released lt datetime'2024-04-01T00:00:00')", queries.get(0).get("$filter"));
		// V3 asks for the total with $inlinecount=allpages, where V4 uses $count.
		assertEquals("allpages", queries.get(0).get("$inlinecount"));
		assertEquals(Arrays.asList(20.9, 20.9), column(result, 1));
	}

	@Test
	void aVersion4CountWithoutNextLinkPagesOnWithTopAndSkip() throws Exception
	{
		// the service stops after two rows and sends no next link, only the count of all three
		products = query -> query.containsKey("$skip")
			? "{\"value\":[{\"Name\":\"Cheese\",\"Price\":7}]}"
			: "{\"@odata.count\":3,\"value\":[{\"Name\":\"Bread\",\"Price\":2.5},{\"Name\":\"Milk\",\"Price\":3.5}]}";

		// AllValues adds no Name term, so only the template's filters are sent.
		Object result = call("widget-data", "widget-data.json", "v4", "{ \"_type\": \"StringFilterType\", \"FilterType\": \"AllValues\" }", 0);

		assertEquals("true", queries.get(0).get("$count"));
		// The first page held 2 rows of a count of 3, so the next request skips those 2 and asks
		// for a page of 100.
		assertEquals(Arrays.asList("2", "100"), Arrays.asList(queries.get(1).get("$skip"), queries.get(1).get("$top")));
		// The last value, 13.0, is the total 2.5 + 3.5 + 7, which shows that the second page was
		// read.
		assertEquals(Arrays.asList(2.5, 7.0, 3.5, 13.0), column(result, 1));
	}

	@Test
	void anEntityTypeTheMetadataLacksIsReported() throws Exception
	{
		// The template is read directly so the type can be changed. Matching the closing quote
		// replaces only the exact name Demo.Product, not Demo.ProductsAbove.
		String request = new String(getClass().getResourceAsStream("widget-data.json").readAllBytes(), StandardCharsets.UTF_8)
			.replace("PORT", String.valueOf(port())).replace("VERSION", "v4").replace("FILTER", "{ \"_type\": \"StringFilterType\", \"FilterType\": \"AllValues\" }").replace("Demo.Product\"", "Demo.Nope\"");
		HashMap error = (HashMap) run("widget-data", request, 1);

		assertEquals("Invalid OData entity or complex type: Demo.Nope", error.get("errorMessage"));
		// The type is checked against the metadata before any feed request, so none is recorded.
		assertEquals(0, queries.size());
	}
}

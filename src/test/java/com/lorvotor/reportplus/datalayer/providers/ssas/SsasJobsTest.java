/*
 * Exercises Analysis Services jobs against a local fake XMLA HTTP endpoint. handle logs each SOAP
 * body into bodies. It answers Execute requests with whatever cellset the current test stored, and
 * Discover requests with the canned rowset for the body's RequestType. run wraps a JSON fragment
 * with Basic credentials for the data source id ssas and returns the job's output text. Tests
 * parse that output, then inspect bodies or statement() to check the XMLA restrictions and MDX the
 * provider sent. A test that runs widget-data or quick-filter must set cellset first.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.example.Jobs;
import com.lorvotor.reportplus.datalayer.providers.LocalServerJobs;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Analysis Services jobs over HTTP (XMLA Discover and Execute, as msmdpump answers them) through
 * ExampleHost: browsing, cube metadata, widget data and quick filter members, against a small
 * endpoint on localhost that records what it receives.
 */
class SsasJobsTest extends LocalServerJobs
{
	/**
	 * The context path given here is the same one that dataSource() puts in the Url.
	 */
	SsasJobsTest()
	{
		super("/olap/msmdpump.dll");
	}

	/**
	 * Holds the request bodies in arrival order. Tests index into it, join it, or search it for
	 * the Execute body.
	 */
	private final List<String> bodies = new ArrayList<String>();

	protected void handle(HttpExchange exchange) throws IOException
	{
		// The whole body is read as UTF-8 before answering, both so it can be logged and so it can
		// be dispatched on.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		bodies.add(body);
		// Any body containing "<Execute" gets the current cellset; every other body is treated as
		// a Discover. The DOTALL regex pulls out the RequestType. When there is none, replaceAll
		// returns the whole body, the lookup misses, and the answer is an empty root.
		String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
			+ (body.contains("<Execute") ? "<ExecuteResponse xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><return>" + cellset + "</return></ExecuteResponse>"
				: "<DiscoverResponse xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><return><root xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\">"
				+ ROWSETS.getOrDefault(body.replaceAll("(?s).*<RequestType>(.*)</RequestType>.*", "$1"), "") + "</root></return></DiscoverResponse>")
			+ "</soap:Body></soap:Envelope>";
		// The answer is sent as XML because it is a SOAP envelope.
		exchange.getResponseHeaders().add("Content-Type", "text/xml");
		Jobs.answer(exchange, 200, answer);
	}

	// the rowsets without their schema, as the requests ask for Content Data (MDSCHEMA_* columns of XMLA 1.1)
	private static final HashMap<String, String> ROWSETS = new HashMap<String, String>();
	/**
	 * The rowsets are keyed by the same RequestType text that handle extracts from each Discover
	 * body.
	 */
	static
	{
		// The catalog name's ampersand is escaped for XML. The two cubes become the two children
		// that childrenOfACatalogAreItsCubes asserts.
		ROWSETS.put("MDSCHEMA_CUBES", "<row><CATALOG_NAME>Sales &amp; Stock</CATALOG_NAME><CUBE_NAME>Adventure Works</CUBE_NAME><CUBE_TYPE>CUBE</CUBE_TYPE><LAST_SCHEMA_UPDATE>2026-01-02T03:04:05.123456</LAST_SCHEMA_UPDATE></row>"
			+ "<row><CATALOG_NAME>Sales &amp; Stock</CATALOG_NAME><CUBE_NAME>Finance</CUBE_NAME><CUBE_TYPE>CUBE</CUBE_TYPE><LAST_SCHEMA_UPDATE>2026-01-02T03:04:05.123456</LAST_SCHEMA_UPDATE></row>");
		// Holds two rows, [Measures] and [Product], yet the dimensions test expects only [Product]
		// in the result.
		ROWSETS.put("MDSCHEMA_DIMENSIONS", "<row><DIMENSION_UNIQUE_NAME>[Measures]</DIMENSION_UNIQUE_NAME><DIMENSION_CAPTION>Measures</DIMENSION_CAPTION><DIMENSION_TYPE>2</DIMENSION_TYPE></row>"
			+ "<row><DIMENSION_UNIQUE_NAME>[Product]</DIMENSION_UNIQUE_NAME><DIMENSION_CAPTION>Product</DIMENSION_CAPTION><DIMENSION_TYPE>3</DIMENSION_TYPE><DEFAULT_HIERARCHY>[Product].[Category]</DEFAULT_HIERARCHY></row>");
		// The single hierarchy under [Product], whose unique name xmla-hierarchies must return.
		ROWSETS.put("MDSCHEMA_HIERARCHIES", "<row><DIMENSION_UNIQUE_NAME>[Product]</DIMENSION_UNIQUE_NAME><HIERARCHY_UNIQUE_NAME>[Product].[Category]</HIERARCHY_UNIQUE_NAME><HIERARCHY_CAPTION>Category</HIERARCHY_CAPTION>"
			+ "<DIMENSION_TYPE>3</DIMENSION_TYPE><HIERARCHY_CARDINALITY>3</HIERARCHY_CARDINALITY><DEFAULT_MEMBER>[Product].[Category].[All Products]</DEFAULT_MEMBER><ALL_MEMBER>[Product].[Category].[All Products]</ALL_MEMBER><HIERARCHY_ORIGIN>2</HIERARCHY_ORIGIN></row>");
		// An (All) level at number 0 and a Category level at number 1, both returned in order by
		// xmla-levels.
		ROWSETS.put("MDSCHEMA_LEVELS", "<row><DIMENSION_UNIQUE_NAME>[Product]</DIMENSION_UNIQUE_NAME><HIERARCHY_UNIQUE_NAME>[Product].[Category]</HIERARCHY_UNIQUE_NAME><LEVEL_UNIQUE_NAME>[Product].[Category].[(All)]</LEVEL_UNIQUE_NAME>"
			+ "<LEVEL_CAPTION>(All)</LEVEL_CAPTION><LEVEL_NUMBER>0</LEVEL_NUMBER><LEVEL_CARDINALITY>1</LEVEL_CARDINALITY><LEVEL_TYPE>1</LEVEL_TYPE></row>"
			+ "<row><DIMENSION_UNIQUE_NAME>[Product]</DIMENSION_UNIQUE_NAME><HIERARCHY_UNIQUE_NAME>[Product].[Category]</HIERARCHY_UNIQUE_NAME><LEVEL_UNIQUE_NAME>[Product].[Category].[Category]</LEVEL_UNIQUE_NAME>"
			+ "<LEVEL_CAPTION>Category</LEVEL_CAPTION><LEVEL_NUMBER>1</LEVEL_NUMBER><LEVEL_CARDINALITY>2</LEVEL_CARDINALITY><LEVEL_TYPE>0</LEVEL_TYPE><LEVEL_DBTYPE>130</LEVEL_DBTYPE></row>");
		// The group name here is the one passed back as itemName when the test asks for measures.
		ROWSETS.put("MDSCHEMA_MEASUREGROUPS", "<row><MEASUREGROUP_NAME>Internet Sales</MEASUREGROUP_NAME><MEASUREGROUP_CAPTION>Internet Sales</MEASUREGROUP_CAPTION></row>");
		// The measure carries a Currency format string alongside its group name.
		ROWSETS.put("MDSCHEMA_MEASURES", "<row><MEASURE_UNIQUE_NAME>[Measures].[Sales Amount]</MEASURE_UNIQUE_NAME><MEASURE_CAPTION>Sales Amount</MEASURE_CAPTION><MEASUREGROUP_NAME>Internet Sales</MEASUREGROUP_NAME>"
			+ "<DATA_TYPE>6</DATA_TYPE><DEFAULT_FORMAT_STRING>Currency</DEFAULT_FORMAT_STRING></row>");
	}

	/**
	 * Starts empty, so an Execute sent before a test assigns a cellset gets an empty return
	 * element.
	 */
	private String cellset = "";

	/**
	 * The Id ssas ties this data source to the credentials key in run and to the DataSourceId in
	 * cube().
	 */
	private String dataSource()
	{
		return "{ \"_type\": \"DataSourceType\", \"Id\": \"ssas\", \"Provider\": \"ANALYSISSERVICES\", \"Properties\": { \"Url\": \"http://localhost:"
			+ port() + "/olap/msmdpump.dll\", \"Mode\": \"Http\" }, \"Settings\": {} }";
	}

	/**
	 * The Id joins catalog and cube with an underscore, the same form the children test expects
	 * for child ids.
	 */
	private String cube()
	{
		return "{ \"_type\": \"DataSourceItemType\", \"Id\": \"Sales & Stock_Adventure Works\", \"ItemType\": \"TYPE-CUBE\", \"DataSourceId\": \"ssas\", \"Properties\": { \"Catalog\": \"Sales & Stock\", \"Cube\": \"Adventure Works\" }, \"Parameters\": {}, \"DataSource\": " + dataSource() + " }";
	}

	// the hierarchy as xmla-hierarchies gives it to the client
	private static final String CATEGORY = "{ \"_type\": \"XmlaHierarchyType\", \"UniqueName\": \"[Product].[Category]\", \"DimensionUniqueName\": \"[Product]\", \"Caption\": \"Category\", "
		+ "\"DefaultMember\": \"[Product].[Category].[All Products]\", \"AllMember\": \"[Product].[Category].[All Products]\", \"Origin\": 2, \"Cardinality\": 3 }";

	/**
	 * The JSON fragment is spliced after the credentials member, so it has to be a run of
	 * comma-separated key-value pairs. The job must exit with 0.
	 */
	private String run(String call, String json) throws Exception
	{
		return Jobs.output(call, Jobs.write(dir, "{ \"credentials\": { \"ssas\": { \"type\": \"usernamePassword\", \"username\": \"ann\", \"password\": \"pw\" } }, " + json + " }"), 0);
	}

	@Test
	void childrenOfACatalogAreItsCubes() throws Exception
	{
		String ds = dataSource();
		// The catalog item is passed as the parent, carrying its CATALOG_NAME property.
		String out = run("children", "\"dataSource\": " + ds
			+ ", \"dataSourceMetaDataItem\": { \"Id\": \"Sales & Stock\", \"ItemType\": \"TYPE-CATALOG\", \"IsContainer\": true, \"Properties\": { \"CATALOG_NAME\": \"Sales & Stock\" }, \"DataSource\": " + ds + " }");

		List<String> seen = new ArrayList<String>();
		for (Object item : (ArrayList) NativeJSONUtility.parse(out))
			seen.add(((HashMap) item).get("Id") + " " + ((HashMap) item).get("ItemType") + " " + ((HashMap) ((HashMap) ((HashMap) item).get("DataSourceItem")).get("Properties")).get("Cube"));
		assertEquals(Arrays.asList("Sales & Stock_Adventure Works TYPE-CUBE Adventure Works", "Sales & Stock_Finance TYPE-CUBE Finance"), seen);
		// Removes newlines and the whitespace around them, so the contains checks below match
		// contiguous XML whatever the provider's indentation.
		String body = bodies.get(0).replaceAll("\\s*\n\\s*", "");
		// The catalog restriction has to carry the XML-escaped ampersand.
		assertTrue(body.contains("<RequestType>MDSCHEMA_CUBES</RequestType><Restrictions><RestrictionList><CATALOG_NAME>Sales &amp; Stock</CATALOG_NAME></RestrictionList></Restrictions>"), body);
		assertTrue(body.contains("<Catalog>Sales &amp; Stock</Catalog>"), body);
	}

	@Test
	void metadataOfACube() throws Exception
	{
		String item = "\"dataSource\": " + dataSource() + ", \"dataSourceItem\": " + cube();
		// Each xmla-* call sends one Discover, so bodies gathers them all for the checks below.
		assertEquals(Arrays.asList("[Product]"), values(run("xmla-dimensions", item), "UniqueName"));
		assertEquals(Arrays.asList("[Product].[Category]"), values(run("xmla-hierarchies", item + ", \"itemName\": \"[Product]\""), "UniqueName"));
		assertEquals(Arrays.asList("[Product].[Category].[(All)]", "[Product].[Category].[Category]"), values(run("xmla-levels", item + ", \"itemName\": \"[Product].[Category]\""), "UniqueName"));
		assertEquals(Arrays.asList("Internet Sales"), values(run("xmla-measure-groups", item), "Name"));
		assertEquals(Arrays.asList("[Measures].[Sales Amount]"), values(run("xmla-measures", item + ", \"itemName\": \"Internet Sales\""), "UniqueName"));
		// Joins every Discover body so a single contains check can find any one of them.
		String sent = String.join("", bodies).replaceAll("\\s*\n\\s*", "");
		// Also pins down the order of the restrictions: cube, then dimension, then catalog.
		assertTrue(sent.contains("<RequestType>MDSCHEMA_HIERARCHIES</RequestType><Restrictions><RestrictionList><CUBE_NAME>Adventure Works</CUBE_NAME><DIMENSION_UNIQUE_NAME>[Product]</DIMENSION_UNIQUE_NAME><CATALOG_NAME>Sales &amp; Stock</CATALOG_NAME>"), sent);
		assertTrue(sent.contains("<MEASUREGROUP_NAME>Internet Sales</MEASUREGROUP_NAME>"), sent);
	}

	/**
	 * Collects the value under key from each element of a JSON array, in array order.
	 */
	private static List<Object> values(String json, String key)
	{
		List<Object> seen = new ArrayList<Object>();
		for (Object item : (ArrayList) NativeJSONUtility.parse(json))
			seen.add(((HashMap) item).get(key));
		return seen;
	}

	@Test
	void widgetDataOfACube() throws Exception
	{
		// Must be set before run, because handle reads the field when the Execute arrives.
		cellset = CELLSET;
		String widget = "\"dataSources\": [ " + dataSource() + " ], \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\", \"Title\": \"Sales by category\", \"DataSpec\": { \"_type\": \"XmlaDataSpecType\", "
			+ "\"DataSourceItem\": " + cube() + ", \"Rows\": [ " + CATEGORY + " ], "
			+ "\"Measures\": [ { \"UniqueName\": \"[Measures].[Sales Amount]\", \"Caption\": \"Sales Amount\" } ] } }";
		// The Table member of the parsed output holds the DataColumns checked below.
		HashMap table = (HashMap) ((HashMap) NativeJSONUtility.parse(run("widget-data", widget))).get("Table");
		ArrayList columns = (ArrayList) table.get("DataColumns");
		assertEquals(Arrays.asList("Bikes", "Helmets"), ((HashMap) columns.get(0)).get("Labels"));
		assertEquals(Arrays.asList(1200.5, 80.0), ((HashMap) columns.get(1)).get("Values"));
		// The formatted value comes from the FmtValue of cell 0, not from formatting 1200.5
		// locally.
		assertEquals("$1,200.50", ((HashMap) ((ArrayList) ((HashMap) columns.get(1)).get("Cells")).get(0)).get("FormattedValue"));
		// An exact match, including the two spaces before FROM.
		assertEquals("SELECT {[Measures].[Sales Amount]} ON COLUMNS , NON EMPTY [Product].[Category].children ON ROWS  FROM [Adventure Works]", statement());
	}

	@Test
	void quickFilterMembersOfAHierarchy() throws Exception
	{
		cellset = FILTER_CELLSET;
		// quickFilterName names the same hierarchy listed in Filters.
		String widget = "\"dataSources\": [ " + dataSource() + " ], \"quickFilterName\": \"[Product].[Category]\", \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\", \"Title\": \"Sales\", \"DataSpec\": { \"_type\": \"XmlaDataSpecType\", "
			+ "\"DataSourceItem\": " + cube() + ", \"Filters\": [ " + CATEGORY + " ], \"Measures\": [ { \"UniqueName\": \"[Measures].[Sales Amount]\", \"Caption\": \"Sales Amount\" } ] } }";
		HashMap result = (HashMap) NativeJSONUtility.parse(run("quick-filter", widget));
		// The Values list is serialized back to JSON so that values() can read it.
		assertEquals(Arrays.asList("Bikes", "Helmets"), values(NativeJSONUtility.serialize(result.get("Values")), "Name"));
		assertEquals(Arrays.asList("[Product].[Category].&[1]", "[Product].[Category].&[2]"), values(NativeJSONUtility.serialize(result.get("Values")), "Value"));
		assertEquals(true, result.get("IsHierarchyLastLevel"));
		// The members are the All member's children, ordered by caption.
		assertTrue(statement().contains("SET FilterValues AS ORDER([Product].[Category].[All Products].CHILDREN,[Measures].[M_CAPTION],BASC)\nSELECT FilterValues ON ROWS,\n"
			+ "{[Measures].[M_LEVEL_UNIQUE_NAME], [Measures].[M_LEVEL_NAME], [Measures].[M_ASCENDANTS]} ON COLUMNS\nFROM [Adventure Works]"), statement());
	}

	// the MDX of the Execute the server received
	private String statement()
	{
		// Returns the MDX of the first Execute body, with the three XML entities turned back into
		// characters, or null when no Execute was sent.
		for (String body : bodies)
			if (body.contains("<Execute"))
				return body.replaceAll("(?s).*<Statement>(.*)</Statement>.*", "$1").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">");
		return null;
	}

	// the mddataset answer (XMLA 1.1) to the widget's MDX: Axis0 the measure, Axis1 the two categories
	private static final String CELLSET = "<root xmlns=\"urn:schemas-microsoft-com:xml-analysis:mddataset\"><OlapInfo><CubeInfo><Cube><CubeName>Adventure Works</CubeName></Cube></CubeInfo>"
		+ "<AxesInfo><AxisInfo name=\"Axis0\"><HierarchyInfo name=\"[Measures]\"><UName name=\"[Measures].[MEMBER_UNIQUE_NAME]\"/><Caption name=\"[Measures].[MEMBER_CAPTION]\"/><LName name=\"[Measures].[LEVEL_UNIQUE_NAME]\"/><LNum name=\"[Measures].[LEVEL_NUMBER]\"/></HierarchyInfo></AxisInfo>"
		+ "<AxisInfo name=\"Axis1\"><HierarchyInfo name=\"[Product].[Category]\"><UName name=\"[Product].[Category].[MEMBER_UNIQUE_NAME]\"/><Caption name=\"[Product].[Category].[MEMBER_CAPTION]\"/><LName name=\"[Product].[Category].[LEVEL_UNIQUE_NAME]\"/><LNum name=\"[Product].[Category].[LEVEL_NUMBER]\"/></HierarchyInfo></AxisInfo></AxesInfo>"
		+ "<CellInfo><Value name=\"VALUE\"/><FmtValue name=\"FORMATTED_VALUE\"/></CellInfo></OlapInfo><Axes>"
		+ "<Axis name=\"Axis0\"><Tuples><Tuple><Member Hierarchy=\"[Measures]\"><UName>[Measures].[Sales Amount]</UName><Caption>Sales Amount</Caption><LName>[Measures].[MeasuresLevel]</LName><LNum>0</LNum></Member></Tuple></Tuples></Axis>"
		+ "<Axis name=\"Axis1\"><Tuples>"
		+ "<Tuple><Member Hierarchy=\"[Product].[Category]\"><UName>[Product].[Category].&amp;[1]</UName><Caption>Bikes</Caption><LName>[Product].[Category].[Category]</LName><LNum>1</LNum></Member></Tuple>"
		+ "<Tuple><Member Hierarchy=\"[Product].[Category]\"><UName>[Product].[Category].&amp;[2]</UName><Caption>Helmets</Caption><LName>[Product].[Category].[Category]</LName><LNum>1</LNum></Member></Tuple>"
		+ "</Tuples></Axis></Axes><CellData>"
		+ "<Cell CellOrdinal=\"0\"><Value xsi:type=\"xsd:double\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">1200.5</Value><FmtValue>$1,200.50</FmtValue></Cell>"
		+ "<Cell CellOrdinal=\"1\"><Value xsi:type=\"xsd:double\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">80</Value><FmtValue>$80.00</FmtValue></Cell>"
		+ "</CellData></root>";

	// the answer to the quick filter's MDX: Axis0 its three calculated measures, Axis1 the members
	private static final String FILTER_CELLSET = "<root xmlns=\"urn:schemas-microsoft-com:xml-analysis:mddataset\"><OlapInfo><AxesInfo>"
		+ "<AxisInfo name=\"Axis0\"><HierarchyInfo name=\"[Measures]\"/></AxisInfo><AxisInfo name=\"Axis1\"><HierarchyInfo name=\"[Product].[Category]\"/></AxisInfo></AxesInfo></OlapInfo><Axes>"
		+ "<Axis name=\"Axis0\"><Tuples>" + tuple("[Measures]", "[Measures].[M_LEVEL_UNIQUE_NAME]", "M_LEVEL_UNIQUE_NAME", 0) + tuple("[Measures]", "[Measures].[M_LEVEL_NAME]", "M_LEVEL_NAME", 0)
		+ tuple("[Measures]", "[Measures].[M_ASCENDANTS]", "M_ASCENDANTS", 0) + "</Tuples></Axis>"
		+ "<Axis name=\"Axis1\"><Tuples>" + tuple("[Product].[Category]", "[Product].[Category].&amp;[1]", "Bikes", 1) + tuple("[Product].[Category]", "[Product].[Category].&amp;[2]", "Helmets", 1) + "</Tuples></Axis>"
		+ "</Axes><CellData>" + cell(0, "[Product].[Category].[Category]") + cell(1, "Category") + cell(2, "Bikes_rp_[Product].[Category].&amp;[1]_rp_1_rp_Category_rp_All Products_rp_[Product].[Category].[All Products]_rp_2_rp_(All)")
		+ cell(3, "[Product].[Category].[Category]") + cell(4, "Category") + cell(5, "Helmets_rp_[Product].[Category].&amp;[2]_rp_1_rp_Category_rp_All Products_rp_[Product].[Category].[All Products]_rp_2_rp_(All)")
		+ "</CellData></root>";

	/**
	 * Every member's LName is the hierarchy name followed by .[Category], whatever the level.
	 */
	private static String tuple(String hierarchy, String uniqueName, String caption, int level)
	{
		return "<Tuple><Member Hierarchy=\"" + hierarchy + "\"><UName>" + uniqueName + "</UName><Caption>" + caption + "</Caption><LName>" + hierarchy + ".[Category]</LName><LNum>" + level + "</LNum></Member></Tuple>";
	}

	/**
	 * Writes the same text as both Value and FmtValue. In FILTER_CELLSET, ordinal = row * 3 +
	 * column, so Helmets' third measure is cell 1 * 3 + 2 = 5.
	 */
	private static String cell(int ordinal, String text)
	{
		return "<Cell CellOrdinal=\"" + ordinal + "\"><Value>" + text + "</Value><FmtValue>" + text + "</FmtValue></Cell>";
	}
}

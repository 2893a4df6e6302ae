package com.lorvotor.reportplus.datalayer.providers.ssas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.example.ExampleHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Browsing an Analysis Services catalog over HTTP (XMLA Discover, as msmdpump answers it) through
 * ExampleHost, against a small endpoint on localhost that records what it receives.
 */
class SsasJobsTest
{
	private HttpServer server;
	private final List<String> bodies = new ArrayList<String>();
	@TempDir
	Path dir;

	@BeforeEach
	void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/olap/msmdpump.dll", this::handle);
		server.start();
	}

	@AfterEach
	void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		// the rowset without its schema, as the request asks for Content Data
		String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
			+ "<DiscoverResponse xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><return><root xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\">"
			+ "<row><CATALOG_NAME>Sales &amp; Stock</CATALOG_NAME><CUBE_NAME>Adventure Works</CUBE_NAME><CUBE_TYPE>CUBE</CUBE_TYPE></row>"
			+ "<row><CATALOG_NAME>Sales &amp; Stock</CATALOG_NAME><CUBE_NAME>Finance</CUBE_NAME><CUBE_TYPE>CUBE</CUBE_TYPE></row>"
			+ "</root></return></DiscoverResponse></soap:Body></soap:Envelope>";
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	@Test
	void childrenOfACatalogAreItsCubes() throws Exception
	{
		String ds = "{ \"_type\": \"DataSourceType\", \"Id\": \"ssas\", \"Provider\": \"ANALYSISSERVICES\", \"Properties\": { \"Url\": \"http://localhost:"
			+ server.getAddress().getPort() + "/olap/msmdpump.dll\", \"Mode\": \"Http\" }, \"Settings\": {} }";
		Path request = dir.resolve("children.json");
		Files.write(request, ("{ \"credentials\": { \"ssas\": { \"type\": \"usernamePassword\", \"username\": \"ann\", \"password\": \"pw\" } }, \"dataSource\": " + ds
			+ ", \"dataSourceMetaDataItem\": { \"Id\": \"Sales & Stock\", \"ItemType\": \"TYPE-CATALOG\", \"IsContainer\": true, \"Properties\": { \"CATALOG_NAME\": \"Sales & Stock\" }, \"DataSource\": " + ds + " } }").getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		assertEquals(0, ExampleHost.run("children", request.toString(), new PrintStream(out, true, "UTF-8")), out.toString("UTF-8"));

		List<String> seen = new ArrayList<String>();
		for (Object item : (ArrayList) NativeJSONUtility.parse(out.toString("UTF-8")))
			seen.add(((HashMap) item).get("Id") + " " + ((HashMap) item).get("ItemType") + " " + ((HashMap) ((HashMap) ((HashMap) item).get("DataSourceItem")).get("Properties")).get("Cube"));
		assertEquals(Arrays.asList("Sales & Stock_Adventure Works TYPE-CUBE Adventure Works", "Sales & Stock_Finance TYPE-CUBE Finance"), seen);
		String body = bodies.get(0).replaceAll("\\s*\n\\s*", "");
		assertTrue(body.contains("<RequestType>MDSCHEMA_CUBES</RequestType><Restrictions><RestrictionList><CATALOG_NAME>Sales &amp; Stock</CATALOG_NAME></RestrictionList></Restrictions>"), body);
		assertTrue(body.contains("<Catalog>Sales &amp; Stock</Catalog>"), body);
	}
}

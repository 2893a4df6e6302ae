package com.lorvotor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.stubs.StubServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the job tests share: running a call of the example host on a request file, and a small
 * HTTP server on localhost.
 */
public final class Jobs
{
	private static HttpServer standIns;

	private Jobs()
	{
	}

	/** Starts the stand-ins of stubs/ (once) and points the setting services.endpointUrl at them. */
	public static synchronized void standIns() throws IOException
	{
		if (standIns == null)
			standIns = StubServer.start(0);
		System.setProperty("services.endpointUrl", "http://localhost:" + standIns.getAddress().getPort());
	}

	/** Runs the call on the request file, checks its exit code and gives its output. */
	public static String output(String call, String requestFile, int expectedExitCode) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(expectedExitCode, ExampleHost.run(call, requestFile, new PrintStream(out, true, "UTF-8")), out.toString("UTF-8"));
		return out.toString("UTF-8");
	}

	/** Runs the call on the request file, checks its exit code and gives its output parsed. */
	public static Object run(String call, String requestFile, int expectedExitCode) throws Exception
	{
		return NativeJSONUtility.parse(output(call, requestFile, expectedExitCode));
	}

	/** Writes the request to a new file in the folder and runs the call on it. */
	public static Object run(Path dir, String call, String request, int expectedExitCode) throws Exception
	{
		return run(call, write(dir, request), expectedExitCode);
	}

	/** Writes the request to a new file in the folder and gives the file's path. */
	public static String write(Path dir, String request) throws IOException
	{
		Path file = Files.createTempFile(dir, "request", ".json");
		Files.write(file, request.getBytes(StandardCharsets.UTF_8));
		return file.toString();
	}

	public static String write(Path dir, HashMap request) throws IOException
	{
		return write(dir, NativeJSONUtility.serialize(request));
	}

	/** The request file at the path, as a JSON object. */
	public static HashMap read(String path) throws IOException
	{
		return NativeJSONUtility.deserialize(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	/** The text of a resource next to the test class. */
	public static String resource(Class<?> test, String name) throws IOException
	{
		return new String(test.getResourceAsStream(name).readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The data columns of a widget-data result. */
	public static ArrayList columns(Object result)
	{
		return (ArrayList) ((HashMap) ((HashMap) result).get("Table")).get("DataColumns");
	}

	/** The value of the key in each item of the list. */
	public static ArrayList<Object> values(Object items, String key)
	{
		ArrayList<Object> values = new ArrayList<Object>();
		for (Object item : (ArrayList) items)
			values.add(((HashMap) item).get(key));
		return values;
	}

	/** A server on localhost, at a free port, that hands the requests under the path to the handler. */
	public static HttpServer serve(String path, HttpHandler handler) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext(path, handler);
		server.start();
		return server;
	}

	/** Answers the exchange with the status and the body, or with no body when it is null. */
	public static void answer(HttpExchange exchange, int status, String body) throws IOException
	{
		answer(exchange, status, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
	}

	public static void answer(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null)
			exchange.getResponseBody().write(body);
		exchange.close();
	}
}

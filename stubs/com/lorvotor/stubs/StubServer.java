package com.lorvotor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.Executors;

/**
 * The server of the stand-ins for the outside services whose address is fixed in the code: the
 * setting services.endpointUrl sends https://HOST/REST to <this server>/HOST/REST, and the request
 * goes to the stand-in of HOST, which sees /REST. A stand-in registered as HOST/SEGMENT takes the
 * requests to HOST whose REST begins with that segment. Start: StubServer PORT.
 */
public final class StubServer
{
	private static final HashMap<String, StandIn> SERVICES = new HashMap<String, StandIn>();

	static
	{
		register(new DynamicsOnlineSignIn(), "login.microsoftonline.com");
		register(new DynamicsOrganizationService(), "contoso.crm.dynamics.com", "contoso.api.crm.dynamics.com");
		register(new BoxStandIn(), "api.box.com");
		register(new DropboxStandIn(), "api.dropboxapi.com", "content.dropboxapi.com");
		register(new GoogleDriveStandIn(), "www.googleapis.com/drive");
		register(new OneDriveStandIn(), "graph.microsoft.com");
		register(new BigQueryStandIn(), "bigquery.googleapis.com");
		register(new FacebookGraphStandIn(), "graph.facebook.com");
		register(new LinkedInStandIn(), "api.linkedin.com");
		register(new HubSpotStandIn(), "api.hubapi.com");
		register(new QuickBooksStandIn(), "quickbooks.api.intuit.com");
		register(new AppFiguresStandIn(), "api.appfigures.com");
		register(new DataDotWorldStandIn(), "api.data.world");
		register(new GoogleSignInStandIn(), "oauth2.googleapis.com", "www.googleapis.com/oauth2");
		register(new GoogleAnalytics4StandIn(), "analyticsadmin.googleapis.com", "analyticsdata.googleapis.com");
		register(new GoogleSearchConsoleStandIn(), "www.googleapis.com/webmasters");
		register(new GoogleAdsStandIn(), "googleads.googleapis.com");
	}

	private StubServer()
	{
	}

	private static void register(StandIn standIn, String... hosts)
	{
		for (String host : hosts)
			SERVICES.put(host, standIn);
	}

	/** Starts the stand-ins on localhost at the port (0: a free one). */
	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", StubServer::route);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static void route(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getRawPath();
		int slash = path.indexOf('/', 1);
		String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
		// a host that serves several services is registered per service as HOST/FIRST-SEGMENT
		String[] segments = path.split("/", 4);
		StandIn standIn = segments.length > 2 && SERVICES.containsKey(host + "/" + segments[2]) ? SERVICES.get(host + "/" + segments[2]) : SERVICES.get(host);
		StandIn.Call call = new StandIn.Call(exchange, slash < 0 ? "/" : path.substring(slash));
		try
		{
			if (standIn == null)
				call.answer(404, "No stand-in for " + host);
			else
				standIn.handle(call);
		}
		catch (Exception e)
		{
			call.answer(500, e.toString());
		}
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Stand-ins at http://localhost:" + server.getAddress().getPort());
	}
}

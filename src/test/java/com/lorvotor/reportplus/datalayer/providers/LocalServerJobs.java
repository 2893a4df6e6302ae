package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.example.Jobs;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job tests against a small server on localhost, started before each test, that hands the requests
 * under its path to handle.
 */
public abstract class LocalServerJobs
{
	private final String path;
	protected HttpServer server;
	@TempDir
	protected Path dir;

	protected LocalServerJobs()
	{
		this("/");
	}

	protected LocalServerJobs(String path)
	{
		this.path = path;
	}

	@BeforeEach
	protected void startServer() throws IOException
	{
		server = Jobs.serve(path, this::handle);
	}

	@AfterEach
	protected void stopServer()
	{
		server.stop(0);
	}

	protected abstract void handle(HttpExchange exchange) throws IOException;

	protected int port()
	{
		return server.getAddress().getPort();
	}
}

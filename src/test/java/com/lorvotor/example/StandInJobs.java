package com.lorvotor.example;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * The job tests against the stand-ins of stubs/: the stand-ins are started and services.endpointUrl
 * points at them while the class's tests run.
 */
abstract class StandInJobs
{
	@TempDir
	Path dir;

	@BeforeAll
	static void startStandIns() throws Exception
	{
		Jobs.standIns();
	}

	@AfterAll
	static void clearEndpoint()
	{
		System.clearProperty("services.endpointUrl");
	}
}

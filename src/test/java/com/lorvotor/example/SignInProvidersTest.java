/*
 * Runs the example host's widget-data call once per provider over a request written to a temporary
 * file, and reads the printed JSON error back. A second test builds an account from a serialized
 * token state and checks what the credentials and the account's string form carry.
 */
package com.lorvotor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.FacebookOAuthProvider;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The providers that build from their JSON settings and need a sign-in are registered by the host,
 * and without credentials a call ends with the data layer's error. A signed-in account gives its
 * token state and id to the credentials made from it.
 */
class SignInProvidersTest
{
	@Test
	void widgetDataWithoutCredentialsGivesTheAuthenticationError(@TempDir Path dir) throws Exception
	{
		// Every provider gets the same request; only the Provider value changes, so a differing
		// result points to that provider alone.
		for (String provider : new String[] { "FACEBOOK", "GOOGLE_ANALYTICS_4", "GOOGLE_SEARCH_CONSOLE", "HUBSPOT", "INSTAGRAM", "LINKEDIN", "QUICK_BOOKS", "SALESFORCE_MARKETING_CLOUD" })
		{
			Path request = dir.resolve(provider + ".json");
			// The request carries no credentials entry, and the item's DataSourceId "ds" matches
			// the data source's Id so the item resolves to this provider.
			Files.write(request, ("{ \"refresh\": true, \"dataSources\": [ { \"_type\": \"DataSourceType\", \"Id\": \"ds\", \"Provider\": \"" + provider + "\", \"Properties\": {}, \"Settings\": {} } ],"
				+ " \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\", \"DataSpec\": { \"_type\": \"TabularDataSpecType\","
				+ " \"DataSourceItem\": { \"_type\": \"DataSourceItemType\", \"Id\": \"item\", \"DataSourceId\": \"ds\", \"HasTabularData\": true, \"Properties\": { \"Entity\": \"COMPANIES\" }, \"Settings\": {}, \"Parameters\": {} },"
				+ " \"Fields\": [ { \"FieldName\": \"Name\", \"FieldType\": \"String\" } ] } } }").getBytes(StandardCharsets.UTF_8));
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// Exit code 1 is expected; the failure message adds the provider and the host's whole
			// output.
			assertEquals(1, ExampleHost.run("widget-data", request.toString(), new PrintStream(out, true, "UTF-8")), provider + ": " + out.toString("UTF-8"));
			// The output is parsed as one JSON object, so the host must print only the error.
			HashMap error = NativeJSONUtility.deserialize(out.toString("UTF-8"));
			assertEquals("Authentication not configured", error.get("errorMessage"), provider);
		}
	}

	@Test
	void aSignedInAccountGivesItsTokenAndId()
	{
		FacebookOAuthProvider account = new FacebookOAuthProvider("ctx");
		// The token state holds access token "a" and user id "u1", which the checks below expect
		// back.
		account.setTokenState(TokenState.loadFromJSON(CPJSONObject.createFromString("{ \"_type\": \"TokenState\", \"token\": { \"access_token\": \"a\" }, \"userInfo\": { \"userId\": \"u1\" } }")));

		AuthenticationToken credentials = AuthenticationToken.fromOAuthProvider(account);

		assertEquals("u1", credentials.getProperty("Id"));
		assertEquals("a", credentials.getTokenState().getToken().getAccessToken());
		// The id also survives the account's string form.
		assertEquals("u1", FacebookOAuthProvider.accountId(account.convertToString()));
	}
}

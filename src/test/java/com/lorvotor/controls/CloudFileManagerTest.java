package com.lorvotor.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Cloud file managers against a small SharePoint-like server on localhost, and AWS request
 * signing against the examples of the Signature Version 4 documentation.
 */
public class CloudFileManagerTest {
	private static final String LIST = "/_api/web/lists(guid'0a1b')";

	private HttpServer _server;
	private String _site;
	private final List<HttpExchange> _received = new ArrayList<HttpExchange>();

	@BeforeEach
	void start() throws IOException {
		_server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		_server.createContext("/", this::handle);
		_server.start();
		_site = "http://localhost:" + _server.getAddress().getPort() + "/sites/team";
	}

	@AfterEach
	void stop() {
		_server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		synchronized (_received) {
			_received.add(ex);
		}
		String uri = ex.getRequestURI().toString();
		int status = 200;
		String reply;
		if (uri.equals("/sites/team" + LIST + "/RootFolder/Folders?$expand=ListItemAllFields"))
			reply = "{\"value\":[{\"Name\":\"Forms\",\"ServerRelativeUrl\":\"/sites/team/Docs/Forms\",\"ListItemAllFields\":{}},"
				+ "{\"Name\":\"2024\",\"ServerRelativeUrl\":\"/sites/team/Docs/2024\",\"ListItemAllFields\":{\"Id\":7}}]}";
		else if (uri.equals("/sites/team" + LIST + "/RootFolder/Files?$expand=ListItemAllFields"))
			reply = "{\"value\":[{\"Name\":\"a.xlsx\",\"ServerRelativeUrl\":\"/sites/team/Docs/a.xlsx\",\"TimeLastModified\":\"2024-03-01T10:00:00Z\",\"ListItemAllFields\":{\"Id\":3}}],"
				+ "\"odata.nextLink\":\"" + _site + LIST + "/RootFolder/Files?page=2\"}";
		else if (uri.equals("/sites/team" + LIST + "/RootFolder/Files?page=2"))
			reply = "{\"value\":[{\"Name\":\"b.csv\",\"ServerRelativeUrl\":\"/sites/team/Docs/b.csv\",\"ListItemAllFields\":{\"Id\":4}}]}";
		else if (uri.equals("/sites/team" + LIST + "/items(3)/File/$value"))
			reply = ex.getRequestHeaders().getFirst("Authorization") == null ? null : "id,name\n1,a\n";
		else if (uri.startsWith("/athena")) {
			reply = "{}";
		} else {
			status = 404;
			reply = "{\"error\":{\"code\":\"-2130575338\",\"message\":\"File Not Found.\"}}";
		}
		if (reply == null) {
			// asks for credentials first, as an on-premises server does
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"team\"");
			status = 401;
			reply = "";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private static TokenState token() {
		CPJSONObject json = new CPJSONObject();
		json.setValueForKey("access_token", "abc");
		TokenState state = new TokenState();
		state.setToken(new TokenObject(json));
		return state;
	}

	@Test
	void libraryListingBecomesFoldersAndFilesWithTheirListItems() throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<Object>();
		SharePointFileManager manager = new SharePointFileManager("ctx", token());
		new SimpleRequestManager().executeAndManage(manager.getFilesInFolder(_site + LIST + "/RootFolder", result::complete,
			error -> result.complete(error)));
		ArrayList files = (ArrayList)result.get(10, TimeUnit.SECONDS);

		// the Forms folder has no list item and is left out; the files come from both pages
		assertEquals(3, files.size());
		SharePointFolder folder = (SharePointFolder)files.get(0);
		assertEquals("2024", folder.getName());
		assertTrue(folder.getIsFolder());
		assertEquals(_site + LIST + "/items(7)/Folder", folder.getPathIdentifier());
		SharePointFile file = (SharePointFile)files.get(1);
		assertEquals("a.xlsx", file.getName());
		assertEquals(_site, file.getParentWebUrl());
		assertEquals("0a1b", SharePointFile.extractListId(file.getPathIdentifier()));
		assertEquals("3", SharePointFile.extractListItemId(file.getPathIdentifier()));
		assertEquals(_site, SharePointFileBase.getParentWebUrlFromPathIdentifier(file.getPathIdentifier()));
		assertEquals(2024, file.getModifiedDate().getRawDate().get(java.util.Calendar.YEAR));
		assertEquals("b.csv", ((CloudFile)files.get(2)).getName());
		assertEquals("Bearer abc", _received.get(0).getRequestHeaders().getFirst("Authorization"));
	}

	@Test
	void rootListingWithoutSiteUrlEndsWithAnError() throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<Object>();
		SharePointFileManager manager = new SharePointFileManager("ctx", token());
		new SimpleRequestManager().executeAndManage(manager.getFilesInFolder("", result::complete, error -> result.complete(error)));
		assertTrue(result.get(10, TimeUnit.SECONDS) instanceof CloudError);
	}

	@Test
	void onPremisesDownloadAnswersTheChallengeAndSavesTheFile() throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<Object>();
		SharePointFileManager manager = new SharePointFileManager("ctx", _site, () -> new RQCredentials("joe", "secret", null));
		String path = SharePointFileBase.createPathIdentifier(_site, "{0A1B}", "3", "/sites/team/docs/a.xlsx", false);
		Request download = manager.downloadFile(path, null, null, result::complete, error -> result.complete(error));
		new SimpleRequestManager().executeAndManage(download);

		String filePath = (String)result.get(10, TimeUnit.SECONDS);
		assertEquals("id,name\n1,a\n", new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8));
	}

	@Test
	void missingFileBecomesCloudErrorWithStatusAndBody() throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<Object>();
		SharePointFileManager manager = new SharePointFileManager("ctx", token());
		String path = SharePointFileBase.createPathIdentifier(_site, "0a1b", "99", "/sites/team/docs/gone.xlsx", false);
		new SimpleRequestManager().executeAndManage(manager.getMetadata(path, result::complete, error -> result.complete(error)));

		CloudError error = (CloudError)result.get(10, TimeUnit.SECONDS);
		assertEquals(404, error.getErrorCode());
		assertTrue(error.getErrorMessage().contains("File Not Found."));
		assertNull(error.getErrorType());
	}

	@Test
	void signatureMatchesTheDocumentedExamples() throws Exception {
		HashMap headers = new HashMap();
		headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		AmazonClient iam = new AmazonClient("AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY", null, "us-east-1");
		HashMap signed = iam.sign("iam", "GET", "https://iam.amazonaws.com/?Action=ListUsers&Version=2010-05-08", headers, "",
			Instant.parse("2015-08-30T12:36:00Z").toEpochMilli());
		assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/iam/aws4_request, SignedHeaders=content-type;host;x-amz-date, "
			+ "Signature=5d672d79c15b13162d9279b0855cfba6789a8edb4c82c400e06b5924a6f2b5d7", signed.get("Authorization"));

		headers = new HashMap();
		headers.put("Range", "bytes=0-9");
		AmazonClient s3 = new AmazonClient("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", null, "us-east-1");
		signed = s3.sign("s3", "GET", "https://examplebucket.s3.amazonaws.com/test.txt", headers, "", Instant.parse("2013-05-24T00:00:00Z").toEpochMilli());
		assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, SignedHeaders=host;range;x-amz-content-sha256;x-amz-date, "
			+ "Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41", signed.get("Authorization"));
	}

	@Test
	void requestIsSignedAsItIsSent() throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<Object>();
		AmazonClient client = new AmazonClient("AKIDEXAMPLE", "secret", "session", "us-east-1");
		String url = "http://localhost:" + _server.getAddress().getPort() + "/athena/?x=a%20b";
		client.createRequestBuilder("athena").setURL(url).setHttpMethod(SessionHTTPMethod.POST).addHeader("X-Amz-Target", "AmazonAthena.ListDatabases")
			.setContentType("application/x-amz-json-1.1").setBody("{\"MaxResults\":50}")
			.setSuccessHandler(result::complete).setErrorHandler(result::complete).buildAndExecute();
		assertTrue(result.get(10, TimeUnit.SECONDS) instanceof CPJSONObject);

		HttpExchange received = _received.get(0);
		String amzDate = received.getRequestHeaders().getFirst("X-Amz-Date");
		HashMap headers = new HashMap();
		headers.put("X-Amz-Target", "AmazonAthena.ListDatabases");
		headers.put("Content-Type", "application/x-amz-json-1.1");
		long time = Instant.from(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssX").withZone(ZoneOffset.UTC).parse(amzDate)).toEpochMilli();
		HashMap expected = client.sign("athena", "POST", url, headers, "{\"MaxResults\":50}", time);
		assertEquals(expected.get("Authorization"), received.getRequestHeaders().getFirst("Authorization"));
		assertEquals("session", received.getRequestHeaders().getFirst("X-Amz-Security-Token"));
	}
}

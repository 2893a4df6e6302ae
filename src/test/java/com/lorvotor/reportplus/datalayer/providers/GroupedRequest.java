/*
 * Static builders hand the SQL dialect tests the same Region, OrderDate and Amount request pieces.
 * fields gives the field list with its filter and sort, spec the summarization over those names,
 * and metadata the matching dataset under any table name. verifyAtClosedPort turns provider
 * properties and credentials into a request file, runs the example host's verify-connection
 * command on it and returns the printed error as a map. Every call builds fresh objects, so
 * callers may change what they get back.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.example.ExampleHost;
import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationRegularField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The request the SQL dialect tests share: Region filtered to North and O'Hare and sorted
 * descending, OrderDate grouped by quarter, the sum of Amount; and a verify-connection call
 * through the example host against a closed port on localhost.
 */
public class GroupedRequest {

	/**
	 * Each region becomes a FilterValue whose name and value are the same. With no arguments the
	 * selected-values filter is left with an empty list.
	 */
	public static ArrayList<Field> fields(String... regions) {
		StringFilter filter = new StringFilter();
		filter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
		for (String region : regions)
			filter.getSelectedValues().add(new FilterValue(region, region));
		Field region = new Field("Region", "Region", DashboardDataType.STRING1);
		region.setFilter(filter);
		region.setSorting(DashboardSortingType.DESC);
		return new ArrayList<Field>(Arrays.asList(region, new Field("OrderDate", "OrderDate", DashboardDataType.DATE), new Field("Amount", "Amount", DashboardDataType.NUMBER)));
	}

	public static ArrayList<Field> fields() {
		// The apostrophe in O'Hare tests how each dialect quotes a string literal.
		return fields("North", "O'Hare");
	}

	/**
	 * Rows are Region first, then OrderDate grouped by quarter; the one value is the sum of
	 * Amount.
	 */
	public static SummarizationSpec spec() {
		SummarizationSpec spec = new SummarizationSpec();
		SummarizationRegularField row = new SummarizationRegularField();
		row.setFieldName("Region");
		spec.getRows().add(row);
		SummarizationDateField quarter = new SummarizationDateField();
		quarter.setFieldName("OrderDate");
		quarter.setDateAggregationType(DashboardDateAggregationType.QUARTER);
		spec.getRows().add(quarter);
		SummarizationValueField sum = new SummarizationValueField();
		sum.setFieldName("Amount");
		sum.setAggregationType(DashboardAggregationType.SUM);
		spec.getValues().add(sum);
		return spec;
	}

	/**
	 * The three fields carry the same names and types as fields(), so the spec's field names
	 * resolve against this metadata.
	 */
	public static DatasetMetadata metadata(String table) {
		DatasetMetadata metadata = new DatasetMetadata(table);
		metadata.addField(new DatasetField("Region", DashboardDataType.STRING1));
		metadata.addField(new DatasetField("OrderDate", DashboardDataType.DATE));
		metadata.addField(new DatasetField("Amount", DashboardDataType.NUMBER));
		return metadata;
	}

	/**
	 * Runs verify-connection for a data source of the provider on localhost at a port nobody
	 * listens on, and returns the error the host prints.
	 */
	public static HashMap verifyAtClosedPort(Path dir, String provider, HashMap properties, HashMap credentials) throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port. The socket is closed as soon as the
		// number is read, so nothing listens there when the host connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		properties.put("Host", "localhost");
		// The port is stored as an Integer in the properties, not as a string.
		properties.put("Port", port);
		HashMap dataSource = new HashMap();
		// The Id "ds" is the key under which the credentials are filed below, linking them to this
		// data source.
		dataSource.put("_type", "DataSourceType");
		dataSource.put("Id", "ds");
		dataSource.put("Provider", provider);
		dataSource.put("Properties", properties);
		dataSource.put("Settings", new HashMap());
		HashMap request = new HashMap();
		request.put("dataSource", dataSource);
		HashMap credentialsById = new HashMap();
		credentialsById.put("ds", credentials);
		request.put("credentials", credentialsById);
		// The request file goes into the caller's directory, so a JUnit temp directory cleans it
		// up.
		Path file = Files.createTempFile(dir, "verify", ".json");
		Files.write(file, NativeJSONUtility.serialize(request).getBytes(StandardCharsets.UTF_8));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int exitCode = ExampleHost.run("verify-connection", file.toString(), new PrintStream(out, true, "UTF-8"));
		// The output is parsed before the exit code is checked, so an unexpected success still
		// shows what the host printed.
		HashMap error = NativeJSONUtility.deserialize(out.toString("UTF-8"));
		// Only exit code 1 counts as the expected failure; 0 or any other code raises
		// AssertionError.
		if (exitCode != 1)
			throw new AssertionError("verify-connection succeeded at closed port " + port + ": " + error);
		// The port is added to the returned map so callers can match it against the error text.
		error.put("port", port);
		return error;
	}

	/**
	 * Fixed username and password credentials of type usernamePassword, for providers that ask for
	 * an account.
	 */
	public static HashMap userPassword() {
		HashMap credentials = new HashMap();
		credentials.put("type", "usernamePassword");
		credentials.put("username", "u");
		credentials.put("password", "p");
		return credentials;
	}
}

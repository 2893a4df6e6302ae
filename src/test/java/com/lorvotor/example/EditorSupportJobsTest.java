/*
 * Exercises EditorSupportService and DataAnalysisTool over CSV files in the test resources, either
 * through Jobs.run with JSON requests built from string templates or by calling the service
 * directly with callbacks. Requests pair the csv and local-files data sources with item(file),
 * which points at the file through a nested local-files resource item; seriesWidget adds a
 * quarterly summary and one post-transformation. Callback calls are bridged to CompletableFutures,
 * where error callbacks complete them exceptionally with an AssertionError and await waits up to
 * 30 seconds. Each test has its own temporary dir, which context() also uses as the cache root.
 */
package com.lorvotor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.CachedResourceDateRequest;
import com.lorvotor.reportplus.datalayer.DataAnalysisTool;
import com.lorvotor.reportplus.datalayer.DataStatsRequest;
import com.lorvotor.reportplus.datalayer.EditorExpressionInfo;
import com.lorvotor.reportplus.datalayer.EditorSupportService;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.IDataTableResult;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.WidgetDataRequestDTO;
import com.lorvotor.reportplus.datalayer.engine.DataLayerContext;
import com.lorvotor.reportplus.datalayer.engine.TransformDataset;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionDescriptor;
import com.lorvotor.reportplus.datalayer.providers.local.LocalResourceProvider;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor support and data layer calls beyond the widget jobs, on CSV files: forecast, outliers
 * and regression of a widget, cached resource date and clear cache, suggested widgets from the data
 * stats, a resource, the CSV parameters, the expression editor calls and the query of a CSV item;
 * then the rules they rest on.
 * Data: api-series.csv (quarterly seasonal, linear and spiky series), api-semicolons.csv, api-ranking.csv,
 * api-strings.csv, api-numbers.csv and csv-orders.csv.
 */
class EditorSupportJobsTest
{
	/**
	 * A path relative to the working directory, put into each item's local: URI.
	 */
	private static final String FOLDER = "src/test/resources/com/lorvotor/example";

	/**
	 * Its Id "csv" is what every item's DataSourceId refers to.
	 */
	private static final String CSV = "{ \"_type\": \"DataSourceType\", \"Id\": \"csv\", \"Provider\": \"CSVLOCALFILEPROVIDER\", \"Properties\": {}, \"Settings\": {} }";

	private static final String LOCAL_FILES = "{ \"_type\": \"DataSourceType\", \"Id\": \"local-files\", \"Provider\": \"LOCALFILE\", \"Properties\": {}, \"Settings\": {} }";

	/**
	 * Both sources are listed so a request can resolve the CSV item and the local-files item
	 * nested in it.
	 */
	private static final String SOURCES = "[" + CSV + ", " + LOCAL_FILES + "]";

	@TempDir
	Path dir;

	/**
	 * The placeholders are replaced in order ID, FILE, FOLDER; item("api-series.csv") gives Id
	 * "api-series", resource Id "api-series-file", Title "api-series.csv" and URI
	 * "local:src/test/resources/com/lorvotor/example/api-series.csv".
	 */
	private static String item(String file)
	{
		return """
			{ "_type": "DataSourceItemType", "Id": "ID", "Title": "FILE", "DataSourceId": "csv", "HasTabularData": true,
			  "Properties": {}, "Settings": {}, "Parameters": {},
			  "ResourceItem": { "_type": "DataSourceItemType", "Id": "ID-file", "Title": "FILE", "DataSourceId": "local-files",
			    "Properties": { "URI": "local:FOLDER/FILE" }, "Settings": {}, "Parameters": {} } }"""
			.replace("ID", file.replace(".csv", "")).replace("FILE", file).replace("FOLDER", FOLDER);
	}

	/** The file item alone, as the local files list it. */
	private static String fileItem(String file)
	{
		String item = item(file);
		// Keeps the text after the ResourceItem key and drops the last character, the outer item's
		// closing brace, which item's template puts right after the nested item's.
		return item.substring(item.indexOf("\"ResourceItem\": ") + "\"ResourceItem\": ".length(), item.length() - 1);
	}

	/** A widget over api-series.csv: sums of the given columns by quarter, then the transformation. */
	private static String seriesWidget(String transformation, String... values)
	{
		// Each named column becomes a Sum value field.
		List<String> valueFields = new ArrayList<>();
		for (String value : values)
			valueFields.add("{ \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"" + value + "\", \"AggregationType\": \"Sum\" }");
		// The transformation text is inserted as given, so an empty string leaves
		// PostTransformations empty; rows are Date grouped by quarter.
		return "{ \"dataSources\": " + SOURCES + ", \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\", \"Title\": \"W\","
			+ " \"PostTransformations\": [" + transformation + "],"
			+ " \"DataSpec\": { \"_type\": \"TabularDataSpecType\", \"DataSourceItem\": " + item("api-series.csv") + ","
			+ " \"Fields\": [ { \"FieldName\": \"Date\", \"FieldType\": \"Date\" }, { \"FieldName\": \"Seasonal\", \"FieldType\": \"Number\" },"
			+ " { \"FieldName\": \"Linear\", \"FieldType\": \"Number\" }, { \"FieldName\": \"Spiky\", \"FieldType\": \"Number\" } ],"
			+ " \"SummarizationSpec\": { \"Rows\": [ { \"_type\": \"SummarizationDateFieldType\", \"FieldName\": \"Date\", \"DateAggregationType\": \"Quarter\" } ],"
			+ " \"Values\": [" + String.join(", ", valueFields) + "] } } } }";
	}

	private static String forecast(int seasonLength)
	{
		// Four quarters ahead with bounds; only the season length varies between tests.
		return "{ \"_type\": \"ForecastingTransformationType\", \"PeriodsToForecast\": 4, \"SeasonLength\": " + seasonLength
			+ ", \"PeriodType\": \"Quarter\", \"IncludeBounds\": true }";
	}

	private Object call(String call, String request) throws Exception
	{
		// Every call through here must end with exit code 0.
		return Jobs.run(dir, call, request, 0);
	}

	private HashMap table(String request) throws Exception
	{
		// The Table map of the widget-data result, which column() reads.
		return (HashMap) ((HashMap) call("widget-data", request)).get("Table");
	}

	/** Values of the data column named name, or its formatted labels; null when there is none. */
	private static List<Object> column(HashMap table, String name)
	{
		// Returns the first column with that Name: its Values when present, otherwise the
		// FormattedValue of each cell, which is how the dates come back as labels such as
		// "2023-Q4".
		for (Object item : (ArrayList) table.get("DataColumns"))
		{
			HashMap column = (HashMap) item;
			if (!name.equals(column.get("Name")))
				continue;
			if (column.containsKey("Values"))
				return (List<Object>) column.get("Values");
			List<Object> labels = new ArrayList<>();
			for (Object cell : (ArrayList) column.get("Cells"))
				labels.add(((HashMap) cell).get("FormattedValue"));
			return labels;
		}
		return null;
	}

	private static void assertValues(List<Double> expected, List<Object> actual, double delta)
	{
		// The sizes are compared first so a shorter actual list fails with its contents rather
		// than an index error.
		assertEquals(expected.size(), actual.size(), actual.toString());
		for (int i = 0; i < expected.size(); i++)
			assertEquals(expected.get(i), (Double) actual.get(i), delta, actual.toString());
	}

	/** A context with every provider, caching under the test's own folder. */
	private DataLayerContext context(EditorSupportService service)
	{
		// The host's context with the cache moved into this test's temporary dir.
		DataLayerContext context = ExampleHost.createContext(service);
		context.getSettings().getGeneral().setCachePath(dir.resolve("cache").toString());
		return context;
	}

	private static <T> T await(CompletableFuture<T> future) throws Exception
	{
		// get wraps an AssertionError from an error callback in an ExecutionException, so a
		// failing call fails the test, and a call that never calls back fails after 30 seconds.
		return future.get(30, TimeUnit.SECONDS);
	}

	/** The suggested widgets for the CSV file by title, with their data, in the order they come. */
	private LinkedHashMap<String, IDataTable> suggestedWidgets(String file) throws Exception
	{
		// A data stats request for the file's CSV item, in a context carrying both data sources.
		EditorSupportService service = new EditorSupportService();
		HashMap json = NativeJSONUtility.deserialize("{ \"DataSources\": " + SOURCES + " }");
		DataStatsRequest request = new DataStatsRequest(new RequestContext(json), BaseDataSource.fromJson(NativeJSONUtility.deserialize(CSV)),
			BaseDataSourceItem.fromJson(NativeJSONUtility.deserialize(item(file))));

		// Insertion order keeps the order the results arrive in; a repeated title would replace
		// the earlier entry.
		LinkedHashMap<String, IDataTable> widgets = new LinkedHashMap<>();
		CompletableFuture<Object> done = new CompletableFuture<>();
		// Each result is stored under its widget's title, the done callback completes the future,
		// and an error fails it with the message.
		DataAnalysisTool.getSuggestedWidgets(context(service), request, result -> widgets.put(result.getWidget().getTitle(), result.getResult().getTable()),
			() -> done.complete(null), e -> done.completeExceptionally(new AssertionError(e.getErrorMessage())));
		await(done);
		return widgets;
	}

	private static Field field(String name, String label, DashboardDataType type, String expression)
	{
		Field field = new Field();
		field.setFieldName(name);
		field.setFieldLabel(label);
		field.setFieldType(type);
		// A field is calculated exactly when it has an expression.
		field.setIsCalculated(expression != null);
		field.setExpression(expression);
		return field;
	}

	private static ArrayList<Field> fields(Field... extra)
	{
		// Amount's label differs from its name so label and name swaps can be seen; Region's label
		// equals its name.
		ArrayList<Field> fields = new ArrayList<>(Arrays.asList(field("Amount", "Sales Amount", DashboardDataType.NUMBER, null),
			field("Region", "Region", DashboardDataType.STRING1, null), field("Date", "Date", DashboardDataType.DATE, null)));
		fields.addAll(Arrays.asList(extra));
		return fields;
	}

	/** The result type of the expression, or the error message. */
	private static Object resultType(String expression, Field current, ArrayList<Field> fields, ArrayList<String> functions)
	{
		// Whichever callback runs writes out[0], the type or the error message; out[0] is read as
		// soon as the call returns, so a callback that ran later would leave null.
		Object[] out = new Object[1];
		new EditorSupportService().getExpressionResultType(expression, current, fields, new ArrayList(), functions,
			type -> out[0] = type, error -> out[0] = error.getErrorMessage());
		return out[0];
	}

	// --- one test a job ---

	@Test
	void forecastContinuesTheSeasonAfterTheLastQuarter() throws Exception
	{
		// Twelve actual quarters, 2021-Q1 to 2023-Q4, at rows 0 to 11.
		HashMap table = table(seriesWidget(forecast(4), "Seasonal"));

		// Row 11 is the last actual quarter and rows 12 to 15 the four forecast quarters.
		assertEquals(Arrays.asList("2023-Q4", "2024-Q1", "2024-Q2", "2024-Q3", "2024-Q4"), column(table, "Date").subList(11, 16));
		List<Object> forecast = column(table, "Forecast");
		// The first two rows have no forecast.
		assertEquals(Arrays.asList(null, null), forecast.subList(0, 2));
		// The last actual value joins the line, then the season 105, 95, 115, 85 repeats
		assertValues(Arrays.asList(85.0, 105.0, 95.0, 115.0, 85.0), forecast.subList(11, 16), 0.01);
		// Only the four forecast rows are checked for lower < forecast < upper.
		for (int row = 12; row < 16; row++)
			assertTrue((Double) column(table, "Lower").get(row) < (Double) forecast.get(row)
				&& (Double) forecast.get(row) < (Double) column(table, "Upper").get(row));
	}

	@Test
	void outliersKeepTheValuesOutsideTheQuartileFences() throws Exception
	{
		// The outlier column holds the value where a quarter is outside the fences and null
		// elsewhere.
		HashMap table = table(seriesWidget("{ \"_type\": \"OutliersTransformationType\" }", "Spiky"));

		// Quartiles 10.75 and 12.25 put the fences at 8.5 and 14.5
		assertEquals(Arrays.asList(null, null, null, null, null, 90.0, null, null, null, null, -40.0, null), column(table, "IsOutlier.Sum of Spiky"));
	}

	@Test
	void linearRegressionFitsTheHistoryAndExtendsIt() throws Exception
	{
		// Linear rises by 10 a quarter from 100 at row 0 to 210 at row 11, so the fit continues
		// with 220 and 230 at rows 12 and 13.
		HashMap table = table(seriesWidget("{ \"_type\": \"LinearRegressionTransformationType\", \"PeriodsToForecast\": 2 }", "Linear"));

		assertEquals(Arrays.asList("2024-Q1", "2024-Q2"), column(table, "Date").subList(12, 14));
		assertValues(Arrays.asList(100.0, 110.0, 210.0, 220.0, 230.0), Arrays.asList(column(table, "Forecast").get(0),
			column(table, "Forecast").get(1), column(table, "Forecast").get(11), column(table, "Forecast").get(12), column(table, "Forecast").get(13)), 1e-9);
	}

	@Test
	void cachedResourceDateIsTheDateOfTheDownload() throws Exception
	{
		// Loads the widget's data first so the file is downloaded into the cache; the table itself
		// is not checked.
		table(seriesWidget("", "Linear"));
		HashMap date = (HashMap) call("cached-resource-date", "{ \"dataSource\": " + LOCAL_FILES + ", \"dataSourceItem\": " + item("api-series.csv") + " }");

		// Only the JSON type of the result is checked, not the date itself.
		assertEquals("date", date.get("_type"));
	}

	@Test
	void clearCacheDropsTheDownloadsAndTheirDates() throws Exception
	{
		EditorSupportService service = new EditorSupportService();
		// One context for every call, so all of them share one cache folder.
		DataLayerContext context = context(service);
		CachedResourceDateRequest dateRequest = new CachedResourceDateRequest(BaseDataSource.fromJson(NativeJSONUtility.deserialize(LOCAL_FILES)),
			BaseDataSourceItem.fromJson(NativeJSONUtility.deserialize(item("api-series.csv"))));

		CompletableFuture<Object> before = new CompletableFuture<>();
		service.getCachedResourceDate(context, dateRequest, before::complete, e -> before.completeExceptionally(new AssertionError(e.getErrorMessage())));
		// Nothing has been downloaded yet, so there is no date.
		assertNull(await(before));

		CompletableFuture<Object> data = new CompletableFuture<>();
		service.getWidgetData(context, new WidgetDataRequestDTO(NativeJSONUtility.deserialize(seriesWidget("", "Linear"))), data::complete,
			e -> data.completeExceptionally(new AssertionError(e.getErrorMessage())));
		await(data);
		CompletableFuture<Object> cached = new CompletableFuture<>();
		service.getCachedResourceDate(context, dateRequest, cached::complete, e -> cached.completeExceptionally(new AssertionError(e.getErrorMessage())));
		// Loading the widget's data stores the file, so a date now exists.
		assertNotNull(await(cached));

		CompletableFuture<Object> cleared = new CompletableFuture<>();
		service.clearCache(context, () -> cleared.complete(null), e -> cleared.completeExceptionally(new AssertionError(e.getErrorMessage())));
		await(cleared);
		CompletableFuture<Object> after = new CompletableFuture<>();
		service.getCachedResourceDate(context, dateRequest, after::complete, e -> after.completeExceptionally(new AssertionError(e.getErrorMessage())));
		// After clearCache the date is gone again.
		assertNull(await(after));
		// The downloaded copies are gone with their entries
		for (String category : new String[] { "download", "dataset" })
			if (Files.exists(dir.resolve("cache").resolve(category)))
				try (Stream<Path> files = Files.list(dir.resolve("cache").resolve(category)))
				{
					assertEquals(0, files.count(), category);
				}
	}

	@Test
	void suggestedWidgetsPairTheCategoriesWithTheMeasures() throws Exception
	{
		LinkedHashMap<String, IDataTable> widgets = suggestedWidgets("csv-orders.csv");

		// Strings come before dates; Amount and Qty have few values but are left out as categories
		assertEquals(Arrays.asList("By Region", "Amount by Region", "Qty by Region", "By Product", "Amount by Product", "Qty by Product",
			"By Date", "Amount by Date", "Qty by Date"), new ArrayList<>(widgets.keySet()));
		IDataTable amountByRegion = widgets.get("Amount by Region");
		// getValue takes the row first and the column second: column 0 holds the regions, column 1
		// the amounts.
		assertEquals(Arrays.asList("East", "North", "South", 100.0, 150.0, 100.0), Arrays.asList(amountByRegion.getValue(0, 0), amountByRegion.getValue(1, 0),
			amountByRegion.getValue(2, 0), amountByRegion.getValue(0, 1), amountByRegion.getValue(1, 1), amountByRegion.getValue(2, 1)));
	}

	@Test
	void aResourceLoadsAsItsFile() throws Exception
	{
		// A resource spec over the file item alone, with no CSV item around it.
		HashMap info = (HashMap) call("resource", "{ \"dataSources\": [" + LOCAL_FILES + "], \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\","
			+ " \"DataSpec\": { \"_type\": \"ResourceDataSpecType\", \"DataSourceItem\": " + fileItem("api-series.csv") + " } } }");

		assertEquals("api-series.csv", info.get("FileName"));
		assertEquals("text/csv", info.get("ContentType"));
	}

	@Test
	void aResourceBundledInAJarKeepsItsNameAndType() throws Exception
	{
		// A jar entry's stream cannot be reset, so the provider reads it from a copy in a temporary file
		Path jar = dir.resolve("samples.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
		{
			// The jar needs a class of its own for the resources to be looked up beside.
			out.putNextEntry(new JarEntry("com/lorvotor/example/Jobs.class"));
			out.write(Jobs.class.getResourceAsStream("Jobs.class").readAllBytes());
			out.putNextEntry(new JarEntry("Samples/sales.csv"));
			out.write("Region,Amount\nNorth,1\n".getBytes(StandardCharsets.UTF_8));
		}
		// The resources are looked up beside a class of that jar
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, null))
		{
			LocalResourceProvider.setResourcesClass(loader.loadClass(Jobs.class.getName()));
			HashMap info = (HashMap) call("resource", "{ \"dataSources\": [" + LOCAL_FILES + "], \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\","
				+ " \"DataSpec\": { \"_type\": \"ResourceDataSpecType\", \"DataSourceItem\": " + fileItem("sales.csv").replace("local:" + FOLDER, "resource:/Samples") + " } }, \"refresh\": true }");

			assertEquals(Arrays.asList("sales.csv", "text/csv"), Arrays.asList(info.get("FileName"), info.get("ContentType")));
		}
		finally
		{
			// The resources class is static state, so it is reset even when the test fails,
			// keeping it from leaking into other tests.
			LocalResourceProvider.setResourcesClass(null);
		}
	}

	@Test
	void csvParametersAreOfferedAndReadTheFile() throws Exception
	{
		String item = item("api-semicolons.csv");
		// The parameters job for the CSV item of api-semicolons.csv.
		ArrayList parameters = (ArrayList) call("parameters", "{ \"dataSource\": " + CSV + ", \"dataSourceMetaDataItem\": { \"_type\": \"MetadataItemType\","
			+ " \"Id\": \"semicolons\", \"DataSource\": " + CSV + ", \"DataSourceItem\": " + item + " } }");
		List<Object> names = new ArrayList<>();
		for (Object parameter : parameters)
			names.add(((HashMap) parameter).get("Name"));
		assertEquals(Arrays.asList("DateFormat", "Encoding", "Separator"), names);

		// 02/01/2024, 03/01/2024 and 04/02/2024 read month first unless the date format says otherwise
		String request = "{ \"dataSources\": " + SOURCES + ", \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\","
			+ " \"DataSpec\": { \"_type\": \"TabularDataSpecType\", \"DataSourceItem\": " + item + ", \"Fields\": [ { \"FieldName\": \"Day\", \"FieldType\": \"Date\" },"
			+ " { \"FieldName\": \"Region\", \"FieldType\": \"String\" }, { \"FieldName\": \"Amount\", \"FieldType\": \"Number\" } ],"
			+ " \"SummarizationSpec\": { \"Rows\": [ { \"_type\": \"SummarizationDateFieldType\", \"FieldName\": \"Day\", \"DateAggregationType\": \"Month\" } ],"
			+ " \"Values\": [ { \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"Amount\", \"AggregationType\": \"Sum\" } ] } } } }";
		HashMap table = table(request);
		// With no date format, 02/01, 03/01 and 04/02 fall in February, March and April.
		assertEquals(Arrays.asList("Feb-2024", "Mar-2024", "Apr-2024", "Grand Total"), column(table, "Day"));
		// The item's own parameters come first, its file's after
		table = table(request.replaceFirst("\"Parameters\": \\{\\}", "\"Parameters\": { \"DateFormat\": \"dd/MM/yyyy\", \"Separator\": \";\" }"));
		// Read day first, 02/01 and 03/01 both fall in January and 04/02 in February.
		assertEquals(Arrays.asList("Jan-2024", "Feb-2024", "Grand Total"), column(table, "Day"));
		// January sums to 30 and February to 5, with 35 as the total.
		assertEquals(Arrays.asList(30.0, 5.0, 35.0), column(table, "Sum of Amount"));
	}

	@Test
	void expressionFunctionsAreListedByCategory()
	{
		List<String> names = new ArrayList<>();
		// Names are collected as category/name to check both at once.
		for (Object descriptor : new EditorSupportService().getExpressionFunctions())
			names.add(((ExprFunctionDescriptor) descriptor).getCategoryName() + "/" + ((ExprFunctionDescriptor) descriptor).getName());

		assertTrue(names.containsAll(Arrays.asList("logic/if", "date/year", "string/upper", "math/abs", "aggregation/sum")), names.toString());
		// Deprecated functions still evaluate but are not offered
		assertFalse(names.contains("information/isnumber"));
	}

	@Test
	void editorExpressionsSwapFieldLabelsAndNames()
	{
		EditorSupportService service = new EditorSupportService();
		Object[] info = new Object[1];
		// The label [Sales Amount] is mapped to the field name [Amount] in the internal
		// expression.
		service.getEditorExpressionInfo("[Sales Amount] * 2", null, fields(), new ArrayList(), null, result -> info[0] = result,
			error -> info[0] = error.getErrorMessage());

		assertEquals("[Amount] * 2", ((EditorExpressionInfo) info[0]).getInternalExpression());
		assertEquals(DashboardDataType.NUMBER, ((EditorExpressionInfo) info[0]).getResultType());
		// getEditorExpression goes the other way, names back to labels; [Region] stays as it is
		// since its label equals its name.
		assertEquals("[Sales Amount] * 2 + LEN([Region])", service.getEditorExpression("[Amount] * 2 + LEN([Region])", fields()));
	}

	@Test
	void aWidgetDatasetOfTheHostsRequestHoldsTheSummedRows() throws Exception
	{
		EditorSupportService service = new EditorSupportService();
		DataLayerContext context = context(service);
		WidgetDataRequestDTO request = new WidgetDataRequestDTO(NativeJSONUtility.deserialize(seriesWidget("", "Linear")));
		CompletableFuture<Object> dataset = new CompletableFuture<>();
		// getWidgetDataset hands back the dataset before any rows are read.
		service.getWidgetDataset(context, request, dataset::complete, e -> dataset.completeExceptionally(new AssertionError(e.getErrorMessage())));
		CompletableFuture<InMemoryDataTable> rows = new CompletableFuture<>();
		((TransformDataset) await(dataset)).getDataset().getTabularData(context, request.getContext(), 100, rows::complete,
			e -> rows.completeExceptionally(new AssertionError(e.getErrorMessage())));

		// 12 quarters of Linear, 100 to 210, without the totals row
		assertEquals(12, await(rows).getRowCount());
		// Column 1 is the Linear sum, read at the first and last quarter.
		assertEquals(Arrays.asList(100.0, 210.0), Arrays.asList(await(rows).getDataColumn(1).getValue(0), await(rows).getDataColumn(1).getValue(11)));
		CompletableFuture<String> error = new CompletableFuture<>();
		// With the provider name changed to NONE the request must end in the error callback; a
		// dataset would fail the test.
		service.getWidgetDataset(context, new WidgetDataRequestDTO(NativeJSONUtility.deserialize(seriesWidget("", "Linear").replace("CSVLOCALFILEPROVIDER", "NONE"))),
			d -> error.completeExceptionally(new AssertionError(d)), e -> error.complete(e.getErrorMessage()));
		assertNotNull(await(error));
	}

	@Test
	void aPreLoadedCsvItemEndsInTheSuccessBlockAndItsDataFollows() throws Exception
	{
		EditorSupportService service = new EditorSupportService();
		DataLayerContext context = context(service);
		CompletableFuture<Object> loaded = new CompletableFuture<>();
		// The success callback completes the future; an error fails it.
		service.preLoadWidgetData(context, new WidgetDataRequestDTO(NativeJSONUtility.deserialize(seriesWidget("", "Linear"))), () -> loaded.complete(null),
			e -> loaded.completeExceptionally(new AssertionError(e.getErrorMessage())));
		await(loaded);
		CompletableFuture<IDataTableResult> data = new CompletableFuture<>();
		service.getWidgetData(context, new WidgetDataRequestDTO(NativeJSONUtility.deserialize(seriesWidget("", "Linear"))), data::complete,
			e -> data.completeExceptionally(new AssertionError(e.getErrorMessage())));

		// Row 12 is the totals row: the 12 Linear values from 100 to 210 add up to (100 + 210) ×
		// 12 / 2 = 1860.
		assertEquals(1860.0, await(data).getTable().getValue(12, 1));
	}

	@Test
	void aCsvItemHasNoQueryAndNoUrlBinding() throws Exception
	{
		EditorSupportService service = new EditorSupportService();
		BaseDataSource csv = BaseDataSource.fromJson(NativeJSONUtility.deserialize(CSV));
		BaseDataSourceItem orders = BaseDataSourceItem.fromJson(NativeJSONUtility.deserialize(item("csv-orders.csv")));

		CompletableFuture<String> error = new CompletableFuture<>();
		// A result passed to the query callback would fail the test; the error message is what is
		// checked.
		service.getQuery(context(service), null, csv, orders, null, query -> error.completeExceptionally(new AssertionError(query)),
			e -> error.complete(e.getErrorMessage()));

		assertEquals("DataProvider is not SSAS or SQL based provider", await(error));
		// Neither URL binding nor a default binding expression exists for a CSV item.
		assertFalse(service.supportsUrlBinding(csv, orders));
		assertNull(service.getDefaultUrlBindingExpression(csv, orders));
	}

	// --- the rules those jobs rest on ---

	@Test
	void forecastsFollowTheTrendAndNeedTwoSeasonsOfFourPeriods() throws Exception
	{
		// Two value columns under one forecast.
		HashMap table = table(seriesWidget(forecast(4), "Seasonal", "Linear"));
		// With two series every column name tells its series; the trend goes on
		assertNotNull(column(table, "Forecast.Sum of Seasonal"));
		// The Linear trend of 10 a quarter goes on from 210: 220, 230, 240, 250, within 0.5.
		assertValues(Arrays.asList(220.0, 230.0, 240.0, 250.0), column(table, "Forecast.Sum of Linear").subList(12, 16), 0.5);

		// Seasons of 8 need 16 quarters, seasons of 3 are too short: the table stays as it was
		for (int seasonLength : new int[] { 8, 3 })
		{
			table = table(seriesWidget(forecast(seasonLength), "Seasonal"));
			assertNull(column(table, "Forecast"));
			assertEquals(true, table.get("TotalsRow"));
			// 13 rows are the 12 quarters plus the totals row, which stays.
			assertEquals(13.0, ((Number) table.get("RowCount")).doubleValue());
		}
	}

	@Test
	void scatterChartsTakeTheColumnsAsXAndYPairs() throws Exception
	{
		// Spliced in where seriesWidget writes the title, which it does once, to make the widget a
		// scatter chart.
		String scatter = "\"Title\": \"W\", \"VisualizationSettings\": { \"_type\": \"ChartVisualizationSettingsType\", \"VisualizationType\": \"CHART\", \"ChartType\": \"Scatter\" },";

		// Only the y column of the pair is searched for outliers
		HashMap table = table(seriesWidget("{ \"_type\": \"OutliersTransformationType\" }", "Linear", "Spiky").replace("\"Title\": \"W\",", scatter));
		// Linear is the x column, so it gets no outlier column.
		assertNull(column(table, "IsOutlier.Sum of Linear"));
		assertEquals(90.0, column(table, "IsOutlier.Sum of Spiky").get(5));

		// y = 42.34 - 0.184 x over the sums of Linear (100 to 210) and Spiky, no periods added
		table = table(seriesWidget("{ \"_type\": \"LinearRegressionTransformationType\", \"PeriodsToForecast\": 2 }", "Linear", "Spiky").replace("\"Title\": \"W\",", scatter));
		List<Object> fitted = column(table, "Forecast");
		// Twelve fitted values, one a quarter; PeriodsToForecast adds no rows here.
		assertEquals(12, fitted.size());
		// The first and last fitted values, at x = 100 and x = 210.
		assertValues(Arrays.asList(23.95, 3.72), Arrays.asList(fitted.get(0), fitted.get(11)), 0.01);
	}

	@Test
	void suggestionsRankTheColumnsByTheirNamesAndValues() throws Exception
	{
		// Name has 22 values and is left out; Segment2 (a digit) ranks below Region, OrderNumber lower
		// still; Sales has too many values to be a category; CustomerId ranks below Sales as a measure
		assertEquals(Arrays.asList("By Region", "Sales by Region", "By Segment2", "Sales by Segment2"),
			new ArrayList<>(suggestedWidgets("api-ranking.csv").keySet()));

		// Without measures each category is counted alone
		LinkedHashMap<String, IDataTable> widgets = suggestedWidgets("api-strings.csv");
		assertEquals(Arrays.asList("By Region", "By Product"), new ArrayList<>(widgets.keySet()));
		// Region North is counted twice and South once.
		assertEquals(Arrays.asList("North", 2.0, "South", 1.0), Arrays.asList(widgets.get("By Region").getValue(0, 0),
			widgets.get("By Region").getValue(0, 1), widgets.get("By Region").getValue(1, 0), widgets.get("By Region").getValue(1, 1)));
	}

	@Test
	void numbersAloneSuggestNoWidget() throws Exception
	{
		// A file with only number columns gives no category, so no suggestion comes back.
		assertEquals(0, suggestedWidgets("api-numbers.csv").size());
	}

	@Test
	void aNewWidgetKeepsAGivenSpecOrShowsAnAsset() throws Exception
	{
		String orders = item("csv-orders.csv");
		// A spec given with the request, with the CSV item, a 60 expiration, one field and one
		// transposed field.
		HashMap widget = (HashMap) call("create-widget", "{ \"dataSources\": " + SOURCES + ", \"dataSourceItem\": " + orders + ", \"expiration\": 60,"
			+ " \"dataSpec\": { \"_type\": \"TabularDataSpecType\", \"DataSourceItem\": " + orders + ", \"Fields\": [ { \"FieldName\": \"Region\", \"FieldType\": \"String\" } ],"
			+ " \"TransposedFields\": [ { \"FieldName\": \"Amount\", \"FieldType\": \"Number\" } ] } }");
		HashMap spec = (HashMap) widget.get("DataSpec");
		// The title is taken from the item's title, and the expiration ends up on the spec.
		assertEquals(Arrays.asList("csv-orders.csv", true, 60.0), Arrays.asList(widget.get("Title"), widget.get("IsTitleVisible"), ((Number) spec.get("Expiration")).doubleValue()));
		assertEquals(false, ((HashMap) ((ArrayList) spec.get("Fields")).get(0)).get("IsHidden"));
		// The given field stays visible while the transposed one is hidden.
		assertEquals(true, ((HashMap) ((ArrayList) spec.get("TransposedFields")).get(0)).get("IsHidden"));

		// Only the file item is given, marked as having an asset; it holds one Properties key, so
		// the replace changes just that one.
		String file = fileItem("csv-orders.csv").replace("\"Properties\"", "\"HasAsset\": true, \"Properties\"");
		// Without a given spec the new widget shows the asset through a resource spec and hides
		// its title.
		widget = (HashMap) call("create-widget", "{ \"dataSources\": [" + LOCAL_FILES + "], \"dataSourceItem\": " + file + " }");
		assertEquals(Arrays.asList("ResourceDataSpecType", false), Arrays.asList(((HashMap) widget.get("DataSpec")).get("_type"), widget.get("IsTitleVisible")));
	}

	@Test
	void validateExpressionTellsWhereTheSyntaxFails()
	{
		EditorSupportService service = new EditorSupportService();

		assertNull(service.validateExpression("IF([Amount] > 1, \"big\", \"small\")"));
		// Null means valid; an empty expression is valid too.
		assertNull(service.validateExpression(""));
		// Positions count from 0: the '*' in "1 +* 2" is at 3, and the ')' after two spaces on the
		// second line is at 2.
		assertEquals("Syntax error at line 1, position 3: extraneous input '*' expecting {'+', '-', '(', NUMBER, STRING, COLREF, ID}",
			service.validateExpression("1 +* 2").getErrorMessage());
		assertEquals("Syntax error at line 2, position 2: mismatched input ')' expecting {'+', '-', '(', NUMBER, STRING, COLREF, ID}",
			service.validateExpression("[Amount] +\n  )").getErrorMessage());
		// "SUM([Amount]" is 12 characters long, so the end is reached at position 12.
		assertEquals("Syntax error at line 1, position 12: missing ')' at '<EOF>'", service.validateExpression("SUM([Amount]").getErrorMessage());
		assertEquals("Unknown function: FOO", service.validateExpression("FOO(1)").getErrorMessage());
		// MID with only two parameters is refused.
		assertEquals("Invalid number of parameters for function MID: 2", service.validateExpression("MID([Region], 1)").getErrorMessage());
	}

	@Test
	void expressionResultTypesAndTheirErrors()
	{
		assertEquals(DashboardDataType.NUMBER, resultType("[Amount] * 2", null, fields(), null));
		// With null as the function list no function is restricted, so UPPER is allowed.
		assertEquals(DashboardDataType.STRING1, resultType("IF([Amount] > 1, \"big\", UPPER([Region]))", null, fields(), null));
		assertEquals(DashboardDataType.DATE, resultType("[Date]", null, fields(), null));
		assertEquals(DashboardDataType.NUMBER, resultType("YEAR([Date])", null, fields(), null));

		assertEquals("Referenced column [Nope] not found.", resultType("[Nope] + 1", null, fields(), null));
		// A given list allows only the functions it names: UPPER is refused and SUM is accepted.
		assertEquals("Function not available: UPPER", resultType("UPPER([Region])", null, fields(), new ArrayList<>(Arrays.asList("SUM"))));
		assertEquals(DashboardDataType.NUMBER, resultType("SUM([Amount])", null, fields(), new ArrayList<>(Arrays.asList("SUM"))));
	}

	@Test
	void aCircularReferenceNamesEachFieldOnce()
	{
		// Double = [Amount] * 2 and Plus = [Double] + 1; Double edited to use Plus closes a circle
		Field doubled = field("Double", "Double", DashboardDataType.NUMBER, "[Amount] * 2");
		ArrayList<Field> fields = fields(doubled, field("Plus", "Plus", DashboardDataType.NUMBER, "[Double] + 1"));

		// Editing Double to [Plus] * 2 reaches Double again through Plus, and each field is named
		// once in the message.
		assertEquals("Circular reference found: Double, Plus", resultType("[Plus] * 2", doubled, fields, null));
		// The same field edited to an expression without Plus is accepted.
		assertEquals(DashboardDataType.NUMBER, resultType("[Amount] * 3", doubled, fields, null));
	}
}

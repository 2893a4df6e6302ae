/*
 * Runs one data-layer call from the command line and prints its answer as JSON. main hands the
 * call name and request file to run. run reads the request into a map, and may fill in data
 * sources and a selected widget from a dashboard file. It builds a fresh context with
 * createContext, adds the request's credentials, in-memory tables and translations to it, then
 * dispatches the call by name. The asynchronous callbacks store their outcome and release a latch.
 * run waits on that latch and prints the result through toJsonValue, or prints the error.
 */
package com.lorvotor.example;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardModel;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.DataSource;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.IJSONSerializable;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.dashboardmodel.xml.NativeDashboardDeserializer;
import com.lorvotor.reportplus.datalayer.api.BaseDataResult;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.CachedResourceDateRequest;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataStatsRequest;
import com.lorvotor.reportplus.datalayer.EditorSupportService;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.IDataTableResult;
import com.lorvotor.reportplus.datalayer.IInMemoryDataIterator;
import com.lorvotor.reportplus.datalayer.IInMemoryDataService;
import com.lorvotor.reportplus.datalayer.IWidgetLocalizationService;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.InMemorySecurityLayerService;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.WidgetDataRequestDTO;
import com.lorvotor.reportplus.datalayer.WidgetResourceRequest;
import com.lorvotor.reportplus.datalayer.api.BaseXmlaEditorRequest;
import com.lorvotor.reportplus.datalayer.api.CreateWidgetRequestDTO;
import com.lorvotor.reportplus.datalayer.api.GlobalFilterDataRequestDTO;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParameterValuesRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParametersRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRootRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderVerifyConnectionRequestDTO;
import com.lorvotor.reportplus.datalayer.api.QuickFilterDataRequestDTO;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.WidgetFieldDataRequestDTO;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchiesRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchyLevelsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasureGroupsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasuresRequest;
import com.lorvotor.reportplus.datalayer.engine.CachingService;
import com.lorvotor.reportplus.datalayer.engine.DataLayerContext;
import com.lorvotor.reportplus.datalayer.engine.InMemoryCacheStorage;
import com.lorvotor.reportplus.datalayer.engine.TabularDataCacheService;
import com.lorvotor.reportplus.datalayer.providers.appfigures.AppFiguresProvider;
import com.lorvotor.reportplus.datalayer.providers.athena.AthenaDataProvider;
import com.lorvotor.reportplus.datalayer.providers.box.BoxProvider;
import com.lorvotor.reportplus.datalayer.providers.bigquery.BigQueryDataProvider;
import com.lorvotor.reportplus.datalayer.providers.databricks.DatabricksDataProviderFactory;
import com.lorvotor.reportplus.datalayer.providers.datadotworld.DataDotWorldDataProvider;
import com.lorvotor.reportplus.datalayer.providers.dropbox.DropboxProvider;
import com.lorvotor.reportplus.datalayer.providers.dynamics.DynamicsProvider;
import com.lorvotor.reportplus.datalayer.providers.excel.ExcelDataProvider;
import com.lorvotor.reportplus.datalayer.providers.excel.GoogleSheetDataProvider;
import com.lorvotor.reportplus.datalayer.providers.facebook.FacebookDataProvider;
import com.lorvotor.reportplus.datalayer.providers.googleads.GoogleAdsProvider;
import com.lorvotor.reportplus.datalayer.providers.googleanalytics4.GoogleAnalytics4DataProvider;
import com.lorvotor.reportplus.datalayer.providers.googledrive.GoogleDriveProvider;
import com.lorvotor.reportplus.datalayer.providers.googlesearch.GoogleSearchProvider;
import com.lorvotor.reportplus.datalayer.providers.hubspot.HubspotProvider;
import com.lorvotor.reportplus.datalayer.providers.instagram.InstagramDataProvider;
import com.lorvotor.reportplus.datalayer.providers.linkedin.LinkedInProvider;
import com.lorvotor.reportplus.datalayer.providers.marketo.MarketoProvider;
import com.lorvotor.reportplus.datalayer.providers.mssql.AzureSqlProvider;
import com.lorvotor.reportplus.datalayer.providers.mssql.AzureSynapseProvider;
import com.lorvotor.reportplus.datalayer.providers.mssql.MsSqlServerProvider;
import com.lorvotor.reportplus.datalayer.providers.mysql.MySqlServerProvider;
import com.lorvotor.reportplus.datalayer.providers.odata.ODataProvider;
import com.lorvotor.reportplus.datalayer.providers.onedrive.OneDriveProvider;
import com.lorvotor.reportplus.datalayer.providers.oracle.OracleProvider;
import com.lorvotor.reportplus.datalayer.providers.postgres.PostgresProvider;
import com.lorvotor.reportplus.datalayer.providers.quickbooks.QuickBooksDataProvider;
import com.lorvotor.reportplus.datalayer.providers.redshift.RedshiftProvider;
import com.lorvotor.reportplus.datalayer.providers.s3.S3ResourceProvider;
import com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud.SalesForceMarketingCloudProvider;
import com.lorvotor.reportplus.datalayer.providers.sharepoint.SharePointProvider;
import com.lorvotor.reportplus.datalayer.providers.snowflake.SnowflakeProvider;
import com.lorvotor.reportplus.datalayer.providers.ssas.SsasDataProvider;
import com.lorvotor.reportplus.datalayer.providers.ssrs.SSRSProvider;
import com.lorvotor.reportplus.datalayer.providers.sybase.SybaseProvider;
import com.lorvotor.reportplus.datalayer.providers.tfs.TFSProvider;
import com.lorvotor.reportplus.datalayer.providers.unregistered.GoogleUniversalAnalyticsUnregisteredProvider;
import com.lorvotor.reveal.servicelocator.ServiceLocatorFactory;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/**
 * The host's part in short: builds the context with every provider, turns a JSON request file into
 * the request of the named call, makes the call and prints the result as JSON, or the error.
 * Usage: ExampleHost CALL REQUEST.json (calls: see run).
 */
public class ExampleHost
{
	public static void main(String[] args) throws Exception
	{
		// args[0] is the call name and args[1] the request file path. The process exits with run's
		// code: 0 on success, 1 when the call reported an error, 2 for an unknown call name.
		System.exit(run(args[0], args[1], System.out));
	}

	/**
	 * Each call makes a new context with its own new cache storage, under the category
	 * TabularDataCacheService.tabularDataCacheCategory. Contexts built by separate calls therefore
	 * share no cached tables. Every provider listed below is registered with null as the second
	 * argument.
	 */
	public static DataLayerContext createContext(EditorSupportService service)
	{
		// CSV, in-memory, composite, JSON, local file, web resource, REST and asset come with the context
		DataLayerContext context = new DataLayerContext(true, service);
		context.setServiceLocatorFactory(new ServiceLocatorFactory());
		context.setCachingService(new CachingService(context, new InMemoryCacheStorage(TabularDataCacheService.tabularDataCacheCategory)));

		context.registerProvider(new ExcelDataProvider(), null);
		context.registerProvider(new GoogleSheetDataProvider(), null);
		context.registerProvider(new MsSqlServerProvider(), null);
		context.registerProvider(new AzureSqlProvider(), null);
		context.registerProvider(new AzureSynapseProvider(), null);
		context.registerProvider(new MySqlServerProvider(), null);
		context.registerProvider(new PostgresProvider(), null);
		context.registerProvider(new RedshiftProvider(), null);
		context.registerProvider(new OracleProvider(), null);
		context.registerProvider(new SybaseProvider(), null);
		context.registerProvider(new SnowflakeProvider(), null);
		context.registerProvider(new AthenaDataProvider(), null);
		context.registerProvider(new BigQueryDataProvider(), null);
		context.registerProvider(new DataDotWorldDataProvider(), null);
		// The Databricks provider is obtained from its factory rather than from a constructor.
		context.registerProvider(DatabricksDataProviderFactory.createDataProvider(), null);
		context.registerProvider(new BoxProvider(), null);
		context.registerProvider(new DropboxProvider(), null);
		context.registerProvider(new GoogleDriveProvider(), null);
		context.registerProvider(new OneDriveProvider(), null);
		context.registerProvider(new SharePointProvider(), null);
		context.registerProvider(new S3ResourceProvider(), null);
		context.registerProvider(new SsasDataProvider(), null);
		// A second SsasDataProvider, built with the flag true, is registered besides the default
		// one just above.
		context.registerProvider(new SsasDataProvider(true), null);
		context.registerProvider(new SSRSProvider(), null);
		context.registerProvider(new ODataProvider(), null);
		context.registerProvider(new AppFiguresProvider(), null);
		context.registerProvider(new DynamicsProvider(), null);
		context.registerProvider(new GoogleAdsProvider(), null);
		context.registerProvider(new GoogleUniversalAnalyticsUnregisteredProvider(), null);
		context.registerProvider(new MarketoProvider(), null);
		context.registerProvider(new TFSProvider(), null);
		context.registerProvider(new FacebookDataProvider(), null);
		context.registerProvider(new GoogleAnalytics4DataProvider(), null);
		context.registerProvider(new GoogleSearchProvider(), null);
		context.registerProvider(new HubspotProvider(), null);
		context.registerProvider(new InstagramDataProvider(), null);
		context.registerProvider(new LinkedInProvider(), null);
		context.registerProvider(new QuickBooksDataProvider(), null);
		context.registerProvider(new SalesForceMarketingCloudProvider(), null);
		return context;
	}

	/**
	 * Makes the call named by call with the request read from requestFile and prints the result;
	 * returns the exit code, 1 on error.
	 */
	public static int run(String call, String requestFile, PrintStream out) throws Exception
	{
		// The request map is changed below, by the dashboard step, before any request DTO is built
		// from it. So every DTO sees the injected dataSources and selectedWidget entries.
		HashMap json = NativeJSONUtility.deserialize(new String(Files.readAllBytes(Paths.get(requestFile)), StandardCharsets.UTF_8));
		// A request may name a dashboard file (a zip) and one of its widgets: the host loads the
		// dashboard and sends its data sources and that widget as the dashboard has them
		if (json.containsKey("dashboard"))
		{
			DashboardModel dashboard;
			// The "dashboard" entry must be a String path. The try-with-resources closes the file
			// once the synchronous deserialization has returned.
			try (FileInputStream stream = new FileInputStream((String) json.get("dashboard")))
			{
				dashboard = NativeDashboardDeserializer.deserializeDashboardSync(stream);
			}
			// Any "dataSources" entry already in the request is replaced by the dashboard's own
			// data sources, each converted through toJsonValue.
			json.put("dataSources", toJsonValue(dashboard.getDataSources()));
			// Every widget whose id equals "widgetId" is written to "selectedWidget", so with
			// several matches the last one wins. With no match, or no "widgetId" at all, the entry
			// stays as the request gave it.
			for (Widget widget : dashboard.getWidgets())
				if (widget.getId().equals(json.get("widgetId")))
					json.put("selectedWidget", widget.toJson());
		}
		// The same service instance is passed to the context and then used for the call itself.
		EditorSupportService service = new EditorSupportService();
		DataLayerContext context = createContext(service);
		// The credentials the host's security layer holds: "credentials" maps a data source id to
		// AuthenticationInfo JSON, e.g. { "type": "usernamePassword", "username": ..., "password": ... }.
		HashMap credentials = json.containsKey("credentials") ? (HashMap) json.get("credentials") : new HashMap();
		// Each credentials key becomes a DataSource carrying only its id, and the security layer
		// is given that entry's AuthenticationInfo. This relies on the context's security layer
		// being an InMemorySecurityLayerService.
		for (Object id : credentials.keySet())
		{
			DataSource ds = new DataSource();
			ds.setId((String) id);
			((InMemorySecurityLayerService) context.getSecurityLayer()).setAuthenticationInfo(ds, AuthenticationInfo.fromJson((HashMap) credentials.get(id)));
		}
		// The rows of in-memory data sources and the translations of widget texts the host holds
		context.setInMemoryData(new InMemoryDataService(json.containsKey("inMemoryData") ? (HashMap) json.get("inMemoryData") : new HashMap()));
		// Absent "inMemoryData" or "localization" entries give empty maps. Lookups then find
		// nothing, instead of the services being left unset.
		context.setWidgetLocalization(new WidgetLocalizationService(json.containsKey("localization") ? (HashMap) json.get("localization") : new HashMap()));
		// Both callbacks count the latch down from 1, and run continues after whichever fires
		// first. If neither is ever called, run blocks at done.await().
		CountDownLatch done = new CountDownLatch(1);
		// One-element arrays let the lambdas store values, because lambdas can capture only
		// effectively final locals.
		Object[] result = new Object[1];
		ReportPlusError[] error = new ReportPlusError[1];
		DataLayerErrorBlock onError = e -> { error[0] = e; done.countDown(); };
		// onSuccess is passed below as onSuccess::accept, which adapts one Consumer to each call's
		// own success block type.
		Consumer<Object> onSuccess = r -> { result[0] = r; done.countDown(); };

		// Every case builds its request from the same map, so a request file carries exactly the
		// keys its call's DTO reads.
		switch (call)
		{
			case "widget-data":
				service.getWidgetData(context, new WidgetDataRequestDTO(json), onSuccess::accept, onError);
				break;
			case "quick-filter":
				service.getQuickFilterData(context, new QuickFilterDataRequestDTO(json), onSuccess::accept, onError);
				break;
			case "global-filter":
				service.getGlobalFilterData(context, new GlobalFilterDataRequestDTO(json), onSuccess::accept, onError);
				break;
			case "widget-field-values":
				service.getWidgetFieldValues(context, new WidgetFieldDataRequestDTO(json), onSuccess::accept, onError);
				break;
			case "verify-connection":
				// verifyConnection's success block takes no arguments, so an empty map stands in
				// as the result to print.
				service.verifyConnection(context, new ProviderVerifyConnectionRequestDTO(json), () -> onSuccess.accept(new HashMap()), onError);
				break;
			case "create-widget":
				CreateWidgetRequestDTO createRequest = new CreateWidgetRequestDTO(json);
				// The same createRequest object is passed as two separate arguments of
				// createWidget.
				service.createWidget(context, createRequest, createRequest, onSuccess::accept, onError);
				break;
			case "schema":
				service.getSchema(context, new ProviderSchemaRequest(json), onSuccess::accept, onError);
				break;
			case "root":
				service.getRoot(context, new MetadataProviderRootRequest(json), onSuccess::accept, onError);
				break;
			case "children":
				service.getChildren(context, new MetadataProviderChildrenRequest(json), onSuccess::accept, onError);
				break;
			case "parameters":
				service.getParameters(context, new MetadataProviderParametersRequest(json), onSuccess::accept, onError);
				break;
			case "parameter-values":
				service.getParameterValues(context, new MetadataProviderParameterValuesRequest(json), onSuccess::accept, onError);
				break;
			case "data-stats":
				// DataStatsRequest has no JSON constructor: DataSources, dataSource and dataSourceItem
				service.getDataStats(context, new DataStatsRequest(new RequestContext(json), BaseDataSource.fromJson((HashMap) json.get("dataSource")),
						BaseDataSourceItem.fromJson((HashMap) json.get("dataSourceItem"))), stats -> {
					// The stats object is reduced to a map with RowCount and ColumnCount, so the
					// printer gets a plain JSON value.
					HashMap map = new HashMap();
					map.put("RowCount", stats.getRowCount());
					map.put("ColumnCount", stats.getColumnCount());
					onSuccess.accept(map);
				}, onError);
				break;
			case "resource":
				// Only the resource info's JSON is reported; the stream handed to the block is not
				// read here.
				service.loadResource(context, new WidgetResourceRequest(json), (info, stream) -> onSuccess.accept(info.toJson()), onError);
				break;
			case "cached-resource-date":
				service.getCachedResourceDate(context, new CachedResourceDateRequest(json), onSuccess::accept, onError);
				break;
			case "xmla-dimensions":
				service.getDimensions(context, new BaseXmlaEditorRequest(json), onSuccess::accept, onError);
				break;
			case "xmla-hierarchies":
				service.getHierarchies(context, new XmlaEditorHierarchiesRequest(json), onSuccess::accept, onError);
				break;
			case "xmla-levels":
				service.getHierarchyLevels(context, new XmlaEditorHierarchyLevelsRequest(json), onSuccess::accept, onError);
				break;
			case "xmla-measure-groups":
				// this request has no JSON constructor: dataSource, dataSourceItem and schemaVersion as the others
				BaseXmlaEditorRequest groupsRequest = new BaseXmlaEditorRequest(json);
				service.getMeasureGroups(context, new XmlaEditorMeasureGroupsRequest(groupsRequest.getDataSource(), groupsRequest.getDataSourceItem(), groupsRequest.getSchemaVersion()), onSuccess::accept, onError);
				break;
			case "xmla-measures":
				service.getMeasures(context, new XmlaEditorMeasuresRequest(json), onSuccess::accept, onError);
				break;
			case "clear-cache":
				// clear-cache reads nothing from the request map; success is reported as an empty
				// map.
				service.clearCache(context, () -> onSuccess.accept(new HashMap()), onError);
				break;
			default:
				// This return skips the latch, since no call was started. The request has still
				// been read and the context built by this point.
				out.println("unknown call: " + call);
				return 2;
		}

		done.await();
		// The error is checked first, so if both callbacks had fired the error is printed and the
		// result is dropped.
		if (error[0] != null)
		{
			out.println(NativeJSONUtility.serialize(error[0].toJson()));
			return 1;
		}
		// The result goes through toJsonValue first, so model objects, Calendars and lists of them
		// are printed as JSON values.
		out.println(NativeJSONUtility.serialize(toJsonValue(result[0])));
		return 0;
	}

	/**
	 * In-memory data: "inMemoryData" maps a data source item id to its table, e.g.
	 * { "Columns": [ { "Name": "Region", "Type": "String" }, ... ], "Rows": [ [ "North", 120 ], ... ] }.
	 */
	static class InMemoryDataService implements IInMemoryDataService
	{
		/**
		 * Keyed by data source item id; each value holds "Columns" and "Rows" as in the example
		 * above.
		 */
		private final HashMap tables;

		InMemoryDataService(HashMap tables)
		{
			this.tables = tables;
		}

		/**
		 * Builds the schema from "Columns", which must be present. Each column's Name is passed as
		 * both of the first two TableSchemaColumn arguments, and its Type string is parsed by
		 * DashboardEnumDeserialization.readDataType.
		 */
		private ArrayList<TableSchemaColumn> getColumns(HashMap table)
		{
			ArrayList<TableSchemaColumn> columns = new ArrayList<TableSchemaColumn>();
			for (Object column : (ArrayList) table.get("Columns"))
				columns.add(new TableSchemaColumn((String) ((HashMap) column).get("Name"), (String) ((HashMap) column).get("Name"),
						DashboardEnumDeserialization.readDataType((String) ((HashMap) column).get("Type"))));
			return columns;
		}

		public TaskHandle getDataIterator(IDataLayerContext context, IDataLayerUserContext userContext, BaseDataSource dataSource, BaseDataSourceItem selectedItem, DataLayerObjectSuccessBlock success, DataLayerErrorBlock error)
		{
			// An item id with no table reports an error, returns an empty TaskHandle and never
			// calls success.
			HashMap table = (HashMap) tables.get(selectedItem.getId());
			if (table == null)
			{
				error.invoke(new ReportPlusError("No in-memory data for " + selectedItem.getId()));
				return new TaskHandle();
			}
			ArrayList<TableSchemaColumn> columns = getColumns(table);
			// A new iterator over "Rows" is taken on each call, so each returned data iterator
			// starts at the first row.
			Iterator rows = ((ArrayList) table.get("Rows")).iterator();
			success.invoke(new IInMemoryDataIterator()
			{
				private ArrayList current;

				public ArrayList<TableSchemaColumn> getSchema() { return columns; }

				// current is null before the first moveNext and after the last row.
				public ArrayList getCurrent() { return current; }

				public boolean moveNext()
				{
					// A null row in "Rows" also ends the iteration, because moveNext returns false
					// whenever current is null. For Rows [["North",120],["South",80]], moveNext
					// returns true, then true, then false.
					current = rows.hasNext() ? (ArrayList) rows.next() : null;
					return current != null;
				}
			});
			// success has already run synchronously when this handle is returned.
			return new TaskHandle();
		}

		/**
		 * Uses the same lookup and column conversion as getDataIterator, reporting either the
		 * schema or the missing-item error.
		 */
		public TaskHandle getSchema(IDataLayerContext context, IDataLayerUserContext userContext, BaseDataSource dataSource, BaseDataSourceItem selectedItem, DataLayerSchemaSuccessBlock success, DataLayerErrorBlock error)
		{
			HashMap table = (HashMap) tables.get(selectedItem.getId());
			if (table == null)
				error.invoke(new ReportPlusError("No in-memory data for " + selectedItem.getId()));
			else
				success.invoke(getColumns(table));
			return new TaskHandle();
		}
	}

	/**
	 * Widget localization: "localization" maps a text to the user's language; a new widget's
	 * title and field labels are replaced by it where found.
	 */
	static class WidgetLocalizationService implements IWidgetLocalizationService
	{
		/**
		 * Maps an original text to its translation; keys are matched by exact string equality.
		 */
		private final HashMap texts;

		WidgetLocalizationService(HashMap texts)
		{
			this.texts = texts;
		}

		/**
		 * With texts {"Sales": "Ventas"}, a title "Sales" becomes "Ventas", while a title with no
		 * key stays as it is. The widget's data spec must be a TabularDataSpec for the field loop
		 * below.
		 */
		public void localizeWidget(Widget widget)
		{
			if (texts.containsKey(widget.getTitle()))
				widget.setTitle((String) texts.get(widget.getTitle()));
			// Each field label found in texts is replaced in place; labels with no entry keep
			// their text.
			for (Field field : ((TabularDataSpec) widget.getDataSpec()).getFields())
				if (texts.containsKey(field.getFieldLabel()))
					field.setFieldLabel((String) texts.get(field.getFieldLabel()));
		}
	}

	/**
	 * Checks run in this order and the first match wins. Lists are converted item by item,
	 * recursively. Any other value, including null and a HashMap, is returned as it is, so objects
	 * nested inside a map are not converted.
	 */
	private static Object toJsonValue(Object value)
	{
		if (value instanceof IJSONSerializable)
			return ((IJSONSerializable) value).toJson();
		if (value instanceof IDataTableResult)
			return ((IDataTableResult) value).toJson();
		if (value instanceof BaseDataResult)
			return ((BaseDataResult) value).toJson();
		if (value instanceof Calendar)
			return JsonUtility.saveDateToJson((Calendar) value);
		if (value instanceof ArrayList)
		{
			ArrayList list = new ArrayList();
			for (Object item : (ArrayList) value)
				list.add(toJsonValue(item));
			return list;
		}
		return value;
	}
}

/*
 * Checks that a dashboard loads into DashboardModel from a zipped JSON file and from XML, and that
 * writing it as compressed JSON and reading it back keeps its content. zip wraps JSON text as the
 * single entry named by EngineConstants.dashboardFileName, which deserializeDashboard reads.
 * writeAndReadBack sends a model through serializeCompressedJsonDashboardBytes and back.
 * assertContents holds the checks shared by both formats, so the JSON and XML constants must
 * describe the same widget, data source and filter.
 */
package com.lorvotor.reportplus.dashboardmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lorvotor.reportplus.dashboardmodel.xml.DashboardModelDeserialization;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class DashboardModelSerializationTest
{
	/**
	 * Has no AutoRefreshInterval, so the loaded model must report it as null.
	 */
	private static final String JSON = "{\"_type\":\"DashboardModelType\",\"Title\":\"Sales\",\"FormatVersion\":7,"
			+ "\"Widgets\":[{\"_type\":\"WidgetType\",\"Id\":\"w1\",\"RowSpan\":1,\"ColumnSpan\":2,\"Title\":\"Revenue\","
			+ "\"DataSpec\":{\"_type\":\"TabularDataSpecType\","
			+ "\"DataSourceItem\":{\"_type\":\"DataSourceItemType\",\"Id\":\"i1\",\"DataSourceId\":\"ds1\",\"Title\":\"Orders\"},"
			+ "\"Fields\":[{\"FieldName\":\"Amount\",\"FieldType\":\"Number\"}]}}],"
			+ "\"DataSources\":[{\"_type\":\"DataSourceType\",\"Id\":\"ds1\",\"Provider\":\"CSV\",\"Properties\":{\"Path\":\"orders.csv\"}}],"
			+ "\"GlobalFilters\":[{\"_type\":\"TabularGlobalFilterType\",\"Id\":\"f1\",\"Title\":\"Region\",\"SelectedFieldName\":\"Region\"}]}";

	/**
	 * Adds AutoRefreshInterval 5 and a Rows property typed xsd:int, neither of which the JSON
	 * carries; the assertContents values must stay in step with JSON.
	 */
	private static final String XML = "<Dashboard xmlns=\"http://www.lorvotor.com/2015/ReportPlus\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
			+ "<Title>Sales</Title><FormatVersion>7</FormatVersion><AutoRefreshInterval>5</AutoRefreshInterval>"
			+ "<Widgets><Widget><Id>w1</Id><RowSpan>1</RowSpan><ColumnSpan>2</ColumnSpan><Title>Revenue</Title>"
			+ "<DataSpec xsi:type=\"TabularDataSpecType\">"
			+ "<DataSourceItem xsi:type=\"DataSourceItemType\"><Id>i1</Id><Title>Orders</Title><DataSourceId>ds1</DataSourceId></DataSourceItem>"
			+ "<Fields><Field><FieldName>Amount</FieldName><FieldType>Number</FieldType></Field></Fields>"
			+ "</DataSpec></Widget></Widgets>"
			+ "<DataSources><DataSource xsi:type=\"DataSourceType\"><Id>ds1</Id><Provider>CSV</Provider>"
			+ "<Properties><Property><Name>Path</Name><Value>orders.csv</Value></Property>"
			+ "<Property><Name>Rows</Name><Value xsi:type=\"xsd:int\">42</Value></Property></Properties>"
			+ "</DataSource></DataSources>"
			+ "<GlobalFilters><GlobalFilter xsi:type=\"TabularGlobalFilterType\"><Id>f1</Id><Title>Region</Title>"
			+ "<SelectedFieldName>Region</SelectedFieldName></GlobalFilter></GlobalFilters>"
			+ "</Dashboard>";

	/**
	 * Builds an archive in memory with one entry holding the UTF-8 JSON.
	 */
	private static byte[] zip(String json) throws Exception
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Closing the stream in the try writes the archive's trailing directory, so toByteArray
		// must run only after the block ends.
		try (ZipOutputStream zipOutput = new ZipOutputStream(output))
		{
			zipOutput.putNextEntry(new ZipEntry(EngineConstants.dashboardFileName));
			zipOutput.write(json.getBytes(StandardCharsets.UTF_8));
			zipOutput.closeEntry();
		}
		return output.toByteArray();
	}

	private static DashboardModel writeAndReadBack(DashboardModel dashboard) throws Exception
	{
		// Writes the model as compressed JSON bytes, then reads them back through the same entry
		// point used for zipped JSON.
		byte[] bytes = DashboardSerializationHelper.serializeCompressedJsonDashboardBytes(dashboard);
		return DashboardSerializationHelper.deserializeDashboard(new ByteArrayInputStream(bytes));
	}

	/**
	 * Only the first field, data source and filter are checked; each list must hold exactly one.
	 */
	private static void assertContents(DashboardModel dashboard)
	{
		assertEquals("Sales", dashboard.getTitle());
		assertEquals(7, dashboard.getFormatVersion());

		assertEquals(1, dashboard.getWidgets().size());
		Widget widget = dashboard.getWidgets().get(0);
		assertEquals("w1", widget.getId());
		assertEquals("Revenue", widget.getTitle());
		assertEquals(2, widget.getColumnSpan());
		// assertInstanceOf both checks the type and returns the cast value for the following
		// asserts.
		TabularDataSpec dataSpec = assertInstanceOf(TabularDataSpec.class, widget.getDataSpec());
		assertEquals("ds1", dataSpec.getDataSourceItem().getDataSourceId());
		assertEquals("Orders", dataSpec.getDataSourceItem().getTitle());
		assertEquals("Amount", dataSpec.getFields().get(0).getFieldName());
		assertEquals(DashboardDataType.NUMBER, dataSpec.getFields().get(0).getFieldType());

		assertEquals(1, dashboard.getDataSources().size());
		DataSource dataSource = assertInstanceOf(DataSource.class, dashboard.getDataSources().get(0));
		assertEquals("ds1", dataSource.getId());
		assertEquals("CSV", dataSource.getProvider());
		// Property values are read by name from the data source's typed dictionary.
		assertEquals("orders.csv", dataSource.getProperties().getObjectValue("Path"));

		assertEquals(1, dashboard.getGlobalFilters().size());
		TabularGlobalFilter filter = assertInstanceOf(TabularGlobalFilter.class, dashboard.getGlobalFilters().get(0));
		assertEquals("f1", filter.getId());
		assertEquals("Region", filter.getSelectedFieldName());
	}

	@Test
	void loadsJsonDashboardAndWritesItBack() throws Exception
	{
		DashboardModel dashboard = DashboardSerializationHelper.deserializeDashboard(new ByteArrayInputStream(zip(JSON)));
		assertContents(dashboard);
		// An absent interval loads as null rather than zero.
		assertNull(dashboard.getAutoRefreshInterval());

		DashboardModel reloaded = writeAndReadBack(dashboard);
		assertContents(reloaded);
		// Comparing the toJson output of both models covers everything serialized, not just what
		// assertContents checks.
		assertEquals(dashboard.toJson(), reloaded.toJson());
	}

	@Test
	void specsWithoutTypeLoadAsNone() throws Exception
	{
		// Drops the _type from DataSpec and adds an untyped VisualizationDataSpec; both are
		// expected to load as null.
		String json = JSON.replace("\"DataSpec\":{\"_type\":\"TabularDataSpecType\",", "\"VisualizationDataSpec\":{},\"DataSpec\":{");
		Widget widget = DashboardSerializationHelper.deserializeDashboard(new ByteArrayInputStream(zip(json))).getWidgets().get(0);
		assertNull(widget.getDataSpec());
		assertNull(widget.getVisualizationDataSpec());
	}

	@Test
	void conditionalFormattingKeepsItsStyle() throws Exception
	{
		// Adds conditional formatting to the only field; after a write and read the style must
		// still be SCALES.
		String json = JSON.replace("\"FieldType\":\"Number\"}", "\"FieldType\":\"Number\",\"ConditionalFormatting\":{\"FormattingStyle\":\"Scales\"}}");
		DashboardModel dashboard = writeAndReadBack(DashboardSerializationHelper.deserializeDashboard(new ByteArrayInputStream(zip(json))));
		Field field = ((TabularDataSpec) dashboard.getWidgets().get(0).getDataSpec()).getFields().get(0);
		assertEquals(ConditionalFormattingStyle.SCALES, field.getConditionalFormatting().getFormattingStyle());
	}

	@Test
	void loadsXmlDashboardAndWritesItBack() throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets the DOM keep each element's namespace and resolve the xsi
		// prefix used by xsi:type attributes.
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(XML)));

		// Reads directly from the Dashboard root element, with null passed as the second argument.
		DashboardModel dashboard = DashboardModelDeserialization.readDashboardModelType(doc.getDocumentElement(), null);
		assertContents(dashboard);
		assertEquals(5, dashboard.getAutoRefreshInterval().intValue());
		// A property typed xsd:int is stored as an int entry, an untyped one as its text.
		assertEquals(NativeTypedDictionaryType.INT, dashboard.getDataSources().get(0).getProperties().getType("Rows"));
		// The typed property reads back as the int 42, not the text "42".
		assertEquals(42, dashboard.getDataSources().get(0).getProperties().getIntValue("Rows"));

		// The XML-loaded model is written as JSON, so the interval must survive the change of
		// format.
		DashboardModel reloaded = writeAndReadBack(dashboard);
		assertContents(reloaded);
		assertEquals(5, reloaded.getAutoRefreshInterval().intValue());
	}
}

/*
 * Before all tests, this writes three workbooks: an .xlsx zipped by hand from XML, a second .xlsx
 * laid out the way another writer lays it out, and an .xls written through jxl. The tests then
 * drive the host's root, children, schema, widget-data, quick-filter and widget-field-values jobs
 * on them. Requests are JSON text built by nesting: resource names the file under FOLDER, item
 * wraps it for the Excel source, and widget and sumBy wrap the item in a widget. Results come back
 * as maps and lists, which column, values and each pick apart. loadRows alone bypasses the host
 * and calls ExcelDataProvider directly.
 */
package com.lorvotor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.EditorSupportService;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestCacheSettings;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.engine.DataLayerContext;
import com.lorvotor.reportplus.datalayer.engine.InMemoryDataLoader;
import com.lorvotor.reportplus.datalayer.providers.excel.ExcelDataProvider;
import com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser.XlsxDateParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jxl.Workbook;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs on Excel workbooks (.xlsx through the xlsx parser, .xls through jxl) read as local
 * files through the example host, and the rules they rest on: shared, rich and inline strings,
 * date styles, named ranges and ranges, the row limit. The workbooks are written here, under
 * target/ because local files must lie below the working directory.
 */
class ExcelJobsTest
{
	/**
	 * A path relative to the working directory; resource builds each workbook's local: URI from
	 * it, so writing and reading share this one value.
	 */
	static final String FOLDER = "target/excel-jobs-test";

	/**
	 * A fresh folder for each test, which call hands to Jobs.run; the workbooks are not written
	 * here but under FOLDER.
	 */
	@TempDir
	Path dir;

	/**
	 * Runs once, so every test reads the same three files; createDirectories also succeeds when
	 * the folder already exists, and Files.write replaces a file that is already there.
	 */
	@BeforeAll
	static void writeWorkbooks() throws Exception
	{
		Files.createDirectories(Paths.get(FOLDER));
		Files.write(Paths.get(FOLDER, "sales.xlsx"), xlsx());
		Files.write(Paths.get(FOLDER, "other.xlsx"), otherWriterXlsx());
		writeXls(new File(FOLDER, "sales.xls"));
	}

	/**
	 * Sheet Sales: titles, then East/Pen/100, North/Ink &amp; Paper/150.5, South/rich text/100,
	 * North/inline Pen/49.5, dates 2024-01-01, 2024-02-01, 2024-03-01, 2024-03-01 in style 14.
	 * Sheet Mixed: the title Amount, 1, the text "n/a". The name SalesTable covers Sales!A1:C4.
	 */
	static byte[] xlsx() throws Exception
	{
		// The order sets the shared-string indexes: 0 is Region and 8 is Ink &amp; Paper, and the
		// rich text appended below becomes index 9. The &amp; stays escaped because it is pasted
		// into XML as it is.
		String[] shared = { "Region", "Product", "Amount", "Date", "East", "North", "South", "Pen", "Ink &amp; Paper" };
		StringBuilder sst = new StringBuilder("<sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">");
		for (String s : shared)
			sst.append("<si><t>").append(s).append("</t></si>");
		// a rich text string with two runs and a phonetic run that is no part of the text
		sst.append("<si><r><t>Rich</t></r><r><rPr><b/></rPr><t>Text</t></r><rPh sb=\"0\" eb=\"1\"><t>x</t></rPh></si></sst>");
		// Each d cell uses style 1, whose numFmtId 14 is a built-in date format, so these serials
		// are read as dates; the C cells have no style and stay numbers. Row 5 repeats North, so a
		// sum by region gives North 150.5 + 49.5 = 200.
		String sales = sheet("A1:D5",
				row(1, s("A1", 0), s("B1", 1), s("C1", 2), s("D1", 3)),
				row(2, s("A2", 4), s("B2", 7), n("C2", "100"), d("D2", "45292")),
				row(3, s("A3", 5), s("B3", 8), n("C3", "150.5"), d("D3", "45323")),
				row(4, s("A4", 6), s("B4", 9), n("C4", "100"), d("D4", "45352")),
				row(5, s("A5", 5), "<c r=\"B5\" t=\"inlineStr\"><is><t>Pen</t></is></c>", n("C5", "49.5"), d("D5", "45352")));
		// Column A holds a title, then a number, then a str-typed text cell, so the type inferred
		// for it depends on how many data rows the schema reads.
		String mixed = sheet("A1:A3", row(1, s("A1", 2)), row(2, n("A2", "1")), row(3, "<c r=\"A3\" t=\"str\"><v>n/a</v></c>"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ZipOutputStream through try-with-resources writes the archive's central
		// directory, which must happen before toByteArray reads the bytes.
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			put(zip, "[Content_Types].xml", "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>");
			// The defined name uses absolute references and covers the title row and the first
			// three data rows of columns A to C; row 5 and column D lie outside it.
			put(zip, "xl/workbook.xml", "<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
					+ " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets>"
					+ "<sheet name=\"Sales\" sheetId=\"1\" r:id=\"rId1\"/><sheet name=\"Mixed\" sheetId=\"2\" r:id=\"rId2\"/></sheets>"
					+ "<definedNames><definedName name=\"SalesTable\">Sales!$A$1:$C$4</definedName></definedNames></workbook>");
			// These targets are relative to xl/ and resolve to the worksheet entries written
			// below; otherWriterXlsx uses an absolute target instead.
			put(zip, "xl/_rels/workbook.xml.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
					+ "<Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/><Relationship Id=\"rId2\" Target=\"worksheets/sheet2.xml\"/></Relationships>");
			// Index 0 is a plain style and index 1 is the date style that d points at with s="1".
			put(zip, "xl/styles.xml", "<styleSheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">"
					+ "<cellXfs count=\"2\"><xf numFmtId=\"0\"/><xf numFmtId=\"14\"/></cellXfs></styleSheet>");
			put(zip, "xl/sharedStrings.xml", sst.toString());
			put(zip, "xl/worksheets/sheet1.xml", sales);
			put(zip, "xl/worksheets/sheet2.xml", mixed);
		}
		return bytes.toByteArray();
	}

	/**
	 * Sheet Sales as another writer puts it: an absolute sheet target, rows without r (a blank one
	 * inside the data and one after it), inline strings in runs.
	 */
	static byte[] otherWriterXlsx() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			put(zip, "xl/workbook.xml", "<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
					+ " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets><sheet name=\"Sales\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>");
			put(zip, "xl/_rels/workbook.xml.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
					+ "<Relationship Id=\"rId1\" Target=\"/xl/worksheets/sheet1.xml\"/></Relationships>");
			put(zip, "xl/styles.xml", "<styleSheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><cellXfs count=\"1\"><xf numFmtId=\"0\"/></cellXfs></styleSheet>");
			// The rows carry no r attribute, so only their order gives their position: the third
			// row is empty, and an empty row follows the last data row. This zip has no
			// sharedStrings.xml and no [Content_Types].xml, so all text comes from inline strings.
			put(zip, "xl/worksheets/sheet1.xml", sheet("A1:C4", "<row>" + is("A1", "Region") + is("B1", "Product") + is("C1", "Amount") + "</row>",
					"<row>" + is("A2", "East") + is("B2", "Blue ", "Pen") + n("C2", "100") + "</row>", "<row/>",
					"<row>" + is("A4", "North") + is("B4", "Ink") + n("C4", "150.5") + "</row>", "<row/>"));
		}
		return bytes.toByteArray();
	}

	/**
	 * Builds one r/t run per argument: is("B2", "Blue ", "Pen") gives two runs, whose joined text
	 * is "Blue Pen". The text goes in as given, so any XML escaping is up to the caller.
	 */
	private static String is(String ref, String... runs)
	{
		return "<c r=\"" + ref + "\" t=\"inlineStr\"><is><r><t>" + String.join("</t></r><r><t>", runs) + "</t></r></is></c>";
	}

	/**
	 * The rows are joined with nothing between them, inside sheetData, after a dimension element
	 * that carries the given ref.
	 */
	private static String sheet(String dimension, String... rows)
	{
		return "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><dimension ref=\"" + dimension
				+ "\"/><sheetData>" + String.join("", rows) + "</sheetData></worksheet>";
	}

	/**
	 * Each row gets an explicit r number, unlike the rows of otherWriterXlsx.
	 */
	private static String row(int r, String... cells)
	{
		return "<row r=\"" + r + "\">" + String.join("", cells) + "</row>";
	}

	/**
	 * The value is an index into the sst built in xlsx, not the text itself.
	 */
	private static String s(String ref, int index)
	{
		return "<c r=\"" + ref + "\" t=\"s\"><v>" + index + "</v></c>";
	}

	/**
	 * A numeric cell with no type and no style, so it is read as a plain number.
	 */
	private static String n(String ref, String value)
	{
		return "<c r=\"" + ref + "\"><v>" + value + "</v></c>";
	}

	/**
	 * The same as n plus s="1", the date style of styles.xml; only the style makes the serial a
	 * date.
	 */
	private static String d(String ref, String serial)
	{
		return "<c r=\"" + ref + "\" s=\"1\"><v>" + serial + "</v></c>";
	}

	/**
	 * Every entry is prefixed with an XML declaration for UTF-8 and encoded in UTF-8 to match it,
	 * and each entry is closed before the next one is put.
	 */
	private static void put(ZipOutputStream zip, String name, String xml) throws Exception
	{
		zip.putNextEntry(new ZipEntry(name));
		zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	/** The same sheets as the xlsx, with plain strings, written by jxl. */
	static void writeXls(File file) throws Exception
	{
		// jxl writes to the file itself; write and close come last, after every cell and the name
		// area have been added.
		WritableWorkbook wb = Workbook.createWorkbook(file);
		WritableSheet sales = wb.createSheet("Sales", 0);
		WritableSheet mixed = wb.createSheet("Mixed", 1);
		String[] titles = { "Region", "Product", "Amount", "Date" };
		for (int c = 0; c < titles.length; c++)
			sales.addCell(new Label(c, 0, titles[c]));
		// Here the products are plain text (Ink, Paper), not the xlsx's escaped and rich strings,
		// so the string-decoding test reads only the xlsx. The amounts match the xlsx, so the sums
		// by region agree.
		Object[][] rows = { { "East", "Pen", 100.0, "2024-01-01" }, { "North", "Ink", 150.5, "2024-02-01" },
				{ "South", "Paper", 100.0, "2024-03-01" }, { "North", "Pen", 49.5, "2024-03-01" } };
		WritableCellFormat dateFormat = new WritableCellFormat(new DateFormat("yyyy-MM-dd"));
		SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
		// Parsing in UTC and writing with DateTime.GMT keeps the stored days from shifting with
		// the machine's time zone.
		parser.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (int r = 0; r < rows.length; r++)
		{
			sales.addCell(new Label(0, r + 1, (String) rows[r][0]));
			sales.addCell(new Label(1, r + 1, (String) rows[r][1]));
			sales.addCell(new Number(2, r + 1, (Double) rows[r][2]));
			sales.addCell(new DateTime(3, r + 1, parser.parse((String) rows[r][3]), dateFormat, DateTime.GMT));
		}
		// jxl takes zero-based indexes for the first column, first row, last column and last row:
		// columns 0 to 2 and rows 0 to 3 are the same A1:C4 as the xlsx's SalesTable.
		wb.addNameArea("SalesTable", sales, 0, 0, 2, 3);
		mixed.addCell(new Label(0, 0, "Amount"));
		mixed.addCell(new Number(0, 1, 1));
		mixed.addCell(new Label(0, 2, "n/a"));
		wb.write();
		wb.close();
	}

	// ---- requests

	static final String SOURCES = """
		[ { "_type": "DataSourceType", "Id": "xl", "Provider": "EXCELLOCALFILEPROVIDER", "Properties": {}, "Settings": {} },
		  { "_type": "DataSourceType", "Id": "local-files", "Provider": "LOCALFILE", "Properties": {}, "Settings": {} } ]""";

	/**
	 * The file item of the local-files source; its URI is local: followed by the path under
	 * FOLDER, for example local:target/excel-jobs-test/sales.xls.
	 */
	static String resource(String file)
	{
		return "{ \"_type\": \"DataSourceItemType\", \"Id\": \"f\", \"Title\": \"" + file + "\", \"DataSourceId\": \"local-files\","
				+ " \"Properties\": { \"URI\": \"local:" + FOLDER + "/" + file + "\" }, \"Settings\": {}, \"Parameters\": {} }";
	}

	/**
	 * An item of the Excel source xl, with the file as its ResourceItem; properties chooses a
	 * sheet, a named range, or a sheet with a range.
	 */
	static String item(String file, String properties)
	{
		return "{ \"_type\": \"DataSourceItemType\", \"Id\": \"i\", \"Title\": \"i\", \"DataSourceId\": \"xl\", \"HasTabularData\": true,"
				+ " \"Properties\": " + properties + ", \"Settings\": {}, \"Parameters\": {}, \"ResourceItem\": " + resource(file) + " }";
	}

	/**
	 * When extra is null, the text ends with the closing braces of DataSpec, selectedWidget and
	 * the request. Otherwise extra is added as a further top-level member, such as quickFilter or
	 * refresh.
	 */
	static String widget(String item, String fields, String extra)
	{
		return "{ \"dataSources\": " + SOURCES + ", \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\", \"Title\": \"W\","
				+ " \"DataSpec\": { \"_type\": \"TabularDataSpecType\", \"DataSourceItem\": " + item + ", \"Fields\": [" + fields + "] } }"
				+ (extra == null ? "" : ", " + extra) + " }";
	}

	/**
	 * Cuts the last five characters, the three closing braces and the spaces between them, off a
	 * widget built with no extra. It then puts the SummarizationSpec inside DataSpec and closes
	 * everything again: one row field and one Sum value field. This holds only as long as widget
	 * keeps its exact ending.
	 */
	static String sumBy(String item, String fields, String row, String value)
	{
		String request = widget(item, fields, null);
		return request.substring(0, request.length() - 5) + ", \"SummarizationSpec\": { \"Rows\": [ { \"_type\": \"SummarizationRegularFieldType\","
				+ " \"FieldName\": \"" + row + "\" } ], \"Values\": [ { \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"" + value
				+ "\", \"AggregationType\": \"Sum\" } ] } } } }";
	}

	/**
	 * The four columns of the Sales sheet, in order; the other-writer test cuts this text just
	 * before Date.
	 */
	static final String FIELDS = """
		{ "FieldName": "Region", "FieldType": "String" }, { "FieldName": "Product", "FieldType": "String" },
		{ "FieldName": "Amount", "FieldType": "Number" }, { "FieldName": "Date", "FieldType": "Date" }""";

	/**
	 * Every job here is expected to exit with code 0 and runs in this test's temporary folder.
	 */
	Object call(String call, String request) throws Exception
	{
		return Jobs.run(dir, call, request, 0);
	}

	/** Labels of the first column and values of the second of a widget-data result. */
	static List<Object> column(Object result, int index)
	{
		// Picks the column by index, then returns Labels if it has that key and Values otherwise.
		// In a sum result, column 0 holds the row labels ending in Grand Total and column 1 holds
		// the sums.
		HashMap column = (HashMap) ((ArrayList) ((HashMap) ((HashMap) result).get("Table")).get("DataColumns")).get(index);
		return (List<Object>) (column.containsKey("Labels") ? column.get("Labels") : column.get("Values"));
	}

	static List<Object> values(Object quickFilterResult)
	{
		// Keeps the order in which the job returned the entries.
		List<Object> values = new ArrayList<>();
		for (Object v : (ArrayList) ((HashMap) quickFilterResult).get("Values"))
			values.add(((HashMap) v).get("Value"));
		return values;
	}

	static List<Object> each(Object list, String key)
	{
		// Keeps the list's order; HashMap.get gives null for a missing key, so a missing key adds
		// a null.
		List<Object> values = new ArrayList<>();
		for (Object v : (ArrayList) list)
			values.add(((HashMap) v).get(key));
		return values;
	}

	private String metadataItem(String file, String properties)
	{
		// The replace moves the item from source xl to __EXCEL, so the item and its metadata name
		// the same source.
		return "{ \"_type\": \"DataSourceItemMetadataType\", \"Id\": \"f\", \"DisplayName\": \"" + file + "\", \"IsContainer\": true,"
				+ " \"DataSource\": { \"_type\": \"DataSourceType\", \"Id\": \"__EXCEL\", \"Provider\": \"EXCELLOCALFILEPROVIDER\", \"Properties\": {}, \"Settings\": {} },"
				+ " \"DataSourceItem\": " + item(file, properties).replace("\"xl\"", "\"__EXCEL\"") + " }";
	}

	private String children(String file, String properties)
	{
		// With empty properties, this asks for the workbook's sheets; with Sheet set, it asks for
		// the named ranges of that sheet.
		return "{ \"dataSource\": { \"_type\": \"DataSourceType\", \"Id\": \"local-files\", \"Provider\": \"LOCALFILE\", \"Properties\": {}, \"Settings\": {} },"
				+ " \"dataSourceMetaDataItem\": " + metadataItem(file, properties) + " }";
	}

	// ---- the jobs

	@Test
	void rootAndChildrenListTheSheetsThenTheNamedRangesOfASheet() throws Exception
	{
		HashMap root = (HashMap) call("root", "{ \"dataSource\": { \"_type\": \"DataSourceType\", \"Id\": \"xl\", \"Provider\": \"EXCELLOCALFILEPROVIDER\","
				+ " \"Properties\": {}, \"Settings\": {} } }");
		// The root of the Excel source takes the source's Id and is a container with no data of
		// its own.
		assertEquals(Arrays.asList("xl", true, false), Arrays.asList(root.get("Id"), root.get("IsContainer"), root.get("HasData")));

		for (String file : new String[] { "sales.xlsx", "sales.xls" })
		{
			Object sheets = call("children", children(file, "{}"));
			assertEquals(Arrays.asList("Sales", "Mixed"), each(sheets, "DisplayName"), file);
			// A sheet's Id joins the item Id f and the sheet name with a slash.
			assertEquals(Arrays.asList("f/Sales", "f/Mixed"), each(sheets, "Id"), file);

			ArrayList namedRanges = (ArrayList) call("children", children(file, "{ \"Sheet\": \"Sales\" }"));
			assertEquals(1, namedRanges.size(), file);
			HashMap named = (HashMap) namedRanges.get(0);
			// The range is reported without the dollar signs of its definition, and the child item
			// carries the name as its NamedRange property.
			assertEquals(Arrays.asList("SalesTable", "A1:C4", "SalesTable"), Arrays.asList(named.get("DisplayName"), named.get("Description"),
					((HashMap) ((HashMap) named.get("DataSourceItem")).get("Properties")).get("NamedRange")), file);
		}
	}

	@Test
	void schemaInfersTheTypesOfTheSheet() throws Exception
	{
		for (String file : new String[] { "sales.xlsx", "sales.xls" })
		{
			Object fields = call("schema", "{ \"dataSources\": " + SOURCES + ", \"dataSourceItem\": " + item(file, "{ \"Sheet\": \"Sales\" }") + " }");
			assertEquals(Arrays.asList("Region", "Product", "Amount", "Date"), each(fields, "FieldName"), file);
			// Date is typed Date in both formats: in the xlsx through style 1, in the xls through
			// jxl's date cells.
			assertEquals(Arrays.asList("String", "String", "Number", "Date"), each(fields, "FieldType"), file);
		}
	}

	@Test
	void widgetDataSumsTheAmountsByRegion() throws Exception
	{
		for (String file : new String[] { "sales.xlsx", "sales.xls" })
		{
			Object result = call("widget-data", sumBy(item(file, "{ \"Sheet\": \"Sales\" }"), FIELDS, "Region", "Amount"));
			assertEquals(Arrays.asList("East", "North", "South", "Grand Total"), column(result, 0), file);
			// North gathers rows 3 and 5, 150.5 + 49.5 = 200, and the total is 100 + 200 + 100 =
			// 400.
			assertEquals(Arrays.asList(100.0, 200.0, 100.0, 400.0), column(result, 1), file);
		}
	}

	@Test
	void quickFilterListsTheDistinctRegions() throws Exception
	{
		for (String file : new String[] { "sales.xlsx", "sales.xls" })
		{
			Object result = call("quick-filter", widget(item(file, "{ \"Sheet\": \"Sales\" }"), FIELDS, "\"quickFilter\": { \"FieldName\": \"Region\" }"));
			// North fills two rows but is listed once.
			assertEquals(Arrays.asList("East", "North", "South"), values(result), file);
		}
	}

	@Test
	void widgetFieldValuesReadSharedRichAndInlineStrings() throws Exception
	{
		// Pen comes from a shared string in row 2 and from an inline string in row 5, and it is
		// listed once.
		Object result = call("widget-field-values", widget(item("sales.xlsx", "{ \"Sheet\": \"Sales\" }"), FIELDS, "\"filterName\": \"Product\""));

		// "&amp;" decoded, the runs of a rich text joined without the phonetic run, the inline string
		assertEquals(Arrays.asList("Ink & Paper", "Pen", "RichText"), values(result));
	}

	@Test
	void aWorkbookOfAnotherWriterReadsAlike() throws Exception
	{
		// LengthX counts rows and LengthY counts columns: four rows from the top (the titles,
		// East, the blank row, North) and three columns. The trailing empty row falls outside the
		// range.
		String item = item("other.xlsx", "{ \"Sheet\": \"Sales\", \"Range\": { \"LocationX\": 0, \"LocationY\": 0, \"LengthX\": 4, \"LengthY\": 3 } }");
		// The fields stop before Date because this sheet has no date column.
		Object table = call("widget-data", widget(item, FIELDS.substring(0, FIELDS.indexOf(", { \"FieldName\": \"Date\"")), "\"refresh\": true"));

		// the blank row is one of no values, and the one after the range is no row
		assertEquals(Arrays.asList("East", null, "North"), column(table, 0));
		// The runs "Blue " and "Pen" join with the trailing space of the first run kept.
		assertEquals(Arrays.asList("Blue Pen", null, "Ink"), column(table, 1));
		assertEquals(Arrays.asList(100.0, null, 150.5), column(table, 2));
	}

	// ---- the rules they rest on

	@Test
	void aNamedRangeOrARangeLimitsTheRowsRead() throws Exception
	{
		for (String file : new String[] { "sales.xlsx", "sales.xls" })
		{
			Object named = call("widget-data", sumBy(item(file, "{ \"NamedRange\": \"SalesTable\" }"), FIELDS, "Region", "Amount"));
			// The named range ends at row 4, so row 5's 49.5 is left out: North 150.5, and 100 +
			// 150.5 + 100 = 350.5.
			assertEquals(Arrays.asList(100.0, 150.5, 100.0, 350.5), column(named, 1), file);

			// rows 2 to 3 (LocationX 1, LengthX 2) and columns A to C, without titles
			String range = "{ \"Sheet\": \"Sales\", \"Range\": { \"LocationX\": 1, \"LocationY\": 0, \"LengthX\": 2, \"LengthY\": 3 } }";
			// With TITLES_IN_FIRST_ROW false, every row of the range is data, so the fields are
			// named by position: COL 0 and COL 2.
			String item = item(file, range).replace("\"Parameters\": {}, \"ResourceItem\"", "\"Parameters\": { \"TITLES_IN_FIRST_ROW\": false }, \"ResourceItem\"");
			Object ranged = call("widget-data", sumBy(item, "{ \"FieldName\": \"COL 0\", \"FieldType\": \"String\" }, { \"FieldName\": \"COL 2\", \"FieldType\": \"Number\" }",
					"COL 0", "COL 2"));
			assertEquals(Arrays.asList("East", "North", "Grand Total"), column(ranged, 0), file);
			// East 100 + North 150.5 = 250.5; South's row lies outside the two rows of the range.
			assertEquals(Arrays.asList(100.0, 150.5, 250.5), column(ranged, 1), file);
		}
	}

	@Test
	void dateStyledCellsBecomeDatesAndSerialsCountFromTheirBase() throws Exception
	{
		String fields = "{ \"FieldName\": \"Date\", \"FieldType\": \"Date\" }, { \"FieldName\": \"Amount\", \"FieldType\": \"Number\" }";
		// The replace turns the row field into a date field grouped by month. Rows 4 and 5 share
		// serial 45352 and so fall into one group: 100 + 49.5 = 149.5.
		String request = sumBy(item("sales.xlsx", "{ \"Sheet\": \"Sales\" }"), fields, "Date", "Amount")
				.replace("\"SummarizationRegularFieldType\"", "\"SummarizationDateFieldType\", \"DateAggregationType\": \"Month\"");
		Object result = call("widget-data", request);
		// The third group's label is an ISO instant at midnight UTC.
		assertEquals("2024-03-01T00:00:00.000Z", ((HashMap) column(result, 0).get(2)).get("value"));
		assertEquals(Arrays.asList(100.0, 150.5, 149.5, 400.0), column(result, 1));

		XlsxDateParser parser = new XlsxDateParser(false);
		// The fraction .75 of the serial becomes 18:00, three quarters of 24 hours.
		assertEquals("2024-01-01T18:00:00Z", parser.getDateFromDouble(45292.75).toInstant().toString());
		// a time without a day keeps to the 2000-01-01 base
		assertEquals("2000-01-01T12:00:00Z", parser.getDateFromDouble(0.5).toInstant().toString());
		assertEquals("2000-01-01T00:00:00Z", parser.getDateFromDouble(0).toInstant().toString());
		// With the flag true, a serial 1462 lower gives the same day that 45292 gives without the
		// flag.
		assertEquals("2024-01-01T00:00:00Z", new XlsxDateParser(true).getDateFromDouble(45292 - 1462).toInstant().toString());
	}

	@Test
	void theRowLimitCountsDataRowsOnly() throws Exception
	{
		// maxRows 2 yields two rows in both formats, so the title row is not among the rows
		// counted.
		assertEquals(2, loadRows("sales.xlsx", 2));
		assertEquals(2, loadRows("sales.xls", 2));

		// the .xls schema reads one data row after the titles, so the text "n/a" below it is not seen
		Object fields = call("schema", "{ \"dataSources\": " + SOURCES + ", \"dataSourceItem\": " + item("sales.xls", "{ \"Sheet\": \"Mixed\" }") + " }");
		// Only the 1 below the title Amount decides the column's type.
		assertEquals(Arrays.asList("Number"), each(fields, "FieldType"));
	}

	/** Loads the Sales sheet through the provider with maxRows and returns the rows it appended. */
	private static int loadRows(String file, int maxRows) throws Exception
	{
		// Builds the request as the jobs do, but hands it to ExcelDataProvider directly so that
		// setMaxRows can apply; the loader counts the rows the provider appends.
		DataLayerContext context = ExampleHost.createContext(new EditorSupportService());
		HashMap requestJson = NativeJSONUtility.deserialize("{ \"DataSources\": " + SOURCES + ", \"item\": " + item(file, "{ \"Sheet\": \"Sales\" }") + " }");
		RequestContext requestContext = new RequestContext(requestJson);
		BaseDataSourceItem dsItem = BaseDataSourceItem.fromJson((HashMap) requestJson.get("item"));
		BaseDataSource ds = requestContext.getDataSources().get(0);
		// Only the request context, the data source, the item and skip-cache settings are given;
		// every other argument is null.
		ProviderDataRequest request = new ProviderDataRequest(requestContext, null, ds, dsItem, RequestCacheSettings.createSkipCacheSettings(), null, null, null, null);
		request.setMaxRows(maxRows);
		InMemoryDataLoader loader = new InMemoryDataLoader();
		// loadData reports through callbacks: success counts the latch down, and failure stores
		// the error and then counts down, so await ends on either.
		CountDownLatch done = new CountDownLatch(1);
		ReportPlusError[] error = new ReportPlusError[1];
		new ExcelDataProvider().loadData(context, request, loader, done::countDown, e -> { error[0] = e; done.countDown(); });
		// The wait ends after 30 seconds even if no callback came, and the row count is read
		// either way.
		done.await(30, TimeUnit.SECONDS);
		assertNull(error[0]);
		return loader.getRowCount();
	}
}

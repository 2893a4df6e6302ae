/*
 * Builds a small zip in memory, laid out like a minimal workbook, and checks ZipStreamReader
 * against it. Entries are found by name and can be read from one input stream in any order and
 * more than once. An absent entry gives null and passes exactly one error to the callback.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

import com.lorvotor.controls.CPError;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class ZipStreamReaderTest {

	/**
	 * Entries are written in the listed order, so sheet1 is stored after workbook.xml.
	 */
	private static byte[] tinyXlsx() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the zip in try-with-resources writes its central directory before toByteArray is
		// called.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			String[][] parts = {
				{ "[Content_Types].xml", "<Types/>" },
				{ "xl/workbook.xml", "<workbook><sheets><sheet name=\"Sheet1\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>" },
				{ "xl/worksheets/sheet1.xml", "<worksheet><sheetData><row r=\"1\"><c r=\"A1\"><v>42</v></c></row></sheetData></worksheet>" },
			};
			for (String[] part : parts) {
				zip.putNextEntry(new ZipEntry(part[0]));
				zip.write(part[1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads the whole entry and decodes it as UTF-8.
	 */
	private static String read(InputStream s) throws Exception {
		return new String(s.readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void entriesCanBeReadInAnyOrderAndMoreThanOnce() throws Exception {
		ZipStreamReader reader = new ZipStreamReader(new ByteArrayInputStream(tinyXlsx()));
		ArrayList<CPError> errors = new ArrayList<>();

		assertTrue(reader.existsEntry("xl/workbook.xml"));
		assertFalse(reader.existsEntry("xl/sharedStrings.xml"));
		// sheet1 is read before workbook.xml, which is stored ahead of it, and is read again after
		// it.
		assertTrue(read(reader.getStreamForEntry("xl/worksheets/sheet1.xml", errors::add)).contains("<v>42</v>"));
		assertTrue(read(reader.getStreamForEntry("xl/workbook.xml", errors::add)).contains("Sheet1"));
		assertTrue(read(reader.getStreamForEntry("xl/worksheets/sheet1.xml", errors::add)).contains("<v>42</v>"));
		// None of the reads reported an error.
		assertTrue(errors.isEmpty());
	}

	@Test
	void aMissingEntryIsReportedAndGivesNull() throws Exception {
		ZipStreamReader reader = new ZipStreamReader(new ByteArrayInputStream(tinyXlsx()));
		ArrayList<CPError> errors = new ArrayList<>();

		assertNull(reader.getStreamForEntry("xl/styles.xml", errors::add));
		assertEquals(1, errors.size());
		// The error message names the path that was asked for.
		assertTrue(errors.get(0).getErrorMessage().contains("xl/styles.xml"));
	}
}

package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

import com.lorvotor.controls.CPError;
import com.lorvotor.controls.ErrorBlock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The entries of an .xlsx package read from a stream. A zip stream can only be read forward, and
 * the workbook parts are asked for in any order and more than once, so every entry is read into
 * memory when the reader is made.
 */
public class ZipStreamReader
{
	private HashMap<String, byte[]> _entries = new HashMap<String, byte[]>();
	private IOException _readError;

	public ZipStreamReader(InputStream stream)
	{
		try
		{
			ZipInputStream zip = new ZipInputStream(stream);
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null)
			{
				if (entry.isDirectory())
					continue;
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = zip.read(buffer)) > 0)
					content.write(buffer, 0, read);
				_entries.put(entry.getName(), content.toByteArray());
			}
		}
		catch (IOException e)
		{
			// Reported by getStreamForEntry, since the callers take errors there.
			_readError = e;
		}
	}

	public boolean existsEntry(String entryName)
	{
		return _entries.containsKey(entryName);
	}

	/**
	 * A new stream over the entry's content, or null after reporting a missing entry or a package
	 * that could not be read.
	 */
	public InputStream getStreamForEntry(String entryName, ErrorBlock errorBlock)
	{
		byte[] content = _entries.get(entryName);
		if (content != null)
			return new ByteArrayInputStream(content);
		if (errorBlock != null)
		{
			if (_readError != null)
				errorBlock.invoke(new CPError("The file is not a valid xlsx package: " + _readError.getMessage(), _readError));
			else
				errorBlock.invoke(new CPError("Entry not found in xlsx package: " + entryName, null));
		}
		return null;
	}
}

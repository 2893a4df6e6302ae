/*
 * Loads a workbook's shared string table, from the xl/sharedStrings.xml zip entry or from a given
 * stream, and then serves its strings by index. Both factories build an empty instance first and
 * then parse into it. The zip path checks for the entry and hands its stream to parseFromStream,
 * which drives an XML push parser. On completion, the parser's collected list replaces the
 * instance's list. Parse errors are logged and also passed to an optional error block.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

import com.lorvotor.controls.CPError;
import com.lorvotor.controls.ErrorBlock;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.NativeXmlPushParser;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.io.InputStream;
import java.util.ArrayList;

public class XlsxSharedStrings 
{
	private static String SHARED_STRINGS_ENTRY = "xl/sharedStrings.xml";

	/**
	 * Holds String values in document order, so a list index equals the shared string index that
	 * cells refer to.
	 */
	private ArrayList _strings;
	
	// MARK: Constructor & Parse

	public static XlsxSharedStrings create(com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser.ZipStreamReader zipReader, ErrorBlock errorBlock)
	{
		// The parse result is ignored here, so callers always get an instance; createFromStream
		// instead returns null when parsing fails.
		XlsxSharedStrings sharedStrings = new XlsxSharedStrings();
		sharedStrings.parse(zipReader, errorBlock);
		return sharedStrings;
	}
	
	public static XlsxSharedStrings createFromStream(InputStream stream, ErrorBlock errorBlock)
	{
		XlsxSharedStrings ss = new XlsxSharedStrings();
		boolean parsed = ss.parseFromStream(stream, errorBlock);

		return parsed ? ss : null;  
	}
	
	private XlsxSharedStrings()
	{
		this._strings = new ArrayList();
	}

	private boolean parse(com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser.ZipStreamReader zipReader, ErrorBlock errorBlock)
	{
		boolean entryFound = zipReader.existsEntry(XlsxSharedStrings.SHARED_STRINGS_ENTRY);
		// A workbook without this entry counts as success and leaves the list empty, so every
		// lookup returns null.
		if (entryFound == true)
		{
			InputStream stream = zipReader.getStreamForEntry(XlsxSharedStrings.SHARED_STRINGS_ENTRY, errorBlock);
			try{
				// The finally block closes the entry stream after parseFromStream returns or
				// throws.
				return this.parseFromStream(stream, errorBlock);                
			}
			finally {
				NativeDataLayerUtility.closeStream(stream);
			}
		}
		
		return true; // if not found, just return
	}

	/**
	 * Mutable holder shared with the anonymous callbacks, because locals they capture must be
	 * final; error is set by the error callback and read after the parse call returns.
	 */
	class ParseFromStreamState
	{
		public boolean error;
	    public XlsxSharedStringsPushParser parser;
	    public ErrorBlock errorBlock; 
	}

	public boolean parseFromStream(InputStream stream, final ErrorBlock errorBlock)
	{
		final ParseFromStreamState state = new ParseFromStreamState();
	    state.errorBlock = errorBlock;
	    state.error = false;
	    state.parser = new XlsxSharedStringsPushParser();
	                                
		NativeXmlPushParser.parseFromStream(stream, 
		                                       state.parser, 
		                                       new ExecutionBlock() {
                                                   @Override
                                                   public void invoke() {
		                                               // Replaces the list rather than copying into it, so
		                                               // the instance keeps the parser's own list.
		                                               XlsxSharedStrings.this._strings = state.parser.getStrings(); 
                                                   }
		                                        }, 
		                                        new ErrorBlock() {
                                                    @Override
                                                    public void invoke(final CPError e) {                 
			                                            state.error = true;
			
	                                                    XlsxBook.logError("Error parsing shared strings", e);
	                                                    
			                                            // The caller's block is optional; the error has
			                                            // already been logged either way.
			                                            if (state.errorBlock != null) {
				                                            state.errorBlock.invoke(e);
						
        				                                }
                                                    }
		                                        });                                        
	    return !state.error;
	}
	
	// MARK: Public methods
	
	public String stringAtIndex(int index)
	{
		String string = null;
		// Negative or too-large indexes give null instead of throwing.
		if (index >= 0 && index < this._strings.size())
		{
			string = (String)this._strings.get(index);
		}
		
		return string;
	}
}

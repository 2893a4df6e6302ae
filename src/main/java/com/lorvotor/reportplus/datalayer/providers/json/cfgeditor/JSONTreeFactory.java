/*
 * Parses an input stream with the push parser, builds nodes through the event handler and wraps
 * the handler's root in a JSONTree.
 */
package com.lorvotor.reportplus.datalayer.providers.json.cfgeditor;

import com.lorvotor.controls.ErrorBlock;
import com.lorvotor.controls.JsonPushParser;

import java.io.InputStream;

public class JSONTreeFactory
{
	public static JSONTree jsonTree(InputStream data, ErrorBlock errorHandler)
	{
		JSONTreeParserEventHandler builder = new JSONTreeParserEventHandler();
		JsonPushParser.parse(data, builder, errorHandler);
		// Builds the tree from whatever root the handler holds once parse returns; parse errors go
		// to errorHandler.
		return new JSONTree(builder.getTreeRoot());
	}
}

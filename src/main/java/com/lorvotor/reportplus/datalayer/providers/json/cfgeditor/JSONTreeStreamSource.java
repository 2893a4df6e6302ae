/*
 * Feeds parse events from the held input stream by passing it, the given handler and a null third
 * argument to JsonPushParser.parse.
 */
package com.lorvotor.reportplus.datalayer.providers.json.cfgeditor;

import com.lorvotor.controls.JsonPushEventHandler;
import com.lorvotor.controls.JsonPushParser;

import java.io.InputStream;

public class JSONTreeStreamSource implements JSONTreeSource
{
	private InputStream _stream;
	
	
	public JSONTreeStreamSource(InputStream stream)
	{
		this._stream = stream;
	}

	@Override
	public void feed(JsonPushEventHandler eventHandler)
	{
		JsonPushParser.parse(this._stream, eventHandler, null);
	}
	
	
}

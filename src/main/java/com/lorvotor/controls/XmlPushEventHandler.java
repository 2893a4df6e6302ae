package com.lorvotor.controls;

import java.util.HashMap;

/**
 * Receives the events of NativeXmlPushParser. Element and attribute names are the qualified names
 * as written (e.g. "b:Entity", "r:id"). Setting stopped ends the parse after the current event.
 */
public abstract class XmlPushEventHandler
{
	protected boolean stopped;

	public abstract void startElement(String name, HashMap attributes);

	public abstract void endElement(String name);

	/**
	 * The text between two tags, in one piece.
	 */
	public abstract void readTextValue(String text);

	/**
	 * Called when the document ends or the parse was stopped, before the completion block.
	 */
	public void parserFinished()
	{
	}

	public void stopParsing()
	{
		stopped = true;
	}
}

/*
 * Runs XML text or a stream through a SAX parser with namespace handling off and external entities
 * and DTDs turned off, and turns the SAX callbacks into handler calls. Text between tags is
 * gathered and handed over once, just before the next tag. After each handler call the handler's
 * stopped flag is checked. A stop ends parsing early but still counts as a normal finish. Any
 * other exception goes only to the error block.
 */
package com.lorvotor.controls;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Streaming XML parser over SAX: calls the handler for each start tag, end tag and text, then
 * parserFinished and the completion block. A parse error goes to the error block instead.
 */
public class NativeXmlPushParser
{
	public static void parse(String xml, XmlPushEventHandler handler, ExecutionBlock completionBlock, ErrorBlock errorBlock)
	{
		run(new InputSource(new StringReader(xml)), handler, completionBlock, errorBlock);
	}

	public static void parseFromStream(InputStream stream, XmlPushEventHandler handler, ExecutionBlock completionBlock, ErrorBlock errorBlock)
	{
		run(new InputSource(stream), handler, completionBlock, errorBlock);
	}

	/**
	 * Thrown only to leave SAX parsing early when the handler sets stopped; it is caught apart
	 * from real errors so the run ends as a normal finish.
	 */
	private static class StopException extends SAXException
	{
	}

	private static void run(InputSource source, final XmlPushEventHandler handler, ExecutionBlock completionBlock, ErrorBlock errorBlock)
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// names are kept as written, prefixes included
			factory.setNamespaceAware(false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(source, new DefaultHandler() {
				// SAX may deliver one run of text in several characters calls, so the pieces
				// gather here until the next start or end tag.
				private final StringBuilder _text = new StringBuilder();

				private void flushText() throws SAXException
				{
					if (_text.length() > 0)
					{
						String text = _text.toString();
						// Cleared before the handler runs, so each run of text is passed to the
						// handler exactly once.
						_text.setLength(0);
						handler.readTextValue(text);
						checkStopped();
					}
				}

				private void checkStopped() throws SAXException
				{
					if (handler.stopped)
						throw new StopException();
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
				{
					flushText();
					// Attributes are keyed by their qualified names as written, with prefixes
					// kept, since namespace handling is off.
					HashMap attrs = new HashMap();
					for (int i = 0; i < attributes.getLength(); i++)
						attrs.put(attributes.getQName(i), attributes.getValue(i));
					handler.startElement(qName, attrs);
					checkStopped();
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException
				{
					flushText();
					handler.endElement(qName);
					checkStopped();
				}

				@Override
				public void characters(char[] ch, int start, int length)
				{
					_text.append(ch, start, length);
				}
			});
		}
		catch (StopException ex)
		{
			// stopped by the handler: finishes normally
		}
		catch (Exception ex)
		{
			// The error block may be null, and then the error is dropped; either way
			// parserFinished and the completion block are skipped.
			if (errorBlock != null)
				errorBlock.invoke(new CPError(ex));
			return;
		}
		// Reached after a full parse or after a stop by the handler.
		handler.parserFinished();
		if (completionBlock != null)
			completionBlock.invoke();
	}
}

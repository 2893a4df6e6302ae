/*
 * Covers the two XML readers. NativeXmlPushParser.parse streams start, end and text events to an
 * XmlPushEventHandler, then calls parserFinished and the completion block, either at the end of
 * the document or once the handler sets stopped. Malformed input goes to the error block instead.
 * NativeXmlProxy loads the whole document, finds elements by their prefixed name and maps a
 * namespace back to the prefix declared for it.
 */
package com.lorvotor.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

public class NativeXmlPushParserTest {
	/**
	 * Records each event as a short string. Attributes are copied into a TreeMap so the record
	 * lists them sorted by name. Setting the inherited stopped flag when the element named stopAt
	 * opens asks the parser to end early.
	 */
	static class Recorder extends XmlPushEventHandler {
		final List<String> events = new ArrayList<String>();
		String stopAt;
		public void startElement(String name, HashMap attributes) {
			events.add("<" + name + (attributes.isEmpty() ? "" : " " + new TreeMap(attributes)));
			if (name.equals(stopAt))
				stopped = true;
		}
		public void endElement(String name) { events.add("</" + name); }
		public void readTextValue(String text) { events.add("text " + text); }
		@Override
		public void parserFinished() { events.add("finished"); }
	}

	@Test
	public void reportsEventsInOrderWithQualifiedNamesAndWholeText() {
		Recorder recorder = new Recorder();
		final List<String> done = new ArrayList<String>();
		// Prefixes stay part of the names (s:Envelope, r:id). The entity and the CDATA section
		// arrive as one text event, and the self-closing sheet gives both a start and an end
		// event.
		NativeXmlPushParser.parse("<s:Envelope xmlns:s=\"urn:x\"><sheet r:id=\"rId1\" name=\"A\"/><t>a &amp; <![CDATA[<b>]]></t></s:Envelope>",
				recorder, new ExecutionBlock() {
					public void invoke() { done.add("done"); }
				}, null);
		assertEquals("[<s:Envelope {xmlns:s=urn:x}, <sheet {name=A, r:id=rId1}, </sheet, <t, text a & <b>, </t, </s:Envelope, finished]",
				recorder.events.toString());
		assertEquals(1, done.size());
	}

	@Test
	public void stopFinishesEarlyAndMalformedXmlGoesToTheErrorBlock() {
		Recorder recorder = new Recorder();
		recorder.stopAt = "b";
		final List<String> done = new ArrayList<String>();
		ExecutionBlock completion = new ExecutionBlock() {
			public void invoke() { done.add("done"); }
		};
		NativeXmlPushParser.parse("<a><b/><c/></a>", recorder, completion, null);
		// After stopped is set on b, no further events arrive, yet parserFinished still runs and
		// the completion block is called once.
		assertEquals("[<a, <b, finished]", recorder.events.toString());
		assertEquals(1, done.size());

		final List<CPError> errors = new ArrayList<CPError>();
		NativeXmlPushParser.parse("<a><b></a>", new Recorder(), completion, new ErrorBlock() {
			public void invoke(CPError error) { errors.add(error); }
		});
		assertEquals(1, errors.size());
		// The same completion block is reused here, and done still holds one entry: the malformed
		// document reached only the error block.
		assertEquals(1, done.size());
		assertTrue(errors.get(0).getNativeError() != null);
	}

	@Test
	public void domProxyFindsByQualifiedNameAndResolvesPrefixes() {
		NativeXmlProxy xml = new NativeXmlProxy("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Bad <x>filter</x></faultstring></soap:Fault></soap:Body></soap:Envelope>");
		String prefix = xml.resolvePrefixForNamespace("http://schemas.xmlsoap.org/soap/envelope/");
		assertEquals("soap", prefix);
		NativeXmlElementProxy fault = xml.findFirstElementByName(prefix + ":Fault");
		// getElementText joins the text of nested elements, while findFirstChildByName does not
		// find x, which sits one level further down.
		assertEquals("Bad filter", fault.findFirstChildByName("faultstring").getElementText());
		assertEquals(null, fault.findFirstChildByName("x"));
		assertEquals(null, fault.getElementAttribute("missing"));
		assertEquals("[soap:Client]", xml.findElementTextByName("faultcode").toString());
		// Text that is not XML gives an empty list rather than an exception.
		assertEquals(0, new NativeXmlProxy("not xml").findElementsByName("a").size());
	}
}

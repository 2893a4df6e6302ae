/*
 * Reads and writes dashboard values over a W3C DOM tree. On the read side, a child element is
 * found by local name (selectSingleNode, selectNodeList), evaluateXPath takes its text, and the
 * read* converters turn that text into typed values, using a default when the text is null or
 * blank. On the write side, namespaced elements are built with the value as text. writeObject can
 * also tag an element with an xsi:type picked from the value's Java class, and declares the xsi
 * and xsd prefixes on that element. One DatatypeFactory, created when the class loads, both parses
 * and formats dateTime text.
 */
package com.lorvotor.reportplus.dashboardmodel.xml;

import com.lorvotor.reportplus.dashboardmodel.NativeTypedDictionaryType;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers over org.w3c.dom used by the dashboard XML readers and writers. Child elements
 * are found by local name, whatever their namespace; nsResolver is accepted and not needed.
 */
public class NativeXmlUtility
{
	private static final String XSI_URI = XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI;
	private static final String XSD_URI = XMLConstants.W3C_XML_SCHEMA_NS_URI;

	/**
	 * Built once in static initialization, so a DatatypeConfigurationException there surfaces as a
	 * class initialization failure instead of on each call.
	 */
	private static final DatatypeFactory datatypeFactory = createDatatypeFactory();

	private static DatatypeFactory createDatatypeFactory()
	{
		try
		{
			return DatatypeFactory.newInstance();
		}
		catch (DatatypeConfigurationException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Holds the matches collected by selectNodeList at call time, so later DOM edits do not change
	 * its members; out-of-range indices return null as NodeList.item requires.
	 */
	private static class NodeListImpl implements NodeList
	{
		private final ArrayList<Node> _nodes = new ArrayList<Node>();

		public Node item(int index)
		{
			return index >= 0 && index < _nodes.size() ? _nodes.get(index) : null;
		}

		public int getLength()
		{
			return _nodes.size();
		}
	}

	private static String localName(Node node)
	{
		// Nodes created without namespace awareness have a null local name, so the node name,
		// which may carry a prefix, is compared instead.
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	/**
	 * The first child element of nav named name, or null.
	 */
	public static Node selectSingleNode(Node nav, Object nsResolver, String name)
	{
		if (nav == null)
			return null;
		// Only direct children are scanned, in document order; text nodes, comments and deeper
		// descendants never match.
		for (Node child = nav.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(child)))
				return child;
		}
		return null;
	}

	/**
	 * With itemName null, the child elements of nav named name; otherwise the itemName children
	 * of the first child named name. Never null: nothing found gives an empty list.
	 */
	public static NodeList selectNodeList(Node nav, Object nsResolver, String name, String itemName)
	{
		NodeListImpl result = new NodeListImpl();
		Node parent = nav;
		String childName = name;
		// With itemName set, the search goes one level down. For <Items><X/><X/></Items>, name
		// "Items" and itemName "X" return both X elements, and only the first Items container is
		// searched.
		if (itemName != null)
		{
			parent = selectSingleNode(nav, nsResolver, name);
			childName = itemName;
		}
		if (parent == null)
			return result;
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && childName.equals(localName(child)))
				result._nodes.add(child);
		}
		return result;
	}

	/**
	 * The text of the child element named name, or defaultValue when there is no such element.
	 */
	public static String evaluateXPath(Node nav, Object nsResolver, String name, String defaultValue)
	{
		Node node = selectSingleNode(nav, nsResolver, name);
		if (node == null)
			return defaultValue;
		// An element that exists but is empty gives "" rather than defaultValue, and
		// getTextContent joins the text of any nested elements.
		return getParseElementValue(node);
	}

	/**
	 * The xsi:type attribute as written (prefix included), or null when the node has none.
	 */
	public static String getXsiType(Node nav, Object nsResolver)
	{
		if (!(nav instanceof Element))
			return null;
		Element element = (Element)nav;
		// The namespace-aware lookup comes first; the literal "xsi:type" attribute name covers
		// documents parsed without namespace support.
		String type = element.getAttributeNS(XSI_URI, "type");
		if (type == null || type.length() == 0)
			type = element.getAttribute("xsi:type");
		return type == null || type.length() == 0 ? null : type;
	}

	public static String getParseElementValue(Node nav)
	{
		return nav == null ? null : nav.getTextContent();
	}

	public static String readString(String value)
	{
		return value;
	}

	public static boolean readBool(String value)
	{
		return readBool(value, false);
	}

	public static boolean readBool(String value, boolean defaultValue)
	{
		Boolean result = readBoolNullable(value);
		return result == null ? defaultValue : result;
	}

	public static Boolean readBoolNullable(String value)
	{
		if (value == null)
			return null;
		String text = value.trim();
		// Only the xsd:boolean lexical forms are accepted after trimming; text such as "TRUE" or
		// "yes" gives null, which readBool replaces with its default.
		if (text.equals("true") || text.equals("1"))
			return true;
		if (text.equals("false") || text.equals("0"))
			return false;
		return null;
	}

	public static int readInt(String value)
	{
		return readInt(value, 0);
	}

	public static int readInt(String value, int defaultValue)
	{
		Integer result = readIntNullable(value);
		return result == null ? defaultValue : result;
	}

	public static Integer readIntNullable(String value)
	{
		if (value == null || value.trim().length() == 0)
			return null;
		// Blank text gives null, but non-integer text such as "1.5" throws NumberFormatException
		// instead of falling back to a default.
		return Integer.parseInt(value.trim());
	}

	public static double readDouble(String value)
	{
		return readDouble(value, 0.0);
	}

	public static double readDouble(String value, double defaultValue)
	{
		Double result = readDoubleNullable(value);
		return result == null ? defaultValue : result;
	}

	public static Double readDoubleNullable(String value)
	{
		if (value == null || value.trim().length() == 0)
			return null;
		String text = value.trim();
		// xsd:double writes infinities as INF and -INF, which Double.parseDouble rejects, so they
		// are mapped here; "NaN" parses directly.
		if (text.equals("INF"))
			return Double.POSITIVE_INFINITY;
		if (text.equals("-INF"))
			return Double.NEGATIVE_INFINITY;
		return Double.parseDouble(text);
	}

	/**
	 * Reads an xsd:dateTime value.
	 */
	public static Calendar readDateTimeNullable(String value)
	{
		if (value == null || value.trim().length() == 0)
			return null;
		// Text that is not a valid lexical dateTime throws IllegalArgumentException; a zone offset
		// written in the text becomes the Calendar's time zone.
		return datatypeFactory.newXMLGregorianCalendar(value.trim()).toGregorianCalendar();
	}

	public static Element createElement(String localName, String namespaceUri, Document doc)
	{
		return doc.createElementNS(namespaceUri, localName);
	}

	public static void appendChildIfNotNull(Element parent, Element child)
	{
		if (child != null)
			parent.appendChild(child);
	}

	/**
	 * Null for a null value, so appendChildIfNotNull leaves the element out.
	 */
	public static Element createElementWithValue(Object value, String localName, String namespaceUri, Document doc)
	{
		if (value == null)
			return null;
		Element element = createElement(localName, namespaceUri, doc);
		// Any object is written through String.valueOf. The int and bool variants below pass text,
		// so their value is never null and the element is always created.
		element.setTextContent(String.valueOf(value));
		return element;
	}

	public static Element createElementWithIntValue(int value, String localName, String namespaceUri, Document doc)
	{
		return createElementWithValue(Integer.toString(value), localName, namespaceUri, doc);
	}

	public static Element createElementWithBoolValue(boolean value, String localName, String namespaceUri, Document doc)
	{
		return createElementWithValue(value ? "true" : "false", localName, namespaceUri, doc);
	}

	private static void setXsiType(Element element, String type)
	{
		// The namespace declarations go on each typed element, so it carries its own prefixes
		// wherever it is placed. xsd is declared only for xsd: types, so "ArrayOfString" gets just
		// xsi.
		element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi", XSI_URI);
		if (type.startsWith("xsd:"))
			element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsd", XSD_URI);
		element.setAttributeNS(XSI_URI, "xsi:type", type);
	}

	/**
	 * Writes a typed dictionary entry as an element whose xsi:type the readers map back to the
	 * same entry type.
	 */
	public static Element writeDictionaryObject(NativeTypedDictionary dictionary, String key, String localName, String namespaceUri, Document doc)
	{
		NativeTypedDictionaryType type = dictionary.getType(key);
		// The typed getters are used for the three primitive kinds so the written xsi:type follows
		// the stored kind; any other kind goes through getObjectValue and is typed by its Java
		// class.
		switch (type)
		{
			case INT:
				return writeObject(dictionary.getIntValue(key), localName, namespaceUri, doc, true);
			case DOUBLE1:
				return writeObject(dictionary.getDoubleValue(key), localName, namespaceUri, doc, true);
			case BOOLEAN1:
				return writeObject(dictionary.getBoolValue(key), localName, namespaceUri, doc, true);
			default:
				return writeObject(dictionary.getObjectValue(key), localName, namespaceUri, doc, true);
		}
	}

	/**
	 * Writes a value as an element; with shouldWriteType the element gets the xsi:type that
	 * DashboardModelDeserialization.readObject reads (xsd:int, xsd:double, xsd:boolean,
	 * xsd:dateTime, ArrayOfString). Null gives null.
	 */
	public static Element writeObject(Object value, String localName, String namespaceUri, Document doc, boolean shouldWriteType)
	{
		if (value == null)
			return null;
		Element element = createElement(localName, namespaceUri, doc);
		String type = null;
		// Long and Short share the xsd:int tag, and Float shares xsd:double below.
		if (value instanceof Integer || value instanceof Long || value instanceof Short)
		{
			type = "xsd:int";
			element.setTextContent(value.toString());
		}
		else if (value instanceof Double || value instanceof Float)
		{
			type = "xsd:double";
			element.setTextContent(value.toString());
		}
		else if (value instanceof Boolean)
		{
			type = "xsd:boolean";
			element.setTextContent(value.toString());
		}
		else if (value instanceof Calendar)
		{
			type = "xsd:dateTime";
			Calendar calendar = (Calendar)value;
			// The instant is copied into a GregorianCalendar in the source zone because
			// newXMLGregorianCalendar takes only that class; a Calendar at UTC+2 is written with a
			// +02:00 offset.
			GregorianCalendar gregorian = new GregorianCalendar(calendar.getTimeZone());
			gregorian.setTimeInMillis(calendar.getTimeInMillis());
			element.setTextContent(datatypeFactory.newXMLGregorianCalendar(gregorian).toXMLFormat());
		}
		else if (value instanceof ArrayList)
		{
			type = "ArrayOfString";
			// Each item becomes a child "string" element in the same namespace, written through
			// toString, and null items are skipped.
			for (Object item : (ArrayList)value)
				appendChildIfNotNull(element, createElementWithValue(item, "string", namespaceUri, doc));
		}
		else
		{
			type = "xsd:string";
			element.setTextContent(value.toString());
		}
		// Without the type attribute the text is the same, so a reader cannot tell the int 1 from
		// the string "1".
		if (shouldWriteType)
			setXsiType(element, type);
		return element;
	}
}

package com.lorvotor.controls;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Read access to one DOM element. Names are qualified names as written in the document
 * (e.g. "d:LogicalName").
 */
public class NativeXmlElementProxy
{
	private Element _element;

	public NativeXmlElementProxy(Element element)
	{
		_element = element;
	}

	public String getElementText()
	{
		return _element.getTextContent();
	}

	/**
	 * Null when the attribute is absent.
	 */
	public String getElementAttribute(String name)
	{
		return _element.hasAttribute(name) ? _element.getAttribute(name) : null;
	}

	/**
	 * All descendant elements with this name, in document order.
	 */
	public ArrayList findElementsByName(String name)
	{
		return wrap(_element.getElementsByTagName(name));
	}

	/**
	 * First direct child element with this name, or null.
	 */
	public NativeXmlElementProxy findFirstChildByName(String name)
	{
		for (Node child = _element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
				return new NativeXmlElementProxy((Element)child);
		}
		return null;
	}

	/**
	 * The prefix declared for the namespace on this element or its ancestors: "" when it is the
	 * default namespace, null when it is not declared.
	 */
	public String resolvePrefixForNamespace(String namespace)
	{
		for (Node node = _element; node != null && node.getNodeType() == Node.ELEMENT_NODE; node = node.getParentNode())
		{
			String prefix = declaredPrefix((Element)node, namespace);
			if (prefix != null)
				return prefix;
		}
		return null;
	}

	static String declaredPrefix(Element element, String namespace)
	{
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Node attribute = attributes.item(i);
			String name = attribute.getNodeName();
			if (namespace.equals(attribute.getNodeValue()))
			{
				if (name.equals("xmlns"))
					return "";
				if (name.startsWith("xmlns:"))
					return name.substring(6);
			}
		}
		return null;
	}

	static ArrayList wrap(NodeList nodes)
	{
		ArrayList list = new ArrayList();
		for (int i = 0; i < nodes.getLength(); i++)
			list.add(new NativeXmlElementProxy((Element)nodes.item(i)));
		return list;
	}

	static ArrayList texts(NodeList nodes)
	{
		ArrayList list = new ArrayList();
		for (int i = 0; i < nodes.getLength(); i++)
			list.add(nodes.item(i).getTextContent());
		return list;
	}
}

package com.lorvotor.controls;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Read access to a whole XML document. Text that does not parse gives an empty document: every
 * search finds nothing.
 */
public class NativeXmlProxy
{
	private Document _document;

	public NativeXmlProxy(String xml)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// names are matched as written, prefixes included
			factory.setNamespaceAware(false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			_document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception ex)
		{
			_document = null;
		}
	}

	public ArrayList findElementsByName(String name)
	{
		return _document != null ? NativeXmlElementProxy.wrap(_document.getElementsByTagName(name)) : new ArrayList();
	}

	public ArrayList findElementTextByName(String name)
	{
		return _document != null ? NativeXmlElementProxy.texts(_document.getElementsByTagName(name)) : new ArrayList();
	}

	public NativeXmlElementProxy findFirstElementByName(String name)
	{
		if (_document == null)
			return null;
		NodeList nodes = _document.getElementsByTagName(name);
		return nodes.getLength() > 0 ? new NativeXmlElementProxy((Element)nodes.item(0)) : null;
	}

	/**
	 * The prefix of the first declaration of the namespace in document order: "" for a default
	 * namespace, null when it is not declared.
	 */
	public String resolvePrefixForNamespace(String namespace)
	{
		if (_document == null)
			return null;
		NodeList all = _document.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
		{
			String prefix = NativeXmlElementProxy.declaredPrefix((Element)all.item(i), namespace);
			if (prefix != null)
				return prefix;
		}
		return null;
	}
}

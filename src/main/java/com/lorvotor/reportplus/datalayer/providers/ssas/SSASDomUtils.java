package com.lorvotor.reportplus.datalayer.providers.ssas;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SSASDomUtils
{
	/**
	 * Gets the first element with the specified name.
	 */
	public static Element getFirstElementByTagName( Element parent, String tagName ) {
		// Searches all descendants in document order, not only children, so a nested match can be
		// returned.
		NodeList list = parent.getElementsByTagName( tagName );
		if( list.getLength() == 0 ){
			return null;
		}
		return (Element)list.item( 0 );
	}
	
	/**
	 * Gets the first child element whose attribute has the specified value.
	 */
	public static Element getFirstChildElementWithAttribute( Element parent, String attributeName, String attributeValue ) {
		
		// Only direct child elements are checked; text and comment nodes are skipped.
		NodeList children = parent.getChildNodes();
		int count = children.getLength();
		for( int c = 0; c < count; c++ ){
			
			Node n = children.item( c );
			if( n instanceof Element ){
				Element e = (Element)n;
				String value = e.getAttribute( attributeName );
				if( value != null && value.equals( attributeValue ) ){
					return e;
				}
			}
		}
		return null;
	}
	
	/**
	 * Gets all of the first-level child elements of the specified type.
	 */
	public static List<Element> getChildElementsByTagName( Element parent, String tagName ) {
		
		NodeList children = parent.getChildNodes();
		int count = children.getLength();
		ArrayList<Element> list = new ArrayList<Element>();
		for( int c = 0; c < count; c++ ){
			
			Node n = children.item( c );
			if( n instanceof Element ){
				Element e = (Element)n;
				// Exact, case-sensitive match on the qualified tag name, including any prefix.
				if( tagName.equals( e.getTagName() ) ){
					list.add( e );
				}
			}
		}
		return list;
	}
	
	/**
	 * Gets the first element with the specified name and returns its text.
	 */
	public static String getFirstElementByTagNameStringValue( Element parent, String tagName ){
		Element e = getFirstElementByTagName( parent, tagName );
		return e == null ? null : e.getTextContent();
	}
	
	/**
	 * Gets the first element with the specified name and returns its text as an integer, or 0.
	 */
	public static int getFirstElementByTagNameIntValue( Element parent, String tagName ){
		// A missing element yields null, and parseInt(null) throws NumberFormatException. So
		// missing, blank, padded or non-numeric text all give 0.
		String s = getFirstElementByTagNameStringValue( parent, tagName );
		try{
			return Integer.parseInt( s );
		}catch( NumberFormatException e ){
			return 0;
		}
	}
	
	/**
	 * Returns an integer for the specified attribute.
	 */
	public static int getIntAttributeValue( Element element, String attributeName ) {
		
		// Non-numeric or out-of-range values give 0, so 0 cannot be told apart from a bad value.
		String value = element.getAttribute( attributeName );
		if( value == null ){
			return 0;
		}
		try{
			return Integer.parseInt( value );
		}catch( NumberFormatException exc ){}
		return 0;
	}
}

package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.controls.CPDateTimeFormatter;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.NativeXmlElementProxy;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.Calendar;

/**
 * Implementation of the ISMCSoapClientValueLoader
 */
public class SMCSoapClientValueLoader implements ISMCSoapClientValueLoader
{
	private String _propertyName;
	private CPDateTimeFormatter _dateTimeFormatter;

    /**
     * Create new instance of the SMCSoapClientValueLoader.
     * @param propertyName Property name of the element.
     */
	public SMCSoapClientValueLoader(String propertyName)
	{
		// One pattern serves DATE_TIME, TIME and DATE columns. It has no zone or fractional
		// seconds, so text in another shape ends up as a null cell.
		_dateTimeFormatter = new CPDateTimeFormatter( "yyyy-MM-dd'T'HH:mm:ss" );
		_propertyName = propertyName;
	}

    /**
     * Load the value from the current element.
     * @param record Element to read the value from.
     * @param column Type of column.
     * @param row Row to apply the parameters.
     * @param columnIndex Index of column.
     */
	public void loadValue( NativeXmlElementProxy record, TableSchemaColumn column, IDataRow row, int columnIndex)
	{
		// A missing element anywhere along the dotted path gives a null cell, not an error.
		NativeXmlElementProxy xml = getMatchingChild( record, _propertyName );
		if ( xml == null )
		{
			row.setNullValue( columnIndex );
			return;
		}

		String stringValue = xml.getElementText();
		if ( stringValue == null )
		{
			row.setNullValue( columnIndex );
			return;
		}

		switch( column.getType() )
		{
		case STRING1:
			row.setStringValue( columnIndex, stringValue );
			return ;

		case NUMBER:

			double dValue;
			// Boolean text is accepted in numeric columns: "true" becomes 1 and "false" becomes 0.
			// The match is case-sensitive, so "True" goes to parseNumber.
			if (stringValue.equals("true")) dValue = 1;
			else if (stringValue.equals("false")) dValue = 0;
			else dValue = NativeStringUtility.parseNumber( stringValue ) ;
			
			row.setNumericValue( columnIndex, dValue );
			return ;

		// All three temporal types share the full date-time pattern, so even a TIME column needs a
		// full date and time in the text.
		case DATE_TIME:
		case TIME:
		case DATE:

			Calendar dateValue = _dateTimeFormatter.tryParse( stringValue );
			if ( !NativeNullableUtility.isNullDateTime( dateValue ) )
				row.setDateValue( columnIndex, NativeNullableUtility.unwrapDateTime( dateValue ) );
			else
				row.setNullValue( columnIndex );
			return ;

		default:
			break;
		}

		// Any other column type falls through to a null cell.
		row.setNullValue( columnIndex );
	}

    /**
     * Utility function which returns the matching child for a given element and a given property.
     * @param element Element to start the search from.
     * @param property Dot-separated path of child element names.
     * @return Returns the founded child element based on the property.
     */
	public static NativeXmlElementProxy getMatchingChild( NativeXmlElementProxy element, String property )
	{
		NativeXmlElementProxy xml = element;
		String[] parts = NativeStringUtility.split( property, "." );
		// Stops at the first part that is not found and returns null. For example, "Client.ID"
		// finds the Client child, then its ID child.
		for (int i = 0; i < parts.length && xml != null; i++)
		{
			xml = xml.findFirstChildByName( parts[i] );
		}

		return xml;
	}
}

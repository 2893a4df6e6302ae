/*
 * Stores one row of typed values for a dataset whose field types are known, or, in infer mode,
 * collects the raw values handed to it in call order. The constructors map each field to a slot in
 * one of three arrays chosen by its type (dates, numbers, text). They also build a UTC parser for
 * each date field that has a format. Text arriving through setStringValue is converted to the
 * field's type, with failures stored as null dates or NaN numbers, and NaN reads back as null from
 * getObjectValue.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class RPDataRow implements IDataRow
{
	private static final java.util.TimeZone utcTimeZone = NativeDateUtility.getZeroOffsetTimeZone();
	
	Calendar [] dateValues;
	double [] numericValues;
	String [] textValues;
	int fieldCount;
	DashboardDataType [] fieldTypes;
	/**
	 * fieldMapping[i] is field i's index within the array its type selects; each of the three
	 * arrays numbers its slots from 0 on its own.
	 */
	int[] fieldMapping;
	
	/**
	 * Non-null only while inferMode is true; setInferMode creates or drops it, and clear relies on
	 * that to tell the two modes apart.
	 */
	private java.util.ArrayList inferData;
	private boolean inferMode;
	private java.text.SimpleDateFormat [] dateParsers;
	private java.text.NumberFormat euroParser;
	
	/**
	 * No field types are set here, so fieldCount is 0 and only the infer-mode append path of the
	 * setters applies.
	 */
	public RPDataRow() {
		setInferMode(true);
	}
	/**
	 * Takes each DatasetField's type and date format in field order; infer mode is left off, so
	 * values are stored by type.
	 */
	public RPDataRow(DatasetMetadata map)
	{
		this(RPDataRow.CreateFieldTypesArray(map), RPDataRow.CreateDateFieldFormatsArray(map));
	}
	
	private static DashboardDataType [] CreateFieldTypesArray(DatasetMetadata map) 
	{
		java.util.List<DatasetField> fields = map.getFields();
		DashboardDataType[] fieldTypes = new DashboardDataType[fields.size()];
		int i = 0;
		for(DatasetField datasetField : fields)
		{
			fieldTypes[i++] = datasetField.getType();
		}
		
		return fieldTypes;
	}
	private static String[] CreateDateFieldFormatsArray(DatasetMetadata map) 
	{
		java.util.List<DatasetField> fields = map.getFields();
		String[] dateFieldFormats = new String[fields.size()];
		int i = 0;
		for(DatasetField datasetField : fields)
		{
			dateFieldFormats[i++] = datasetField.getDateFormat();
		}
		
		return dateFieldFormats;
	}

	public RPDataRow(ArrayList<TableSchemaColumn> schema)
	{
		this(RPDataRow.CreateFieldTypesArray(schema), RPDataRow.CreateDateFieldFormatsArray(schema));
	}
	
	private static DashboardDataType [] CreateFieldTypesArray(ArrayList<TableSchemaColumn> schema) 
	{
		DashboardDataType[] fieldTypes = new DashboardDataType[schema.size()];
		int i = 0;
		for (TableSchemaColumn col : schema) {
			fieldTypes[i++] = col.getType();
		}
		
		return fieldTypes;
	}
	private static String[] CreateDateFieldFormatsArray(ArrayList<TableSchemaColumn> schema) 
	{
		String[] dateFieldFormats = new String[schema.size()];
		int i = 0;
		for (TableSchemaColumn col : schema) {
			dateFieldFormats[i++] = col.getDateFormat();
		}
		
		return dateFieldFormats;
	}
	
	/**
	 * Example: types [NUMBER, DATE, STRING1, NUMBER] give fieldMapping [0, 0, 0, 1], two numeric
	 * slots, one date slot and one text slot; a type outside these cases gets no slot of its own.
	 */
	private RPDataRow(DashboardDataType [] fieldTypes, String [] dateFieldFormats)
	{
		this.fieldTypes = fieldTypes;
		fieldCount = fieldTypes.length;
		
		fieldMapping = new int[fieldCount];
		int datePos = 0;
		int numericPos = 0;
		int textPos = 0;
		ArrayList<SimpleDateFormat> parsers = new ArrayList<SimpleDateFormat>();
		for (int i = 0; i < fieldCount; i++)
		{
			DashboardDataType type = fieldTypes[i];
			switch (type)
			{
				case DATE:
				case DATE_TIME:
				case TIME:
					fieldMapping[i] = datePos++;
					String dateFormat = dateFieldFormats != null ? dateFieldFormats[i] : null;
					if(dateFormat != null)
					{
						// One entry, possibly null, is added per date field in field order, so
						// list index i matches date slot i when dateParsers is filled below.
						parsers.add(new SimpleDateFormat(dateFormat));		
					}
					else
					{
						parsers.add(null);
					}
					break;
				case NUMBER:
					fieldMapping[i] = numericPos++;
					break;
				case STRING1:
					fieldMapping[i] = textPos++;
					break;
				default:
					break;
			}
		}
		
		// An array is left null when no field uses it.
		dateValues = datePos == 0 ? null : new Calendar[datePos];
		textValues = textPos == 0 ? null : new String[textPos];
		numericValues = numericPos == 0 ? null : new double[numericPos];
		
		dateParsers = new SimpleDateFormat[datePos];
		for (int i = 0; i < datePos; i++)
		{
			Object o = parsers.get(i);
			if (o instanceof java.text.SimpleDateFormat)
			{
				dateParsers[i] = (java.text.SimpleDateFormat)o;
				dateParsers[i].setTimeZone(utcTimeZone);
			}
		}
		
		// The French locale reads a comma as the decimal separator; setStringValue uses this
		// parser for text such as "12,5".
		euroParser = java.text.NumberFormat.getNumberInstance(Locale.FRANCE);
		euroParser.setGroupingUsed(false);
	}
	
	public void setInferMode(boolean mode)
	{
		inferMode = mode;
		if (inferMode)
			inferData = new ArrayList();
		else
			inferData = null;
	}

	public ArrayList getInferData() { return inferData;}
	
	public void setStringValue(int field, String value)
	{
		// In typed mode, indexes past the schema are ignored.
		if (!inferMode && field >= fieldCount)
			return;
		
		if (inferMode)
		{
			// Infer mode expects fields to arrive in order 0, 1, 2 and so on, since each value is
			// appended rather than placed by index.
			assert field == inferData.size();
			inferData.add(value);
		}
		else
		{
			int pos = fieldMapping[field];
			switch (fieldTypes[field])
			{
				case DATE:
				case DATE_TIME:
				case TIME:
				{
					java.util.Date date;
					if (dateParsers[pos] == null)
						date = null;
					else
					{
						try
						{
							date = dateParsers[pos].parse(value);
						}
						catch (Exception exc)
						{
							date = null;
						}
					}
					
					// A date field without a format, or text that fails to parse, stores null.
					if (date == null)
						dateValues[pos] = null;
					else
					{
						// The parsed instant goes into a UTC calendar, matching the parser's zone;
						// TIME fields are then passed to truncateDate before storing.
						Calendar calendar = GregorianCalendar.getInstance(utcTimeZone);
						calendar.setTime(date);
						if(fieldTypes[field] == DashboardDataType.TIME){
							NativeDataLayerUtility.truncateDate(calendar);
						}
						dateValues[pos] = calendar;
					}
					break;
				}
				case NUMBER:
				{			
					double dValue;
				    // "12.5" goes through Double.parseDouble; any comma switches to the French
				    // parser, so "12,5" gives 12.5; empty or unparseable text becomes NaN.
				    if (value.length() > 0)
				    {
				    	try
				    	{
				    		if (value.indexOf(',') < 0)
				    			dValue = Double.parseDouble(value);
				    		else
				    		{
				    			Number n = euroParser.parse(value);
								dValue = n == null ? Double.NaN : n.doubleValue();
				    		}
				    	}
				    	catch (Exception exc)
				    	{
				    		dValue = Double.NaN;
				    	}
				    }
				    else
				    {
				    	dValue = Double.NaN;
				    }

					numericValues[pos] = dValue;
					break;
				}
				case STRING1:
					textValues[pos] = value;
					break;
				default:
					break;
			}
		}
	}
	public void setStringValue(int field, char[] buffer, int from, int length)
	{
		 setStringValue(field, new String(buffer, from, length));
	}
	
	public void setNullValue(int field)
	{
		if (inferMode)
			inferData.add(null);
		else
		{
			switch (fieldTypes[field])
			{
				case DATE:
				case DATE_TIME:
				case TIME:
					dateValues[fieldMapping[field]] = null;
					break;
				case NUMBER:
					// NaN is the null marker for numbers, and getObjectValue turns it back into
					// null.
					numericValues[fieldMapping[field]] = Double.NaN;
					break;
				case STRING1:
					textValues[fieldMapping[field]] = null;
					break;
				default:
					break;
			}
		}
	}
	
	public void setNumericValue(int field, double value)
	{
		if (inferMode)
			inferData.add(value);
		else
			numericValues[fieldMapping[field]] = value;
	}
	
	public void setDateValue(int field, Calendar value)
	{
		if (inferMode)
			inferData.add(value);
		else{
			if(fieldTypes[field] == DashboardDataType.TIME){
				NativeDataLayerUtility.truncateDate(value);
			}
			dateValues[fieldMapping[field]] = value;
		}
	}
	
	public void clear()
	{
		// In infer mode the collected values are emptied; otherwise every slot is reset to its
		// null marker.
		if (inferData != null)
			inferData.clear();
		else
		{
			for (int field = 0; field < fieldCount; field++)
			{
				switch (fieldTypes[field])
				{
					case DATE:
					case DATE_TIME:
					case TIME:
						dateValues[fieldMapping[field]] = null;
						break;
					case NUMBER:
						numericValues[fieldMapping[field]] = Double.NaN;
						break;
					case STRING1:
						textValues[fieldMapping[field]] = null;
						break;
					default:
						break;
				}
			}
		}
	}

	public int getFieldCount()
	{
		return fieldCount;
	}
	
	public Object getObjectValue(int field)
	{
		switch (fieldTypes[field])
		{
			case DATE:
			case DATE_TIME:
			case TIME:
				return dateValues[fieldMapping[field]];
			case NUMBER:
			{
				double value = numericValues[fieldMapping[field]];
				// NaN, from a null, empty or unparseable input, comes back as null.
				return Double.isNaN(value) ? null : value;
			}
			default:
				return textValues[fieldMapping[field]];
		}
	}
	
	public double getNumericValue(int field)
	{
		// Non-NUMBER fields report NaN rather than failing.
		return fieldTypes[field] == DashboardDataType.NUMBER ? numericValues[fieldMapping[field]] : Double.NaN; 
	}
	
	public DashboardDataType getFieldType(int field)
	{
		return fieldTypes[field];
	}

	@Override
	public ArrayList<TableSchemaColumn> getSchema() {
		//required by IDataRow; this row keeps no schema.
		return null;
	}
	
	/**
	 * Builds a fresh array in field order from getObjectValue, so numbers are boxed and NaN
	 * becomes null.
	 */
	public Object[] getDataArray() 
	{
		Object[] row = new Object[this.fieldCount];
		
		for (int i = 0; i < this.fieldCount; i++)
		{
			row[i] = this.getObjectValue(i);
		}
		
		return row;
	}
}

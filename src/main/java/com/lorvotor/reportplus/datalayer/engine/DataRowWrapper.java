/*
 * Writes raw values into one IDataRow, converting each to the type its schema column declares:
 * string, number, or a date, date-time or time value. The constructor decides once how date
 * strings are parsed. If any column has a date format, each formatted column gets its own parser.
 * Otherwise a shared set of four default parsers is tried, and the first one that accepts a
 * column's value is remembered for that column. setValue then applies the column's conversion on
 * each call.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;
import java.util.Calendar;

public class DataRowWrapper {

	public DataRowWrapper(IDataRow row, ArrayList<TableSchemaColumn> schema)
	{
		this._schema = schema;
		this._row = row;
		this._types = new DashboardDataType[schema.size()];
		_useDefaultDateTimeParsers = true;
		_dateTimeParsers = null;
		final int schemaCount = schema.size();
		for (int i = 0; i < schemaCount; i++)
		{
			this._types[i] = schema.get(i).getType();
			if (!NativeDataLayerUtility.isEmptyValue(schema.get(i).getDateFormat()))
			{
				// The per-column parser array is created only at the first column that has a
				// format; columns without one keep a null slot, which setValue later fills with a
				// default parser.
				if (_useDefaultDateTimeParsers)
				{
					_dateTimeParsers = new NativeDateTimeParser[schema.size()];
					_useDefaultDateTimeParsers = false;
				}

				_dateTimeParsers[i] = new NativeDateTimeParser(schema.get(i).getDateFormat());
			}
		}

		if (_useDefaultDateTimeParsers)
		{
			// No column has a format, so these four candidates are tried in this order.
			// _selectedParser exists only in this mode and holds each column's chosen parser
			// index, with -1 meaning none has been chosen yet.
			_dateTimeParsers = new NativeDateTimeParser[4];
			_dateTimeParsers[0] = new NativeDateTimeParser();
			_dateTimeParsers[1] = new NativeDateTimeParser("yyyy-MM-dd'T'HH:mm:ssK");
			_dateTimeParsers[2] = new NativeDateTimeParser("yyyy-MM-dd");
			_dateTimeParsers[3] = new NativeDateTimeParser("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			_selectedParser = new int[schemaCount];
			for (int i = 0; i < schemaCount; i++)
			{
				_selectedParser[i] = -1;
			}
		}
	}

	private ArrayList<TableSchemaColumn> _schema;
	private IDataRow _row;
	private DashboardDataType[] _types;
	NativeDateTimeParser[] _dateTimeParsers;
	boolean _useDefaultDateTimeParsers;
	int[] _selectedParser;
	

	public void setValue(int index, Object value)
	{
	    switch (_types[index])
		{
		case STRING1:
			// Ensure that null values are set correctly.
			if (NativeDataLayerUtility.isNull(value) || value.toString().equals("null"))
				_row.setNullValue(index);
			else
				_row.setStringValue(index, value.toString());
			break;
		case NUMBER:
			{
				double dValue;
				if (value instanceof String)
				{
					// Non-numeric strings, and null values of other kinds, are stored as NaN
					// rather than as a null cell.
					if (!NativeStringUtility.isNumeric((String)value))
						dValue = Double.NaN;
					else
						dValue = NativeStringUtility.parseNumber((String)value);
				}
				else if (value instanceof Boolean)
				{
					dValue = NativeDataLayerUtility.toDouble(value);
				}
				else
				{
					dValue = (NativeDataLayerUtility.isNull(value)) ? Double.NaN : NativeDataLayerUtility.toDouble(value);
				}
				_row.setNumericValue(index, dValue);
				break;
			}
		case DATE:
		case DATE_TIME:
		case TIME:
			if (!NativeDataLayerUtility.isEmptyValue(value) && value != null)
			{
				Calendar valueDateTime = null;
				if (value instanceof Calendar)
				{
					valueDateTime = (Calendar)value;
					_row.setDateValue(index, NativeNullableUtility.<Calendar>unwrapDateTime(valueDateTime));
				}
				else if (value instanceof String)
				{
					// Parse the string with the column's date format, or find the first default parser that accepts it
					// and remember it for this column.
						if(_useDefaultDateTimeParsers)
						{
							// The first successful parse fixes the parser for this column. If only
							// parser 2 accepts the first value, _selectedParser[index] becomes 2,
							// later values go only to parser 2, and any value it rejects becomes
							// null. If no parser accepts, the index stays -1 and the search
							// repeats on the next value.
							if (_selectedParser[index] < 0)
							{
								for(int i=0; i < _dateTimeParsers.length; i++)
								{
									valueDateTime = _dateTimeParsers[i].parseDateTime((String)value);
									if(!NativeDataLayerUtility.isNull(valueDateTime))
									{
										_selectedParser[index] = i;
										break;
									}
								}
							}
							else
							{
								valueDateTime = _dateTimeParsers[_selectedParser[index]].parseDateTime((String)value);
							}
						}
						else
						{
							if (_dateTimeParsers[index] == null)
								_dateTimeParsers[index] = new NativeDateTimeParser();
							valueDateTime = _dateTimeParsers[index].parseDateTime((String)value);
						}

					if (NativeDataLayerUtility.isNull(valueDateTime))
						_row.setNullValue(index);
					else
						_row.setDateValue(index, NativeNullableUtility.<Calendar>unwrapDateTime(valueDateTime));
				}
				else
				{
					// Values that are neither Calendar nor String become null.
					_row.setNullValue(index);
				}
			}
			else
			{
				_row.setNullValue(index);
			}
			break;
		// Other column types are skipped, and nothing is written to the row.
		default:
			break;
		}
	}

	public void setNullValue(int index)
	{
		_row.setNullValue(index);
	}
}

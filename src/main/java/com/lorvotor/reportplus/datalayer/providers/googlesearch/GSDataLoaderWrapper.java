/*
 * Wraps another data loader and inserts a date column that the caller's schema does not contain.
 * prepare builds a full schema with the date column at dateFieldIndex and returns a mapping row
 * over the wrapped row. appendRow writes the current date dimension value into that slot and then
 * forwards the row. prepare must run before appendRow, and the date value should be set before
 * each append.
 */
package com.lorvotor.reportplus.datalayer.providers.googlesearch;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLoaderAdapterBase;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.providers.restapi.MappingDataRow;

import java.util.ArrayList;
import java.util.Calendar;

public class GSDataLoaderWrapper extends DataLoaderAdapterBase
{
	private IDataLoader wrapped;
	/**
	 * Position of the date column in the full schema that the wrapped loader receives.
	 */
	private int dateFieldIndex;
	private TableSchemaColumn dateFieldColumn;
	private MappingDataRow row;
	private int rowCount;
	
	public GSDataLoaderWrapper(IDataLoader wrapped, int dateFieldIndex, TableSchemaColumn dateFieldColumn)
	{
		this.wrapped = wrapped;
		this.dateFieldIndex = dateFieldIndex;
		this.dateFieldColumn = dateFieldColumn;
	}
	
	public IDataLoader getWrappedLoader()
	{
		return wrapped;
	}
	
	private Calendar _dateDimensionValue;
	public Calendar setDateDimensionValue(Calendar value)
	{
		_dateDimensionValue = value;
		return value;
	}
	public Calendar getDateDimensionValue()
	{
		return _dateDimensionValue;
	}
	
	public TableSchemaColumn getDateFieldColumn()
	{
		return dateFieldColumn;
	}
	
	public IDataRow getPreparedRow()
	{
		return row;
	}
	
	/**
	 * The row is built only on the first call, and later calls return it unchanged even if they
	 * pass a different schema. The loop runs schema.size()+1 times. For example, schema [a, b]
	 * with dateFieldIndex 1 gives fullSchema [a, date, b] and mapping [0, 2]: once the date slot
	 * is passed, displacement -1 reads schema.get(1) at i=2.
	 */
	public IDataRow prepare(ArrayList<TableSchemaColumn> schema, IDataLayerContext context, DataLayerErrorBlock errorHandler)
	{
		if (row == null)
		{
			ArrayList mapping = new ArrayList();
			ArrayList<TableSchemaColumn> fullSchema = new ArrayList<TableSchemaColumn>();
			int displacement = 0;
			for (int i = 0; i < schema.size() + 1; i++)
			{
				if (i == dateFieldIndex)
				{
					fullSchema.add(dateFieldColumn);
					displacement = -1;
				}
				else 
				{
					mapping.add(i);
					fullSchema.add(schema.get(i + displacement));
				}
			}
			
			IDataRow wrappedRow = wrapped.prepare(fullSchema, context, errorHandler);
			row = new MappingDataRow(null, wrappedRow, mapping);
		}
		
		return row;
	}
	public boolean appendRow(DataLayerErrorBlock errorHandler)
	{
		// Counts each call, whatever the wrapped loader returns.
		rowCount++;
		// Writes into the inner row at the full-schema index, because the date column is not among
		// the mapped columns.
		row.getInnerRow().setDateValue(dateFieldIndex, getDateDimensionValue());
		return wrapped.appendRow(errorHandler);
	}
	/**
	 * Returns true without calling the wrapped loader's finished.
	 */
	public boolean finished(boolean moreRows, DataLayerErrorBlock errorHandler)
	{
		return true;
	}
	public int getRowCount()
	{
		return rowCount;
	}
}

package com.lorvotor.controls;

/**
 * Tells a sort how to read each item: as a string, a number or a date value. A null block means
 * that kind of value is not used.
 */
public class CPObjectSortConverter
{
	private StringForObjectBlock _stringValueBlock;
	private DoubleForObjectBlock _numericValueBlock;
	private ObjectForObjectBlock _dateValueBlock;

	public CPObjectSortConverter(StringForObjectBlock stringValueBlock, DoubleForObjectBlock numericValueBlock, ObjectForObjectBlock dateValueBlock)
	{
		_stringValueBlock = stringValueBlock;
		_numericValueBlock = numericValueBlock;
		_dateValueBlock = dateValueBlock;
	}

	public String getStringValue(Object item)
	{
		return _stringValueBlock.invoke(item);
	}

	public double getNumericValue(Object item)
	{
		return _numericValueBlock.invoke(item);
	}

	public Object getDateValue(Object item)
	{
		return _dateValueBlock.invoke(item);
	}
}

package com.lorvotor.controls;

/**
 * Tells a sort how to read each item as a string. The numeric and date blocks are not used.
 */
public class CPObjectSortConverter
{
	private StringForObjectBlock _stringValueBlock;

	public CPObjectSortConverter(StringForObjectBlock stringValueBlock, DoubleForObjectBlock numericValueBlock, ObjectForObjectBlock dateValueBlock)
	{
		_stringValueBlock = stringValueBlock;
	}

	public String getStringValue(Object item)
	{
		return _stringValueBlock.invoke(item);
	}
}

/*
 * Copies cached IDataTable objects through ClientDataTable.copy; any other object type throws a
 * RuntimeException naming its class.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.ClientDataTable;
import com.lorvotor.reportplus.datalayer.IDataTable;

public class CacheObjectCloner implements ICacheObjectCloner
{

	@Override
	public Object clone(Object obj)
	{		
		if (obj instanceof IDataTable)
		{
			return ClientDataTable.copy((IDataTable)obj);
		}
		else
		{
			throw new RuntimeException("Wrong argument type provided (" + obj.getClass().getSimpleName() + ").");
		}
	}
}

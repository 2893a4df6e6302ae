package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.EntitiesQuery;

/**
* Represents customized query that uses the entities model.
*/
public class EntitiesCustomQuery extends CustomQuery
{
	/**
	* Get or set the query.
	*/
	private EntitiesQuery _query;
	/**
	 * Stores the reference as given, and null is accepted.
	 */
	public EntitiesQuery setQuery(EntitiesQuery value)
	{
		_query = value;
		return value;
	}
	public EntitiesQuery getQuery()
	{
		return _query;
	}

}

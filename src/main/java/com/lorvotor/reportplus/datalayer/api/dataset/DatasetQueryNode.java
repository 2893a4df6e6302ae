/*
 * Abstract empty base type that the query node classes here extend.
 */
package com.lorvotor.reportplus.datalayer.api.dataset;

public abstract class DatasetQueryNode
{
	
}

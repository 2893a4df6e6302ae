/*
 * Pairs the SQL dialect used to build queries with the loader that runs them.
 */
package com.lorvotor.reveal.core.sql;

public interface ISqlQueryConnector {

	public SqlDialect getSqlDialect();	
	public ISqlQueryLoader getSqlQueryLoader();
}

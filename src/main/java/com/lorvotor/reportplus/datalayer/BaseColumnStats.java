/*
 * Abstract holder pairing a schema column with a flag marking it ignored.
 */
package com.lorvotor.reportplus.datalayer;

/**
 * @mlnotsupported
 */
public abstract class BaseColumnStats
{
	public TableSchemaColumn column;
	public boolean isIgnored;
}

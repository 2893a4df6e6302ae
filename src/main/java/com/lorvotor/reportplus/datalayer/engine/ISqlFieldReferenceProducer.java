/*
 * Turns a field name into its SQL reference and reports problems through the error block.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;

public interface ISqlFieldReferenceProducer {
	public Object fieldReferenceSql(String field, DataLayerErrorBlock errorHandler);
}

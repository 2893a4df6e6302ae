package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;

/**
 * Loader used to learn the schema of a data source: it keeps the schema given to prepare and no
 * rows.
 */
public class SchemaDataLoader extends NullDataLoader {

	private ArrayList<TableSchemaColumn> schema;

	/**
	 * Null until prepare has been called.
	 */
	public ArrayList<TableSchemaColumn> getSchema() {
		return schema;
	}

	@Override
	public IDataRow prepare(ArrayList<TableSchemaColumn> schema, IDataLayerContext context, DataLayerErrorBlock errorHandler) {
		this.schema = schema;
		return super.prepare(schema, context, errorHandler);
	}
}

/*
 * Produces the column schema of one table or view for the data layer. getSchema resolves the
 * BaseDataSource for the requested item, asks the database metadata provider for that object, and
 * in the callback maps each column's name, display name and data type to a TableSchemaColumn
 * before handing the list to the handler; failures go straight to errorHandler.
 */
package com.lorvotor.reveal.e2adapter.sql;

import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reveal.core.db.DbTableColumn;
import com.lorvotor.reveal.core.db.IDatabaseMetadataProvider;
import com.lorvotor.reveal.core.db.Table;

import java.util.ArrayList;

public class SqlSchemaAdapter {

    public SqlSchemaAdapter(IDatabaseMetadataProvider dbMetadataProvider) {
        this.dbMetadataProvider = dbMetadataProvider;
    }
    
	public TaskHandle getSchema(IDataLayerContext context, final ProviderSchemaRequest request, 
								final DataLayerSchemaSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final BaseDataSource ds = DashboardModelUtils.getDataSource(request.getDataSourceItem(), request.getRequestContext());
		return this.dbMetadataProvider.getDatabaseObject(
			context.getServiceLocatorFactory().create(context, request.getRequestContext()), 
			ds, request.getDataSourceItem(), new ObjectBlock() {
				@Override
				public void invoke(Object dbo) {
					ArrayList<TableSchemaColumn> schema = new ArrayList<TableSchemaColumn>();
					// The returned object must be a Table, and columns keep the provider's order.
					ArrayList columns = ((Table)dbo).getColumns();
					for (int i = 0; i < columns.size(); i++) {
						DbTableColumn column = (DbTableColumn)columns.get(i);
						schema.add(new TableSchemaColumn(column.getName(), column.getDisplayName(), column.getDataType()));
					}
					handler.invoke(schema);
				}
			}, errorHandler);
    }

    private IDatabaseMetadataProvider dbMetadataProvider;
}

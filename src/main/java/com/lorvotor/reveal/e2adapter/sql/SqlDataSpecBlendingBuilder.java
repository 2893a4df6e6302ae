/*
 * Extends a tabular data spec with columns from tables related to its base table, walking the
 * database's relationship graph breadth-first from that table. Each visit loads one table's
 * metadata asynchronously and builds a spec for the table if the entry has none. It then joins
 * that spec into the spec it was reached from, under a new alias, and queues the related tables on
 * the "one" side, up to maxDepth hops. The queue and the visited-table map are shared across the
 * chain of callbacks, and the completion handler runs once the queue is empty. When the data
 * source item yields no table name, the spec is returned unchanged.
 */
package com.lorvotor.reveal.e2adapter.sql;

import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBasedDataSourceHelper;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.db.DbTableColumn;
import com.lorvotor.reveal.core.db.IDatabaseMetadataProvider;
import com.lorvotor.reveal.core.db.RelationshipCardinality;
import com.lorvotor.reveal.core.db.Table;
import com.lorvotor.reveal.core.db.TableRelationship;

import java.util.ArrayList;
import java.util.HashMap;

public class SqlDataSpecBlendingBuilder {
    IDatabaseMetadataProvider dbMetadataProvider;
    TableAliasGenerator tableAliasGenerator;
    /**
     * With 1, only the base table's direct relationships are queued: the base entry has depth 0,
     * its neighbours get depth 1, and entries at depth 1 are not expanded further.
     */
    int maxDepth = 1;

    public SqlDataSpecBlendingBuilder(IDatabaseMetadataProvider dbMetadataProvider)
    {
        this.dbMetadataProvider = dbMetadataProvider;
        tableAliasGenerator = new TableAliasGenerator();
    }

    public TaskHandle extendDataSpecWithAdditionalTables(IDataLayerContext context, final RequestContext requestContext, final TabularDataSpec dataSpec, final DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final String tableName = SqlBasedDataSourceHelper.getTable(dataSpec.getDataSourceItem());

        if(tableName != null) {
            BaseDataSource dataSource = DashboardModelUtils.getDataSource(dataSpec.getDataSourceItem(), requestContext);
            IServiceLocator serviceLocator = context.getServiceLocatorFactory().create(context, requestContext);

            // The seed entry carries the given spec on its right side and has no left side, so
            // visiting it adds no join and only starts the expansion.
            ArrayList visitQueue = new ArrayList();
            SqlDataSpecBlendingBuilderVisitData initialData = new SqlDataSpecBlendingBuilderVisitData();
            initialData.setDepth(0);
            initialData.setRightDataSpec(dataSpec);
            initialData.setRightTableName(tableName);
            visitQueue.add(initialData);
            // The completion block hands back the same dataSpec instance that depth-1 entries use
            // as their left spec, so it carries any fields added by the visits.
            return visitNextTable(visitQueue, new HashMap(), serviceLocator, dataSource, new ExecutionBlock() {
                @Override
                public void invoke() {
                    handler.invoke(dataSpec);
                }
            }, errorHandler);
        }
        else
        {
            // The handler is invoked synchronously with the untouched spec.
            handler.invoke(dataSpec);
        }
        return new TaskHandle();
    }

    /**
     * Each call takes one entry from the front of the queue and recurses from that table's
     * metadata callback, so visits run one after another in queue order; new entries go to the
     * back, which gives breadth-first order.
     */
    private TaskHandle visitNextTable(final ArrayList visitQueue, final HashMap visitedTables, final IServiceLocator serviceLocator, final BaseDataSource dataSource, final ExecutionBlock handler, final DataLayerErrorBlock errorHandler)
    {

        // Handles from nested calls are attached to this one, so it covers the remaining chain of
        // visits.
        final TaskHandle taskHandle = new TaskHandle();

        if(visitQueue.size() > 0) {
            final SqlDataSpecBlendingBuilderVisitData current = (SqlDataSpecBlendingBuilderVisitData)visitQueue.get(0);
            visitQueue.remove(0);

            // A table already recorded in visitedTables is skipped without adding a join, so a
            // second relationship that leads to the same table contributes nothing.
            if((NativeDictionaryUtility.containsKey(visitedTables, current.getRightTableName()))) {
                taskHandle.addInternalTask(visitNextTable(visitQueue, visitedTables, serviceLocator, dataSource, handler, errorHandler));
            }
            else
            {
                taskHandle.addInternalTask(dbMetadataProvider.getDatabaseObject(serviceLocator, dataSource, current.getRightTableName(), new ObjectBlock() {
                    @Override
                    public void invoke(Object obj) {
                        Table rightTable = (Table) obj;
                        // The table is marked as visited before its relationships are queued, so a
                        // relationship that points back to it is dropped when it is dequeued.
                        visitedTables.put(rightTable.getName(), rightTable.getName());

                        // Only entries queued from relationships lack a spec; the seed entry
                        // already has one.
                        if (current.getRightDataSpec() == null) {
                            DataSourceItem rightDsi = SqlMetadataProviderAdapter.createDataSourceItem(dataSource.getId(), rightTable);
                            current.setRightDataSpec(buildSimpleDataSpec(rightDsi, rightTable));
                        }

                        // Only non-seed entries have a left spec; the right spec is added to it
                        // along with the left and right join columns and a new alias for each
                        // join.
                        if (current.getLeftDataSpec() != null) {
                            String tableAlias = tableAliasGenerator.nextAlias();
                            current.getLeftDataSpec().addAdditionalFields(current.getRightDataSpec(), tableAlias, current.getLeftColumn(), current.getRightColumn(), false);
                        }

                        // queue only the related tables on the "one" side of each relationship
                        if (current.getDepth() < maxDepth && rightTable.getRelationships() != null) {
                            // Example: visiting Orders with a MANY_TO_ONE relationship whose
                            // table1 is Orders, Orders.CustomerId to Customers.Id, queues
                            // Customers with left column CustomerId and right column Id. The same
                            // link stored with Customers as table1 and ONE_TO_MANY matches from
                            // the table2 side and gives the same entry.
                            ArrayList relationships = rightTable.getRelationships();
                            for (int i = 0; i < relationships.size(); i++) {
                                String currentTableName = rightTable.getName();
                                boolean shouldFollow = false;
                                TableRelationship relationship = (TableRelationship) relationships.get(i);
                                SqlDataSpecBlendingBuilderVisitData nextData = new SqlDataSpecBlendingBuilderVisitData();
                                nextData.setDepth(current.getDepth() + 1);
                                // The current table's spec becomes the left side, so columns of
                                // the related table are added to it.
                                nextData.setLeftDataSpec(current.getRightDataSpec());
                                if (currentTableName.equals(relationship.getTable1())) {
                                    if (relationship.getCardinality() == RelationshipCardinality.MANY_TO_ONE)
                                        shouldFollow = true;

                                    nextData.setLeftColumn(relationship.getColumn1());
                                    nextData.setRightColumn(relationship.getColumn2());
                                    nextData.setRightTableName(relationship.getTable2());
                                } else if (currentTableName.equals(relationship.getTable2())) {
                                    if (relationship.getCardinality() == RelationshipCardinality.ONE_TO_MANY)
                                        shouldFollow = true;

                                    nextData.setLeftColumn(relationship.getColumn2());
                                    nextData.setRightColumn(relationship.getColumn1());
                                    nextData.setRightTableName(relationship.getTable1());
                                }

                                if (shouldFollow)
                                    visitQueue.add(nextData);
                            }
                        }

                        // The next entry is visited only after this table's metadata has arrived,
                        // which keeps the visits sequential.
                        taskHandle.addInternalTask(visitNextTable(visitQueue, visitedTables, serviceLocator, dataSource, handler, errorHandler));

                    }
                }, errorHandler));
            }
        }
        else
        {
            // Reached once the queue is empty, which includes an empty queue on entry.
            handler.invoke();
        }
        return taskHandle;
    }

    /**
     * Lists every column of the table as a field with its name and type but no label, in the order
     * the table reports them.
     */
    private TabularDataSpec buildSimpleDataSpec(BaseDataSourceItem dataSourceItem, Table table)
    {
        TabularDataSpec dataSpec = new TabularDataSpec();
        dataSpec.setDataSourceItem(dataSourceItem);
        for(int i=0; i<table.getColumns().size(); i++)
        {
            DbTableColumn column = (DbTableColumn)table.getColumns().get(i);
            addField(dataSpec, column.getName(), column.getDataType());
        }
        return dataSpec;
    }

    /**
     * Appends to the spec's existing field list.
     */
    private static Field addField(TabularDataSpec spec, String fieldName, DashboardDataType type)
    {
        Field field = new Field();
        field.setFieldName(fieldName);
        field.setFieldType(type);
        spec.getFields().add(field);

        return field;
    }
}

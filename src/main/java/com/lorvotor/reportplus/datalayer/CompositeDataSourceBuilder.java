/*
 * Assembles a DashboardModel with one widget over a new composite data source whose datasets are
 * joined by a generated CQL query. Each join call registers a dataset under an alias and adds its
 * fields to a shared projection. After the first dataset, each join call also adds a left join to
 * the FROM clause, and addMoreFields extends an alias that already exists. build turns the
 * accumulated projection and FROM tree into the source's join expression. State builds up across
 * calls, so the order of join calls fixes the main table and the join order.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.CompositeDataSource;
import com.lorvotor.reportplus.dashboardmodel.CompositeDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardModel;
import com.lorvotor.reportplus.dashboardmodel.DataSetItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlEqConditionNode;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlJoinNode;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlJoinSourceNode;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlJoinType;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlProjectionNode;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlQueryGenerator;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlSelectCoreNode;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlSelectStatementNode;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlTableAliasNode;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlTableAttributeAliasNode;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlTableAttributeNode;

import java.util.ArrayList;

public class CompositeDataSourceBuilder {

    private CompositeDataSource ds;
    private TabularDataSpec mainDataSpec;
    /**
     * These projection and FROM trees are shared by every join and addMoreFields call and are read
     * by build.
     */
    private CqlProjectionNode _currentCompositeProjection = CqlProjectionNode.create();
    private CqlJoinSourceNode _currentCompositeFrom = CqlJoinSourceNode.create();
    
    public CompositeDataSourceBuilder() {
        ds = new CompositeDataSource();
        ds.setId(NativeStringUtility.generateUID());
        ds.setProvider(ProviderKeys.compositeProviderKey);
        
        // The composite item points at the new source by id, so the widget's spec resolves to this
        // composite source in the built model.
        CompositeDataSourceItem compDsi = new CompositeDataSourceItem();
        compDsi.setDataSourceId(ds.getId());
        
        mainDataSpec = new TabularDataSpec();
        mainDataSpec.setDataSourceItem(compDsi);
    }
    
    /**
     * leftAlias names a dataset that is already joined, and leftField names a field in it. For the
     * first dataset these two and rightField are ignored, since that dataset becomes the FROM
     * source.
     */
    public CompositeDataSourceBuilder join(DataSourceItem dsi, String alias, ArrayList<Field> fields, String leftAlias, String leftField, String rightField) 
    {
        DataSetItem datasetItem = new DataSetItem();
        datasetItem.setAlias(alias);
        TabularDataSpec dataSpec = new TabularDataSpec();
        dataSpec.setDataSourceItem(dsi);
        
        // remove any filters and hidden state associated with the fields
        dataSpec.setFields(removeFilters(fields));
        
        datasetItem.setDataSpec(dataSpec);
        ds.getDataSetItems().add(datasetItem);

        // add the fields to the current composite projection
        addFieldsToProjection(alias, fields);
        
        // Example: joining A then B makes A the source and adds B LEFT JOIN on A.leftField =
        // B.rightField; a third dataset C can join on either A or B through leftAlias.
        if (ds.getDataSetItems().size() == 1) {
            _currentCompositeFrom.setSource(CqlTableAliasNode.create(alias));
        } else {
            // apply join
            CqlJoinNode join = CqlJoinNode.create(alias, CqlJoinType.LEFT_JOIN);
            _currentCompositeFrom.getJoins().add(join);
            CqlEqConditionNode joinEqConditionNode = new CqlEqConditionNode();
            joinEqConditionNode.setAttribute1(CqlTableAttributeNode.create(leftAlias, leftField));
            joinEqConditionNode.setAttribute2(CqlTableAttributeNode.create(alias, rightField));
            join.getJoinCondition().getEqConditions().add(joinEqConditionNode);
        }
        
        return this;
    }

    /**
     * Returns a new list, so the caller's list is untouched; the output keeps the input's order
     * and length.
     */
    private ArrayList<Field> removeFilters(ArrayList<Field> fields) {
        ArrayList<Field> outList = new ArrayList<Field>();
        for (Field f : fields) {
            // if there is nothing to remove just reuse the field instances as they are
            if (!f.getIsHidden() && f.getFilter() == null) {
                outList.add(f);
            } else { // otherwise create copies and remove the filter and hidden state
                Field fcopy = new Field(f);
                fcopy.setIsHidden(false);
                fcopy.setFilter(null);
                outList.add(fcopy);
            }
        }
        return outList;
    }

    /**
     * Each field becomes a projection column named after itself and qualified by alias. The main
     * spec receives the fields as passed, so from join it gets the caller's instances rather than
     * the stripped copies.
     */
    private void addFieldsToProjection(String alias, ArrayList<Field> fields) 
    {
        for (Field f : fields)
            _currentCompositeProjection.getColumns().add(
                    CqlTableAttributeAliasNode.create(f.getFieldName(), alias, f.getFieldName()));                

        mainDataSpec.getFields().addAll(fields);
    }

    /**
     * Needs a dataset already registered under alias by join. The fields go into its spec without
     * the filter and hidden stripping that join applies.
     */
    public CompositeDataSourceBuilder addMoreFields(String alias, ArrayList<Field> fields) 
    {
        DataSetItem datasetItem = ds.dataSetItemForAlias(alias);
        ((TabularDataSpec)datasetItem.getDataSpec()).getFields().addAll(fields);
        addFieldsToProjection(alias, fields);
        return this;
    }

    /**
     * Each call wraps the same projection and FROM trees in a single-core select and regenerates
     * the join expression. Every model it returns shares the same data source and main spec.
     */
    public DashboardModel build() 
    {
        CqlQueryGenerator queryGen = new CqlQueryGenerator();
        CqlSelectStatementNode selectNode = CqlSelectStatementNode.create();
        CqlSelectCoreNode selectCore = new CqlSelectCoreNode();
        selectNode.getUnions().add(selectCore);
        selectCore.setProjection(_currentCompositeProjection);
        selectCore.setSource(_currentCompositeFrom);
        ds.setJoinExpression(queryGen.buildQuery(selectNode));

        Widget widget = new Widget();
        widget.setId(NativeDataLayerUtility.newUuid());
        widget.setDataSpec(mainDataSpec);

        DashboardModel dm = new DashboardModel();
        dm.getWidgets().add(widget);
        dm.getDataSources().add(ds);
        
        return dm;
    }

}

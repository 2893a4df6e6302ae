/*
 * Flattens a widget whose tabular data spec blends a main table with additional joined tables into
 * a chain of composite data sources, and makes the widget read only the last one. The static entry
 * point builds a transformer, which handles the main table and then each additional table in
 * order, adding a DataSetItem, projection columns, output fields and LEFT JOIN conditions to the
 * current composite. When a join key is not yet an output field, the current composite is finished
 * into a CQL join expression and wrapped as the first data set of a new composite. The instance
 * fields carry the state between these steps: the current composite, its projection, its FROM
 * clause, the output field list and the table aliases joined so far.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.ArrayUtility;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.AdditionalTable;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.CloneUtils;
import com.lorvotor.reportplus.dashboardmodel.CompositeDataSource;
import com.lorvotor.reportplus.dashboardmodel.CompositeDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSetItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.JoinCondition;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExpressionParser;
import com.lorvotor.reportplus.datalayer.providers.composite.CompositeMetadataProvider;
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
import java.util.HashMap;

public class DataBlendingModelTransformer {

    private static ILogger _logger = LoggerFactory.getInstance().getLogger("DataBlendingModelTransformer");

    /**
     * Synchronously create from an incoming tricky, joined model a simpler, cleaner combination
     * of composites and one plain composite visualization, which are readily processed by the Data Access Layer.
     * @param widgetClone The widget model containing data blending fields and additional tables with join conditions.
     */
    public static boolean mutateToDigestibleWidget(Widget widgetClone, ArrayList<BaseDataSource> newCompositeDataSources, DataLayerErrorBlock errorBlock) {
        logModel(widgetClone, newCompositeDataSources, "before");

        // The cast assumes a TabularDataSpec; this same object is overwritten at the end, while
        // the transformer reads its fields and additional tables throughout.
        final TabularDataSpec widgetDataSpec = (TabularDataSpec) widgetClone.getDataSpec();
        final DataBlendingModelTransformer transformer;
        // Construction parses every calculated field expression, so a parse error arrives here as
        // a RuntimeException and is reported through errorBlock with a false result before any
        // composite is created.
        try {
            transformer = new DataBlendingModelTransformer(
                widgetClone.getId(),
                widgetDataSpec,
                newCompositeDataSources
            );
        } catch (RuntimeException e) {
            errorBlock.invoke(new ReportPlusError(e.getMessage()));
            return false;
        }

        // setMainTable must run before addAllTables, because it creates the first composite and
        // registers the main alias that later joins and calculated-field dependencies are checked
        // against.
        return NativeDataLayerUtility.tryCatch(new ExecutionBlock() {
            public void invoke() {
                transformer.setMainTable();
                transformer.addAllTables();

                // The widget's data source item is replaced by one pointing at the last composite,
                // which wraps the earlier ones when nesting happened.
                widgetDataSpec.setDataSourceItem(compositeDataSourceItem(widgetClone.getDataSpec().getDataSourceItem(), transformer._currentComposite.getId()));
                // The accumulated output fields, kept in widget order, become the widget's fields;
                // additional tables are dropped because the composite now performs the joins.
                widgetDataSpec.setFields(transformer._currentCompositeProjectionFields);
                widgetDataSpec.setAdditionalTables(null);
                logModel(widgetClone, newCompositeDataSources, "after");
            }
       }, new DataLayerErrorBlock() {
            public void invoke(ReportPlusError e) {
                // A message recorded by checkField takes precedence over the exception's, so an
                // unknown join field is reported by name.
                if (transformer._errorMessage != null) {
                    errorBlock.invoke(new ReportPlusError(transformer._errorMessage));
                } else {
                    errorBlock.invoke(e);
                }
            }
        });
    }

    private static void logModel(Widget widgetClone, ArrayList<BaseDataSource> newCompositeDataSources, String when) {
        // Serialization to JSON happens only when debug logging is on; each composite in the list
        // is logged after the widget.
        if (_logger.getIsDebugEnabled()) {
            _logger.debug("Model {} transform: {}", when, NativeDataLayerUtility.serializeToJson(widgetClone.toJson(), null));
            for(int i = 0; i < newCompositeDataSources.size(); i++) {
                _logger.debug("{}", NativeDataLayerUtility.serializeToJson(newCompositeDataSources.get(i).toJson(), null));
            }
        }
    }

    private String _widgetId;
    private TabularDataSpec _widgetDataSpec;
    private String _mainTableAlias;
    private ArrayList<BaseDataSource> _allCompositeDataSources;
    /**
     * Maps each calculated field name to the distinct table aliases its expression references;
     * built once in the constructor and read by pickFieldsForTable and allDepsResolved.
     */
    private HashMap _calculatedFieldTableAliases;
    /**
     * Aliases of tables joined so far, main alias first; a multi-table calculated field is added
     * to a finished composite only when every alias it depends on is listed here.
     */
    private ArrayList _knownTableAliases;
    /**
     * The composite currently receiving data sets; replaced by nestTheComposite, and at the end
     * the one the widget points to.
     */
    private CompositeDataSource _currentComposite;
    /**
     * CQL projection columns of the current composite, in widget field order; cleared and rebuilt
     * on nesting.
     */
    private CqlProjectionNode _currentCompositeProjection;
    /**
     * Output fields in widget order; never reset on nesting, so it accumulates across composites,
     * serves as the lookup for join keys and becomes the widget's final field list.
     */
    private ArrayList<Field> _currentCompositeProjectionFields;
    /**
     * FROM clause of the current composite: the first data set as source plus one LEFT JOIN per
     * later data set.
     */
    private CqlJoinSourceNode _currentCompositeFrom;
    /**
     * Set by checkField just before it throws, so the error block can report it.
     */
    private String _errorMessage;

    private DataBlendingModelTransformer(
        String widgetId,
        TabularDataSpec widgetDataSpec,
        ArrayList<BaseDataSource> allCompositeDataSources
    ) {
        _widgetId = widgetId;
        _widgetDataSpec = widgetDataSpec;
        _allCompositeDataSources = allCompositeDataSources;
        // The main alias is chosen to differ from every additional table alias, so main-table
        // fields and joins resolve unambiguously.
        _mainTableAlias = generateMainTableAlias(widgetDataSpec.getAdditionalTables());

        _currentCompositeProjection = CqlProjectionNode.create();
        _currentCompositeFrom = CqlJoinSourceNode.create();
        _currentCompositeProjectionFields = new ArrayList<Field>();
        _calculatedFieldTableAliases = calculatedFieldTableAliases(widgetDataSpec, _mainTableAlias);
        _knownTableAliases = new ArrayList();
    }

    
    /**
     * Create the base of the new COMPOSITE DATASOURCE.
     * Retrieve all unblended fields for the main table and put them in the projection of the first element
     * of the new 'composite' datasource.
     */
    private void setMainTable() {
        // Creating the composite appends it to the caller's list; with an empty list it gets the
        // id widgetId_1.
        _currentComposite = compositeDataSource();

        // The deep clone becomes the main data set's spec; removing blended and calculated fields
        // leaves only main-table plain columns, and calculated fields that depend on the main
        // table alone are re-added to it by addDataSetItem.
        TabularDataSpec dataSpec = (TabularDataSpec)CloneUtils.cloneObject(_widgetDataSpec);
        removeBlendedFields(dataSpec.getFields());
        removeCalculatedFields(dataSpec.getFields());
        dataSpec.setSummarizationSpec(null);
        dataSpec.setAdditionalTables(null);

        // Registered before addDataSetItem so the main table counts as known for every later
        // dependency check.
        _knownTableAliases.add(_mainTableAlias);
        // Null join conditions make this data set the FROM source rather than a join.
        addDataSetItem(_mainTableAlias, dataSpec, null);
    }

    private void addAllTables() {
        ArrayList<AdditionalTable> additionalTables = _widgetDataSpec.getAdditionalTables();
        for (int i = 0; i < additionalTables.size(); i++) {
            AdditionalTable additionalTable = additionalTables.get(i);
            _knownTableAliases.add(additionalTable.getAlias());

            TabularDataSpec dataSpec = (TabularDataSpec)additionalTable.getDataSpec();

            // When a join key cannot be read from the current output fields, the composite is
            // closed first; the new alias is held out of the known list while finishing so
            // calculated fields that depend on this table are not added to a composite that lacks
            // it.
            if (joinNeedsCompositeNesting(additionalTable.getJoinConditions(), additionalTable.getAlias())) {
                // Current projection cannot be joined with table/field name.
                // Need to wrap current composite datasource and projection into a new composite, then continue joining.
                _knownTableAliases.remove(additionalTable.getAlias()); // added to be part of the new composite
                finishCurrentComposite();
                _knownTableAliases.add(additionalTable.getAlias());
                // The finished composite becomes the first data set of a fresh one, and this table
                // is then joined to that.
                nestTheComposite();
            }

            addDataSetItem(additionalTable.getAlias(), dataSpec, additionalTable.getJoinConditions());
        }

        // The last composite also needs its join expression and any calculated fields whose tables
        // are all known by now.
        finishCurrentComposite();
    }

    /**
     * Adds one table to the current composite: its data set, a projection column and an output
     * field for each widget field belonging to it, and either the FROM source or a LEFT JOIN built
     * from joinConditions; the dataSpec passed in is modified in place.
     */
    private void addDataSetItem(String alias, TabularDataSpec dataSpec, ArrayList<JoinCondition> joinConditions) {
        DataSetItem datasetItem = new DataSetItem();
        datasetItem.setAlias(alias);
        datasetItem.setDataSpec(dataSpec);
        _currentComposite.getDataSetItems().add(datasetItem);

        ArrayList<Field> fields = pickFieldsForTable(alias);
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);

            boolean isCalculated = DashboardModelUtils.isCalculatedWithExpression(field);
            CqlTableAttributeAliasNode column;
            if (isCalculated) {
                // A calculated field is evaluated inside this data set: its clone is appended to
                // the data set's fields, and the composite projects its result under the same
                // name.
                column = CqlTableAttributeAliasNode.create(field.getFieldName(), alias, field.getFieldName());
                dataSpec.getFields().add((Field)field.clone());
            } else {
                // A plain field reads its unaliased column from its own table, or from the main
                // table when not blended, and is exposed under its full field name.
                column = CqlTableAttributeAliasNode.create(
                        field.getFieldName(),
                        DashboardModelUtils.isBlendedField(field) ? field.getTableAlias() : _mainTableAlias,
                        DashboardModelUtils.fieldNameWithoutTableAlias(field));
            }

            // Column and output field both go to the widget's position, so the composite's output
            // follows widget order whatever the table order.
            addProjectionColumnInOrder(column);

            // A clone is stored so that stripping the calculation does not change the widget's own
            // field.
            field = (Field) field.clone();
            if (isCalculated) {
                // Even if it's a recalculated field it has to be translated to a simple field
                // since it has already been added as a column with the original name to the projection.
                field.setIsCalculated(false);
                field.setExpression(null);
            }
            addFieldInOrder(field);
        }
        DashboardModelUtils.makeFieldsVisible(dataSpec.getFields());

        if (joinConditions == null) {
            _currentCompositeFrom.setSource(CqlTableAliasNode.create(alias));
        } else {
            // Each additional table is joined with LEFT JOIN, so rows already in the composite are
            // kept when the new table has no match.
            CqlJoinNode join = CqlJoinNode.create(alias, CqlJoinType.LEFT_JOIN);
            _currentCompositeFrom.getJoins().add(join);

            for (int j = 0; j < joinConditions.size(); j++) {
                JoinCondition joinCondition = joinConditions.get(j);
                CqlEqConditionNode joinEqConditionNode = new CqlEqConditionNode();
                // Only the left field is checked against the composite's output fields; an unknown
                // one aborts the transform with a named error.
                checkField(joinCondition.getLeftFieldName());
                joinEqConditionNode.setAttribute1(tableAttributeNode(joinCondition.getLeftFieldName()));
                joinEqConditionNode.setAttribute2(tableAttributeNode(joinCondition.getRightFieldName()));
                join.getJoinCondition().getEqConditions().add(joinEqConditionNode);
            }
        }
    }

    private void checkField(String joinConditionField) {
        // The join condition field must already be among the projection fields of the current composite.
        if (DashboardModelUtils.getField(_currentCompositeProjectionFields, DataBlendingModelUtils.removeBrackets(joinConditionField)) == null) {
            _errorMessage = "Unknown field in join condition: " + joinConditionField;
            throw new RuntimeException(_errorMessage);
        }
    }

    /**
     * Inserts at the count of widget fields that precede fieldToAdd in the widget and are already
     * output fields. Example: widget fields A, B, C with A and C present; adding B counts A, stops
     * at B and inserts at 1, giving A, B, C. A field absent from the widget list counts every
     * present field and is appended.
     */
    private void addFieldInOrder(Field fieldToAdd) {
        ArrayList<Field> widgetFields = _widgetDataSpec.getFields();

        int indexToInsertAt = 0;
        for(int i = 0; i < widgetFields.size(); i++) {
            Field field = widgetFields.get(i);
            if (field.getFieldName().equals(fieldToAdd.getFieldName())) {
                break;
            }

            if (DashboardModelUtils.getField(_currentCompositeProjectionFields, field.getFieldName()) != null) {
                indexToInsertAt++;
            }
        }

        _currentCompositeProjectionFields.add(indexToInsertAt, fieldToAdd);
    }

    /**
     * Same ordering rule as addFieldInOrder, matching the column's output alias against aliases
     * already in the projection.
     */
    private void addProjectionColumnInOrder(CqlTableAttributeAliasNode column) {
        ArrayList<Field> widgetFields = _widgetDataSpec.getFields();

        int indexToInsertAt = 0;
        for(int i = 0; i < widgetFields.size(); i++) {
            Field field = widgetFields.get(i);
            if (field.getFieldName().equals(column.getAttributeAlias())) {
                break;
            }

            if (_currentCompositeProjection.containsProjectionWithAlias(field.getFieldName())) {
                indexToInsertAt++;
            }
        }

        _currentCompositeProjection.getColumns().add(indexToInsertAt, column);
    }

    /**
     * A field living in the nested composite is read from the first data set by its bracket-free
     * full name, since nestTheComposite projects old fields under their full names; otherwise the
     * reference is split into table alias and attribute.
     */
    private CqlTableAttributeNode tableAttributeNode(String joinConditionField) {
        if (fieldIsInNestedComposite(joinConditionField)) {
            return CqlTableAttributeNode.create(_currentComposite.getDataSetItems().get(0).getAlias(), DataBlendingModelUtils.removeBrackets(joinConditionField));
        } else {
            return CqlTableAttributeNode.create(
                DataBlendingModelUtils.tableAliasFromJoinConditionField(joinConditionField, _mainTableAlias),
                DataBlendingModelUtils.attributeFromJoinConditionField(joinConditionField));
        }
    }

    /**
     * False while the first data set is still a plain table. A bracketed name without alias counts
     * as nested; an aliased one is nested unless its alias names a later data set. Example: after
     * Main and Orders are nested and Customers is being joined, Orders.[Id] is nested, but
     * Customers.[Id] is not, because addDataSetItem added the Customers data set before building
     * its join.
     */
    private boolean fieldIsInNestedComposite(String joinConditionField) {
        if (!(_currentComposite.getDataSetItems().get(0).getDataSpec().getDataSourceItem() instanceof CompositeDataSourceItem)) {
            return false;
        }

        // a bracketed field without table alias belongs to the nested composite
        if (DataBlendingModelUtils.hasJoinConditionFieldImplicitMainTable(joinConditionField)) {
            return true;
        }

        String alias = NativeStringUtility.substring(joinConditionField, 0, NativeStringUtility.indexOf(joinConditionField, "."));

        for (int i = 1; i < _currentComposite.getDataSetItems().size(); i++) {
            if (alias.equals(_currentComposite.getDataSetItems().get(i).getAlias())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Wraps the just-finished composite: the new composite's first data set reads the old one by
     * id and exposes clones of all output fields so far, and its projection and FROM start over
     * from that data set. Must follow finishCurrentComposite so the old composite already has its
     * join expression.
     */
    private void nestTheComposite() {
        CompositeDataSource ds = compositeDataSource();

        CompositeDataSourceItem cdsi = new CompositeDataSourceItem();
        cdsi.setDataSourceId(_currentComposite.getId());
        cdsi.setHasTabularData(true);

        TabularDataSpec dataSpec = (TabularDataSpec) _widgetDataSpec.clone();
        dataSpec.setSummarizationSpec(null);
        dataSpec.setAdditionalTables(null);
        dataSpec.setFields(new ArrayList());
        dataSpec.setDataSourceItem(cdsi);

        DataSetItem datasetItem = new DataSetItem();
        datasetItem.setAlias(createAliasForCurrentComposite());
        datasetItem.setDataSpec(dataSpec);
        ds.getDataSetItems().add(datasetItem);

        // Every earlier field is now taken from the nested data set under its own name.
        _currentCompositeProjection.getColumns().clear();

        for(int i = 0; i < _currentCompositeProjectionFields.size(); i++) {
            Field field = _currentCompositeProjectionFields.get(i);
            dataSpec.getFields().add((Field)field.clone());

            CqlTableAttributeAliasNode column = CqlTableAttributeAliasNode.create(field.getFieldName(), datasetItem.getAlias(), field.getFieldName());
            addProjectionColumnInOrder(column);

            // We may have field in the first composite that will be calculated from the
            // next data set of the second composite
            if (DashboardModelUtils.isCalculatedWithExpression(field)) {
                // The clone in the nested spec keeps the expression, so the value is computed
                // inside the nested composite and the outer output field reads it as a plain
                // column.
                field.setIsCalculated(false);
                field.setExpression(null);
            }
        }

        DashboardModelUtils.makeFieldsVisible(dataSpec.getFields());

        // A fresh FROM with the nested data set as source; joins of the following tables are added
        // to it.
        _currentCompositeFrom = CqlJoinSourceNode.create();
        _currentCompositeFrom.setSource(CqlTableAliasNode.create(datasetItem.getAlias()));

        _currentComposite = ds;
    }

    private String createAliasForCurrentComposite() {
        ArrayList<DataSetItem> datasetItems = _currentComposite.getDataSetItems();

        // simply concatenate all previous datasource aliases
        ArrayList datasetAliases = new ArrayList();
        for (int i = 0; i < datasetItems.size(); i++) {
            DataSetItem item = datasetItems.get(i);
            datasetAliases.add(item.getAlias());
        }

        // Example: data sets MainTable and Orders give MainTable00Orders.
        return ArrayUtility.join(datasetAliases, "00");
    }

    /**
     * After the CQL query is stored as the join expression, widget calculated fields not yet
     * output and whose tables are all known are added with their expressions kept, so they are
     * evaluated over the composite's result and later joins can use them as keys.
     */
    private void finishCurrentComposite() {
        CqlQueryGenerator queryGen = new CqlQueryGenerator();

        CqlSelectStatementNode selectNode = CqlSelectStatementNode.create();
        CqlSelectCoreNode selectCore = new CqlSelectCoreNode();
        selectNode.getUnions().add(selectCore);
        selectCore.setProjection(_currentCompositeProjection);
        selectCore.setSource(_currentCompositeFrom);

        _currentComposite.setJoinExpression(queryGen.buildQuery(selectNode));

        // Add the calculated fields not yet projected whose referenced tables are all known by now.
        ArrayList<Field> calculated = DashboardModelUtils.getCalculatedFields(_widgetDataSpec.getFields());
        for(int i = 0; i < calculated.size(); i++) {
            Field field = calculated.get(i);
            if (DashboardModelUtils.getField(_currentCompositeProjectionFields, field.getFieldName()) == null) {
                if (allDepsResolved(field.getFieldName())) {
                    addFieldInOrder(field);
                }
            }
        }
    }

    /**
     * A field referencing no table has an empty list and counts as resolved.
     */
    private boolean allDepsResolved(String fieldName) {
        ArrayList deps = (ArrayList) _calculatedFieldTableAliases.get((Object)fieldName);
        for(int i = 0; i < deps.size(); i++) {
            String dep = (String) deps.get(i);
            if (!_knownTableAliases.contains(dep)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Selects, in widget order, the widget fields that belong in the data set for alias.
     */
    private ArrayList<Field> pickFieldsForTable(String alias) {
        ArrayList<Field> fields = _widgetDataSpec.getFields();
        ArrayList<Field> result = new ArrayList<Field>();

        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);

            // A calculated field goes only into the main data set, and only when it references no
            // table or just the main one; other calculated fields are added later by
            // finishCurrentComposite. Plain fields go to the main table when unblended, or to the
            // additional table whose alias they carry.
            if (DashboardModelUtils.isCalculatedWithExpression(field)) {
                if (alias.equals(_mainTableAlias)) {
                    ArrayList deps = (ArrayList) _calculatedFieldTableAliases.get(field.getFieldName());
                    if (deps.size() == 0 || deps.size() == 1 && ((String)deps.get(0)).equals(_mainTableAlias)) {
                        result.add(field);
                    }
                }
            } else if (alias.equals(_mainTableAlias) && !DashboardModelUtils.isBlendedField(field)
                || !alias.equals(_mainTableAlias) && alias.equals(field.getTableAlias())) {
                result.add(field);
            }
        }

        return result;
    }

    /**
     * The composite is appended before its id is set, so the id is widgetId_ plus the list size:
     * for widget w1 and an empty list, w1_1, then w1_2.
     */
    private CompositeDataSource compositeDataSource() {
        CompositeDataSource compositeDataSource = new CompositeDataSource();
        compositeDataSource.setProvider(CompositeMetadataProvider.compositeProviderId);

        _allCompositeDataSources.add(compositeDataSource);
        compositeDataSource.setId(_widgetId + "_" + _allCompositeDataSources.size());

        return compositeDataSource;
    }

    /**
     * True when some side of a join condition names a table other than the one being joined and is
     * not an output field yet, for example a multi-table calculated field, which appears only once
     * a composite is finished.
     */
    private boolean joinNeedsCompositeNesting(ArrayList<JoinCondition> joinConditions, String tableAlias) {
        for (int i = 0; i < joinConditions.size(); i++) {
            JoinCondition joinCondition = joinConditions.get(i);
            if (joinConditionFieldNeedsCompositeNesting(joinCondition.getLeftFieldName(), tableAlias) ||
                joinConditionFieldNeedsCompositeNesting(joinCondition.getRightFieldName(), tableAlias)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A bracketed name counts as the main table; a field of the table being joined never forces
     * nesting.
     */
    private boolean joinConditionFieldNeedsCompositeNesting(String fieldName, String currentAdditionalTableAlias) {
        String fieldAlias = DataBlendingModelUtils.tableAliasFromJoinConditionField(fieldName, _mainTableAlias);
        return !fieldAlias.equals(currentAdditionalTableAlias)
            && DashboardModelUtils.getField(_currentCompositeProjectionFields, DataBlendingModelUtils.removeBrackets(fieldName)) == null;
    }

    /**
     * Iterates backwards so removals do not shift entries not yet visited.
     */
    private static void removeBlendedFields(ArrayList<Field> fields) {
        for (int i = fields.size() - 1; i >= 0; i--) {
            Field field = fields.get(i);
            if (DashboardModelUtils.isBlendedField(field)) {
                fields.remove(i);
            }
        }
    }

    /**
     * The counter is appended to the growing alias: with MainTable and MainTable1 taken, it tries
     * MainTable1, then MainTable12.
     */
    private static String generateMainTableAlias(ArrayList<AdditionalTable> additionalTables) {
        HashMap allAliases = new HashMap();
        for (int i = 0; i < additionalTables.size(); i++) {
            allAliases.put(additionalTables.get(i).getAlias(), true);
        }

        String alias = "MainTable";
        int x = 0;
        while (allAliases.containsKey(alias)) {
            x++;
            alias = alias + x;
        }

        return alias;
    }

    /**
     * Id and data source id are both the composite id; only title and description carry over from
     * the original item.
     */
    private static CompositeDataSourceItem compositeDataSourceItem(BaseDataSourceItem dataSourceItem, String dataSourceId) {
        CompositeDataSourceItem cdsi = new CompositeDataSourceItem();
        cdsi.setDataSourceId(dataSourceId);
        cdsi.setId(dataSourceId);
        cdsi.setHasAsset(false);
        cdsi.setHasTabularData(true);
        cdsi.setTitle(dataSourceItem.getTitle());
        cdsi.setDescription(dataSourceItem.getDescription());

        return cdsi;
    }

    /**
     * Parse errors are rethrown as RuntimeException and propagate out of the constructor; a
     * reference whose prefix matches no additional alias is attributed to the main table.
     */
    private static HashMap calculatedFieldTableAliases(TabularDataSpec dataSpec, String defaultAlias) {
        ArrayList allAliases = collectAllTableAliases(dataSpec.getAdditionalTables());
        HashMap map = new HashMap();
        ArrayList<Field> calculated = DashboardModelUtils.getCalculatedFields(dataSpec.getFields());

        for (int i = 0; i < calculated.size(); i++) {
            Field field = calculated.get(i);
            ArrayList<String> references = ExpressionParser.getReferencedColumns(field.getExpression(), new DataLayerErrorBlock() {
                public void invoke(ReportPlusError parseError) {
                    throw new RuntimeException(parseError.getErrorMessage() + " - " + parseError.getErrorDetail());
                }
            });
            ArrayList tableAliases = new ArrayList();
            // Every calculated field gets an entry, even an empty one, so later lookups by field
            // name find a list.
            map.put(field.getFieldName(), tableAliases);

            for (String r : references) {
                String refAlias = aliasFromFieldName(r, allAliases, defaultAlias);
                if (!tableAliases.contains(refAlias)) {
                    tableAliases.add(refAlias);
                }
            }
        }

        return map;
    }

    /**
     * Returns the first additional alias that, followed by a dot, prefixes the name: Orders.Amount
     * gives Orders, while Amount gives defaultAlias.
     */
    private static String aliasFromFieldName(String fieldName, ArrayList allAliases, String defaultAlias) {
        for (int i = 0; i < allAliases.size(); i++) {
            String alias = (String) allAliases.get(i);
            if (fieldName.startsWith(alias + ".")) {
                return alias;
            }
        }

        return defaultAlias;
    }

    private static ArrayList collectAllTableAliases(ArrayList<AdditionalTable> additionalTables) {
        ArrayList all = new ArrayList();
        for(int i = 0; i < additionalTables.size(); i++) {
            AdditionalTable additionalTable = additionalTables.get(i);
            all.add(additionalTable.getAlias());
        }
        return all;
    }

    /**
     * Backwards for the same reason as removeBlendedFields.
     */
    private static void removeCalculatedFields(ArrayList<Field> fields) {
        for (int i = fields.size() - 1; i >= 0; i--) {
            if (DashboardModelUtils.isCalculatedWithExpression(fields.get(i))) {
                fields.remove(i);
            }
        }
    }
}
